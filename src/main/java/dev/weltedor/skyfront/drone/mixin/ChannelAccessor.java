package dev.weltedor.skyfront.drone.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Vanilla's {@link Channel} keeps its OpenAL source handle private; this exposes it.
 */
@Mixin(Channel.class)
public interface ChannelAccessor {
    /**
     * This name must match the private field in Channel.
     */
    @Accessor("source")
    int skyfront$source();
}
