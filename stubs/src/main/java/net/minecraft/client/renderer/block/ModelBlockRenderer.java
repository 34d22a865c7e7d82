// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.ModelBlockRenderer: only what Skyfront uses.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
}
