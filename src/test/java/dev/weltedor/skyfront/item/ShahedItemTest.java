/*
 * Both Shahed items fail when used on open ground, stay in hand, show the launcher-only message,
 * and spawn no drone.
 */
package dev.weltedor.skyfront.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.entity.ShahedSite;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ShahedItemTest {
    @Test
    void shahedsAreNotPlacedByHand() {
        try (ShahedSite site = new ShahedSite()) {
            // The top of a ground block 20 blocks east of the site origin.
            BlockPos ground = new BlockPos(ShahedSite.X + 20, ShahedSite.Y - 1, ShahedSite.Z);
            for (ItemStack item : new ItemStack[] {new ItemStack(ModItems.SHAHED_136.get()), new ItemStack(ModItems.JET_SHAHED.get())}) {
                assertEquals(InteractionResult.FAIL, site.use(item, ground, Direction.UP));
                assertEquals(1, item.getCount());
                assertTrue(site.hud().contains(Component.translatable("msg.skyfront.place.launcher_only").getString()));
            }
            // Checked after both attempts, so neither one left a drone behind.
            assertTrue(site.level.getEntitiesOfClass(ShahedEntity.class, new AABB(ground).inflate(8)).isEmpty());
        }
    }
}
