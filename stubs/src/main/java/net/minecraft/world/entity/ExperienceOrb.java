// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ExperienceOrb: only what Skyfront uses.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
