// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: only what Skyfront uses.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    public static enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }
}
