// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what Skyfront uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class EntityRenderDispatcher implements ResourceManagerReloadListener {
}
