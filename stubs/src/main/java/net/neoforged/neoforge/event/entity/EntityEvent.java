// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.EntityEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.entity;

public abstract class EntityEvent extends net.neoforged.bus.api.Event {
}
