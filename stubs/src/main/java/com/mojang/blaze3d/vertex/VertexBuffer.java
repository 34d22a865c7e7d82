// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexBuffer: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Keeps what was uploaded (format, mode, counts); drawing is a no-op without a GL context. */
public class VertexBuffer implements AutoCloseable {
    @Nullable
    private static VertexBuffer bound;
    private final Usage usage;
    private int vertexBufferId;
    @Nullable
    private VertexFormat format;
    @Nullable
    private VertexFormat.Mode mode;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        this.vertexBufferId = GlStateManager._glGenBuffers();
    }

    /**
     * Only the format and mode are recorded; Minecraft also sends the vertex and index bytes to
     * the GPU and keeps the index count.
     */
    public void upload(MeshData meshData) {
        try (meshData) {
            if (isInvalid()) {
                return;
            }
            MeshData.DrawState state = meshData.drawState();
            this.format = state.format();
            this.mode = state.mode();
        }
    }

    /**
     * Only records this buffer as bound; Minecraft also binds its GL vertex array.
     */
    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /**
     * Empty in this stub; Minecraft issues the indexed GL draw call here.
     */
    public void draw() {
    }

    public void drawWithShader(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, @Nullable ShaderInstance shader) {
        if (shader != null) {
            shader.setDefaultUniforms(mode != null ? mode : VertexFormat.Mode.QUADS, modelViewMatrix, projectionMatrix, null);
            shader.apply();
            draw();
            shader.clear();
        }
    }

    public boolean isInvalid() {
        return vertexBufferId == -1;
    }

    @Override
    public void close() {
        if (vertexBufferId != -1) {
            GlStateManager._glDeleteBuffers(vertexBufferId);
            vertexBufferId = -1;
        }
        if (bound == this) {
            bound = null;
        }
    }

    public static enum Usage { STATIC, DYNAMIC }
}
