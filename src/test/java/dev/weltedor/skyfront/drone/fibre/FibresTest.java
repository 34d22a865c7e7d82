/*
 * Flies KVN fibre drones to check that the line they lay reaches clients, runs out at its length,
 * and is severed by a player's attack, an explosion or a projectile, each of which also ends the
 * link. The class switches the config to lean flight before its tests and back after them. flyOut
 * launches and flies a KVN for a given number of ticks, and seen gives the client's copy of a
 * drone for FibreClient queries.
 */
package dev.weltedor.skyfront.drone.fibre;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.client.DroneKeys;
import dev.weltedor.skyfront.drone.client.FibreClient;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FibresTest {
    private final Options keys = GAME.minecraft.options;

    /** The KVN is flown on the lean model here, so the forward key flies it along its heading. */
    @BeforeAll
    static void leanFlight() {
        // editConfig swaps the text in the config file; rateFlight swaps it back after the class
        // so other test classes fly in rate mode.
        editConfig("rateMode = true", "rateMode = false");
    }

    @AfterAll
    static void rateFlight() {
        editConfig("rateMode = false", "rateMode = true");
    }

    @AfterEach
    void tearDown() {
        cleanUp();
    }

    /** Flies a KVN from (x, 0) along +z, laying its line; the pilot stays in control. */
    private KvnDroneEntity flyOut(int x, int ticks) {
        // The drone is armed before the climb, since an unarmed drone does not lift.
        KvnDroneEntity kvn = place(DroneItems.KVN_DRONE_250.get(), x, 0, KvnDroneEntity.class);
        control(kvn);
        KeyMapping.click(DroneKeys.ARM.getKey());
        fly(2);
        hold(keys.keyJump, 8);
        hold(keys.keyUp, ticks);
        return kvn;
    }

    /**
     * Returns the client's copy of the drone, which FibreClient reads for the drawn line.
     */
    private static KvnDroneEntity seen(KvnDroneEntity kvn) {
        return (KvnDroneEntity) GAME.minecraft.level.getEntity(kvn.getId());
    }

    @Test
    void aKvnLaysItsLineAndThePlayersSeeIt() {
        standAt(X + 0.5, 0.5);
        KvnDroneEntity kvn = flyOut(X + 3, 30);
        assertTrue(kvn.getZ() > 8, "flew out: " + kvn.position());
        // The client must show more paid-out line than the drone's distance along z, so the line
        // covers its whole way out.
        assertTrue(FibreClient.paidOut(seen(kvn), 1) > kvn.getZ(), "FibreSyncPayload brought the line to the client");
    }

    @Test
    void theLineRunsOutAtItsLengthAndCutsTheLink() {
        standAt(X + 0.5, 0.5);
        KvnDroneEntity kvn = flyOut(X + 3, 10);
        // Moves the pilot 120 blocks down the flight path before the drone is pushed on.
        player().teleportTo(X + 0.5, ground(), 120.5);
        // Jumps the drone 10 blocks along z per tick, at most 30 times (300 blocks), stopping once
        // control is lost; with 250 blocks of line it must stop before z reaches 255.
        for (int i = 0; i < 30 && kvn.isControlled(); i++) {
            kvn.setPos(kvn.getX(), kvn.getY(), kvn.getZ() + 10);
            fly(1);
        }
        assertTrue(kvn.fibreSevered());
        assertFalse(kvn.isControlled());
        assertTrue(kvn.getZ() < 255, "it ran out at 250 blocks of line: " + kvn.getZ());
    }

    @Test
    void playersBlastsAndBulletsCutTheLine() {
        standAt(X + 0.5, 0.5);
        // A player cuts it with an attack aimed at it.
        KvnDroneEntity cut = flyOut(X + 3, 20);
        // Gives up control and leaves the drone 40 ticks before the player goes to cut its line.
        DroneControl.requestStop();
        GAME.tick(40);
        // A point on the line just above the ground, two blocks west of where the player's eye
        // will be.
        Vec3 onLine = new Vec3(X + 3.5, ground() + 0.03, 2.5);
        Vec3 eye = new Vec3(X + 5.5, ground() + player().getEyeHeight(), 2.5);
        Vec3 look = onLine.subtract(eye);
        // Aims the eye at that point: look is (-2, dy, 0), so yaw is atan2(2, 0) = 90 degrees,
        // facing -x, and the point lies below the eye, so the pitch is positive and tilts the view
        // down.
        player().setYRot((float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG));
        player().setXRot((float) (-Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG));
        player().teleportTo(eye.x, ground(), eye.z);
        GAME.tick(2);
        KeyMapping.click(keys.keyAttack.getKey());
        GAME.tick(2);
        assertTrue(cut.fibreSevered(), "FibreCutPayload cut it");
        // Trying to take control again fails, and the action bar explains that the line is cut.
        control(cut);
        assertFalse(cut.isControlled());
        assertTrue(actionBar().contains("The fibre is severed"));
        // The two waits straddle Fibres.AFTER_DRONE_GONE: 20 ticks short of it the cut line is
        // still drawn, and 10 ticks past it the client reports -1, meaning no line.
        GAME.tick((int) Fibres.AFTER_DRONE_GONE - 20);
        assertTrue(FibreClient.paidOut(seen(cut), 1) > 0, "the cut line still lies there");
        GAME.tick(30);
        assertEquals(-1, FibreClient.paidOut(seen(cut), 1), "FibreRemovePayload took it away");

        standAt(X + 10.5, 0.5);
        KvnDroneEntity blasted = flyOut(X + 12, 20);
        GAME.tick(40);
        // A power-4 blast at the foot of the line with ExplosionInteraction.NONE breaks no blocks
        // but still severs the line and the link.
        level().explode(null, X + 12.5, ground() + 0.5, 4.0, 1.0F, Level.ExplosionInteraction.NONE);
        GAME.tick();
        assertTrue(blasted.fibreSevered());
        assertFalse(blasted.isControlled());

        standAt(X + 20.5, 0.5);
        KvnDroneEntity shot = flyOut(X + 22, 20);
        GAME.tick(40);
        // A projectile entity from the superbwarfare registry starts at X + 19.5 and z 3, moving 4
        // blocks per tick along +x, so it crosses this drone's line near X + 22.5 in its first
        // tick.
        Entity bullet = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("superbwarfare", "projectile")).create(level());
        bullet.setPos(X + 19.5, ground() + 0.05, 3.0);
        bullet.setDeltaMovement(4, 0, 0);
        level().addFreshEntity(bullet);
        GAME.tick(3);
        assertTrue(shot.fibreSevered());
    }
}
