// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.SimpleTexture: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from the resources: the image is decoded (so a missing or broken file fails as in the game). */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager resourceManager) throws IOException {
        try (InputStream stream = resourceManager.getResourceOrThrow(location).open();
             NativeImage image = NativeImage.read(stream)) {
            // No prepareImage call is made and no metadata blur or clamp settings are read here,
            // unlike the game's load.
            getId();
            image.upload(0, 0, 0, false);
        }
    }
}
