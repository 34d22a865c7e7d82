/*
 * Sends the terminal's set-route and launch actions through TerminalActionPacket, as the client
 * would, and checks how the server answers. Answers come back as translated lines on the site's
 * HUD, together with the route and altitude stored in the terminal's entry and the drone's launch
 * state. send ticks once after each packet, so the server has acted before anything is checked.
 * assertSaid rebuilds the expected line from the same translation key and arguments, so the
 * comparison holds whatever the language file says.
 */
package dev.weltedor.skyfront.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.entity.ShahedSite;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class TerminalActionPacketTest {
    private static final int X = ShahedSite.X;
    private static final int Z = ShahedSite.Z;

    /** The client sends the action for {@code drone} to the site's terminal; a tick passes for the answer. */
    private static void send(ShahedSite site, int action, ShahedEntity drone, int altitude, int... route) {
        // The route is given as flat x, z pairs: (X, 200, X + 100, 200) is two points.
        NetworkHandler.sendToServer(new TerminalActionPacket(ShahedSite.TERMINAL, action, drone.getUUID(), route, altitude, true));
        site.game.tick(1);
    }

    private static void assertSaid(ShahedSite site, String key, Object... args) {
        String line = Component.translatable(key, args).getString();
        // The failure message is a lambda, so the HUD is only printed into it when the check
        // fails.
        assertTrue(site.hud().contains(line), () -> "expected \"" + line + "\" in " + site.hud());
    }

    @Test
    void setRouteKeepsOnlyRoutesThatPassEveryRule() {
        try (ShahedSite site = new ShahedSite()) {
            // With three points at most, a four-point route is refused, and the zone rectangle is
            // given as x1, z1, x2, z2.
            site.config(SkyfrontConfig.MAX_ROUTE_WAYPOINTS, 3);
            site.config(SkyfrontConfig.BLACKLIST_ENABLED, true);
            site.config(SkyfrontConfig.FORBIDDEN_ZONES, List.of((X + 300) + ",300," + (X + 400) + ",400"));
            ShahedTerminalBlockEntity terminal = site.terminal();
            ShahedEntity drone = site.seatedShahed(terminal, false, X + 0.5, Z + 0.5);
            ShahedEntity jet = site.seatedShahed(terminal, true, X + 6.5, Z + 0.5);
            ShahedTerminalBlockEntity.Entry entry = terminal.findByUuid(drone.getUUID());

            // Four points against the limit of 3.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 150, X, 200, X + 100, 200, X + 200, 200, X + 300, 200);
            assertSaid(site, "msg.skyfront.route.too_many", 3);
            // The two points are √(30² + 30²) ≈ 42 blocks apart, under the propeller drone's
            // 50-block minimum.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 150, X, 200, X + 30, 230);
            assertSaid(site, "msg.skyfront.route.too_close", 50);
            // (X + 350, 350) lies inside the forbidden rectangle from (X + 300, 300) to (X + 400,
            // 400).
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 150, X, 200, X + 350, 350);
            assertSaid(site, "msg.skyfront.route.forbidden_zone");
            // A single point has no neighbour to measure against, but it is still measured against
            // the launch position, with a 100-block minimum.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 150, X + 60, 0);
            assertSaid(site, "msg.skyfront.route.too_close_launch", 100);
            // None of the four refused routes was stored, so the entry's route is still empty.
            assertEquals(0, entry.route.length);

            // 100 blocks between points suits the propeller drone, not the jet with its wider turns.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, jet, 150, X, 200, X + 100, 200);
            assertSaid(site, "msg.skyfront.route.too_close", 150);
            assertEquals(0, terminal.findByUuid(jet.getUUID()).route.length);
            // Points 100 apart pass the drone's 50-block rule. Altitude 20 is below the floor, so
            // the next check expects it raised to 70.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 20, X, 200, X + 100, 200);
            assertArrayEquals(new int[] {X, 200, X + 100, 200}, entry.route);
            assertEquals(70, entry.altitude, "altitudes are clamped to 70..maxAltitude");

            // With the whitelist on, only points inside an allowed zone pass.
            site.config(SkyfrontConfig.WHITELIST_ENABLED, true);
            site.config(SkyfrontConfig.ALLOWED_ZONES, List.of(X + "," + Z + "," + (X + 200) + "," + (Z + 200)));
            // x = X + 250 lies past the allowed zone's X + 200 edge. Altitude 5000 is not what
            // refuses the route.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 5000, X + 250, 100);
            assertSaid(site, "msg.skyfront.route.forbidden_zone");
            // X + 150 is inside the zone, so the route is kept. Altitude 5000 is lowered to the
            // configured maximum.
            send(site, TerminalActionPacket.ACTION_SET_ROUTE, drone, 5000, X + 150, 100);
            assertArrayEquals(new int[] {X + 150, 100}, entry.route);
            assertEquals(SkyfrontConfig.getMaxAltitude(), entry.altitude);
        }
    }

    @Test
    void launchWaitsForARouteInRangeAndAParkedDrone() {
        try (ShahedSite site = new ShahedSite()) {
            // A 300-block range, so that a point at z = 350 is out of reach from the launch spot.
            site.config(SkyfrontConfig.MAX_FLIGHT_RANGE, 300);
            ShahedEntity drone = site.seatedShahed(site.terminal(), false, X + 0.5, Z + 0.5);

            // No points at all gives the empty-route message before any range check.
            send(site, TerminalActionPacket.ACTION_LAUNCH, drone, 90);
            assertSaid(site, "msg.skyfront.route.empty");
            // The farthest point is measured from the drone's own position. The message carries
            // that distance, cut to an int, and the 300 limit.
            send(site, TerminalActionPacket.ACTION_LAUNCH, drone, 90, X, 200, X, 350);
            double far = Math.sqrt(Math.pow(X - drone.getX(), 2) + Math.pow(350 - drone.getZ(), 2));
            assertSaid(site, "msg.skyfront.launch.too_far", (int) far, 300);
            // A refused launch leaves the drone parked.
            assertTrue(drone.isParked());

            // Out of the terminal's reach (8 blocks) nothing is done.
            site.player.teleportTo(X + 0.5, ShahedSite.Y, Z - 12.5);
            send(site, TerminalActionPacket.ACTION_LAUNCH, drone, 90, X, 200);
            assertTrue(drone.isParked());
            // The player is brought back within the terminal's 8-block reach for the remaining
            // sends.
            site.player.teleportTo(X + 0.5, ShahedSite.Y, Z - 3.5);

            // A one-point route in range is accepted, and the drone moves from parked to the rail
            // state.
            send(site, TerminalActionPacket.ACTION_LAUNCH, drone, 90, X, 200);
            assertEquals(ShahedEntity.STATE_RAIL, drone.getLaunchState());
            // Once the drone is off its parking state, a second launch is refused as not ready.
            send(site, TerminalActionPacket.ACTION_LAUNCH, drone, 90, X, 200);
            assertSaid(site, "msg.skyfront.launch.not_ready");
        }
    }
}
