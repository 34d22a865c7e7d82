// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.Model: only what Skyfront uses.
package net.minecraft.client.model;

public abstract class Model {
}
