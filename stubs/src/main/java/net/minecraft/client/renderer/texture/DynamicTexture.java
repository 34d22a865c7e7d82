// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import javax.annotation.Nullable;
import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        TextureUtil.prepareImage(getId(), 0, pixels.getWidth(), pixels.getHeight());
        upload();
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        TextureUtil.prepareImage(getId(), 0, width, height);
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    public void upload() {
        // A closed texture, whose pixels are null, uploads nothing and logs nothing here; the game
        // logs a warning on such an upload.
        if (pixels != null) {
            bind();
            pixels.upload(0, 0, 0, false);
        }
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
