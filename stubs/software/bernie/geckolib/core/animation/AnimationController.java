// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationController (plain host stand-in, not the real class).
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.keyframe.event.CustomInstructionKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Picks which animation an animatable plays, from its state handler or a triggered animation,
 * and keeps the controller's clock.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected RawAnimation triggeredAnimation;
    protected int transitionLength;
    protected boolean shouldResetTick;
    protected double tickOffset;
    /**
     * No code here assigns this field, so getCurrentAnimation always returns null in this stub,
     * unlike GeckoLib, where it holds the queued animation being played.
     */
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected RawAnimation currentRawAnimation;
    protected State animationState = State.STOPPED;
    protected Function<T, Double> animationSpeedModifier = animatable -> 1.0;
    /**
     * The handler is stored but never called in this stub, whereas GeckoLib fires it on custom
     * instruction keyframes.
     */
    protected CustomKeyframeHandler<T> customKeyframeHandler;
    protected boolean needsAnimationReload;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() { return name; }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        return setAnimationSpeedHandler(animatable -> speed);
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedHandler) {
        this.animationSpeedModifier = speedHandler;
        return this;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        this.triggerableAnimations.put(animName, animation);
        return this;
    }

    public AnimationController<T> setCustomInstructionKeyframeHandler(CustomKeyframeHandler<T> handler) {
        this.customKeyframeHandler = handler;
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        this.triggeredAnimation = anim;
        if (animationState == State.STOPPED) {
            animationState = State.TRANSITIONING;
            shouldResetTick = true;
        }
        return true;
    }

    public void stopTriggeredAnimation(String animName) {
        if (triggeredAnimation != null && (animName == null || triggeredAnimation.equals(triggerableAnimations.get(animName)))) {
            triggeredAnimation = null;
            needsAnimationReload = true;
        }
    }

    public void forceAnimationReset() { this.needsAnimationReload = true; }

    public void stop() { this.animationState = State.STOPPED; }

    public State getAnimationState() { return animationState; }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() { return currentAnimation; }

    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }

    /** Switches to a new animation (or restarts the same one after a reset), starting the transition to it. */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        // Unlike GeckoLib, this stub builds no animation queue from a model before switching, so
        // the switch always happens and never falls back to stop().
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.shouldResetTick = true;
            this.animationState = State.TRANSITIONING;
            this.needsAnimationReload = false;
        }
    }

    /** Runs the state handler (or the triggered animation) for this frame and returns the controller's own tick. */
    public double process(AnimationState<T> state, double tick) {
        state.withController(this);
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
        } else if (stateHandler.handle(state) == PlayState.STOP) {
            stop();
            return 0.0;
        }
        double adjusted = adjustTick(tick);
        if (animationState == State.TRANSITIONING && adjusted >= transitionLength) {
            animationState = State.RUNNING;
            shouldResetTick = true;
        }
        return adjusted;
    }

    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            if (getAnimationState() != State.STOPPED) this.tickOffset = tick;
            shouldResetTick = false;
            return 0.0;
        }
        return animationSpeedModifier.apply(animatable) * Math.max(tick - tickOffset, 0.0);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface CustomKeyframeHandler<A extends GeoAnimatable> {
        void handle(CustomInstructionKeyframeEvent<A> event);
    }

    public enum State {
        RUNNING, TRANSITIONING, PAUSED, STOPPED
    }
}
