// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.AbstractSoundInstance: only what Skyfront uses.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements SoundInstance {
}
