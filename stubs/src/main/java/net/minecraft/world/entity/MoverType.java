// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.MoverType: only what Skyfront uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF;
}
