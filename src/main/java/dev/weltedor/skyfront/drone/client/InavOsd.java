package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * iNav-style analog OSD: trip, attitude, heading tape, speed and altitude
 * ladders, battery and status lines, drawn either from the live drone or from
 * a relayed feed.
 */
public class InavOsd extends AnalogOsd {

    // Character codes in the OSD font.
    private static final int SYM_SIGNAL = 0x01;
    private static final int SYM_VOLTS = 0x06;
    private static final int SYM_MAH = 0x07;
    private static final int SYM_METRE = 0x0C;
    private static final int SYM_SATELLITE = 0x1F;
    private static final int SYM_POINT_RIGHT = 0x77;   // marker right of speed
    private static final int SYM_POINT_LEFT = 0x78;    // marker left of altitude
    private static final int SYM_BATTERY_FULL = 0x90;  // battery icon ladder:
    private static final int SYM_BATTERY_EMPTY = 0x96; //   0x90 full .. 0x96 empty
    private static final int SYM_MAIN_BATTERY = 0x97;
    private static final int SYM_AMPS = 0x9A;
    private static final int SYM_KMH = 0x9E;
    private static final int SYM_MS = 0x9F;            // vertical-speed unit

    // Block rows/columns.
    private static final int LEFT_COL = 2;
    private static final int RIGHT_COL = 28;
    private static final int ROW_TOP = 1;
    private static final int ROW_SECOND = 2;
    private static final int ROW_THIRD = 3;
    private static final int ROW_PITCH = 4;
    private static final int ROW_CENTRE = 7;
    private static final int ROW_WARNING = 11;
    private static final int ROW_BOTTOM_1 = 12;
    private static final int ROW_BOTTOM_2 = 13;
    private static final int ROW_BOTTOM_3 = 14;

    // Heading tape scrolling under a fixed index at centre.
    private static final int TAPE_HALF = 78;          // px each side of centre
    private static final float TAPE_PX_PER_DEGREE = 0.8f;

    // Speed/altitude ladders: fixed aircraft symbol between two ladders, the
    // rungs sliding by speed / altitude.
    private static final int LADDER_HALF = 44;        // px above/below centre
    private static final float SPEED_LADDER_COL = 7.2f;   // left of the symbol
    private static final float ALT_LADDER_COL = 23.2f;    // right of it
    private static final int LADDER_TICK_PX = 6;
    private static final float SPEED_PER_TICK = 5f;   // 5 km/h per rung
    private static final float ALT_PER_TICK = 5f;     // 5 blocks per rung

    private static final long BLINK_MS = 400;         // warning blink period

    // Flight mode shown on the status line.
    private static final String FLIGHT_MODE = "FBWA";

    /** Everything one OSD frame draws. A relayed feed never reports a
     *  refused arm. */
    private record Reading(double tripKm, double cellVolts, float heading,
                           int pitch, int roll, double speedKmh, double altitude,
                           double homeDistance, double climb, double packVolts,
                           double amps, int mah, float charge, int seconds,
                           boolean armed, boolean armRefused, boolean armedFlash,
                           float pitchExact) {}

    // Trip odometer state: travelled path, reset when a different drone is read.
    // The relayed feed sends its own trip total instead (ReceivedOsd).
    private static int tripDroneId = -1;
    private static double tripBlocks;
    private static Vec3 tripLast;

    // Frame captured at signal loss, replayed frozen while the link is down.
    private static Reading lost;

    /** Grab this frame as the one to freeze during signal loss. */
    public static void captureSignalLoss(DroneEntity drone) {
        // Reads at partial tick 1.0 and, like any read, also advances the trip odometer. The
        // captured frame is static, so every OSD instance replays the same one until the next
        // capture.
        lost = read(drone, 1.0f);
    }

    public void render(GuiGraphics graphics, DroneEntity drone, float partialTick) {
        setUpFrame(graphics);
        draw(read(drone, partialTick), false);
    }

    /** Draws the frame captured at signal loss, with the RX LOSS status. */
    public void renderSignalLost(GuiGraphics graphics) {
        // Nothing is drawn until a frame has been captured.
        if (lost == null) return;
        setUpFrame(graphics);
        draw(lost, true);
    }

    /** Draws a relayed OSD over a feed of the given size. */
    public void renderReceived(GuiGraphics graphics, int width, int height, ReceivedOsd remote,
                               double topSpeedKmh) {
        setUpFeed(graphics, width, height);
        draw(received(remote, topSpeedKmh), false);
    }

    /** Project a relayed frame into the shared {@link Reading}. Pack volts
     *  and amps are computed from the relayed charge, load and speed. */
    private static Reading received(ReceivedOsd r, double topSpeedKmh) {
        // Amps are computed first because the pack voltage is derived from them.
        double amps = FpvBattery.ampsFor(r.armed(), r.load(),
                r.grounded(), r.speedKmh(), topSpeedKmh);
        double packVolts = FpvBattery.packVoltsFor(r.charge(), amps);
        // Cell voltage divides by at least one cell, so a zero cell count shows pack volts instead
        // of dividing by zero. Arm refusal is always false for a relayed frame.
        return new Reading(
                r.tripBlocks() / 1000.0,
                packVolts / Math.max(1, FpvBattery.cells()),
                r.heading(), Math.round(r.pitch()), Math.round(r.roll()),
                r.speedKmh(), r.altitude(), r.homeDistance(), r.climb(),
                packVolts, amps, FpvBattery.mahFor(r.charge()), r.charge(),
                r.seconds(), r.armed(), false, r.armedFlash(), r.pitch());
    }

    /** Sample the live drone. Also advances the trip odometer. */
    private static Reading read(DroneEntity drone, float partialTick) {
        // Reading a drone with a different id zeroes the trip and forgets the last position, so
        // the first frame after a switch adds no distance.
        if (drone.getId() != tripDroneId) {
            tripDroneId = drone.getId();
            tripBlocks = 0;
            tripLast = null;
        }
        Vec3 here = drone.position();
        if (tripLast != null) {
            // A jump of 20 blocks or more in one frame is a teleport, not
            // flight; don't count it.
            double step = here.distanceTo(tripLast);
            if (step < 20) tripBlocks += step;
        }
        tripLast = here;

        // Speed conversion: blocks/tick × 20 ticks/s × 3.6 = ×72 for km/h, e.g. 0.5 blocks/tick is
        // 36 km/h. The vertical component × 20 gives blocks per second.
        Vec3 velocity = drone.getDeltaMovement();        // blocks/tick
        // Heading in degrees (0-360); +180 so heading 0 is north (-Z).
        float heading = Mth.positiveModulo(drone.getViewYRot(partialTick) + 180f, 360f);

        return new Reading(
                tripBlocks / 1000.0,
                FpvBattery.cellVolts(),
                heading,
                Math.round(drone.bodyPitch(partialTick)),
                Math.round(drone.bodyRoll(partialTick)),
                velocity.length() * SkyfrontConfig.KMH_PER_BLOCK_TICK,       // km/h
                altitude(drone),
                homeDistance(drone),
                velocity.y * 20.0,         // climb, blocks/second
                FpvBattery.packVolts(),
                FpvBattery.amps(),
                FpvBattery.mahDrawn(drone),
                drone.getCharge(),
                FpvBattery.armedSeconds(),
                drone.isArmed(),
                DroneControl.isArmRefused(),
                DroneControl.isArmedFlash(),
                drone.bodyPitch(partialTick));
    }

    private void draw(Reading r, boolean linkLost) {
        // Toggles every 400 ms, so blinking items are visible for 400 ms of each 800 ms cycle.
        boolean blink = System.currentTimeMillis() / BLINK_MS % 2 == 0;

        // Left: trip and exact pitch.
        text(LEFT_COL, ROW_TOP, String.format(Locale.ROOT, "%.1fKM", r.tripKm()));
        text(LEFT_COL, ROW_PITCH, String.format(Locale.ROOT, "PIT %+.1f", r.pitchExact()));
        drawHeadingTape(r.heading());
        // Rounding can reach 360 (e.g. 359.6), which the modulo shows as 000.
        centre(ROW_THIRD, String.format(Locale.ROOT, "%03d", Math.round(r.heading()) % 360));
        // Right: link symbols (hidden on signal loss), pitch and roll.
        if (!linkLost) rightText(RIGHT_COL, ROW_TOP, glyph(SYM_SATELLITE) + glyph(SYM_SIGNAL));
        rightText(RIGHT_COL, ROW_SECOND, String.format(Locale.ROOT, "%+d P", r.pitch()));
        rightText(RIGHT_COL, ROW_THIRD, String.format(Locale.ROOT, "%+d R", r.roll()));

        // Left ladder: speed, with its value and unit beside the centre.
        drawLadder(SPEED_LADDER_COL, (float) (r.speedKmh() / SPEED_PER_TICK), true);
        rightText((int) SPEED_LADDER_COL, ROW_CENTRE, String.format(Locale.ROOT, "%03d",
                Math.round(r.speedKmh())) + glyph(SYM_POINT_RIGHT));
        rightText((int) SPEED_LADDER_COL - 1, ROW_CENTRE + 1, glyph(SYM_KMH));

        // Right ladder: altitude.
        drawLadder(ALT_LADDER_COL, (float) (r.altitude() / ALT_PER_TICK), false);
        text((int) ALT_LADDER_COL + 1, ROW_CENTRE, glyph(SYM_POINT_LEFT) + String.format(
                Locale.ROOT, "%04d", Math.round(r.altitude())));
        text((int) ALT_LADDER_COL + 2, ROW_CENTRE + 1, glyph(SYM_METRE));
        drawAircraft();

        // Bottom left: cell voltage (blinking when low while armed), amps,
        // battery icon and mAh drawn.
        boolean packWarning = r.armed() && r.cellVolts() < 3.5;
        // A low voltage blinks only while live; the frozen signal-loss frame shows it steadily.
        if (!packWarning || blink || linkLost) {
            text(EDGE_COL, ROW_BOTTOM_1, glyph(SYM_MAIN_BATTERY)
                    + String.format(Locale.ROOT, "%.2f", r.cellVolts()) + glyph(SYM_VOLTS));
        }
        text(LEFT_COL, ROW_BOTTOM_2,
                String.format(Locale.ROOT, "%.1f", r.amps()) + glyph(SYM_AMPS));
        text(EDGE_COL, ROW_BOTTOM_3, glyph(batterySymbol(r.charge())) + r.mah() + glyph(SYM_MAH));
        double homeDistance = r.homeDistance();
        // Status lines.
        if (linkLost) {
            offsetFromCentre(ROW_WARNING, "RX LOSS", -4f);
            centre(ROW_BOTTOM_1, FLIGHT_MODE);
        } else if (!r.armed()) {
            centre(ROW_BOTTOM_1, r.armRefused() ? "THROTTLE" : "DISARMED");
        } else if (r.armedFlash()) {
            centre(ROW_BOTTOM_1, "ARMED");
        } else {
            centre(ROW_BOTTOM_1, FLIGHT_MODE);
            if (r.cellVolts() < 3) {
                if (blink) centre(ROW_WARNING, "LAND NOW");
            } else if (packWarning && blink) {
                centre(ROW_WARNING, "LOW BATTERY");
            }
        }
        centre(ROW_BOTTOM_3, Math.round(homeDistance) + glyph(SYM_METRE));
        rightText(RIGHT_COL, ROW_BOTTOM_1,
                String.format(Locale.ROOT, "%+d", Math.round(r.climb())) + glyph(SYM_MS));
        rightText(RIGHT_COL, ROW_BOTTOM_2,
                "U" + String.format(Locale.ROOT, "%.1f", r.packVolts()) + glyph(SYM_VOLTS));
        rightText(RIGHT_COL, ROW_BOTTOM_3, String.format(Locale.ROOT, "%d:%02d",
                r.seconds() / 60, r.seconds() % 60));
    }

    /** The heading tape: ticks scrolling under a fixed index, with cardinal names. */
    private void drawHeadingTape(float heading) {
        float centreX = colX(15.5f);
        float tapeY = rowY(2.75f);
        List<int[]> lines = new ArrayList<>();
        // Ticks every 5°, longer every 15°, iterated from the first 5°
        // boundary at the left edge.
        int first = ((int) Math.ceil((heading - TAPE_HALF / TAPE_PX_PER_DEGREE) / 5)) * 5;
        for (int degrees = first; degrees <= heading + TAPE_HALF / TAPE_PX_PER_DEGREE; degrees += 5) {
            int x = Math.round((degrees - heading) * TAPE_PX_PER_DEGREE);
            // floorMod keeps the 15° pattern right for negative degrees, e.g. -15 gets a long
            // tick.
            int length = Math.floorMod(degrees, 15) == 0 ? 4 : 2;
            lines.add(new int[]{x, 0, x, -length});
        }
        // Fixed centre index: flat top, pointing down at the tape.
        lines.add(new int[]{-2, -12, 2, -12});
        lines.add(new int[]{-1, -11, 1, -11});
        lines.add(new int[]{0, -10, 0, -10});
        strokes(centreX, tapeY, lines.toArray(new int[0][]));

        // Cardinal names above the ticks, skipped near the tape's edges.
        String[] names = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            float offset = Mth.wrapDegrees(i * 90f - heading);
            // Names within 6 px of either end of the tape are skipped.
            if (Math.abs(offset) * TAPE_PX_PER_DEGREE > TAPE_HALF - 6) continue;
            float x = centreX + offset * TAPE_PX_PER_DEGREE * glyphW / GLYPH_W - glyphW / 2f;
            drawString(x, rowY(ROW_THIRD - 1f) - glyphH * 0.55f, names[i]);
        }
    }

    /**
     * A vertical ladder whose rungs slide past the centre by the given
     * number of ticks. {@code left} draws the rungs rightwards from the
     * column; otherwise they grow leftwards from it.
     */
    private void drawLadder(float col, float ticks, boolean left) {
        float x = colX(col);
        float y = rowY(ROW_CENTRE + 0.5f);
        List<int[]> lines = new ArrayList<>();
        lines.add(new int[]{0, -LADDER_HALF, 0, LADDER_HALF});
        // Ticks of 3.5 give whole 3 and fraction 0.5, so rung i = 0 sits 3 px from centre.
        int whole = (int) Math.floor(ticks);
        float fraction = ticks - whole;
        // reach = 44 / 6 = 7. Looping one extra rung on each side keeps the ends filled as the
        // rungs slide by a fraction, and any rung past ±44 px is dropped.
        int reach = LADDER_HALF / LADDER_TICK_PX;
        for (int i = -reach - 1; i <= reach + 1; i++) {
            int ty = Math.round((i + fraction) * LADDER_TICK_PX);
            if (Math.abs(ty) > LADDER_HALF) continue;
            // Every second rung is longer.
            int length = Math.floorMod(whole - i, 2) == 0 ? 4 : 2;
            lines.add(left ? new int[]{0, ty, length, ty} : new int[]{-length, ty, 0, ty});
        }
        strokes(x, y, lines.toArray(new int[0][]));
    }

    // Fixed aircraft symbol at the ladders' centre.
    private void drawAircraft() {
        strokes(colX(15.5f), rowY(ROW_CENTRE + 0.5f), AIRCRAFT);
    }

    // Stroke endpoints of the aircraft symbol: a ring with a line above it.
    private static final int[][] AIRCRAFT = {
            {-1, -4, 1, -4},
            {-1, 4, 1, 4},
            {-4, -1, -4, 1},
            {4, -1, 4, 1},
            {-3, -3, -2, -3}, {2, -3, 3, -3},
            {-3, 3, -2, 3}, {2, 3, 3, 3},
            {-3, -2, -3, -2}, {3, -2, 3, -2},
            {-3, 2, -3, 2}, {3, 2, 3, 2},
            {0, -14, 0, -8},
    };

    /** Battery icon for a normalized charge: SYM_BATTERY_FULL at 1,
     *  SYM_BATTERY_EMPTY at 0, stepping between. */
    private static int batterySymbol(float charge) {
        // Charge is clamped first, so step stays within 0..6. For example, charge 0.5 gives step 3
        // and icon 0x93.
        int step = Math.round((1f - Mth.clamp(charge, 0f, 1f)) * 6);
        return Mth.clamp(SYM_BATTERY_FULL + step, SYM_BATTERY_FULL, SYM_BATTERY_EMPTY);
    }
}
