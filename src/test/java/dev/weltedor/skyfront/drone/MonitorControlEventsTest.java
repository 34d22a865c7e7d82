/*
 * Checks the monitor's link-and-control flow between server and client. Linking flags the monitor,
 * and a use takes control so the client flies the drone as its camera entity. A second use lets
 * go, and a sneak-use unlinks. A connect is refused with an action-bar message when another player
 * is flying the drone, its battery is empty, it is jammed, or it cannot be found. A linked drone
 * that is unloaded and loaded again is taken up without another use.
 */
package dev.weltedor.skyfront.drone;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.RebEntity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

import standin.sbw.SuperbWarfare;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MonitorControlEventsTest {
    @AfterEach
    void tearDown() {
        cleanUp();
    }

    @Test
    void aLinkedMonitorTakesControlAndUsingItAgainLetsGo() {
        standAt(X + 0.5, 0.5);
        // The same flow is run for the Mavic and the interceptor at the same spot. Each drone is
        // discarded at the end of its round so the next placement finds only the new one.
        for (var item : new ItemStack[] {new ItemStack(DroneItems.DRONE.get()), new ItemStack(DroneItems.INTERCEPTOR_DRONE.get())}) {
            DroneEntity drone = place(item.getItem(), X + 3, 0, DroneEntity.class);
            ItemStack monitor = link(drone);
            assertTrue(SbwMonitor.isLinkedTo(monitor, drone) && SbwMonitor.isFlaggedAta(monitor));
            assertTrue(actionBar().contains("Monitor linked to the drone"));

            useMonitor();
            assertTrue(drone.isControlledBy(player()));
            // Server side, the drone records its controller and DroneLinks maps the player to the
            // drone. The client side is checked next.
            assertSame(drone, DroneLinks.flownBy(player()));
            DroneEntity flown = DroneControl.drone();
            assertNotNull(flown, "the client started flying on StartControlPayload");
            assertEquals(drone.getId(), flown.getId());
            assertTrue(flown.locallyControlled);
            assertSame(flown, GAME.minecraft.getCameraEntity());

            // Using the same monitor again while flying releases the drone on both sides.
            useMonitor();
            assertFalse(drone.isControlled());
            assertNull(DroneControl.drone(), "StopControlPayload ended the flight");
            drone.discard();
        }
    }

    @Test
    void connectRefusesAMissingBusyFlatOrJammedDrone() {
        standAt(X + 0.5, 0.5);
        DroneEntity drone = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        link(drone);

        UUID other = UUID.randomUUID();
        // A random UUID stands in the controller slot, so the drone is busy with someone else. It
        // is cleared afterwards so the next refusal is tested on its own.
        drone.setController(other);
        useMonitor();
        assertFalse(drone.isControlledBy(player()));
        assertTrue(actionBar().contains("Someone else is flying this drone"));
        drone.setController(null);

        // A charge of 0.02 is already refused as an empty battery. Full charge is restored before
        // the jamming check.
        drone.setCharge(0.02f);
        useMonitor();
        assertFalse(drone.isControlled());
        assertTrue(actionBar().contains("Drone battery empty"));
        drone.setCharge(1f);

        RebEntity reb = ModEntities.REB.get().create(level());
        reb.setPos(X + 6.5, ground(), 0.5);
        level().addFreshEntity(reb);
        ItemStack pack = new ItemStack(SuperbWarfare.LARGE_BATTERY_PACK.get());
        // The pack is filled with 1,000,000 energy for real (simulate false), so the REB has power
        // once toggled on. One tick lets it start jamming.
        pack.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(1_000_000, false);
        reb.setBattery(pack);
        reb.toggle(player());
        GAME.tick();
        useMonitor();
        assertFalse(drone.isControlled());
        assertTrue(actionBar().contains("Jammed: no link to the drone"));
        reb.discard();

        ItemStack monitor = player().getMainHandItem();
        // The player teleports 5 blocks beyond the drone's control range. The monitor is put back
        // in hand before the next use.
        player().teleportTo(X + 3 + drone.controlRange() + 5, ground(), 0.5);
        GAME.tick(2);
        player().setItemInHand(InteractionHand.MAIN_HAND, monitor);
        useMonitor();
        assertFalse(drone.isControlled());
        assertTrue(actionBar().contains("Drone not found"));
    }

    @Test
    void sneakUseUnlinksTheMonitor() {
        standAt(X + 0.5, 0.5);
        DroneEntity drone = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(drone);
        player().setShiftKeyDown(true);
        useMonitor();
        assertFalse(SbwMonitor.isLinked(player().getMainHandItem()));
        assertFalse(drone.isControlled());
        assertNull(DroneControl.drone());
    }

    @Test
    void aMonitorReachesADroneWhoseChunkWasUnloadedOnceItLoadsAgain() {
        standAt(X + 0.5, 0.5);
        DroneEntity drone = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        link(drone);
        GAME.tick(10);
        // The drone is removed as if its chunk unloaded. A use then finds no drone, and the client
        // does not start flying.
        drone.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        GAME.tick();
        useMonitor();
        assertNull(DroneControl.drone());
        GAME.tick(5);

        // A new entity with the drone's UUID, at the same place, plays the part of the chunk
        // loading again. Within two ticks the player controls it without another use.
        DroneEntity reloaded = DroneEntities.DRONE.get().create(level());
        reloaded.setUUID(drone.getUUID());
        reloaded.setPos(drone.position());
        level().addFreshEntity(reloaded);
        GAME.tick(2);
        assertTrue(reloaded.isControlledBy(player()));
        assertEquals(reloaded.getId(), DroneControl.drone().getId());
    }
}
