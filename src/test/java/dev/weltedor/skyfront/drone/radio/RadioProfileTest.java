/*
 * Checks how RadioProfile turns one poll of raw controller axes and buttons into flight inputs:
 * calibrated, reversed and deadbanded sticks, a throttle and climb read from the third axis, aux
 * switches, calibration capture, input detection and per-mount camera tilt. Each test feeds a
 * fresh profile plain float and boolean arrays, so no device is involved.
 */
package dev.weltedor.skyfront.drone.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RadioProfileTest {
    /**
     * Empty button array for aux checks sourced from an axis, so no button can turn them on.
     */
    private static final boolean[] NO_BUTTONS = new boolean[0];

    @Test
    void sticksReadCalibratedAboutTheirCentreReversedAndDeadbanded() {
        RadioProfile radio = new RadioProfile();
        radio.deadband = 0.1F;
        // One entry, so only axis 0 is calibrated, with min -1, centre 0.2 and max 1.
        radio.calibration = List.of(new RadioProfile.Calibration(-1F, 0.2F, 1F));
        // Either side of the recorded centre reaches its own end: 0.6 is half way up, -0.4 half way
        // down; then the deadband is cut out and the rest stretched back to full travel.
        assertEquals((0.5F - 0.1F) / 0.9F, radio.stick(radio.roll, new float[] {0.6F}), 1e-4);
        assertEquals(-(0.5F - 0.1F) / 0.9F, radio.stick(radio.roll, new float[] {-0.4F}), 1e-4);
        // 0.25 sits 0.05 above the centre, which is 0.05 / 0.8 = 0.0625 of the upper travel and so
        // falls under the 0.1 deadband.
        assertEquals(0F, radio.stick(radio.roll, new float[] {0.25F}), "inside the deadband");
        radio.roll.reverse = true;
        // Full travel survives the deadband as (1 - 0.1) / 0.9 = 1, and reversal flips it to -1.
        assertEquals(-1F, radio.stick(radio.roll, new float[] {1F}), 1e-6);
        assertEquals(0F, radio.stick(radio.pitch, new float[] {1F}), "an axis the radio lacks reads centred");
        // A requested 0.5 deadband is held to 0.15, so 0.9 becomes (0.9 - 0.15) / 0.85, about
        // 0.88.
        assertEquals((0.9F - 0.15F) / 0.85F, RadioProfile.deadband(0.9F, 0.5F), 1e-4, "the deadband is capped");
    }

    @Test
    void theThrottleIsASliderOnARadioAndTheUpperHalfOnAGamepad() {
        RadioProfile radio = new RadioProfile();
        // Only the third axis matters here; on a -1..1 slider, -0.5 maps to (-0.5 + 1) / 2 = 0.25.
        float[] axes = {0F, 0F, -0.5F};
        assertEquals(0.25F, radio.throttleOf(axes), 1e-6);
        // climbOf reads the same axis as a centred stick with a 0.08 deadband, so -0.5 becomes
        // -(0.5 - 0.08) / 0.92, about -0.46.
        assertEquals(-(0.5F - 0.08F) / 0.92F, radio.climbOf(axes), 1e-4);
        radio.throttle.reverse = true;
        assertEquals(0.75F, radio.throttleOf(axes), 1e-6);
        radio.throttle.reverse = false;
        radio.gamepad = true;
        assertEquals(0F, radio.throttleOf(axes), "below centre is no throttle");
        // As a gamepad, the upper half is stretched to 0..1 after a 0.02 deadband: 0.5 gives (0.5
        // - 0.02) / 0.98, about 0.49.
        assertEquals((0.5F - 0.02F) / 0.98F, radio.throttleOf(new float[] {0F, 0F, 0.5F}), 1e-4);
    }

    @Test
    void switchesCalibrationAndDetectionFollowTheRadio() {
        RadioProfile radio = new RadioProfile();
        RadioProfile.Aux arm = radio.arm;
        // With no source set, the switch reads off even though the axis and the button are both
        // fully on.
        assertFalse(radio.auxOn(arm, new float[] {1F}, new boolean[] {true}), "unassigned");
        arm.source = RadioProfile.Source.AXIS;
        // On the -1..1 travel, 0.6 is past the 0.5 mark and so inside the top quarter; 0.4 is not.
        assertTrue(radio.auxOn(arm, new float[] {0.6F}, NO_BUTTONS), "top quarter of the travel");
        assertFalse(radio.auxOn(arm, new float[] {0.4F}, NO_BUTTONS));
        arm.source = RadioProfile.Source.BUTTON;
        arm.reverse = true;
        assertFalse(radio.auxOn(arm, new float[0], new boolean[] {true}));

        RadioProfile.Capture capture = new RadioProfile.Capture();
        capture.accumulate(new float[] {-0.8F, 0.3F});
        capture.accumulate(new float[] {0.9F, 0.35F});
        // Axis 0 swept -0.8..0.9, so the resting 2 is clamped to 0.9; axis 1 moved only 0.05.
        List<RadioProfile.Calibration> calibration = capture.finish(new float[] {2F});
        assertEquals(0.9F, calibration.get(0).centre, 1e-6, "a resting value outside the travel is pulled in");
        assertEquals(-1F, calibration.get(1).min, "an axis that barely moved keeps the default");

        RadioProfile.Detection detection = new RadioProfile.Detection(new float[] {0F, 0F}, new boolean[] {false}, true);
        // Neither the 0.3 nor the -0.2 move from the zero baseline is reported.
        assertNull(detection.poll(new float[] {0.3F, -0.2F}, new boolean[] {false}));
        // Axis 1 swinging to -0.7 is reported ahead of the button pressed in the same poll.
        assertEquals(new RadioProfile.Found(RadioProfile.Source.AXIS, 1, true),
                detection.poll(new float[] {0.3F, -0.7F}, new boolean[] {true}));
        // With axis 1 back at 0, the still-held button comes through as button 0.
        assertEquals(new RadioProfile.Found(RadioProfile.Source.BUTTON, 0, false),
                detection.poll(new float[] {0.3F, 0F}, new boolean[] {true}));
    }

    @Test
    void aCameraTiltIsKeptPerMountWithinNinetyDegrees() {
        RadioProfile radio = new RadioProfile();
        CameraMount mount = CameraMount.values()[0];
        assertEquals(mount.defaultTilt(), radio.tiltFor(mount));
        radio.setTilt(mount, 120F);
        assertEquals(90F, radio.tiltFor(mount));
        radio.cameraTilt.put(mount.key(), Float.NaN);
        assertEquals(mount.defaultTilt(), radio.tiltFor(mount), "a stored NaN counts as unset");
    }
}
