package com.cybero.entity.village;

import com.cybero.CybeRo;
import com.cybero.entity.ai.GuardCrossbowGoal;
import com.cybero.entity.ai.GuardMeleeGoal;
import com.cybero.entity.ai.GuardRingBellGoal;
import com.cybero.entity.ai.GuardWatchGoal;
import com.cybero.entity.ai.OutdoorStrollGoal;
import com.cybero.entity.ai.ReturnToPostGoal;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.world.VillageScan;
import com.cybero.world.kingdom.KingdomBanners;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.SettlementBeds;
import com.cybero.world.village.VillageGuards;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * Village guard. Patrols around his home (usually the village bell), or holds a watch post
 * when given a direction, and fights hostiles that come near his home.
 */
public class GuardEntity extends PathfinderMob implements CrossbowAttackMob, VillagerDataHolder {
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA = SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.VILLAGER_DATA);
    private static final EntityDataAccessor<Integer> DATA_SURCOAT_COLOR = SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TRIM_COLOR = SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.INT);

    /// Loadout: sword and shield, sword alone, or crossbow
    public enum Kind {SHIELD, SWORD, CROSSBOW}

    /// Colors worn until a kingdom paints him
    public static final DyeColor DEFAULT_SURCOAT = DyeColor.BLUE;
    public static final DyeColor DEFAULT_TRIM = DyeColor.YELLOW;
    /// How far out a guard patrols
    private static final int PATROL_RADIUS = 24;
    /// Tighter patrol at night
    private static final int NIGHT_PATROL_RADIUS = 16;
    /// A watch post stays close to one spot
    private static final int WATCH_RADIUS = 3;
    /// How far from home he may chase a target
    private static final double LEASH = 32.0;
    /// Range at which crossbow guards engage dragons
    private static final double DRAGON_WATCH = 48.0;
    /// Anger lasts a minute
    private static final int ANGER_TICKS = 1200;
    /// How long the shield stays down after being disabled
    private static final int SHIELD_DOWN_TICKS = 100;
    /// Crossbow bolt speed
    public static final float BOLT_SPEED = 1.6F;

    /// The post he patrols around: a nearby bell, or where he was placed
    @Nullable
    private BlockPos home;
    /// The direction a watch post watches; null for a guard walking a beat
    @Nullable
    private Direction watch;
    /// His bunk, once the settlement has handed one out
    @Nullable
    private BlockPos bed;
    /// Attempts left to claim a bed
    private int bedTries = 5;
    /// Player he is angry at, until angryUntil
    @Nullable
    private UUID angryAt;
    private long angryUntil;
    private long shieldDownUntil;
    /// Whether he has already taken his kingdom's colors
    private boolean kingdomColors;
    /// Game time of the last shield block and of the last hit taken on the shield
    private long lastBlockTime = Long.MIN_VALUE / 2;
    private long lastShieldHitTime = Long.MIN_VALUE / 2;
    private boolean chargingCrossbow;

    public GuardEntity(EntityType<? extends GuardEntity> type, Level level) {
        super(type, level);
        if (getNavigation() instanceof GroundPathNavigation ground)
            ground.setCanOpenDoors(true);    // guards can path through doors
        // Keeps the loadout set by equip from being swapped for items he walks over.
        setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, LEASH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VILLAGER_DATA, new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1));
        builder.define(DATA_SURCOAT_COLOR, DEFAULT_SURCOAT.getId());
        builder.define(DATA_TRIM_COLOR, DEFAULT_TRIM.getId());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new GuardRingBellGoal(this));
        // Ranged or melee attack, depending on his weapon
        goalSelector.addGoal(2, new GuardCrossbowGoal(this, 0.75, 15.0F));
        goalSelector.addGoal(2, new GuardMeleeGoal(this, 0.75));
        goalSelector.addGoal(3, new OpenDoorGoal(this, true));
        goalSelector.addGoal(3, new GuardWatchGoal(this));
        goalSelector.addGoal(4, new ReturnToPostGoal(this, 0.6));
        goalSelector.addGoal(5, new OutdoorStrollGoal(this, 0.5));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliate first, then players he is angry at, then village enemies and dragons
        targetSelector.addGoal(1, new HurtByTargetGoal(this, GuardEntity.class, IronGolem.class, AbstractVillager.class)
                .setAlertOthers());    // nearby guards join in
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::isAngryAt));
        // Village enemies near home that he can reach with his weapon
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, false, mob -> VillageSide.isEnemy(mob) && isNearHome(mob) && VillageSide.canReach(this, mob, hasCrossbow())));
        // Dragons near home, for crossbow guards only
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, FireDragonEntity.class, 10, true, false, dragon -> hasCrossbow() && (home == null || dragon.position().subtract(Vec3.atCenterOf(home)).horizontalDistance() < DRAGON_WATCH)) {
            // Search the full range vertically as well, so flying dragons are found
            protected double getFollowDistance() {
                // Overrides the 32-block follow range from the attributes, so dragons are searched
                // for out to 48.
                return DRAGON_WATCH;
            }
            protected AABB getTargetSearchArea(double distance) {
                return mob.getBoundingBox().inflate(distance, distance, distance);
            }
        });
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        // His villager type follows the biome where he spawns.
        setVillagerData(getVillagerData().setType(VillagerType.byBiome(level.getBiome(blockPosition()))));

        // A structure-placed guard stands where he was put
        // Any other guard is homed on a nearby bell, or on his spawn point if none is found
        if (spawnType == MobSpawnType.STRUCTURE)
            setHome(blockPosition());
        else {
            // Searches 48 blocks for a bell. A guard far from any bell makes his spawn point his
            // home.
            setHome(VillageScan.findBell(level.getLevel(), blockPosition(), 48).orElse(blockPosition()));
        }

        // Structure guards take their kingdom colors later, in customServerAiStep
        if (spawnType != MobSpawnType.STRUCTURE) {
            takeKingdomColors();
        }

        // Each of the three kinds has a one-in-three chance. This runs after takeKingdomColors, so
        // a shield guard's shield is painted in the kingdom colors already. Structure guards get
        // theirs repainted later by setColors.
        equip(Kind.values()[random.nextInt(Kind.values().length)]);
        // Together with removeWhenFarAway, this keeps guards from despawning.
        setPersistenceRequired();
        return spawnGroupData;
    }

    /// Equips the loadout for the given kind
    public void equip(Kind kind) {
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(kind == Kind.CROSSBOW ? Items.CROSSBOW : Items.IRON_SWORD));
        // Only the SHIELD kind carries a shield
        setItemSlot(EquipmentSlot.OFFHAND, kind == Kind.SHIELD ? shield() : ItemStack.EMPTY);
    }

    /// The kingdom's banner when he wears its main color, otherwise his surcoat color with a trim-colored border
    private ItemStack shield() {
        ItemStack stack = new ItemStack(Items.SHIELD);
        Kingdoms.Kingdom kingdom = kingdom();
        // The banner is used only while his surcoat is the kingdom's main color. A guard recolored
        // by hand falls back to the plain bordered shield.
        if (kingdom != null && kingdom.isVillager() && kingdom.main() == getSurcoatColor()) {
            stack.set(DataComponents.BASE_COLOR, kingdom.main());
            stack.set(DataComponents.BANNER_PATTERNS, KingdomBanners.component(registryAccess(), kingdom.banner()));
            return stack;
        }
        var patterns = registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        stack.set(DataComponents.BASE_COLOR, getSurcoatColor());
        stack.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                .addIfRegistered(patterns, BannerPatterns.BORDER, getTrimColor())
                .build());
        return stack;
    }

    /// The kingdom at his home, or null when he has no home or is not on the server
    @Nullable
    public Kingdoms.Kingdom kingdom() {
        return home != null && level() instanceof ServerLevel server ? Kingdoms.at(server, home) : null;
    }

    /// Marks the colors as taken and paints him in his kingdom's colors, if it has any
    public void takeKingdomColors() {
        // Set even when no villager kingdom is found. The colors are tried once and then never
        // retried from customServerAiStep.
        kingdomColors = true;
        Kingdoms.Kingdom kingdom = kingdom();
        if (kingdom != null && kingdom.isVillager())
            setColors(kingdom.main(), kingdom.trim());
    }

    public boolean hasCrossbow() {
        return isHolding(stack -> stack.getItem() instanceof CrossbowItem);
    }

    public boolean hasShield() {
        return getOffhandItem().is(Items.SHIELD);
    }

    @Nullable
    public BlockPos getHome() {
        return home;
    }

    public void setHome(BlockPos home) {
        this.home = home.immutable();
        restrictTo(this.home, patrolRadius());
    }

    public void setWatch(@Nullable Direction watch) {
        this.watch = watch;
        // Without a home there is nothing to restrict to yet; setHome applies the radius when a
        // home arrives.
        if (home != null)
            restrictTo(home, patrolRadius());    // a post keeps a tighter leash than a beat
    }

    @Nullable
    public Direction getWatch() {
        return watch;
    }

    private int patrolRadius() {
        // A watch post's radius of 3 wins over both day and night radii.
        return watch != null ? WATCH_RADIUS : level().isNight() ? NIGHT_PATROL_RADIUS : PATROL_RADIUS;
    }

    /// Tries to claim a bed in the settlement at his home; gives up for good if it has no suitable buildings
    private void claimBunk(ServerLevel level) {
        if (!level.isLoaded(home))
            return;
        // Counted before the lookup, so a claim that finds no free bed still uses up one of the
        // five tries.
        bedTries--;
        StructureStart settlement = level.structureManager().getStructureWithPieceAt(home, VillageGuards.OUR_VILLAGES);
        Set<String> buildings = watch == null ? SettlementBeds.GUARD_BEDS : SettlementBeds.WATCH_BEDS;
        if (settlement.isValid() && SettlementBeds.has(settlement, buildings))
            bed = SettlementBeds.claim(level, settlement, buildings, home);
        else
            bedTries = 0;
    }

    @Nullable
    public BlockPos getBed() {
        return bed;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only deaths and discards free the bed. A guard merely unloaded with his chunk keeps his
        // claim, saved under "Bed".
        if (reason.shouldDestroy() && level() instanceof ServerLevel server) {
            SettlementBeds.release(server, bed);
            bed = null;
        }
        super.remove(reason);
    }

    @Override
    public boolean isWithinRestriction(BlockPos pos) {
        // While chasing, the leash replaces the patrol radius
        if (getTarget() != null && home != null)
            return pos.distSqr(home) < LEASH * LEASH;
        return super.isWithinRestriction(pos);
    }

    /// Whether the entity is within the leash of his home
    public boolean isNearHome(LivingEntity entity) {
        return home == null || entity.distanceToSqr(Vec3.atCenterOf(home)) < LEASH * LEASH;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Take kingdom colors once a home is known
        if (!kingdomColors && home != null)
            takeKingdomColors();
        // Every 100 ticks, that is five seconds, so nightfall tightens the patrol from 24 to 16
        // within that time.
        if (home != null && tickCount % 100 == 0)      // refresh the radius, which changes at night
            restrictTo(home, patrolRadius());

        // Ask after his bunk until he has one, or until no building can give him one
        if (bed == null && bedTries > 0 && home != null && tickCount % 200 == 37 && level() instanceof ServerLevel server)
            claimBunk(server);

        // Drop targets that have left the leash
        LivingEntity target = getTarget();
        if (target != null && !isNearHome(target))
            setTarget(null);

        // Lower the shield when there is nothing left to guard against
        if (target == null && isUsingItem() && getUsedItemHand() == InteractionHand.OFF_HAND)
            lowerShield();

        // Slow regeneration out of combat
        if (tickCount % 60 == 0 && target == null && getHealth() < getMaxHealth()
                && tickCount - getLastHurtByMobTimestamp() > 100)
            heal(1.0F);
    }

    /// Makes him angry at the player for a while; creative and spectator players are ignored
    public void angerAt(Player player) {
        if (player.isCreative() || player.isSpectator())
            return;

        angryAt = player.getUUID();
        // 1200 ticks is one minute at 20 ticks per second. Angering him again restarts the full
        // minute.
        angryUntil = level().getGameTime() + ANGER_TICKS;
    }

    public boolean isAngryAt(LivingEntity entity) {
        if (angryAt == null || !entity.getUUID().equals(angryAt))
            return false;
        // Clears the anger as a side effect of the target check, so once it lapses the player must
        // be angered again.
        if (level().getGameTime() > angryUntil || !isNearHome(entity)) {
            angryAt = null;    // anger expired or the player left the leash
            return false;
        }
        return true;
    }

    /// Guards cannot be interacted with
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    protected int getBaseExperienceReward() {
        // Drops 1 to 3 experience.
        return 1 + random.nextInt(3);
    }

    /// Quiet while he has a target
    @Nullable
    protected SoundEvent getAmbientSound() {
        return getTarget() == null ? SoundEvents.VILLAGER_AMBIENT : null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    /// No hurt sound on the tick his shield took the hit
    @Override
    protected void playHurtSound(DamageSource source) {
        if (level().getGameTime() != lastShieldHitTime)
            super.playHurtSound(source);
    }

    /// Deeper voice than a villager
    public float getVoicePitch() {
        // 15% below the normal villager pitch.
        return super.getVoicePitch() * 0.85F;
    }

    public int getAmbientSoundInterval() {
        return 240;    // fewer idle sounds
    }

    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // If encoding fails, the error is logged and the key omitted. Loading then keeps the
        // default data.
        VillagerData.CODEC.encodeStart(NbtOps.INSTANCE, getVillagerData()).resultOrPartial(CybeRo.LOGGER::error).ifPresent(tag -> compound.put("VillagerData", tag));
        if (home != null)
            compound.put("Home", NbtUtils.writeBlockPos(home));
        if (bed != null)
            compound.put("Bed", NbtUtils.writeBlockPos(bed));
        if (watch != null)
            compound.putInt("Watch", watch.get2DDataValue());
        compound.putInt("SurcoatColor", getSurcoatColor().getId());
        compound.putInt("TrimColor", getTrimColor().getId());
        compound.putBoolean("KingdomColors", kingdomColors);
    }

    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("VillagerData"))
            VillagerData.CODEC.parse(NbtOps.INSTANCE, compound.get("VillagerData")).resultOrPartial(CybeRo.LOGGER::error).ifPresent(this::setVillagerData);
        if (compound.contains("Watch"))
            watch = Direction.from2DDataValue(compound.getInt("Watch"));
        // Watch is read first so that setHome applies the right radius
        NbtUtils.readBlockPos(compound, "Home").ifPresent(this::setHome);
        bed = NbtUtils.readBlockPos(compound, "Bed").orElse(null);
        // Trim is read under the surcoat key's check. A save without both keys keeps the default
        // blue and yellow.
        if (compound.contains("SurcoatColor")) {
            entityData.set(DATA_SURCOAT_COLOR, compound.getInt("SurcoatColor"));
            entityData.set(DATA_TRIM_COLOR, compound.getInt("TrimColor"));
        }
        // A save without the key reads as false, so he takes kingdom colors on his next server
        // tick once a home is known.
        kingdomColors = compound.getBoolean("KingdomColors");
    }

    public void setChargingCrossbow(boolean charging) {
        chargingCrossbow = charging;
    }

    public boolean isChargingCrossbow() {
        return chargingCrossbow;
    }

    @Override
    public void onCrossbowAttackPerformed() {
        // Marks him as active after each shot.
        noActionTime = 0;
    }

    public void performRangedAttack(LivingEntity target, float velocity) {
        // The velocity passed in is ignored; bolts always fly at BOLT_SPEED.
        performCrossbowAttack(this, BOLT_SPEED);
    }

    @Override
    public ItemStack getProjectile(ItemStack weaponStack) {
        // Falls back to an arrow when he carries no ammunition
        if (weaponStack.getItem() instanceof ProjectileWeaponItem weapon) {
            ItemStack heldProjectile = ProjectileWeaponItem.getHeldProjectile(this, weapon.getSupportedHeldProjectiles(weaponStack));
            if (heldProjectile.isEmpty())
                heldProjectile = new ItemStack(Items.ARROW);
            // NeoForge may replace the projectile chosen here.
            return CommonHooks.getProjectile(this, weaponStack, heldProjectile);
        }
        return super.getProjectile(weaponStack);
    }

    @Override
    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER_DATA);
    }

    public void setVillagerData(VillagerData data) {
        entityData.set(DATA_VILLAGER_DATA, data);
    }

    public DyeColor getSurcoatColor() {
        return DyeColor.byId(this.entityData.get(DATA_SURCOAT_COLOR));
    }

    public DyeColor getTrimColor() {
        return DyeColor.byId(this.entityData.get(DATA_TRIM_COLOR));
    }

    public void setColors(DyeColor surcoat, DyeColor trim) {
        entityData.set(DATA_SURCOAT_COLOR, surcoat.getId());
        entityData.set(DATA_TRIM_COLOR, trim.getId());
        if (hasShield())    // repaint the shield in the new colors
            setItemSlot(EquipmentSlot.OFFHAND, shield());
    }

    /// Raises the shield if it is ready and he is not already using an item
    public void raiseShield() {
        // Won't interrupt another item in use, such as a crossbow being charged.
        if (isShieldReady() && !isUsingItem())
            startUsingItem(InteractionHand.OFF_HAND);
    }

    /// He has a shield and it is not currently disabled
    public boolean isShieldReady() {
        // shieldDownUntil starts at 0, so the shield is ready from the start.
        return hasShield() && level().getGameTime() >= shieldDownUntil;
    }

    public long getLastBlockTime() {
        return lastBlockTime;
    }

    public void lowerShield() {
        if (isUsingItem() && getUsedItemHand() == InteractionHand.OFF_HAND)
            stopUsingItem();
    }

    @Override
    protected void blockUsingShield(LivingEntity attacker) {
        super.blockUsingShield(attacker);
        lastBlockTime = level().getGameTime();
        if (attacker.canDisableShield()) {
            // The shield is lowered before the cooldown starts, so it stops blocking at once. It
            // stays down 100 ticks, five seconds.
            lowerShield();
            shieldDownUntil = level().getGameTime() + SHIELD_DOWN_TICKS;
            playShieldSound(SoundEvents.SHIELD_BREAK, 0.8F);
        }
    }

    /// His shield never wears out; only the hit time is recorded and the block sound played
    protected void hurtCurrentlyUsedShield(float damage) {
        lastShieldHitTime = level().getGameTime();
        playShieldSound(SoundEvents.SHIELD_BLOCK, 1.0F);
    }

    private void playShieldSound(SoundEvent sound, float volume) {
        // Pitch varies between 0.8 and 1.2.
        level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, this.getSoundSource(), volume, 0.8F + this.random.nextFloat() * 0.4F);
    }
}
