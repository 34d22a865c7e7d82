// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.AbstractClientPlayer: only what Skyfront uses.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
}
