// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.tick.LevelTickEvent: only what Skyfront uses.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {
    /**
     * Kept but never read in this stub; NeoForge's LevelTickEvent exposes it through hasTime().
     */
    private final BooleanSupplier hasTime;
    private final Level level;

    protected LevelTickEvent(BooleanSupplier hasTime, Level level) {
        this.hasTime = hasTime;
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier hasTime, Level level) {
            super(hasTime, level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier hasTime, Level level) {
            super(hasTime, level);
        }
    }
}
