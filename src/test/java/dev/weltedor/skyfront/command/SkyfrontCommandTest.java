/*
 * Runs /skyfront through the shared test game's console and checks its replies against translated
 * text, the config values in memory and the config file on disk. Every test that changes a setting
 * sets it back, either through the command or by rewriting the saved file and reloading. This
 * matters because the game and its config are shared with other test classes. run turns the
 * console's reply components into strings, text builds the expected ones, and inFile reopens the
 * file so each value is read as saved, not as held in memory.
 */
package dev.weltedor.skyfront.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.worldmap.WorldMapData;
import dev.weltedor.skyfront.worldmap.WorldMapScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec2;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

import standin.Main;

/** /skyfront from the console; launches fly in the command tests' corner of the world (x 3000..3999, z = 0). */
class SkyfrontCommandTest {
    private final Main game = TestGame.get();
    /**
     * This is the config file the mod writes; the tests read and rewrite it directly.
     */
    private final Path file = FMLPaths.CONFIGDIR.get().resolve(SkyfrontConfig.FILE_NAME);

    private List<String> run(String command) {
        return game.console(command).stream().map(Component::getString).toList();
    }

    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private Object inFile(List<String> path) {
        // A fresh config is loaded from disk on each call and closed afterwards, so the value
        // comes from what was saved.
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            return config.get(path);
        }
    }

    @Test
    void configShowsTheSettingsAndEachChangeIsSavedToTheFile() {
        List<String> shown = run("skyfront config");
        // The config listing has ten lines, and the third is the particle multiplier.
        assertEquals(10, shown.size());
        assertEquals(text("command.skyfront.config.particle_mult", SkyfrontConfig.getParticleMultiplier()), shown.get(2));

        Map<String, ModConfigSpec.BooleanValue> toggles = new LinkedHashMap<>();
        toggles.put("particles", SkyfrontConfig.EXPLOSION_PARTICLES_ENABLED);
        toggles.put("blockDamage strike", SkyfrontConfig.STRIKE_BREAKS_BLOCKS);
        toggles.put("blockDamage piloted", SkyfrontConfig.PILOTED_BREAKS_BLOCKS);
        toggles.put("sounds", SkyfrontConfig.CUSTOM_EXPLOSION_SOUNDS);
        toggles.put("batteryDrain", SkyfrontConfig.BATTERY_DRAIN);
        toggles.put("zone blacklist", SkyfrontConfig.BLACKLIST_ENABLED);
        toggles.put("zone whitelist", SkyfrontConfig.WHITELIST_ENABLED);
        toggles.forEach((command, value) -> {
            boolean was = value.get();
            // Each toggle is flipped and then flipped back, so both directions are checked in
            // memory and in the file, and the setting ends as it started.
            for (boolean on : new boolean[] {!was, was}) {
                run("skyfront config " + command + (on ? " enable" : " disable"));
                assertEquals(on, value.get(), command);
                assertEquals(on, inFile(value.getPath()), command);
            }
        });

        int multiplier = SkyfrontConfig.getParticleMultiplier();
        // 600 is refused with a message naming the 500 maximum, and the old value stays.
        assertTrue(run("skyfront config particles multiplier 600").get(0).contains("500"), "refused above 500");
        assertEquals(multiplier, SkyfrontConfig.getParticleMultiplier());
        run("skyfront config particles multiplier 250");
        assertEquals(250, inFile(SkyfrontConfig.EXPLOSION_PARTICLE_MULTIPLIER.getPath()));
        // This restores the starting multiplier.
        run("skyfront config particles multiplier " + multiplier);
        assertEquals(multiplier, SkyfrontConfig.getParticleMultiplier());
    }

    @Test
    void reloadReadsTheEditedFileAndRefusesAMissingOne() throws IOException {
        // The whole file text is kept so the finally block can put it back exactly.
        String saved = Files.readString(file);
        int range = SkyfrontConfig.RADAR_DETECT_RANGE.get();
        try {
            // Only the detectRange line changes, and reload's reply carries the count 1.
            Files.writeString(file, saved.replace("detectRange = " + range, "detectRange = 640"));
            assertEquals(List.of(text("command.skyfront.config.reload.done", 1)), run("skyfront config reload"));
            assertEquals(640, SkyfrontConfig.RADAR_DETECT_RANGE.get());
            Files.delete(file);
            // With the file gone, reload replies with the missing path and keeps the values it
            // already holds.
            assertEquals(List.of(text("command.skyfront.config.reload.missing", "config/skyfront-common.toml")),
                    run("skyfront config reload"));
            assertEquals(640, SkyfrontConfig.RADAR_DETECT_RANGE.get());
        } finally {
            Files.writeString(file, saved);
            // Writing the saved text back and reloading restores the original range, which is
            // checked after the finally block.
            run("skyfront config reload");
        }
        assertEquals(range, SkyfrontConfig.RADAR_DETECT_RANGE.get());
    }

    @Test
    void attackLaunchesEachAirframeTowardItsTarget() {
        ServerLevel level = game.server.overworld();
        // Each attack gives a type, start x y z, target x y z and a dive mode, and the reply
        // differs by mode.
        assertEquals(List.of(text("command.skyfront.shahed.low")), run("skyfront attack shahed 3000 120 0 3600 70 0 low"));
        assertEquals(List.of(text("command.skyfront.shahed.high")), run("skyfront attack jet_shahed 3100 150 0 3600 70 0 high"));
        // Drones are picked from the x 3000 to 3999 strip, so entities from other tests are left
        // out; they come back in launch order.
        List<? extends ShahedEntity> drones = level.getEntities(EntityTypeTest.forClass(ShahedEntity.class),
                drone -> drone.getX() >= 3000 && drone.getX() < 4000);
        try {
            assertEquals(List.of(ModEntities.SHAHED.get(), ModEntities.JET_SHAHED.get()), drones.stream().map(Entity::getType).toList());
            assertEquals(List.of("low", "high"), drones.stream().map(ShahedEntity::getDiveMode).toList());
            double shahed = drones.get(0).getX();
            double jet = drones.get(1).getX();
            // After 20 ticks both drones have flown east, and the jet has covered more distance
            // from its start than the Shahed.
            game.tick(20);
            assertTrue(drones.get(0).getX() > shahed + 10, "the Shahed flies east to its target");
            assertTrue(drones.get(1).getX() - jet > drones.get(0).getX() - shahed, "the jet flies faster");
        } finally {
            // The drones are discarded and the game ticked once, so they are gone before other
            // tests run.
            drones.forEach(Entity::discard);
            game.tick(1);
        }
    }

    @Test
    void mapRescanReadsTheSavedWorldAndStatusReportsIt() throws InterruptedException {
        // As an autosave does: the loaded chunks go to the region files the scan reads.
        game.server.saveAllChunks(true, false, false);
        WorldMapScanner scanner = WorldMapScanner.getInstance();
        // The test waits up to ten seconds for any scan already running, so the rescan command is
        // accepted and replies that it started.
        for (int i = 0; i < 1000 && scanner.isScanning(); i++) Thread.sleep(10);
        assertEquals(List.of("Map rescan started"), run("skyfront map rescan"));
        // It waits again for the rescan to finish before the colours are counted.
        for (int i = 0; i < 1000 && scanner.isScanning(); i++) Thread.sleep(10);
        int colours = WorldMapData.get(game.server.overworld()).getColorCount();
        assertTrue(colours > 0);
        assertEquals(List.of("Scan complete: " + colours + " chunk colors"), run("skyfront map status"));
    }

    @Test
    void onlyPermissionLevel2RunsIt() {
        ServerPlayer player = game.player;
        // This source is the player at permission level 0.
        CommandSourceStack source = new CommandSourceStack(CommandSource.NULL, player.position(), Vec2.ZERO,
                player.serverLevel(), 0, "Dev", player.getDisplayName(), game.server, player);
        boolean sounds = SkyfrontConfig.areCustomExplosionSoundsEnabled();
        String change = "skyfront config sounds " + (sounds ? "disable" : "enable");
        // At level 0 the command does not take effect, so the setting is unchanged.
        game.server.getCommands().performPrefixedCommand(source, change);
        assertEquals(sounds, SkyfrontConfig.areCustomExplosionSoundsEnabled());
        // The same source raised to level 2 changes the setting.
        game.server.getCommands().performPrefixedCommand(source.withPermission(2), change);
        assertFalse(sounds == SkyfrontConfig.areCustomExplosionSoundsEnabled());
        // The setting is put back from the console.
        run("skyfront config sounds " + (sounds ? "enable" : "disable"));
    }
}
