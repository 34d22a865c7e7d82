/*
 * Mirrors the item model for the placed drone entity: geometry and texture come from the entity's
 * airframe model name, and the animation file is shared.
 */
package dev.weltedor.skyfront.client.model;

import dev.weltedor.skyfront.entity.ShahedEntity;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

@OnlyIn(Dist.CLIENT)
public class ShahedModel extends GeoModel<ShahedEntity> {
    @Override
    public ResourceLocation getModelResource(ShahedEntity entity) {
        // The path is built again on every call, so changing the airframe changes the model at
        // once.
        return ResourceLocation.fromNamespaceAndPath("skyfront", "geo/" + entity.airframe().model + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShahedEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("skyfront", "textures/entity/" + entity.airframe().model + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShahedEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("skyfront", "animations/shahed.animation.json");
    }
}
