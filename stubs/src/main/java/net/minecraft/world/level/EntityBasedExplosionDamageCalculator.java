// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.EntityBasedExplosionDamageCalculator: only what Skyfront uses.
package net.minecraft.world.level;

public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
}
