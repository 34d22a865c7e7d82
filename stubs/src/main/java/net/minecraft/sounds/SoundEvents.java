// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvents: only what Skyfront uses.
package net.minecraft.sounds;

public class SoundEvents {
}
