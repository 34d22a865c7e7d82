/*
 * Plays the REB's menu the way a player would, all through RebSite. A test places the REB from its
 * item, opens its screen, and moves a battery pack in by clicking hotbar slot 1 and then the
 * battery slot. It presses the on/off toggle and the mode buttons, and reads back the strings that
 * one frame draws. Each test holds its RebSite in try-with-resources, so the player's menu,
 * inventory and place are restored even when an assertion fails. The tests cover accepting packs,
 * switching on in every mode, draining to empty, refusing wrong items, and switching off when the
 * pack is taken out.
 */
package dev.weltedor.skyfront.reb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.client.gui.RebScreen;
import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.entity.RebEntity;
import dev.weltedor.skyfront.item.ModItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RebMenuTest {
    // Points inside RebScreen's controls and RebMenu's slots, relative to the panel.
    private static final int TOGGLE_X = 100;
    private static final int TOGGLE_Y = 30;
    private static final int[] MODE_X = {36, 88, 140};
    private static final int MODE_Y = 70;
    /**
     * Adding 8 to a slot's corner aims the click at the middle of its 16-pixel square.
     */
    private static final int BATTERY_X = RebMenu.BATTERY_SLOT_X + 8;
    private static final int BATTERY_Y = RebMenu.BATTERY_SLOT_Y + 8;
    private static final int HOTBAR_Y = RebMenu.HOTBAR_Y + 8;

    private static int hotbarX(int slot) {
        // Hotbar slots are 18 pixels apart, so slot 1 is aimed at INV_START_X + 18 + 8.
        return RebMenu.INV_START_X + slot * 18 + 8;
    }

    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** A REB placed at the site with its screen open and the given pack in hotbar slot 1 moved into its battery slot. */
    private static RebScreen openWithPack(RebSite site, RebEntity reb, ItemStack pack) {
        site.player.getInventory().setItem(1, pack);
        RebScreen screen = site.open(reb);
        // The first click lifts the pack onto the cursor, and the second click puts it down in the
        // battery slot.
        site.click(screen, hotbarX(1), HOTBAR_Y);
        site.click(screen, BATTERY_X, BATTERY_Y);
        return screen;
    }

    @Test
    void placedRebOpensItsScreen() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = site.place(new ItemStack(ModItems.REB.get()), RebSite.X, RebSite.Z);
            assertEquals(new Vec3(RebSite.X, RebSite.Y, RebSite.Z), reb.position());
            // Placing used up the single REB item in the main hand.
            assertTrue(site.player.getMainHandItem().isEmpty());

            RebScreen screen = site.open(reb);
            assertSame(RebRegistries.REB_MENU.get(), screen.getMenu().getType());
            // The mouse rests over the battery slot, so the frame also draws that slot's tooltip
            // besides the title and state texts.
            List<String> drawn = site.draw(screen, BATTERY_X, BATTERY_Y);
            assertTrue(drawn.containsAll(List.of(text("container.skyfront.reb"), text("gui.skyfront.reb.state_off"),
                    text("gui.skyfront.reb.no_battery"), text("gui.skyfront.reb.battery_tooltip"))), drawn.toString());
            // Hovering the third mode button draws its tooltip lines with the values 75 and 113.
            assertTrue(site.draw(screen, MODE_X[2], MODE_Y).containsAll(List.of(text("gui.skyfront.reb.tooltip_radius", 75),
                    text("gui.skyfront.reb.tooltip_partial", 113))));
            screen.onClose();
            site.game.tick(1);
            // After the close and one tick, the server has the player back in the plain inventory
            // menu.
            assertSame(site.player.inventoryMenu, site.player.containerMenu);
        }
    }

    @Test
    void chargedPackGoesInAndSwitchesOnInEachMode() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = site.place(new ItemStack(ModItems.REB.get()), RebSite.X, RebSite.Z);
            RebScreen screen = openWithPack(site, reb, RebSite.pack("small", 500_000));
            assertEquals(500_000, RebBatteries.energy(reb.battery()));
            // The frame draws the pack's charge as a percentage, and here it reads 100%.
            assertTrue(site.draw(screen, 0, 0).contains("100%"));

            site.click(screen, TOGGLE_X, TOGGLE_Y);
            assertTrue(reb.isEnabled());
            for (RebMode mode : RebMode.values()) {
                site.click(screen, MODE_X[mode.ordinal()], MODE_Y);
                assertEquals(mode, reb.mode());
                // The menu's copy of the mode follows the entity's, so the screen shows the same
                // mode the REB runs.
                assertEquals(mode, screen.getMenu().rebMode());
            }
            // Changing mode while on leaves the REB switched on.
            assertTrue(reb.isEnabled());
            assertTrue(site.draw(screen, 0, 0).contains(text("gui.skyfront.reb.state_on")));
        }
    }

    @Test
    void chargeFallsAndRebSwitchesOffWhenEmpty() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = site.place(new ItemStack(ModItems.REB.get()), RebSite.X, RebSite.Z);
            RebScreen screen = openWithPack(site, reb, RebSite.pack("small", 12_000));
            site.click(screen, MODE_X[RebMode.STRONG.ordinal()], MODE_Y);
            site.click(screen, TOGGLE_X, TOGGLE_Y);

            // Waits up to 20 ticks for the first drop in charge. The REB draws once per second,
            // and the switch-on can fall anywhere within that second.
            for (int i = 0; i < 20 && RebBatteries.energy(reb.battery()) == 12_000; i++) site.game.tick(1);
            assertEquals(12_000 - RebMode.STRONG.drainPerSecond(), RebBatteries.energy(reb.battery()));
            site.game.tick(1);
            // One tick lets the client see the lowered charge, which now draws as 1%.
            assertTrue(site.draw(screen, 0, 0).contains("1%"));
            // The second drain falls 20 ticks after the first (1 + 18 + 1). Just before it the REB
            // is still on.
            site.game.tick(18);
            assertTrue(reb.isEnabled());
            // At the second drain the rest of the charge, no more than one STRONG drain, runs out
            // to 0, and the REB switches itself off.
            site.game.tick(1);
            assertFalse(reb.isEnabled());
            assertEquals(0, RebBatteries.energy(reb.battery()));
            // One more tick lets the client see the empty pack before the frame is drawn.
            site.game.tick(1);
            assertTrue(site.draw(screen, 0, 0).containsAll(List.of("0%", text("gui.skyfront.reb.state_off"))));
        }
    }

    @Test
    void wrongItemStaysOutOfTheBatterySlot() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = site.place(new ItemStack(ModItems.REB.get()), RebSite.X, RebSite.Z);
            // The battery slot refuses the monitor, so after the two clicks it is still on the
            // cursor.
            RebScreen screen = openWithPack(site, reb, SbwMonitor.newMonitor());
            assertTrue(SbwMonitor.isMonitor(screen.getMenu().getCarried()));
            site.click(screen, hotbarX(1), HOTBAR_Y);
            // A shift-click on menu slot 28 + 1 must not carry the monitor into the battery slot
            // either. The checks that follow find it still in hotbar slot 1.
            site.game.minecraft.gameMode.handleInventoryMouseClick(screen.getMenu().containerId, 28 + 1, 0,
                    ClickType.QUICK_MOVE, site.game.minecraft.player);
            site.game.tick(1);
            assertTrue(reb.battery().isEmpty());
            assertTrue(SbwMonitor.isMonitor(site.player.getInventory().getItem(1)));

            // Without a charged pack the switch refuses.
            site.click(screen, TOGGLE_X, TOGGLE_Y);
            assertFalse(reb.isEnabled());
            assertTrue(site.draw(screen, 0, 0).contains(text("gui.skyfront.reb.no_battery")));
        }
    }

    @Test
    void batterySlotTakesOnlySuperbWarfarePacks() {
        // Called only so that the game, and with it the item registry that pack() reads, is up
        // before the checks.
        TestGame.get();
        // Every pack size fits even with no charge, so fitting depends on the item, not on its
        // energy.
        for (String size : new String[] {"small", "medium", "large"}) assertTrue(RebBatteries.fits(RebSite.pack(size, 0)));
        assertFalse(RebBatteries.fits(ItemStack.EMPTY));
        assertFalse(RebBatteries.fits(SbwMonitor.newMonitor()));
        assertFalse(RebBatteries.fits(new ItemStack(ModItems.REB.get())));
    }

    @Test
    void takingThePackOutSwitchesItOff() {
        try (RebSite site = new RebSite()) {
            RebEntity reb = site.place(new ItemStack(ModItems.REB.get()), RebSite.X, RebSite.Z);
            RebScreen screen = openWithPack(site, reb, RebSite.pack("small", 500_000));
            site.click(screen, TOGGLE_X, TOGGLE_Y);
            assertTrue(reb.isEnabled());

            // A shift-click on menu slot 0 empties the battery slot, as the checks below show. The
            // pack ends up in inventory slot 8.
            site.game.minecraft.gameMode.handleInventoryMouseClick(screen.getMenu().containerId, 0, 0,
                    ClickType.QUICK_MOVE, site.game.minecraft.player);
            site.game.tick(1);
            assertTrue(reb.battery().isEmpty());
            // Taking the pack out switches a running REB off.
            assertFalse(reb.isEnabled());
            assertTrue(RebBatteries.fits(site.player.getInventory().getItem(8)));
        }
    }
}
