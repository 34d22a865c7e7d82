// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag: only what Skyfront uses.
package net.minecraft.nbt;

public class CompoundTag implements Tag {
}
