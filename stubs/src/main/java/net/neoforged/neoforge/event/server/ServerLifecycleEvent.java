// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerLifecycleEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.server;

public abstract class ServerLifecycleEvent extends net.neoforged.bus.api.Event {
}
