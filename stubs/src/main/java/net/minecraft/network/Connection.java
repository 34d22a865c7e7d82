// Stand-in for Minecraft 1.21.1's net.minecraft.network.Connection: only what Skyfront uses.
package net.minecraft.network;

/**
 * Empty in this stub, unlike the game's class, which holds a channel.
 */
public class Connection {
}
