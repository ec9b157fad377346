package com.cybero.entity.dragon;

import com.cybero.config.ServerConfig;
import com.cybero.registry.ModDamageTypes;
import com.cybero.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A firestorm: a drifting wind that pushes everything around it and sends
 * burning gust fronts across the ground, setting fire to what they cross.
 */
public class FirestormEntity extends Entity {

    /**
     * Ticks the storm has left to live, synced so clients can fade it. It defaults to 900, and
     * start() sets 600 to 1199.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(FirestormEntity.class, EntityDataSerializers.INT);
    /** Where the storm is heading, as a yaw angle. It wanders. */
    private static final EntityDataAccessor<Float> DATA_WIND =
            SynchedEntityData.defineId(FirestormEntity.class, EntityDataSerializers.FLOAT);
    /** The tick the latest gust front left; starts far in the past so no gust is active. */
    private static final EntityDataAccessor<Integer> DATA_GUST =
            SynchedEntityData.defineId(FirestormEntity.class, EntityDataSerializers.INT);

    /** How far its gusts reach from the eye. */
    public static final double RADIUS = 48.0;
    /** How fast the gust front travels. */
    private static final double GUST_SPEED = 1.0; // ~20 blocks/sec
    /** How wide the gust front is. */
    private static final double GUST_WIDTH = 60.0;
    /** Depth of the gust front, for hit detection. */
    private static final double GUST_DEPTH = 2.5;
    /** Damage a gust front deals. */
    private static final float GUST_DAMAGE = 4.0f;
    /** Steady wind force, switching direction slowly. */
    private static final double WIND_PUSH = 0.03;
    /** What a gust front shoves you. */
    private static final double GUST_PUSH = 0.7;

    /** Share of the sampled columns that must be burning to count as a huge fire. */
    private static final float HUGE_FIRE = 0.4f;
    /** Chance that a fire check goes on to look for a huge fire. */
    private static final float START_CHANCE = 0.08f;
    /** Nothing spawns within this of another storm's eye. */
    private static final double APART = 160.0;

    /** How long, in ticks (5 minutes), no storm forms near one that died out. */
    private static final long CALM_AFTER = 6000L;
    /**
     * Per dimension, spots where a storm died out, each stored as {x, z, tick until which no storm
     * may form}. It is static, so it is shared by all levels of that dimension key and is never
     * saved.
     */
    private static final Map<ResourceKey<Level>, List<long[]>> RECENT = new HashMap<>();

    /** Ticks until the next gust leaves the eye. */
    private int nextGust = 20;
    /** Entities the current gust has already burned. */
    private final Set<Integer> gustHit = new HashSet<>();

    /**
     * Public flag that this class never reads or writes itself.
     */
    public boolean gustHeard;

    /** Width of a gust front. */
    public static double gustWidth() {
        return GUST_WIDTH;
    }

    public FirestormEntity(EntityType<? extends FirestormEntity> type, Level level) {
        super(type, level);
        // The storm is a bodiless marker, so it skips collision and never falls.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, 900);
        builder.define(DATA_WIND, 0.0f);
        // -1000 keeps gustFront() NaN at spawn. The age is about 1000, well past the RADIUS * 2 =
        // 96 ticks a front lasts.
        builder.define(DATA_GUST, -1000);
    }

    /**
     * Bring a storm into being here. Refuses if another stands nearby.
     *
     * @return whether one formed
     */
    public static boolean start(ServerLevel level, Vec3 at) {
        // The config switch is checked here as well as in tryFromFire, so afterSupernova also
        // obeys it.
        if (!ServerConfig.DRAGON_FIRESTORMS.get()) {return false;}
        // One storm per area.
        if (!level.getEntitiesOfClass(FirestormEntity.class,
                new AABB(BlockPos.containing(at)).inflate(APART)).isEmpty()) {return false;}
        // A storm that died within APART of here less than CALM_AFTER ticks ago blocks a new one.
        if (calmedLately(level, at)) {return false;}

        // Nothing checks the result of create() for null before it is used.
        FirestormEntity storm = ModEntityTypes.FIRESTORM.get().create(level);
        storm.moveTo(at.x, at.y, at.z, 0f, 0f);
        // The life span is random in [600, 1199] ticks, about 30 to 60 seconds.
        storm.entityData.set(DATA_LIFE, 600 + level.getRandom().nextInt(600));
        storm.entityData.set(DATA_WIND, level.getRandom().nextFloat() * Mth.TWO_PI);
        level.addFreshEntity(storm);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT,
                SoundSource.AMBIENT, 6f, 0.30f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_AMBIENT,
                SoundSource.AMBIENT, 6f, 0.4f);
        return true;
    }

    /** One time in three, tries to start a storm here. */
    public static void afterSupernova(ServerLevel level, Vec3 at) {
        // Only about one call in three goes on to start().
        if (level.getRandom().nextInt(3) != 0) {return;}
        start(level, at);
    }

    /**
     * Now and then checks whether the fire at this spot is part of a huge
     * blaze, and if so starts a storm there.
     */
    public static void tryFromFire(ServerLevel level, BlockPos at) {
        if (!ServerConfig.DRAGON_FIRESTORMS.get()) {return;}
        // The roll comes before the costly grid scan, so only about 8% of calls pay for it.
        if (level.getRandom().nextFloat() > START_CHANCE) {return;}

        // Sample the surface on a grid around the fire and count the
        // columns that are actually burning.
        int burning = 0;
        int samples = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Grid of 21 x 21 = 441 columns, 3 blocks apart, out to 30 blocks either way.
        for (int dx = -30; dx <= 30; dx += 3) {
            for (int dz = -30; dz <= 30; dz += 3) {
                samples++;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.getX() + dx, at.getZ() + dz);
                // Fire sits on top of its support, so the block at the heightmap top is tested
                // first, then the one below it.
                if (level.getBlockState(p.set(at.getX() + dx, top, at.getZ() + dz))
                        .getBlock() instanceof BaseFireBlock) {
                    burning++;
                } else if (level.getBlockState(p.set(at.getX() + dx, top - 1,
                        at.getZ() + dz)).getBlock() instanceof BaseFireBlock) {
                    burning++;
                }
            }
        }
        // 441 * 0.4 = 176.4, so at least 177 of the sampled columns must be burning.
        if (burning < samples * HUGE_FIRE) {return;}

        start(level, Vec3.atBottomCenterOf(at));
    }

    private static boolean calmedLately(ServerLevel level, Vec3 at) {
        // Stale entries are pruned only when a storm dies, so an expired entry can still be read
        // here. The spot[2] > now test ignores it.
        List<long[]> memory = RECENT.getOrDefault(level.dimension(), List.of());
        long now = level.getGameTime();
        for (long[] spot : memory) {
            // Positions were stored cut to long, so this distance is off by under a block per
            // axis. Only x and z count; height is ignored.
            if (spot[2] > now && Math.hypot(spot[0] - at.x, spot[1] - at.z) < APART) {
                return true;
            }
        }
        return false;
    }

    public int getLife() {
        return entityData.get(DATA_LIFE);
    }

    /** The direction of the steady wind. */
    public Vec3 wind() {
        float yaw = entityData.get(DATA_WIND);
        // A unit vector in the XZ plane. A yaw of 0 points along +X.
        return new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    }

    /** 0..1: building over the first 60 ticks, fading over the last 100. */
    public float strength() {
        // Both ramps multiply. At tickCount 30 with 50 life left, the result is 0.5 * 0.5 = 0.25.
        return Mth.clamp(tickCount / 60f, 0f, 1f)
                * Mth.clamp(getLife() / 100f, 0f, 1f);
    }

    /**
     * Distance from the eye to the current gust front along the wind
     * direction, or NaN between gusts. The front starts upwind at the edge
     * and travels with the wind to the far edge.
     */
    public double gustFront(float partialTick) {
        // The age can be fractional for smooth rendering. The server passes 0.
        double age = tickCount + partialTick - entityData.get(DATA_GUST);
        double d = age * GUST_SPEED;
        // Far enough to clear the whole footprint: gone.
        return d < 0 || d > RADIUS * 2 ? Double.NaN : d - RADIUS;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {return;}

        // Life is counted down on the server only and synced to clients through DATA_LIFE.
        int life = getLife() - 1;
        entityData.set(DATA_LIFE, life);
        if (life <= 0) {
            // Remember where it died out so no storm forms here again for a while.
            RECENT.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
                    .add(new long[] {(long) getX(), (long) getZ(),
                            level.getGameTime() + CALM_AFTER});
            RECENT.get(level.dimension()).removeIf(r -> r[2] < level.getGameTime());
            discard();
            return;
        }

        // The wind drifts slowly.
        float wind = entityData.get(DATA_WIND) + (random.nextFloat() - 0.5f) * 0.03f;
        entityData.set(DATA_WIND, wind);
        Vec3 dir = wind();
        float strength = strength();

        // Once the last gust has passed, send a new one from the upwind edge.
        if (Double.isNaN(gustFront(0)) && --nextGust <= 0 && life > 100) {
            // The gust start tick is synced so clients can draw the same front through
            // gustFront().
            entityData.set(DATA_GUST, tickCount);
            nextGust = 40 + random.nextInt(60);
            // A fresh front may hit each entity again, once.
            gustHit.clear();
            Vec3 near = position().subtract(dir.scale(RADIUS));
            level.playSound(null, near.x, near.y + 2, near.z, SoundEvents.BLAZE_SHOOT,
                    SoundSource.AMBIENT, 5f, 0.35f);
        }

        double front = gustFront(0);
        boolean wantsGrief = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && ServerConfig.DRAGONS_BURN_BLOCKS.get();

        // The gust front sets the ground alight as it passes.
        if (!Double.isNaN(front) && wantsGrief) {
            // Perpendicular to the wind in XZ, to spread fire across the width of the front.
            Vec3 across = new Vec3(-dir.z, 0, dir.x);
            // Two tries at 50% give on average one fire spot per tick along the front.
            for (int i = 0; i < 2; i++) {
                if (random.nextFloat() < 0.5f) {
                    Vec3 spot = position().add(dir.scale(front))
                            .add(across.scale((random.nextDouble() - 0.5) * GUST_WIDTH));
                    // Spots are kept only inside the circle; corners of the wide front past RADIUS
                    // are dropped.
                    if (spot.distanceTo(position()) < RADIUS) {
                        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                Mth.floor(spot.x), Mth.floor(spot.z));
                        DragonFire.scorch(level, new Vec3(spot.x, ground, spot.z),
                                1.4, random, false);
                    }
                }
            }
        }

        // Everything in range drifts with the wind; the gust front burns and throws it.
        AABB box = new AABB(getX() - RADIUS, getY() - 24, getZ() - RADIUS,
                getX() + RADIUS, getY() + 40, getZ() + RADIUS);
        // The box is a square. The circular range is checked per entity below.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            return e.isAlive()
                    && !(e instanceof FireDragonEntity)
                    && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
        })) {
            Vec3 rel = e.position().subtract(position());
            // Position relative to the eye, along and across the wind.
            double along = rel.x * dir.x + rel.z * dir.z;
            double side = -rel.x * dir.z + rel.z * dir.x;
            // The radius test ignores height; the vertical limit comes from the box (-24 to +40).
            if (rel.x * rel.x + rel.z * rel.z > RADIUS * RADIUS) {continue;}

            // The steady push scales with strength(), so it ramps up at the start and fades out at
            // the end.
            Vec3 push = e.getDeltaMovement().add(dir.scale(WIND_PUSH * strength));
            if (!Double.isNaN(front) && Math.abs(along - front) < GUST_DEPTH
                    && Math.abs(side) < GUST_WIDTH * 0.5
                    && gustHit.add(e.getId())) {
                e.igniteForSeconds(6);
                e.hurt(damageSources().source(ModDamageTypes.DRAGON_FIRE), GUST_DAMAGE);
                push = push.add(dir.scale(GUST_PUSH)).add(0, 0.3, 0);
            }
            e.setDeltaMovement(push);
            // Forces the velocity change to be sent to clients, which players need to actually
            // move.
            e.hurtMarked = true;
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved, so a restart drops storms. RECENT is also lost on restart.
        return false; // a storm does not survive a restart
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Always rendered, however far away.
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
