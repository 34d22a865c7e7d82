/*
 * Builds the drone item's geometry and texture paths from its airframe's model name, so each
 * airframe brings its own files. Every airframe shares one animation file.
 */
package dev.weltedor.skyfront.client.model;

import dev.weltedor.skyfront.item.ShahedItem;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

/** Geo model for the drone item, chosen by its airframe. */
@OnlyIn(Dist.CLIENT)
public class ShahedItemModel extends GeoModel<ShahedItem> {
    @Override
    public ResourceLocation getModelResource(ShahedItem item) {
        // For an airframe whose model is "abc", this resolves to skyfront:geo/abc.geo.json, and
        // the texture below resolves to skyfront:textures/entity/abc.png.
        return ResourceLocation.fromNamespaceAndPath("skyfront", "geo/" + item.airframe().model + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShahedItem item) {
        return ResourceLocation.fromNamespaceAndPath("skyfront", "textures/entity/" + item.airframe().model + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShahedItem item) {
        return ResourceLocation.fromNamespaceAndPath("skyfront", "animations/shahed.animation.json");
    }
}
