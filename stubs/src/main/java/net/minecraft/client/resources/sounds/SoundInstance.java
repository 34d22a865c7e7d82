// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.SoundInstance: only what Skyfront uses.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    public static enum Attenuation { NONE, LINEAR }
}
