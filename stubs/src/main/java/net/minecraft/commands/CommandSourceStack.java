// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack: only what Skyfront uses.
package net.minecraft.commands;

public class CommandSourceStack {
}
