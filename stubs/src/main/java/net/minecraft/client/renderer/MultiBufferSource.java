// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource: only what Skyfront uses.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource implements MultiBufferSource {}
}
