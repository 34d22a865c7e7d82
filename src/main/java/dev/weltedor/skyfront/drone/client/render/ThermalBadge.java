package dev.weltedor.skyfront.drone.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

/**
 * Item decoration that draws a small "THERMAL" badge over the slot.
 */
public final class ThermalBadge implements IItemDecorator {

    private static final int BACK = 0xF0100010;                  // the tooltip background
    private static final int BORDER_TOP = 0x505000FF;            // the tooltip border edges
    private static final int BORDER_BOTTOM = 0x5028007F;
    private static final int TEXT = 0xFFFFFFFF;

    private static final String WORD = "THERMAL";

    // one entry per letter, '#' = a lit pixel, 5 rows each.

    private static final String[][] GLYPHS = {            // letter → 5 rows of pattern
            {"###", ".#.", ".#.", ".#.", ".#."},          // T
            {"#.#", "#.#", "###", "#.#", "#.#"},          // H
            {"##", "#.", "##", "#.", "##"},               // E
            {"##.", "#.#", "##.", "#.#", "#.#"},          // R
            {"#...#", "##.##", "#.#.#", "#...#", "#...#"},// M
            {".#.", "#.#", "###", "#.#", "#.#"},          // A
            {"#.", "#.", "#.", "#.", "##"},               // L
    };
    private static final int ROWS = 5;                           // glyph rows

    // precompute the lit runs so only one flood of filled rectangles has to be drawn.

    private static final int[][] RUNS;

    private static final int WIDTH;                              // the badge's width in px
    private static final int HEIGHT = ROWS + 2;                  // its height : 1-px border both sides


    static {
        // Each run is half-open, with x2 excluded.
        List<int[]> runs = new ArrayList<>();                    // [x1, y, x2) — one row of lit pixels
        int x = 1;                                               // after the left border
        for (String[] glyph : GLYPHS) {
            for (int row = 0; row < ROWS; row++) {
                String line = glyph[row];
                int start = -1;                                  // run start, -1 = none open
                // i runs one past the end, so a run reaching the last column is still closed.
                for (int i = 0; i <= line.length(); i++) {
                    boolean lit = i < line.length() && line.charAt(i) == '#';
                    if (lit && start < 0) start = i;
                    else if (!lit && start >= 0) {
                        // For example, the T's top row "###" at x = 1 gives {1, 1, 4}.
                        runs.add(new int[]{x + start, 1 + row, x + i});   // 1 = after the top border
                        start = -1;
                    }
                }
            }
            // The advance takes the first row's width, so every row of a glyph must be that long.
            // Widths 3+3+2+3+5+3+2 plus seven gaps, from x = 1, give 29.
            x += glyph[0].length() + 1;                          // that glyph's advance + 1px gap
        }
        RUNS = runs.toArray(new int[0][]);
        // The last glyph's gap becomes the right border column, so WIDTH is 29 and HEIGHT is 7.
        WIDTH = x;
    }

    @Override
    public boolean render(GuiGraphics graphics, Font font, ItemStack stack, int xOffset, int yOffset) {

        graphics.pose().pushPose();
        // At z 200 the badge lies over the item drawn in the slot.
        graphics.pose().translate(xOffset, yOffset, 200f);
        // At half scale the 29×7 badge covers about 14.5×3.5 GUI units.
        graphics.pose().scale(0.5f, 0.5f, 1f);

        // Body and edges leave the four corner pixels empty.
        graphics.fill(1, 0, WIDTH - 1, HEIGHT, BACK);            // body
        graphics.fill(0, 1, 1, HEIGHT - 1, BACK);                // left edge
        graphics.fill(WIDTH - 1, 1, WIDTH, HEIGHT - 1, BACK);    // right edge
        graphics.fill(1, 0, WIDTH - 1, 1, BORDER_TOP);           // top border
        graphics.fill(1, HEIGHT - 1, WIDTH - 1, HEIGHT, BORDER_BOTTOM);  // bottom border
        // The gradient edges are laid over the backing from the two lines above.
        graphics.fillGradient(0, 1, 1, HEIGHT - 1,               // left border, vertical gradient
                BORDER_TOP, BORDER_BOTTOM);
        graphics.fillGradient(WIDTH - 1, 1, WIDTH, HEIGHT - 1,   // right border
                BORDER_TOP, BORDER_BOTTOM);

        // the letters.

        for (int[] run : RUNS) {
            graphics.fill(run[0], run[1], run[2], run[1] + 1, TEXT);
        }

        graphics.pose().popPose();
        return false;
    }
}
