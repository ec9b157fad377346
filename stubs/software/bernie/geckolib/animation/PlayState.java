// Stand-in for GeckoLib's PlayState: plain, only what the mod calls (see README).
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
