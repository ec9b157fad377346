// Stand-in for Minecraft's BehaviorUtils: plain helpers for the memory-driven vanilla mobs (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in has no vanilla behaviours or sensors. Piglins, hoglins and villagers instead run this plain
 * loop over their memories each server tick: anger (ANGRY_AT) becomes an ATTACK_TARGET, an attack target is
 * chased and hit in melee, a WALK_TARGET is walked to (CANT_REACH_WALK_TARGET_SINCE when no way leads there),
 * and an idle mob strolls now and then.
 */
public final class BehaviorUtils {
    /**
     * The game's BehaviorUtils holds other helpers and has no such loop; tickFighter and
     * tickWalker exist only in this stub.
     */
    private BehaviorUtils() {
    }

    /** Turns anger into an attack target and fights it in melee. */
    public static void tickFighter(PathfinderMob mob, ServerLevel level, State state) {
        Brain<?> brain = mob.getBrain();
        // Anger from being hurt, as piglins and hoglins strike back.
        LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && mob.tickCount - mob.getLastHurtByMobTimestamp() < 2
                && !(attacker instanceof Player player && player.isCreative())) {
            if (brain.checkMemory(MemoryModuleType.ANGRY_AT, MemoryStatus.REGISTERED)) {
                brain.setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, attacker.getUUID(), 600L);
            } else {
                brain.setMemory(MemoryModuleType.ATTACK_TARGET, attacker);
            }
        }
        Optional<UUID> angryAt = brain.checkMemory(MemoryModuleType.ANGRY_AT, MemoryStatus.REGISTERED)
                ? brain.getMemory(MemoryModuleType.ANGRY_AT) : Optional.empty();
        if (angryAt.isPresent() && !brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            Entity angry = level.getEntity(angryAt.get());
            if (angry instanceof LivingEntity living && living.isAlive()) {
                // As the game's piglins do, anger turns into an attack only within the follow range.
                if (withinFollowRange(mob, living)) brain.setMemory(MemoryModuleType.ATTACK_TARGET, living);
            } else if (angry == null || !angry.isAlive()) {
                brain.eraseMemory(MemoryModuleType.ANGRY_AT);
            }
        }
        if (state.attackCooldown > 0) state.attackCooldown--;
        if (!brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) return;
        LivingEntity target = brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target != null && !canKeepAttacking(mob, target)) {
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
            if (!target.isAlive() && angryAt.filter(target.getUUID()::equals).isPresent()) {
                brain.eraseMemory(MemoryModuleType.ANGRY_AT);
            }
            if (mob.getTarget() == target) mob.setTarget(null);
            target = null;
        }
        if (target == null) {
            if (mob.isAggressive()) mob.setAggressive(false);
            return;
        }
        if (mob.getTarget() != target) mob.setTarget(target);
        mob.setAggressive(true);
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (mob.isWithinMeleeAttackRange(target) && mob.getSensing().hasLineOfSight(target)) {
            if (state.attackCooldown <= 0) {
                mob.swing(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(target);
                // Every mob waits a fixed 20 ticks between hits here, whereas the game's melee
                // behaviour takes a cooldown set per mob.
                state.attackCooldown = 20;
            }
        } else if (mob.getNavigation().isDone() || level.getGameTime() - state.lastPathTime >= 10) {
            state.lastPathTime = level.getGameTime();
            mob.getNavigation().moveTo(target, 1.0);
        }
    }

    private static boolean canKeepAttacking(Mob mob, LivingEntity target) {
        if (!target.isAlive() || target.level() != mob.level()) return false;
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    private static boolean withinFollowRange(Mob mob, LivingEntity target) {
        AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        double reach = range != null ? range.getValue() : 16.0;
        return mob.distanceToSqr(target) <= reach * reach;
    }

    /** Walks toward WALK_TARGET when there is no attack target; strolls now and then when idle. */
    public static void tickWalker(PathfinderMob mob, ServerLevel level, State state) {
        Brain<?> brain = mob.getBrain();
        if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return;
        if (!brain.checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED)) return;
        Optional<WalkTarget> walk = brain.getMemory(MemoryModuleType.WALK_TARGET);
        if (walk.isPresent()) {
            WalkTarget target = walk.get();
            BlockPos pos = target.getTarget().currentBlockPosition();
            if (pos.distManhattan(mob.blockPosition()) <= target.getCloseEnoughDist()) {
                brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                mob.getNavigation().stop();
                state.walking = null;
                return;
            }
            // A mob in the air cannot plan yet (the navigation needs ground): it tries again when it lands.
            boolean canPlan = mob.onGround() || mob.isInWater() || mob.isInLava() || mob.isPassenger();
            if (canPlan && (target != state.walking || mob.getNavigation().isDone())) {
                state.walking = target;
                Path path = mob.getNavigation().createPath(pos, 0);
                boolean cantReach = path == null || !path.canReach();
                if (path != null) mob.getNavigation().moveTo(path, target.getSpeedModifier());
                if (cantReach) {
                    if (!brain.hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)) {
                        brain.setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, level.getGameTime());
                    }
                    if (path == null) {
                        brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                        state.walking = null;
                    }
                } else {
                    brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                }
            }
            return;
        }
        state.walking = null;
        if (mob.getNavigation().isDone() && mob.getRandom().nextInt(120) == 0) {
            Vec3 stroll = LandRandomPos.getPos(mob, 10, 7);
            if (stroll != null) mob.getNavigation().moveTo(stroll.x, stroll.y, stroll.z, state.strollSpeed);
        }
    }

    /** What a memory-driven mob remembers between ticks. */
    public static final class State {
        WalkTarget walking;
        int attackCooldown;
        long lastPathTime;
        final double strollSpeed;

        public State(double strollSpeed) {
            this.strollSpeed = strollSpeed;
        }
    }
}
