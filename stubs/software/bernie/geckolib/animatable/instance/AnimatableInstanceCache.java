// Stand-in for GeckoLib's AnimatableInstanceCache: plain, only what the mod calls (see README).
package software.bernie.geckolib.animatable.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Holds an animatable's managers. The stand-in also keeps the log of triggered and stopped
 * animations (in order) so that tests can read what the server asked the clients to play.
 */
public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final List<TriggeredAnimation> triggered = Collections.synchronizedList(new ArrayList<>());

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public abstract <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId);

    public GeoAnimatable getAnimatable() {
        return this.animatable;
    }

    public void recordTrigger(long gameTime, @Nullable String controllerName, @Nullable String animName, boolean stop) {
        this.triggered.add(new TriggeredAnimation(gameTime, controllerName, animName, stop));
    }

    /** Every triggerAnim / stopTriggeredAnim call so far, oldest first. */
    public List<TriggeredAnimation> triggeredAnimations() {
        synchronized (this.triggered) {
            return List.copyOf(this.triggered);
        }
    }

    /** One triggerAnim (stop false) or stopTriggeredAnim (stop true) call; null names mean "any". */
    public record TriggeredAnimation(long gameTime, @Nullable String controller, @Nullable String animation, boolean stop) {
    }
}
