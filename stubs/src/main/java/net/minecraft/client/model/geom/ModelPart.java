// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.ModelPart: only what Skyfront uses.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
