// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoItem: only what Skyfront uses.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
    /** GeckoLib's render tick: the client's running time in ticks. */
    @Override
    default double getTick(Object itemStack) {
        return System.nanoTime() / 1.0E9 * 20.0;
    }
}
