// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: only what Skyfront uses.
package net.minecraft.client.renderer;

public class GameRenderer implements AutoCloseable {
}
