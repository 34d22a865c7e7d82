/*
 * Tests the Shahed terminal through a ShahedSite fixture opened in try-with-resources, so each
 * test's site is closed afterwards. Items are bound by using them on the west face of the terminal
 * at T. The checks then read the terminal's entry list, the data stored on the item, the hud
 * message, and the strings and buttons of the terminal screen. Expected strings are built with
 * text from translation keys, so they follow whichever language is loaded.
 */
package dev.weltedor.skyfront.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.client.gui.ShahedTerminalScreen;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.entity.ShahedSite;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.item.ShahedItem;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ShahedTerminalTest {
    private static final BlockPos T = ShahedSite.TERMINAL;

    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Test
    void boundShahedIsListedByTheTerminalScreen() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedTerminalBlockEntity terminal = site.terminal();
            ItemStack item = new ItemStack(ModItems.SHAHED_136.get());
            // Binding gives the first entry number 1 and writes the entry's UUID onto the item, so
            // the item and the terminal point at each other.
            site.use(item, T, Direction.WEST);
            assertTrue(site.hud().contains(text("msg.skyfront.bind.success", 1)));
            assertEquals(ShahedItem.getData(item).getUUID(ShahedItem.TAG_UUID), terminal.getEntries().get(0).uuid);
            List<String> tooltip = item.getTooltipLines(Item.TooltipContext.of(site.level), site.player, TooltipFlag.NORMAL)
                    .stream().map(Component::getString).toList();
            // The tooltip has exactly three lines: the name, health passed as the strings "40" and
            // "40", and the terminal's coordinates.
            assertEquals(List.of(item.getHoverName().getString(), text("tooltip.skyfront.shahed.health", "40", "40"),
                    text("tooltip.skyfront.shahed.bound", T.getX(), T.getY(), T.getZ())), tooltip);

            // Bound but never put in the world, so no drone stands behind its entry.
            ItemStack unseated = new ItemStack(ModItems.JET_SHAHED.get());
            site.use(unseated, T, Direction.WEST);
            ShahedEntity drone = site.seatedShahed(terminal, false, ShahedSite.X + 0.5, ShahedSite.Z + 0.5);
            ShahedTerminalScreen screen = assertInstanceOf(ShahedTerminalScreen.class, site.openTerminal());
            assertEquals(T, screen.getTerminalPos());
            // The first seven drawn strings are the title, then a number and a status for each
            // entry in binding order. The two items with no drone in the world show no signal; the
            // seated drone shows ready.
            assertEquals(List.of(text("gui.skyfront.terminal.title"),
                    text("gui.skyfront.terminal.entry", 1), text("gui.skyfront.terminal.status.no_signal"),
                    text("gui.skyfront.terminal.entry", 2), text("gui.skyfront.terminal.status.no_signal"),
                    text("gui.skyfront.terminal.entry", 3), text("gui.skyfront.terminal.status.ready")),
                    site.draw().subList(0, 7));
            assertEquals(3, terminal.getEntries().size());
            assertTrue(terminal.getEntries().get(1).jet);
            assertEquals(drone.getUUID(), terminal.getEntries().get(2).uuid);
            assertEquals(1, site.buttons("gui.skyfront.terminal.manage").size(), "only the drone in the world can be managed");
        }
    }

    @Test
    void bindingIsRefusedWhileAnotherTerminalListsTheShahed() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedTerminalBlockEntity first = site.terminal();
            BlockPos other = T.offset(0, 0, 2);
            site.guard(other, 1);
            site.level.setBlockAndUpdate(other, ModBlocks.SHAHED_TERMINAL.get().defaultBlockState());
            ShahedTerminalBlockEntity second = (ShahedTerminalBlockEntity) site.level.getBlockEntity(other);

            ItemStack item = new ItemStack(ModItems.SHAHED_136.get());
            site.use(item, T, Direction.WEST);
            // A second use on the same terminal is refused with already_this and adds no entry.
            site.use(item, T, Direction.WEST);
            assertTrue(site.hud().contains(text("msg.skyfront.bind.already_this")));
            // The other terminal refuses too, naming T's coordinates, and stays empty.
            site.use(item, other, Direction.WEST);
            assertTrue(site.hud().contains(text("msg.skyfront.bind.already_other", T.getX(), T.getY(), T.getZ())));
            assertEquals(1, first.getEntries().size());
            assertTrue(second.getEntries().isEmpty());

            // Once the first terminal is gone its claim is stale, and the other terminal binds the drone.
            site.level.setBlockAndUpdate(T, Blocks.AIR.defaultBlockState());
            site.use(item, other, Direction.WEST);
            assertEquals(1, second.getEntries().size());
            // The item's terminal tag now holds the other terminal's x, y, z.
            assertArrayEquals(new int[] {other.getX(), other.getY(), other.getZ()}, ShahedItem.getData(item).getIntArray(ShahedItem.TAG_TERMINAL));
        }
    }

    @Test
    void terminalScreenScrollsUnbindsAndRefreshesEvery40Ticks() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedTerminalBlockEntity terminal = site.terminal();
            // Seven bindings give entries numbered 1 to 7.
            for (int i = 0; i < 7; i++) site.use(new ItemStack(ModItems.SHAHED_136.get()), T, Direction.WEST);
            site.openTerminal();
            String seventh = text("gui.skyfront.terminal.entry", 7);
            assertFalse(site.draw().contains(seventh), "six rows show at a time");
            // Scrolling down one row shifts the six-row window to entries 2 to 7.
            site.game.minecraft.screen.mouseScrolled(0, 0, 0, -1);
            assertTrue(site.draw().contains(seventh));
            assertFalse(site.draw().contains(text("gui.skyfront.terminal.entry", 1)));

            // One ✕ button for each visible row; after the scroll, the first one belongs to entry
            // 2.
            List<Button> unbind = site.buttons("✕");
            assertEquals(6, unbind.size());
            site.click(unbind.get(0));
            // Numbers are not reassigned after an unbind: the gap at 2 stays.
            assertEquals(List.of(1, 3, 4, 5, 6, 7), terminal.getEntries().stream().map(e -> e.number).toList());
            assertFalse(site.draw().contains(text("gui.skyfront.terminal.entry", 2)));

            // A change made elsewhere shows on the next refresh, 40 ticks after the screen opened.
            terminal.unbind(terminal.getEntries().get(0).uuid);
            site.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The unbind above went to the terminal itself, not through the screen, so the open
            // screen keeps its old list. After 30 ticks entry 1 still shows; ten more ticks reach
            // the refresh that drops it.
            site.game.tick(30);
            assertTrue(site.draw().contains(text("gui.skyfront.terminal.entry", 1)));
            site.game.tick(10);
            assertFalse(site.draw().contains(text("gui.skyfront.terminal.entry", 1)));
        }
    }
}
