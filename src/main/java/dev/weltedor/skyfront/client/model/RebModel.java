/*
 * Supplies the GeckoLib resources for the jammer: one fixed geometry file and one fixed animation
 * file, with a texture that switches between a powered and an unpowered skin. The entity renderer
 * and the item renderer both build their models from this class. The powered skin is picked here
 * only for a RebEntity whose isEnabled is true. The item renderer picks its skin itself from the
 * stack's REB_ENABLED component instead.
 */
package dev.weltedor.skyfront.client.model;

import dev.weltedor.skyfront.entity.RebEntity;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

@OnlyIn(Dist.CLIENT)
public class RebModel<T extends GeoAnimatable> extends GeoModel<T> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("skyfront", "geo/reb.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("skyfront", "textures/entity/reb.png");
    private static final ResourceLocation TEXTURE_OFF =
            ResourceLocation.fromNamespaceAndPath("skyfront", "textures/entity/reb_off.png");

    /** The jammer's skin for its powered state. */
    public static ResourceLocation texture(boolean powered) {
        // The static helper lets code without a RebEntity, such as the item renderer, choose the
        // same pair of skins.
        return powered ? TEXTURE : TEXTURE_OFF;
    }

    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("skyfront", "animations/reb.animation.json");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // Any animatable that is not a RebEntity, and any disabled one, gets the off skin.
        return texture(animatable instanceof RebEntity reb && reb.isEnabled());
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATION;
    }
}
