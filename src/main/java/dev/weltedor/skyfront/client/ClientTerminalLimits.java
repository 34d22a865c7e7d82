/*
 * Static client-side store of terminal limits. It starts with fixed defaults, and ClientProxy
 * overwrites all eight values at once from each terminal data packet. The getters and isForbidden
 * read the latest values, and isForbidden delegates the zone test to SkyfrontConfig.isBlocked with
 * the cached flags and arrays.
 */
package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client cache of the server-authoritative terminal build limits, refreshed with each
 * {@link dev.weltedor.skyfront.network.TerminalDataPacket}.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientTerminalLimits {
    /**
     * These defaults apply until the first packet arrives: 15 waypoints, spacing 50, launch
     * distance 100, altitude 320, and both zone lists off and empty.
     */
    private static int maxWaypoints = 15;
    private static int minSpacing = 50;
    private static int minLaunchDistance = 100;
    private static int maxAltitude = 320;
    private static boolean whitelistEnabled = false;
    private static int[] whitelistZones = new int[0];
    private static boolean blacklistEnabled = false;
    private static int[] blacklistZones = new int[0];

    private ClientTerminalLimits() {
    }

    /**
     * Values are taken exactly as sent, with no clamping or validation.
     */
    public static void update(int maxWaypoints, int minSpacing, int minLaunchDistance, int maxAltitude, boolean whitelistEnabled, int[] whitelistZones, boolean blacklistEnabled, int[] blacklistZones) {
        ClientTerminalLimits.maxWaypoints = maxWaypoints;
        ClientTerminalLimits.minSpacing = minSpacing;
        ClientTerminalLimits.minLaunchDistance = minLaunchDistance;
        ClientTerminalLimits.maxAltitude = maxAltitude;
        ClientTerminalLimits.whitelistEnabled = whitelistEnabled;
        // The zone arrays are kept by reference rather than copied, so later changes to the passed
        // arrays show up here.
        ClientTerminalLimits.whitelistZones = whitelistZones;
        ClientTerminalLimits.blacklistEnabled = blacklistEnabled;
        ClientTerminalLimits.blacklistZones = blacklistZones;
    }

    /** True if {@code (x, z)} is blocked by the cached whitelist/blacklist zones. */
    public static boolean isForbidden(int x, int z) {
        // The result depends on the whitelist and blacklist flags as well as the arrays, so an
        // empty array behaves according to SkyfrontConfig.isBlocked.
        return SkyfrontConfig.isBlocked(x, z, whitelistEnabled, whitelistZones, blacklistEnabled, blacklistZones);
    }

    public static int maxWaypoints() {
        return maxWaypoints;
    }

    public static int minSpacing() {
        return minSpacing;
    }

    public static int minLaunchDistance() {
        return minLaunchDistance;
    }

    public static int maxAltitude() {
        return maxAltitude;
    }
}
