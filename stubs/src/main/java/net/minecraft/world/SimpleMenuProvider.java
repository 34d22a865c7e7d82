// Stand-in for Minecraft 1.21.1's net.minecraft.world.SimpleMenuProvider: only what Skyfront uses.
package net.minecraft.world;

public final class SimpleMenuProvider implements MenuProvider {
}
