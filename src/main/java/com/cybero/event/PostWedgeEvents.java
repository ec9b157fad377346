package com.cybero.event;

import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.BuilderEntity;
import com.cybero.entity.village.GuardEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Frees villagers, guards, builders and knights that have got wedged on a <b>fence or wall post</b>. Every
 * {@value #EVERY} ticks each such mob is checked; it counts as wedged when:
 * <ul>
 *   <li>it stands on the ground, not riding and not sleeping;</li>
 *   <li>it is <b>narrower than one block</b>;</li>
 *   <li>the block under it is a fence or wall, and its feet are sunk more than 0.2 below the top of that
 *       block's collision shape.</li>
 * </ul>
 * Once it has been wedged for {@value #CHECKS} checks in a row, it is moved just past one edge of the post,
 * taking the smallest collision-free move, and its navigation is stopped.
 */
@EventBusSubscriber(modid = "sundered_realms")
public final class PostWedgeEvents {

    private PostWedgeEvents() {
    }

    /** Check the mobs this many ticks apart. */
    private static final int EVERY = 10;
    /** Consecutive wedged checks before the mob is moved, so a brush with a post is ignored. */
    private static final int CHECKS = 3;

    /** Consecutive wedged checks per mob; weak so a mob that gets unloaded/dies drops out on its own. */
    private static final Map<Mob, Integer> WEDGED = new WeakHashMap<>();

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) {
            return;
        }
        // Adding the entity id spreads mobs over the ten ticks; a mob is checked every 10 of its
        // own ticks.
        if ((mob.tickCount + mob.getId()) % EVERY != 0) {
            return; // throttle — offset by entity id, so the work spreads across ticks
        }
        // Only villagers, guards, builders and knights, narrower than a block, standing on the ground, not riding and not sleeping.
        if (!(mob instanceof AbstractVillager) && !(mob instanceof GuardEntity
                || mob instanceof BuilderEntity || mob instanceof AbstractKnight) || mob.getBbWidth() >= 1.0F
                || !mob.onGround() || mob.isPassenger() || mob.isSleeping()) {
            // Any mob that fails the filter loses its streak, so only uninterrupted wedged checks
            // count.
            WEDGED.remove(mob);
            return;
        }
        BlockPos post = wedgedOn(mob);
        if (post == null) { // not wedged on a post ⇒ start counting afresh
            WEDGED.remove(mob);
            return;
        }
        // Streak counts up from 1; with CHECKS = 3 the move happens on the third consecutive
        // check, about 30 ticks.
        int streak = WEDGED.merge(mob, 1, Integer::sum);
        // If no free move exists the streak stays, and the move is tried again on every later
        // check.
        if (streak >= CHECKS && stepOff(mob, post)) {
            WEDGED.remove(mob);
        }
    }

    /**
     * The post this mob is wedged on, else {@code null}: the block below its rounded feet height must be a
     * fence or wall, and its feet must be more than 0.2 below the top of that block's collision shape.
     */
    @Nullable
    private static BlockPos wedgedOn(Mob mob) {
        // Rounding the feet height picks the post's layer whether the mob sits slightly above or
        // below a block boundary.
        int feetY = Mth.floor(mob.getY() + 0.5);
        BlockPos post = BlockPos.containing(mob.getX(), feetY - 1, mob.getZ());
        BlockState state = mob.level().getBlockState(post);
        if (!state.is(BlockTags.FENCES) && !state.is(BlockTags.WALLS)) {
            return null;
        }
        double topY = post.getY() + state.getCollisionShape(mob.level(), post).max(Direction.Axis.Y);
        // Fence and wall collision tops are above one block, so a mob properly on top has feet
        // near topY and is skipped.
        if (mob.getY() >= topY - 0.2) {
            return null; // standing on top of the post, not sunk into it
        }
        return post;
    }

    /**
     * Moves the wedged mob just past one edge of its post. Returns whether a collision-free move was found.
     */
    private static boolean stepOff(Mob mob, BlockPos post) {
        // Offsets of the mob within the post's block column; a centred mob has ox = oz = 0.5.
        double ox = mob.getX() - post.getX();
        double oz = mob.getZ() - post.getZ();
        // Candidate moves just past the post block's -X, +X, -Z and +Z edges, smallest first; the first that
        // is free of collisions is taken.
        double[][] sides = { {-ox - 0.02, 0}, {1.02 - ox, 0}, {0, -oz - 0.02}, {0, 1.02 - oz} };
        // Sorted by move length so the shortest collision-free escape wins.
        Arrays.sort(sides, (a, b) -> Double.compare(Math.abs(a[0]) + Math.abs(a[1]), Math.abs(b[0]) + Math.abs(b[1])));
        for (double[] s : sides) {
            AABB nudged = mob.getBoundingBox().move(s[0], 0, s[1]);
            if (mob.level().noCollision(mob, nudged)) {
                mob.setPos(mob.getX() + s[0], mob.getY(), mob.getZ() + s[1]);
                // Stopping navigation keeps the old path from walking the mob straight back onto
                // the post.
                mob.getNavigation().stop();
                return true;
            }
        }
        return false;
    }
}
