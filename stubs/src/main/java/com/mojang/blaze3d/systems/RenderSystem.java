// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem: only what Skyfront uses.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
