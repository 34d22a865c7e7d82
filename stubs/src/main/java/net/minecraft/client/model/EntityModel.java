// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.EntityModel: only what Skyfront uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
}
