// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: only what Skyfront uses.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player who sent it (on the server), or the local player (on the client). */
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
