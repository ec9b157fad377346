/*
 * A pathfinding mob stands in for a jailed pillager, vindicator, piglin or villager, held either
 * in a cell walled by iron bars or chained to a post. Kind, current act, act start time, chain
 * post, scarf colours and villager data are synced entity data, so clients can render and animate
 * them. Cell, front direction and kingdom live only in fields on the entity. Each living server
 * tick plays chain sounds timed to the act and, every tenth tick, checks the cell. A broken chain
 * unchains the prisoner, and once unchained, a missing bar calls release, which converts it into a
 * normal mob of its kind.
 */
package com.cybero.entity.village;

import com.cybero.CybeRo;
import com.cybero.entity.ai.PrisonerActGoal;
import com.cybero.entity.ai.PrisonerLookGoal;
import com.cybero.entity.nether.NetherInvaders;
import com.cybero.event.JailEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class PrisonerEntity extends PathfinderMob implements VillagerDataHolder {
    /**
     * Ordinals travel as bytes in DATA_KIND, while save data uses the names, so reordering
     * constants changes synced meaning and renaming them makes old saves fall back to defaults.
     */
    public enum Kind { PILLAGER, VINDICATOR, PIGLIN, VILLAGER }
    /**
     * The ordinal is synced through DATA_ACT and the name is saved; loop is the cycle length in
     * seconds that rattle takes the act's elapsed time modulo.
     */
    public enum Act {
        WALK(0),
        SIT(7),
        HANDS(5),
        STAND(6),
        BARS(5),
        STRAIN(4),
        SLUMP(5);
        public final float loop;
        Act(float loop) {
            this.loop = loop;
        }
        /**
         * False only for HANDS and SLUMP; every other act, WALK included, returns true.
         */
        public boolean looks() {
            return this != HANDS && this != SLUMP;
        }
    }

    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.defineId(PrisonerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ACT = SynchedEntityData.defineId(PrisonerEntity.class, EntityDataSerializers.BYTE);
    /**
     * Game time, cast to int, at which the current act began; actSeconds measures from it.
     */
    private static final EntityDataAccessor<Integer> DATA_ACT_TIME = SynchedEntityData.defineId(PrisonerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_CHAIN =
            SynchedEntityData.defineId(PrisonerEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /**
     * Two dye ids packed into one int, main colour in the low byte and trim in the next; the
     * default RED (14) with YELLOW (4) trim packs as 14 | 4 << 8 = 1038.
     */
    private static final EntityDataAccessor<Integer> DATA_SCARF = SynchedEntityData.defineId(PrisonerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA =
            SynchedEntityData.defineId(PrisonerEntity.class, EntityDataSerializers.VILLAGER_DATA);

    /**
     * Centre block of the cell, or the chain post when chained; null until setCell runs. front
     * caches the barred side found by front() and is cleared whenever the cell changes.
     */
    @Nullable private BlockPos cell;
    @Nullable private Direction front;
    /**
     * Only used to tag a freed villager, and saved under "Kingdom".
     */
    @Nullable private String kingdom;

    // Animation display state, not saved.
    public int shownAct = -1;
    public float shownSince;
    @Nullable public float[] shownFrom;
    @Nullable public float[] shownLast;

    public PrisonerEntity(EntityType<? extends PrisonerEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps prisoners from despawning
        // when no player is near.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 8.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so staying afloat in water takes precedence over acting and looking.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PrisonerActGoal(this));
        goalSelector.addGoal(2, new PrisonerLookGoal(this));
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        // Replaces the default gradual body turning so the body snaps to the yaw each tick;
        // barsAhead reads yBodyRot to pick its facing.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // Body always faces the entity's own yaw.
                yBodyRot = getYRot();
            }
        };
    }

    @Override
    public int getMaxHeadYRot() {
        // The head may turn at most 60 degrees away from the body.
        return 60;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_KIND, (byte) Kind.PILLAGER.ordinal());
        // A fresh prisoner sits until its act goal picks something else.
        builder.define(DATA_ACT, (byte) Act.SIT.ordinal());
        builder.define(DATA_ACT_TIME, 0);
        builder.define(DATA_CHAIN, Optional.empty());
        builder.define(DATA_SCARF, DyeColor.RED.getId() | (DyeColor.YELLOW.getId() << 8));
        builder.define(DATA_VILLAGER_DATA, new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        // The villager type follows the biome at the spawn position, whatever the kind.
        setVillagerData(getVillagerData().setType(VillagerType.byBiome(level.getBiome(blockPosition()))));
        // Structure spawns keep the default PILLAGER kind and get no cell here; any other spawn
        // picks a random kind and is caged where it stands.
        if (spawnType != MobSpawnType.STRUCTURE) {
            setKind(Kind.values()[random.nextInt(Kind.values().length)]);
            setCell(blockPosition());
        }
        return data;
    }

    // --- Cell and chain -----------------------------------------------------

    public Kind kind() {
        // Indexes values() directly, so an out-of-range synced byte throws.
        return Kind.values()[entityData.get(DATA_KIND)];
    }

    public void setKind(Kind kind) {
        entityData.set(DATA_KIND, (byte) kind.ordinal());
    }

    /**
     * Resetting front forces front() to rescan around the new cell. Home radius is 1 block when
     * chained and 2 otherwise, so the chain must already be recorded before this call to get the
     * tighter radius.
     */
    public void setCell(BlockPos middle) {
        this.cell = middle.immutable();
        this.front = null;
        restrictTo(cell, chain().isPresent() ? 1 : 2);
    }

    @Nullable
    public BlockPos cell() {
        return cell;
    }

    public void chainTo(BlockPos post) {
        // The chain is set before setCell so the restriction uses radius 1.
        entityData.set(DATA_CHAIN, Optional.of(post.immutable()));
        setCell(post);
    }

    public Optional<BlockPos> chain() {
        return entityData.get(DATA_CHAIN);
    }

    /**
     * Lazily picks the side with the most iron bars in a 3-wide, 3-high wall two blocks from the
     * cell centre. Ties keep the earlier direction because the test is strict; if no bar is found,
     * null is returned and the scan repeats on the next call. Example: 9 bars to the north and 3
     * to the east gives NORTH.
     */
    @Nullable
    public Direction front() {
        if (front == null && cell != null) {
            int most = 0;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int bars = 0;
                for (int across = -1; across <= 1; across++) {
                    for (int up = 0; up <= 2; up++) {
                        BlockPos at = cell.relative(d, 2).relative(d.getClockWise(), across).above(up);
                        bars += level().getBlockState(at).is(Blocks.IRON_BARS) ? 1 : 0;
                    }
                }
                if (bars > most) {
                    most = bars;
                    front = d;
                }
            }
        }
        return front;
    }

    /** Per-kind offset used for the bars stance. */
    public double barsStand() {
        return switch (kind()) {
            case PIGLIN -> 0.6;
            case VILLAGER -> 0.48;
            default -> 0.56;
        };
    }

    /**
     * Distance to iron bars straight ahead at head height, or NaN if there are none within
     * reach or something solid is in the way first.
     */
    public double barsAhead(float partialTick) {
        // Walks forward in 0.2-block steps up to 8 steps (1.6 blocks) at head height, 1.5 above
        // the feet. The first iron bar found gives the signed distance from the entity to that
        // block's centre plane, positive when ahead. Example: facing south at z 10.3, the step at
        // z 11.1 hits bars in block 11, so the plane is 11.5 and the result 1.2. Facing north at z
        // 10.3 with bars in block 9 gives (9.5 - 10.3) * -1 = 0.8.
        Direction facing = Direction.fromYRot(yBodyRot);
        Vec3 at = getPosition(partialTick);
        Level level = level();
        for (int i = 1; i <= 8; i++) {
            BlockPos pos = BlockPos.containing(at.x + facing.getStepX() * i * 0.2,
                    at.y + 1.5,
                    at.z + facing.getStepZ() * i * 0.2);
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.IRON_BARS)) {
                double plane = facing.getAxis() == Direction.Axis.X ? pos.getX() + 0.5 : pos.getZ() + 0.5;
                double from = facing.getAxis() == Direction.Axis.X ? at.x : at.z;
                return (plane - from) * facing.getAxisDirection().getStep();
            }
            // Blocks with an empty collision shape, such as air, are looked through; anything
            // solid before the bars ends the search.
            if (!state.getCollisionShape(level, pos).isEmpty()) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    // --- Scarf and kingdom --------------------------------------------------

    public DyeColor scarfColor() {
        return DyeColor.byId(entityData.get(DATA_SCARF) & 0xFF);
    }

    public DyeColor scarfTrim() {
        return DyeColor.byId((entityData.get(DATA_SCARF) >> 8) & 0xFF);
    }

    public void setScarf(DyeColor main, DyeColor trim) {
        entityData.set(DATA_SCARF, main.getId() | (trim.getId() << 8));
    }

    public void setKingdom(@Nullable String kingdom) {
        this.kingdom = kingdom;
    }

    // --- Acts ---------------------------------------------------------------

    public Act act() {
        return Act.values()[entityData.get(DATA_ACT)];
    }

    public int actTime() {
        return entityData.get(DATA_ACT_TIME);
    }

    /**
     * Setting the act it already has leaves the start time alone, so an ongoing animation and
     * sound loop do not restart.
     */
    public void setAct(Act act) {
        if (act != act()) {
            entityData.set(DATA_ACT, (byte) act.ordinal());
            entityData.set(DATA_ACT_TIME, (int) level().getGameTime());
        }
    }

    /** Acts this prisoner can cycle through; chained ones strain, slump or sit. */
    public List<Act> acts() {
        // A chain overrides the kind's own act list.
        if (chain().isPresent()) {
            return List.of(Act.STRAIN, Act.SLUMP, Act.SIT);
        }
        return switch (kind()) {
            case PIGLIN -> List.of(Act.SIT, Act.BARS);
            case VILLAGER -> List.of(Act.SIT, Act.STAND, Act.BARS);
            default -> List.of(Act.SIT, Act.HANDS, Act.BARS);
        };
    }

    public float actSeconds(float partialTick) {
        // Twenty ticks per second, with partialTick smoothing between ticks on the client.
        // Example: act started at 1000, game time 1070, partialTick 0.5 gives 70.5 / 20 = 3.525
        // seconds.
        return (level().getGameTime() - actTime() + partialTick) / 20f;
    }

    // --- Tick ---------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Sounds and cell checks run only on the server, and only while alive.
        if (!level().isClientSide && isAlive()) {
            rattle();
            // Checking every 10 ticks re-reads at most 12 blocks twice a second instead of every
            // tick.
            if (tickCount % 10 == 0) {
                checkCell();
            }
        }
    }

    /** Whether the given position is part of their cage bars or their chain. */
    public boolean holds(BlockPos pos) {
        // The post column counts as the post block plus the two above it, matching the three chain
        // links checkCell requires.
        BlockPos post = chain().orElse(null);
        if (post != null && pos.getX() == post.getX() && pos.getZ() == post.getZ()
                && pos.getY() >= post.getY() && pos.getY() <= post.getY() + 2) {
            return true;
        }
        for (BlockPos bar : bars()) {
            if (bar.equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /** The nine bar positions in front of the cell. */
    private List<BlockPos> bars() {
        // Uses the same 3 by 3 wall geometry as the front() scan; empty when there is no cell or
        // no barred side, so holds and checkCell then match no bars.
        Direction front = front();
        if (cell == null || front == null) {
            return List.of();
        }
        List<BlockPos> bars = new ArrayList<>(9);
        BlockPos middle = cell.relative(front, 2);
        Direction side = front.getClockWise();
        for (int across = -1; across <= 1; across++) {
            for (int up = 0; up <= 2; up++) {
                bars.add(middle.relative(side, across).above(up));
            }
        }
        return bars;
    }

    /** A broken chain unchains them; a missing bar sets them free. */
    private void checkCell() {
        // A chained prisoner needs chain blocks at the post and the two blocks above it; losing
        // any one clears the chain.
        BlockPos post = chain().orElse(null);
        if (post != null) {
            boolean links = true;
            for (int up = 0; up <= 2; up++) {
                if (!level().getBlockState(post.above(up)).is(Blocks.CHAIN)) {
                    links = false;
                    break;
                }
            }
            if (!links) {
                entityData.set(DATA_CHAIN, Optional.empty());
                // Called after clearing the chain so the home radius widens to 2 around the old
                // post.
                setCell(post);
                playSound(SoundEvents.CHAIN_BREAK, 1.0F, 0.8F);
            }
        }
        // A prisoner still chained is never freed by missing bars.
        if (chain().isPresent()) {
            return;
        }
        // Any one of the nine bar positions no longer holding iron bars frees the prisoner; with
        // no front found, the list is empty and nothing happens.
        for (BlockPos bar : bars()) {
            if (!level().getBlockState(bar).is(Blocks.IRON_BARS)) {
                release();
                return;
            }
        }
    }

    /** Converts the prisoner back into a mob of its kind; a freed villager keeps its kingdom. */
    public void release() {
        // Conversion only happens on the server; on a client the call does nothing.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Mob freed = switch (kind()) {
            case PILLAGER -> convertTo(EntityType.PILLAGER, false);
            case VINDICATOR -> convertTo(EntityType.VINDICATOR, false);
            case PIGLIN -> convertTo(EntityType.PIGLIN, false);
            case VILLAGER -> convertTo(EntityType.VILLAGER, false);
        };
        // If conversion yields no mob, the rest of the release is skipped.
        if (freed == null) {
            return;
        }
        EventHooks.onLivingConvert(this, freed);
        // Every freed mob is tagged; villagers additionally get their villager data and kingdom
        // copied, piglins are marked as invaders and pillagers get their fists, while vindicators
        // receive only the tag.
        freed.getPersistentData().putBoolean("sundered_realms:freed", true);
        if (freed instanceof Villager villager) {
            villager.setVillagerData(getVillagerData());
            if (kingdom != null) {
                villager.getPersistentData().putString("sundered_realms:kingdom", kingdom);
            }
            JailEvents.flee(level, villager);
        } else if (freed instanceof Piglin) {
            NetherInvaders.markInvader(freed);
        } else if (freed instanceof Pillager pillager) {
            JailEvents.giveFists(pillager);
        }
        // Sound and particles are placed at the freed mob's position, a little above its feet.
        level.playSound(null, freed.getX(), freed.getY() + 1, freed.getZ(),
                SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.0F, 0.7F);
        level.sendParticles(ParticleTypes.CLOUD, freed.getX(), freed.getY() + 0.8, freed.getZ(),
                8, 0.3, 0.4, 0.3, 0.02);
    }

    /** Chain sounds timed to the bars and strain acts. */
    private void rattle() {
        Act act = act();
        // k is the time in seconds into the current loop of the act.
        float k = actSeconds(0) % act.loop;
        // BARS rattles on ticks divisible by 7 between 1.9 and 3.2 seconds of each 5-second loop.
        // STRAIN clanks when k is within 0.03 seconds of 0.4, 1.2 or 2.0; since k advances 0.05
        // per tick, each window catches one tick, giving three clanks per 4-second loop.
        boolean sound = (act == Act.BARS && k > 1.9F && k < 3.2F && tickCount % 7 == 0)
                || (act == Act.STRAIN && (Math.abs(k - 0.4F) < 0.03F || Math.abs(k - 1.2F) < 0.03F || Math.abs(k - 2.0F) < 0.03F));
        if (sound) {
            level().playSound(null, getX(), getY() + 1, getZ(),
                    act == Act.BARS ? SoundEvents.CHAIN_STEP : SoundEvents.CHAIN_HIT,
                    SoundSource.HOSTILE, act == Act.BARS ? 0.35F : 0.5F, 0.7F + random.nextFloat() * 0.15F);
        }
    }

    // --- They keep their place ---------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // Not pushable and, with the empty doPush below, not pushing others either, so crowding
        // cannot shove a prisoner out of its place.
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    // --- Sounds of the kind they were taken for -----------------------------

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return switch (kind()) {
            case PILLAGER -> SoundEvents.PILLAGER_AMBIENT;
            case VINDICATOR -> SoundEvents.VINDICATOR_AMBIENT;
            // Piglins sound angry while straining; villagers complain with VILLAGER_NO one time in
            // three.
            case PIGLIN -> act() == Act.STRAIN ? SoundEvents.PIGLIN_ANGRY : SoundEvents.PIGLIN_AMBIENT;
            case VILLAGER -> random.nextInt(3) == 0 ? SoundEvents.VILLAGER_NO : SoundEvents.VILLAGER_AMBIENT;
        };
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return switch (kind()) {
            case PILLAGER -> SoundEvents.PILLAGER_HURT;
            case VINDICATOR -> SoundEvents.VINDICATOR_HURT;
            case PIGLIN -> SoundEvents.PIGLIN_HURT;
            case VILLAGER -> SoundEvents.VILLAGER_HURT;
        };
    }

    @Override
    protected SoundEvent getDeathSound() {
        return switch (kind()) {
            case PILLAGER -> SoundEvents.PILLAGER_DEATH;
            case VINDICATOR -> SoundEvents.VINDICATOR_DEATH;
            case PIGLIN -> SoundEvents.PIGLIN_DEATH;
            case VILLAGER -> SoundEvents.VILLAGER_DEATH;
        };
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    public float getVoicePitch() {
        // Voices are pitched 15 percent lower than usual.
        return super.getVoicePitch() * 0.85F;
    }

    @Override
    public int getAmbientSoundInterval() {
        // 300 ticks between ambient sounds keeps a full jail quieter.
        return 300;
    }

    // --- Villager data ------------------------------------------------------

    @Override
    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER_DATA);
    }

    @Override
    public void setVillagerData(VillagerData data) {
        entityData.set(DATA_VILLAGER_DATA, data);
    }

    // --- Save data ----------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Kind and act are saved by name, cell and chain only when present, and the scarf as its
        // packed int. Villager data goes through its codec, with encoding errors logged. The act
        // start time is not saved.
        super.addAdditionalSaveData(tag);
        tag.putString("Kind", kind().name());
        tag.putString("Act", act().name());
        if (cell != null) {
            tag.put("Cell", NbtUtils.writeBlockPos(cell));
        }
        chain().ifPresent(post -> tag.put("Chain", NbtUtils.writeBlockPos(post)));
        tag.putInt("Scarf", entityData.get(DATA_SCARF));
        if (kingdom != null) {
            tag.putString("Kingdom", kingdom);
        }
        VillagerData.CODEC.encodeStart(NbtOps.INSTANCE, getVillagerData())
                .resultOrPartial(CybeRo.LOGGER::error)
                .ifPresent(data -> tag.put("VillagerData", data));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Kind and act share one try, so a missing or unknown Kind, which reads as an empty string
        // and makes valueOf throw, also skips reading Act; both keep their defaults.
        try {
            setKind(Kind.valueOf(tag.getString("Kind")));
            entityData.set(DATA_ACT, (byte) Act.valueOf(tag.getString("Act")).ordinal());
        } catch (IllegalArgumentException ignored) {
        }
        // Chain is restored before Cell so setCell applies the chained radius of 1.
        NbtUtils.readBlockPos(tag, "Chain").ifPresent(post -> entityData.set(DATA_CHAIN, Optional.of(post)));
        NbtUtils.readBlockPos(tag, "Cell").ifPresent(this::setCell);
        if (tag.contains("Scarf")) {
            entityData.set(DATA_SCARF, tag.getInt("Scarf"));
        }
        // A missing tag clears any kingdom the entity already held.
        kingdom = tag.contains("Kingdom") ? tag.getString("Kingdom") : null;
        if (tag.contains("VillagerData")) {
            VillagerData.CODEC.parse(NbtOps.INSTANCE, tag.get("VillagerData"))
                    .resultOrPartial(CybeRo.LOGGER::error)
                    .ifPresent(this::setVillagerData);
        }
        // The act start time resets to the load time, so every loaded prisoner restarts its
        // animation and sound loop from zero.
        entityData.set(DATA_ACT_TIME, (int) level().getGameTime());
    }
}
