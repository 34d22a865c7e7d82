// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Explosion: only what Skyfront uses.
package net.minecraft.world.level;

public class Explosion {
    public static enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
