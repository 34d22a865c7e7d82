/*
 * Flies each drone type with Pilot and reads its on-screen display back from a rendered frame.
 * Text OSDs are read through drawnStrings; analog ones are read by decoding the glyph blits of
 * their font sheet. Expected values come from the client's flown drone via DroneControl.drone(),
 * so charge and altitude are compared with what the OSD should show. For the analog feeds,
 * Readback also confirms that the feed pass copied the cleared frame lying under the OSD.
 */
package dev.weltedor.skyfront.drone.client;

import static dev.weltedor.skyfront.drone.client.Pilot.GAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.render.AnalogFeedPass;
import dev.weltedor.skyfront.drone.registry.DroneEntities;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each OSD style read off a rendered frame, with the flown drone's own values. */
class DroneOsdTest {
    @AfterEach
    void land() {
        Pilot.land();
    }

    private static String percent() {
        // getCharge is scaled by 100 and rounded to a whole percent, e.g. 0.874 gives "87", the
        // form the OSD text is searched for.
        return String.valueOf(Math.round(DroneControl.drone().getCharge() * 100));
    }

    /** The analog OSD's text: its glyph sheet holds 16 glyphs a row on a 13 x 19 pixel stride. */
    private static String glyphs(GuiGraphics frame) {
        StringBuilder text = new StringBuilder();
        for (GuiGraphics.Blit blit : frame.drawnBlits()) {
            if (blit.texture().equals(DroneMod.id("textures/gui/osd_font.png"))) {
                // Row is v / 19 and column is u / 13, and the glyph index row * 16 + column is
                // taken as the character code, e.g. u = 26, v = 38 gives 2 * 16 + 2 = 34; only
                // blits of the OSD font sheet count, in draw order.
                text.append((char) ((int) blit.v() / 19 * 16 + (int) blit.u() / 13));
            }
        }
        return text.toString();
    }

    @Test
    void theMavicCameraOsdShowsItsFlightAndBattery() {
        Pilot.fly(DroneEntities.DRONE, 3, 0);
        List<String> parked = GAME.frame().drawnStrings();
        assertTrue(parked.contains("Hovering") && parked.contains(percent()), parked::toString);
        Pilot.hold(GAME.minecraft.options.keyJump, true);
        Pilot.run(5);
        List<String> climbing = GAME.frame().drawnStrings();
        assertTrue(climbing.contains("In flight") && climbing.contains("N Mode"), climbing::toString);
    }

    @Test
    void theInterceptorBetaflightOsdShowsArmingAndAltitude() {
        Pilot.fly(DroneEntities.INTERCEPTOR_DRONE, 3, 0);
        String disarmed = glyphs(GAME.frame());
        assertTrue(disarmed.contains("ACRO") && disarmed.contains("DISARMED"), disarmed);
        Pilot.press(DroneKeys.ARM);
        Pilot.hold(GAME.minecraft.options.keyJump, true);
        Pilot.run(10);
        String armed = glyphs(GAME.frame());
        // Locale.ROOT fixes the decimal point regardless of the machine's locale, so the string
        // matches what the OSD draws.
        String altitude = String.format(Locale.ROOT, "%.1f", AnalogOsd.altitude(DroneControl.drone()));
        // "DISARMED" contains "ARMED", so the armed frame must also be shown to lack "DISARMED".
        assertTrue(armed.contains("ARMED") && !armed.contains("DISARMED") && armed.contains(altitude), armed);
        // Rules out an altitude that would match without any climb at all.
        assertFalse(altitude.equals("0.0"), "climbed");
    }

    @Test
    void theAnalogGpsBetaflightAndInavOsdsDrawOverThePictureCopiedFromTheFrame() {
        Pilot.fly(DroneEntities.FPV_DRONE, 3, 0);
        analogFrameShows("DISARMED");
        // Landing between the two flights gives the second takeControl a single drone and a free
        // screen.
        Pilot.land();
        Pilot.fly(DroneEntities.MOLNIYA_DRONE, 3, 0);
        analogFrameShows("DISARMED");
    }

    /** A frame's OSD shows {@code text}, over the picture that the analog pass copied from that frame. */
    private static void analogFrameShows(String text) {
        String osd = glyphs(Readback.clearedFrame());
        assertTrue(osd.contains(text), osd);
        // PILOT is a static field, hence the null instance; its link holds the texture the pass
        // copied the picture into.
        Object link = Readback.field(AnalogFeedPass.class, null, "PILOT");
        int picture = (int) Readback.field(AnalogFeedPass.Link.class, link, "texture");
        // The centre pixel of that copy must equal the clear colour within 0.01 per channel,
        // showing the copy was taken from the cleared frame.
        assertArrayEquals(Readback.CLEAR, Readback.centre(picture), 0.01f);
    }

    @Test
    void theKvnOpenIpcOsdShowsThePilotBatteryAndTheFibrePaidOut() {
        Pilot.fly(DroneEntities.KVN_DRONE_250, 3, 0);
        Pilot.press(DroneKeys.ARM);
        Pilot.hold(GAME.minecraft.options.keyJump, true);
        Pilot.run(20);
        // Joining with "|" lets "|Dev|" match one whole drawn string rather than part of a longer
        // one.
        String osd = String.join("|", GAME.frame().drawnStrings());
        assertTrue(osd.contains("|Dev|") && osd.contains(percent() + " %") && osd.contains("DST 0.0"), osd);
    }
}
