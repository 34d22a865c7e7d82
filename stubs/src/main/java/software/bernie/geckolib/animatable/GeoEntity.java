// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoEntity: only what Skyfront uses.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
