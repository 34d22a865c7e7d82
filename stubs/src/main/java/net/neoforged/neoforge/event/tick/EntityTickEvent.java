// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.tick.EntityTickEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** Posted around each entity's tick by the level that ticks it; cancelling Pre skips the tick. */
public abstract class EntityTickEvent extends EntityEvent {
    protected EntityTickEvent(Entity entity) { super(entity); }

    public static class Pre extends EntityTickEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(Entity entity) { super(entity); }
    }

    public static class Post extends EntityTickEvent {
        public Post(Entity entity) { super(entity); }
    }
}
