/*
 * A knight mob that puts a pool of armor points between incoming damage and its health, and keeps
 * its look, armor and combat stance in synced entity data so client animations can follow the
 * server. In hurt, a frontal block or parry, or a weak blow that glances off the plates, ends the
 * hit with no damage, though the attacker is still recorded. Any other hit reaches actuallyHurt,
 * which drains armor points by the damage times armorFactor and passes only HEALTH_SHARE of it on
 * to health. setArmorPoints turns points into a break stage from 0 to 4, and breakPiece plays
 * effects, drops nuggets and staggers the knight once for each stage crossed. Captains also drive
 * a boss bar that is refreshed every 10 server ticks.
 */
package com.cybero.entity.village;

import com.cybero.entity.ai.KnightNightWatchGoal;
import com.cybero.entity.ai.OutdoorStrollGoal;
import com.cybero.entity.ai.PlateKnightAttackGoal;
import com.cybero.entity.ai.ReturnToPostGoal;
import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.registry.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The plate knight — a tanky melee piece whose armor is a buffer between itself and the world.
 * <p>
 * "Armor points" (0-80) soak most of each hit; as they fall, armor pieces break off in four
 * stages. Weak blows can glance off the plates entirely. Shield bearers block frontal hits
 * with a raised shield, and a parry window deflects frontal melee. Captains show a boss bar
 * to nearby players while fighting.
 */
public class PlateKnightEntity extends AbstractKnight {

    /**
     * Look bits: 1 captain, 2 engraved, 4 shield, 8 close. setLook always sets the shield bit for
     * captains.
     */
    private static final EntityDataAccessor<Byte> DATA_LOOK = SynchedEntityData.defineId(PlateKnightEntity.class, EntityDataSerializers.BYTE);
    /**
     * Armor points. They start at MAX_ARMOR, and setArmorPoints and restoreArmor clamp every write
     * to 0..MAX_ARMOR.
     */
    private static final EntityDataAccessor<Float> DATA_ARMOR = SynchedEntityData.defineId(PlateKnightEntity.class, EntityDataSerializers.FLOAT);
    // 0 = intact ... 4 = bare; advances as the armor points fall
    private static final EntityDataAccessor<Byte> DATA_STAGE = SynchedEntityData.defineId(PlateKnightEntity.class, EntityDataSerializers.BYTE);
    // Synced stance bits so the animation controllers can branch on them (field booleans are
    // server-only and would always read false on the client)
    private static final EntityDataAccessor<Byte> DATA_STANCE = SynchedEntityData.defineId(PlateKnightEntity.class, EntityDataSerializers.BYTE);

    /**
     * The stage thresholds in setArmorPoints (60, 40, 20, 0) are quarters of this value, and the
     * captain's boss bar divides by it to get its progress.
     */
    public static final float MAX_ARMOR = 80.0f;
    /** Share of damage that still hurts health while armor points remain. */
    public static final float HEALTH_SHARE = 0.25f;

    /**
     * Rolled in finalizeSpawn only while no look has been fixed. The engraved roll is independent,
     * and the shield roll is skipped for captains because they always carry one.
     */
    private static final float CAPTAIN_CHANCE = 0.20f;
    private static final float ENGRAVED_CHANCE = 0.50f;
    private static final float SHIELD_CHANCE = 0.30f;

    /** Chance that an iron-tier melee blow glances off the plates — the "clank". */
    private static final float IRON_GLANCE = 0.25f;

    /**
     * Ticks the held death pose lasts before tickDeath removes the body, which is 3.6 seconds at
     * 20 ticks per second.
     */
    private static final int DEATH_TICKS = 72;
    /**
     * Each broken piece sets staggerUntil this many ticks ahead, and isStaggered compares it with
     * tickCount.
     */
    private static final int STAGGER_TICKS = 18;
    /**
     * Compared squared (32 * 32 = 1024) against distanceToSqr in updateBar.
     */
    private static final double BAR_RANGE = 32.0;

    /**
     * Looping poses chosen by the movement and shield controllers. DIE holds its last frame so the
     * body stays down until tickDeath removes it.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("misc.guard");
    private static final RawAnimation ADVANCE = RawAnimation.begin().thenLoop("move.advance");
    private static final RawAnimation SHIELD_GUARD = RawAnimation.begin().thenLoop("misc.shield_guard");
    private static final RawAnimation SHIELD_ADVANCE = RawAnimation.begin().thenLoop("move.shield_advance");
    private static final RawAnimation SHIELD_CARRY = RawAnimation.begin().thenLoop("misc.shield_carry");
    private static final RawAnimation SHIELD_UP = RawAnimation.begin().thenLoop("misc.shield_up");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation TAUNT = RawAnimation.begin().thenPlay("misc.taunt");
    // longer movement blend used for a few ticks right after a taunt ends
    private static final int TAUNT_BLEND_OUT = 10;
    /**
     * Tick at which the movement controller last saw the taunt stance. Starting at -100 keeps the
     * post-taunt blend test false at spawn, since 0 - (-100) = 100, which is not below 3.
     */
    private int tauntSeen = -100;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Captain boss bar. setLook and readAdditionalSaveData keep its name current, updateBar adds
     * and removes viewers, and die and remove clear it.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.empty(),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Set once setLook or a saved Look tag has fixed the look, so finalizeSpawn does not roll a
     * new one over it.
     */
    private boolean lookChosen;
    /**
     * Tick deadline compared with tickCount. It is not written to the save data.
     */
    private int staggerUntil;
    /**
     * Tick before which setShieldRaised refuses to raise the shield after an attacker able to
     * disable shields knocks it down.
     */
    private int shieldDownUntil;
    /**
     * Server-side latch set by a parry in hurt. It is cleared when a new parry window opens and
     * when consumeParried reads it.
     */
    private boolean parried;

    public PlateKnightEntity(EntityType<? extends PlateKnightEntity> type, Level level) {
        super(type, level);
        // Door opening needs ground navigation. It pairs with the OpenDoorGoal registered in
        // registerGoals.
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        xpReward = 30;
        // The longsword drops 8.5% of the time, and the offhand never drops.
        setDropChance(EquipmentSlot.MAINHAND, 0.085f);
        setDropChance(EquipmentSlot.OFFHAND, 0.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The 5.0 attack damage is only a starting value, because equip overwrites it from the
        // look.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.45)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are an intact knight with full armor points, no look bits and no stance bits.
        super.defineSynchedData(builder);
        builder.define(DATA_LOOK, (byte) 0);
        builder.define(DATA_ARMOR, MAX_ARMOR);
        builder.define(DATA_STAGE, (byte) 0);
        builder.define(DATA_STANCE, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        // A lower number is a higher priority, so floating comes first. The door goal and the
        // night watch share priority 3.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new PlateKnightAttackGoal(this));
        goalSelector.addGoal(3, new KnightNightWatchGoal(this));
        goalSelector.addGoal(3, new OpenDoorGoal(this, true));
        goalSelector.addGoal(4, new ReturnToPostGoal(this, 0.6));
        goalSelector.addGoal(5, new OutdoorStrollGoal(this, 0.5));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        registerTargets();
    }

    // --- looks -------------------------------------------------------------------------

    public boolean isCaptain() {
        // The look accessors each test one bit of DATA_LOOK.
        return (entityData.get(DATA_LOOK) & 1) != 0;
    }

    public boolean isEngraved() {
        return (entityData.get(DATA_LOOK) & 2) != 0;
    }

    public boolean hasShield() {
        return (entityData.get(DATA_LOOK) & 4) != 0;
    }

    public boolean isClose() {
        return (entityData.get(DATA_LOOK) & 8) != 0;
    }

    public void setLook(boolean captain, boolean engraved, boolean shield) {
        // This overload leaves the close bit clear.
        setLook(captain, engraved, shield, false);
    }

    public void setLook(boolean captain, boolean engraved, boolean shield, boolean close) {
        // For example, captain=true, engraved=false, shield=false gives 1 | 4 = 5. The display
        // name is refreshed because getTypeName depends on the captain bit.
        entityData.set(DATA_LOOK, (byte) ((captain ? 1 : 0) | (engraved ? 2 : 0) | (shield || captain ? 4 : 0) | (close ? 8 : 0)));
        lookChosen = true;
        bar.setName(getDisplayName());
    }

    /** Restores saved armor points + the matching piece stage without re-triggering the break FX. */
    public void restoreArmor(float points, int stage) {
        // Writes the synced values directly instead of going through setArmorPoints, so no break
        // effects, nuggets or stagger happen. Points and stage are clamped separately and are not
        // checked against each other.
        entityData.set(DATA_ARMOR, Mth.clamp(points, 0, MAX_ARMOR));
        entityData.set(DATA_STAGE, (byte) Mth.clamp(stage, 0, 4));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData groupData) {
        if (!lookChosen) {
            // Each roll draws from the mob's random in order: captain, then engraved, then shield
            // (only for non-captains).
            boolean captain = random.nextFloat() < CAPTAIN_CHANCE;
            setLook(captain, random.nextFloat() < ENGRAVED_CHANCE, captain || random.nextFloat() < SHIELD_CHANCE);
        }
        return super.finalizeSpawn(level, difficulty, reason, groupData);
    }

    @Override
    public void equip() {
        // The shield is a look bit, not an item, so the offhand is always cleared. Base damage is
        // 5.0 without a shield, 3.0 for a shield bearer and 2.0 for a captain, who always has the
        // shield bit.
        boolean captain = isCaptain();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(captain
                ? ModItems.DIAMOND_LONGSWORD.get() : ModItems.IRON_LONGSWORD.get()));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        double base = !hasShield() ? 5.0 : captain ? 2.0 : 3.0;
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(base);
    }

    @Override
    protected Component getTypeName() {
        // The translation key ends in "captain" or "black", chosen by the captain bit.
        return Component.translatable("entity.sundered_realms.plate_knight."
                + (isCaptain() ? "captain" : "black"));
    }

    // --- combat state ------------------------------------------------------------------

    // Stance bits live in the synced data byte so clients drive the animations from the
    // same flags the server's goal sets.
    private static final int STANCE_CLOSING = 1;
    /**
     * The stance bits share the synced DATA_STANCE byte, so each setter must touch only its own
     * bit.
     */
    private static final int STANCE_SHIELD_UP = 2;
    private static final int STANCE_PARRYING = 4;
    private static final int STANCE_TAUNTING = 8;

    private void setStanceBit(int bit, boolean value) {
        // Read-modify-write on the byte. For example, with cur = 0b0101, clearing bit 4 leaves
        // 0b0001.
        byte cur = entityData.get(DATA_STANCE);
        entityData.set(DATA_STANCE, (byte) (value ? cur | bit : cur & ~bit));
    }

    private boolean stanceBit(int bit) {
        return (entityData.get(DATA_STANCE) & bit) != 0;
    }

    public void setClosing(boolean closing) {
        setStanceBit(STANCE_CLOSING, closing);
    }

    public boolean isClosing() {
        return stanceBit(STANCE_CLOSING);
    }

    public void setShieldRaised(boolean raised) {
        // Lowering always succeeds. Raising needs the shield bit and an expired knockdown, so with
        // shieldDownUntil = 500 and tickCount = 450 the bit stays clear.
        setStanceBit(STANCE_SHIELD_UP, raised && hasShield() && tickCount >= shieldDownUntil);
    }

    public boolean isShieldRaised() {
        return stanceBit(STANCE_SHIELD_UP);
    }

    /** The parry window: a frontal melee hit during it is deflected and recorded for {@link #consumeParried}. */
    public void setParrying(boolean parrying) {
        setStanceBit(STANCE_PARRYING, parrying);
        // Opening a new window clears the latch, so a parry left over from an earlier window is
        // not reported.
        if (parrying) parried = false;
    }

    public boolean isParrying() {
        return stanceBit(STANCE_PARRYING);
    }

    /** Drives the taunt pose in the movement controller. */
    public void setTaunting(boolean taunting) {
        setStanceBit(STANCE_TAUNTING, taunting);
    }

    public boolean isTaunting() {
        return stanceBit(STANCE_TAUNTING);
    }

    /** True exactly once after a successful parry. */
    public boolean consumeParried() {
        boolean was = parried;
        parried = false;
        return was;
    }

    public boolean isStaggered() {
        // False once tickCount reaches the deadline set by breakPiece, and false from spawn
        // because staggerUntil starts at 0.
        return tickCount < staggerUntil;
    }

    public float getArmorPoints() {
        return entityData.get(DATA_ARMOR);
    }

    public int getStage() {
        return entityData.get(DATA_STAGE);
    }

    public boolean hasHelm() {
        // The helm is gone from stage 2 onward, that is, once points fall to 40 or less.
        return getStage() < 2;
    }

    // --- the buffer --------------------------------------------------------------------

    public void setArmorPoints(float points) {
        // Stages only ever advance here, so raising the points again does not restore lost pieces.
        points = Mth.clamp(points, 0, MAX_ARMOR);
        entityData.set(DATA_ARMOR, points);
        // For example, 50 points gives target 1. A drop from 65 to 15 gives target 3, and the loop
        // breaks stages 1, 2 and 3 one by one, each with its own effects.
        int target = points <= 0 ? 4 : points <= 20 ? 3 : points <= 40 ? 2 : points <= 60 ? 1 : 0;
        while (getStage() < target) {
            breakPiece(getStage() + 1);
        }
    }

    private void breakPiece(int stage) {
        entityData.set(DATA_STAGE, (byte) stage);
        // On the client only the stage is written. Sounds, particles, drops and stagger happen on
        // the server.
        if (!(level() instanceof ServerLevel sl)) return;
        // anvil clang + metal particles where the piece just left
        double h = switch (stage) { case 2 -> 1.75; case 3 -> 1.15; case 1 -> 1.45; default -> 0.6; };
        sl.playSound(null, getX(), getY() + h, getZ(), SoundEvents.ANVIL_LAND, getSoundSource(),
                0.6f, 1.3f + random.nextFloat() * 0.2f);
        sl.playSound(null, getX(), getY() + h, getZ(), SoundEvents.ITEM_BREAK, getSoundSource(),
                1.0f, 0.8f);
        sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.IRON_INGOT)),
                getX(), getY() + h, getZ(), 24, 0.35, 0.2, 0.35, 0.12);
        // 1-2 nuggets drop with each piece
        int nuggets = 1 + random.nextInt(2);
        for (int i = 0; i < nuggets; i++) {
            spawnAtLocation(new ItemStack(Items.IRON_NUGGET), (float) h);
        }
        // The stagger and the stopped path make the knight pause after every piece, while the
        // armor_break animation plays on the attacks controller.
        staggerUntil = tickCount + STAGGER_TICKS;
        getNavigation().stop();
        triggerAnim("attacks", "armor_break");
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Block and glance checks run only on the server, for hits the knight is not invulnerable
        // to, while it is still alive. Every other case goes straight to the parent hurt.
        if (!level().isClientSide() && !isInvulnerableTo(source) && !isDeadOrDying()) {
            // raised shield (or the parry window) blocks frontal hits: no damage at all
            if (blocks(source)) {
                // A block during the parry window counts as perfect: it gives a quieter, higher
                // clang, sets the parried latch and throws sparks. A plain shield block may
                // instead be knocked down.
                boolean perfect = isParrying();
                playSound(perfect ? SoundEvents.ANVIL_LAND : SoundEvents.SHIELD_BLOCK,
                        perfect ? 0.4f : 1.0f, perfect ? 1.7f : 0.8f + random.nextFloat() * 0.4f);
                if (perfect) {
                    parried = true;
                    sparks(source);
                } else if (source.getEntity() instanceof LivingEntity attacker && attacker.canDisableShield()) {
                    // shield-disabling attackers knock the shield down for 100 ticks
                    shieldDownUntil = tickCount + 100;
                    setShieldRaised(false);
                    playSound(SoundEvents.SHIELD_BREAK, 0.8f, 0.8f + random.nextFloat() * 0.4f);
                }
                // Returning false reports the hit as not taken, but struckBy has already
                // remembered the attacker.
                struckBy(source);
                return false; // blocked hit deals no damage
            }
            // the plates turn the blow: no damage, just a spark
            if (getArmorPoints() > 0 && glances(source)) {
                playSound(SoundEvents.ANVIL_LAND, 0.35f, 1.8f + random.nextFloat() * 0.2f);
                sparks(source);
                struckBy(source);
                return false; // the attacker is still remembered like any hit
            }
            // Hits that pass both checks reach actuallyHurt through the parent hurt, which applies
            // the armor buffer.
            return super.hurt(source, amount);
        }
        return super.hurt(source, amount);
    }

    /**
     * Records the living attacker of a blocked or glancing hit, so the knight still
     * retaliates even though no damage went through.
     */
    private void struckBy(DamageSource source) {
        // The self check keeps the knight from recording itself as its own attacker.
        if (source.getEntity() instanceof LivingEntity le && le != this) {
            setLastHurtByMob(le);
        }
    }

    /** Shield raised or parrying, and the blow arriving within 70 deg of the body's facing. */
    private boolean blocks(DamageSource source) {
        boolean shieldUp = isShieldRaised() && hasShield();
        // Bracing needs a living direct attacker, so projectiles are never parried. They can still
        // be blocked by a raised shield.
        boolean braced = isParrying() && source.getDirectEntity() instanceof LivingEntity;
        // Damage tagged to bypass shields and dragon fire are never blocked, and neither is a hit
        // with no source position.
        if (!shieldUp && !braced || source.is(DamageTypeTags.BYPASSES_SHIELD)
                || FireDragonEntity.isDragonFire(source)) return false;
        Vec3 origin = source.getSourcePosition();
        if (origin == null) return false;
        // Both vectors are flat, built from the body yaw and the attacker's horizontal offset. The
        // dot product must exceed cos 70°, about 0.342, so an attacker straight to the side (dot
        // 0) is not blocked. A source within 0.01 blocks of the knight's own position never counts
        // as frontal.
        Vec3 look = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 toAttacker = new Vec3(origin.x - getX(), 0, origin.z - getZ());
        return toAttacker.lengthSqr() > 1.0e-4 && look.dot(toAttacker.normalize()) > Math.cos(Math.toRadians(70));
    }

    private boolean glances(DamageSource source) {
        return glancesOff(source, this);
    }

    /**
     * The plates deflect weak blows: arrows of unknown origin or from bows below Power III,
     * and iron-tier melee some of the time. Crossbow bolts never glance off.
     */
    public static boolean glancesOff(DamageSource source, LivingEntity wearer) {
        // An arrow is judged by the weapon that fired it. With no weapon it glances, and a
        // crossbow never glances. Any other weapon glances below Power III, so Power II glances,
        // Power III gets through, and a weapon with no Power counts as level 0 and glances.
        if (source.getDirectEntity() instanceof AbstractArrow arrow) {
            ItemStack weapon = arrow.getWeaponItem();
            if (weapon == null || weapon.isEmpty()) return true; // unknown: deflect
            if (weapon.getItem() instanceof CrossbowItem) {
                return false;
            }
            var enchants = wearer.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            // getHolderOrThrow throws if the Power enchantment is missing from the registry.
            Holder<Enchantment> power = enchants.getHolderOrThrow(Enchantments.POWER);
            return EnchantmentHelper.getItemEnchantmentLevel(power, weapon) < 3;
        }
        // For melee, only a living direct attacker holding an iron-tier item is considered. The
        // roll uses the wearer's random, so one blow in four glances on average.
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && attacker.getMainHandItem().getItem() instanceof TieredItem tiered
                && tiered.getTier() == Tiers.IRON) {
            return wearer.getRandom().nextFloat() < IRON_GLANCE;
        }
        return false;
    }

    private void sparks(DamageSource source) {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 origin = source.getSourcePosition();
        // Sparks appear at chest height, shifted 0.4 blocks horizontally toward the source when a
        // source position is known.
        Vec3 at = position().add(0, 1.2, 0);
        if (origin != null) at = at.add(new Vec3(origin.x - getX(), 0, origin.z - getZ()).normalize().scale(0.4));
        sl.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.25, 0.15, 0.25);
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        // The buffer applies only while armor points remain. Damage that bypasses armor, dragon
        // fire, and a call with no damage container on the stack take the normal path.
        if (!isInvulnerableTo(source) && getArmorPoints() > 0
                && !source.is(DamageTypeTags.BYPASSES_ARMOR)
                && !FireDragonEntity.isDragonFire(source)
                && !this.damageContainers.isEmpty()) {
            // peek reads the container of the current hit without removing it. getNewDamage is the
            // damage after earlier reductions.
            DamageContainer container = this.damageContainers.peek();
            float post = container.getNewDamage();
            float factor = armorFactor(source);
            if (factor <= 0.25f) sparks(source);
            // For example, 8 damage from an iron sword (factor 0.5) costs 4 armor points, and
            // health takes 8 * 0.25 = 2. A player's bare fist (factor 0) leaves the points
            // unchanged, but health still takes the 25% share.
            setArmorPoints(getArmorPoints() - post * factor);
            // Both the container and the local amount are cut, so the parent call receives only
            // the health share. Once the points reach 0, later hits skip this branch and deal full
            // damage.
            container.setNewDamage(post * HEALTH_SHARE);
            amount = post * HEALTH_SHARE; // only this share reaches health
        }
        super.actuallyHurt(source, amount);
    }

    /**
     * How strongly a hit wears down the armor points, as a multiplier on its damage.
     * Explosions and arrows count fully, other projectiles half; melee depends on the
     * weapon's tier, with axes and maces hitting harder.
     */
    public static float armorFactor(DamageSource source) {
        // Explosions are checked before projectiles, so an explosive projectile counts fully.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return 1.0f; // TNT, creepers
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile) {
            // Arrows count 1.0, and other projectiles such as thrown items count 0.5.
            return direct instanceof AbstractArrow ? 1.0f : 0.5f;
        }
        // Melee uses the source entity, not the direct entity. An axe is a tiered item, so its
        // tier factor is scaled by 1.5: a netherite axe gives 1.25 * 1.5 = 1.875, an iron axe
        // 0.75, and a mace 1.0 * 2 = 2.0. A non-player mob attacking bare-handed counts 1.0.
        if (source.getEntity() instanceof LivingEntity attacker) {
            ItemStack held = attacker.getMainHandItem();
            float factor;
            if (held.getItem() instanceof TieredItem tiered) {
                factor = tierFactor(tiered.getTier());
            } else if (held.getItem() instanceof MaceItem
                    || held.getItem() instanceof TridentItem) {
                factor = 1.0f;
            } else {
                factor = attacker instanceof Player ? 0.0f : 1.0f; // player fists bounce off
            }
            if (held.getItem() instanceof AxeItem) factor *= 1.5f;
            else if (held.getItem() instanceof MaceItem) factor *= 2.0f;
            return factor;
        }
        // Damage with no living source and no projectile, such as the environment, counts fully.
        return 1.0f;
    }

    private static float tierFactor(Tier tier) {
        // the named tiers plus the unknown-tier interpolation, classified by effective
        // damage bonus (wooden sword 0, stone 1, iron 2, gold 0, diamond 3, netherite 4)
        if (tier == Tiers.WOOD || tier == Tiers.GOLD) return 0.1f;
        if (tier == Tiers.STONE) return 0.25f;
        if (tier == Tiers.IRON) return 0.5f;
        if (tier == Tiers.DIAMOND) return 1.0f;
        if (tier == Tiers.NETHERITE) return 1.25f;
        // A tier not named above is classified by its damage bonus, so a bonus of 2.5 falls in the
        // iron band and gives 0.5.
        float bonus = tier.getAttackDamageBonus();
        return bonus < 1.0f ? 0.1f : bonus < 2.0f ? 0.25f
                : bonus < 3.0f ? 0.5f : bonus < 4.0f ? 1.0f : 1.25f;
    }

    // --- boss bar ----------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        // Runs on the server each AI step. Without a target, the closing and shield bits are
        // cleared so the client poses relax. Only captains go on to refresh the boss bar, every 10
        // ticks.
        super.customServerAiStep();
        if (getTarget() == null) {
            setClosing(false);
            setShieldRaised(false);
        }
        if (!isCaptain()) return;
        if (tickCount % 10 == 0) updateBar();
    }

    private void updateBar() {
        boolean buffered = getArmorPoints() > 0;
        // While armor points remain, the bar is white and shows the armor fraction: 30 of 80
        // points gives 0.375. After that it turns red and shows the health fraction.
        bar.setColor(buffered ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.RED);
        bar.setProgress(buffered ? getArmorPoints() / MAX_ARMOR : getHealth() / getMaxHealth());
        bar.setName(getDisplayName());

        // The bar shows while the knight has a target or was hurt within the last 200 ticks.
        boolean show = getTarget() != null || (tickCount - getLastHurtByMobTimestamp()) < 200;
        // Iterating over a copy lets removePlayer change the bar's viewer set without disturbing
        // the loop.
        for (ServerPlayer sp : List.copyOf(bar.getPlayers())) {
            if (!show || sp.distanceToSqr(this) > BAR_RANGE * BAR_RANGE || !sp.isAlive()) {
                bar.removePlayer(sp);
            }
        }
        if (show && level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                // Every nearby non-spectator is offered the bar on each refresh, including players
                // who already see it.
                if (sp.distanceToSqr(this) <= BAR_RANGE * BAR_RANGE && !sp.isSpectator()) {
                    bar.addPlayer(sp);
                }
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // A player who stops tracking the knight also loses its bar.
        bar.removePlayer(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Viewers are cleared before removal, so no one keeps a bar for an entity that no longer
        // exists.
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Any running triggered attack or break animation is stopped, so the held death pose plays
        // cleanly.
        stopTriggeredAnim("attacks", null);
        bar.removeAllPlayers();
    }

    @Override
    protected void tickDeath() {
        // This replaces the parent death timer. The body is removed only on the server after
        // DEATH_TICKS, and the isRemoved check keeps the poof and removal from repeating.
        deathTime++;
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.POOF, getX(), getY() + 0.4, getZ(),
                    20, 0.5, 0.3, 0.5, 0.02);
            remove(RemovalReason.KILLED);
        }
    }

    // --- persistence -------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the look byte, armor points and stage, which readAdditionalSaveData reads back.
        super.addAdditionalSaveData(tag);
        tag.putByte("Look", entityData.get(DATA_LOOK));
        tag.putFloat("PlateArmor", getArmorPoints());
        tag.putByte("PlateStage", (byte) getStage());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Armor and stage are restored only when a Look tag is present. Otherwise the spawn
        // defaults of full points and stage 0 stay, and finalizeSpawn may still roll a look.
        if (tag.contains("Look")) {
            entityData.set(DATA_LOOK, tag.getByte("Look"));
            lookChosen = true;
            // set the buffer state directly; setArmorPoints would replay the break effects
            entityData.set(DATA_STAGE, tag.getByte("PlateStage"));
            entityData.set(DATA_ARMOR, tag.getFloat("PlateArmor"));
        }
        // The name is refreshed even without a Look tag, because the display name may come from
        // the parent's saved data.
        bar.setName(getDisplayName());
    }

    // --- animation ---------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 4, state -> {
            // Checks run in a fixed order: death first, then taunt, then the closing-stance poses,
            // then plain movement.
            if (isDeadOrDying()) {
                return state.setAndContinue(DIE);
            }
            if (isTaunting()) {
                tauntSeen = tickCount;
                return state.setAndContinue(TAUNT);
            }
            // longer blend for a few ticks after a taunt; everything else moderate
            state.getController().transitionLength(tickCount - tauntSeen < 3 ? TAUNT_BLEND_OUT : 4);
            boolean shield = hasShield();
            // Guard and advance poses need both the aggressive flag and the synced closing bit.
            // Shield bearers get the shield variants here.
            if (isAggressive() && isClosing()) {
                // guard / advance poses only while the goal has the knight closing in
                if (shield) {
                    return state.setAndContinue(state.isMoving() ? SHIELD_ADVANCE : SHIELD_GUARD);
                }
                return state.setAndContinue(state.isMoving() ? ADVANCE : GUARD);
            }
            if (state.isMoving()) {
                return state.setAndContinue(isAggressive() ? RUN : WALK);
            }
            return state.setAndContinue(IDLE);
        }));

        // carry the shield whenever the knight is not in the closing stance
        controllers.add(new AnimationController<>(this, "shield", 4, state -> {
            // The shield layer is the complement of the closing branch above. It plays only
            // outside that stance, choosing the raised or carried pose from the synced bit, and
            // returns STOP otherwise.
            if (hasShield() && !isDeadOrDying() && (!isAggressive() || !isClosing())) {
                return state.setAndContinue(isShieldRaised() ? SHIELD_UP : SHIELD_CARRY);
            }
            return PlayState.STOP;
        }));

        // This controller never picks an animation by itself and plays only triggered ones. These
        // are one for each attack-goal Move plus parry (held on its last frame), war_cry, taunt
        // and armor_break, which breakPiece triggers.
        AnimationController<PlateKnightEntity> attacks = new AnimationController<>(this, "attacks", 2,
                state -> PlayState.STOP);
        for (PlateKnightAttackGoal.Move move : PlateKnightAttackGoal.Move.values()) {
            attacks.triggerableAnim(move.trigger, RawAnimation.begin().thenPlay(move.animation));
        }
        attacks.triggerableAnim("parry", RawAnimation.begin().thenPlayAndHold("misc.parry"));
        attacks.triggerableAnim("war_cry", RawAnimation.begin().thenPlay("misc.war_cry"));
        attacks.triggerableAnim("taunt", RawAnimation.begin().thenPlay("misc.taunt"));
        attacks.triggerableAnim("armor_break", RawAnimation.begin().thenPlay("misc.armor_break"));
        controllers.add(attacks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single cache created with the entity.
        return cache;
    }
}
