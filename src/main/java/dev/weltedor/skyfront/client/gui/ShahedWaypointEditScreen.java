/*
 * Modal dialog over a route screen that adds a waypoint (negative editIndex) or edits an existing
 * one. It reads the coordinates, the point count and the dive mode from the parent, and collects
 * x, z and a 1-based sequence number in filtered text boxes. On OK it checks the position with the
 * parent and then writes back through setWaypoint, moveWaypoint and setFarDive, or through
 * addWaypoint, before returning to the parent. The dive toggle is shown and saved only when the
 * last point is being edited. A rejected position keeps the dialog open with a warning.
 */
package dev.weltedor.skyfront.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Модальное редактирование/добавление точки маршрута: x/z, позиция в последовательности и режим пикирования у последней точки. */
@OnlyIn(Dist.CLIENT)
public class ShahedWaypointEditScreen extends Screen {

    private static final int PANEL_W = 200;

    private final ShahedRouteScreen parent;
    private final int editIndex; // отрицательный — добавление
    /**
     * A local copy of the parent's mode, written back only on OK, so cancelling drops the toggle.
     */
    private boolean farDive;
    private EditBox xInput;
    private EditBox zInput;
    private EditBox numberInput;
    /**
     * Set on a refused position and never cleared, so the warning stays until the dialog closes.
     */
    private boolean rejected;

    public ShahedWaypointEditScreen(ShahedRouteScreen parent, int editIndex) {
        super(Component.translatable(editIndex >= 0
                ? "gui.skyfront.waypoint.edit" : "gui.skyfront.waypoint.add"));
        this.parent = parent;
        this.editIndex = editIndex;
        this.farDive = parent.isFarDive();
    }

    private boolean editingFinal() {
        // Checked against the parent's current count; add mode is never final.
        return editIndex >= 0 && editIndex == parent.waypointCount() - 1;
    }

    private int panelLeft() {
        return this.width / 2 - PANEL_W / 2;
    }

    private int panelTop() {
        return this.height / 2 - 64;
    }

    @Override
    protected void init() {
        int left = panelLeft();
        int top = panelTop();
        int[] existing = editIndex >= 0 ? parent.waypoint(editIndex) : null;
        // Editing keeps the point's own 1-based position, while adding suggests appending.
        // Example: with 3 points the default is 4.
        int defaultNumber = editIndex >= 0 ? editIndex + 1 : parent.waypointCount() + 1;

        xInput = makeInput(left + 70, top + 24, existing != null ? String.valueOf(existing[0]) : "0", true);
        zInput = makeInput(left + 70, top + 44, existing != null ? String.valueOf(existing[1]) : "0", true);
        numberInput = makeInput(left + 70, top + 64, String.valueOf(defaultNumber), false);
        addRenderableWidget(xInput);
        addRenderableWidget(zInput);
        addRenderableWidget(numberInput);

        // The OK/Cancel row moves down 20 px when the dive toggle is present; render uses the same
        // 20 px for the panel height and the warning position.
        int y = top + 84;
        if (editingFinal()) {
            addRenderableWidget(new TerminalButton(left + 8, y, PANEL_W - 16, 16, diveLabel(),
                    b -> {
                        farDive = !farDive;
                        b.setMessage(diveLabel());
                    }));
            y += 20;
        }
        addRenderableWidget(new TerminalButton(left + 8, y, 90, 18,
                Component.translatable("gui.skyfront.waypoint.ok"), b -> confirm()));
        addRenderableWidget(new TerminalButton(left + PANEL_W - 98, y, 90, 18,
                Component.translatable("gui.skyfront.waypoint.cancel"), b -> onClose()));
    }

    private Component diveLabel() {
        return Component.translatable("gui.skyfront.control.dive",
                Component.translatable(farDive ? "gui.skyfront.control.dive.far"
                        : "gui.skyfront.control.dive.near"));
    }

    private EditBox makeInput(int x, int y, String value, boolean signed) {
        EditBox box = new EditBox(font, x + 3, y + 3, 118, 12, Component.empty());
        box.setBordered(false);
        box.setMaxLength(8);
        box.setTextColor(0xFFB8FFCB);
        box.setValue(value);
        // The signed filter allows a leading minus, so a lone "-" is accepted and later parses to
        // the fallback.
        box.setFilter(s -> s.isEmpty() || (signed ? s.matches("-?\\d*") : s.matches("\\d*")));
        return box;
    }

    private void confirm() {
        // An empty field or a lone "-" becomes 0.
        int x = parseOr(xInput.getValue(), 0);
        int z = parseOr(zInput.getValue(), 0);
        int count = parent.waypointCount();
        // Checked before any change, so a refused position leaves the parent untouched.
        if (!parent.isAllowedPosition(x, z)) {
            rejected = true;
            return;
        }
        if (editIndex >= 0) {
            // Clamped to 1..count. Example: with 5 points, typing 9 gives 5 and moves the point
            // from editIndex to index 4. The coordinates are set before the move, so the moved
            // entry carries the new values.
            int number = Mth.clamp(parseOr(numberInput.getValue(), editIndex + 1), 1, count);
            parent.setWaypoint(editIndex, x, z);
            if (number - 1 != editIndex) {
                parent.moveWaypoint(editIndex, number - 1);
            }
            // editingFinal depends only on editIndex and the count, which the move leaves
            // unchanged, so the dive mode is saved whenever the dialog was opened on the last
            // point.
            if (editingFinal()) {
                parent.setFarDive(farDive);
            }
        } else {
            // Adding allows count+1, which appends; the new point is inserted at index number-1.
            int number = Mth.clamp(parseOr(numberInput.getValue(), count + 1), 1, count + 1);
            parent.addWaypoint(x, z, number - 1);
        }
        minecraft.setScreen(parent);
    }

    private static int parseOr(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBlurredBackground(partialTick);
        int left = panelLeft();
        int top = panelTop();
        // The extra 20 px matches the dive toggle row added in init.
        int bottom = top + (editingFinal() ? 126 : 106);
        ShahedTerminalScreen.drawPanel(graphics, left, top, left + PANEL_W, bottom);
        graphics.drawCenteredString(font, title, width / 2, top + 6, 0xFF43FF6B);
        graphics.fill(left + 8, top + 18, left + PANEL_W - 8, top + 19, 0xFF1EA734);
        graphics.drawString(font, Component.translatable("gui.skyfront.control.x"), left + 10, top + 27, 0xFF43FF6B);
        graphics.drawString(font, Component.translatable("gui.skyfront.control.z"), left + 10, top + 47, 0xFF43FF6B);
        graphics.drawString(font, Component.translatable("gui.skyfront.waypoint.number"), left + 10, top + 67, 0xFF43FF6B);
        // рамки под поля ввода
        drawInputFrame(graphics, left + 70, top + 24, left + PANEL_W - 10, top + 40);
        drawInputFrame(graphics, left + 70, top + 44, left + PANEL_W - 10, top + 60);
        drawInputFrame(graphics, left + 70, top + 64, left + PANEL_W - 10, top + 80);
        if (rejected) {
            graphics.drawCenteredString(font, Component.translatable("gui.skyfront.waypoint.forbidden"),
                    width / 2, top + 84 + (editingFinal() ? 20 : 0) - 12, 0xFFFF5555);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private static void drawInputFrame(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
        graphics.fill(x0, y0, x1, y1, 0xFF03140A);
        graphics.fill(x0, y0, x1, y0 + 1, 0xFF1EA734);
        graphics.fill(x0, y1 - 1, x1, y1, 0xFF1EA734);
        graphics.fill(x0, y0, x0 + 1, y1, 0xFF1EA734);
        graphics.fill(x1 - 1, y0, x1, y1, 0xFF1EA734);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // пусто: фон рисуется в render()
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
