// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.AbstractTexture: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

/** The GL name is a plain int handed out by {@link TextureUtil}; binding is a no-op. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            id = TextureUtil.generateTextureId();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            // The id is released at once on the calling thread, whereas the game defers the
            // release to the render thread when called off it.
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    @Override
    public void close() {
    }
}
