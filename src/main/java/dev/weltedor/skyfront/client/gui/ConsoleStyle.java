/*
 * Static helpers that paint retro console chrome (brushed-metal panels, labelled beige plates,
 * steel bezels, green CRT and amber LCD screens, lamp rows and dark strips) from GuiGraphics fill,
 * gradient and blit calls. Each helper draws at once in absolute screen pixels, so later fills
 * cover earlier ones, and the order of calls sets the layering. crt and lcd first draw a bezel
 * that reaches 3 pixels outside the given rectangle, then paint the screen inside it. Every colour
 * constant is fully opaque ARGB; the public ones let callers draw text and lamps that match.
 */
package dev.weltedor.skyfront.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Reusable GUI chrome for control and indicator surfaces.
 *
 * Every primitive here draws into a screen-space {@code (x0, y0, x1, y1)}
 * rectangle and keeps no reference to a {@link net.minecraft.client.gui.screens.Screen}.
 */
@OnlyIn(Dist.CLIENT)
public final class ConsoleStyle {

    private ConsoleStyle() {}

    /**
     * Tiled by panel in METAL_SIZE steps; the blit treats it as a 64×64 image.
     */
    private static final ResourceLocation METAL =
            ResourceLocation.fromNamespaceAndPath("skyfront", "textures/gui/console_metal.png");
    private static final int METAL_SIZE = 64;

    // Brushed steel (panel ramp).
    public static final int STEEL_0 = 0xFF383A38;
    public static final int STEEL_1 = 0xFF4E504D;
    public static final int STEEL_2 = 0xFF666864;
    public static final int STEEL_3 = 0xFF80827D;
    public static final int STEEL_4 = 0xFF9A9C96;
    public static final int STEEL_5 = 0xFFB4B6B0;
    private static final int EDGE_LIT = 0xFF5C6638, EDGE_LIT_2 = 0xFF4A5230;
    private static final int EDGE_DARK = 0xFF1A1D10, EDGE_DARK_2 = 0xFF24281A;

    // Beige/khaki instrument plate.
    private static final int KHAKI = 0xFFB5AA78;
    private static final int KHAKI_LIT = 0xFFCEC596;
    private static final int KHAKI_DARK = 0xFF786E48;
    public static final int PLATE_TEXT = 0xFF201E14;

    // Phosphor-green CRT.
    public static final int PHOSPHOR_BG = 0xFF081C0C;
    public static final int PHOSPHOR_DIM = 0xFF16421C;
    public static final int PHOSPHOR = 0xFF40A048;
    public static final int PHOSPHOR_BRIGHT = 0xFF78E682;

    // Amber LCD.
    public static final int AMBER_BG = 0xFF181006;
    public static final int AMBER_ROW = 0xFF1E1408;
    public static final int AMBER = 0xFFFFB03C;
    public static final int AMBER_DIM = 0xFF9A6A28;
    public static final int AMBER_RED = 0xFFFF5A3C;

    // Indicator lamps.
    public static final int LAMP_GREEN = 0xFF3CDC46;
    public static final int LAMP_AMBER = 0xFFF0AA28;
    public static final int LAMP_RED_OFF = 0xFF5A1814;

    // Structure

    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0 + 3, y0 + 3, x1 + 3, y1 + 3, 0x70000000); // drop shadow
        for (int y = y0; y < y1; y += METAL_SIZE) { // brushed-metal tile
            for (int x = x0; x < x1; x += METAL_SIZE) {
                // The last tile in a row or column is cropped, not stretched. For a width of 150
                // the tiles are 64, 64 and 22 pixels wide, each taken from the texture's top-left
                // corner.
                int w = Math.min(METAL_SIZE, x1 - x), h = Math.min(METAL_SIZE, y1 - y);
                g.blit(METAL, x, y, 0.0F, 0.0F, w, h, METAL_SIZE, METAL_SIZE);
            }
        }
        g.fillGradient(x0, y0, x1, y1, 0x10FFFFFF, 0x00000000); // light from the top
        // Two-pixel bevel: top and left use the lit pair, bottom and right the dark pair. The dark
        // edges are drawn last, so they win at the top-right and bottom-left corners.
        int lit = EDGE_LIT, lit2 = EDGE_LIT_2, dk = EDGE_DARK, dk2 = EDGE_DARK_2; // bevel
        g.fill(x0, y0, x1, y0 + 1, lit); g.fill(x0, y0 + 1, x1 - 1, y0 + 2, lit2);
        g.fill(x0, y0, x0 + 1, y1, lit); g.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 1, lit2);
        g.fill(x0, y1 - 1, x1, y1, dk); g.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, dk2);
        g.fill(x1 - 1, y0, x1, y1, dk); g.fill(x1 - 2, y0 + 1, x1 - 1, y1 - 1, dk2);
        // Below 24 pixels on either side the rivets would crowd the bevel, so they are skipped.
        // The offsets 4 and 6 put each 2×2 bolt 4 pixels in from its edges.
        if (x1 - x0 >= 24 && y1 - y0 >= 24) { // rivets in the corners
            bolt(g, x0 + 4, y0 + 4); bolt(g, x1 - 6, y0 + 4);
            bolt(g, x0 + 4, y1 - 6); bolt(g, x1 - 6, y1 - 6);
        }
    }

    /**
     * A 2×2 rivet: steel base, with a bright top-left pixel and a dark bottom-right pixel for
     * shading.
     */
    private static void bolt(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 2, y + 2, STEEL_2);
        g.fill(x, y, x + 1, y + 1, STEEL_5);
        g.fill(x + 1, y + 1, x + 2, y + 2, EDGE_DARK);
    }

    /** Beveled beige instrument plate with a centred label. */
    public static void plate(GuiGraphics g, Font font, int centreX, int y, Component text) {
        // Leaves 5 pixels of padding on each side of the text. With odd widths the extra pixel
        // falls on the right; for a 41-pixel label, w is 51 and the plate spans centreX-25 to
        // centreX+26.
        int w = font.width(text) + 10;
        int x0 = centreX - w / 2, x1 = x0 + w;
        g.fill(x0, y, x1, y + 12, KHAKI);
        g.fill(x0, y, x1, y + 1, KHAKI_LIT);
        g.fill(x0, y, x0 + 1, y + 12, KHAKI_LIT);
        g.fill(x0, y + 11, x1, y + 12, KHAKI_DARK);
        g.fill(x1 - 1, y, x1, y + 12, KHAKI_DARK);
        // Two small steel screw marks, one 2 pixels in from each end, on rows y+5 and y+6 of the
        // 12-pixel plate.
        g.fill(x0 + 2, y + 5, x0 + 3, y + 7, STEEL_1);
        g.fill(x1 - 3, y + 5, x1 - 2, y + 7, STEEL_1);
        g.drawString(font, text, x0 + 5, y + 2, PLATE_TEXT, false);
    }

    /** 3-layer outward steel bezel around a panel holding {@code (x0,y0,x1,y1)}. */
    public static void bezel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        int[] lit = {STEEL_4, STEEL_3, STEEL_2}, dark = {STEEL_1, STEEL_1, STEEL_0};
        // Ring k runs from 3 pixels outside the rectangle (k = 0) to 1 pixel outside (k = 2). Each
        // ring is lit on the top and left and dark on the bottom and right.
        for (int k = 0; k < 3; k++) {
            int ox0 = x0 - 3 + k, oy0 = y0 - 3 + k, ox1 = x1 + 3 - k, oy1 = y1 + 3 - k;
            g.fill(ox0, oy0, ox1, oy0 + 1, lit[k]);
            g.fill(ox0, oy0, ox0 + 1, oy1, lit[k]);
            g.fill(ox0, oy1 - 1, ox1, oy1, dark[k]);
            g.fill(ox1 - 1, oy0, ox1, oy1, dark[k]);
        }
    }

    /** Bezeled phosphor-green CRT: solid dark green + scanlines + glass falloff. */
    public static void crt(GuiGraphics g, int x0, int y0, int x1, int y1) {
        bezel(g, x0, y0, x1, y1);
        g.fill(x0, y0, x1, y1, PHOSPHOR_BG);
        // Vignette band height: one sixth of the screen height, but at least 4 pixels. A
        // 60-pixel-high screen gets 10-pixel bands.
        int band = Math.max(4, (y1 - y0) / 6);
        g.fillGradient(x0, y0, x1, y0 + band, 0x60000000, 0x00000000);
        g.fillGradient(x0, y1 - band, x1, y1, 0x00000000, 0x60000000);
        // Scanlines darken every odd row, starting one row below the top edge.
        for (int y = y0 + 1; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, 0x2A000000); // scanlines
        }
        // A darker top line and left line read as the inner lip of the bezel's shadow.
        g.fill(x0, y0, x1, y0 + 1, 0x80000000);
        g.fill(x0, y0, x0 + 1, y1, 0x70000000);
    }

    /** Bezeled amber LCD with horizontal row banding. */
    public static void lcd(GuiGraphics g, int x0, int y0, int x1, int y1) {
        bezel(g, x0, y0, x1, y1);
        g.fill(x0, y0, x1, y1, AMBER_BG);
        // The bands fall on every even row from y0. The top row is then covered by the 50%-black
        // edge line.
        for (int y = y0; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, AMBER_ROW);
        }
        g.fill(x0, y0, x1, y0 + 1, 0x80000000);
    }

    /** A row of indicator lamps with a highlight dot. */
    public static void lamps(GuiGraphics g, int x, int y, int... colours) {
        for (int k = 0; k < colours.length; k++) {
            int lx = x + k * 7;
            g.fill(lx, y, lx + 4, y + 4, EDGE_DARK);
            g.fill(lx + 1, y + 1, lx + 3, y + 3, colours[k]);
            g.fill(lx + 1, y + 1, lx + 2, y + 2, brighten(colours[k]));
        }
    }

    /** Translucent dark strip, e.g. behind a status hint. */
    public static void hintStrip(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, 0xD00E100C);
    }

    /**
     * Adds 80 to each RGB channel, capped at 255, and keeps the alpha. LAMP_GREEN 0xFF3CDC46
     * becomes 0xFF8CFF96, with the green channel capped.
     */
    public static int brighten(int argb) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 80);
        int gr = Math.min(255, ((argb >> 8) & 0xFF) + 80);
        int b = Math.min(255, (argb & 0xFF) + 80);
        return (argb & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }
}
