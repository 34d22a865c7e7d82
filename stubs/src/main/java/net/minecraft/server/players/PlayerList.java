// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: only what Skyfront uses.
package net.minecraft.server.players;

public abstract class PlayerList {
}
