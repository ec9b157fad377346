/*
 * Handles prisoners and fleeing villagers. Breaking iron bars or a chain that a nearby prisoner
 * holds angers the guards around it. Pillagers flagged as freed get a melee goal whenever they
 * join a level. flee sends a villager away from its village's center, storing an origin and a
 * deadline in the villager's persistent data. onTick reads that data every 40 ticks, and runOn
 * turns it into a fresh walk target until the villager is far enough away or time runs out.
 */
package com.cybero.event;

import com.cybero.entity.village.GuardEntity;
import com.cybero.entity.village.PrisonerEntity;
import com.cybero.world.village.VillageGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "sundered_realms")
public final class JailEvents {
    /**
     * Boolean persistent-data key marking a freed pillager; onJoin reads it.
     */
    public static final String FREED = "sundered_realms:freed";
    /**
     * Key for the flee origin, stored as a packed BlockPos long; onTick treats a villager as
     * fleeing only while this key is present.
     */
    private static final String FLEE_FROM = "sundered_realms:flee_from";
    private static final String FLEE_UNTIL = "sundered_realms:flee_until";
    private static final double WITNESS_RANGE = 24.0;
    /**
     * Horizontal distance in blocks from the origin at which fleeing ends.
     */
    private static final double FLEE_DISTANCE = 90.0;
    /**
     * 20 ticks per second times 300 seconds gives at most 6000 ticks of fleeing.
     */
    private static final long FLEE_TICKS = 20L * 300L;

    private JailEvents() {}

    // breaking bars or chains that hold a prisoner angers nearby guards
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockState state = event.getState();
        // && binds tighter than ||, so the handler returns for any block other than bars or chain,
        // or when not on the server.
        if (!state.is(Blocks.IRON_BARS) && !state.is(Blocks.CHAIN)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();
        // The break only counts if a prisoner within 3 blocks reports holding this exact position.
        if (level.getEntitiesOfClass(PrisonerEntity.class,
                new AABB(pos).inflate(3.0), p -> p.holds(pos)).isEmpty()) return;
        // Every living guard within 24 blocks of the block is angered at the breaker.
        for (GuardEntity guard : level.getEntitiesOfClass(GuardEntity.class,
                new AABB(pos).inflate(WITNESS_RANGE), LivingEntity::isAlive)) {
            guard.angerAt(player);
        }
    }

    // freed pillagers get their melee goal back when they are loaded again
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The flag is kept in persistent data, but goals added at runtime are not saved, so the
        // melee goal is put back each time the pillager joins.
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof Pillager pillager
                && pillager.getPersistentData().getBoolean(FREED)) {
            giveFists(pillager);
        }
    }

    public static void giveFists(Pillager pillager) {
        // Adds the melee goal at priority 2 only when no MeleeAttackGoal is present, so repeated
        // calls never stack duplicates.
        if (pillager.goalSelector.getAvailableGoals().stream()
                .noneMatch(g -> g.getGoal() instanceof MeleeAttackGoal)) {
            pillager.goalSelector.addGoal(2, new MeleeAttackGoal(pillager, 1.0, false));
        }
    }

    // sends the villager running away from the center of its village for a while
    public static void flee(ServerLevel level, Villager villager) {
        StructureStart town = level.structureManager().getStructureWithPieceAt(
                villager.blockPosition(), VillageGuards.OUR_VILLAGES);
        // Outside any structure matched by OUR_VILLAGES the start is invalid, so the villager's
        // own position becomes the origin, and runOn then falls back to the id-based direction.
        BlockPos from = town.isValid() ? town.getBoundingBox().getCenter() : villager.blockPosition();
        villager.getPersistentData().putLong(FLEE_FROM, from.asLong());
        // The deadline is absolute game time, so it still holds after the villager is saved and
        // reloaded.
        villager.getPersistentData().putLong(FLEE_UNTIL, level.getGameTime() + FLEE_TICKS);
        // The first walk target is set at once instead of waiting for onTick.
        runOn(level, villager, from);
    }

    // keeps renewing the walk target until the villager is far enough away or time is up
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Runs on ticks 7, 47, 87 and so on of each villager's life; only villagers holding a flee
        // origin go on.
        if (event.getEntity() instanceof Villager villager
                && villager.tickCount % 40 == 7
                && villager.level() instanceof ServerLevel level
                && villager.getPersistentData().contains(FLEE_FROM)) {
            BlockPos from = BlockPos.of(villager.getPersistentData().getLong(FLEE_FROM));
            double dx = villager.getX() - from.getX();
            double dz = villager.getZ() - from.getZ();
            // Squared distances are compared, so the villager stops once more than FLEE_DISTANCE
            // blocks out horizontally.
            if (dx * dx + dz * dz > FLEE_DISTANCE * FLEE_DISTANCE
                    || level.getGameTime() > villager.getPersistentData().getLong(FLEE_UNTIL)) {
                // Both keys are cleared together, which ends fleeing; any walk target already set
                // is left as it is.
                villager.getPersistentData().remove(FLEE_FROM);
                villager.getPersistentData().remove(FLEE_UNTIL);
                return;
            }
            // Otherwise the target is renewed from the villager's current position, which moves it
            // another 24 blocks outward.
            runOn(level, villager, from);
        }
    }

    private static void runOn(ServerLevel level, Villager villager, BlockPos from) {
        // Height is ignored, so the direction is purely horizontal.
        Vec3 away = new Vec3(villager.getX() - from.getX(), 0, villager.getZ() - from.getZ());
        // Within 2 blocks of the origin the offset is tiny or zero, and a zero vector would
        // normalize to no direction at all.
        if (away.lengthSqr() < 4) {
            // too close to the center, pick a stable direction off his id
            float yaw = (villager.getUUID().getLeastSignificantBits() & 0xFFFF) / 65536f * 360f;
            away = Vec3.directionFromRotation(0, yaw);
        }
        // The target lies 24 blocks beyond the villager along the away direction.
        Vec3 to = villager.position().add(away.normalize().scale(24.0));
        // The surface height of the target column is used, ignoring leaves, so the target sits on
        // the top solid block.
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(to));
        // Speed modifier 0.6, with the target counted as reached within 2 blocks.
        villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(ground, 0.6f, 2));
    }
}
