// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/** A chunk for the client: a copy of its sections (serialized when the packet is made) and its light. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, @Nullable BitSet skyChanged,
                                                @Nullable BitSet blockChanged) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
        this.lightData = new ClientboundLightUpdatePacketData(chunk.getPos(), lightEngine, skyChanged, blockChanged);
    }

    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelChunkWithLight(this);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }
}
