// Stand-in for Minecraft's ProjectileUtil: plain, only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private static final float DEFAULT_ENTITY_HIT_RESULT_MARGIN = 0.3F;

    private ProjectileUtil() {}

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        return getHitResultOnMoveVector(projectile, filter, ClipContext.Block.COLLIDER);
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter, ClipContext.Block clipType) {
        Vec3 motion = projectile.getDeltaMovement();
        return getHitResult(projectile.position(), projectile, filter, motion, projectile.level(), DEFAULT_ENTITY_HIT_RESULT_MARGIN, clipType);
    }

    // The block hit along the move, replaced by the nearest entity hit before it.
    private static HitResult getHitResult(Vec3 pos, Entity projectile, Predicate<Entity> filter, Vec3 motion, Level level, float margin, ClipContext.Block clipType) {
        Vec3 end = pos.add(motion);
        HitResult hit = level.clip(new ClipContext(pos, end, clipType, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        HitResult entityHit = getEntityHitResult(level, projectile, pos, end,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, margin);
        if (entityHit != null) hit = entityHit;
        return hit;
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, box, filter, DEFAULT_ENTITY_HIT_RESULT_MARGIN);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity bestEntity = null;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            AABB target = entity.getBoundingBox().inflate((double) margin);
            Optional<Vec3> clip = target.clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    bestEntity = entity;
                    best = d;
                }
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity);
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity shooter, Predicate<Item> weapon) {
        return weapon.test(shooter.getMainHandItem().getItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrowStack, float velocity, ItemStack weapon) {
        // Any ammo, spectral or tipped included, becomes a plain Arrow here, and an empty stack is
        // swapped for one arrow; the game instead asks the ammo's own ArrowItem to create the
        // arrow, falling back to the standard arrow item.
        Arrow arrow = new Arrow(shooter.level(), shooter, arrowStack.isEmpty() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : arrowStack.copyWithCount(1), weapon);
        arrow.setBaseDamageFromMob(velocity);
        return arrow;
    }

    public static void rotateTowardsMovement(Entity projectile, float rotationSpeed) {
        Vec3 m = projectile.getDeltaMovement();
        if (m.lengthSqr() != 0.0) {
            double horizontal = m.horizontalDistance();
            float yRot = (float) (Math.atan2(m.z, m.x) * 180.0F / (float) Math.PI) + 90.0F;
            float xRot = (float) (Math.atan2(horizontal, m.y) * 180.0F / (float) Math.PI) - 90.0F;
            while (xRot - projectile.xRotO < -180.0F) projectile.xRotO -= 360.0F;
            while (xRot - projectile.xRotO >= 180.0F) projectile.xRotO += 360.0F;
            while (yRot - projectile.yRotO < -180.0F) projectile.yRotO -= 360.0F;
            while (yRot - projectile.yRotO >= 180.0F) projectile.yRotO += 360.0F;
            projectile.setXRot(projectile.xRotO + (xRot - projectile.xRotO) * rotationSpeed);
            projectile.setYRot(projectile.yRotO + (yRot - projectile.yRotO) * rotationSpeed);
        }
    }
}
