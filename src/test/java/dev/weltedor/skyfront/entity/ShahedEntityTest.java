/*
 * Flies Shaheds through the shared ShahedSite: a terminal-routed launch from a seated launcher,
 * strikes spawned by the /skyfront attack console command, shooting down, and the range limit.
 * Tests tick the game and watch the drone's position and launch state until it is removed, which
 * marks where it went off. ShahedSite restores the world and the config after each test, and an
 * AfterEach waits out the client effects.
 */
package dev.weltedor.skyfront.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.TerminalActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShahedEntityTest {
    /**
     * These are ints, unlike the launcher test's block-centred doubles, so 0.5 is added wherever a
     * centre is wanted.
     */
    private static final int X = ShahedSite.X;
    private static final int Y = ShahedSite.Y;

    /** Ticks until the drone is gone (at most {@code limit}); returns where it last was. */
    private static Vec3 flyOut(ShahedSite site, ShahedEntity drone, int limit) {
        // last is read before each tick, so it holds the position from the tick before the drone
        // vanished.
        Vec3 last = drone.position();
        for (int tick = 0; tick < limit && !drone.isRemoved(); tick++) {
            last = drone.position();
            site.game.tick();
        }
        assertTrue(drone.isRemoved(), "the drone went off within " + limit + " ticks");
        return last;
    }

    /** The Shahed the console's /skyfront attack spawned near {@code start}. */
    private static ShahedEntity attack(ShahedSite site, String kind, Vec3 start, BlockPos target, String mode) {
        // The command takes the start x y z, then the target x y z, then the flight mode.
        site.game.console("skyfront attack " + kind + " " + start.x + " " + start.y + " " + start.z
                + " " + target.getX() + " " + target.getY() + " " + target.getZ() + " " + mode);
        // only searches 4 blocks around the start, from Y - 4 up to Y + 400, so the start height
        // must fall in that band.
        return site.only(ShahedEntity.class, start.x, start.z);
    }

    /** A strike's light, flashes and bang live on the client for 5 seconds: let them fade before the next test. */
    @AfterEach
    void letTheBlastFade() {
        // 110 ticks is 5.5 seconds at 20 ticks a second, a margin over the 5 seconds.
        TestGame.get().tick(110);
    }

    /**
     * Horizontal distance; y is ignored.
     */
    private static double flat(Vec3 a, double x, double z) {
        return Math.sqrt((a.x - x) * (a.x - x) + (a.z - z) * (a.z - z));
    }

    @Test
    void launchedShahedFliesItsRouteAndStrikesTheLastPoint() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedEntity drone = site.seatedShahed(site.terminal(), false, X + 0.5, 0.5);
            // The route is x, z pairs: (X, 150), (X + 150, 300), (X + 200, 450), with the last as
            // the strike point.
            int[] route = {X, 150, X + 150, 300, X + 200, 450};
            site.guard(new BlockPos(X + 200, Y, 450), 24);
            // 90 is the height later asserted as the flight's highest y.
            NetworkHandler.sendToServer(new TerminalActionPacket(ShahedSite.TERMINAL, TerminalActionPacket.ACTION_LAUNCH,
                    drone.getUUID(), route, 90, false));

            List<Integer> states = new ArrayList<>();
            List<Integer> passed = new ArrayList<>(); // waypoints come within 40 blocks of in guided flight
            double top = Y;
            Vec3 last = drone.position();
            for (int tick = 0; tick < 3000 && !drone.isRemoved(); tick++) {
                site.game.tick();
                // The removed tick is skipped, so last stays the drone's final live position.
                if (drone.isRemoved()) break;
                last = drone.position();
                // A launch state is recorded only when it changes, which gives the sequence of
                // phases.
                if (states.isEmpty() || states.get(states.size() - 1) != drone.getLaunchState()) states.add(drone.getLaunchState());
                top = Math.max(top, last.y);
                // Only the first two route points are checked here; the third is the strike point
                // tested after the loop.
                for (int i = 0; i < 2; i++) {
                    if (drone.getLaunchState() == ShahedEntity.STATE_GUIDED && !passed.contains(i)
                            && flat(last, route[i * 2] + 0.5, route[i * 2 + 1] + 0.5) < 40) passed.add(i);
                }
            }
            assertTrue(drone.isRemoved(), "the drone struck within 3000 ticks");
            assertEquals(List.of(ShahedEntity.STATE_RAIL, ShahedEntity.STATE_CLIMB, ShahedEntity.STATE_TURN, ShahedEntity.STATE_GUIDED), states);
            assertEquals(90, top, 1, "cruise altitude");
            assertEquals(List.of(0, 1), passed, "flew past the waypoints in order");
            assertTrue(flat(last, X + 200.5, 450.5) < 4 && last.y < Y + 4, "struck the last point: " + last);
            assertTrue(site.level.getBlockState(new BlockPos(X + 200, Y - 1, 450)).isAir(), "the strike broke the ground");
        }
    }

    @Test
    void attackCommandStrikesTheTargetAndHurtsWhoIsNear() {
        try (ShahedSite site = new ShahedSite()) {
            BlockPos first = new BlockPos(X + 300, Y, 750);
            site.guard(first, 24);
            Vec3 end = flyOut(site, attack(site, "shahed", new Vec3(X + 300.5, -20, 600.5), first, "low"), 400);
            // After 150 blocks from z 600.5 to 750.5, the strike must land within 3 blocks and
            // break the block under the target.
            assertTrue(flat(end, first.getX() + 0.5, first.getZ() + 0.5) < 3, "struck at " + end);
            assertTrue(site.level.getBlockState(first.below()).isAir());

            // With strikeDronesBreakBlocks off the ground stays; a player 23 blocks off takes the 22-24 block tier.
            site.config(SkyfrontConfig.STRIKE_BREAKS_BLOCKS, false);
            BlockPos second = new BlockPos(X + 400, Y, 800);
            // The player stands 23 blocks east of the second target, and two ticks pass before the
            // launch.
            site.player.teleportTo(second.getX() + 23.5, Y, second.getZ() + 0.5);
            site.game.tick(2);
            flyOut(site, attack(site, "jet_shahed", new Vec3(X + 400.5, 0, 500.5), second, "high"), 400);
            assertEquals(Blocks.GRASS_BLOCK, site.level.getBlockState(second.below()).getBlock());
            // That tier costs the player exactly 12 health.
            assertEquals(site.player.getMaxHealth() - 12, site.player.getHealth());
        }
    }

    @Test
    void shotDownShahedFallsAndGoesOffOnTheGround() {
        try (ShahedSite site = new ShahedSite()) {
            site.config(SkyfrontConfig.STRIKE_BREAKS_BLOCKS, false);
            ShahedEntity drone = attack(site, "jet_shahed", new Vec3(X + 500.5, 0, 600.5), new BlockPos(X + 500, Y, 1400), "high");
            site.game.tick(5);
            drone.hurt(site.level.damageSources().generic(), 30);
            assertFalse(drone.getIsFalling());
            // 30 damage leaving a quarter means 40 health at the start; the next 15 takes it past
            // zero and starts the fall.
            assertEquals(0.25F, drone.getHealthFraction());
            drone.hurt(site.level.damageSources().generic(), 15);
            assertTrue(drone.getIsFalling());
            Vec3 end = flyOut(site, drone, 600);
            // The target was at z 1400, so going off below Y + 5 and short of z 1300 shows it fell
            // rather than struck.
            assertTrue(end.y < Y + 5 && end.z < 1300, "went off on the ground short of its target: " + end);
        }
    }

    @Test
    void heavyHitsParkedDronesAndRangeEndFlights() {
        try (ShahedSite site = new ShahedSite()) {
            site.config(SkyfrontConfig.STRIKE_BREAKS_BLOCKS, false);
            site.config(SkyfrontConfig.MAX_FLIGHT_RANGE, 100);
            ShahedEntity flying = attack(site, "shahed", new Vec3(X + 600.5, 0, 600.5), new BlockPos(X + 600, Y, 1400), "low");
            site.game.tick(2);
            flying.hurt(site.level.damageSources().generic(), 80); // twice the health at once
            // A single hit of 80 removes it at once, with no fall.
            assertTrue(flying.isRemoved());

            ShahedEntity parked = site.seatedShahed(site.terminal(), false, X + 60.5, 0.5);
            parked.hurt(site.level.damageSources().generic(), 40);
            assertTrue(parked.isRemoved(), "a parked drone has nothing to fall from: it goes off where it is");

            ShahedEntity far = attack(site, "shahed", new Vec3(X + 700.5, 0, 600.5), new BlockPos(X + 700, Y, 1400), "low");
            // Ticks up to 100 times and stops as soon as the range limit starts the fall.
            for (int tick = 0; tick < 100 && !far.getIsFalling(); tick++) site.game.tick();
            assertTrue(far.getIsFalling());
            // It started at z 600.5 and flew +z, so 100 ± 2 blocks of travel matches the
            // configured range of 100.
            assertEquals(100, far.getZ() - 600.5, 2, "falls once 100 blocks out");
            flyOut(site, far, 600);
        }
    }
}
