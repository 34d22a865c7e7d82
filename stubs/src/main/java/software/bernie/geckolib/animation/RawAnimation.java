// Stand-in for GeckoLib 4's software.bernie.geckolib.animation.RawAnimation: only what Skyfront uses.
package software.bernie.geckolib.animation;

public final class RawAnimation {
}
