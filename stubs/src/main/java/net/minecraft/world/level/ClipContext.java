// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ClipContext: only what Skyfront uses.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Block;

public class ClipContext {
    public static enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public static enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
