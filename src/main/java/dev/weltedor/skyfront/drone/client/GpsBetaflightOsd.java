package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A Betaflight-style GPS OSD: an analog overlay with every string anchored to a
 * character cell of the grid, drawn with symbols from the Betaflight font sheet.
 * Readouts the model doesn't have — satellite count, link strength, coordinates —
 * are filled with plausible equivalents in the firmware's formats.
 */
public class GpsBetaflightOsd extends AnalogOsd {

    /* Symbols, by position in the Betaflight font sheet. */
    private static final int SYM_RSSI = 0x01;          // "1" RSSI readout
    private static final int SYM_THROTTLE = 0x04;      // "4" throttle readout
    private static final int SYM_VOLTS = 0x06;         // "6" battery voltage
    private static final int SYM_MAH = 0x07;           // "7" capacity consumed
    private static final int SYM_METRE = 0x0C;         // "12"
    private static final int SYM_HOME = 0x11;          // "17" distance to home
    private static final int SYM_SAT_LEFT = 0x1E;      // "30" GPS-sats left half
    private static final int SYM_SAT_RIGHT = 0x1F;     // "31" GPS-sats right half
    private static final int SYM_ARROW_SOUTH = 0x60;   // "96" first home arrow
    private static final int SYM_AH_CENTER_LINE = 0x72;       // "114"
    private static final int SYM_AH_CENTER = 0x73;            // "115" reference dash
    private static final int SYM_AH_CENTER_LINE_RIGHT = 0x74; // "116"
    private static final int SYM_SPEED = 0x7B;         // "123" speed readout
    private static final int SYM_TRIP = 0x7D;          // "125" trip distance
    private static final int SYM_ALTITUDE = 0x7F;      // "127" altitude readout
    private static final int SYM_LAT = 0x89;           // "137" GPS latitude
    private static final int SYM_BATTERY_FULL = 0x90;  // "144"
    private static final int SYM_BATTERY_EMPTY = 0x96; // "150"
    private static final int SYM_LON = 0x98;           // "152" GPS longitude
    private static final int SYM_AMPS = 0x9A;          // "154" battery current
    private static final int SYM_FLY_TIME = 0x9C;      // "156" armed flight timer
    private static final int SYM_KMH = 0x9E;           // "158"

    private static final int LEFT_COL = 0;
    /** Right-aligned readouts end on this column. */
    private static final int RIGHT_COL = 30;
    private static final int ROW_1 = 0;
    private static final int ROW_2 = 1;
    private static final int ROW_3 = 2;
    private static final int ROW_4 = 3;
    private static final int ROW_5 = 4;
    private static final int ROW_HORIZON = 8;
    /** Home arrow + distance. */
    private static final int ROW_HOME = 11;
    /** RX LOSS banner. */
    private static final int ROW_LOSS = 12;
    /** Latitude/longitude. */
    private static final int ROW_LAT = 14;
    private static final int ROW_LON = 15;

    /** Offset of the central warning line (ARMED / DISARMED / THROTTLE / LOW
     * VOLTAGE / LAND NOW) from the centre. */
    private static final float WARNING_OFFSET = 2.0f;

    /** Link mode shown at the top centre. */
    private static final String LINK_MODE = "R:2:200:P";
    /** Mode digit of the link-quality readout. */
    private static final int LQ_MODE = 2;
    /** The RSSI scale's anchors: a drone at no distance reads −30 dBm, one at
     * the edge of control range reads −130; below −100 the readout warns. */
    private static final int RSSI_BEST = -30;
    private static final int RSSI_WORST = -130;
    private static final int RSSI_WARN = -100;
    private static final int LQ_WARN = 25;

    /** Metres per degree of latitude — for the mock coordinates. */
    private static final double METRES_PER_DEGREE = 111_320.0;

    /** Warning cells toggle every 400 ms. */
    private static final long BLINK_MS = 400;

    /** Everything the grid cells render, from whichever feed is live. */
    private record Reading(
            int seconds, double cellVolts, float charge, int mah, double amps,
            int throttle, double altitude, double tripBlocks, double speedKmh,
            int satellites, float pitch, float roll, int homeArrow,
            double homeDistance, double latitude, double longitude,
            int rssi, int linkQuality, boolean armed, boolean armRefused, boolean armedFlash) {}

    /* Trip distance dead-reckons the drone's own movement — one airframe at a
     * time, the figure restarting whenever a different drone is read. */
    private static int tripDroneId = -1;
    private static double tripBlocks;
    private static Vec3 tripLast;

    /** Last good reading of the drone being flown — held when the link drops. */
    private static Reading lost;

    /** Freeze the flown drone's telemetry for the link-loss display. */
    public static void captureSignalLoss(DroneEntity drone) {
        // A partial tick of 1.0 freezes the pose as of the end of the tick.
        lost = read(drone, 1.0f);
    }

    public void render(GuiGraphics graphics, DroneEntity drone, float partialTick) {
        setUpFrame(graphics);
        draw(read(drone, partialTick), false);
    }

    public void renderSignalLost(GuiGraphics graphics) {
        setUpFrame(graphics);
        if (lost != null) draw(lost, true);
    }

    public void renderReceived(GuiGraphics graphics, int width, int height, ReceivedOsd r, double topSpeedKmh) {
        setUpFeed(graphics, width, height);
        draw(received(r, topSpeedKmh), false);
    }

    /** A received feed frame mapped onto the same cells: battery figures run
     * through the stateless pack model, link figures come from the reported
     * reach. */
    private static Reading received(ReceivedOsd r, double topSpeedKmh) {
        // Voltage here comes from the stateless model, so a received feed shows instant sag
        // instead of the damped curve.
        double amps = FpvBattery.ampsFor(r.armed(), r.load(), r.grounded(),
                r.speedKmh(), topSpeedKmh);
        double cellVolts = FpvBattery.packVoltsFor(r.charge(), amps)
                / Math.max(1, FpvBattery.cells());
        /* Home arrow, relative to the drone's own heading. */
        int toHome = Math.floorMod(Math.round((float) (r.homeBearing() - r.heading()) / 22.5f), 16);
        // Index 0, home straight ahead, gives 0x68. Index 8, home behind, gives 0x60.
        int arrow = SYM_ARROW_SOUTH + (16 - toHome + 8) % 16;
        /* The satellite count wanders slowly around a per-drone base. */
        long wander = System.currentTimeMillis() / 20_000L + r.droneId();
        // The count lies between 12 and 16 and can change every 20 s. floorMod keeps negative ids
        // in range.
        int satellites = 12 + Math.floorMod(r.droneId(), 3) + (int) Math.floorMod(wander, 3L);
        // Latitude is −z and longitude is x, at 111,320 blocks per degree.
        return new Reading(
                r.seconds(), cellVolts, r.charge(), FpvBattery.mahFor(r.charge()), amps,
                r.throttle(), r.altitude(), r.tripBlocks(), r.speedKmh(), satellites,
                r.pitch(), r.roll(), arrow, r.homeDistance(),
                -r.z() / METRES_PER_DEGREE, r.x() / METRES_PER_DEGREE,
                (int) Math.round(RSSI_BEST - (RSSI_BEST - RSSI_WORST) * r.linkReach()),
                (int) Math.round(100 * (1 - r.linkReach())),
                r.armed(), false, r.armedFlash());
    }

    private static Reading read(DroneEntity drone, float partialTick) {
        // A different entity id restarts the trip. tripLast is cleared so the first read adds no
        // distance.
        if (drone.getId() != tripDroneId) {
            tripDroneId = drone.getId();
            tripBlocks = 0;
            tripLast = null;
        }
        Vec3 here = drone.position();
        if (tripLast != null) {
            double step = here.distanceTo(tripLast);
            // A jump of 20 blocks or more between two reads is skipped. tripLast still moves, so
            // counting resumes from the new spot.
            if (step < 20) tripBlocks += step; // past 20 blocks/tick it's a TP, not flight
        }
        tripLast = here;

        /* Home direction relative to the drone's own heading, snapped to 16
         * compass arrows. */
        float heading = Mth.positiveModulo(drone.getViewYRot(partialTick) + 180.0f, 360.0f);
        int toHome = Math.floorMod(Math.round((float) (homeBearing(drone) - heading) / 22.5f), 16);
        int arrow = SYM_ARROW_SOUTH + (16 - toHome + 8) % 16;

        /* Link reach: the pilot's distance over the control range, or the jam
         * level if that is higher. */
        Minecraft minecraft = Minecraft.getInstance();
        // With no local player the link reads as perfect. A jam level above the distance ratio
        // takes over.
        double reach = minecraft.player == null ? 0.0
                : Math.max(Mth.clamp(minecraft.player.distanceTo(drone) / DroneControl.controlRange(),
                        0.0, 1.0), DroneJam.level());

        /* The satellite count wanders slowly around a per-drone base. */
        long wander = System.currentTimeMillis() / 20_000L + drone.getId();
        int satellites = 12 + Math.floorMod(drone.getId(), 3) + (int) Math.floorMod(wander, 3L);

        return new Reading(
                /* Timer: motors-running time. */
                FpvBattery.armedSeconds(),
                /* Voltage: the damped internal model. */
                FpvBattery.cellVolts(),
                /* Charge also drives the battery symbol. */
                drone.getCharge(),
                FpvBattery.mahDrawn(drone),
                /* Current: the model's draw. */
                FpvBattery.amps(),
                /* Throttle: the stick. */
                Math.round(drone.throttleStick() * 100),
                altitude(drone),
                tripBlocks,
                drone.getDeltaMovement().length() * SkyfrontConfig.KMH_PER_BLOCK_TICK,
                satellites,
                drone.bodyPitch(partialTick), drone.bodyRoll(partialTick),
                arrow,
                homeDistance(drone),
                -drone.getZ() / METRES_PER_DEGREE,
                drone.getX() / METRES_PER_DEGREE,
                /* Link strength: reach mapped onto the dBm scale and onto a
                 * link-quality percentage. */
                (int) Math.round(RSSI_BEST - (RSSI_BEST - RSSI_WORST) * reach),
                (int) Math.round(100 * (1 - reach)),
                drone.isArmed(), DroneControl.isArmRefused(), DroneControl.isArmedFlash());
    }

    private void draw(Reading r, boolean linkLost) {
        // The on and off phases each last BLINK_MS.
        boolean blink = System.currentTimeMillis() / BLINK_MS % 2 == 0;
        // The pack only warns while armed, below 3.5 V per cell.
        boolean packWarning = r.armed() && r.cellVolts() < 3.5;

        /* Top row: fly clock, link mode, altitude. */
        text(LEFT_COL, ROW_1, glyph(SYM_FLY_TIME) + String.format(Locale.ROOT, "%02d:%02d", r.seconds() / 60, r.seconds() % 60));
        centre(ROW_1, LINK_MODE);
        rightText(RIGHT_COL, ROW_1, glyph(SYM_ALTITUDE)
                + String.format(Locale.ROOT, "%.1f", r.altitude()) + glyph(SYM_METRE));

        /* Left column: pack and draw. The cell voltage blinks on a pack
         * warning. */
        if (!packWarning || blink || linkLost) {
            text(LEFT_COL, ROW_2, glyph(batterySymbol(r.charge())) + String.format(Locale.ROOT, "%.2f", r.cellVolts()) + glyph(SYM_VOLTS));
        }
        text(LEFT_COL, ROW_3, r.mah() + glyph(SYM_MAH));
        text(LEFT_COL, ROW_4, String.format(Locale.ROOT, "%.2f", r.amps()) + glyph(SYM_AMPS));
        /* Left column: the stick. */
        text(LEFT_COL, ROW_5, glyph(SYM_THROTTLE) + String.format(Locale.ROOT, "%3d", r.throttle()));

        /* Right column, aligned to RIGHT_COL: trip, speed, sats. */
        rightText(RIGHT_COL, ROW_2, glyph(SYM_TRIP) + Math.round(r.tripBlocks()) + glyph(SYM_METRE));
        rightText(RIGHT_COL, ROW_3, glyph(SYM_SPEED) + String.format(Locale.ROOT, "%3d", Math.round(r.speedKmh())) + glyph(SYM_KMH));
        rightText(RIGHT_COL, ROW_4, glyph(SYM_SAT_LEFT) + glyph(SYM_SAT_RIGHT) + r.satellites());

        /* Artificial horizon from the drone's pitch and roll. */
        drawHorizon(ROW_HORIZON, r.pitch(), r.roll());
        /* The three-glyph centre marker on the horizon row. */
        blitCell(14, ROW_HORIZON, SYM_AH_CENTER_LINE); // slot left of the dash
        blitCell(15, ROW_HORIZON, SYM_AH_CENTER); // the boresight reference
        blitCell(16, ROW_HORIZON, SYM_AH_CENTER_LINE_RIGHT); // its right continuation

        /* Home arrow and distance, centred. */
        centre(ROW_HOME, glyph(r.homeArrow()) + " " + glyph(SYM_HOME) + Math.round(r.homeDistance()) + glyph(SYM_METRE));

        /* Latitude and longitude on their own rows, left column. */
        text(LEFT_COL, ROW_LAT, glyph(SYM_LAT) + coordinate(r.latitude(), 2));
        text(LEFT_COL, ROW_LON, glyph(SYM_LON) + coordinate(r.longitude(), 3));

        /* Warning line; link loss outranks arm state. */
        String warning = null;
        boolean steady = true;
        if (linkLost) {
            // RX LOSS is drawn on its own row and leaves the warning null, so no arm-state text
            // shows with it.
            offsetFromCentre(ROW_LOSS, "RX LOSS", -4.0f);
        } else if (!r.armed()) {
            warning = r.armRefused() ? "THROTTLE" : "DISARMED";
        } else if (r.armedFlash()) {
            warning = "ARMED";
        } else if (r.cellVolts() < 3.0) {
            warning = "LAND NOW";
            steady = false;
        } else if (packWarning) {
            warning = "LOW VOLTAGE";
            steady = false;
        }
        // Steady warnings always show; voltage warnings follow the blink.
        if (warning != null && (steady || blink)) offsetFromCentre(ROW_LON, warning, WARNING_OFFSET);

        /* RSSI and link quality, bottom right; each blinks at or below its
         * warning threshold. */
        int rssi = linkLost ? RSSI_WORST : r.rssi();
        int quality = linkLost ? 0 : r.linkQuality();
        if (rssi > RSSI_WARN || blink || linkLost) {
            rightText(RIGHT_COL, ROW_LAT, glyph(SYM_RSSI) + rssi);
        }
        if (quality > LQ_WARN || blink || linkLost) {
            rightText(RIGHT_COL, ROW_LON, "LQ" + LQ_MODE + ":" + quality);
        }
    }

    /** Decimal degrees with sign and digit count fixed, so a coordinate readout
     * never changes width. */
    private static String coordinate(double degrees, int wholeDigits) {
        String sign = degrees < 0 ? "-" : "";
        // The width is whole digits plus the point and four decimals: 2 digits give "%07.4f", so
        // 0.1234 becomes "00.1234". The sign is prefixed afterwards so the zero padding keeps the
        // same width.
        return sign + String.format(Locale.ROOT, "%0" + (wholeDigits + 5) + ".4f", Math.abs(degrees));
    }

    /** Battery symbol by charge: full is 0x90, empty 0x96. */
    private static int batterySymbol(float charge) {
        // The step runs from 0 to 6: a charge of 0.5 gives 3, which is symbol 0x93.
        int step = Math.round((1.0f - Mth.clamp(charge, 0f, 1f)) * 6f);
        return Mth.clamp(SYM_BATTERY_FULL + step, SYM_BATTERY_FULL, SYM_BATTERY_EMPTY);
    }
}
