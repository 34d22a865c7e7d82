// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.MeshData: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import javax.annotation.Nullable;
import org.joml.Vector3f;

/**
 * Keeps the vertex bytes and, after sorting, an index buffer that close() releases; unlike
 * Minecraft's class, it has no indexBuffer() accessor.
 */
public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    @Nullable
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    /** Sorts the quads (back to front by {@code sorting}) into an index buffer written to {@code bufferBuilder}. */
    @Nullable
    public SortState sortQuads(ByteBufferBuilder bufferBuilder, VertexSorting sorting) {
        if (drawState.mode() != VertexFormat.Mode.QUADS) {
            return null;
        }
        SortState state = new SortState(unpackQuadCentroids(vertexBuffer(), drawState.vertexCount(), drawState.format()),
                drawState.indexType());
        this.indexBuffer = state.buildSortedIndexBuffer(bufferBuilder, sorting);
        return state;
    }

    private static Vector3f[] unpackQuadCentroids(ByteBuffer buffer, int vertexCount, VertexFormat format) {
        // No check for a missing position element (offset -1) is made here, whereas Minecraft
        // throws IllegalArgumentException before reading any centroid.
        int positionOffset = format.getOffset(VertexFormatElement.POSITION);
        int stride = format.getVertexSize();
        Vector3f[] centroids = new Vector3f[vertexCount / 4];
        for (int quad = 0; quad < centroids.length; quad++) {
            int first = quad * 4 * stride + positionOffset;
            int third = first + 2 * stride;
            centroids[quad] = new Vector3f((buffer.getFloat(first) + buffer.getFloat(third)) / 2.0F,
                    (buffer.getFloat(first + 4) + buffer.getFloat(third + 4)) / 2.0F,
                    (buffer.getFloat(first + 8) + buffer.getFloat(third + 8)) / 2.0F);
        }
        return centroids;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) {
            indexBuffer.close();
        }
    }

    public static record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                                   VertexFormat.IndexType indexType) {
    }

    public static record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
        @Nullable
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder bufferBuilder, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            int at = (int) bufferBuilder.reserve(order.length * 6 * indexType.bytes);
            ByteBuffer memory = bufferBuilder.memory();
            for (int quad : order) {
                int base = quad * 4;
                for (int index : new int[] {base, base + 1, base + 2, base + 2, base + 3, base}) {
                    if (indexType == VertexFormat.IndexType.SHORT) {
                        memory.putShort(at, (short) index);
                    } else {
                        memory.putInt(at, index);
                    }
                    at += indexType.bytes;
                }
            }
            return bufferBuilder.build();
        }
    }
}
