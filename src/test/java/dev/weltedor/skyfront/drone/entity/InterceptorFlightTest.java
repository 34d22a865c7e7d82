/*
 * Flies interceptors and the Molniya through the test game to check self-destruct, the mouse-wheel
 * camera tilt, and leaving a launcher rail. armedInterceptor gives each interceptor test a drone
 * that is already placed, controlled and armed. The Molniya is loaded onto a launcher by using its
 * item on it and is armed inside its own test.
 */
package dev.weltedor.skyfront.drone.entity;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.DroneKeys;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.entity.LauncherEntity;
import dev.weltedor.skyfront.item.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InterceptorFlightTest {
    private final Options keys = GAME.minecraft.options;

    @AfterEach
    void tearDown() {
        cleanUp();
    }

    /**
     * Places an interceptor at (x, 0), takes control and clicks ARM, asserting it is armed so each
     * caller starts from a drone that will fly.
     */
    private InterceptorDroneEntity armedInterceptor(int x) {
        InterceptorDroneEntity fpv = place(DroneItems.INTERCEPTOR_DRONE.get(), x, 0, InterceptorDroneEntity.class);
        control(fpv);
        KeyMapping.click(DroneKeys.ARM.getKey());
        fly(2);
        assertTrue(fpv.isArmed());
        return fpv;
    }

    @Test
    void selfDestructSetsOffTheWarhead() {
        standAt(X + 0.5, 0.5);
        // A plain Mavic two blocks from the interceptor's spot shows how far the blast reaches.
        DroneEntity nearby = place(DroneItems.DRONE.get(), X + 12, 0, DroneEntity.class);
        InterceptorDroneEntity fpv = armedInterceptor(X + 10);
        hold(keys.keyJump, 10);
        // Piloted block damage is off for the explosion and is restored in finally even if the
        // blast throws.
        GAME.console("skyfront config blockDamage piloted disable");
        try {
            DroneControl.selfDestruct();
            fly(2);
        } finally {
            GAME.console("skyfront config blockDamage piloted enable");
        }
        assertTrue(fpv.isRemoved());
        assertTrue(nearby.isRemoved(), "the blast took the Mavic beside it");
        // The FPV pilot's screen keeps the last picture after the warhead goes off.
        assertTrue(DroneControl.isPictureHeld());
    }

    @Test
    void theCameraMountTiltsOnTheMouseWheel() {
        standAt(X + 0.5, 0.5);
        InterceptorDroneEntity fpv = armedInterceptor(X + 3);
        float tilt = fpv.cameraTilt();
        // Two wheel notches upward add 16 degrees, 8 per notch, capped at 90: from 0 the tilt
        // becomes 16, and from 80 it stops at 90.
        GAME.minecraft.mouseHandler.onScroll(GAME.minecraft.getWindow().getWindow(), 0, 2);
        fly(2);
        assertEquals(Math.min(90f, tilt + 16f), fpv.cameraTilt(), 1e-3, "DroneCameraTiltPayload set the tilt");
    }

    @Test
    void theMolniyaLeavesTheRailOnThrottleAndFliesOn() {
        standAt(X + 0.5, 0.5);
        LauncherEntity launcher = place(ModItems.LAUNCHER.get(), X + 6, 0, LauncherEntity.class);
        // Using the Molniya item on the launcher loads it onto the rail; a tick later it is found
        // within 4 blocks.
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DroneItems.MOLNIYA_DRONE.get()));
        player().interactOn(launcher, InteractionHand.MAIN_HAND);
        GAME.tick();
        MolniyaDroneEntity molniya = near(MolniyaDroneEntity.class, launcher.position(), 4).get(0);
        control(molniya);
        hold(keys.keyJump, 10);
        // Throttle on a disarmed Molniya leaves it seated on the rail.
        assertTrue(molniya.isRailSeated(), "disarmed, it stays on the rail");
        KeyMapping.click(DroneKeys.ARM.getKey());
        fly(2);
        hold(keys.keyJump, 30);
        assertFalse(molniya.isRailSeated());
        // Once armed, 30 ticks of throttle carry it off the rail, more than 15 blocks from the
        // launcher and still whole.
        assertTrue(molniya.distanceTo(launcher) > 15, "flew off the rail: " + molniya.position());
        assertFalse(molniya.isRemoved());
    }
}
