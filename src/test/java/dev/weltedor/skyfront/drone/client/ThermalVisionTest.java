/*
 * Checks the thermal key through Pilot. On a drone without a thermal camera it changes nothing. On
 * the thermal drone it switches ThermalVision and the server entity's thermalCamera flag together.
 * Readback shows that the thermal screen pass copied the rendered frame.
 */
package dev.weltedor.skyfront.drone.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.drone.client.render.ThermalScreenPass;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThermalVisionTest {
    @AfterEach
    void land() {
        Pilot.land();
    }

    @Test
    void theThermalKeyTogglesAThermalCameraAndIsRefusedOnAPlainOne() {
        DroneEntity plain = Pilot.fly(DroneEntities.DRONE, 3, 0);
        Pilot.press(DroneKeys.THERMAL);
        Pilot.run(2);
        assertFalse(ThermalVision.isOn());
        assertFalse(plain.thermalCamera());
        // Ends this flight so the next takeControl starts clean; both drones stay placed until
        // land.
        Pilot.useClick();

        DroneEntity thermal = Pilot.fly(DroneEntities.THERMAL_DRONE, 5, 0);
        Pilot.press(DroneKeys.THERMAL);
        Pilot.run(2);
        assertTrue(ThermalVision.isOn());
        assertTrue(thermal.thermalCamera(), "the server's drone switched too");
        Readback.clearedFrame();
        // The pass's static texture field, hence the null instance; the copy's centre must equal
        // the clear colour within 0.01.
        int copy = (int) Readback.field(ThermalScreenPass.class, null, "texture");
        assertArrayEquals(Readback.CLEAR, Readback.centre(copy), 0.01f, "the thermal pass copied the frame");
        Pilot.press(DroneKeys.THERMAL);
        Pilot.run(2);
        assertFalse(ThermalVision.isOn());
        assertFalse(thermal.thermalCamera());
    }
}
