package com.cybero.entity.village;

import com.cybero.entity.ai.KnightHurtByTargetGoal;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.world.VillageScan;
import com.cybero.world.kingdom.KingdomBanners;
import com.cybero.world.kingdom.Kingdoms;
import com.cybero.world.village.SettlementBeds;
import com.cybero.world.village.VillageGuards;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Logic shared by knight entities: kingdom colors, the home post, the night post, anger at players,
 * combat memory, settlement beds and saving.
 */
public abstract class AbstractKnight extends PathfinderMob implements GeoEntity {
    private static final EntityDataAccessor<Integer> DATA_MAIN =
            SynchedEntityData.defineId(AbstractKnight.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TRIM =
            SynchedEntityData.defineId(AbstractKnight.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_VISOR =
            SynchedEntityData.defineId(AbstractKnight.class, EntityDataSerializers.BOOLEAN);
    /** Chance that a freshly spawned knight wears a visor. */
    private static final float VISOR_CHANCE = 0.25f;

    /** How far from home a knight roams. */
    protected static final int ROAM = 24;
    /**
     * Leash from home while fighting. Foes farther than this from home are not attacked, and a
     * fighting knight may move this far from home.
     */
    protected static final double LEASH = 40.0D;
    /** How long a grudge against a player lasts, in game ticks. */
    private static final int ANGER_TICKS = 20 * 60;

    /** No progress in a chase for this long means the knight gives up on the foe. */
    private static final int GIVE_UP_TICKS = 8 * 20;
    /** How long a foe the knight gave up on stays off-limits. */
    private static final int IGNORE_TICKS = 10 * 20;
    /** Range in which a closer enemy can draw the knight off its current target. */
    private static final double SWITCH_RANGE = 6.0D;

    @Nullable private BlockPos home;
    /** The bed this knight claimed in its settlement. */
    @Nullable private BlockPos bed;
    /** Attempts left to claim a bed. */
    private int bedTries = 5;
    /** The post this knight holds during the night watch. */
    @Nullable private BlockPos nightPost;
    /** The horizontal direction watched from the night post. */
    @Nullable private Direction nightWatch;
    @Nullable private UUID angryAt;
    private long angryUntil;
    private boolean kingdomColors;
    /** Foes this knight gave up on, with the tick until which they are ignored. */
    private final Map<UUID, Integer> ignoring = new HashMap<>();
    /** The foe currently being chased, so chase progress can be measured against it. */
    @Nullable private LivingEntity trackedTarget;
    /** Tick of the last sign the current chase is working. */
    private int progressTick;
    /** Closest the knight has gotten to trackedTarget so far. */
    private double bestDistance;
    /** Whether this knight's attacks disable shields. */
    private boolean breakingShields;

    protected AbstractKnight(EntityType<? extends AbstractKnight> type, final Level level) {
        super(type, level);
        // Knights keep their own arms and never pick up items.
        setCanPickUpLoot(false);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(DATA_MAIN, GuardEntity.DEFAULT_SURCOAT.getId());
        data.define(DATA_TRIM, GuardEntity.DEFAULT_TRIM.getId());
        data.define(DATA_VISOR, false);
    }

    /**
     * Target goals: strike back and alert allies when hurt, go after players this knight is angry at,
     * and attack enemies near home.
     */
    protected void registerTargets() {
        // Being hurt also alerts nearby guards, golems, villagers and knights of the listed types.
        targetSelector.addGoal(1, new KnightHurtByTargetGoal(this, GuardEntity.class, IronGolem.class, AbstractVillager.class, AbstractKnight.class).setAlertOthers());
        // Players are only targeted while isAngryAt holds. That check also ends the grudge once it
        // expires or the player leaves home range.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::isAngryAt));
        // An enemy near home, but only if the knight can actually reach it.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, false,
                (e) -> VillageSide.isEnemy(e) && isNearHome(e) && VillageSide.canReach(this, e, false)));
    }

    @Override
    public SpawnGroupData finalizeSpawn(final ServerLevelAccessor level, final DifficultyInstance difficulty,
                                        final MobSpawnType spawnType, @Nullable final SpawnGroupData spawnGroupData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        if (spawnType == MobSpawnType.STRUCTURE) {
            // structure spawns keep the spot they were placed at as home
            setHome(blockPosition());
        } else {
            // other spawns take the nearest bell as home, or their own spot if there is none
            setHome(VillageScan.findBell(level.getLevel(), blockPosition(), 48).orElse(blockPosition()));
            // Structure spawns skip this call. Since kingdomColors stays false and home is set,
            // customServerAiStep adopts the colors on the first server tick instead.
            takeKingdomColors();
        }
        setVisor(random.nextFloat() < VISOR_CHANCE);
        equip();
        // Knights never despawn, both here and through removeWhenFarAway.
        setPersistenceRequired();
        return data;
    }

    /** Default arms: an iron sword and a shield in the knight's colors. */
    public void equip() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        setItemSlot(EquipmentSlot.OFFHAND, shield());
    }

    /** A shield in the knight's colors for its kingdom. */
    private ItemStack shield() {
        return KingdomBanners.shield(registryAccess(), kingdom(), getMainColor(), getTrimColor());
    }

    /** Copies colors, visor, home, anger, held items and name from another knight. */
    public void copyKnightFrom(final AbstractKnight other) {
        // Colors are written directly instead of through setColors, so the shield is not rebuilt.
        // The held items are copied below.
        entityData.set(DATA_MAIN, other.getMainColor().getId());
        entityData.set(DATA_TRIM, other.getTrimColor().getId());
        setVisor(other.hasVisor());
        kingdomColors = other.kingdomColors;
        // A source without a home leaves this knight's home as it is.
        if (other.home != null) {
            setHome(other.home);
        }
        angryAt = other.angryAt;
        angryUntil = other.angryUntil;
        // The stacks are copied so the two knights never share an ItemStack.
        setItemSlot(EquipmentSlot.MAINHAND, other.getMainHandItem().copy());
        setItemSlot(EquipmentSlot.OFFHAND, other.getOffhandItem().copy());
        if (other.hasCustomName()) {
            setCustomName(other.getCustomName());
        }
        setPersistenceRequired();
    }

    /** The kingdom at this knight's home, or null without a home or off the server. */
    @Nullable
    public Kingdoms.Kingdom kingdom() {
        // Kingdoms are only looked up on the server. On the client this is always null.
        return home != null && level() instanceof ServerLevel server ? Kingdoms.at(server, home) : null;
    }

    /**
     * Adopts the colors of the home kingdom, if it is a villager kingdom.
     */
    public void takeKingdomColors() {
        // The flag is set before the kingdom lookup. A home with no villager kingdom is therefore
        // tried once, and the default colors stay.
        kingdomColors = true;
        Kingdoms.Kingdom kingdom = kingdom();
        if (kingdom != null && kingdom.isVillager()) {
            setColors(kingdom.main(), kingdom.trim());
        }
    }

    public DyeColor getMainColor() {
        return DyeColor.byId(entityData.get(DATA_MAIN));
    }

    public DyeColor getTrimColor() {
        return DyeColor.byId(entityData.get(DATA_TRIM));
    }

    /**
     * Sets the knight colors and re-dresses a held shield in them.
     */
    public void setColors(final DyeColor main, final DyeColor trim) {
        entityData.set(DATA_MAIN, main.getId());
        entityData.set(DATA_TRIM, trim.getId());
        if (getOffhandItem().is(Items.SHIELD)) {
            setItemSlot(EquipmentSlot.OFFHAND, shield());
        }
    }

    public boolean hasVisor() {
        return entityData.get(DATA_VISOR);
    }

    public void setVisor(final boolean visor) {
        entityData.set(DATA_VISOR, visor);
    }

    // ---------- home post ----------

    @Nullable
    public BlockPos getHome() {
        return home;
    }

    /**
     * Sets the home post and restricts the knight's roaming to {@link #ROAM} blocks around it.
     */
    public void setHome(final BlockPos home) {
        // Stored as immutable so that later changes to a mutable position passed in cannot move
        // the home.
        this.home = home.immutable();
        restrictTo(this.home, ROAM);
    }

    /** The post this knight holds at night. */
    @Nullable
    public BlockPos getNightPost() {
        return nightPost;
    }

    /** The direction to face at the night post, or null. */
    @Nullable
    public Direction getNightWatch() {
        return nightWatch;
    }

    /** Set (or clear) the night post. */
    public void setNightPost(@Nullable final BlockPos post, @Nullable final Direction watch) {
        nightPost = post == null ? null : post.immutable();
        nightWatch = watch;
    }

    /** Whether the entity is within leash range of home; without a home, always true. */
    public boolean isNearHome(final LivingEntity entity) {
        // Squared distance from the center of the home block, so LEASH 40 becomes 1600. With no
        // home, every foe counts as near.
        return home == null || entity.distanceToSqr(Vec3.atCenterOf(home)) < LEASH * LEASH;
    }

    @Override
    public boolean isWithinRestriction(final BlockPos pos) {
        // While fighting or recently hurt, the knight may move up to LEASH blocks from home.
        if (home != null && (getTarget() != null || tickCount - getLastHurtByMobTimestamp() < 100)) {
            return pos.distSqr(home) < LEASH * LEASH;
        }
        return super.isWithinRestriction(pos);
    }

    // ---------- combat memory ----------

    @Override
    public boolean canAttack(final LivingEntity target) {
        return super.canAttack(target) && isNearHome(target) && !isIgnoring(target);
    }

    /** True while the knight has given up on this foe. */
    private boolean isIgnoring(final LivingEntity target) {
        Integer until = ignoring.get(target.getUUID());
        return until != null && until > tickCount;
    }

    @Override
    public void setLastHurtByMob(@Nullable final LivingEntity attacker) {
        super.setLastHurtByMob(attacker);
        // Client-side calls, dead attackers, defenders and foes that canAttack rejects never
        // become targets here. Those include foes outside the leash or currently ignored.
        if (attacker == null || level().isClientSide() || !attacker.isAlive()
                || VillageSide.isDefender(attacker) || !canAttack(attacker)) {
            return;
        }
        LivingEntity target = getTarget();
        if (target == attacker) {
            return;
        }
        // Keep a living, visible target unless the attacker is clearly closer.
        if (target == null || !target.isAlive()
                || !getSensing().hasLineOfSight(target)
                || distanceToSqr(attacker) + 4.0D < distanceToSqr(target)) {
            setTarget(attacker);
        }
    }

    /** Switch to a closer enemy nearby, unless the current target is visible and within six blocks. */
    private void lookForCloserFoe(final LivingEntity target) {
        double distance = distanceToSqr(target);
        // 36 is SWITCH_RANGE squared. A visible target within six blocks is never swapped out.
        if (getSensing().hasLineOfSight(target) && distance < 36.0D) {
            return;
        }
        Mob closer = level().getNearestEntity(Mob.class,
                TargetingConditions.forCombat().range(SWITCH_RANGE)
                        .selector((e) -> VillageSide.isEnemy(e) && isNearHome(e)),
                this, getX(), getEyeY(), getZ(), getBoundingBox().inflate(SWITCH_RANGE, 3.0D, SWITCH_RANGE));
        // The candidate must be strictly closer than the current target, and not the target
        // itself. Otherwise the knight could keep re-selecting the same foe.
        if (closer != null && closer != target && distanceToSqr(closer) < distance) {
            setTarget(closer);
        }
    }

    /**
     * Measures whether the chase is closing in. A foe the knight makes no progress on for GIVE_UP_TICKS
     * is dropped and ignored for IGNORE_TICKS.
     */
    private void checkProgress(@Nullable final LivingEntity target) {
        // A new or cleared target restarts the clock. Progress is then measured from the distance
        // at that moment, so earlier chases never count against it.
        if (target != trackedTarget) {
            trackedTarget = target;
            progressTick = tickCount;
            bestDistance = target == null ? 0.0D : distanceTo(target);
            return;
        }
        if (target == null) {
            return;
        }
        double distance = distanceTo(target);
        // Having recently hurt the foe also counts as progress.
        boolean hurtIt = target.getLastHurtByMob() == this
                && target.tickCount - target.getLastHurtByMobTimestamp() < 40;
        // Progress means closing in by more than one block on the best distance so far, or having
        // hurt the foe within its last 40 ticks. Hovering at the same range, as with a foe across
        // a gap, counts as no progress.
        if (hurtIt || distance < bestDistance - 1.0D) {
            bestDistance = distance;
            progressTick = tickCount;
        } else if (tickCount - progressTick > GIVE_UP_TICKS) {
            // give up on this foe for a while
            ignoring.put(target.getUUID(), tickCount + IGNORE_TICKS);
            setTarget(null);
            // Clearing trackedTarget makes it match the now-null target. The next call then
            // returns early instead of resetting the clock.
            trackedTarget = null;
        }
        // Every 200 ticks, expired entries are dropped, so the map only holds foes still being
        // ignored.
        if (tickCount % 200 == 0) {
            ignoring.values().removeIf((until) -> until <= tickCount);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Adopt the kingdom colors once a home is known.
        if (!kingdomColors && home != null) {
            takeKingdomColors();
        }
        // Try to claim a bed now and then while attempts remain.
        if (bed == null && bedTries > 0 && home != null && tickCount % 200 == 41
                && level() instanceof ServerLevel server && server.isLoaded(home)) {
            claimBed(server);
        }
        LivingEntity target = getTarget();
        // Dead or no-longer-attackable targets are dropped first, so checkProgress never tracks
        // them.
        if (target != null && (!target.isAlive() || !canAttack(target))) {
            setTarget(null);
            target = null;
        }
        checkProgress(target);
        // The target is read again because checkProgress may have cleared it.
        target = getTarget();
        if (target != null && tickCount % 20 == 0) {
            lookForCloserFoe(target);
        }
        // Slowly regenerate out of combat.
        if (tickCount % 60 == 0 && target == null && getHealth() < getMaxHealth()
                && tickCount - getLastHurtByMobTimestamp() > 100) {
            heal(1.0F);
        }
    }

    public void angerAt(final Player player) {
        // Players in creative or spectator mode are never held a grudge against
        if (player.isCreative() || player.isSpectator()) {
            return;
        } else {
            angryAt = player.getUUID();
            // The grudge is measured in world game time, not tickCount, so ANGER_TICKS is one
            // minute of game time (1200 ticks).
            angryUntil = level().getGameTime() + ANGER_TICKS;
        }
    }

    public boolean isAngryAt(final LivingEntity entity) {
        if (angryAt != null && entity.getUUID().equals(angryAt)) {
            // The grudge ends as soon as the player is outside LEASH of home, even before it
            // expires.
            if (level().getGameTime() > angryUntil || !isNearHome(entity)) {
                // The grudge expired or the player left the home range.
                angryAt = null;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Makes this knight's attacks disable shields.
     */
    public void setBreakingShields(final boolean breakingShields) {
        this.breakingShields = breakingShields;
    }

    @Override
    public boolean canDisableShield() {
        // Either this knight's own flag or the base behavior can disable shields.
        return breakingShields || super.canDisableShield();
    }

    /**
     * Shields do not block dragon fire.
     */
    @Override
    public boolean isDamageSourceBlocked(final DamageSource damageSource) {
        // Dragon fire is never blocked, even when a shield would otherwise stop the hit.
        return !FireDragonEntity.isDragonFire(damageSource) && super.isDamageSourceBlocked(damageSource);
    }

    @Override
    protected InteractionResult mobInteract(final Player player, final InteractionHand hand) {
        // Interaction is always passed on, so clicking a knight does nothing here.
        return InteractionResult.PASS;
    }

    @Override
    public boolean removeWhenFarAway(final double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // ---------- sound ----------
    // Villager sounds, pitched lower.

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        // Silent while fighting
        return getTarget() == null ? SoundEvents.VILLAGER_AMBIENT : null;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource damageSource) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // Villager sounds, pitched to 78% of the usual voice pitch.
        return super.getVoicePitch() * 0.78F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 300;
    }

    // ---------- settlement beds ----------

    /**
     * The buildings whose beds this knight may claim.
     */
    protected Set<String> bedBuildings() {
        return SettlementBeds.KNIGHT_BEDS;
    }

    /**
     * Claims a bed in the home structure; stops trying if the structure has no fitting buildings.
     */
    private void claimBed(final ServerLevel level) {
        // The try is used up before the lookup, so a claim that returns null still counts against
        // the five attempts.
        bedTries--;
        StructureStart castle = level.structureManager().getStructureWithPieceAt(home, VillageGuards.OUR_VILLAGES);
        // With no valid structure or no fitting building, further attempts are pointless, so all
        // remaining tries are dropped.
        if (!castle.isValid() || !SettlementBeds.has(castle, bedBuildings())) {
            bedTries = 0;
            return;
        }
        bed = SettlementBeds.claim(level, castle, bedBuildings(), home);
    }

    /** Frees the claimed bed when the knight is removed for good. */
    @Override
    public void remove(final Entity.RemovalReason reason) {
        // The bed is released only when the knight is destroyed, not when it is unloaded with its
        // chunk, so a saved knight keeps its claim.
        if (reason.shouldDestroy() && level() instanceof ServerLevel server) {
            SettlementBeds.release(server, bed);
            bed = null;
        }
        super.remove(reason);
    }

    // ---------- persistence ----------

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (home != null) {
            tag.put("Home", NbtUtils.writeBlockPos(home));
        }
        tag.putInt("MainColor", getMainColor().getId());
        tag.putInt("TrimColor", getTrimColor().getId());
        tag.putBoolean("Visor", hasVisor());
        tag.putBoolean("KingdomColors", kingdomColors);
        if (bed != null) {
            tag.put("Bed", NbtUtils.writeBlockPos(bed));
        }
        if (nightPost != null) {
            tag.put("NightPost", NbtUtils.writeBlockPos(nightPost));
            // -1 stands for a post without a watch direction. Reading maps any negative value back
            // to null.
            tag.putInt("NightWatch", nightWatch == null ? -1 : nightWatch.get2DDataValue());
        }
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // setHome also restores the roaming restriction, which is not saved by this class.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(this::setHome);
        // Older saves without colors keep the defaults from defineSynchedData.
        if (tag.contains("MainColor")) {
            entityData.set(DATA_MAIN, tag.getInt("MainColor"));
            entityData.set(DATA_TRIM, tag.getInt("TrimColor"));
        }
        setVisor(tag.getBoolean("Visor"));
        kingdomColors = tag.getBoolean("KingdomColors");
        bed = NbtUtils.readBlockPos(tag, "Bed").orElse(null);
        nightPost = NbtUtils.readBlockPos(tag, "NightPost").orElse(null);
        int watch = tag.contains("NightWatch") ? tag.getInt("NightWatch") : -1;
        nightWatch = watch < 0 ? null : Direction.from2DDataValue(watch);
    }
}
