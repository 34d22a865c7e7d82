// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderLevelStageEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    public static class Stage {}
}
