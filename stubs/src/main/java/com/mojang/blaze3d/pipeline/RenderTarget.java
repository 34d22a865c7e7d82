// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.RenderTarget: only what Skyfront uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

/** Sizes and GL names are plain ints; binding and clearing are no-ops without a GL context. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int filterMode;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        if (depthBufferId > -1) {
            TextureUtil.releaseTextureId(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            TextureUtil.releaseTextureId(colorTextureId);
            colorTextureId = -1;
        }
        if (frameBufferId > -1) {
            GlStateManager._glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        this.frameBufferId = GlStateManager.glGenFramebuffers();
        this.colorTextureId = TextureUtil.generateTextureId();
        if (useDepth) {
            this.depthBufferId = TextureUtil.generateTextureId();
        }
        setFilterMode(9728);
        clear(clearError);
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void clear(boolean clearError) {
        bindWrite(true);
        unbindWrite();
    }

    public int getColorTextureId() {
        return colorTextureId;
    }
}
