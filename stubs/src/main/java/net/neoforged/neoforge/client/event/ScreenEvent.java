// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ScreenEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public abstract class ScreenEvent extends net.neoforged.bus.api.Event {
    public static class Opening extends ScreenEvent implements net.neoforged.bus.api.ICancellableEvent {}
}
