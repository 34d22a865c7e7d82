// Stand-in for Minecraft 1.21.1's net.minecraft.client.Screenshot: only what Skyfront uses.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** The target's size; no GL here, so the pixels read back are blank. */
    public static NativeImage takeScreenshot(RenderTarget framebuffer) {
        return new NativeImage(framebuffer.width, framebuffer.height, false);
    }
}
