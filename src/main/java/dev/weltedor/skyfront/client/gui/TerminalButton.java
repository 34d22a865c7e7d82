/*
 * A Button subclass that paints itself in one of three styles set by a chained style() call, with
 * KEY as the default. KEY and LIT draw a bevelled keycap whose colours depend on whether the
 * button is active and hovered; LIT turns green only while active. LAUNCH draws a 2 px diagonal
 * hazard-stripe border around a red cap with a centred label. Click handling and narration are
 * inherited from Button.
 */
package dev.weltedor.skyfront.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Кнопка консоли в трёх стилях: обычная клавиша, подсвеченная клавиша и кнопка запуска. */
@OnlyIn(Dist.CLIENT)
public class TerminalButton extends Button {

    public enum Style { KEY, LIT, LAUNCH }

    private Style style = Style.KEY;

    public TerminalButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public TerminalButton style(Style style) {
        this.style = style;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (style == Style.LAUNCH) {
            renderLaunch(graphics);
            return;
        }
        int x0 = getX();
        int y0 = getY();
        int x1 = x0 + width;
        int y1 = y0 + height;
        // Inactive buttons never show hover colours.
        boolean hover = active && isHoveredOrFocused();
        // LIT подсвечивается только у активной кнопки
        boolean lit = style == Style.LIT && active;
        int cap;
        int itop;
        int text;
        if (!active) {
            cap = 0xFF282928;
            itop = 0xFF3A3B3A;
            text = 0xFF5C5E5A;
        } else if (lit) {
            cap = hover ? 0xFF2E5430 : 0xFF284628;
            itop = 0xFF5A965A;
            text = 0xFFAAFFAA;
        } else {
            cap = hover ? 0xFF3C3E3C : 0xFF2E302E;
            itop = hover ? 0xFF6E706C : 0xFF565854;
            text = hover ? 0xFFFFFFFF : 0xFFE2E4DC;
        }
        graphics.fill(x0, y0, x1, y1, 0xFF383A38);          // корпус клавиши
        // The layers are body, cap, light top and left edges, then dark bottom and right edges,
        // which gives a raised look.
        graphics.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, cap);
        graphics.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, itop);
        graphics.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 1, itop);
        graphics.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0xFF161716);
        graphics.fill(x1 - 2, y0 + 1, x1 - 1, y1 - 1, 0xFF161716);
        // The label is clipped 3 px inside the edges and scrolls when it is too long to fit.
        renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), x0 + 3, y0, x1 - 3, y1, text);
    }

    /** Кнопка запуска: чёрно-жёлтая диагональная рамка в 2px и красная клавиша. */
    private void renderLaunch(GuiGraphics graphics) {
        int x0 = getX();
        int y0 = getY();
        int x1 = x0 + width;
        int y1 = y0 + height;
        for (int y = y0; y < y1; y++) {
            // The first two and last two rows are striped across the full width; the rows between
            // get only 2 px at each side.
            boolean band = (y - y0) < 2 || (y1 - 1 - y) < 2;
            if (band) {
                stripeRun(graphics, x0, x1, y);
            } else {
                stripeRun(graphics, x0, x0 + 2, y);
                stripeRun(graphics, x1 - 2, x1, y);
            }
        }
        boolean hover = active && isHoveredOrFocused();
        // Inactive wins over hover, so a disabled launch key stays dark red.
        int cap = !active ? 0xFF5A2824 : hover ? 0xFFD8281E : 0xFFBE1E18;
        int itop = !active ? 0xFF6E3430 : 0xFFF05A4A;
        graphics.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFF383A38);
        graphics.fill(x0 + 3, y0 + 3, x1 - 3, y1 - 3, cap);
        graphics.fill(x0 + 3, y0 + 3, x1 - 3, y0 + 4, itop);
        graphics.fill(x0 + 3, y1 - 4, x1 - 3, y1 - 3, 0xFF3C0C0A);
        int text = active ? 0xFFFFE6DC : 0xFF96706A;
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                x0 + width / 2, y0 + (height - 8) / 2, text);
    }

    private static void stripeRun(GuiGraphics graphics, int from, int to, int y) {
        int start = from;
        // The colour comes from the parity of (x + y) / 3, which gives diagonal stripes 3 px wide.
        // Pixels of one colour are merged into a single fill. Example: with from = 0 and y = 0, x
        // 0..2 are yellow and 3..5 are dark.
        boolean yellow = ((from + y) / 3) % 2 == 0;
        for (int x = from + 1; x <= to; x++) {
            // At x == to the run is always flushed, so the last segment is drawn.
            boolean next = x < to && ((x + y) / 3) % 2 == 0;
            if (x == to || next != yellow) {
                graphics.fill(start, y, x, y + 1, yellow ? 0xFFE2B21E : 0xFF181612);
                start = x;
                yellow = next;
            }
        }
    }
}
