// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvent: only what Skyfront uses.
package net.minecraft.sounds;

public class SoundEvent {
}
