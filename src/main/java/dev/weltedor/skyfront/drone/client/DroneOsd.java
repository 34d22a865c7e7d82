/*
 * Draws the pilot heads-up display over the screen each frame for drones whose OSD style is
 * CAMERA. render first picks its telemetry: the copy frozen with the feed while the signal is
 * lost, otherwise a live read from the controlled drone and local player. It then draws the frozen
 * feed frame, the optional thermal scrim, shaded bands, a guide grid and each panel in turn, with
 * later draws landing on top of earlier ones. Every readout passes through value(), so a blanked
 * signal shows dashes instead of numbers. Sprites come from one 256x256 atlas through icon(), and
 * all text goes through text() and width(), which share the HUD font and scale so measured widths
 * match drawn ones.
 */
package dev.weltedor.skyfront.drone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.render.ThermalScreenPass;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The pilot heads-up display for camera drones.
 *
 * Drawn straight onto the 2D overlay from the sprite atlas: top status bar,
 * side controls, compass, telemetry readouts, capture info and the grenade
 * drop indicator.
 */
public class DroneOsd implements LayeredDraw.Layer {
    /**
     * Every blit of this atlas passes 256x256 as the texture size, so the region arrays below are
     * plain pixel coordinates.
     */
    private static final ResourceLocation ATLAS = DroneMod.id("textures/gui/osd.png");

    /** The HUD font applied to every string. */
    private static final Style FONT = Style.EMPTY.withFont(DroneMod.id("osd"));

    // Text scales for small labels, regular values and large readouts.
    private static final float SMALL = 1.0f;
    private static final float TEXT = 1.35f;
    private static final float BIG = 1.9f;

    /** Shown in place of a value withheld while the signal is blanked. */
    private static final String NO_VALUE = "--";

    // Sprite regions in the 256x256 atlas: u, v, width, height.
    private static final int[] HOME = {24, 48, 20, 20};
    private static final int[] DOTS = {48, 48, 20, 20};
    private static final int[] SAT = {72, 48, 20, 20};
    private static final int[] FILM = {96, 48, 20, 20};
    private static final int[] PLAY = {120, 48, 20, 20};
    private static final int[] LAND = {144, 48, 20, 20};
    private static final int[] ALT = {168, 48, 12, 12};
    private static final int[] DIST = {184, 48, 12, 12};
    private static final int[] GREEN_DOT = {200, 48, 10, 10};
    private static final int[] H_MARK = {212, 48, 14, 14};
    private static final int[] RECORD = {228, 48, 26, 26};
    private static final int[] ZOOM_DISC = {0, 80, 30, 30};
    private static final int[] N_BADGE = {32, 80, 12, 12};
    private static final int[] COMPASS = {0, 120, 84, 84};
    private static final int[] ARROW = {96, 120, 64, 64};

    /**
     * Colours are ARGB with alpha in the top byte; GRID and TRACK are mostly transparent white.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int LABEL = 0xFFC9D2D6;
    private static final int GRID = 0x2CFFFFFF;
    private static final int AMBER = 0xFFF2C846;
    private static final int RED = 0xFFE05244;
    /** Brighter red for emphasis: the No signal badge and the drop progress bar. */
    private static final int ALERT_RED = 0xFFFF1B1B;
    private static final int GREEN = 0xFF3FD65B;
    private static final int TRACK = 0x59FFFFFF;

    /** Dark blue scrim at ~55% alpha laid over the feed in thermal mode. */
    private static final int THERMAL_SCRIM = 0x8C061024;
    /** The Thermal badge: a solid orange chip. */
    private static final int THERMAL_CHIP = 0xFFE07A18;

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Only CAMERA drones get the in-flight HUD.
        DroneEntity drone = DroneControl.drone();
        // A null drone does not return here: during signal loss the frozen telemetry can still be
        // drawn, and otherwise telemetry ends up null below and only the frozen feed is drawn.
        if (drone != null && drone.osdStyle() != DroneEntity.Osd.CAMERA) {
            return;
        }

        // Capture the feed frame if a freeze was requested.
        DroneFeedFreeze.captureIfRequested();
        // While the signal is lost the HUD shows the telemetry frozen with the feed.
        boolean signalLost = DroneSignalLoss.isActive();
        DroneTelemetry telemetry;
        if (signalLost) {
            telemetry = DroneFeedFreeze.frozenTelemetry();
        } else {
            DroneEntity feedDrone = DroneControl.drone();
            // Live telemetry needs both a controlled drone and a local player; missing either one
            // leaves telemetry null and ends the render after the feed frame.
            telemetry = feedDrone != null && player != null ? DroneTelemetry.read(minecraft, feedDrone, player) : null;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Blending must be on for the translucent fills, gradients and partly transparent colours
        // to mix with the world behind them.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Drawn before the null check, so a frozen frame still shows even when there is no
        // telemetry to overlay.
        DroneFeedFreeze.render(graphics);

        if (telemetry == null) {
            return;
        }
        // When blanked, readouts render as the dash placeholder.
        boolean blanked = DroneSignalLoss.isBlanked();

        // Thermal mode is ignored during signal loss, so neither the scrim nor the Thermal badge
        // covers the frozen frame.
        boolean thermal = ThermalVision.isOn() && !signalLost;
        // The scrim is skipped while ThermalScreenPass reports it is rendering; the badge further
        // down is still drawn in both cases.
        if (thermal && !ThermalScreenPass.isRendering()) {
            graphics.fill(0, 0, width, height, THERMAL_SCRIM);
        }

        // Darken the top and bottom bands behind the bars.
        graphics.fillGradient(0, 0, width, 26, 0x50000000, 0x00000000);
        // The bottom band is 46 px tall and darkens toward the screen edge, the reverse of the top
        // band.
        graphics.fillGradient(0, height - 46, width, height, 0x00000000, 0x5e000000);

        drawGrid(graphics, width, height);
        drawTopBar(graphics, minecraft, telemetry, blanked, width);
        if (thermal) drawThermalBadge(graphics, minecraft, 6, 24);
        drawSideControls(graphics, width, height);
        drawCompass(graphics, telemetry, blanked, height);
        drawTelemetry(graphics, minecraft, telemetry, blanked, height);
        drawCaptureInfo(graphics, minecraft, telemetry, blanked, width, height);
        drawGrenadeDrop(graphics, width, height);
    }

    /** Source image for the logo shown when a grenade is dropped. */
    private static final ResourceLocation DROP_LIGHT =
            DroneMod.id("textures/gui/drone_light.png");
    /** The texture's full size - {@code blit} is given it so the source is never
     *  rescaled; the logo is a crop inside it, not a resize. */
    private static final int DROP_LIGHT_W = 1920;
    private static final int DROP_LIGHT_H = 1080;
    /**
     * The logo crop is the 700x654 texel block starting at (610, 170) inside the full texture.
     */
    private static final int LOGO_U = 610;
    private static final int LOGO_V = 170;
    private static final int LOGO_W = 700;
    private static final int LOGO_H = 654;
    // Size and inner padding of the drop confirmation card.
    private static final int PANEL_W = 162;
    private static final int PANEL_H = 96;
    private static final int PANEL_INSET = 8;

    /** Jam level above which the top bar reports a weak video signal. */
    private static final float WEAK_SIGNAL = 0.35f;

    // A progress bar while the drop is arming, then a fading card with the logo.
    private void drawGrenadeDrop(GuiGraphics graphics, int width, int height) {
        // A positive progress shows the arming bar; for example, progress 0.5 fills 60 of the
        // bar's 120 px.
        float progress = DroneControl.dropProgress();
        if (progress > 0f) {
            int barWidth = 120;
            int barHeight = 4;
            int x = (width - barWidth) / 2;
            int y = height - 64;
            // The dark backing extends 2 px past the bar on every side.
            roundedRect(graphics, x - 2, y - 2, barWidth + 4, barHeight + 4, 2, 0x80000000);
            graphics.fill(x, y, x + Math.round(barWidth * progress), y + barHeight, ALERT_RED);
        }

        float alpha = DroneControl.dropFlashAlpha();
        if (alpha <= 0f) {
            return;
        }

        // The panel background fades at 40% of the logo's alpha.
        int panelX = (width - PANEL_W) / 2;
        int panelY = height - 62 - PANEL_H;
        // Only the alpha byte is set, so the card is black; at alpha 1 that byte is 102, and at
        // alpha 0.5 it is 51.
        int bg = Math.round(102.0f * alpha) << 24;
        roundedRect(graphics, panelX, panelY, PANEL_W, PANEL_H, 5, bg);

        // Logo width follows the crop's own aspect, so the mark is never stretched.
        int logoHeight = PANEL_H - 2 * PANEL_INSET;
        // With an 80 px logo height, the width is 80 * 700 / 654 = 85 after integer division,
        // which leaves 38 px of margin on each side of the 162 px panel.
        int logoWidth = logoHeight * LOGO_W / LOGO_H;
        int logoX = panelX + (PANEL_W - logoWidth) / 2;
        int logoY = panelY + PANEL_INSET;

        RenderSystem.enableBlend();
        // The shader colour's alpha multiplies the blit to fade the logo; it is reset right after,
        // or every later draw would fade too.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.blit(DROP_LIGHT, logoX, logoY, logoWidth, logoHeight,
                LOGO_U, LOGO_V, LOGO_W, LOGO_H, DROP_LIGHT_W, DROP_LIGHT_H);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Draws a full-width middle slab and then, for each of the top and bottom radius rows, a strip
     * inset by radius minus row, which gives stepped corners; with radius 2, rows 0 and 1 are
     * inset by 2 px and 1 px. The height must be at least twice the radius.
     */
    private void roundedRect(GuiGraphics graphics, int x, int y, int w, int h, int radius, int color) {
        graphics.fill(x, y + radius, x + w, y + h - radius, color);
        for (int row = 0; row < radius; row++) {
            int inset = radius - row;
            graphics.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
            graphics.fill(x + inset, y + h - row - 1, x + w - inset, y + h - row, color);
        }
    }

    private void drawGrid(GuiGraphics graphics, int width, int height) {
        // Thirds lines: two vertical and two horizontal 1 px rules.
        graphics.fill(width / 3, 0, width / 3 + 1, height, GRID);
        graphics.fill(2 * width / 3, 0, 2 * width / 3 + 1, height, GRID);
        graphics.fill(0, height / 3, width, height / 3 + 1, GRID);
        graphics.fill(0, 2 * height / 3, width, 2 * height / 3 + 1, GRID);

        // The screen diagonal gives the line length, and atan2(height, width) is the tilt that
        // runs a line from one corner to the opposite corner.
        float diagonal = (float) Math.sqrt((double) width * width + (double) height * height);
        float angle = (float) Math.atan2(height, width);
        // The two signs, -1 and +1, draw both diagonals by rotating a horizontal 1 px line about
        // the screen centre.
        for (int sign = -1; sign <= 1; sign += 2) {
            graphics.pose().pushPose();
            graphics.pose().translate(width / 2f, height / 2f, 0);
            graphics.pose().mulPose(Axis.ZP.rotation(sign * angle));
            // The line is centred on the rotated origin and runs half the diagonal each way, so it
            // reaches both corners.
            graphics.fill((int) (-diagonal / 2f), 0, (int) (diagonal / 2f), 1, GRID);
            graphics.pose().popPose();
        }
    }

    /** @param blanked signal so jammed the readouts are withheld */
    private void drawTopBar(GuiGraphics graphics, Minecraft minecraft, DroneTelemetry telemetry, boolean blanked, int width) {
        // The left side is drawn first; the right side is then laid out right to left from a
        // cursor.
        icon(graphics, HOME, 6, 4, 14);
        text(graphics, "N Mode", 26, 7, TEXT, WHITE);
        // Priority order: the No signal badge, then the jam warning (only when not blanked), then
        // the plain flight state.
        if (DroneSignalLoss.showNoSignal()) {
            // Red "No signal" pill in place of the flight status.
            drawNoSignalBadge(graphics, minecraft, 74, 4);
        } else if (!blanked && DroneJam.level() > WEAK_SIGNAL) {
            // Heavy jamming replaces the flight status with a warning.
            text(graphics, "Weak video signal", 74, 7, TEXT, AMBER);
        } else {
            text(graphics, telemetry.moving() ? "In flight" : "Hovering", 74, 7, TEXT, WHITE);
        }

        // Each right-side item subtracts its own width plus a gap from the cursor before drawing,
        // so items pack leftward from 6 px in from the edge.
        int cursor = width - 6;
        cursor -= 13;
        icon(graphics, DOTS, cursor, 5, 13);

        String satText = value(blanked, String.valueOf(telemetry.satellites()));
        cursor -= 7 + (int) width(minecraft, satText, TEXT);
        // Fewer than 12 satellites, or a blanked value, turns the count amber.
        text(graphics, satText, cursor, 6, TEXT, blanked || telemetry.satellites() < 12 ? AMBER : WHITE);
        cursor -= 15;
        icon(graphics, SAT, cursor, 4, 14);

        // A blanked signal forces zero bars, so all five draw in the dim grey.
        int bars = blanked ? 0 : telemetry.linkBars();
        // Four or five bars are white, three are amber, and fewer are red.
        int barColor = bars >= 4 ? WHITE : bars == 3 ? AMBER : RED;
        cursor -= 8 + (int) width(minecraft, "RC", SMALL);
        text(graphics, "RC", cursor, 8, SMALL, WHITE);
        cursor -= 18;
        // The five bars rise from 3 to 7 px tall, share a bottom edge at y = 16, and sit 3 px
        // apart at 2 px wide.
        for (int i = 0; i < 5; i++) {
            int barHeight = 3 + i;
            int x = cursor + i * 3;
            graphics.fill(x, 16 - barHeight, x + 2, 16, i < bars ? barColor : 0x50FFFFFF);
        }

        String timeText = value(blanked, telemetry.remainingTime());
        cursor -= 9 + (int) width(minecraft, timeText, TEXT);
        text(graphics, timeText, cursor, 6, TEXT, WHITE);
        cursor -= 26;
        // The ring's centre sits 9 px right of the cursor, inside the 26 px step just reserved.
        drawBatteryRing(graphics, minecraft, cursor + 9, 12, telemetry.charge(), blanked);
    }

    /**
     * Builds the ring from 60 small rectangles, each rotated a further 6 degrees about the centre
     * and drawn just inside the radius.
     */
    private void drawBatteryRing(GuiGraphics graphics, Minecraft minecraft, int centreX, int centreY, float charge, boolean blanked) {
        int segments = 60;
        float radius = 8f;
        float thickness = 2.0f;
        int fillColor = charge <= 0.15f ? RED : charge <= 0.3f ? AMBER : GREEN;
        // The filled segment count scales with charge, so charge 0.5 fills 30 segments; the clamp
        // keeps charge values outside 0 to 1 within 0 to 60.
        int filled = Mth.clamp(Math.round(charge * segments), 0, segments);
        for (int i = 0; i < segments; i++) {
            float angle = (float) (i * 2.0 * Math.PI / segments);
            // Rounded, this value gives x from -1 to 1, so each segment is 2 px wide; the y range
            // from -8 to -6 makes it 2 px thick.
            float halfChord = 0.76887906f;
            graphics.pose().pushPose();
            graphics.pose().translate(centreX + 0.5f, centreY + 0.5f, 0);
            graphics.pose().mulPose(Axis.ZP.rotation(angle));
            graphics.fill(Math.round(-halfChord), Math.round(-radius), Math.round(halfChord), Math.round(-radius + thickness),
                    i < filled && !blanked ? fillColor : TRACK);
            graphics.pose().popPose();
        }
        // Charge percentage in the centre of the ring.
        centreText(graphics, minecraft, value(blanked, String.valueOf(Math.round(charge * 100))),
                centreX + 0.75f, centreY, SMALL, !blanked && charge <= 0.15f ? RED : WHITE);
    }

    /**
     * Draws the same stepped-corner pill as roundedRect, inline, with its width set by the
     * measured label plus 6 px of padding on each side.
     */
    private void drawNoSignalBadge(GuiGraphics graphics, Minecraft minecraft, int x, int y) {
        String label = "No signal";
        int padding = 6;
        int textWidth = (int) Math.ceil(width(minecraft, label, TEXT));
        int badgeWidth = textWidth + padding * 2;
        int badgeHeight = 15;
        int radius = 3;

        graphics.fill(x, y + radius, x + badgeWidth, y + badgeHeight - radius, ALERT_RED);
        for (int row = 0; row < radius; row++) {
            int inset = radius - row;
            graphics.fill(x + inset, y + row, x + badgeWidth - inset, y + row + 1, ALERT_RED);
            graphics.fill(x + inset, y + badgeHeight - row - 1, x + badgeWidth - inset, y + badgeHeight - row, ALERT_RED);
        }

        // Integer halves can place the label up to half a pixel off the badge's exact centre.
        centreText(graphics, minecraft, label, x + badgeWidth / 2, y + badgeHeight / 2, TEXT, WHITE);
    }

    /** Solid orange chip below the top bar's left side. */
    private void drawThermalBadge(GuiGraphics graphics, Minecraft minecraft, int x, int y) {
        String label = "Thermal";
        int padding = 6;
        int badgeWidth = (int) Math.ceil(width(minecraft, label, TEXT)) + padding * 2;
        int badgeHeight = 15;
        int radius = 3;
        roundedRect(graphics, x, y, badgeWidth, badgeHeight, radius, THERMAL_CHIP);
        centreText(graphics, minecraft, label, x + badgeWidth / 2f, y + badgeHeight / 2f, TEXT, WHITE);
    }

    private void drawSideControls(GuiGraphics graphics, int width, int height) {
        icon(graphics, LAND, 6, height / 2 - 40, 15);
        // The film icon sits at 30% of the screen height, independent of the zoom and record
        // controls.
        icon(graphics, FILM, width - 21, (int) (height * 0.3f), 14);

        Minecraft minecraft = Minecraft.getInstance();
        int zoomX = width - 36;
        int zoomY = height / 2 - 34;
        int zoomSize = 24;
        icon(graphics, ZOOM_DISC, zoomX, zoomY, zoomSize);
        // Whole zoom steps show as an integer; fractional levels keep one decimal.
        float zoom = DroneControl.zoom();
        // A whole zoom such as 2.0 prints as "2×", and 2.5 prints as "2.5×"; the exact float
        // comparison is fine because whole values are exactly representable.
        String zoomText = zoom == Math.floor(zoom)
                ? String.format(Locale.ROOT, "%d\u00d7", (int) zoom)
                : String.format(Locale.ROOT, "%.1f\u00d7", zoom);
        centreText(graphics, minecraft, zoomText, zoomX + zoomSize / 2f, zoomY + zoomSize / 2f, SMALL, WHITE);

        icon(graphics, RECORD, width - 37, height / 2 - 4, 26);
        icon(graphics, PLAY, width - 32, height / 2 + 32, 16);
    }

    private void drawCompass(GuiGraphics graphics, DroneTelemetry telemetry, boolean blanked, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        int boxX = 5;
        int boxY = height - 89;
        icon(graphics, COMPASS, boxX, boxY, 84);
        int centerX = boxX + 42;
        int centerY = boxY + 38;
        // The drone arrow is blitted once at a fixed orientation; only the bearings and the home
        // mark move.
        graphics.blit(ATLAS, centerX - 32, centerY - 32, 64, 64, ARROW[0], ARROW[1], ARROW[2], ARROW[3], 256, 256);

        // World bearings rotate past the fixed drone arrow as the drone turns.
        float yaw = telemetry.droneYaw();
        String[] names = {"N", "E", "S", "W"};
        // Minecraft yaw values for each cardinal: 180 faces north, -90 east, 0 south and 90 west.
        float[] worldYaws = {180f, -90f, 0f, 90f};
        for (int i = 0; i < 4; i++) {
            // The bearing is taken relative to the drone's yaw and wrapped to [-180, 180); facing
            // west (yaw 90), north comes out at +90 degrees, so it is placed 26 px to the right of
            // the centre.
            double relative = Math.toRadians(Mth.wrapDegrees(worldYaws[i] - yaw));
            float x = centerX + (float) Math.sin(relative) * 26f;
            float y = centerY - (float) Math.cos(relative) * 26f;
            if (i == 0) {
                // Only north gets the badge behind its letter.
                icon(graphics, N_BADGE, (int) x - 5, (int) y - 5, 10);
            }
            float letterWidth = width(minecraft, names[i], SMALL);
            text(graphics, names[i], x - letterWidth / 2f, y - 3.5f, SMALL, 0xE8FFFFFF);
        }

        if (!blanked) {
            double relative = Math.toRadians(Mth.wrapDegrees(telemetry.operatorYaw() - yaw));
            // The home mark moves outward with distance; the ring's edge means the link range.
            float radius = 6f + (float) Math.min(telemetry.distance() / telemetry.linkRange(), 1.0) * 20f;
            int markX = centerX + (int) (Math.sin(relative) * radius) - 5;
            int markY = centerY - (int) (Math.cos(relative) * radius) - 5;
            // The -5 offsets centre the 10 px mark on the computed point.
            icon(graphics, H_MARK, markX, markY, 10);
        }
        icon(graphics, GREEN_DOT, centerX - 3, centerY - 3, 6);

        text(graphics, "L", boxX + 7, boxY + 72, SMALL, LABEL);
        for (int i = 0; i < 3; i++) {
            // Three ascending bars, 3, 4 and 5 px tall, share a bottom edge at boxY + 79.
            graphics.fill(boxX + 64 + i * 5, boxY + 74 + (2 - i), boxX + 67 + i * 5, boxY + 79, 0xB4FFFFFF);
        }
    }

    /** @param blanked signal so jammed every reading is withheld */
    private void drawTelemetry(GuiGraphics graphics, Minecraft minecraft, DroneTelemetry telemetry, boolean blanked, int height) {
        // There are two rows, altitude and distance; each speed label is placed 4 px past the
        // measured width of its big value, so it follows the number's length.
        int x = 96;

        icon(graphics, ALT, x, height - 39, 10);
        String altText = value(blanked, String.format(Locale.ROOT, "%.0f m", telemetry.altitude()));
        text(graphics, altText, x + 14, height - 42, BIG, WHITE);
        text(graphics, value(blanked, String.format(Locale.ROOT, "%.1f km/h", telemetry.verticalKmh())),
                x + 18 + width(minecraft, altText, BIG), height - 38, SMALL, LABEL);

        icon(graphics, DIST, x, height - 21, 10);
        String distText = value(blanked, String.format(Locale.ROOT, "%.0f m", telemetry.distance()));
        text(graphics, distText, x + 14, height - 24, BIG, WHITE);
        text(graphics, value(blanked, String.format(Locale.ROOT, "%.1f km/h", telemetry.horizontalKmh())),
                x + 18 + width(minecraft, distText, BIG), height - 20, SMALL, LABEL);
    }

    /** @param blanked signal so jammed every capture reading is withheld */
    private void drawCaptureInfo(GuiGraphics graphics, Minecraft minecraft, DroneTelemetry telemetry, boolean blanked, int width, int height) {
        int labelY = height - 34;
        int valueY = height - 22;
        int cursor = width - 8;
        // AUTO pill.
        int chipWidth = 26;
        int chipX = cursor - chipWidth;
        int chipY = valueY - 2;
        // These four fills draw a 1 px outline 26 by 12 px around the AUTO label.
        graphics.fill(chipX, chipY, chipX + chipWidth, chipY + 1, WHITE);
        graphics.fill(chipX, chipY + 11, chipX + chipWidth, chipY + 12, WHITE);
        graphics.fill(chipX, chipY, chipX + 1, chipY + 12, WHITE);
        graphics.fill(chipX + chipWidth - 1, chipY, chipX + chipWidth, chipY + 12, WHITE);
        float autoWidth = width(minecraft, "AUTO", SMALL);
        text(graphics, "AUTO", chipX + chipWidth / 2f - autoWidth / 2f, chipY + 3, SMALL, WHITE);
        // After the chip, the columns are laid out right to left, each returning the next right
        // edge.
        cursor = chipX - 12;
        // Fixed exposure value; nothing adjusts it.
        cursor = column(graphics, minecraft, "EV", value(blanked, "+0.3"), cursor, labelY, valueY);
        cursor = column(graphics, minecraft, "RES&FPS", value(blanked, telemetry.resolution()), cursor, labelY, valueY);
        // Storage counts down from 2700 seconds minus the flight time, floored at zero; after 300
        // s of flight it reads 00:40:00.
        int storageSeconds = Math.max(0, 2700 - telemetry.flightSeconds());
        String storage = String.format(Locale.ROOT, "%02d:%02d:%02d", storageSeconds / 3600, storageSeconds % 3600 / 60, storageSeconds % 60);
        column(graphics, minecraft, "Storage", value(blanked, storage), cursor, labelY, valueY);
    }

    /**
     * Left-aligns the label and value at the right edge minus the wider of the two widths, then
     * returns the next column's right edge with a 12 px gap.
     */
    private int column(GuiGraphics graphics, Minecraft minecraft, String label, String value, int rightX, int labelY, int valueY) {
        float labelWidth = width(minecraft, label, SMALL);
        float valueWidth = width(minecraft, value, TEXT);
        float columnWidth = Math.max(labelWidth, valueWidth);
        text(graphics, label, rightX - columnWidth, labelY, SMALL, LABEL);
        text(graphics, value, rightX - columnWidth, valueY, TEXT, WHITE);
        return rightX - (int) columnWidth - 12;
    }

    private void icon(GuiGraphics graphics, int[] region, int x, int y, int size) {
        // The drawn height keeps the region's aspect ratio; every region here is square, so it
        // always equals size.
        int drawHeight = size * region[3] / region[2];
        graphics.blit(ATLAS, x, y, size, drawHeight, region[0], region[1], region[2], region[3], 256, 256);
    }

    private void centreText(GuiGraphics graphics, Minecraft minecraft, String string, float centreX, float centreY, float scale, int color) {
        float textWidth = width(minecraft, string, scale);
        // One pixel of the line height is dropped before scaling, and that height is used to
        // centre the text vertically.
        float textHeight = (minecraft.font.lineHeight - 1) * scale;
        text(graphics, string, centreX - textWidth / 2f, centreY - textHeight / 2f, scale, color);
    }

    private void text(GuiGraphics graphics, String string, float x, float y, float scale, int color) {
        graphics.pose().pushPose();
        // Translating before scaling keeps x and y in screen pixels while only the glyphs grow.
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(Minecraft.getInstance().font, component(string), 0, 0, color, false);
        graphics.pose().popPose();
    }

    private float width(Minecraft minecraft, String string, float scale) {
        // Measured with the same styled component and scale as text(), so the layout widths match
        // what is drawn.
        return minecraft.font.width(component(string)) * scale;
    }

    /** Wraps a string in the HUD font. */
    private static Component component(String string) {
        return Component.literal(string).setStyle(FONT);
    }

    /** Substitutes the dash placeholder for a value the jam has withheld. */
    private static String value(boolean blanked, String formatted) {
        return blanked ? NO_VALUE : formatted;
    }
}
