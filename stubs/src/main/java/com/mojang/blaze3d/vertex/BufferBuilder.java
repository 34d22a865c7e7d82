// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferBuilder: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

/** Writes each vertex into its {@link ByteBufferBuilder} in the layout of the vertex format. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexSize;
    private final int initialElementsToFill;
    private long vertexPointer = -1L;
    private int vertices;
    private int elementsToFill;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        if (!format.contains(VertexFormatElement.POSITION)) {
            throw new IllegalArgumentException("Cannot build mesh with no position element");
        }
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
        this.initialElementsToFill = format.getElementsMask() & ~VertexFormatElement.POSITION.mask();
    }

    @Nullable
    public MeshData build() {
        ensureBuilding();
        endLastVertex();
        MeshData mesh = storeMesh();
        building = false;
        vertexPointer = -1L;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }

    @Nullable
    private MeshData storeMesh() {
        if (vertices == 0) {
            return null;
        }
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) {
            return null;
        }
        int indexCount = mode.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indexCount, mode,
                VertexFormat.IndexType.least(vertices)));
    }

    private void endLastVertex() {
        // Only checks for missing elements; the real one also copies the finished vertex once more
        // when the mode is LINES or LINE_STRIP.
        if (vertices != 0 && elementsToFill != 0) {
            List<VertexFormatElement> missing = new ArrayList<>();
            for (VertexFormatElement element : format.getElements()) {
                if ((elementsToFill & element.mask()) != 0) {
                    missing.add(element);
                }
            }
            throw new IllegalStateException("Missing elements in vertex: " + missing);
        }
    }

    private int beginElement(VertexFormatElement element) {
        int before = elementsToFill;
        int after = before & ~element.mask();
        if (after == before) {
            return -1;
        }
        elementsToFill = after;
        if (vertexPointer == -1L) {
            throw new IllegalStateException("Not currently building vertex");
        }
        return (int) vertexPointer + format.getOffset(element);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        endLastVertex();
        vertexPointer = buffer.reserve(vertexSize);
        vertices++;
        ByteBuffer memory = buffer.memory();
        int at = (int) vertexPointer;
        memory.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        elementsToFill = initialElementsToFill;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = beginElement(VertexFormatElement.COLOR);
        if (at != -1) {
            buffer.memory().put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = beginElement(VertexFormatElement.UV0);
        if (at != -1) {
            buffer.memory().putFloat(at, u).putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return uvShort((short) u, (short) v, VertexFormatElement.UV1);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return uvShort((short) u, (short) v, VertexFormatElement.UV2);
    }

    private VertexConsumer uvShort(short u, short v, VertexFormatElement element) {
        int at = beginElement(element);
        if (at != -1) {
            buffer.memory().putShort(at, u).putShort(at + 2, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        int at = beginElement(VertexFormatElement.NORMAL);
        if (at != -1) {
            buffer.memory().put(at, normal(normalX)).put(at + 1, normal(normalY)).put(at + 2, normal(normalZ));
        }
        return this;
    }

    private static byte normal(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 0xFF);
    }
}
