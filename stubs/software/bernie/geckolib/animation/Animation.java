// Stand-in for GeckoLib's Animation: plain, only what the mod calls (see README).
package software.bernie.geckolib.animation;

/** Only the loop kinds of a raw animation's stages: the animation files (keyframes) are not read. */
public final class Animation {
    private Animation() {
    }

    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
