/*
 * Handles terminal data on the client. It first caches the build limits, then passes the rows to
 * whichever terminal screen is open for the same position. If no such screen is open, it opens a
 * new list screen only when asked to.
 */
package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.client.gui.ShahedRouteScreen;
import dev.weltedor.skyfront.client.gui.ShahedTerminalScreen;
import dev.weltedor.skyfront.network.TerminalDataPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientProxy {
    /**
     * Handles terminal data from the server: stores the server-authoritative build limits, then
     * refreshes an open screen for the same terminal, or opens the terminal screen if {@code openScreen}.
     */
    public static void handleTerminalData(BlockPos terminalPos, boolean openScreen, int maxWaypoints, int minSpacing, int minLaunchDistance, int maxAltitude, boolean whitelistEnabled, int[] whitelistZones, boolean blacklistEnabled, int[] blacklistZones, List<TerminalDataPacket.Row> rows) {
        // The limits are stored before any screen check, so they stay current even when no screen
        // is open or the packet is for a different terminal.
        ClientTerminalLimits.update(maxWaypoints, minSpacing, minLaunchDistance, maxAltitude, whitelistEnabled, whitelistZones, blacklistEnabled, blacklistZones);
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        // The position check keeps a packet for another terminal from overwriting an open screen's
        // data. That case falls through to the openScreen check.
        if (current instanceof ShahedTerminalScreen list && list.getTerminalPos().equals(terminalPos)) {
            list.updateData(rows);
            return;
        }
        if (current instanceof ShahedRouteScreen route && route.getTerminalPos().equals(terminalPos)) {
            route.updateData(rows);
            return;
        }
        // When openScreen is set, whatever screen is open, including one for another terminal, is
        // replaced by a fresh list screen.
        if (openScreen) {
            mc.setScreen(new ShahedTerminalScreen(terminalPos, rows));
        }
    }
}
