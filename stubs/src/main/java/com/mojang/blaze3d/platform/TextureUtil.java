// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.TextureUtil: only what Skyfront uses.
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
