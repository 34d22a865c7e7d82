// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
