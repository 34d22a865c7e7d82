// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderBuffers: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    public RenderBuffers(int sectionBufferCount) {
        // Ignores sectionBufferCount and makes no fixed per-type buffers.
        this.bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
