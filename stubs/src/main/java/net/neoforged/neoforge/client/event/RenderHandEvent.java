// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderHandEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
