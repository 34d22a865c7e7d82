// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoEntity: only what Skyfront uses.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).tickCount;
    }
}
