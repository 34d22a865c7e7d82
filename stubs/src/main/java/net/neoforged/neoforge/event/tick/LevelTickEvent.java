// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.tick.LevelTickEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.tick;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends LevelTickEvent {}
    public static class Post extends LevelTickEvent {}
}
