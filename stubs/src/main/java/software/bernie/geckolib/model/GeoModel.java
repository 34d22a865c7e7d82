// Stand-in for GeckoLib 4's software.bernie.geckolib.model.GeoModel: only what Skyfront uses.
package software.bernie.geckolib.model;

import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
}
