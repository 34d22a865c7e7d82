// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlStateManager: only what Skyfront uses.
package com.mojang.blaze3d.platform;

/** No GL context here: calls are no-ops, generated names are plain increasing ints. */
public class GlStateManager {
    private static int nextName = 1;

    public static int _glGenBuffers() {
        return nextName++;
    }

    public static void _glDeleteBuffers(int buffer) {
    }

    public static int glGenFramebuffers() {
        return nextName++;
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
    }

    public static int _genTexture() {
        return nextName++;
    }

    public static void _deleteTexture(int texture) {
    }

    public static void _bindTexture(int texture) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1,
                                          int dstY1, int mask, int filter) {
    }

    public enum SourceFactor { ONE, SRC_ALPHA }
    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA }
}
