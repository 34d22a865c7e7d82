package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.client.render.AnalogFeedPass;
import dev.weltedor.skyfront.drone.client.render.DigitalFeedPass;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Betaflight OSD layer of the goggle view. It also dispatches to the INAV, GPS and OpenIPC faces by the craft's OSD
 * style, and paints the frozen readout while a held picture is shown after signal loss.
 */
public class BetaflightOsd extends AnalogOsd implements LayeredDraw.Layer {
    
    // Betaflight OSD symbol glyph codes.
    private static final int SYM_RSSI = 0x01;
    private static final int SYM_VOLTS = 0x06;
    private static final int SYM_MAH = 0x07;
    private static final int SYM_METRE = 0x0C;
    private static final int SYM_ALTITUDE = 0x7F;
    private static final int SYM_BATTERY_FULL = 0x90; // battery glyphs run 0x90 (full) to 0x96 (empty)
    private static final int SYM_BATTERY_EMPTY = 0x96;
    private static final int SYM_AMPS = 0x9A;
    private static final int SYM_FLY_TIME = 0x9C;
    private static final int SYM_MS = 0x9F;
    private static final int SYM_ARROW_UP = 0x75;
    private static final int SYM_ARROW_DOWN = 0x76;
    // Grid rows of the readout.
    private static final int ROW_MODE = 1;   // ACRO / craft name / RSSI
    private static final int ROW_RATE = 2;   // rates / link quality
    private static final int ROW_HORIZON = 8; // horizon and climb rate
    private static final int ROW_ALT = 9;    // altitude
    private static final int ROW_AMPS = 12;  // current draw
    private static final int ROW_VOLTS = 13; // cell voltage
    private static final int ROW_MAH = 14;   // mAh drawn (left); timer on the right
    private static final int ROW_FUSE = 13;  // arming and battery warnings, centred
    private static final int ROW_TIMER = 14; // the flight timer, right-hand side
    private static final int LQ_RATE = 20;   // the packet rate shown next to the link quality
    private static final int LQ_BEST = 100;
    private static final int RSSI_BEST = -30;  // dBm at full signal
    private static final int RSSI_WORST = -110; // dBm at the edge of control range
    private static final int LQ_WARN = 25;   // at or below this the link quality blinks
    private static final int RSSI_WARN = -80;
    private static final int FUSE_ARM_SECONDS = 10;
    private static final long FUSE_BLINK_MS = 400L;
    // The RX LOSS notice, nudged left of the grid centre.
    private static final float RXLOSS_LEFT_OF_CENTRE = 4.0F;
    /**
     * These are static, so one capture feeds every instance. They stay null until the first signal
     * loss.
     */
    private static String lossVolts, lossMah, lossTimer, lossFuse; // the pack readouts frozen at the moment the signal dropped
    private static DroneEntity.Osd lossStyle = DroneEntity.Osd.BETAFLIGHT; // which OSD was up when the signal dropped
    private static boolean lossAnalog;     // and whether the craft was on an analog video channel then
    private static final InavOsd INAV = new InavOsd();
    private static final GpsBetaflightOsd GPS = new GpsBetaflightOsd();
    private static final OpenIpcOsd OPENIPC = new OpenIpcOsd();
    private static float lossPitch;        // and its attitude at the drop, for the frozen horizon
    private static float lossRoll;
    
    @Override
    public void render(GuiGraphics gui, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        // Takes a freeze-frame capture if one was requested.
        DroneFeedFreeze.captureIfRequested();

        if (DroneControl.isPictureHeld()) {
            // On analog the held picture is never drawn, and a style without its own lost face
            // only sets up the frame before the static.
            if (lossAnalog) {
                // An analog channel shows static over the frozen readout instead of the held picture.
                if (lossStyle == DroneEntity.Osd.INAV) {
                    INAV.renderSignalLost(gui);
                } else if (lossStyle == DroneEntity.Osd.BETAFLIGHT_GPS) {
                    GPS.renderSignalLost(gui);
                } else if (lossStyle == DroneEntity.Osd.BETAFLIGHT) {
                    setUpFrame(gui);
                    renderSignalLost();
                } else {
                    setUpFrame(gui);
                }
                AnalogFeedPass.renderStatic(gui);
                return;
            }
            // The held picture goes down first so the frozen readout is painted over it.
            DroneFeedFreeze.renderHold(gui);
            // OpenIPC has its own signal-lost face.
            if (lossStyle == DroneEntity.Osd.OPENIPC) {
                OPENIPC.renderSignalLost(gui);
                return;
            }
            // The readout stays frozen as it was at the drop.
            if (lossStyle == DroneEntity.Osd.BETAFLIGHT) {
                setUpFrame(gui);
                renderSignalLost();
            } else if (lossStyle == DroneEntity.Osd.INAV) {
                INAV.renderSignalLost(gui);
            } else if (lossStyle == DroneEntity.Osd.BETAFLIGHT_GPS) {
                GPS.renderSignalLost(gui);
            }
            // Any other style shows only the held picture.
            return;
        }

        DroneEntity drone = DroneControl.drone();
        // A live analog craft paints its picture before any OSD goes over it.
        if (drone instanceof InterceptorDroneEntity feed && feed.analogVideo()) {
            AnalogFeedPass.renderPicture(gui, feed);
        }
        // With no drone, or a style not matched below, this layer paints nothing.
        if (drone != null && drone.osdStyle() == DroneEntity.Osd.INAV) {
            INAV.render(gui, drone, deltaTracker.getGameTimeDeltaPartialTick(false));
            if (drone instanceof InterceptorDroneEntity feed && feed.analogVideo()) {
                AnalogFeedPass.renderOverlay(gui);
            }
            return;
        }
        // BETAFLIGHT_GPS has its own face.
        if (drone != null && drone.osdStyle() == DroneEntity.Osd.BETAFLIGHT_GPS) {
            GPS.render(gui, drone, deltaTracker.getGameTimeDeltaPartialTick(false));
            if (drone instanceof InterceptorDroneEntity feed && feed.analogVideo()) {
                AnalogFeedPass.renderOverlay(gui);
            }
            return;
        }
        if (drone != null && drone.osdStyle() == DroneEntity.Osd.OPENIPC) {
            OPENIPC.render(gui, drone, deltaTracker.getGameTimeDeltaPartialTick(false));
            return;
        }
        // No OSD: only the frame is set up.
        if (drone != null && drone.osdStyle() == DroneEntity.Osd.NONE) {
            setUpFrame(gui);
            if (drone instanceof InterceptorDroneEntity feed && feed.analogVideo()) {
                AnalogFeedPass.renderOverlay(gui);
            }
            return;
        }
        if (drone != null && drone.osdStyle() == DroneEntity.Osd.BETAFLIGHT) {
            setUpFrame(gui);
            float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
            Vec3 motion = drone.getDeltaMovement();
            // The link reads the worse of the distance share of control range and the jamming level.
            double linkReach = Math.max(Mth.clamp(client.player.distanceTo(drone) / DroneControl.controlRange(), 0.0, 1.0), DroneJam.level());
            // Vertical motion is per tick; multiplying by 20 ticks per second gives metres per
            // second.
            drawFlight(drone.bodyPitch(partial), drone.bodyRoll(partial), motion.y * 20.0,
                    altitude(drone), linkReach, FpvBattery.amps(), FpvBattery.cellVolts(),
                    drone.getCharge(), FpvBattery.mahDrawn(drone), FpvBattery.armedSeconds(),
                    drone.isArmed(), DroneControl.isArmRefused(), DroneControl.isArmedFlash());
            DigitalFeedPass.drawGogglesBar(gui);
        }
    }
    
    /** Paints the Betaflight face from a received OSD state. */
    public void renderReceived(GuiGraphics gui, int screenW, int screenH, ReceivedOsd osd, double topSpeedKmh) {
        // A received state is laid out on the given screen size instead of the local frame.
        setUpFeed(gui, screenW, screenH);
        // The received state has no current or voltage, so both are rebuilt from it.
        double amps = FpvBattery.ampsFor(osd.armed(), osd.load(), osd.grounded(), osd.speedKmh(), topSpeedKmh);
        // The max with 1 keeps a zero cell count from dividing by zero.
        double cell = FpvBattery.packVoltsFor(osd.charge(), amps) / Math.max(1, FpvBattery.cells());
        drawFlight(osd.pitch(), osd.roll(), osd.climb(), osd.altitude(), osd.linkReach(),
                amps, cell, osd.charge(), FpvBattery.mahFor(osd.charge()), osd.seconds(),
                osd.armed(), false, osd.armedFlash());
    }
    
    /** Paints the flight readout, for both the local craft and a received state. */
    private void drawFlight(float pitch, float roll, double climbRate, double altitude,
                            double linkReach, double amps, double cell, float charge, int mahDrawn,
                            int flySeconds, boolean armed, boolean armRefused, boolean armedFlash) {
        // Alternates every 400 ms. Each item gated on it shows for 400 ms and hides for 400 ms,
        // and all blinking items share one phase.
        boolean blink = System.currentTimeMillis() / FUSE_BLINK_MS % 2 == 0;
        // LQ is a percentage; RSSI runs from -30 dBm up close to -110 dBm at the edge of range.
        int lq = (int) Math.round(LQ_BEST * (1 - linkReach));
        boolean lowLink = lq <= LQ_WARN && !blink;
        // Linear from -30 dBm at reach 0 to -110 dBm at reach 1. A reach of 0.625 gives -80, where
        // the RSSI starts to blink.
        int rssi = (int) Math.round(RSSI_BEST + (RSSI_WORST - RSSI_BEST) * linkReach);
        int antennas = 2;
        boolean rssiHidden = rssi <= RSSI_WARN && !blink;
        text(EDGE_COL, ROW_MODE, "ACRO");
        text(EDGE_COL, ROW_RATE, "R:1:2.5");
        // Locale.ROOT keeps the upper-casing the same under any system locale.
        centre(ROW_MODE, SkyfrontConfig.INTERCEPTOR_CRAFT_NAME.get().toUpperCase(Locale.ROOT));
        if (!rssiHidden) {
            rightText(29, ROW_MODE, glyph(SYM_RSSI) + rssi + ":" + antennas);
        }
        if (!lowLink) {
            rightText(29, ROW_RATE, "LQ" + LQ_RATE + ":" + lq);
        }
        rightText(29, ROW_HORIZON, glyph(climbRate < 0 ? SYM_ARROW_DOWN : SYM_ARROW_UP)
                + String.format(Locale.ROOT, "%.1f", Math.abs(climbRate)) + glyph(SYM_MS));
        rightText(29, ROW_ALT, glyph(SYM_ALTITUDE) + String.format(Locale.ROOT, "%.1f", altitude) + glyph(SYM_METRE));
        drawHorizon(ROW_HORIZON, pitch, roll);
        drawCrosshair();
        // The voltage blinks while an armed pack is low.
        boolean buzzLow = armed && cell < 3.5;
        boolean showStats = !buzzLow || blink;
        text(EDGE_COL, ROW_AMPS, String.format(Locale.ROOT, "%.2f", amps) + glyph(SYM_AMPS));
        if (showStats) {
            text(EDGE_COL, ROW_VOLTS, glyph(batterySymbol(charge)) + String.format(Locale.ROOT, "%.2f", cell) + glyph(SYM_VOLTS));
        }
        text(EDGE_COL, ROW_MAH, mahDrawn + glyph(SYM_MAH));
        // Example: 75 s reads 01:15. Minutes are not wrapped, so an hour reads 60:00.
        rightText(29, ROW_TIMER, glyph(SYM_FLY_TIME) + String.format(Locale.ROOT, "%02d:%02d", flySeconds / 60, flySeconds % 60));
        // Arming state and battery warnings in the centre.
        if (!armed) {
            centre(ROW_FUSE, armRefused ? "THROTTLE" : "DISARMED");
        } else if (armedFlash) {
            centre(ROW_FUSE, "ARMED");
        } else if (cell < 3.0) {
            if (showStats) {
                centre(ROW_FUSE, "LAND NOW");
            }
        } else if (cell < 3.5) {
            if (showStats) {
                centre(ROW_FUSE, "LOW BATTERY");
            }
        } else if (flySeconds >= FUSE_ARM_SECONDS && blink) {
            centre(ROW_FUSE, "WAIT FUSE2");
        }
    }
    
    /**
     * Freezes the readout the moment the signal drops: the pack figures, the timer, the armed state, the OSD style and
     * the attitude.
     */
    public static void captureSignalLoss(DroneEntity drone) {
        lossVolts = glyph(batterySymbol(drone.getCharge())) + String.format(Locale.ROOT, "%.2f", FpvBattery.cellVolts()) + glyph(SYM_VOLTS);
        lossMah = FpvBattery.mahDrawn(drone) + glyph(SYM_MAH);
        int seconds = FpvBattery.armedSeconds();
        lossTimer = glyph(SYM_FLY_TIME) + String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        // The frozen centre notice is WAIT FUSE2 whenever armed, whatever battery warning was up
        // at the drop.
        lossFuse = drone.isArmed() ? "WAIT FUSE2" : "DISARMED";
        lossStyle = drone.osdStyle();
        lossAnalog = drone instanceof InterceptorDroneEntity feed && feed.analogVideo();
        // INAV, GPS and OpenIPC keep their own frozen readouts as well; other styles use only the
        // fields here.
        if (lossStyle == DroneEntity.Osd.INAV) {
            InavOsd.captureSignalLoss(drone);
        } else if (lossStyle == DroneEntity.Osd.BETAFLIGHT_GPS) {
            GpsBetaflightOsd.captureSignalLoss(drone);
        } else if (lossStyle == DroneEntity.Osd.OPENIPC) {
            OpenIpcOsd.captureSignalLoss(drone);
        }
        // A partial tick of 1.0 takes the attitude at the latest tick.
        lossPitch = drone.bodyPitch(1.0F);
        lossRoll = drone.bodyRoll(1.0F);
    }
    
    private void renderSignalLost() {
        drawHorizon(ROW_HORIZON, lossPitch, lossRoll);
        drawCrosshair();
        text(EDGE_COL, ROW_MODE, "ACRO");
        centre(ROW_MODE, SkyfrontConfig.INTERCEPTOR_CRAFT_NAME.get().toUpperCase(Locale.ROOT));
        // The link reads its floor: worst RSSI and LQ 0.
        rightText(29, ROW_MODE, glyph(SYM_RSSI) + RSSI_WORST + ":2");
        rightText(29, ROW_RATE, "LQ" + LQ_RATE + ":0");
        // The readouts frozen at the drop.
        if (lossVolts != null) {
            text(EDGE_COL, ROW_VOLTS, lossVolts);
        }
        if (lossMah != null) {
            text(EDGE_COL, ROW_MAH, lossMah);
        }
        if (lossTimer != null) {
            rightText(29, ROW_TIMER, lossTimer);
        }
        if (lossFuse != null) {
            centre(ROW_FUSE, lossFuse);
        }
        // RX LOSS sits on the amps row, whose live current figure is not drawn here.
        offsetFromCentre(ROW_AMPS, "RX LOSS", -RXLOSS_LEFT_OF_CENTRE);
    }
    
    /** The crosshair at grid (15.5, 8.5): outlined dashes drawn in glyph-cell units. */
    private void drawCrosshair() {
        float x = originX + 15.5F * glyphW;
        float y = originY + 8.5F * glyphH;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Scale so the dashes are measured in 12x18 glyph-cell pixels.
        g.pose().scale(glyphW / GLYPH_W, glyphH / GLYPH_H, 1.0F);
        // The black pass goes first, one unit wider at each end and one unit deeper, so the white
        // dash drawn after it sits on an outline.
        for (int[] seg : CROSSHAIR) {
            g.fill(seg[0] - 1, seg[2], seg[1] + 1, seg[2] + 2, 0xFF000000);
        }
        for (int[] seg : CROSSHAIR) {
            g.fill(seg[0], seg[2], seg[1], seg[2] + 1, 0xFFFFFFFF);
        }
        g.pose().popPose();
    }
    
    // Each dash: {x from, x to, y}.
    private static final int[][] CROSSHAIR = {{-9, -4, -3}, {4, 9, -3}, {-6, -1, 0}, {1, 6, 0}, {-3, 3, 3}};
    
    /** The battery glyph for the pack's state of charge: {@code 0x90} (full) down to {@code 0x96} (empty). */
    private static int batterySymbol(float charge) {
        // Six steps across the charge: 1.0 gives 0x90, 0.5 gives 0x93, and 0 gives 0x96.
        // Out-of-range charge is clamped first.
        int step = Math.round((1 - Mth.clamp(charge, 0, 1)) * 6);
        return Mth.clamp(SYM_BATTERY_FULL + step, SYM_BATTERY_FULL, SYM_BATTERY_EMPTY);
    }
}
