// Stand-in for GeckoLib 4's software.bernie.geckolib.animation.AnimatableManager: only what Skyfront uses.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** The controllers of one animatable instance, as its {@code registerControllers} added them. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers;

    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>(4));
        animatable.registerControllers(registrar);
        this.animationControllers = registrar.build();
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(List.of(controllers));
            return this;
        }

        @SuppressWarnings("unchecked")
        private <A extends GeoAnimatable> Map<String, AnimationController<A>> build() {
            Map<String, AnimationController<A>> map = new LinkedHashMap<>();
            for (AnimationController<? extends GeoAnimatable> controller : controllers) {
                map.put(controller.getName(), (AnimationController<A>) controller);
            }
            return map;
        }
    }
}
