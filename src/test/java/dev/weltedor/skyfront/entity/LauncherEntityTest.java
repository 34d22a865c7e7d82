/*
 * Exercises the launcher in the shared Shahed site: placing it from its item, seating a Shahed on
 * it, refusing placement where its footprint is blocked, handing the drone back and packing up on
 * sneak-use, and wrecking under damage. Each test opens a ShahedSite in try-with-resources, so the
 * blocks, entities and inventory it touches are put back when the test ends.
 */
package dev.weltedor.skyfront.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.item.ShahedItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class LauncherEntityTest {
    /**
     * 10.5 blocks east of the site origin, on a block centre, clear of the player's spot and the
     * terminal.
     */
    private static final double X = ShahedSite.X + 10.5;
    private static final double Z = ShahedSite.Z + 0.5;

    @Test
    void placedLauncherSeatsAShahed() {
        try (ShahedSite site = new ShahedSite()) {
            LauncherEntity launcher = site.launcher(X, Z);
            assertTrue(site.player.getMainHandItem().isEmpty(), "placing used the launcher item up");

            ItemStack shahed = new ItemStack(ModItems.JET_SHAHED.get());
            UUID id = UUID.randomUUID();
            // The item carries a fresh UUID and 25 health, with the two optional values left null;
            // the seated drone must keep both.
            ShahedItem.writeData(shahed, id, 25, null, null);
            site.player.setItemInHand(InteractionHand.MAIN_HAND, shahed);
            // CONSUME marks a successful seat, and the drone appears as a parked jet on the rail.
            assertEquals(InteractionResult.CONSUME, site.interact(launcher, false));
            ShahedEntity drone = site.only(ShahedEntity.class, X, Z);
            assertTrue(drone.isJet() && drone.isParked() && drone.isOnRail());
            assertEquals(id, drone.getUUID());
            assertEquals(25, drone.getDroneHealth());
            assertTrue(site.player.getMainHandItem().isEmpty());

            site.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SHAHED_136.get()));
            site.interact(launcher, false);
            assertEquals(1, site.player.getMainHandItem().getCount(), "an occupied rail takes nothing");
            assertTrue(site.hud().contains(Component.translatable("msg.skyfront.launcher.occupied").getString()));
        }
    }

    @Test
    void launcherNeedsAFreeFootprint() {
        try (ShahedSite site = new ShahedSite()) {
            site.launcher(X, Z);
            // A stone block 6 east and 1 south of the launcher, guarded so that close puts the
            // ground back.
            BlockPos wall = BlockPos.containing(X + 6, ShahedSite.Y, Z + 1);
            site.guard(wall, 1);
            site.level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            // X + 0.5 overlaps the launcher already there and X + 6 is the stone block's column;
            // both must fail without using up the item.
            for (double x : new double[] {X + 0.5, X + 6}) {
                ItemStack item = new ItemStack(ModItems.LAUNCHER.get());
                assertEquals(InteractionResult.FAIL, site.use(item, BlockPos.containing(x, ShahedSite.Y - 1, Z), Direction.UP));
                assertEquals(1, item.getCount());
                assertTrue(site.hud().contains(Component.translatable("msg.skyfront.place.no_room").getString()));
            }
            // Only the first launcher stands in the 18-block square around it.
            assertEquals(1, site.level.getEntitiesOfClass(LauncherEntity.class, new AABB(X - 9, -64, Z - 9, X + 9, 0, Z + 9)).size());
        }
    }

    @Test
    void sneakUseReturnsTheDroneThenPacksUpTheLauncher() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedEntity drone = site.seatedShahed(site.terminal(), false, X, Z);
            LauncherEntity launcher = site.only(LauncherEntity.class, X, Z);
            site.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Sneaking with an empty hand takes the drone off first, and the launcher stays.
            site.interact(launcher, true);
            assertTrue(drone.isRemoved());
            ItemStack back = site.player.getInventory().getItem(0);
            // The returned item lands in slot 0 with the drone's UUID and the terminal binding
            // that seatedShahed gave it.
            assertEquals(drone.getUUID(), ShahedItem.getData(back).getUUID(ShahedItem.TAG_UUID));
            assertTrue(ShahedItem.getData(back).contains(ShahedItem.TAG_TERMINAL), "the binding travels back with the item");
            assertFalse(launcher.isRemoved());

            // Sneak-using the parked drone itself returns it too; then the empty launcher packs up.
            site.player.setItemInHand(InteractionHand.MAIN_HAND, back);
            // Using the launcher while holding the returned item seats it again, ready for the
            // second way of returning it.
            site.interact(launcher, false);
            site.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            site.interact(site.only(ShahedEntity.class, X, Z), true);
            // No Shahed is within 3 blocks of the launcher's box, so the rail is empty.
            assertTrue(site.level.getEntitiesOfClass(ShahedEntity.class, launcher.getBoundingBox().inflate(3)).isEmpty());
            // With the rail empty, a sneak-use now removes the launcher itself.
            site.interact(launcher, true);
            assertTrue(launcher.isRemoved());
            List<ItemStack> items = site.player.getInventory().items;
            assertTrue(items.stream().anyMatch(s -> s.is(ModItems.SHAHED_136.get())));
            assertTrue(items.stream().anyMatch(s -> s.is(ModItems.LAUNCHER.get())));
        }
    }

    @Test
    void launcherWrecksAt50DamageAndDropsTheSeatedShahed() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedEntity drone = site.seatedShahed(site.terminal(), false, X, Z);
            LauncherEntity launcher = site.only(LauncherEntity.class, X, Z);
            launcher.hurt(site.level.damageSources().generic(), 30);
            // 30 + 19.5 = 49.5 damage leaves the launcher standing; the next 0.5 brings the total
            // to 50.
            launcher.hurt(site.level.damageSources().generic(), 19.5F);
            assertFalse(launcher.isRemoved());
            launcher.hurt(site.level.damageSources().generic(), 0.5F);
            assertTrue(launcher.isRemoved() && drone.isRemoved());
            // The seated drone goes with the launcher and drops as an item that carries its UUID.
            ItemEntity dropped = site.only(ItemEntity.class, X, Z);
            assertEquals(drone.getUUID(), ShahedItem.getData(dropped.getItem()).getUUID(ShahedItem.TAG_UUID));
        }
    }
}
