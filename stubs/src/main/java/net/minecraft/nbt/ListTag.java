// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ListTag: only what Skyfront uses.
package net.minecraft.nbt;

public class ListTag implements Tag {
}
