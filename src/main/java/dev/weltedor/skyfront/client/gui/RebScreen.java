/*
 * Client container screen for a RebMenu that paints its whole panel with fills and text and turns
 * left clicks on fixed rectangles into menu button clicks. Each frame, renderBg reads the enabled
 * flag, the current mode and the battery stack from the menu, then draws the toggle, one button
 * per RebMode value and the charge bar. All layout constants are relative to the GUI origin, and
 * isHover subtracts leftPos/topPos from the mouse position, so drawing, click tests and tooltips
 * share the same rectangles. A click only sends the button id and plays a sound; what is drawn
 * changes only when the menu's values change.
 */
package dev.weltedor.skyfront.client.gui;

import dev.weltedor.skyfront.reb.RebBatteries;
import dev.weltedor.skyfront.reb.RebMenu;
import dev.weltedor.skyfront.reb.RebMode;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Screen of the REB: on/off toggle, mode selector and battery charge bar.
 *
 * Built on Minecraft's simple GUI API (drawing + hit-tests on bare coordinates),
 * not on {@code AbstractWidget} — the panel is a few large click zones, not a set of
 * buttons.
 */
@OnlyIn(Dist.CLIENT)
public class RebScreen extends AbstractContainerScreen<RebMenu> {

    // palette
    private static final int PANEL_BG = 0xFF15181C;
    private static final int PANEL_BORDER = 0xFF3C4750;
    private static final int PANEL_INNER = 0xFF0C0E10;
    private static final int SLOT_BG = 0xFF090B0D;
    private static final int SLOT_BORDER = 0xFF2C363E;
    private static final int TEXT_MAIN = 0xFFD8E0E6;
    private static final int TEXT_DIM = 0xFF7A868F;
    private static final int GREEN = 0xFF4CD964;
    private static final int RED = 0xFFE05050;

    // control elements layout (relative to the GUI origin; 176 wide)
    private static final int MARGIN_L = 12, MARGIN_R = 164;
    private static final int TOGGLE_X = 44, TOGGLE_Y = 26, TOGGLE_W = 120, TOGGLE_H = 18;
    private static final int MODE_Y = 64, MODE_H = 18, MODE_W = 48;
    // mode buttons laid out in a block from the left margin
    private static final int[] MODE_X = {MARGIN_L, 64, 116};
    private static final int BAR_X = MARGIN_L, BAR_Y = 100, BAR_W = MARGIN_R - MARGIN_L, BAR_H = 12;

    public RebScreen(RebMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The GUI size is set in the constructor so it is in place before init centres the screen
        // from imageWidth and imageHeight.
        this.imageWidth = 176;
        this.imageHeight = 206;
    }

    @Override
    public void render(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws renderBg, the slots and renderLabels. The item tooltip and the
        // control tooltips come after, so they sit on top.
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
        renderControlTooltips(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Background code works in absolute screen coordinates, so every local constant is offset
        // by leftPos/topPos here.
        int x = this.leftPos, y = this.topPos;

        // panel with border and darker title stripe
        g.fill(x - 1, y - 1, x + this.imageWidth + 1, y + this.imageHeight + 1, PANEL_BORDER);
        g.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_BG);
        g.fill(x, y, x + this.imageWidth, y + 16, PANEL_INNER);
        g.fill(x, y + 16, x + this.imageWidth, y + 17, PANEL_BORDER);

        // slot boxes
        for (Slot slot : this.menu.slots) {
            drawSlotBox(g, x + slot.x - 1, y + slot.y - 1);
        }

        // battery caption
        g.drawCenteredString(this.font, Component.translatable("gui.skyfront.reb.battery"),
                x + 13 + 8, y + 26 + 22, TEXT_DIM);

        boolean enabled = this.menu.isRebEnabled();
        RebMode mode = this.menu.rebMode();

        // big toggle, button-like: dark bg + border + status LED + state label
        boolean toggleHover = isHover(mouseX, mouseY, TOGGLE_X, TOGGLE_Y, TOGGLE_W, TOGGLE_H);
        int toggleBg = enabled ? 0xFF16351E : 0xFF2B2E33;
        int toggleBorder = enabled ? GREEN : SLOT_BORDER;
        // Hover only lightens the fill; the border keeps showing the on/off state.
        if (toggleHover) toggleBg = brighten(toggleBg);
        g.fill(x + TOGGLE_X - 1, y + TOGGLE_Y - 1, x + TOGGLE_X + TOGGLE_W + 1, y + TOGGLE_Y + TOGGLE_H + 1, toggleBorder);
        g.fill(x + TOGGLE_X, y + TOGGLE_Y, x + TOGGLE_X + TOGGLE_W, y + TOGGLE_Y + TOGGLE_H, toggleBg);

        // status LED (glow blinks once a second when on)
        int ledX = x + TOGGLE_X + 9, ledY = y + TOGGLE_Y + TOGGLE_H / 2;
        // Switches every 500 ms, so while the REB is enabled the glow shows for half of each
        // second.
        boolean blinkOn = (System.currentTimeMillis() / 500) % 2 == 0;
        int ledColor = enabled ? GREEN : RED;
        if (enabled && blinkOn) {
            g.fill(ledX - 3, ledY - 3, ledX + 4, ledY + 4, 0x384CD964); // soft glow
        }
        // A 3×5 and a 5×3 rectangle overlap into a rounded 5-pixel dot centred on ledX, ledY.
        g.fill(ledX - 1, ledY - 2, ledX + 2, ledY + 3, ledColor);
        g.fill(ledX - 2, ledY - 1, ledX + 3, ledY + 2, ledColor);

        Component toggleText = Component.translatable(enabled ? "gui.skyfront.reb.state_on" : "gui.skyfront.reb.state_off");
        // Shifted 7 pixels right of the toggle's centre to clear the LED. (TOGGLE_H - 8) / 2 = 5
        // centres 8-pixel text vertically.
        g.drawCenteredString(this.font, toggleText, x + TOGGLE_X + TOGGLE_W / 2 + 7, y + TOGGLE_Y + (TOGGLE_H - 8) / 2,
                enabled ? GREEN : TEXT_DIM);

        // mode buttons; the selected one is lit with its own accent colour
        RebMode[] modes = RebMode.values();
        for (int i = 0; i < modes.length; i++) {
            RebMode m = modes[i];
            boolean selected = m == mode;
            boolean hover = isHover(mouseX, mouseY, MODE_X[i], MODE_Y, MODE_W, MODE_H);

            // Hover shading applies only to unselected buttons; the selected one gets the tint
            // below.
            int bg = (hover && !selected) ? 0xFF272E34 : 0xFF1B2126;
            // m.color is used as RGB; the alpha byte is forced to opaque here and to 0x22 for the
            // tint.
            int border = selected ? (0xFF000000 | m.color) : SLOT_BORDER;

            g.fill(x + MODE_X[i] - 1, y + MODE_Y - 1, x + MODE_X[i] + MODE_W + 1, y + MODE_Y + MODE_H + 1, border);
            g.fill(x + MODE_X[i], y + MODE_Y, x + MODE_X[i] + MODE_W, y + MODE_Y + MODE_H, bg);
            if (selected) {
                // subtle accent tint of the whole button, not just text
                g.fill(x + MODE_X[i], y + MODE_Y, x + MODE_X[i] + MODE_W, y + MODE_Y + MODE_H, 0x22000000 | (m.color & 0xFFFFFF));
            }

            Component label = m.displayName();
            g.drawCenteredString(this.font, label, x + MODE_X[i] + MODE_W / 2, y + MODE_Y + (MODE_H - 8) / 2,
                    selected ? (0xFF000000 | m.color) : TEXT_MAIN);
        }

        // info line under the mode buttons: radius + partial zone of the current mode
        g.drawCenteredString(this.font,
                Component.translatable("gui.skyfront.reb.mode_info", mode.radius, mode.radius + mode.partialZone),
                x + imageWidth / 2, y + MODE_Y + MODE_H + 8, TEXT_DIM);

        // energy bar
        ItemStack battery = this.menu.batteryStack();
        int energy = RebBatteries.energy(battery);
        int capacity = RebBatteries.capacity(battery);
        // With no capacity (no battery), the fraction is 0, no fill is drawn and the no-battery
        // text replaces the percentage.
        float fraction = capacity > 0 ? (float) energy / capacity : 0f;

        g.fill(x + BAR_X - 1, y + BAR_Y - 1, x + BAR_X + BAR_W + 1, y + BAR_Y + BAR_H + 1, SLOT_BORDER);
        g.fill(x + BAR_X, y + BAR_Y, x + BAR_X + BAR_W, y + BAR_Y + BAR_H, SLOT_BG);
        if (fraction > 0f) {
            // Above 50% the bar is green, above 20% yellow, otherwise red; exactly 0.5 is yellow.
            // Example: 30 of 100 gives 0.3, a yellow fill of round(152 × 0.3) = 46 pixels, and
            // "30%".
            int fillColor = fraction > 0.5f ? GREEN : (fraction > 0.2f ? 0xFFF2C94C : RED);
            // At least one pixel, so a tiny nonzero charge still shows.
            int fillW = Math.max(1, Math.round(BAR_W * fraction));
            g.fill(x + BAR_X, y + BAR_Y, x + BAR_X + fillW, y + BAR_Y + BAR_H, fillColor);
            g.fill(x + BAR_X, y + BAR_Y, x + BAR_X + fillW, y + BAR_Y + 2, 0x40FFFFFF); // top highlight
        }
        Component energyText = capacity > 0
                ? Component.literal(Math.round(fraction * 100f) + "%")
                : Component.translatable("gui.skyfront.reb.no_battery");
        g.drawCenteredString(this.font, energyText, x + imageWidth / 2, y + BAR_Y + 2, 0xFFE8EEF2);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        // Labels are drawn relative to the GUI origin, so the title is centred at local x 88,
        // inside the 16-pixel title stripe.
        g.drawCenteredString(this.font, this.title, this.imageWidth / 2, 4, TEXT_MAIN);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled, and only while a game mode exists to send the click.
        // Otherwise the event goes to the default slot handling.
        if (button == 0 && this.minecraft != null && this.minecraft.gameMode != null) {
            // The casts truncate toward zero, which matches the whole-pixel rectangles used when
            // drawing.
            int mx = (int) mouseX, my = (int) mouseY;

            if (isHover(mx, my, TOGGLE_X, TOGGLE_Y, TOGGLE_W, TOGGLE_H)) {
                // Button id 0 means the toggle; mode i is sent as i + 1.
                clickButton(0);
                return true;
            }

            RebMode[] modes = RebMode.values();
            for (int i = 0; i < modes.length; i++) {
                if (isHover(mx, my, MODE_X[i], MODE_Y, MODE_W, MODE_H)) {
                    // Clicking the mode that is already selected sends nothing, but the click is
                    // still consumed, so it never reaches slot handling.
                    if (this.menu.rebMode() != modes[i]) {
                        clickButton(i + 1);
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void clickButton(int id) {
        // Checked again because clickButton is a separate entry point. The sound plays after the
        // click has been handed to the game mode.
        if (this.minecraft == null || this.minecraft.gameMode == null) return;
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    /**
     * Priority order: toggle, then the empty battery slot, then mode buttons. Only the first match
     * shows a tooltip.
     */
    private void renderControlTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (isHover(mouseX, mouseY, TOGGLE_X, TOGGLE_Y, TOGGLE_W, TOGGLE_H)) {
            g.renderTooltip(this.font, Component.translatable("gui.skyfront.reb.toggle_tooltip"), mouseX, mouseY);
            return;
        }
        // Slot 0 is treated as the battery slot. Slot x and y are already GUI-relative, so they go
        // straight into isHover. The hint appears only while the slot is empty, so it never
        // competes with the item tooltip.
        Slot batterySlot = this.menu.slots.get(0);
        if (!batterySlot.hasItem() && isHover(mouseX, mouseY, batterySlot.x, batterySlot.y, 16, 16)) {
            g.renderTooltip(this.font, Component.translatable("gui.skyfront.reb.battery_tooltip"), mouseX, mouseY);
            return;
        }
        RebMode[] modes = RebMode.values();
        for (int i = 0; i < modes.length; i++) {
            if (isHover(mouseX, mouseY, MODE_X[i], MODE_Y, MODE_W, MODE_H)) {
                RebMode m = modes[i];
                g.renderComponentTooltip(this.font, List.of(
                        m.displayName(),
                        Component.translatable("gui.skyfront.reb.tooltip_radius", m.radius),
                        Component.translatable("gui.skyfront.reb.tooltip_partial", m.radius + m.partialZone)
                ), mouseX, mouseY);
                return;
            }
        }
    }

    private void drawSlotBox(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 19, y + 19, SLOT_BORDER);
        g.fill(x, y, x + 18, y + 18, SLOT_BG);
    }

    // converts absolute mouse coords to within-GUI coords (matching MODE_X/MODE_Y/TOGGLE_* which are relative) and tests a rectangle
    private boolean isHover(int mouseX, int mouseY, int localX, int localY, int width, int height) {
        int mx = mouseX - this.leftPos, my = mouseY - this.topPos;
        // Half-open test: the right and bottom edges are outside. The toggle thus accepts local x
        // 44 to 163 and y 26 to 43.
        return mx >= localX && mx < localX + width && my >= localY && my < localY + height;
    }

    /**
     * A gentler hover lift than ConsoleStyle.brighten: +18 per channel, capped at 255, alpha kept.
     * 0xFF2B2E33 becomes 0xFF3D4045.
     */
    private static int brighten(int argb) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 18);
        int gk = Math.min(255, ((argb >> 8) & 0xFF) + 18);
        int b = Math.min(255, (argb & 0xFF) + 18);
        return (argb & 0xFF000000) | (r << 16) | (gk << 8) | b;
    }
}
