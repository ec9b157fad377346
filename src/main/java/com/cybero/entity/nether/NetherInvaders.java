package com.cybero.entity.nether;

import com.cybero.entity.village.AbstractKnight;
import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.VillageSide;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;

/**
 * Shared rules for the whole nether raid side: who belongs to it, who are
 * allies, and how piglins pick their targets.
 */
public final class NetherInvaders {

    /** Tag placed on every mob that arrives as part of a raid. */
    public static final String INVADER_TAG = "sundered_realms.invader";
    /** Tag for piglins given the fire-starting job. */
    public static final String FIRE_STARTER_TAG = "sundered_realms.fire_starter";
    /** Tag for piglins given the thieving job. */
    public static final String THIEF_TAG = "sundered_realms.thief";
    /** Tag for the banner bearer. */
    public static final String BANNER_BEARER_TAG = "sundered_realms.banner_bearer";

    private NetherInvaders() {}

    /** The mob's memory of this type, or empty if its brain doesn't register that memory. */
    public static <U> Optional<U> memory(LivingEntity mob, MemoryModuleType<U> type) {
        Brain<?> brain = mob.getBrain();
        // Reading a memory the brain never registered would throw, so the check comes first.
        return brain.checkMemory(type, MemoryStatus.REGISTERED) ? brain.getMemory(type) : Optional.empty();
    }

    private static final TargetingConditions PREY = TargetingConditions.forCombat()
            .range(16)
            .selector(VillageSide::isDefender);

    /** Nether mobs the invaders count as their own side. */
    public static boolean isAlly(LivingEntity entity) {
        // This covers all piglins and hoglins, raid or not, and so keeps the axe from hitting them
        // in canHitEntity.
        return entity instanceof AbstractPiglin
                || entity instanceof Hoglin
                || entity instanceof PiglinWarlordEntity
                || entity instanceof PiglinBerserkerEntity
                || entity instanceof PiglinChieftainEntity;
    }

    /** Stamp a mob as a raid invader. */
    public static void markInvader(Entity entity) {
        entity.addTag(INVADER_TAG);
    }

    /** Every mob that belongs to the nether side of a siege, by type or by tag. */
    public static boolean isInvaderSide(Entity entity) {
        // Custom raid types count by class; plain piglins count only if tagged by markInvader.
        return entity instanceof PiglinWarlordEntity
                || entity instanceof PiglinBerserkerEntity
                || entity instanceof PiglinChieftainEntity
                || entity instanceof HoglinRiderEntity
                || entity.getTags().contains(INVADER_TAG);
    }

    /** Whether the mob has a fire-starting or thieving job. */
    public static boolean hasJob(Entity entity) {
        return entity.getTags().contains(FIRE_STARTER_TAG)
                || entity.getTags().contains(THIEF_TAG);
    }

    /** Points the piglin at the nearest village defender. */
    public static void huntVillagers(AbstractPiglin piglin) {
        hunt(piglin, PREY, 16);
    }

    /** Points the piglin at the nearest guard or knight. */
    public static void huntFighters(AbstractPiglin piglin) {
        hunt(piglin, FIGHTERS, 12);
    }

    /**
     * FIGHTERS is static and set in textual order, after PREY but before any call to hunt.
     */
    private static final TargetingConditions FIGHTERS = TargetingConditions.forCombat()
            .range(12)
            .selector(e -> e instanceof GuardEntity || e instanceof AbstractKnight);

    /** Search range for a new target when the piglin is already fighting. */
    private static final double SWITCH_RANGE = 8;

    private static void hunt(AbstractPiglin piglin, TargetingConditions prey, double range) {
        if (piglin.isBaby()) {return;}
        Brain<?> brain = piglin.getBrain();

        LivingEntity current = memory(piglin, MemoryModuleType.ATTACK_TARGET).orElse(null);
        // 64 is 8 squared: the piglin keeps a target within 8 blocks while it can see it.
        if (current != null && current.isAlive()
                && piglin.getSensing().hasLineOfSight(current)
                && piglin.distanceToSqr(current) < 64) {
            return; // keep the current target while it is close and in sight
        }
        // A piglin already fighting looks for a new target only within SWITCH_RANGE.
        boolean engaged = current != null || brain.hasMemoryValue(MemoryModuleType.ANGRY_AT);
        double reach = engaged ? SWITCH_RANGE : range;

        LivingEntity found = piglin.level().getNearestEntity(LivingEntity.class,
                prey, piglin, piglin.getX(), piglin.getEyeY(), piglin.getZ(),
                piglin.getBoundingBox().inflate(reach, 4, reach));
        // The box search is square, so the squared distance test brings it back to a true radius.
        if (found == null || found == current || piglin.distanceToSqr(found) > reach * reach) {return;}

        // Only ANGRY_AT is set, for 600 ticks. The piglin's own brain turns that anger into a new
        // attack target.
        brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        brain.setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, found.getUUID(), 600);
    }
}
