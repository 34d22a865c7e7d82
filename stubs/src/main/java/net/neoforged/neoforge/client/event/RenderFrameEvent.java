// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderFrameEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public abstract class RenderFrameEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderFrameEvent {}
}
