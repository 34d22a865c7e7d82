// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: only what Skyfront uses.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
