// Stand-in for GeckoLib 4's software.bernie.geckolib.animation.RawAnimation: only what Skyfront uses.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** The ordered stages of an animation request (name and whether it loops). */
public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animationName) {
        animationList.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof RawAnimation raw && animationList.equals(raw.animationList);
    }

    @Override
    public int hashCode() {
        return animationList.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + animationList;
    }

    public record Stage(String animationName, boolean loop) {
    }
}
