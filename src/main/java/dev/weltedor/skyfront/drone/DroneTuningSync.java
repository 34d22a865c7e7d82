/*
 * Sends the current drone tuning payload to players once when each logs in, and to every online
 * player whenever broadcast is called. Both paths skip any connection that has not registered the
 * payload's channel.
 */
package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.drone.network.DroneTuningPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends the current drone tuning to players on login and on broadcast. */
@EventBusSubscriber(modid = "skyfront")
public final class DroneTuningSync {

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players pass the pattern, and the channel check keeps the packet from
        // clients that did not register the payload type.
        if (event.getEntity() instanceof ServerPlayer player
            && player.connection.hasChannel(DroneTuningPayload.TYPE)) {
            // current() is called at send time, so the player receives whatever values are in
            // force at that moment.
            PacketDistributor.sendToPlayer(player, DroneTuningPayload.current(), new CustomPacketPayload[0]);
        }
    }

    /** Push the current values to every player that has the channel. */
    public static void broadcast(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Same channel filter as on login; players without it are skipped silently.
            if (player.connection.hasChannel(DroneTuningPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, DroneTuningPayload.current(), new CustomPacketPayload[0]);
            }
        }
    }

    private DroneTuningSync() {
    }
}
