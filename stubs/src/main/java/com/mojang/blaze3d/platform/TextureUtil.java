// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.TextureUtil: only what Skyfront uses.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int textureId) {
        GlStateManager._deleteTexture(textureId);
    }

    public static void prepareImage(int textureId, int mipmapLevel, int width, int height) {
        GlStateManager._bindTexture(textureId);
    }
}
