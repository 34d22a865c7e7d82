// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player: only what Skyfront uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
}
