// Stand-in for GeckoLib's AnimationController: plain, only what the mod calls (see README).
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Picks what one part of an animatable plays: a triggered animation while one is set, otherwise
 * what its state handler asks for. Keyframes are not played (the animation files are not read).
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected int transitionLength;
    protected double animationSpeed = 1.0;
    @Nullable
    protected RawAnimation currentRawAnimation;
    @Nullable
    protected RawAnimation triggeredAnimation;
    @Nullable
    protected String triggeredAnimationName;
    protected State animationState = State.STOPPED;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return this.name;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public int getTransitionLength() {
        return this.transitionLength;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        this.triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts the triggerable animation of that name; false if the controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = this.triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        this.triggeredAnimation = animation;
        this.triggeredAnimationName = animName;
        this.startAnimation(animation);
        return true;
    }

    public void stopTriggeredAnimation() {
        if (this.triggeredAnimation == null) {
            return;
        }
        if (this.currentRawAnimation == this.triggeredAnimation) {
            this.currentRawAnimation = null;
            this.animationState = State.STOPPED;
        }
        this.triggeredAnimation = null;
        this.triggeredAnimationName = null;
    }

    public boolean isPlayingTriggeredAnimation() {
        return this.triggeredAnimation != null;
    }

    @Nullable
    public RawAnimation getTriggeredAnimation() {
        return this.triggeredAnimation;
    }

    @Nullable
    public String getTriggeredAnimationName() {
        return this.triggeredAnimationName;
    }

    /** Asks for an animation; a different one than the current starts (through a transition if set). */
    public void setAnimation(@Nullable RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            this.stop();
            return;
        }
        if (!animation.equals(this.currentRawAnimation) || this.animationState == State.STOPPED) {
            this.startAnimation(animation);
        }
    }

    private void startAnimation(RawAnimation animation) {
        this.currentRawAnimation = animation;
        this.animationState = this.transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
    }

    @Nullable
    public RawAnimation getCurrentRawAnimation() {
        return this.currentRawAnimation;
    }

    public boolean isPlayingAnimation(RawAnimation animation) {
        return animation.equals(this.currentRawAnimation);
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    public double getAnimationSpeed() {
        return this.animationSpeed;
    }

    public State getAnimationState() {
        return this.animationState;
    }

    public void stop() {
        this.animationState = State.STOPPED;
    }

    /**
     * One animation pass for this controller: a triggered animation keeps playing; otherwise the
     * state handler decides, and STOP stops the controller.
     */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        // A triggered animation plays until stopped here; in GeckoLib it ends when it finishes and
        // the state handler takes over.
        if (this.triggeredAnimation != null) {
            if (this.currentRawAnimation != this.triggeredAnimation) {
                this.startAnimation(this.triggeredAnimation);
            }
            return PlayState.CONTINUE;
        }
        PlayState result = this.stateHandler.handle(state);
        if (result == PlayState.STOP) {
            this.stop();
        } else if (this.animationState == State.TRANSITIONING) {
            // Here a transition ends on the next pass; GeckoLib's lasts transitionLength ticks.
            this.animationState = State.RUNNING;
        }
        return result;
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
