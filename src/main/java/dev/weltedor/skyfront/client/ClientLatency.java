/*
 * Reads the round-trip latency the server lists for the local player in the connection's player
 * info. It turns that into a one-way delay in game ticks, for client code that has to account for
 * how old a server packet is.
 */
package dev.weltedor.skyfront.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only. How old a packet from the server is when it arrives, from the latency the server
 * reports for this player.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientLatency {

    /** Milliseconds in one game tick at the normal 20 ticks per second. */
    private static final double MS_PER_TICK = 50.0;

    private ClientLatency() {
    }

    /**
     * One-way age of server packets in ticks: half the player's round-trip latency. For example, a
     * latency of 200 ms gives 2 ticks. 0 when there is no connection or no entry for the player.
     */
    public static double packetAgeTicks() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null || minecraft.player == null) {
            return 0.0;
        }
        PlayerInfo info = connection.getPlayerInfo(minecraft.player.getUUID());
        if (info == null) {
            return 0.0;
        }
        // A negative latency is not a real measurement and counts as none.
        return Math.max(0, info.getLatency()) / 2.0 / MS_PER_TICK;
    }
}
