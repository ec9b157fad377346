package com.cybero.entity.nether;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The Nether Rift: a ring of obsidian with a nether portal standing in it.
 * Server-side it plays the frame's sounds, client-side it sprays particles
 * built from the frame's blocks.
 * <p>
 * Lifecycle: WARNING -> BUILDING (the frame rises block by block)
 * -> IGNITING (flash) -> OPEN (swirling aperture) -> COLLAPSING (frame crumbles).
 */
public class NetherRiftEntity extends Entity {
    public enum State { WARNING, BUILDING, IGNITING, OPEN, COLLAPSING }

    /**
     * Two fixed sizes, nothing in between.
     */
    public enum Size {
        SMALL(4, 5),
        GREAT(6, 7);

        public final int width;
        /** Includes the bottom row and the top row. */
        public final int height;
        /** Build order (collapse runs in reverse): bottom row from the corners inward, up both posts, then the top row from the corners inward. */
        public final List<int[][]> steps;
        /** Frame blocks over all steps, as (x, y) in the rift plane. */
        public final int[][] blocks;
        /** Which {@link #steps} index each block above was placed at. */
        public final int[] blockStep;
        /** Ticks the BUILDING state lasts. */
        public final int buildTicks;
        /** Ticks the COLLAPSING state lasts before the entity is discarded. */
        public final int collapseTicks;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
            // For SMALL, half is 2 and the frame spans columns -2 to 1; for GREAT, half is 3 and
            // it spans -3 to 2, so the frame is one column heavier on the negative side.
            int half = width / 2;

            List<int[][]> s = new ArrayList<>();
            for (int i = 0; i < half; i++) {
                // Each step pairs mirrored blocks, so every step holds exactly two blocks and
                // blockStep can be i / 2.
                s.add(new int[][]{{-half + i, 0}, {half - 1 - i, 0}});
            }
            for (int y = 1; y < height - 1; y++) {
                s.add(new int[][]{{-half, y}, {half - 1, y}});
            }
            for (int i = 0; i < half; i++) {
                s.add(new int[][]{{-half + i, height - 1}, {half - 1 - i, height - 1}});
            }
            this.steps = List.copyOf(s);
            // Flattened in step order, so block 2k and block 2k + 1 both belong to step k.
            this.blocks = s.stream().flatMap(Arrays::stream).toArray(int[][]::new);
            this.blockStep = new int[blocks.length];
            for (int i = 0; i < blocks.length; i++) {
                blockStep[i] = i / 2; // two symmetric blocks per step
            }

            // SMALL has 2 + 3 + 2 = 7 steps, giving 7 * 18 + 6 = 132 ticks; GREAT has 3 + 5 + 3 =
            // 11 steps, giving 11 * 18 + 6 = 204 ticks. The extra POP_TICKS lets the last step
            // turn solid before IGNITING starts.
            this.buildTicks = steps.size() * STEP_TICKS + POP_TICKS;
            // GREAT gives 12 + 11 * 5 + 6 = 73 ticks and SMALL gives 12 + 7 * 5 + 6 = 53, so the
            // last block is gone before discard.
            this.collapseTicks = PORTAL_OUT_TICKS + steps.size() * CRUMBLE_STEP_TICKS + POP_TICKS;
        }

        /** Leftmost frame column. */
        public int minX() {
            return -width / 2;
        }

        /** Rightmost frame column. */
        public int maxX() {
            return width / 2 - 1;
        }

        /** Rows inside the frame, excluding the bottom and top rows. */
        public int openingRows() {
            return height - 2;
        }
    }

    private static final EntityDataAccessor<Integer> DATA_SIZE =
            SynchedEntityData.defineId(NetherRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(NetherRiftEntity.class, EntityDataSerializers.INT);

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is always refused, so the rift can only end through collapse().
        return false;
    }

    private static final EntityDataAccessor<Long> DATA_STATE_START =
            SynchedEntityData.defineId(NetherRiftEntity.class, EntityDataSerializers.LONG);

    public static final int WARNING_TICKS = 800;     // 40s of warning
    public static final int STEP_TICKS = 18;
    public static final int POP_TICKS = 6;
    public static final int IGNITE_TICKS = 20;
    public static final int PORTAL_OUT_TICKS = 12;
    public static final int CRUMBLE_STEP_TICKS = 5;

    /**
     * Collision parts, one per frame block of the largest size.
     */
    private final NetherRiftPart[] parts;

    public NetherRiftEntity(EntityType<? extends NetherRiftEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Sized for GREAT, the largest size, so a size change never needs new parts; with SMALL
        // the last 8 of the 22 parts sit idle at the core.
        this.parts = new NetherRiftPart[Size.GREAT.blocks.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new NetherRiftPart(this, i);
        }
        // Reserve a run of ids so that each part gets the core's id + index + 1.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        for (int i = 0; i < parts.length; i++) {
            // Must follow super.setId, because a client that assigns the core's id from the spawn
            // packet has to shift the parts with it.
            parts[i].setId(id + i + 1); // disjoint from every other entity, incl. our own core
        }
    }

    /** part i collides with frame block i while it stands; parts beyond the size have none. */
    private void placeParts() {
        Size size = getRiftSize();
        for (int i = 0; i < parts.length; i++) {
            // Idle parts are parked on the core so they carry no stale frame position.
            Vec3 pos = i < size.blocks.length
                    ? toWorld(size.blocks[i][0] + 0.5, size.blocks[i][1], 0.0)
                    : position();
            parts[i].setPos(pos.x, pos.y, pos.z);
        }
    }

    /** Whether the part at the given index is solid at the current animation step. */
    public boolean isPartSolid(int index) {
        Size size = getRiftSize();
        return index < size.blocks.length && isFrameBlockSolid(size.blockStep[index]);
    }

    public boolean isFrameBlockSolid(int step) {
        int age = (int) stateAge(0.0f);
        return switch (getState()) {
            case WARNING -> false;
            // A block turns solid POP_TICKS after its step starts, while isBlockShown shows it at
            // the step's first tick; the gap lets the dust play before collision begins.
            case BUILDING -> age >= step * STEP_TICKS + POP_TICKS;
            case IGNITING, OPEN -> true;
            // Collapse runs top step first. Step s stays solid while age < 12 + (n - 1 - s) * 5,
            // matching the tick at which tick() plays its break sound.
            case COLLAPSING -> age < PORTAL_OUT_TICKS + (getRiftSize().steps.size() - 1 - step) * CRUMBLE_STEP_TICKS;
        };
    }

    // ---- synced state -------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SIZE, Size.GREAT.ordinal());
        builder.define(DATA_STATE, State.WARNING.ordinal());
        builder.define(DATA_STATE_START, 0L);
    }

    public Size getRiftSize() {
        // The clamp keeps an out-of-range synced or saved ordinal from throwing; such a value maps
        // to the nearest end of the enum.
        return Size.values()[Mth.clamp(entityData.get(DATA_SIZE), 0, Size.values().length - 1)];
    }

    public void setRiftSize(Size size) {
        entityData.set(DATA_SIZE, size.ordinal());
    }

    public State getState() {
        return State.values()[Mth.clamp(entityData.get(DATA_STATE), 0, State.values().length - 1)];
    }

    /** Ticks spent in the current state, fractional, client-readable. */
    public float stateAge(float partialTick) {
        // DATA_STATE_START is synced alongside the state, so clients work out the same age from
        // their own game time with no per-tick packets.
        return level().getGameTime() - entityData.get(DATA_STATE_START) + partialTick;
    }

    public void setState(State state) {
        entityData.set(DATA_STATE, state.ordinal());
        // Restarts the state clock. Every threshold in tick() and on the client is measured from
        // this value.
        entityData.set(DATA_STATE_START, level().getGameTime());
    }

    public boolean isOpen() {
        return getState() == State.OPEN;
    }

    /** Starts the collapse, once, with a final pop. */
    public void collapse() {
        // Calling this again while collapsing is ignored, so the clock is not reset and the sound
        // does not repeat.
        if (getState() != State.COLLAPSING) {
            setState(State.COLLAPSING);
            playSound(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 2.0f, 0.7f);
        }
    }

    // ---- geometry -----------------------------------------------------------------

    /**
     * Floor of the opening, one block above the bottom row.
     */
    public Vec3 openingFloor() {
        return position().add(0.0, 1.0, 0.0);
    }

    /** Frame-plane coordinates -> world, following the entity's yaw. */
    public Vec3 toWorld(double x, double y, double z) {
        // Plane x runs along the yaw direction and plane z is the rift's thickness; y is not
        // rotated.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double cos = Mth.cos(yaw);
        double sin = Mth.sin(yaw);
        return new Vec3(
                getX() + x * cos - z * sin,
                getY() + y,
                getZ() + x * sin + z * cos
        );
    }

    /** Deterministic ~35% crying obsidian, decorative only. */
    public BlockState frameBlock(int x, int y) {
        // Seeded by the UUID and the position alone, so server and client, and every tick, pick
        // the same block with no synced data.
        long seed = getUUID().getLeastSignificantBits() ^ (x * 341_873_128_712L + y * 132_897_987_541L);
        return RandomSource.create(seed).nextInt(100) < 35
                ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                : Blocks.OBSIDIAN.defaultBlockState();
    }

    // ---- behaviour ----------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides, before the client return, so client collision matches the server.
        placeParts(); // parts stand exactly where their block stands

        if (level().isClientSide()) {
            clientEffects();
            return;
        }

        int age = (int) stateAge(0.0f);
        Size size = getRiftSize();
        List<int[][]> steps = size.steps;
        switch (getState()) {
            case WARNING -> {
                // Age 0 counts, so the sound plays on the first tick of the warning and then every
                // 3 seconds.
                if (age % 60 == 0) {
                    level().playSound(null, getX(), getY() + 3, getZ(),
                            SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
                }
                if (age >= WARNING_TICKS) setState(State.BUILDING);
            }
            case BUILDING -> {
                // The age / STEP_TICKS bound stops the index from running past the last step
                // during the POP_TICKS tail.
                if (age % STEP_TICKS == 0 && age / STEP_TICKS < steps.size()) {
                    // both blocks of the step at once
                    for (int[] b : steps.get(age / STEP_TICKS)) {
                        Vec3 p = toWorld(b[0] + 0.5, b[1] + 0.5, 0.0);
                        level().playSound(null, p.x, p.y, p.z, SoundEvents.STONE_PLACE,
                                SoundSource.BLOCKS, 1.2f, 0.6f + random.nextFloat() * 0.1f);
                    }
                }
                // The change happens on the same tick the age is checked, so the next state begins
                // at age 0.
                if (age >= size.buildTicks) {
                    setState(State.IGNITING);
                    level().playSound(null, getX(), getY() + 3, getZ(),
                            SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 2.0f, 0.8f);
                }
            }
            case IGNITING -> {
                if (age >= IGNITE_TICKS) setState(State.OPEN);
            }
            case OPEN -> {
                if (age % 80 == 0) {
                    level().playSound(null, getX(), getY() + 3, getZ(),
                            SoundEvents.PORTAL_AMBIENT, SoundSource.HOSTILE, 1.5f, 0.8f + random.nextFloat() * 0.2f);
                }
            }
            case COLLAPSING -> {
                int crumble = age - PORTAL_OUT_TICKS;
                // Nothing breaks during the first PORTAL_OUT_TICKS while the portal fades; step k
                // of the crumble removes steps.size() - 1 - k.
                if (crumble >= 0 && crumble % CRUMBLE_STEP_TICKS == 0 && crumble / CRUMBLE_STEP_TICKS < steps.size()) {
                    for (int[] b : steps.get(steps.size() - 1 - crumble / CRUMBLE_STEP_TICKS)) {
                        Vec3 p = toWorld(b[0] + 0.5, b[1] + 0.5, 0.0);
                        level().playSound(null, p.x, p.y, p.z, SoundEvents.STONE_BREAK,
                                SoundSource.BLOCKS, 1.2f, 0.7f + random.nextFloat() * 0.1f);
                    }
                }
                // The collapse is the only path to removal here; an OPEN rift stays until
                // collapse() is called.
                if (age >= size.collapseTicks) discard();
            }
        }
    }

    private void clientEffects() {
        Level level = level();
        int age = (int) stateAge(0.0f);
        State state = getState();
        Size size = getRiftSize();
        List<int[][]> steps = size.steps;
        Vec3 center = toWorld(0.0, size.height / 2.0, 0.0);

        if (state == State.WARNING) {
            // portal particles around the rift, growing stronger
            int burst = 1 + Math.min(8, age / 60);
            for (int i = 0; i < burst; i++) {
                double y = random.nextDouble() * (size.height - 1);
                level.addParticle(ParticleTypes.PORTAL,
                        center.x + random.nextGaussian() * 1.2, getY() + y, center.z + random.nextGaussian() * 1.2,
                        random.nextGaussian() * 0.3, -0.2, random.nextGaussian() * 0.3);
            }
            return;
        }

        if (state == State.BUILDING && age % STEP_TICKS == 0 && age / STEP_TICKS < steps.size()) {
            for (int[] b : steps.get(age / STEP_TICKS)) {
                blockDust(b[0], b[1], frameBlock(b[0], b[1]));
            }
        }
        if (state == State.COLLAPSING) {
            int crumble = age - PORTAL_OUT_TICKS;
            if (crumble >= 0 && crumble % CRUMBLE_STEP_TICKS == 0 && crumble / CRUMBLE_STEP_TICKS < steps.size()) {
                for (int[] b : steps.get(steps.size() - 1 - crumble / CRUMBLE_STEP_TICKS)) {
                    blockDust(b[0], b[1], frameBlock(b[0], b[1]));
                }
            }
            // Uses age 1 rather than 0, presumably so the client sees the new state start; a
            // skipped tick drops the burst.
            if (age == 1) {
                for (int i = 0; i < 60; i++) {
                    level.addParticle(ParticleTypes.REVERSE_PORTAL,
                            center.x + random.nextGaussian() * 0.8, center.y + random.nextGaussian() * 1.2, center.z + random.nextGaussian() * 0.8,
                            random.nextGaussian() * 0.1, random.nextGaussian() * 0.1, random.nextGaussian() * 0.1);
                }
            }
        }
        // This fires only if the client ticks at exactly age 0 of IGNITING.
        if (state == State.IGNITING && age == 0) {
            level.addParticle(ParticleTypes.FLASH, center.x, center.y, center.z, 0, 0, 0);
        }

        boolean portalShown = state == State.IGNITING || state == State.OPEN
                || (state == State.COLLAPSING && age < PORTAL_OUT_TICKS);
        if (portalShown) {
            for (int i = 0; i < 4; i++) { // nether portal opening, swirling inside the frame
                Vec3 p = toWorld(
                        size.minX() + 1 + random.nextDouble() * (size.width - 2), // interior columns only
                        1.0 + random.nextDouble() * size.openingRows(),
                        (random.nextDouble() - 0.5) * 0.4);
                level.addParticle(ParticleTypes.PORTAL, p.x, p.y, p.z,
                        (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5);
            }
        }

        // tears dripping from visible crying obsidian
        if (state != State.WARNING && random.nextInt(4) == 0) {
            int i = random.nextInt(size.blocks.length);
            int[] b = size.blocks[i];
            // Blocks that are not yet built, or have crumbled, never drip.
            if (frameBlock(b[0], b[1]).is(Blocks.CRYING_OBSIDIAN) && isBlockShown(size.blockStep[i], age)) {
                Vec3 p = toWorld(b[0] + random.nextDouble(), b[1] - 0.05, (random.nextDouble() - 0.5) * 0.9);
                level.addParticle(ParticleTypes.DRIPPING_OBSIDIAN_TEAR, p.x, p.y, p.z, 0, 0, 0);
            }
        }
    }

    /** Client-side visibility of a frame block at the current animation step. */
    private boolean isBlockShown(int step, int age) {
        return switch (getState()) {
            case WARNING -> false;
            case BUILDING -> age >= step * STEP_TICKS;
            case IGNITING, OPEN -> true;
            case COLLAPSING -> age < PORTAL_OUT_TICKS + (getRiftSize().steps.size() - 1 - step) * CRUMBLE_STEP_TICKS;
        };
    }

    private void blockDust(int x, int y, BlockState state) {
        Vec3 p = toWorld(x + 0.5, y + 0.5, 0.0);
        for (int i = 0; i < 12; i++) {
            level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    p.x + random.nextGaussian() * 0.35, p.y + random.nextGaussian() * 0.35, p.z + random.nextGaussian() * 0.35, 0, 0, 0);
        }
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
    public boolean canBeCollidedWith() {
        return false; // the parts are what others collide with
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true; // do not trigger the pressure plate we may be considered to stand in
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // the parts and the particles fill the whole plane; the 1x1 core would cull them
        return new AABB(getX() - 5, getY() - 1, getZ() - 5, getX() + 5, getY() + 8, getZ() + 5);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 160.0 * 160.0; // see it from far away
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Rifts saved without a size load as GREAT.
        setRiftSize(tag.contains("Size")
                ? Size.values()[Mth.clamp(tag.getInt("Size"), 0, Size.values().length - 1)]
                : Size.GREAT);
        State state = State.values()[Mth.clamp(tag.getInt("State"), 0, State.values().length - 1)];
        entityData.set(DATA_STATE, state.ordinal());
        // Only the elapsed age is stored, so progress carries over even when the level's game time
        // differs on load.
        entityData.set(DATA_STATE_START, level().getGameTime() - tag.getInt("StateAge"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Size", getRiftSize().ordinal());
        tag.putInt("State", getState().ordinal());
        // Fractions are dropped on save, which loses less than one tick.
        tag.putInt("StateAge", (int) stateAge(0.0f));
    }
}
