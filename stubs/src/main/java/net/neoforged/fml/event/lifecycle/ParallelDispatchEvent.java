// Stand-in for NeoForge 21.1's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent: only what Skyfront uses.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

/** Setup events; one thread here, so queued work runs at once. */
public abstract class ParallelDispatchEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
