/*
 * Drives drones end to end in a test game where one process runs both the server and a client. Key
 * mappings on the client become pilot input, the server flies the drone, and assertions read both
 * sides. The tests cover climbing and forward flight, arming, the thermal key, observers replaying
 * another pilot's drone, and refused input and ram reports. They also cover the silent-link
 * timeout, losing the link to range and death, an empty battery, jamming, crashes, shoot-downs and
 * drowning. Config settings changed mid-test are restored in finally blocks, and cleanUp runs
 * after every test.
 */
package dev.weltedor.skyfront.drone.entity;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.DroneJam;
import dev.weltedor.skyfront.drone.client.DroneKeys;
import dev.weltedor.skyfront.drone.client.DroneSignalLoss;
import dev.weltedor.skyfront.drone.network.DroneInputPayload;
import dev.weltedor.skyfront.drone.network.DroneRamPayload;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.RebEntity;
import dev.weltedor.skyfront.reb.RebMode;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.sbw.SuperbWarfare;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DroneFlightTest {
    /**
     * The client's key mappings; the tests hold and click these to produce the pilot's input.
     */
    private final Options keys = GAME.minecraft.options;

    @AfterEach
    void tearDown() {
        cleanUp();
    }

    @Test
    void theControllersInputsFlyAMavicAndAnArmedInterceptor() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        hold(keys.keyJump, 20);
        assertTrue(mavic.getY() > ground() + 3, "climbed: " + mavic.getY());
        double z = mavic.getZ();
        hold(keys.keyUp, 20);
        assertTrue(mavic.getZ() > z + 3, "flew forward along its heading: " + mavic.getZ());
        // DroneControl.drone() is the pilot's client-side prediction, which must stay within a
        // block of the server's height.
        assertEquals(mavic.getY(), DroneControl.drone().getY(), 1.0, "the pilot's prediction follows the server");
        DroneControl.requestStop();
        GAME.tick();
        assertFalse(mavic.isControlled(), "StopControlRequestPayload released it");

        // An interceptor must be armed before throttle does anything: jump alone leaves it on the
        // ground, and it climbs only after the ARM key.
        InterceptorDroneEntity fpv = place(DroneItems.INTERCEPTOR_DRONE.get(), X + 8, 0, InterceptorDroneEntity.class);
        control(fpv);
        hold(keys.keyJump, 10);
        assertTrue(fpv.isGrounded(), "disarmed motors do not lift it");
        // Releases jump so the arm click is taken on its own before the new hold.
        keys.keyJump.setDown(false);
        KeyMapping.click(DroneKeys.ARM.getKey());
        fly(10);
        assertTrue(fpv.isArmed());
        hold(keys.keyJump, 25);
        assertTrue(fpv.getY() > ground() + 2, "climbed on throttle: " + fpv.getY());
    }

    @Test
    void theThermalKeySwitchesOnlyAThermalCamera() {
        standAt(X + 0.5, 0.5);
        DroneEntity[] drones = {place(DroneItems.THERMAL_DRONE.get(), X + 3, 0, DroneEntity.class),
                place(DroneItems.THERMAL_INTERCEPTOR_DRONE.get(), X + 6, 0, DroneEntity.class),
                place(DroneItems.DRONE.get(), X + 9, 0, DroneEntity.class)};
        // Each drone is taken over in turn, toggled, then released before the next one.
        for (DroneEntity drone : drones) {
            control(drone);
            KeyMapping.click(DroneKeys.THERMAL.getKey());
            fly(2);
            // After the toggle the thermal view is on exactly when the drone has a thermal camera,
            // so the plain Mavic stays off.
            assertEquals(drone.hasThermalCamera(), drone.thermalCamera(), drone.getType().toString());
            DroneControl.requestStop();
            GAME.tick();
        }
        // Confirms the three drones cover both cases: two with thermal cameras and one without.
        assertTrue(drones[0].hasThermalCamera() && drones[1].hasThermalCamera() && !drones[2].hasThermalCamera());
    }

    @Test
    void anObserverPlaysBackTheStateOfADroneAnotherPlayerFlies() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        // A second server player with no client becomes the pilot, so the local client sees this
        // drone only as an observer.
        ServerPlayer pilot = new ServerPlayer(GAME.server, level(), new GameProfile(UUID.randomUUID(), "Pilot"),
                new ClientInformation("en_us", 4));
        pilot.setPos(X + 0.5, ground(), 4.5);
        GAME.server.getPlayerList().placeNewPlayer(pilot);
        try {
            pilot.setItemInHand(InteractionHand.MAIN_HAND, SbwMonitor.newMonitor());
            // Links the monitor to the drone, then uses the monitor to take control.
            pilot.interactOn(mavic, InteractionHand.MAIN_HAND);
            pilot.gameMode.useItem(pilot, level(), pilot.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertTrue(mavic.isControlledBy(pilot));
            // The pilot has no client here: its inputs enter where its DroneInputPayload would.
            for (int seq = 0; seq < 20; seq++) {
                // Each input has a rising sequence number and only the fifth packed flag set; the
                // height check below shows that input climbs.
                mavic.acceptPilotInput(new PilotInput(seq, DroneInputPayload.pack(false, false, false, false, true, false), 0, 0, 0, 0, 0, 0));
                fly(1);
            }
            // The local client does not fly this drone, so its copy moves only by played-back
            // state.
            DroneEntity seen = (DroneEntity) GAME.minecraft.level.getEntity(mavic.getId());
            assertTrue(mavic.getY() > ground() + 2, "climbed: " + mavic.getY());
            assertNotNull(seen.playedAttitude, "the observer plays back DroneStatePayload");
            // The played-back height stays within half a block of the server's.
            assertEquals(mavic.getY(), seen.getY(), 0.5);
        } finally {
            GAME.server.getPlayerList().remove(pilot);
        }
    }

    @Test
    void inputFromAPlayerWhoIsNotTheControllerIsIgnored() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        // The local player never took control, so the server must drop every one of these inputs,
        // and the drone stays exactly on the ground.
        for (int seq = 0; seq < 20; seq++) {
            PacketDistributor.sendToServer(new DroneInputPayload(mavic.getId(),
                    new PilotInput(seq, DroneInputPayload.pack(false, false, false, false, true, false), 0, 0, 0, 0, 0, 0)));
            fly(1);
        }
        assertEquals(ground(), mavic.getY(), 1e-6);
    }

    @Test
    void aSilentLinkRepeatsTheLastInputAndIsDroppedAfterFiveSeconds() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        keys.keyJump.setDown(true);
        fly(10);
        // Unlike requestStop, this leaves the server's control in place (isControlled stays true
        // below), so the link simply falls silent.
        DroneControl.stop();
        // Jump is released only on the client; with no new input arriving, the server keeps
        // repeating the last held climb.
        keys.keyJump.setDown(false);
        double y = mavic.getY();
        fly(10);
        assertTrue(mavic.getY() > y + 0.5, "the held climb is repeated while the link is silent");
        // The 80- and 25-tick waits fall either side of the five-second (100-tick) limit on a
        // silent link, so control is kept at the first check and gone at the second.
        GAME.tick(80);
        assertTrue(mavic.isControlled());
        GAME.tick(25);
        assertFalse(mavic.isControlled());
    }

    @Test
    void theLinkDropsOutOfRangeAndWhenThePilotDies() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        // Puts the player two blocks beyond controlRange from the drone, so within two ticks the
        // link drops and the client shows signal loss.
        player().teleportTo(X + 3 + mavic.controlRange() + 2, ground(), 0.5);
        GAME.tick(2);
        assertFalse(mavic.isControlled());
        assertTrue(DroneSignalLoss.isActive());

        GAME.tick(100);
        standAt(X + 0.5, 0.5);
        // With the player back beside the drone, control is taken again for the death case.
        control(mavic);
        assertTrue(mavic.isControlled());
        // Zero health kills the pilot; health is restored a tick later so the following tests have
        // a living player, and by then the link is already gone.
        player().setHealth(0);
        GAME.tick();
        player().setHealth(player().getMaxHealth());
        assertFalse(mavic.isControlled());
    }

    @Test
    void anEmptyBatteryLandsAMavicAndCutsAnInterceptorsLink() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        hold(keys.keyJump, 20);
        float charge = mavic.getCharge();
        assertTrue(charge < 1f, "the battery drains in the air");
        // Leaves almost no charge, so the battery runs out within the next two ticks of flight.
        mavic.setCharge(1e-5f);
        fly(2);
        assertFalse(mavic.isControlled());
        assertTrue(actionBar().contains("Drone battery empty"));
        GAME.tick(45);
        // After 45 ticks the autoland has settled into a steady sink of 0.1 blocks per tick.
        assertEquals(-0.1, mavic.getDeltaMovement().y, 1e-6, "it eases into the autoland's sink");
        assertEquals(mavic.getY(), GAME.minecraft.level.getEntity(mavic.getId()).getY(), 1.0, "observers see it go down");
        // 150 more ticks bring it down from the 20-tick climb without breaking it.
        GAME.tick(150);
        assertTrue(mavic.isGrounded() && !mavic.isRemoved(), "landed whole");

        // An interceptor does not autoland: when its battery dies the link is cut and the client
        // keeps the last frame on screen.
        InterceptorDroneEntity fpv = place(DroneItems.INTERCEPTOR_DRONE.get(), X + 8, 0, InterceptorDroneEntity.class);
        control(fpv);
        KeyMapping.click(DroneKeys.ARM.getKey());
        fly(2);
        hold(keys.keyJump, 15);
        fpv.setCharge(1e-5f);
        hold(keys.keyJump, 3);
        assertFalse(fpv.isControlled());
        assertTrue(DroneControl.isPictureHeld(), "the FPV pilot is left with the last picture");
    }

    @Test
    void switchingBatteryDrainOffMidFlightReachesTheDrone() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        hold(keys.keyJump, 10);
        // The console command must print a reply; its non-empty output is taken as the setting
        // having applied.
        assertFalse(GAME.console("skyfront config batteryDrain disable").isEmpty());
        try {
            fly(1);
            float charge = mavic.getCharge();
            hold(keys.keyJump, 10);
            // With drain off, ten more ticks of climbing leave the charge exactly unchanged.
            assertEquals(charge, mavic.getCharge(), "DroneTuningPayload took the setting to the flight");
        } finally {
            // Drain is switched back on even if the assertion fails, so other tests fly with the
            // default.
            GAME.console("skyfront config batteryDrain enable");
        }
    }

    @Test
    void rammingAStandingPlayerDestroysTheDroneButAnUnlikelyRamReportIsRefused() {
        standAt(X + 0.5, 0.5);
        // A second player with no client stands as the ram target.
        ServerPlayer target = new ServerPlayer(GAME.server, level(), new GameProfile(UUID.randomUUID(), "Bystander"),
                new ClientInformation("en_us", 4));
        target.setPos(X + 3.5, ground(), 2.5);
        GAME.server.getPlayerList().placeNewPlayer(target);
        try {
            DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
            control(mavic);
            // The ram report arrives while the drone is parked about two blocks from the target,
            // and the drone must survive it.
            PacketDistributor.sendToServer(new DroneRamPayload(mavic.getId(), target.getId()));
            fly(2);
            assertFalse(mavic.isRemoved(), "a parked drone cannot have rammed them");

            // Moves the target 30 blocks down +z; after one tick of climb the drone flies forward
            // into them and ends within 3 blocks (distance squared under 9).
            target.teleportTo(X + 3.5, ground(), 30.5);
            hold(keys.keyJump, 1);
            hold(keys.keyUp, 60);
            assertTrue(mavic.isRemoved(), "rammed the player: " + mavic.position());
            assertTrue(mavic.distanceToSqr(target) < 9);
        } finally {
            GAME.server.getPlayerList().remove(target);
        }
    }

    @Test
    void hittingAWallAtCrashSpeedDestroysTheDrone() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        hold(keys.keyJump, 15);
        // The wall block is 3 blocks ahead in +z at the drone's own height.
        BlockPos wall = BlockPos.containing(mavic.getX(), mavic.getY(), mavic.getZ() + 3);
        level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        try {
            // At 0.6 times crashSpeed the bump into the wall is below the crash threshold, so the
            // drone survives.
            mavic.setDeltaMovement(0, 0, mavic.crashSpeed() * 0.6);
            hold(keys.keyUp, 20);
            assertFalse(mavic.isRemoved(), "a slow bump is no crash");
            // At 1.5 times crashSpeed and 1.5 blocks short of the wall, it hits within two ticks
            // and is destroyed, which the client shows as signal loss.
            mavic.setDeltaMovement(0, 0, mavic.crashSpeed() * 1.5);
            mavic.setPos(mavic.getX(), mavic.getY(), wall.getZ() - 1.5);
            fly(2);
            assertTrue(mavic.isRemoved());
            assertTrue(DroneSignalLoss.isActive());
        } finally {
            // The wall is removed even on failure, so it cannot stand in later tests' flight
            // paths.
            level().setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aDroneShotDownFallsAndBreaksOrSinks() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        hold(keys.keyJump, 20);
        // 100 damage shoots it down: it becomes a wreck, loses its pilot, and breaks up within 60
        // ticks of falling.
        assertTrue(mavic.hurt(level().damageSources().generic(), 100f));
        assertTrue(mavic.isWrecked());
        assertFalse(mavic.isControlled());
        GAME.tick(60);
        assertTrue(mavic.isRemoved(), "the wreck broke up on the ground");

        // Raises the airburst chance in the config file from 35 to 100, so a hit always sets off a
        // carried grenade, and turns off piloted block damage for the blast; finally undoes both
        // in reverse order.
        editConfig("airburstChance = 35", "airburstChance = 100");
        GAME.console("skyfront config blockDamage piloted disable");
        try {
            DroneEntity loaded = place(DroneItems.DRONE.get(), X + 5, 0, DroneEntity.class);
            // The player loads the grenade by using it on the drone, which is then lifted 6 blocks
            // so the hit comes in the air.
            player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(GrenadeAttachments.RGO_GRENADE)));
            player().interactOn(loaded, InteractionHand.MAIN_HAND);
            loaded.setPos(loaded.getX(), ground() + 6, loaded.getZ());
            assertTrue(loaded.hurt(level().damageSources().generic(), 100f));
            assertTrue(loaded.isRemoved(), "the hit set off the grenade in the air");
        } finally {
            GAME.console("skyfront config blockDamage piloted enable");
            editConfig("airburstChance = 100", "airburstChance = 35");
        }

        // The water goes one block below ground level at the drone's spawn spot.
        BlockPos pool = new BlockPos(X + 8, ground() - 1, 0);
        level().setBlock(pool, Blocks.WATER.defaultBlockState(), 3);
        try {
            DroneEntity wet = place(DroneItems.DRONE.get(), X + 8, 2, DroneEntity.class);
            // Set a block above the water and moving down at 0.5 per tick, the drone falls in and
            // drowns instead of breaking.
            wet.setPos(pool.getX() + 0.5, ground() + 1, pool.getZ() + 0.5);
            wet.setDeltaMovement(0, -0.5, 0);
            GAME.tick(10);
            assertTrue(wet.isDrowned() && !wet.isRemoved());
        } finally {
            // Puts grass back where the water was.
            level().setBlock(pool, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
    }

    @Test
    void jammingIsReportedThenTakesTheLink() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        control(mavic);
        RebEntity reb = ModEntities.REB.get().create(level());
        // Places the REB beyond the NORMAL radius by half the partial zone, measured from the
        // drone, where it jams without yet taking the link.
        reb.setPos(X + 3.5 + RebMode.NORMAL.radius + RebMode.NORMAL.partialZone / 2.0, ground(), 0.5);
        level().addFreshEntity(reb);
        ItemStack pack = new ItemStack(SuperbWarfare.LARGE_BATTERY_PACK.get());
        // Fills the jammer's battery pack; the false argument makes receiveEnergy store the energy
        // rather than simulate it.
        pack.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(1_000_000, false);
        reb.setBattery(pack);
        reb.toggle(player());
        fly(6);
        assertTrue(mavic.isControlled());
        // The jam level that reached the client is above 0.3 while the drone is still controlled.
        assertTrue(DroneJam.level() > 0.3f, "DroneJamPayload reached the pilot: " + DroneJam.level());
        // Two blocks from the drone, the jammer takes the link within two ticks.
        reb.setPos(X + 5.5, ground(), 0.5);
        fly(2);
        assertFalse(mavic.isControlled());
        assertTrue(DroneSignalLoss.isActive());
    }
}
