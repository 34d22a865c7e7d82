/*
 * Client-side screen that shows the drone rows the server sent for one terminal block position,
 * six at a time, with a draggable scrollbar and wheel scrolling. The row list and scrollOffset are
 * shared state: each change to either calls rebuildWidgets, which reruns init so the per-row
 * buttons match the visible slice. init adds a manage button that opens the route screen and an
 * unbind button that sends an action packet. tick asks the server for a refresh every 40 ticks,
 * and updateData swaps in the new rows and clamps the offset. The static statusText, statusColor
 * and drawPanel helpers are also used by other screens.
 */
package dev.weltedor.skyfront.client.gui;

import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.TerminalActionPacket;
import dev.weltedor.skyfront.network.TerminalDataPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Экран терминала: список привязанных БПЛА со статусами, прокруткой и кнопками управления. */
@OnlyIn(Dist.CLIENT)
public class ShahedTerminalScreen extends Screen {

    /**
     * Six rows of 24 px give a 144 px list area; the 140 px scrollbar track sits inside it.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int VISIBLE_ROWS = 6;
    private static final int PANEL_W = 340;
    private static final int SCROLLBAR_W = 5;

    /**
     * Sent with every action packet so the server knows which terminal is meant.
     */
    private final BlockPos terminalPos;
    /**
     * A copy of the incoming list, replaced as a whole by updateData and never edited in place.
     */
    private List<TerminalDataPacket.Row> rows;
    /**
     * Index of the first visible row, kept within 0..maxScroll().
     */
    private int scrollOffset = 0;
    private int refreshTimer = 0;
    /**
     * Set by a left click on the track and cleared on left release, so a drag keeps scrolling
     * after the pointer leaves the track.
     */
    private boolean draggingScroll = false;

    public ShahedTerminalScreen(BlockPos terminalPos, List<TerminalDataPacket.Row> rows) {
        super(Component.translatable("gui.skyfront.terminal.title"));
        this.terminalPos = terminalPos;
        this.rows = new ArrayList<>(rows);
    }

    public BlockPos getTerminalPos() {
        return terminalPos;
    }

    /**
     * Example: offset 4 with 10 rows, then an update with 7 rows gives a max of 1, so the offset
     * drops to 1. The rebuild is needed because each button captured its row object.
     */
    public void updateData(List<TerminalDataPacket.Row> rows) {
        this.rows = new ArrayList<>(rows);
        if (scrollOffset > Math.max(0, this.rows.size() - VISIBLE_ROWS)) {
            scrollOffset = Math.max(0, this.rows.size() - VISIBLE_ROWS);
        }
        rebuildWidgets();
    }

    private int panelLeft() {
        return this.width / 2 - PANEL_W / 2;
    }

    private int listTop() {
        return this.height / 2 - 62;
    }

    /**
     * Example: 10 rows give 4; six rows or fewer give 0, which hides the scrollbar.
     */
    private int maxScroll() {
        return Math.max(0, rows.size() - VISIBLE_ROWS);
    }

    private boolean needsScrollbar() {
        return maxScroll() > 0;
    }

    private int trackLeft() {
        return panelLeft() + PANEL_W - SCROLLBAR_W;
    }

    private int trackHeight() {
        return 140;
    }

    private int thumbHeight() {
        // The thumb is scaled to the visible fraction with a 20 px minimum. Example: 10 rows give
        // 140*6/10 = 84 px, and 50 rows give 16, raised to 20. Math.max(1, …) avoids dividing by
        // zero on an empty list.
        return Math.max(20, trackHeight() * VISIBLE_ROWS / Math.max(1, rows.size()));
    }

    private int thumbY() {
        int travel = trackHeight() - thumbHeight();
        // Example: 10 rows, thumb 84, travel 56, offset 2 of max 4 puts the thumb 28 px below
        // listTop.
        return listTop() + (maxScroll() == 0 ? 0 : travel * scrollOffset / maxScroll());
    }

    /** Перетаскивает скроллбар мышью: центр ползунка встаёт в точку клика. */
    private void scrollToMouse(double mouseY) {
        int travel = trackHeight() - thumbHeight();
        // No travel means the thumb fills the track, so there is no position to map.
        if (travel <= 0) {
            return;
        }
        // Half the thumb is subtracted so the thumb's centre lands under the cursor. Example:
        // travel 56, max 4, click 70 px below listTop: rel = 70 - 42 = 28, and 28/56*4 gives
        // offset 2.
        double rel = mouseY - listTop() - thumbHeight() / 2.0;
        int target = (int) Math.round(rel / travel * maxScroll());
        int clamped = Mth.clamp(target, 0, maxScroll());
        // Widgets are rebuilt only when the offset really changes, not on every drag event.
        if (clamped != scrollOffset) {
            scrollOffset = clamped;
            rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        int listTop = listTop();
        int right = panelLeft() + PANEL_W - SCROLLBAR_W - 4;
        // Zero when the list is empty, so no buttons are made.
        int shown = Math.min(VISIBLE_ROWS, rows.size() - scrollOffset);
        for (int i = 0; i < shown; i++) {
            TerminalDataPacket.Row row = rows.get(scrollOffset + i);
            int y = listTop + i * ROW_HEIGHT;
            // у строки со статусом 3 (нет сигнала) кнопки управления нет
            if (row.status() != TerminalDataPacket.STATUS_NO_SIGNAL) {
                // The route screen gets this screen as its parent plus the clicked row and the
                // full row list.
                addRenderableWidget(new TerminalButton(right - 122, y, 96, 20,
                        Component.translatable("gui.skyfront.terminal.manage"),
                        b -> minecraft.setScreen(new ShahedRouteScreen(this, terminalPos, row, rows))));
            }
            // The local list is not changed here; it changes only through updateData.
            addRenderableWidget(new TerminalButton(right - 20, y, 20, 20, Component.literal("✕"),
                    b -> NetworkHandler.sendToServer(
                            TerminalActionPacket.unbind(terminalPos, row.uuid()))));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first; only unhandled left clicks reach the track test.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // A click anywhere on the track jumps there and starts a drag.
        if (button == 0 && needsScrollbar()
                && mouseX >= trackLeft() && mouseX <= trackLeft() + SCROLLBAR_W
                && mouseY >= listTop() && mouseY <= listTop() + trackHeight()) {
            draggingScroll = true;
            scrollToMouse(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScroll && button == 0) {
            scrollToMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScroll = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (needsScrollbar()) {
            // Each wheel event moves one row whatever its size; a positive scrollY (wheel up)
            // lowers the offset. The event is consumed even at either end of the range.
            int next = Mth.clamp(scrollOffset - (int) Math.signum(scrollY), 0, maxScroll());
            if (next != scrollOffset) {
                scrollOffset = next;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void tick() {
        super.tick();
        // At 20 ticks per second this is about one request every two seconds.
        if (++refreshTimer >= 40) {
            refreshTimer = 0;
            NetworkHandler.sendToServer(TerminalActionPacket.refresh(terminalPos));
        }
    }

    /**
     * render calls super.render last, so drawing a background here would paint it over the panel
     * already drawn.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // пусто: фон рисуется в render()
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBlurredBackground(partialTick);
        int left = panelLeft();
        int listTop = listTop();
        // Layout around the list: 30 px above it for the title plate, a screen area from 6 px
        // above to 2 px below the six rows, and 21 px below that for the lamps and nameplate.
        int top = listTop - 30;
        int screenTop = listTop - 6;
        int screenBottom = listTop + VISIBLE_ROWS * ROW_HEIGHT + 2;
        int bottom = screenBottom + 21;
        ConsoleStyle.panel(graphics, left - 10, top, left + PANEL_W + 10, bottom);
        ConsoleStyle.plate(graphics, font, width / 2, top + 6, title);
        ConsoleStyle.crt(graphics, left - 2, screenTop, left + PANEL_W + 2, screenBottom);
        if (rows.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("gui.skyfront.terminal.empty"), PANEL_W - 24);
            // Centres the wrapped message vertically with an 11 px line step.
            int y = (screenTop + screenBottom) / 2 - lines.size() * 11 / 2;
            for (FormattedCharSequence line : lines) {
                graphics.drawCenteredString(font, line, width / 2, y, ConsoleStyle.PHOSPHOR);
                y += 11;
            }
        }
        // The same slice as init, so text rows line up with their buttons; the +6 centres 8 px
        // text against the 20 px buttons.
        int shown = Math.min(VISIBLE_ROWS, rows.size() - scrollOffset);
        for (int i = 0; i < shown; i++) {
            TerminalDataPacket.Row row = rows.get(scrollOffset + i);
            int y = listTop + i * ROW_HEIGHT + 6;
            graphics.drawString(font,
                    Component.translatable("gui.skyfront.terminal.entry", row.number()).getString(),
                    left + 4, y, 0xFFE0E0E0);
            graphics.drawString(font, statusText(row).getString(), left + 78, y, statusColor(row.status()));
            // No separator after the last visible row.
            if (i < shown - 1) {
                graphics.fill(left + 2, y + 17, left + PANEL_W - SCROLLBAR_W - 4, y + 18, ConsoleStyle.PHOSPHOR_DIM);
            }
        }
        ConsoleStyle.lamps(graphics, left - 2, bottom - 13,
                ConsoleStyle.LAMP_GREEN, ConsoleStyle.LAMP_GREEN, ConsoleStyle.LAMP_AMBER);
        graphics.drawString(font, Component.translatable("gui.skyfront.terminal.lamps"),
                left + 22, bottom - 15, 0xFFBEC4A0);
        Component post = Component.literal("ПУ-136");
        ConsoleStyle.plate(graphics, font, left + PANEL_W - font.width(post) / 2 - 4, bottom - 16, post);
        renderScrollbar(graphics, mouseX, mouseY);
        // Called last so the widgets draw over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScrollbar(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!needsScrollbar()) {
            return;
        }
        int x0 = trackLeft();
        int x1 = x0 + SCROLLBAR_W;
        int top = listTop();
        int bottom = top + trackHeight();
        graphics.fill(x0, top, x1, bottom, 0xFF050F07);
        graphics.fill(x0, top, x1, top + 1, ConsoleStyle.PHOSPHOR_DIM);
        graphics.fill(x0, bottom - 1, x1, bottom, ConsoleStyle.PHOSPHOR_DIM);
        int thumbTop = thumbY();
        int thumbBottom = thumbTop + thumbHeight();
        // The thumb stays highlighted during a drag even when the pointer is off it.
        boolean hovered = draggingScroll
                || (mouseX >= x0 && mouseX <= x1 && mouseY >= thumbTop && mouseY <= thumbBottom);
        graphics.fill(x0, thumbTop, x1, thumbBottom, hovered ? ConsoleStyle.PHOSPHOR : ConsoleStyle.PHOSPHOR_DIM);
        graphics.fill(x0, thumbTop, x0 + 1, thumbBottom, ConsoleStyle.PHOSPHOR_BRIGHT);
    }

    static void drawPanel(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
        ConsoleStyle.panel(graphics, x0, y0, x1, y1);
    }

    static Component statusText(TerminalDataPacket.Row row) {
        return switch (row.status()) {
            case TerminalDataPacket.STATUS_READY ->
                    Component.translatable("gui.skyfront.terminal.status.ready");
            case TerminalDataPacket.STATUS_FLIGHT ->
                    Component.translatable("gui.skyfront.terminal.status.flight");
            case TerminalDataPacket.STATUS_DOWN ->
                    Component.translatable("gui.skyfront.terminal.status.down");
            // Any status value other than the three listed, including unknown ones, shows as no
            // signal.
            default -> Component.translatable("gui.skyfront.terminal.status.no_signal");
        };
    }

    static int statusColor(int status) {
        return switch (status) {
            case TerminalDataPacket.STATUS_READY -> 0xFF55FF55;
            case TerminalDataPacket.STATUS_FLIGHT -> 0xFF55FFFF;
            case TerminalDataPacket.STATUS_DOWN -> 0xFFFF5555;
            // Unknown statuses fall back to grey, matching the no-signal text.
            default -> 0xFF8A8A8A;
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
