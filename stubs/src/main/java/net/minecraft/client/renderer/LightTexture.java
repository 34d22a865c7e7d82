// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LightTexture: only what Skyfront uses.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
}
