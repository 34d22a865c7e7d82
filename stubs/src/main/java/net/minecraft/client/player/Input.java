// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.Input: only what Skyfront uses.
package net.minecraft.client.player;

public class Input {
}
