// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.TextureUtil: only what Skyfront uses.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class TextureUtil {
    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int textureId) {
        GlStateManager._deleteTexture(textureId);
    }

    /** Binds the texture and gives each of its mipmap levels empty RGBA storage. */
    public static void prepareImage(int textureId, int mipmapLevel, int width, int height) {
        GlStateManager._bindTexture(textureId);
        // Unlike the real one, this runs even for a negative mipmapLevel and sets no LOD range or
        // bias.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipmapLevel);
        for (int level = 0; level <= mipmapLevel; level++) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, width >> level, height >> level, 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        }
    }
}
