// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

public class TextureManager implements AutoCloseable {
}
