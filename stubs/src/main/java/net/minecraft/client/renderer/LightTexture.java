// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LightTexture: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import org.joml.Vector3f;

/**
 * The 16x16 lightmap (x = block light, y = sky light), rebuilt in {@link #updateLightTexture} when
 * flagged, from the level's sky darkness and its dimension's brightness curve (gamma, night vision
 * and darkness effects are left out).
 */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    private final DynamicTexture lightTexture;
    private final NativeImage lightPixels;
    private final ResourceLocation lightTextureLocation;
    private boolean updateLightTexture;
    private float blockLightRedFlicker;
    private final GameRenderer renderer;
    private final Minecraft minecraft;

    public LightTexture(GameRenderer renderer, Minecraft minecraft) {
        this.renderer = renderer;
        this.minecraft = minecraft;
        this.lightTexture = new DynamicTexture(16, 16, false);
        this.lightTextureLocation = minecraft.getTextureManager().register("light_map", lightTexture);
        this.lightPixels = lightTexture.getPixels();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                lightPixels.setPixelRGBA(x, y, -1);
            }
        }
        lightTexture.upload();
    }

    public void tick() {
        blockLightRedFlicker += (float) ((Math.random() - Math.random()) * Math.random() * Math.random() * 0.1);
        blockLightRedFlicker *= 0.9F;
        updateLightTexture = true;
    }

    public void updateLightTexture(float partialTicks) {
        if (!updateLightTexture) {
            return;
        }
        updateLightTexture = false;
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // A lightning flash does not raise sky light to full here, unlike the real method, which
        // does so while the level's sky flash time is above zero.
        float skyDarken = level.getSkyDarken(1.0F);
        float skyFactor = skyDarken * 0.95F + 0.05F;
        Vector3f skyColor = new Vector3f(skyDarken, skyDarken, 1.0F).lerp(new Vector3f(1.0F, 1.0F, 1.0F), 0.35F);
        float blockFactor = blockLightRedFlicker + 1.5F;
        Vector3f color = new Vector3f();
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float skyBrightness = getBrightness(level.dimensionType(), sky) * skyFactor;
                float blockBrightness = getBrightness(level.dimensionType(), block) * blockFactor;
                color.set(blockBrightness, blockBrightness * ((blockBrightness * 0.6F + 0.4F) * 0.6F + 0.4F),
                        blockBrightness * (blockBrightness * blockBrightness * 0.6F + 0.4F));
                color.add(new Vector3f(skyColor).mul(skyBrightness));
                color.lerp(new Vector3f(0.75F, 0.75F, 0.75F), 0.04F);
                clampColor(color);
                color.lerp(new Vector3f(0.75F, 0.75F, 0.75F), 0.04F);
                clampColor(color);
                color.mul(255.0F);
                int r = (int) color.x();
                int g = (int) color.y();
                int b = (int) color.z();
                lightPixels.setPixelRGBA(block, sky, 0xFF000000 | b << 16 | g << 8 | r);
            }
        }
        lightTexture.upload();
    }

    private static void clampColor(Vector3f color) {
        color.set(Mth.clamp(color.x, 0.0F, 1.0F), Mth.clamp(color.y, 0.0F, 1.0F), Mth.clamp(color.z, 0.0F, 1.0F));
    }

    public static float getBrightness(DimensionType dimensionType, int lightLevel) {
        float f = (float) lightLevel / 15.0F;
        float g = f / (4.0F - 3.0F * f);
        return Mth.lerp(dimensionType.ambientLight(), g, 1.0F);
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return packedLight >>> 4 & 15;
    }

    public static int sky(int packedLight) {
        return packedLight >>> 20 & 15;
    }

    @Override
    public void close() {
        lightTexture.close();
    }
}
