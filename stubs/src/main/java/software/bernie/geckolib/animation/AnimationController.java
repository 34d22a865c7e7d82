// Stand-in for GeckoLib 4's software.bernie.geckolib.animation.AnimationController: only what Skyfront uses.
package software.bernie.geckolib.animation;

import javax.annotation.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** Keeps the requested animation and runs its handler when the animatable is rendered (no keyframes here). */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    @Nullable
    protected RawAnimation currentRawAnimation;
    protected State animationState = State.STOPPED;
    protected boolean needsAnimationReload;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        // Here any new or reloaded request goes straight to TRANSITIONING, while GeckoLib does so
        // only once the stages resolve to animations of a loaded model, and otherwise stops the
        // controller.
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
            currentRawAnimation = rawAnimation;
            animationState = State.TRANSITIONING;
            needsAnimationReload = false;
        }
    }

    public void stop() {
        animationState = State.STOPPED;
    }

    /** Runs the handler for this render pass, as GeckoLib does before sampling the keyframes. */
    public void process(AnimationState<T> state) {
        state.withController(this);
        if (stateHandler.handle(state) == PlayState.STOP) {
            stop();
        } else if (animationState == State.TRANSITIONING) {
            animationState = State.RUNNING;
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING, TRANSITIONING, STOPPED
    }
}
