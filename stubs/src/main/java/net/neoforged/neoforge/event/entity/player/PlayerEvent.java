// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.player.PlayerEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    public static class PlayerLoggedInEvent extends PlayerEvent {}
    public static class PlayerLoggedOutEvent extends PlayerEvent {}
    public static class PlayerRespawnEvent extends PlayerEvent {}
    public static class PlayerChangedDimensionEvent extends PlayerEvent {}
}
