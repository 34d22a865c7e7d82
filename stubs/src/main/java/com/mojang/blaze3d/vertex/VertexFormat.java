// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Equality here is object identity, as no equals or hashCode is defined, whereas Minecraft's class
 * compares format contents.
 */
public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsetsByElement = new int[32];
    private final int vertexSize;
    private final int elementsMask;

    VertexFormat(List<VertexFormatElement> elements, List<String> names, int[] offsets, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        this.vertexSize = vertexSize;
        java.util.Arrays.fill(offsetsByElement, -1);
        int mask = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsetsByElement[elements.get(i).id()] = offsets[i];
            mask |= elements.get(i).mask();
        }
        this.elementsMask = mask;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return (elementsMask & element.mask()) != 0;
    }

    public int getElementsMask() {
        return elementsMask;
    }

    public int getOffset(VertexFormatElement element) {
        return offsetsByElement[element.id()];
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int offset;

        /**
         * A repeated name is kept here, whereas Minecraft's builder throws on duplicate names when
         * the format is built.
         */
        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            offsets.add(offset);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, names, offsets.stream().mapToInt(Integer::intValue).toArray(), offset);
        }
    }

    public static enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & -65536) != 0 ? INT : SHORT;
        }
    }

    public static enum Mode {
        LINES(false), LINE_STRIP(true), DEBUG_LINES(false), DEBUG_LINE_STRIP(true), TRIANGLES(false),
        TRIANGLE_STRIP(true), TRIANGLE_FAN(true), QUADS(false);

        public final boolean connectedPrimitives;

        Mode(boolean connectedPrimitives) {
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }
}
