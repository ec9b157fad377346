package com.cybero.entity.village;

import com.cybero.entity.dragon.FireDragonEntity;
import com.cybero.registry.ModEntityTypes;
import com.cybero.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * The mounted plate knight: a plate-armoured rider on a war horse. The rider's plate is worn
 * down by blows and breaks away in stages, with mail underneath once it is gone.
 *
 * <p>It is either a black knight or a captain. When it dismounts it becomes a Plate Knight
 * with the same look and the same remaining plate.
 */
public class MountedPlateKnightEntity extends MountedKnightEntity {

    /** Which plate this rider wears ({@link #isCaptain()}). */
    private static final EntityDataAccessor<Byte> DATA_PLATE_LOOK =
        SynchedEntityData.defineId(MountedPlateKnightEntity.class, EntityDataSerializers.BYTE);
    /** Plate still on the rider and how many pieces have broken off, synced for rendering. */
    private static final EntityDataAccessor<Float> DATA_RIDER_ARMOR =
        SynchedEntityData.defineId(MountedPlateKnightEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The number of plate pieces broken so far, from 0 to 4, where 4 means only mail is left.
     */
    private static final EntityDataAccessor<Byte> DATA_RIDER_STAGE =
        SynchedEntityData.defineId(MountedPlateKnightEntity.class, EntityDataSerializers.BYTE);

    /**
     * Also returned by maxRiderHealth and passed to setRiderHealth in the constructor.
     */
    public static final float PLATE_RIDER_HEALTH = 50.0f;
    /** Armour of the mail worn under the plate. */
    private static final float MAIL_ARMOR = 6.0f;
    private static final float CAPTAIN_CHANCE = 0.20f;

    /** True once {@link #setCaptain} / finalizeSpawn / loading fixed which plate to wear. */
    private boolean lookChosen;

    public MountedPlateKnightEntity(EntityType<? extends MountedPlateKnightEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        setRiderHealth(PLATE_RIDER_HEALTH);
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        setDropChance(EquipmentSlot.OFFHAND, 0.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 40.0)
            .add(Attributes.ARMOR, 14.0)
            .add(Attributes.ARMOR_TOUGHNESS, 3.0)
            .add(Attributes.ATTACK_DAMAGE, 3.0)
            .add(Attributes.MOVEMENT_SPEED, 0.23)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.80)
            .add(Attributes.FOLLOW_RANGE, 40.0)
            .add(Attributes.STEP_HEIGHT, 1.0)
            .add(Attributes.SAFE_FALL_DISTANCE, 6.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLATE_LOOK, (byte) 0);
        // A new rider starts with the full 80 plate, which is also the upper bound setRiderArmor
        // clamps to.
        builder.define(DATA_RIDER_ARMOR, PlateKnightEntity.MAX_ARMOR);
        builder.define(DATA_RIDER_STAGE, (byte) 0);
    }

    public boolean isCaptain() {
        // Only the lowest bit of the look byte marks a captain.
        return (entityData.get(DATA_PLATE_LOOK) & 1) != 0;
    }

    /** Picks the plate: plain black knight (false) or captain (true). */
    public void setCaptain(boolean captain) {
        entityData.set(DATA_PLATE_LOOK, (byte) (captain ? 1 : 0));
        // This flag is set only here and when loading, so finalizeSpawn can tell whether a look
        // has already been fixed.
        this.lookChosen = true;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // A look already set by setCaptain or by loading a save is kept, and only a fresh spawn
        // rolls the 20% captain chance.
        if (!lookChosen) {
            setCaptain(this.random.nextFloat() < CAPTAIN_CHANCE);
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
    }

    @Override
    public void equip() {
        // Captains carry a diamond longsword, others an iron one; the off hand stays empty.
        boolean captain = isCaptain();

        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(captain ? ModItems.DIAMOND_LONGSWORD.get() : ModItems.IRON_LONGSWORD.get()));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // The captain's base damage is lower than the black knight's.
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(captain ? 2.0 : 3.0);
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable("entity.sundered_realms.plate_knight." + (isCaptain() ? "captain" : "black"));
    }

    @Override
    public float maxRiderHealth() {
        return PLATE_RIDER_HEALTH;
    }

    public float getRiderArmor() {
        return entityData.get(DATA_RIDER_ARMOR);
    }

    public int getRiderStage() {
        return entityData.get(DATA_RIDER_STAGE);
    }

    public void setRiderArmor(float armor) {
        // Clamping keeps the synced value within 0 to 80, so a blow larger than the remaining
        // plate leaves it at 0 rather than negative.
        armor = Mth.clamp(armor, 0.0f, PlateKnightEntity.MAX_ARMOR);
        entityData.set(DATA_RIDER_ARMOR, armor);
        // The stage follows from the remaining plate in quarters; 4 means all plate is gone.
        // With the 80-point maximum the thresholds are 60, 40 and 20: for example, 45 remaining
        // gives stage 1, 20 gives stage 3, and exactly 0 gives stage 4.
        int target = armor <= 0 ? 4
            : armor <= PlateKnightEntity.MAX_ARMOR * 0.25f ? 3
            : armor <= PlateKnightEntity.MAX_ARMOR * 0.5f ? 2
            : armor <= PlateKnightEntity.MAX_ARMOR * 0.75f ? 1
            : 0;
        // The loop steps through every stage between the current one and the target, so one heavy
        // blow that takes the plate from full to empty breaks pieces 1, 2, 3 and 4 in turn, each
        // with its own sound, particles and nuggets. Raising the armour never lowers the stage.
        while (getRiderStage() < target) {
            // Stages only ever advance; each piece breaks in turn.
            pieceBreaks(getRiderStage() + 1);
        }
    }

    /**
     * Sets the broken-piece stage and, on the server, plays the breaking sounds, throws iron
     * particles and drops iron nuggets at a height that depends on the piece.
     */
    private void pieceBreaks(int pieceIndex) {
        entityData.set(DATA_RIDER_STAGE, (byte) pieceIndex);
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        double pieceY = switch (pieceIndex) {
            case 1 -> 1.3;
            case 2 -> 1.6;
            case 3 -> 1.0;
            default -> 0.5;
        };
        // The sound, particles and nuggets start 1.6 above the feet plus the piece's own offset,
        // e.g. 2.9 for piece 1.
        double sy = 1.6 + pieceY;
        level.playSound(null, getX(), getY() + sy, getZ(), SoundEvents.ANVIL_LAND, getSoundSource(), 0.6f, 1.3f + random.nextFloat() * 0.2f);
        level.playSound(null, getX(), getY() + sy, getZ(), SoundEvents.ITEM_BREAK, getSoundSource(), 1.0f, 0.8f);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.IRON_INGOT)), getX(), getY() + sy, getZ(), 24, 0.35, 0.2, 0.35, 0.12);
        int nuggets = 1 + random.nextInt(2); // 1-2 iron nuggets
        for (int i = 0; i < nuggets; i++) {
            spawnAtLocation(new ItemStack(Items.IRON_NUGGET), (float) sy);
        }
    }

    @Override
    protected float riderDamage(DamageSource source, float amount) {
        // Armour-bypassing damage and dragon fire skip both the plate and the mail and reach the
        // rider in full.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR) || FireDragonEntity.isDragonFire(source)) {
            return amount;
        }
        if (getRiderArmor() > 0.0f) {
            // Uses the Plate Knight's glancing model.
            if (PlateKnightEntity.glancesOff(source, this)) {
                playSound(SoundEvents.ANVIL_LAND, 0.35f, 1.8f + random.nextFloat() * 0.2f);
                sparks(source);
                // A glancing blow leaves the plate untouched and returns -1 instead of a damage
                // amount.
                return -1.0f;
            }
            float factor = PlateKnightEntity.armorFactor(source);
            if (factor <= 0.25f) {
                sparks(source);
            }
            // Plate loss scales with the factor: a 10-point blow at factor 0.5 removes 5 plate,
            // and the rider still takes 2.5.
            setRiderArmor(getRiderArmor() - amount * factor);
            return amount * PlateKnightEntity.HEALTH_SHARE; // a quarter of the blow still reaches the rider
        }
        // Once the plate is gone, only the mail's 6 armour with no toughness reduces the blow.
        return CombatRules.getDamageAfterAbsorb(this, amount, source, MAIL_ARMOR, 0.0f);
    }

    /** The flash of a blow landing on steel. */
    private void sparks(DamageSource source) {
        if (level() instanceof ServerLevel level) {
            Vec3 from = source.getSourcePosition();
            Vec3 at = position().add(0, 2.4, 0);  // rider's chest height
            if (from != null) {
                // The flash is moved 0.4 horizontally toward where the blow came from; without a
                // source position it stays at the chest centre.
                at = at.add(new Vec3(from.x - getX(), 0, from.z - getZ()).normalize().scale(0.4));
            }
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.25, 0.15, 0.25);
        }
    }

    @Override
    protected ItemStack leftHorseArmor() {
        return new ItemStack(Items.DIAMOND_HORSE_ARMOR);
    }

    @Override
    protected int riderXp() {
        return 30;
    }

    @Override
    @Nullable
    protected AbstractKnight makeKnightOnFoot(ServerLevel level) {
        return ModEntityTypes.PLATE_KNIGHT.get().create(level);
    }

    @Override
    protected void dressKnightOnFoot(AbstractKnight knight) {
        // Only a Plate Knight receives the look and plate; any other knight on foot is returned
        // without being dressed.
        if (knight instanceof PlateKnightEntity plate) {
            // Carries over the look and the remaining plate.
            plate.setLook(isCaptain(), false, true, true);
            // The armour and stage are passed through as they are, so the knight on foot continues
            // from the same broken pieces.
            plate.restoreArmor(getRiderArmor(), getRiderStage());
            plate.equip();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Look", entityData.get(DATA_PLATE_LOOK));
        tag.putFloat("PlateArmor", getRiderArmor());
        tag.putByte("PlateStage", (byte) getRiderStage());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Look")) {
            entityData.set(DATA_PLATE_LOOK, tag.getByte("Look"));
            lookChosen = true;
        }
        if (tag.contains("PlateArmor")) {
            // Restores the saved plate and stage directly, without re-deriving the stage.
            entityData.set(DATA_RIDER_ARMOR, tag.getFloat("PlateArmor"));
            // If the tag has PlateArmor but no PlateStage, getByte gives 0, so the stage can
            // disagree with the saved armour until the next blow advances it.
            entityData.set(DATA_RIDER_STAGE, tag.getByte("PlateStage"));
        }
    }
}
