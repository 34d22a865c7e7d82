// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderStateShard: only what Skyfront uses.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    public static class TextureStateShard extends RenderStateShard {}
}
