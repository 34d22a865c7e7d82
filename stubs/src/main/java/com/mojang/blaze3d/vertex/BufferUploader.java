// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferUploader: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

/** There is no GPU here: a mesh handed over is "drawn" with the current shader and released. */
public class BufferUploader {
    public static void drawWithShader(MeshData meshData) {
        // Fresh each call; the real one reuses one per format.
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        buffer.bind();
        buffer.upload(meshData);
        buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        buffer.close();
    }
}
