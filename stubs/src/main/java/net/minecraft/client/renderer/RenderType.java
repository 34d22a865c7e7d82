// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType: only what Skyfront uses.
package net.minecraft.client.renderer;

public abstract class RenderType extends RenderStateShard {
    public static final class CompositeState {}
}
