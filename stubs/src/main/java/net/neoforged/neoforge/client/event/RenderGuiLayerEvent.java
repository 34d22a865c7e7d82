// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderGuiLayerEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiLayerEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderGuiLayerEvent implements net.neoforged.bus.api.ICancellableEvent {}
}
