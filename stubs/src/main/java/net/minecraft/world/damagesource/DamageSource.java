// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource: only what Skyfront uses.
package net.minecraft.world.damagesource;

public class DamageSource {
}
