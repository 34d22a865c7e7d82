package dev.weltedor.skyfront.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.weltedor.skyfront.client.ClientWorldMapData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Draws the streamed world-map terrain at an arbitrary zoom. */
@OnlyIn(Dist.CLIENT)
public class TerrainMapView implements AutoCloseable {

    private final ResourceLocation textureId;
    private DynamicTexture texture;
    /**
     * -1 means no texture is built; close() resets to it so the next render rebuilds even if the
     * data version has not changed.
     */
    private int builtVersion = -1;
    private int textureSize;

    public TerrainMapView(ResourceLocation textureId) {
        this.textureId = textureId;
    }

    // Rebuilds the texture whenever the map data has a newer version than the one uploaded.
    private void ensureTexture() {
        ClientWorldMapData data = ClientWorldMapData.getInstance();
        if (!data.hasData() || data.getVersion() == builtVersion) return;
        // One pixel per chunk across the whole square, e.g. radius 8 gives a 17×17 image with the
        // centre chunk in the middle.
        int side = data.getRadiusChunks() * 2 + 1;
        int[] colors = data.getColors();
        // Too few colours skips the rebuild and keeps the previous texture; builtVersion is not
        // updated, so the next render retries.
        if (colors.length < side * side) return;

        NativeImage image = new NativeImage(side, side, false);
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                int rgb = colors[z * side + x];
                // A colour of 0 becomes a fully transparent pixel instead of opaque black.
                if (rgb == 0) {
                    image.setPixelRGBA(x, z, 0);
                    continue;
                }
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                // NativeImage pixels are ABGR.
                image.setPixelRGBA(x, z, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }

        // The old texture is released before a new one is registered under the same id.
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
        }
        texture = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
        // builtVersion and textureSize are only updated once the new texture is registered.
        builtVersion = data.getVersion();
        textureSize = side;
    }

    /**
     * @param centerX/centerY screen position of the map centre
     * @param mapHalf half the viewport size in pixels (the scissor keeps drawing inside it)
     * @param originX world X shown at the map centre
     * @param originZ world Z shown at the map centre
     * @param scale pixels per world block
     * @param offsetX/offsetZ extra world-space offset applied before scaling
     */
    public void render(GuiGraphics graphics, int centerX, int centerY, int mapHalf, double originX, double originZ,
                       float scale, float offsetX, float offsetZ) {
        render(graphics, centerX, centerY, mapHalf, originX, originZ, scale, offsetX, offsetZ, 1.0F);
    }

    /**
     * @param brightness terrain-only colour multiplier; 1 = unchanged.
     */
    public void render(GuiGraphics graphics, int centerX, int centerY, int mapHalf, double originX, double originZ,
                       float scale, float offsetX, float offsetZ, float brightness) {
        ensureTexture();
        // Still null when no data has ever arrived.
        if (texture == null) return;
        ClientWorldMapData data = ClientWorldMapData.getInstance();

        // Each texture pixel covers one 16-block chunk.
        double mapWorldX = (data.getCenterChunkX() - data.getRadiusChunks()) * 16.0;
        double mapWorldZ = (data.getCenterChunkZ() - data.getRadiusChunks()) * 16.0;

        // Screen position of the texture's top-left corner, e.g. centre chunk 0, radius 8, origin
        // 0 and scale 0.5 give mapWorldX -128, so x0 = centerX - 64.
        int x0 = centerX + Math.round((float) ((mapWorldX - originX + offsetX) * scale));
        int y0 = centerY + Math.round((float) ((mapWorldZ - originZ + offsetZ) * scale));
        // Drawn size in pixels, e.g. 17 chunks * 16 blocks * 0.5 = 136.
        int drawn = Math.round(textureSize * 16F * scale);
        // When zoomed out so far that it rounds to 0, nothing is drawn.
        if (drawn <= 0) return;

        graphics.enableScissor(centerX - mapHalf, centerY - mapHalf, centerX + mapHalf, centerY + mapHalf);
        // The tint is reset right after the blit so later draws are not darkened.
        if (brightness != 1.0F) graphics.setColor(brightness, brightness, brightness, 1.0F);
        // Stretches the whole textureSize square onto a drawn × drawn area.
        graphics.blit(textureId, x0, y0, drawn, drawn, 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
        if (brightness != 1.0F) graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.disableScissor();
    }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
            texture = null;
            builtVersion = -1;
        }
    }
}
