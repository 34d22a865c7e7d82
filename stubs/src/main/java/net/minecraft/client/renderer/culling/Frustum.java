// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.culling.Frustum: only what Skyfront uses.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
