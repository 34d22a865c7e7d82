/*
 * Forwards each send through one Forge SimpleChannel stored statically, translating the
 * NeoForge-style send calls into Forge distributor targets. use must run before any send or
 * hasChannel call, because every one of them reads the stored channel.
 */
package dev.weltedor.skyfront.port;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The slice of {@code net.neoforged.neoforge.network.PacketDistributor} the ported code sends
 * through, over the single channel handed to {@link #use}.
 */
public final class PacketDistributor {
    /**
     * Set only by use and shared by every method below; it stays null until then.
     */
    private static SimpleChannel channel;

    static void use(SimpleChannel opened) {
        channel = opened;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        channel.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The PLAYER target takes a supplier, so the player is captured in a lambda.
        channel.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        channel.send(net.minecraftforge.network.PacketDistributor.ALL.noArg(), payload);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        channel.send(net.minecraftforge.network.PacketDistributor.DIMENSION
                .with(level::m_46472_), payload);
    }

    /** NeoForge's {@code hasChannel} check: whether the player's client has this channel. */
    public static boolean hasChannel(ServerPlayer player) {
        // Fake players have no client to answer, so they report false before any field is read.
        if (player instanceof FakePlayer || player.f_8906_ == null) {
            return false;
        }
        Connection connection = player.f_8906_.f_9742_;
        // Each link is null-checked first, so isRemotePresent only runs on a live connection.
        return connection != null && connection.channel() != null && channel.isRemotePresent(connection);
    }

    private PacketDistributor() {}
}
