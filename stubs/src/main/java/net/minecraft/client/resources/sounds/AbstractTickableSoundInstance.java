// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: only what Skyfront uses.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
}
