package dev.weltedor.skyfront.drone.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The channel each playing sound was handed by the sound engine. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    /**
     * This name must match SoundEngine's private instanceToChannel field.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> skyfront$instanceToChannel();
}
