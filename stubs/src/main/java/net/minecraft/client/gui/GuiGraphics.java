// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: only what Skyfront uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Drawing is a no-op; the text drawn (strings and tooltips) is kept, in order, for {@link #drawnStrings()}, and each
 * blit's texture and source corner for {@link #drawnBlits()} (a glyph sheet's text is read from those).
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<String> drawn = new ArrayList<>();
    private final List<Blit> blits = new ArrayList<>();

    /** Stand-in: one blit, by its texture and the top left corner of the part of it drawn. */
    public record Blit(ResourceLocation texture, float u, float v) {}

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Stand-in: the text drawn through this object so far (one entry per string or tooltip line). */
    public List<String> drawnStrings() {
        // The live list is returned, so it keeps growing with later draws and can be cleared by
        // the caller.
        return drawn;
    }

    /** Stand-in: the blits drawn through this object so far, in order. */
    public List<Blit> drawnBlits() {
        return blits;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Does nothing here; the real method draws the vertices buffered so far.
     */
    public void flush() {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    /**
     * No clipping happens, so text drawn outside the scissor area is still recorded, unlike on
     * screen in the real game.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getVisualOrderText(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        drawn.add(text);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, dropShadow);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
        // Position and size are dropped; only the texture and source corner are recorded.
        blits.add(new Blit(atlasLocation, uOffset, vOffset));
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blits.add(new Blit(atlasLocation, uOffset, vOffset));
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Only the text is kept; the real method draws a framed tooltip box near the mouse.
        drawn.add(text.getString());
    }

    public void renderComponentTooltip(Font font, List<Component> tooltipLines, int mouseX, int mouseY) {
        for (Component line : tooltipLines) {
            drawn.add(line.getString());
        }
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
