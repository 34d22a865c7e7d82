package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * OpenIPC-style on-screen display for the drone camera feed, drawn in the
 * mod's bitmap font with black outlined text.
 *
 * <p>When the link drops, the last reading is held frozen, then washed out
 * under a light haze with a NO IMAGE warning.
 */
public final class OpenIpcOsd extends AnalogOsd {

    /** The overlay uses the mod's OSD font, not the game font. */
    private static final Style FONT = Style.EMPTY.withFont(DroneMod.id("openipc"));

    private static final int CELLS = 6;
    /** Pack capacity the mAh counter counts against. */
    private static final int CAPACITY_MAH = 10_000;
    /** Glyph height, as a share of screen height. */
    private static final float TEXT_HEIGHT = 0.030F;
    /** Character outline, in window pixels. */
    private static final float OUTLINE_PIXELS = 1.5F;

    /** Scale of the small bottom menu row. */
    private static final float MENU_SHARE = 0.72F;

    /** Main text colour. */
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GREY = 0xFF8A8A8A;
    /** The bottom menu row. */
    private static final int GREEN = 0xFF5FD27A;
    /** Glyph outline and crosshair backing. */
    private static final int OUTLINE = 0xFF000000;

    /** Last reading taken before the link dropped; painted frozen after the loss. */
    @Nullable private static Reading lost;
    /** Nanotime the link dropped; the freeze and the haze are measured from here. */
    private static long lostAt;

    /** How long the last frame is held as-is before the haze. */
    private static final long FROZEN_NANOS = 500_000_000L;
    /** Fade from the frozen frame into the haze. */
    private static final long HAZE_NANOS = 150_000_000L;
    /** Haze opacity at full fade, short of opaque so the frozen frame shows through. */
    private static final int HAZE_ALPHA = 0x55;
    /** Size of the NO IMAGE warning relative to normal text. */
    private static final float NO_IMAGE_SHARE = 1.6F;

    /**
     * Set at the start of draw() and read by the helpers, so the helpers are only valid inside a
     * draw() call.
     */
    private float scale;
    private int width;
    private int height;

    /** Everything one frame is painted from, sampled once so nothing shears. */
    private record Reading(
            int armedSeconds, double altitude, double flown, double cellVolts,
            String pilot, float pitch, double amps, int mah, int percent,
            int throttle, double rx, double tx) {}

    public void render(GuiGraphics graphics, DroneEntity drone, float partialTick) {
        draw(graphics, read(drone, partialTick), false, false);
    }

    /**
     * Hold the feed after the link drops: the last good frame freezes, then a
     * light haze fades in across it and the NO IMAGE warning takes over.
     */
    public void renderSignalLost(GuiGraphics graphics) {
        // Nothing has been captured yet, so nothing is drawn.
        if (lost == null) return;
        long since = System.nanoTime() - lostAt;
        // For the first 0.5 s the captured frame shows unchanged. After that the haze fades in
        // over 0.15 s.
        boolean givenUp = since >= FROZEN_NANOS;
        if (givenUp) {
            // Wash the frozen frame out under a light field.
            float fade = Mth.clamp((since - FROZEN_NANOS) / (float) HAZE_NANOS, 0.0F, 1.0F);
            // Alpha goes into the top byte over white. At full fade this is 0x55FFFFFF, white at
            // about a third opacity.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                    (Math.round(HAZE_ALPHA * fade) << 24) | 0xFFFFFF);
        }
        draw(graphics, lost, true, givenUp);
    }

    /** Record the instant the feed drops, with the outgoing frame. */
    public static void captureSignalLoss(DroneEntity drone) {
        // Sampled at partial tick 1.0, since no render partial tick is available here.
        lost = read(drone, 1.0F);
        lostAt = System.nanoTime();
    }

    private static Reading read(DroneEntity drone, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // The clamp keeps mAh within 0..10000 and percent within 0..100. For example, charge 0.25
        // gives 7500 mAh spent and 25 %.
        float charge = Mth.clamp(drone.getCharge(), 0.0F, 1.0F);

        // Cosmetic rx/tx: rx drops slightly with distance relative to control
        // range, and both carry a small jitter so they read live.
        double reach = minecraft.player == null ? 0.0 : Mth.clamp(
                minecraft.player.distanceTo(drone) / Math.max(1.0, drone.controlRange()), 0.0, 1.0);
        // Changes every 250 ms, so the jitter steps four times a second.
        long wander = System.currentTimeMillis() / 250L;
        // The remainder 0..10, minus 5, over 1000, gives ±0.005. At full reach rx therefore sits
        // near -6.85 instead of -5.95.
        double jitter = (((wander * 7919 + drone.getId()) % 11) - 5) / 1000.0;

        return new Reading(
                FpvBattery.armedSeconds(), altitude(drone),
                // Only a drone laying fibre has paid out to say how far.
                drone instanceof KvnDroneEntity kvn ? FibreClient.paidOut(kvn, partialTick) : -1.0,
                FpvBattery.cellVolts(),
                minecraft.player == null ? "" : minecraft.player.getGameProfile().getName(),
                drone.bodyPitch(partialTick), FpvBattery.amps(),
                Math.round((1.0F - charge) * CAPACITY_MAH),
                Math.round(charge * 100),
                Math.round(Mth.clamp(drone.throttleStick(), 0.0F, 1.0F) * 100),
                (-5.95 - reach * 0.9) + jitter, 0.766 + jitter * 0.4);
    }

    private void draw(GuiGraphics graphics, Reading r, boolean linkLost, boolean noImage) {
        width = graphics.guiWidth();
        height = graphics.guiHeight();
        Font font = Minecraft.getInstance().font;
        // Text height as a share of the screen, over the font's line height.
        scale = height * TEXT_HEIGHT / font.lineHeight;

        // Top left: mode, flight timer and altitude.
        text(graphics, font, "ACRO", 0.003F, 0.012F, WHITE, false);
        // Seconds as m:ss. For example, 125 becomes "2:05".
        text(graphics, font, String.format(Locale.ROOT, "%d:%02d",
                r.armedSeconds() / 60, r.armedSeconds() % 60), 0.003F, 0.062F, WHITE, false);
        text(graphics, font, String.format(Locale.ROOT, "%.1f alt m", r.altitude()),
                0.003F, 0.122F, WHITE, false);
        // Only a drone laying cable reports a distance.
        if (r.flown() >= 0.0) {
            // Paid-out length is in metres and is shown in kilometres.
            text(graphics, font, String.format(Locale.ROOT, "DST %.1fKM", r.flown() / 1000.0),
                    0.003F, 0.177F, WHITE, false);
        }

        // Top centre: the pack's total and per-cell voltage, then the pilot.
        centred(graphics, font, String.format(Locale.ROOT, "%.1fV   %.2fV",
                r.cellVolts() * CELLS, r.cellVolts()), 0.5F, 0.012F, WHITE);
        centred(graphics, font, r.pilot(), 0.5F, 0.065F, WHITE);

        // Thermal camera status.
        right(graphics, font, "Тепловизор: нет USB", 0.988F, 0.270F, WHITE);

        if (noImage) {
            // The warning sits mid-screen over the dead picture, larger than the rest.
            centred(graphics, font, "Visible", 0.5F, 0.415F, WHITE);
            // centred() measures with the current scale, so enlarging it first keeps the big label
            // centred. The scale is restored afterwards so the labels below stay normal size.
            float savedScale = scale;
            scale *= NO_IMAGE_SHARE;
            centred(graphics, font, "NO IMAGE", 0.5F, 0.455F, WHITE);
            scale = savedScale;
        } else {
            // Centre: the crosshair and the airframe's pitch beneath it.
            crosshair(graphics);
            text(graphics, font, String.format(Locale.ROOT, "pitch: %.1f", r.pitch()),
                    0.503F, 0.560F, WHITE, false);
        }

        // Left: link state and the rx/tx readings.
        text(graphics, font, linkLost ? "link-lost" : "link-ok",
                0.003F, 0.605F, WHITE, false);
        // Once the link is lost, rx reads a fixed -40 instead of the frozen value.
        text(graphics, font, String.format(Locale.ROOT, "rx: %.3f", linkLost ? -40.0 : r.rx()),
                0.003F, 0.680F, WHITE, false);
        text(graphics, font, String.format(Locale.ROOT, "tx: %.3f", r.tx()),
                0.003F, 0.745F, WHITE, false);

        // Far right: current, spent capacity, charge, and stick.
        text(graphics, font, String.format(Locale.ROOT, "%.1f A", r.amps()), 0.818F, 0.542F, WHITE, false);
        text(graphics, font, r.mah() + " mAh", 0.818F, 0.592F, WHITE, false);
        text(graphics, font, r.percent() + " %", 0.818F, 0.642F, WHITE, false);
        text(graphics, font, "газ: " + r.throttle() + " %", 0.818F, 0.745F, WHITE, false);

        // Bottom: firmware, framerate, serial, and the menu row.
        text(graphics, font, "FW: 2.24", 0.003F, 0.895F, WHITE, false);
        text(graphics, font, "FPS: 30", 0.430F, 0.895F, WHITE, false);
        text(graphics, font, "SN:", 0.800F, 0.895F, GREY, false);
        text(graphics, font,
                "БПЛА Пульт НСУ Запись Запись (по частям) fix тепл.",
                0.003F, 0.945F, GREEN, true);

        // Blink a low-battery warning, only while the link is up.
        if (r.cellVolts() < 3.5 && !linkLost
                && System.currentTimeMillis() / 500L % 2L == 0L) {
            centred(graphics, font, "LOW BATTERY", 0.5F, 0.400F, WHITE);
        }
    }

    /** One label at screen fractions, scaled from the font's own metrics. */
    private void text(GuiGraphics graphics, Font font, String text,
                      float x, float y, int colour, boolean small) {
        float s = small ? scale * MENU_SHARE : scale;
        FormattedCharSequence line = Component.literal(text).withStyle(FONT).getVisualOrderText();
        // Outline by stamping the glyphs in black at each of the eight
        // neighbouring offsets, then the colour on top. The offset is given in
        // window pixels and converted to GUI units before the pose scale.
        float edge = OUTLINE_PIXELS / (float) Minecraft.getInstance().getWindow().getGuiScale();
        graphics.pose().pushPose();
        graphics.pose().translate(x * width, y * height, 0);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0) continue;
                graphics.pose().pushPose();
                graphics.pose().translate(dx * edge, dy * edge, 0);
                graphics.pose().scale(s, s, 1);
                graphics.drawString(font, line, 0, 0, OUTLINE, false);
                graphics.pose().popPose();
            }
        }
        graphics.pose().scale(s, s, 1);
        graphics.drawString(font, line, 0, 0, colour, false);
        graphics.pose().popPose();
    }

    /** A label centred horizontally on the given screen fraction. */
    private void centred(GuiGraphics graphics, Font font, String text,
                         float centre, float y, int colour) {
        // Text width in GUI units, over the screen width, gives a screen fraction to match
        // text()'s coordinates.
        float w = font.width(Component.literal(text).withStyle(FONT)) * scale / width;
        text(graphics, font, text, centre - w / 2, y, colour, false);
    }

    private void right(GuiGraphics graphics, Font font, String text,
                       float rightEdge, float y, int colour) {
        float w = font.width(Component.literal(text).withStyle(FONT)) * scale / width;
        text(graphics, font, text, rightEdge - w, y, colour, false);
    }

    /** A short white cross with a black backing. Sized in device pixels from the real window scale — GUI pixels come out sub-pixel at high auto-scale and vanish. */
    private void crosshair(GuiGraphics graphics) {
        float guiScale = (float) Minecraft.getInstance().getWindow().getGuiScale();
        // Screen height in device pixels. All crosshair sizes below are in device pixels.
        int pixelsHigh = Math.round(height * guiScale);
        // Slightly left of and above the frame's centre.
        int cx = Math.round(width * guiScale * 0.490F);
        int cy = Math.round(pixelsHigh * 0.470F);
        // The arm length is floored at 6 pixels so it stays visible on small windows.
        int arm = Math.max(6, Math.round(pixelsHigh * 0.022F));
        int thick = 1;

        graphics.pose().pushPose();
        // Undoes the GUI scale so the fill coordinates below land on whole device pixels.
        graphics.pose().scale(1.0F / guiScale, 1.0F / guiScale, 1);
        // Black backing, then the white cross.
        graphics.fill(cx - arm - 1, cy - thick - 1, cx + arm + 1, cy + thick + 1, OUTLINE);
        graphics.fill(cx - thick - 1, cy - arm - 1, cx + thick + 1, cy + arm + 1, OUTLINE);
        graphics.fill(cx - arm, cy - thick, cx + arm, cy + thick, WHITE);
        graphics.fill(cx - thick, cy - arm, cx + thick, cy + arm, WHITE);
        graphics.pose().popPose();
    }
}
