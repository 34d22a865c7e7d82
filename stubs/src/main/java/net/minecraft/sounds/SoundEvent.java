// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvent: only what Skyfront uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, DEFAULT_RANGE, false); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    public ResourceLocation getLocation() { return location; }

    /** How far the sound is heard: fixed, or 16 blocks scaled by a volume above 1. */
    public float getRange(float volume) { return newSystem ? range : volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
