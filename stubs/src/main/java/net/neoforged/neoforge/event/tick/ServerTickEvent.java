// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.tick.ServerTickEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends ServerTickEvent {}
    public static class Post extends ServerTickEvent {}
}
