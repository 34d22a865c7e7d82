// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what Skyfront uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
}
