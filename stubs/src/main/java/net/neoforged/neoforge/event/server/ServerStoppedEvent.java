// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerStoppedEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
