// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
}
