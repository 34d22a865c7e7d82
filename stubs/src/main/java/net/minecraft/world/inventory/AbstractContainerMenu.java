// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu: only what Skyfront uses.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
