// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.instance.AnimatableInstanceCache: only what Skyfront uses.
package software.bernie.geckolib.animatable.instance;

public abstract class AnimatableInstanceCache {
}
