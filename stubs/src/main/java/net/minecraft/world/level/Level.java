// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level: only what Skyfront uses.
package net.minecraft.world.level;

public abstract class Level implements BlockAndTintGetter, AutoCloseable {
    public static enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, BLOW }
}
