// Stand-in for GeckoLib's RawAnimation: plain, only what the mod calls (see README).
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A named sequence of animation stages, each played once, held on its last frame, or looped. */
public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return this.then(animationName, Animation.LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return this.then(animationName, Animation.LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return this.then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        this.animationList.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return this.animationList;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof RawAnimation raw && this.animationList.equals(raw.animationList));
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.animationList);
    }

    @Override
    public String toString() {
        return "RawAnimation{" + this.animationList + "}";
    }

    public record Stage(String animationName, Animation.LoopType loopType) {
    }
}
