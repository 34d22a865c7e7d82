// Stand-in for GeckoLib 4's software.bernie.geckolib.animation.AnimationState: only what Skyfront uses.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
}
