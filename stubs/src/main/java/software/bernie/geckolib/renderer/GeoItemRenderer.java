// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoItemRenderer: only what Skyfront uses.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class GeoItemRenderer<T extends net.minecraft.world.item.Item & GeoAnimatable> extends net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer {
}
