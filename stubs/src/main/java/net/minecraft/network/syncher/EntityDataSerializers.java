// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializers: only what Skyfront uses.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
