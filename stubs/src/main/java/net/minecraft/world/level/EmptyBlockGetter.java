// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.EmptyBlockGetter: only what Skyfront uses.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;
}
