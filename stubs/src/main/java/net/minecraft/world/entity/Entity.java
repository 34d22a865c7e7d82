// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity: only what Skyfront uses.
package net.minecraft.world.entity;

public abstract class Entity {
    public static enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
