/*
 * Exposes the sound manager's private engine, which can then be cast to the engine accessor to
 * reach each playing sound's channel.
 */
package dev.weltedor.skyfront.drone.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The engine behind {@link SoundManager}. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine skyfront$soundEngine();
}
