// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.living.LivingEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
}
