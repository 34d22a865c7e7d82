/*
 * Checks that using each drone item on the ground places the matching entity type where it was
 * aimed, uses up the item for a survival player, and is seen by the client. Only the FPV frame is
 * set on a stand. A second test shows the Molniya item refuses the ground and goes only onto a
 * launcher rail.
 */
package dev.weltedor.skyfront.drone.item;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.DroneStandEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.entity.MolniyaDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.entity.LauncherEntity;
import dev.weltedor.skyfront.item.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DroneItemTest {
    @AfterEach
    void tearDown() {
        cleanUp();
    }

    @Test
    void eachDroneItemPlacesItsDroneAndFpvFramesSitOnAStand() {
        standAt(X + 0.5, 0.5);
        // items and types are parallel lists: the item at index i must place an entity of the type
        // at index i.
        List<Supplier<? extends Item>> items = List.of(DroneItems.DRONE, DroneItems.THERMAL_DRONE, DroneItems.INTERCEPTOR_DRONE,
                DroneItems.THERMAL_INTERCEPTOR_DRONE, DroneItems.FPV_DRONE, DroneItems.KVN_DRONE_250,
                DroneItems.KVN_DRONE_500, DroneItems.KVN_DRONE_1000);
        List<Supplier<? extends EntityType<?>>> types = List.of(DroneEntities.DRONE, DroneEntities.THERMAL_DRONE,
                DroneEntities.INTERCEPTOR_DRONE, DroneEntities.THERMAL_INTERCEPTOR_DRONE, DroneEntities.FPV_DRONE,
                DroneEntities.KVN_DRONE_250, DroneEntities.KVN_DRONE_500, DroneEntities.KVN_DRONE_1000);
        for (int i = 0; i < items.size(); i++) {
            // Spots three blocks apart at x = X + 3 + 3i, so the KVN 500 at index 6 lands at X +
            // 21, which the last check reads back.
            int x = X + 3 + 3 * i;
            assertEquals(InteractionResult.CONSUME, useOnGround(items.get(i).get(), x, 0));
            assertTrue(player().getMainHandItem().isEmpty(), "a survival player uses the item up");
            GAME.tick();
            // The placed drone is found within a block of the centre of its spot.
            DroneEntity drone = near(DroneEntity.class, new Vec3(x + 0.5, ground(), 0.5), 1).get(0);
            assertSame(types.get(i).get(), drone.getType());
            assertNotNull(GAME.minecraft.level.getEntity(drone.getId()), "the client sees the drone");
            // Only the FPV_DRONE item sets its drone on a stand, which lifts it 0.225; every other
            // drone, the KVNs included, sits on the ground.
            boolean onStand = !near(DroneStandEntity.class, drone.position(), 0.5).isEmpty();
            // FPV frames other than the KVN rest on a stand, 0.225 above the ground.
            boolean fpv = items.get(i) == DroneItems.FPV_DRONE;
            assertEquals(fpv, onStand);
            assertEquals(ground() + (fpv ? 0.225 : 0), drone.getY(), 1e-6);
        }
        // The KVN_DRONE_500 item gives a drone with 500 blocks of line.
        assertEquals(500, near(KvnDroneEntity.class, new Vec3(X + 21.5, ground(), 0.5), 1).get(0).fibreBlocks());
    }

    @Test
    void molniyaGoesOnlyOntoALauncherRail() {
        standAt(X + 0.5, 0.5);
        // On bare ground the Molniya item returns FAIL, stays in the hand, and places nothing
        // within 3 blocks.
        assertEquals(InteractionResult.FAIL, useOnGround(DroneItems.MOLNIYA_DRONE.get(), X + 3, 0));
        GAME.tick();
        assertFalse(player().getMainHandItem().isEmpty());
        assertTrue(near(DroneEntity.class, new Vec3(X + 3.5, ground(), 0.5), 3).isEmpty());

        LauncherEntity launcher = place(ModItems.LAUNCHER.get(), X + 6, 0, LauncherEntity.class);
        player().setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(DroneItems.MOLNIYA_DRONE.get()));
        // Used on a launcher the item is consumed and, after a tick, the Molniya sits on the rail.
        assertEquals(InteractionResult.CONSUME, player().interactOn(launcher, InteractionHand.MAIN_HAND));
        GAME.tick();
        MolniyaDroneEntity molniya = near(MolniyaDroneEntity.class, launcher.position(), 4).get(0);
        assertTrue(molniya.isRailSeated());
        assertTrue(player().getMainHandItem().isEmpty());
    }
}
