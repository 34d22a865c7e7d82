// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: only what Skyfront uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public abstract class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins: it gets its connection, enters its level, and PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        // Unlike Minecraft, no saved data is loaded and no login or player-info packets go out;
        // the teleport's position packet is the only one sent.
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        player.initInventoryMenu();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        // Unlike Minecraft, nothing is saved and other clients are not told; a player who is not
        // in the list is skipped.
        if (!players.remove(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playersByUUID.remove(player.getUUID(), player);
        player.disconnect();
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        // Minecraft also sends players the new chunk radius; here only each level's chunk map
        // changes.
        this.viewDistance = viewDistance;
        for (ServerLevel level : server.getAllLevels()) level.getChunkSource().chunkMap.setServerViewDistance(viewDistance);
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    /** Sends the packet to the players of that dimension closer than {@code radius}, except {@code except}. */
    public void broadcast(@Nullable Player except, double x, double y, double z, double radius, ResourceKey<Level> dimension,
                          Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player != except && player.level().dimension() == dimension) {
                double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
                if (dx * dx + dy * dy + dz * dz < radius * radius) player.connection.send(packet);
            }
        }
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) {
            if (player.level().dimension() == dimension) player.connection.send(packet);
        }
    }
}
