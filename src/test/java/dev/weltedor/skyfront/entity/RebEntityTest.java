/*
 * Tests the REB jammer entity. Picking it up keeps its mode, switch and battery in the item, and
 * placing it again restores them. Energy drains once a second at each mode's rate, a pack with no
 * energy keeps it off, and it wrecks at 50 damage. Every test runs inside a RebSite that is closed
 * at the end.
 */
package dev.weltedor.skyfront.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.reb.RebBatteries;
import dev.weltedor.skyfront.reb.RebMode;
import dev.weltedor.skyfront.reb.RebRegistries;
import dev.weltedor.skyfront.reb.RebSite;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.Test;

class RebEntityTest {
    /** A REB item as a picked-up jammer carries it. */
    private static ItemStack rebItem(RebMode mode, boolean on, ItemStack battery) {
        // The mode is stored as its ordinal, and the battery travels as a one-slot item container
        // inside the REB item.
        ItemStack item = new ItemStack(ModItems.REB.get());
        item.set(RebRegistries.REB_MODE.get(), mode.ordinal());
        item.set(RebRegistries.REB_ENABLED.get(), on);
        item.set(RebRegistries.REB_BATTERY.get(), ItemContainerContents.fromItems(List.of(battery)));
        return item;
    }

    @Test
    void pickedUpRebKeepsItsStateAndPlacesAgain() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = site.place(rebItem(RebMode.WEAK, true, RebSite.pack("medium", 1_000_000)), RebSite.X, RebSite.Z);
            assertTrue(reb.isEnabled());
            // Energy is read right after placing; the pickup tooltip must show this same value.
            int energy = RebBatteries.energy(reb.battery());
            site.player.setShiftKeyDown(true);
            site.player.interactOn(reb, InteractionHand.MAIN_HAND);
            site.player.setShiftKeyDown(false);
            assertTrue(reb.isRemoved());

            ItemStack item = site.player.getMainHandItem();
            List<String> tooltip = item.getTooltipLines(Item.TooltipContext.of(site.level), site.player, TooltipFlag.NORMAL)
                    .stream().map(Component::getString).toList();
            // Tooltip lines in order: the name, the mode, the pair 23 and 38 expected for WEAK,
            // the energy against 5_000_000, and the enabled line.
            assertEquals(List.of(item.getHoverName().getString(),
                    Component.translatable("tooltip.skyfront.reb.mode", RebMode.WEAK.displayName()).getString(),
                    Component.translatable("tooltip.skyfront.reb.radius", 23, 38).getString(),
                    Component.translatable("tooltip.skyfront.reb.energy", energy, 5_000_000).getString(),
                    Component.translatable("tooltip.skyfront.reb.enabled").getString()), tooltip);

            // Placed 3 blocks east of the first spot, from the very stack that was picked up.
            RebEntity again = site.place(item, RebSite.X + 3, RebSite.Z);
            assertTrue(again.isEnabled());
            assertEquals(RebMode.WEAK, again.mode());
            // At most one second of WEAK drain may be lost between the pickup and the new
            // placement.
            assertTrue(energy - RebBatteries.energy(again.battery()) <= RebMode.WEAK.drainPerSecond());
        }
    }

    @Test
    void drainsOnceASecondByModeSoASmallPackLastsItsDuration() {
        try (RebSite site = new RebSite()) {
            int small = RebBatteries.capacity(RebSite.pack("small", 0));
            // A large pack holding 20_000_000 so that no mode empties it during the loop; small
            // serves only the duration check.
            RebEntity reb = site.place(rebItem(RebMode.NORMAL, true, RebSite.pack("large", 20_000_000)), RebSite.X, RebSite.Z);
            for (RebMode mode : RebMode.values()) {
                reb.setMode(mode);
                int before = RebBatteries.energy(reb.battery());
                // 20 ticks make one second, so exactly one drain step happens per mode.
                site.game.tick(20);
                assertEquals(mode.drainPerSecond(), before - RebBatteries.energy(reb.battery()), mode.id);
                // (a + b - 1) / b rounds up, so a small pack lasts durationSeconds, counting a
                // last partial second.
                assertEquals(mode.durationSeconds, (small + mode.drainPerSecond() - 1) / mode.drainPerSecond(), mode.id);
            }
        }
    }

    @Test
    void placedOnWithAnEmptyPackStaysOff() {
        try (RebSite site = new RebSite()) {
            // Saved as enabled, but with a small pack at 0 energy the placed jammer comes up off.
            assertFalse(site.place(rebItem(RebMode.NORMAL, true, RebSite.pack("small", 0)), RebSite.X, RebSite.Z).isEnabled());
        }
    }

    @Test
    void wrecksAtFiftyDamage() {
        try (RebSite site = new RebSite()) {
            // A bare REB item, with no mode, switch or battery set.
            RebEntity reb = site.place(new ItemStack(ModItems.REB.get()), RebSite.X, RebSite.Z);
            DamageSource hit = site.level.damageSources().generic();
            assertTrue(reb.hurt(hit, 30));
            // Each hit reports success; 30 + 19.5 = 49.5 leaves the jammer standing, and the final
            // 0.5 reaching 50 removes it.
            assertTrue(reb.hurt(hit, 19.5f));
            assertFalse(reb.isRemoved());
            assertTrue(reb.hurt(hit, 0.5f));
            assertTrue(reb.isRemoved());
        }
    }
}
