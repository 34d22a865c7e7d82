// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferBuilder: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
}
