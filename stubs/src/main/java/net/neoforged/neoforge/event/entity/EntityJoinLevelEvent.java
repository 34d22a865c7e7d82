// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.EntityJoinLevelEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
}
