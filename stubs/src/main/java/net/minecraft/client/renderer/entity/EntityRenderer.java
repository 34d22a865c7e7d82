// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderer: only what Skyfront uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
}
