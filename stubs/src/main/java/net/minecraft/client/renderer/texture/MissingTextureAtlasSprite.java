// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");
    @Nullable
    private static DynamicTexture missingTexture;

    public static ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }

    /** The 16x16 magenta and black checkerboard. */
    public static DynamicTexture getTexture() {
        // Unlike the game, it does not register the new texture with the texture manager under
        // getLocation() on first use.
        if (missingTexture == null) {
            NativeImage image = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.setPixelRGBA(x, y, y < 8 ^ x < 8 ? 0xFFF800F8 : 0xFF000000);
                }
            }
            missingTexture = new DynamicTexture(image);
        }
        return missingTexture;
    }
}
