/*
 * Runs the radar and the siren through the player's hand and the server console, then checks what
 * the client draws and plays. Each test instance records every block it placed and every Shahed it
 * launched. putBack runs after each test: it closes the screen, turns those blocks back to air,
 * discards those entities, empties the hand and returns the player to where the instance found it.
 * Server-side actions reach the client only after a game tick, so each check comes after a tick.
 */
package dev.weltedor.skyfront.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.client.gui.ShahedRadarScreen;
import dev.weltedor.skyfront.client.sound.SirenSoundInstance;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.sound.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Main;

/** The radar and siren tests' corner of the world: x 5000..5999, z = 0, the player on the flat ground at y = -60. */
class RadarAndSirenTest {
    private static final int X = 5000;
    private static final int Y = -60;

    private final Main game = TestGame.get();
    private final ServerPlayer player = game.player;
    private final ServerLevel level = player.serverLevel();
    /**
     * Taken when JUnit builds the instance for a test, so it is the position from before that test
     * moved the player.
     */
    private final Vec3 home = player.position();
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> launched = new ArrayList<>();

    @AfterEach
    void putBack() {
        game.minecraft.setScreen(null);
        placed.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        launched.forEach(Entity::discard);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        goTo(home.x, home.z);
    }

    /**
     * Teleports to ground height Y and ticks once, so the move reaches the client before the next
     * check.
     */
    private void goTo(double x, double z) {
        player.teleportTo(x, Y, z);
        game.tick(1);
    }

    /** The player places the block from its item onto the ground at x. */
    private BlockPos place(Block block, int x) {
        // The hit lands on the top face of the block under the player's feet at y -61, so the new
        // block goes one above, at y -60; for x 5002 the hit point is (5002.5, -60, 0.5).
        BlockPos ground = new BlockPos(x, Y - 1, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block.asItem()));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false));
        BlockPos pos = ground.above();
        // Recorded before the assertion, so putBack clears the block even if the check fails.
        placed.add(pos);
        assertTrue(level.getBlockState(pos).is(block));
        return pos;
    }

    /** The player uses the block with an empty hand. */
    private void use(BlockPos pos) {
        // With an empty hand the click reaches the block's own use instead of placing an item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Test
    void radarListsOnlyTheShahedsWithinItsRange() {
        int range = SkyfrontConfig.RADAR_DETECT_RANGE.get();
        // The configured value is saved first and restored in finally, so later tests see it
        // unchanged whatever happens here.
        SkyfrontConfig.RADAR_DETECT_RANGE.set(200);
        try {
            goTo(X + 0.5, 0.5);
            BlockPos radar = place(ModBlocks.SHAHED_RADAR.get(), X + 2);
            game.console("skyfront attack shahed " + (X + 150) + " 120 0 " + (X + 900) + " 70 0 low");
            game.console("skyfront attack shahed " + (X + 400) + " 120 0 " + (X + 900) + " 70 0 low");
            // Only Shaheds between X and X + 1000 count, so those of other tests in the shared
            // world are ignored; keeping them in launched gets them discarded after the test.
            launched.addAll(level.getEntities(EntityTypeTest.forClass(ShahedEntity.class), d -> d.getX() > X && d.getX() < X + 1000));
            assertEquals(2, launched.size());
            Entity inside = launched.stream().min(Comparator.comparingDouble(Entity::getX)).orElseThrow();

            use(radar);
            // The screen opens on the client, whose first tick asks the server; the server answers at the
            // start of the next tick with where the Shaheds are now.
            game.tick(1);
            // Sampled between the two ticks, so it matches the position the server reported rather
            // than where the Shahed moved on the second tick.
            Vec3 seen = inside.position();
            game.tick(1);
            ShahedRadarScreen screen = assertInstanceOf(ShahedRadarScreen.class, game.minecraft.screen);
            GuiGraphics graphics = new GuiGraphics(game.minecraft, game.minecraft.renderBuffers().bufferSource());
            screen.render(graphics, 0, 0, 0);
            Vec3 centre = Vec3.atCenterOf(radar);
            // Exactly three lines: the title, range 200 and a single contact numbered 1 at bearing
            // "090", with the horizontal distance rounded and the altitude floored. For example, a
            // contact at x 5148.3, y 119.6, z 0 seen from the radar's centre at x 5002.5, z 0.5
            // reads 146 and 119.
            assertEquals(List.of(text("gui.skyfront.radar.title"), text("gui.skyfront.radar.range", 200),
                    text("gui.skyfront.radar.contact", 1, "090", Math.round(Math.hypot(seen.x - centre.x, seen.z - centre.z)),
                            (int) Math.floor(seen.y))), graphics.drawnStrings());
        } finally {
            SkyfrontConfig.RADAR_DETECT_RANGE.set(range);
        }
    }

    /** The sirens the client's sound engine is playing. */
    private List<SirenSoundInstance> sirens() {
        // Every sound that has a channel is a key of Readback.channels(); only siren instances
        // that are not yet stopped are kept.
        return Readback.channels().keySet().stream()
                .filter(SirenSoundInstance.class::isInstance).map(SirenSoundInstance.class::cast)
                .filter(siren -> !siren.isStopped()).toList();
    }

    @Test
    void sirenSoundsForThePlayersInRangeUntilSwitchedOff() {
        goTo(X + 500.5, 0.5);
        BlockPos siren = place(ModBlocks.SIREN.get(), X + 502);
        // One empty-handed use flips ACTIVE on and starts the sound on the client; the next use
        // flips it off and silences it.
        use(siren);
        game.tick(1);
        assertTrue(level.getBlockState(siren).getValue(SirenBlock.ACTIVE));
        assertEquals(List.of(ModSounds.SIREN.getId()), sirens().stream().map(SirenSoundInstance::getLocation).toList());
        use(siren);
        game.tick(1);
        assertFalse(level.getBlockState(siren).getValue(SirenBlock.ACTIVE));
        assertEquals(List.of(), sirens());

        // Switched off after the player walked out of its range (100 blocks): the stop reaches them too.
        use(siren);
        // At x 5700.5 the player is 198 blocks from the siren's centre, beyond its range, when the
        // siren is switched off.
        goTo(X + 700.5, 0.5);
        use(siren);
        goTo(X + 500.5, 0.5);
        assertEquals(List.of(), sirens());

        // Switched on while the player is out of its range: they hear nothing.
        goTo(X + 700.5, 0.5);
        // Switched on with the player 198 blocks away: the block turns active, but the client
        // starts no sound.
        use(siren);
        game.tick(1);
        assertTrue(level.getBlockState(siren).getValue(SirenBlock.ACTIVE));
        assertEquals(List.of(), sirens());
        use(siren);
    }
}
