// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ViewportEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public abstract class ViewportEvent extends net.neoforged.bus.api.Event {
    public static class ComputeCameraAngles extends ViewportEvent {}
    public static class ComputeFov extends ViewportEvent {}
}
