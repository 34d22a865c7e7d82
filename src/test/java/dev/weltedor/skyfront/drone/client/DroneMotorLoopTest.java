/*
 * Checks that the client gives every drone entity its own looping motor sound in
 * DroneMotorLoop.LOOPS, keyed by entity id, whether or not that drone is flown. A merely placed
 * interceptor gets the interceptor sound type. The flown drone's loop plays and its volume rises
 * with throttle. Once Pilot.land discards the drones, the loop stops and leaves the sound manager.
 */
package dev.weltedor.skyfront.drone.client;

import static dev.weltedor.skyfront.drone.client.Pilot.GAME;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DroneMotorLoopTest {
    private final SoundManager sounds = GAME.minecraft.getSoundManager();

    @AfterEach
    void land() {
        Pilot.land();
    }

    @Test
    void eachDroneInTheClientWorldCarriesAMotorLoopThatSpinsUpAndEndsWithIt() {
        DroneEntity interceptor = Pilot.place(DroneEntities.INTERCEPTOR_DRONE, 6, 0);
        assertInstanceOf(InterceptorSoundInstance.class, DroneMotorLoop.LOOPS.get(interceptor.getId()));
        DroneEntity mavic = Pilot.fly(DroneEntities.DRONE, 3, 0);
        AbstractTickableSoundInstance loop = DroneMotorLoop.LOOPS.get(mavic.getId());
        assertInstanceOf(DroneSoundInstance.class, loop);
        assertTrue(sounds.isActive(loop));
        Pilot.hold(GAME.minecraft.options.keyJump, true);
        Pilot.run(10);
        // Ten ticks of held climb must lift the loop's volume above 0.3.
        assertTrue(loop.getVolume() > 0.3F, "spun up to " + loop.getVolume());

        Pilot.land();
        // The stop is checked only after 30 ticks, giving the loop time to follow its removed
        // drone.
        GAME.tick(30);
        assertTrue(loop.isStopped());
        assertFalse(sounds.isActive(loop));
    }
}
