// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.level.ChunkEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.level;

public abstract class ChunkEvent extends LevelEvent {
    public static class Load extends ChunkEvent {}
    public static class Unload extends ChunkEvent {}
}
