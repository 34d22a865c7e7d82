// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexBuffer: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    public static enum Usage { STATIC, DYNAMIC }
}
