/*
 * Places a REB at a RebSite and checks how its jamming decides which drones a Monitor can take
 * over, through the server and through a rendered HUD. placeOn sets the REB item stack's mode,
 * enabled flag and battery as data components before RebSite places it. connect drives the same
 * server-side link-and-use steps a player takes. The first test checks that the link is refused
 * inside the zone and cut when the zone grows over a flown drone. The second reads
 * RebJamming.strength directly against distance, mode, switching off and removal.
 */
package dev.weltedor.skyfront.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.entity.RebEntity;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.reb.RebMode;
import dev.weltedor.skyfront.reb.RebRegistries;
import dev.weltedor.skyfront.reb.RebSite;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.Test;

class RebJammingTest {
    /** A REB switched on in {@code mode} with a full large pack, placed at the site. */
    private static RebEntity placeOn(RebSite site, RebMode mode) {
        ItemStack item = new ItemStack(ModItems.REB.get());
        // The mode is stored as its ordinal, so the order of RebMode's constants is part of the
        // stack's data.
        item.set(RebRegistries.REB_MODE.get(), mode.ordinal());
        item.set(RebRegistries.REB_ENABLED.get(), true);
        item.set(RebRegistries.REB_BATTERY.get(), ItemContainerContents.fromItems(List.of(RebSite.pack("large", 20_000_000))));
        return site.place(item, RebSite.X, RebSite.Z);
    }

    /** The player links a Monitor to the drone and uses it to take control; whether control was taken. */
    private static boolean connect(RebSite site, DroneEntity drone) {
        site.player.setItemInHand(InteractionHand.MAIN_HAND, SbwMonitor.newMonitor());
        site.player.interactOn(drone, InteractionHand.MAIN_HAND);
        // Linking through interactOn must come before using the Monitor, and that use is what asks
        // the server to take control.
        site.player.gameMode.useItem(site.player, site.level, site.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // One tick lets the server act on the use before the controlled flag is read.
        site.game.tick(1);
        return drone.isControlled();
    }

    @Test
    void droneInsideRadiusIsJammedAndOneOutsideIsNot() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = placeOn(site, RebMode.WEAK);
            DroneEntity inside = DroneEntities.FPV_DRONE.get().create(site.level);
            inside.moveTo(RebSite.X + 10, RebSite.Y, RebSite.Z, 0, 0);
            site.level.addFreshEntity(inside);
            DroneEntity outside = DroneEntities.FPV_DRONE.get().create(site.level);
            // 45 blocks is past where WEAK's strength reaches 0 (38 blocks, per the second test),
            // while 10 blocks is well inside WEAK's full zone.
            outside.moveTo(RebSite.X + 45, RebSite.Y, RebSite.Z, 0, 0);
            site.level.addFreshEntity(outside);
            site.game.tick(1);

            // Refused inside the zone; the HUD then carries the jammed message, checked on a frame
            // rendered with a zero partial tick.
            assertFalse(connect(site, inside));
            GuiGraphics graphics = new GuiGraphics(site.game.minecraft, site.game.minecraft.renderBuffers.bufferSource());
            site.game.minecraft.gui.render(graphics, DeltaTracker.ZERO);
            assertTrue(graphics.drawnStrings().contains(Component.translatable("message.skyfront.drone.jammed_no_link").getString()));
            // At 45 blocks this drone is beyond WEAK's reach, so it connects.
            assertTrue(connect(site, outside));

            // The zone grows over the flying drone: its link drops.
            reb.setMode(RebMode.STRONG);
            // After one tick under STRONG, which keeps full strength out to at least 38 blocks,
            // the drone at 45 is jammed as well.
            site.game.tick(1);
            assertFalse(outside.isControlled());
            // Waits up to 200 ticks for the client to let go of the screen, stopping early once it
            // has; the assert after the loop fails if it never does.
            for (int i = 0; i < 200 && DroneControl.holdsTheScreen(); i++) site.game.tick(1);
            assertFalse(DroneControl.holdsTheScreen());
        }
    }

    @Test
    void strengthFallsWithDistanceAndMode() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = placeOn(site, RebMode.WEAK);
            DroneEntity drone = DroneEntities.DRONE.get().create(site.level);
            DroneEntity kvn = DroneEntities.KVN_DRONE_250.get().create(site.level);
            kvn.moveTo(RebSite.X + 10, RebSite.Y, RebSite.Z, 0, 0);
            // This drone type reads 0 even 10 blocks away, well within WEAK's full zone; none of
            // these drones is added to the level, so strength works on bare entities.
            assertEquals(0f, RebJamming.strength(kvn));

            // WEAK: full within 23 blocks, then falling to nothing at 23 + 15.
            assertEquals(1f, strengthAt(drone, 23));
            // Halfway through the 15-block fall: 30.5 is 7.5 blocks past 23, and 1 - 7.5 / 15 =
            // 0.5.
            assertEquals(0.5f, strengthAt(drone, 30.5), 1e-4f);
            assertEquals(0f, strengthAt(drone, 38));
            reb.setMode(RebMode.STRONG);
            // STRONG keeps full strength at 38 blocks, where WEAK has none.
            assertEquals(1f, strengthAt(drone, 38));

            // Toggled off, the REB jams nothing; toggled back on and then discarded, it jams
            // nothing either, so a removed REB no longer counts.
            reb.toggle(site.player);
            assertEquals(0f, strengthAt(drone, 10));
            reb.toggle(site.player);
            reb.discard();
            assertEquals(0f, strengthAt(drone, 10));
        }
    }

    private static float strengthAt(DroneEntity drone, double distance) {
        // Moving along x only keeps the site's Y and Z, so the drone sits exactly distance blocks
        // from the REB.
        drone.moveTo(RebSite.X + distance, RebSite.Y, RebSite.Z, 0, 0);
        return RebJamming.strength(drone);
    }
}
