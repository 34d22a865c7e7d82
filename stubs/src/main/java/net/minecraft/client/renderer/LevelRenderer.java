// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: only what Skyfront uses.
package net.minecraft.client.renderer;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class LevelRenderer implements ResourceManagerReloadListener, AutoCloseable {
}
