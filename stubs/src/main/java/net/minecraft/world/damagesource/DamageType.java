// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageType: only what Skyfront uses.
package net.minecraft.world.damagesource;

/** The real record also has scaling, effects and the death message type. */
public record DamageType(String msgId, float exhaustion) {
}
