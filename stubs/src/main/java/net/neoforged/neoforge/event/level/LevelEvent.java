// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.level.LevelEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    /** Posted when a level is about to go away (the client's on leaving, the server's on stopping). */
    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }
}
