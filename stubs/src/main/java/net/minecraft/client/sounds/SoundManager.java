// Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager: only what Skyfront uses.
package net.minecraft.client.sounds;

public class SoundManager {
}
