// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoItem: only what Skyfront uses.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
