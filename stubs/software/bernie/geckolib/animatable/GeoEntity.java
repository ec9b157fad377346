// Stand-in for GeckoLib's GeoEntity: plain, only what the mod calls (see README).
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * An animated entity. Triggering or stopping an animation is recorded on the instance cache (what the
 * server would send to the clients) and applied to the entity's controller.
 */
public interface GeoEntity extends GeoAnimatable {
    /**
     * Unlike GeckoLib, which sends server calls to clients, this applies it on either side.
     */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        Entity entity = (Entity) this;
        AnimatableInstanceCache cache = this.getAnimatableInstanceCache();
        cache.recordTrigger(entity.level().getGameTime(), controllerName, animName, false);
        AnimatableManager<GeoEntity> manager = cache.getManagerForId(entity.getId());
        manager.tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        Entity entity = (Entity) this;
        AnimatableInstanceCache cache = this.getAnimatableInstanceCache();
        cache.recordTrigger(entity.level().getGameTime(), controllerName, animName, true);
        AnimatableManager<GeoEntity> manager = cache.getManagerForId(entity.getId());
        manager.stopTriggeredAnimation(controllerName, animName);
    }

    default double getTick(Object entity) {
        return ((Entity) entity).tickCount;
    }
}
