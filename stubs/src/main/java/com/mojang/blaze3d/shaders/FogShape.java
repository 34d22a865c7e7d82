// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.FogShape: only what Skyfront uses.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER;
}
