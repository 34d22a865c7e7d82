// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: only what Skyfront uses.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
