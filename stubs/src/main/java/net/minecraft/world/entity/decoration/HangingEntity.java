// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.decoration.HangingEntity: only what Skyfront uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;

public abstract class HangingEntity extends Entity {
}
