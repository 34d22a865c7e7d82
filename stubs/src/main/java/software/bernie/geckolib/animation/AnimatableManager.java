// Stand-in for GeckoLib 4's software.bernie.geckolib.animation.AnimatableManager: only what Skyfront uses.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public static final class ControllerRegistrar {}
}
