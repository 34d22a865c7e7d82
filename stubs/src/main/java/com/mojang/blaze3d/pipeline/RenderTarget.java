// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.RenderTarget: only what Skyfront uses.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
}
