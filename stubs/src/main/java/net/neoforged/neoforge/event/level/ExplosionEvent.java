// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.level.ExplosionEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.level;

public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {
    public static class Detonate extends ExplosionEvent {}
}
