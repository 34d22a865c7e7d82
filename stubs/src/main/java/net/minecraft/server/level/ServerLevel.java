// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: only what Skyfront uses.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
