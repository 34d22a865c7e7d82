/*
 * Checks which superbwarfare stores each drone frame accepts and how a mounted grenade is dropped.
 * Stacks of two are offered by right-clicking the drone: accepted stores consume the action and
 * mount one item, and refused ones pass. A Mavic carrying a grenade is then flown, and the attack
 * key must release a live projectile owned by the pilot.
 */
package dev.weltedor.skyfront.drone;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.FpvDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GrenadeAttachmentsTest {
    @AfterEach
    void tearDown() {
        cleanUp();
    }

    private static Item store(String id) {
        // Looks up an item by id in the superbwarfare namespace.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("superbwarfare", id));
    }

    private static InteractionResult offer(DroneEntity drone, Item store) {
        // A stack of two, so that a successful mount leaves exactly one in hand.
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(store, 2));
        return player().interactOn(drone, InteractionHand.MAIN_HAND);
    }

    @Test
    void eachFrameMountsOnlyTheStoresItCarries() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        // The Mavic refuses a mortar shell and takes an RGO grenade. Once loaded, it refuses a C4
        // as well.
        assertEquals(InteractionResult.PASS, offer(mavic, store("mortar_shell")));
        assertTrue(offer(mavic, store("rgo_grenade")).consumesAction());
        assertEquals(store("rgo_grenade"), mavic.getAttachment().getItem());
        assertEquals(1, player().getMainHandItem().getCount(), "one grenade of the stack is mounted");
        assertEquals(InteractionResult.PASS, offer(mavic, store("c4_bomb")), "one store at a time");

        FpvDroneEntity fpv = place(DroneItems.FPV_DRONE.get(), X + 6, 0, FpvDroneEntity.class);
        // The FPV frame refuses the grenade that the Mavic took but mounts a rocket, which counts
        // as explosive.
        assertEquals(InteractionResult.PASS, offer(fpv, store("rgo_grenade")));
        assertTrue(offer(fpv, store("rpg_rocket_tbg")).consumesAction());
        assertTrue(GrenadeAttachments.isExplosive(fpv.getAttachment()));
        // One tick so the mounted store reaches the client's copy of the drone.
        GAME.tick();
        assertEquals(store("rpg_rocket_tbg"), ((DroneEntity) GAME.minecraft.level.getEntity(fpv.getId())).getAttachment().getItem(),
                "the client sees the store");
    }

    @Test
    void theAttackKeyDropsTheGrenadeAsALiveRound() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        offer(mavic, store("rgo_grenade"));
        control(mavic);
        // Climbing for 20 ticks gives the grenade room to fall. Two ticks of the attack key are
        // enough to release it.
        hold(GAME.minecraft.options.keyJump, 20);
        hold(GAME.minecraft.options.keyAttack, 2);
        assertFalse(mavic.hasAttachment());
        // The dropped round is the nearest projectile within 3 blocks of the drone. It must be the
        // grenade's entity type, belong to the pilot, and be already below the drone.
        Projectile grenade = near(Projectile.class, mavic.position(), 3).get(0);
        assertEquals("superbwarfare:rgo_grenade", BuiltInRegistries.ENTITY_TYPE.getKey(grenade.getType()).toString());
        assertSame(player(), grenade.getOwner());
        assertTrue(grenade.getY() < mavic.getY());
        // Sixty ticks for the round to reach the ground and be removed.
        GAME.tick(60);
        assertTrue(grenade.isRemoved(), "it burst on the ground");
    }
}
