// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.PoseStack: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import net.minecraft.world.entity.Pose;

public class PoseStack {
    public static final class Pose {}
}
