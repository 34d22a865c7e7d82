// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.TextureTarget: only what Skyfront uses.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
}
