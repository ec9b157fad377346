package com.cybero.entity.village;

import com.cybero.CybeRo;
import com.cybero.entity.ai.BuilderHideGoal;
import com.cybero.entity.ai.BuilderRepairGoal;
import com.cybero.entity.ai.BuilderRoundsGoal;
import com.cybero.entity.ai.BuilderSleepGoal;
import com.cybero.entity.ai.ReturnToPostGoal;
import com.cybero.registry.ModItems;
import com.cybero.world.VillageScan;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.SettlementBeds;
import com.cybero.world.village.VillageGuards;
import com.cybero.world.village.VillageRepairs;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

/** A village builder. It stays near its home, sleeps in a claimed bed at night,
 *  repairs the village's buildings by day, opens doors and avoids enemy mobs. */
public class BuilderEntity extends PathfinderMob implements VillagerDataHolder {
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA =
            SynchedEntityData.defineId(BuilderEntity.class, EntityDataSerializers.VILLAGER_DATA);
    private static final EntityDataAccessor<Integer> DATA_COIF_COLOR =
            SynchedEntityData.defineId(BuilderEntity.class, EntityDataSerializers.INT);
    private static final int DAY_RADIUS = 64;        // minimum blocks from home during work time
    private static final int NIGHT_RADIUS = 8; // blocks from bed or home outside work time
    /** Ticks the builder stays alarmed after the alarm was last raised. */
    private static final int ALARM_TICKS = 600;
    /** How close an enemy mob must be to spook the builder (blocks, line of sight). */
    private static final double ENEMY_NEAR = 12.0D;
    /** Ticks of missed time that add up to one unit of owed work. */
    private static final int CATCH_UP_TICKS = 30;
    /** Most owed work settled in one catch-up step. */
    private static final int CATCH_UP_BATCH = 400;

    @Nullable
    private BlockPos home;
    private boolean kingdomColors;
    private long alarmUntil;
    /** Name of the building the builder is currently looking at. */
    @Nullable
    private String looksAt;
    @Nullable
    private String repairing;
    @Nullable
    private BlockPos bed;
    private int bedTries = 5;
    @Nullable
    private BoundingBox repairingBox;
    private long lastTicked;
    private double owed;

    public BuilderEntity(EntityType<? extends BuilderEntity> type, Level level) {
        super(type, level);
        // Door opening on the navigation lets paths run through doors, which OpenDoorGoal then
        // opens and closes.
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VILLAGER_DATA,
                new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1));
        // Coif colour starts as the guards' default surcoat; a kingdom may replace it.
        builder.define(DATA_COIF_COLOR, GuardEntity.DEFAULT_SURCOAT.getId());
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Enemy avoidance outranks every task except floating, so a nearby threat interrupts
        // repairs and sleep.
        this.goalSelector.addGoal(1, new AvoidEntityGoal<>(
                this, Mob.class, 8.0F, 0.6D, 0.75D,
                entity -> VillageSide.isEnemy(entity)));
        this.goalSelector.addGoal(2, new BuilderHideGoal(this));
        this.goalSelector.addGoal(3, new OpenDoorGoal(this, true));
        // Sleeping shares priority 3 with door opening, so the two can run together on the way to
        // bed.
        this.goalSelector.addGoal(3, new BuilderSleepGoal(this));
        this.goalSelector.addGoal(4, new BuilderRepairGoal(this));
        this.goalSelector.addGoal(5, new BuilderRoundsGoal(this));
        this.goalSelector.addGoal(6, new ReturnToPostGoal(this, 0.6D));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.4D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        this.setVillagerData(this.getVillagerData()
                .setType(VillagerType.byBiome(level.getBiome(this.blockPosition()))));
        // A structure spawn stands at its planned spot, which becomes home. Other spawns look for
        // a bell within 48 blocks and fall back to the spawn position.
        if (spawnType == MobSpawnType.STRUCTURE) {
            this.setHome(this.blockPosition());
        } else {
            this.setHome(VillageScan.findBell(level.getLevel(), this.blockPosition(), 48)
                    .orElse(this.blockPosition()));
            takeKingdomColors();
        }
        holdHammer();
        // The hammer never drops on death.
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        // Builders are never despawned, so their claimed bed and home stay in use.
        this.setPersistenceRequired();
        return data;
    }

    /** Puts the builder's hammer in the main hand. */
    public void holdHammer() {
        hold(ModItems.BUILDER_HAMMER.get());
    }

    /** Equips the tool the block calls for: iron axe, pickaxe or shovel by the
     *  block's mineable tag, otherwise the builder's hammer. */
    public void holdToolFor(BlockState state) {
        Item tool = state.is(BlockTags.MINEABLE_WITH_AXE) ? Items.IRON_AXE
                : state.is(BlockTags.MINEABLE_WITH_PICKAXE) ? Items.IRON_PICKAXE
                : state.is(BlockTags.MINEABLE_WITH_SHOVEL) ? Items.IRON_SHOVEL
                : ModItems.BUILDER_HAMMER.get();
        hold(tool);
    }

    private void hold(net.minecraft.world.item.Item item) {
        // An item already held is kept as it is, so the main-hand stack isn't replaced on every
        // call.
        if (!getMainHandItem().is(item)) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    /** The village this builder lives in, if it still exists. */
    @Nullable
    public StructureStart village() {
        // This returns null while the home chunk isn't loaded, so callers treat an unloaded
        // village the same as a missing one.
        if (home != null && level() instanceof ServerLevel sl && sl.isLoaded(home)) {
            StructureStart start = sl.structureManager().getStructureWithPieceAt(home, VillageGuards.OUR_VILLAGES);
            return start.isValid() ? start : null;
        }
        return null;
    }

    /** The kingdom whose ground holds this builder, if any. */
    @Nullable
    public Kingdoms.Kingdom kingdom() {
        return home != null && level() instanceof ServerLevel sl ? Kingdoms.at(sl, home) : null;
    }

    /** Marks the colours as taken and, if the home kingdom is a villager kingdom,
     *  dyes the coif in its main colour. */
    public void takeKingdomColors() {
        kingdomColors = true;
        Kingdoms.Kingdom kingdom = kingdom();
        if (kingdom != null && kingdom.isVillager()) {
            this.entityData.set(DATA_COIF_COLOR, kingdom.main().getId());
        }
    }

    @Nullable
    public BlockPos getHome() {
        return home;
    }

    public void setHome(BlockPos home) {
        this.home = home.immutable();
        // Setting home always resets the leash to the minimum work radius. The next 100-tick
        // update widens or narrows it.
        this.restrictTo(this.home, DAY_RADIUS);
    }

    public boolean isWorkTime() {
        // Day time keeps growing past 24000, so only its position within the current day is used.
        // Work runs from tick 1000 up to, but not including, 11000.
        long time = level().getDayTime() % 24000L;
        return time >= 1000L && time < 11000L;
    }

    /** Name of the building the builder is currently facing; null when not looking at one. */
    @Nullable
    public String looksAt() {
        return looksAt;
    }

    public void setLooksAt(@Nullable String name) {
        this.looksAt = name;
    }

    /** Name of the building the builder is mending right now; null when idle. */
    @Nullable
    public String repairing() {
        return repairing;
    }

    public void setRepairing(@Nullable String name) {
        this.repairing = name;
    }

    /** Bounds of the building currently being repaired; null when none. */
    @Nullable
    public BoundingBox repairingBox() {
        return repairingBox;
    }

    public void setRepairingBox(@Nullable BoundingBox box) {
        this.repairingBox = box;
    }

    /** The bed claimed in the settlement; null until one is claimed. */
    @Nullable
    public BlockPos getBed() {
        return bed;
    }

    /** Uses up one attempt to claim a builder bed; gives up for good when the
     *  settlement has no builder beds at all. */
    private void claimBed(ServerLevel level) {
        // An attempt is used up even when the village can't be found. That gives at most five
        // tries in all, one every 200 ticks.
        bedTries--;
        StructureStart settlement = village();
        if (settlement == null) {
            return;
        }
        // A settlement without builder beds never will have any, so the remaining tries are
        // dropped at once.
        if (!SettlementBeds.has(settlement, SettlementBeds.BUILDER_BEDS)) {
            bedTries = 0;
            return;
        }
        bed = SettlementBeds.claim(level, settlement, SettlementBeds.BUILDER_BEDS, this.blockPosition());
    }

    /** Work-time leash radius: half the village's larger span plus 24, never
     *  less than DAY_RADIUS. */
    private int dayRadius() {
        StructureStart settlement = village();
        if (settlement == null) {
            return DAY_RADIUS;
        }
        BoundingBox box = settlement.getBoundingBox();
        // The span is halved because the leash is a radius around home. A village 150 blocks wide
        // gives 75 + 24 = 99. One 60 wide gives 54, which is raised to 64.
        int span = Math.max(box.getXSpan(), box.getZSpan()) / 2;
        return Math.max(DAY_RADIUS, span + 24);
    }

    @Override
    public void remove(RemovalReason reason) {
        // The bed is released only when the builder is destroyed. Unloading with its chunk keeps
        // the claim, since the builder comes back with its saved Bed.
        if (reason.shouldDestroy() && level() instanceof ServerLevel level) {
            SettlementBeds.release(level, bed);
            bed = null;
        }
        super.remove(reason);
    }

    /** Adds owed work for the given number of missed ticks. */
    public void oweWork(long ticks) {
        owed += ticks / (double) CATCH_UP_TICKS;
    }

    public boolean isAlarmed() {
        return level().getGameTime() < alarmUntil;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Structure spawns don't take colours in finalizeSpawn, and neither do builders loaded
        // from a save without the flag. They take them here on their first server tick once they
        // have a home.
        if (!kingdomColors && home != null) {
            takeKingdomColors();
        }
        // Work time leashes to the whole village; otherwise stay close to the bed, or home without one.
        if (home != null && tickCount % 100 == 0) {
            if (isWorkTime()) {
                restrictTo(home, dayRadius());
            } else {
                restrictTo(bed != null ? bed : home, NIGHT_RADIUS);
            }
        }
        // The offset of 53 keeps bed claiming off the ticks used for the leash update. Claiming
        // also waits until the home chunk is loaded, so the village lookup can succeed.
        if (bed == null && bedTries > 0 && home != null && tickCount % 200 == 53
                && level() instanceof ServerLevel sl && sl.isLoaded(home)) {
            claimBed(sl);
        }
        // The alarm is checked every 10 ticks and each hit pushes the deadline forward. The
        // builder therefore stays alarmed 600 ticks after the last time it saw a threat, not after
        // the first.
        if (tickCount % 10 == 0 && alarmRaised()) {
            alarmUntil = level().getGameTime() + ALARM_TICKS;
        }
        catchUp();
    }

    /** Turns time the builder missed while not ticking into owed work, then
     *  settles up to CATCH_UP_BATCH of it every 20 ticks through VillageRepairs.
     *  If less than the budget was needed, the debt is cleared. */
    private void catchUp() {
        // A positive lastTicked means the builder has ticked or been loaded before, so the very
        // first tick after spawning never counts the world's whole age as missed time.
        long now = level().getGameTime();
        // Gaps of 200 ticks or less count as normal ticking. A longer gap, such as 6000 ticks
        // while the chunk was unloaded, adds 6000 / 30 = 200 units of owed work.
        if (lastTicked > 0 && now - lastTicked > 200) {
            oweWork(now - lastTicked);
        }
        // This is updated on every tick, even when nothing is settled, so the same gap is never
        // counted twice.
        lastTicked = now;
        // Settling happens at most once every 20 ticks, and only when at least one whole unit is
        // owed.
        if (owed < 1.0D || tickCount % 20 != 0 || !(level() instanceof ServerLevel server)) {
            return;
        }
        StructureStart settlement = village();
        if (settlement == null) {
            return;
        }
        // The cast drops the fraction, so 1.7 owed gives a budget of 1. The budget is capped at
        // 400, so 1000 owed settles in three or more steps.
        int budget = (int) Math.min(owed, CATCH_UP_BATCH);
        int done = VillageRepairs.catchUp(server, settlement, budget);
        // If fewer repairs were done than budgeted, nothing more is left to mend, so the remaining
        // debt is dropped rather than carried. Otherwise the debt shrinks by exactly what was
        // done, e.g. 1000 - 400 = 600.
        owed = done < budget ? 0.0D : owed - done;
    }

    /** True when the home bell is ringing or an enemy mob within ENEMY_NEAR
     *  is in line of sight. */
    private boolean alarmRaised() {
        if (home != null && level().isLoaded(home)
                && level().getBlockEntity(home) instanceof BellBlockEntity bell && bell.shaking) {
            return true;
        }
        AABB near = getBoundingBox().inflate(ENEMY_NEAR);
        return !level()
                .getEntitiesOfClass(Mob.class, near, entity -> VillageSide.isEnemy(entity) && getSensing().hasLineOfSight(entity))
                .isEmpty();
    }

    @Override
    public VillagerData getVillagerData() {
        return this.entityData.get(DATA_VILLAGER_DATA);
    }

    @Override
    public void setVillagerData(VillagerData data) {
        this.entityData.set(DATA_VILLAGER_DATA, data);
    }

    public DyeColor getCoifColor() {
        return DyeColor.byId(this.entityData.get(DATA_COIF_COLOR));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Builders don't trade or react to interaction.
        return InteractionResult.PASS;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected int getBaseExperienceReward() {
        return 1 + this.random.nextInt(2);
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        // Alarmed builders make no idle chatter.
        return isAlarmed() ? null : SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        VillagerData.CODEC.encodeStart(NbtOps.INSTANCE, this.getVillagerData())
                .resultOrPartial(CybeRo.LOGGER::error)
                .ifPresent(tag -> compound.put("VillagerData", tag));
        if (home != null) {
            compound.put("Home", NbtUtils.writeBlockPos(home));
        }
        if (bed != null) {
            compound.put("Bed", NbtUtils.writeBlockPos(bed));
        }
        compound.putInt("CoifColor", getCoifColor().getId());
        compound.putBoolean("KingdomColors", kingdomColors);
        compound.putLong("LastTicked", lastTicked);
        compound.putDouble("WorkOwed", owed);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("VillagerData")) {
            VillagerData.CODEC.parse(NbtOps.INSTANCE, compound.get("VillagerData"))
                    .resultOrPartial(CybeRo.LOGGER::error)
                    .ifPresent(this::setVillagerData);
        }
        // setHome also reapplies the leash, so a loaded builder is restricted straight away.
        NbtUtils.readBlockPos(compound, "Home").ifPresent(this::setHome);
        // A save with no Bed leaves the builder bedless, and claiming resumes with the default
        // tries.
        bed = NbtUtils.readBlockPos(compound, "Bed").orElse(null);
        if (compound.contains("CoifColor")) {
            this.entityData.set(DATA_COIF_COLOR, compound.getInt("CoifColor"));
        }
        // A missing flag reads as false, so the colours are taken again on the next tick.
        kingdomColors = compound.getBoolean("KingdomColors");
        // A missing LastTicked reads as 0, which skips catch-up for the first tick after loading.
        lastTicked = compound.getLong("LastTicked");
        owed = compound.getDouble("WorkOwed");
    }
}
