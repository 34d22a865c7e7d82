// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.level.LevelEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.level;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {
    public static class Unload extends LevelEvent {}
}
