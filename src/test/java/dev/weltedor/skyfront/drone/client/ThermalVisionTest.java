package dev.weltedor.skyfront.drone.client;

import static dev.weltedor.skyfront.drone.client.Pilot.GAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.drone.client.render.ThermalScreenPass;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;

import com.mojang.blaze3d.systems.RenderSystem;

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
        Pilot.useClick();

        DroneEntity thermal = Pilot.fly(DroneEntities.THERMAL_DRONE, 5, 0);
        Pilot.press(DroneKeys.THERMAL);
        Pilot.run(2);
        assertTrue(ThermalVision.isOn());
        assertTrue(thermal.thermalCamera(), "the server's drone switched too");
        RenderSystem.clearColor(0.25f, 0.5f, 0.75f, 1f);
        GAME.frame();
        int copy = (int) Readback.field(ThermalScreenPass.class, null, "texture");
        assertArrayEquals(new float[] {0.25f, 0.5f, 0.75f, 1f}, Readback.centre(copy), 0.01f, "the thermal pass copied the frame");
        Pilot.press(DroneKeys.THERMAL);
        Pilot.run(2);
        assertFalse(ThermalVision.isOn());
        assertFalse(thermal.thermalCamera());
    }
}
