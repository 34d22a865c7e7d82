// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.Tesselator: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

public class Tesselator {
    @Nullable
    private static Tesselator instance;
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) {
        this.buffer = new ByteBufferBuilder(capacity);
    }

    public Tesselator() {
        this(786432);
    }

    /**
     * In this stub, a second init is ignored and getInstance creates the instance on first use;
     * Minecraft throws if init runs twice or if getInstance comes before init.
     */
    public static void init() {
        if (instance == null) {
            instance = new Tesselator();
        }
    }

    public static Tesselator getInstance() {
        init();
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }
}
