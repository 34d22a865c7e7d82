// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult: only what Skyfront uses.
package net.minecraft.world.phys;

public abstract class HitResult {
    public static enum Type { MISS, BLOCK, ENTITY }
}
