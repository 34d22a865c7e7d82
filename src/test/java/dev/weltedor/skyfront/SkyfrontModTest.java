/*
 * Exercises mod start-up against the game from TestGame. The tests cover registry contents and the
 * sfw aliases, the creative tab, the written config file, the login push of drone tuning, and the
 * world-map scanner across server restarts. Tests that change shared config or lifecycle hooks put
 * them back in finally blocks.
 */
package dev.weltedor.skyfront;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.item.ModCreativeTabs;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.worldmap.WorldMapData;
import dev.weltedor.skyfront.worldmap.WorldMapScanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

import standin.Main;

/** The start: what SkyfrontMod and its subscribers register, its config file and its server handlers. */
class SkyfrontModTest {
    /**
     * Provides the server and player that the tests below drive.
     */
    private final Main game = TestGame.get();

    @Test
    void registersContentUnderBothIds() {
        // Each listed registry must hold at least one skyfront entry; the registry key in the
        // message names any that has none.
        for (Registry<?> registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.PARTICLE_TYPE,
                BuiltInRegistries.CREATIVE_MODE_TAB)) {
            List<ResourceLocation> ids = registry.keySet().stream().filter(id -> id.getNamespace().equals(SkyfrontMod.MOD_ID)).toList();
            assertFalse(ids.isEmpty(), registry.key().toString());
            for (ResourceLocation id : ids) {
                // This uses assertSame, so for every entry the sfw id must resolve to the very
                // object registered under skyfront.
                assertSame(registry.get(id), registry.get(ResourceLocation.fromNamespaceAndPath("sfw", id.getPath())), id.toString());
            }
        }
        // Menus and data components are checked for one known id under skyfront only, not for the
        // sfw alias.
        assertTrue(BuiltInRegistries.MENU.containsKey(ResourceLocation.parse("skyfront:reb")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(ResourceLocation.parse("skyfront:reb_battery")));
    }

    @Test
    void creativeTabListsEveryItemAndBlockItem() {
        CreativeModeTab tab = ModCreativeTabs.SKYFRONT_TAB.get();
        // buildContents must run first, since getDisplayItems reads the list it fills.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, game.server.registryAccess()));
        List<Item> shown = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // Every entry of both item registers must appear, and a failure names the missing item's
        // id.
        Stream.concat(ModItems.ITEMS.getEntries().stream(), DroneItems.ITEMS.getEntries().stream())
                .forEach(item -> assertTrue(shown.contains(item.get()), item.getId().toString()));
    }

    @Test
    void writesTheConfigFileWithItsDefaults() {
        // The file is read from disk rather than through SkyfrontConfig, so this checks what was
        // written, not the in-memory defaults.
        try (CommentedFileConfig file = CommentedFileConfig.of(FMLPaths.CONFIGDIR.get().resolve(SkyfrontConfig.FILE_NAME))) {
            file.load();
            assertEquals(1000, file.<Integer>get("radar.detectRange"));
            assertEquals(100, file.<Integer>get("siren.range"));
            assertEquals(40.0, file.<Double>get("shahed.health"));
        }
    }

    /** The login push: the client flies with the server's tuning, whatever its own config file says. */
    @Test
    void playerLoggingInGetsTheServersDroneTuning() {
        // Clearing first means the value read below can only have come from the login event.
        DroneTuning.clear();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        game.tick(1);
        double health = SkyfrontConfig.SHAHED_HEALTH.get();
        // Changing the config after login shows that DroneTuning holds a copy: it must still
        // return the old value, not health + 10.
        SkyfrontConfig.SHAHED_HEALTH.set(health + 10);
        try {
            assertEquals(health, DroneTuning.get(DroneTuning.Value.SHAHED_HEALTH));
        } finally {
            SkyfrontConfig.SHAHED_HEALTH.set(health);
        }
    }

    /**
     * A world saved with 1024 chunks is opened and closed at once, then opened again: the scan of
     * the closed world stops, and the world opened next gets its own whole scan.
     */
    @Test
    void mapScanStopsWithTheServerAndTheNextStartScansAgain() throws Exception {
        Path world = Files.createTempDirectory("skyfront-world");
        List<BlockState> flat = List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
        try {
            MinecraftServer first = new MinecraftServer(world, flat) {};
            first.initServer();
            // 32 by 32 chunks from 0,0 gives the 1024 that the map must count.
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) first.overworld().getChunk(x, z);
            }
            first.stopServer();
            MinecraftServer second = new MinecraftServer(world, flat) {};
            second.initServer();
            // This server is stopped right after starting, before its scan can finish.
            second.stopServer();
            assertFalse(WorldMapScanner.getInstance().isScanning());
            MinecraftServer third = new MinecraftServer(world, flat) {};
            third.initServer();
            WorldMapData map = WorldMapData.get(third.overworld());
            // Polls every 10 ms for up to 1000 rounds, about ten seconds, before the count is
            // checked.
            for (int i = 0; i < 1000 && !map.isScanComplete(); i++) Thread.sleep(10);
            assertEquals(1024, map.getColorCount());
            // The second server is already stopped, but its overworld is still asked, and its map
            // data must show an unfinished scan.
            assertFalse(WorldMapData.get(second.overworld()).isScanComplete(), "the closed world's scan was cancelled");
            third.stopServer();
        } finally {
            // Points the lifecycle hooks back at the shared game's server after the servers
            // started above, so later tests see it again.
            ServerLifecycleHooks.handleServerAboutToStart(game.server);
        }
    }
}
