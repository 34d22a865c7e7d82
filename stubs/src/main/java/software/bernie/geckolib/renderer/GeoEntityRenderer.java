// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoEntityRenderer: only what Skyfront uses.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
}
