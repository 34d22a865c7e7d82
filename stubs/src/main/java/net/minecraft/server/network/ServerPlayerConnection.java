// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerPlayerConnection: only what Skyfront uses.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {
    ServerPlayer getPlayer();

    void send(Packet<?> packet);
}
