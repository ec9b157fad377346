// Stand-in for Minecraft's Mob: plain, only what the mod calls (see README).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Base class for AI-driven entities in this stub. The constructor builds the goal selectors,
 * controls, navigation and sensing, and registers goals only on a server-side level. Each server
 * AI step ticks sensing, then the target and ordinary goals, then navigation, the subclass hook
 * and the controls. Goals get a full tick on alternate ticks and only their running goals
 * otherwise. It also keeps per-slot drop chances, pathfinding maluses, a home restriction and
 * persistence flags, and saves and loads them as NBT.
 */
public abstract class Mob extends LivingEntity {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    private static final double DEFAULT_ATTACK_REACH = Math.sqrt(2.04F) - 0.6F;

    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    protected int xpReward;
    public int ambientSoundTime;
    private LivingEntity target;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
    private boolean canPickUpLoot;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private boolean leftHanded;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    private ResourceKey<LootTable> lootTable;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) dropChances.put(slot, DEFAULT_EQUIPMENT_DROP_CHANCE);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this);
    }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }

    // ---- AI ----

    // The vanilla order: sensing, target goals, goals, navigation, the mob's own step, then the controls.
    @Override
    protected void serverAiStep() {
        noActionTime++;
        sensing.tick();
        int i = tickCount + getId();
        if (i % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    // A NoAI mob neither thinks nor moves (it hangs where it is, as in the game).
    @Override
    public void aiStep() {
        // Vanilla Mob's aiStep also picks up nearby item entities when canPickUpLoot is set; this
        // stub does no pickup after super.aiStep, so the canPickUpLoot flag is only stored, saved
        // and copied.
        if (isNoAi()) return;
        super.aiStep();
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        bodyRotationControl.clientTick();
        return animStep;
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && !level().isClientSide() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public int getMaxHeadYRot() { return 75; }
    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(
                new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }

    public void setBaby(boolean baby) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        Entity first = getFirstPassenger();
        return !isNoAi() && first instanceof Mob mob ? mob : null;
    }

    // ---- spawning and persistence ----

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        // Vanilla also gives the follow-range attribute a random permanent bonus here; this stub
        // only rolls the 5% left-handed chance and hands spawnGroupData back unchanged.
        setLeftHanded(getRandom().nextFloat() < 0.05F);
        return spawnGroupData;
    }

    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    // The game's despawn rule; the level calls it for each mob once per tick.
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && this instanceof Enemy) {
            discard();
        } else if (!isPersistenceRequired() && !requiresCustomPersistence()) {
            Entity player = level().getNearestPlayer(this, -1.0);
            if (player != null) {
                double distance = player.distanceToSqr(this);
                int far = getType().getCategory().getDespawnDistance();
                if (distance > (double) (far * far) && removeWhenFarAway(distance)) discard();
            }
        } else {
            noActionTime = 0;
        }
    }

    // ---- restriction ----

    public void restrictTo(BlockPos pos, int distance) {
        this.restrictCenter = pos;
        this.restrictRadius = (float) distance;
    }

    public BlockPos getRestrictCenter() { return restrictCenter; }
    public float getRestrictRadius() { return restrictRadius; }
    public void clearRestriction() { this.restrictRadius = -1.0F; }
    public boolean hasRestriction() { return restrictRadius != -1.0F; }

    public boolean isWithinRestriction() {
        return isWithinRestriction(blockPosition());
    }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    // ---- pathfinding ----

    public float getPathfindingMalus(PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus == null ? type.getMalus() : malus;
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    // ---- equipment ----

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    protected float getEquipmentDropChance(EquipmentSlot slot) {
        return dropChances.get(slot);
    }

    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public ItemStack getBodyArmorItem() {
        return getItemBySlot(EquipmentSlot.BODY);
    }

    public void setBodyArmorItem(ItemStack stack) {
        setItemSlot(EquipmentSlot.BODY, stack);
    }

    public boolean canBeLeashed() {
        return !(this instanceof Enemy);
    }

    @Override
    public ItemStack getProjectile(ItemStack weapon) {
        if (weapon.getItem() instanceof ProjectileWeaponItem) {
            return CommonHooks.getProjectile(this, weapon, new ItemStack(Items.ARROW));
        }
        return CommonHooks.getProjectile(this, weapon, ItemStack.EMPTY);
    }

    // Equipment drops: only when a player hit the mob recently, unless the chance is above 1.
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            if (chance != 0.0F) {
                boolean guaranteed = chance > 1.0F;
                // Vanilla gives a non-guaranteed drop of a damageable item random wear before
                // dropping it; this stub drops the stack at full durability.
                if (!stack.isEmpty() && (recentlyHit || guaranteed) && getRandom().nextFloat() < chance) {
                    spawnAtLocation(stack);
                    setItemSlot(slot, ItemStack.EMPTY);
                }
            }
        }
    }

    @Override
    protected int getBaseExperienceReward() {
        if (xpReward > 0) {
            int reward = xpReward;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!getItemBySlot(slot).isEmpty() && getEquipmentDropChance(slot) <= 1.0F) reward += 1 + random.nextInt(3);
            }
            return reward;
        }
        return xpReward;
    }

    @Override
    public ResourceKey<LootTable> getLootTable() {
        return lootTable == null ? getDefaultLootTable() : lootTable;
    }

    // ---- combat ----

    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        // Vanilla adds weapon-enchantment damage and runs post-attack enchantment effects; this
        // stub uses the bare attack-damage attribute.
        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            float knockback = getKnockback(target, source);
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5F, Mth.sin(getYRot() * (float) (Math.PI / 180.0)), -Mth.cos(getYRot() * (float) (Math.PI / 180.0)));
                Vec3 m = getDeltaMovement();
                setDeltaMovement(m.x * 0.6, m.y, m.z * 0.6);
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        AABB a = getAttackBoundingBox();
        AABB b = entity.getBoundingBox();
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    protected AABB getAttackBoundingBox() {
        Entity vehicle = getVehicle();
        AABB box = getBoundingBox();
        if (vehicle != null) {
            AABB v = vehicle.getBoundingBox();
            box = new AABB(Math.min(box.minX, v.minX), box.minY, Math.min(box.minZ, v.minZ), Math.max(box.maxX, v.maxX), box.maxY, Math.max(box.maxZ, v.maxZ));
        }
        return box.inflate(DEFAULT_ATTACK_REACH, 0.0, DEFAULT_ATTACK_REACH);
    }

    // ---- interaction ----

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Vanilla's interact first handles a leash held by the player and name tag or spawn egg
        // use before mobInteract; this stub goes straight to mobInteract for any living mob.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- conversion ----

    public <T extends Mob> T convertTo(EntityType<T> type, boolean keepEquipment) {
        if (isRemoved()) return null;
        T mob = type.create(level());
        if (mob == null) return null;
        mob.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        mob.setBaby(isBaby());
        mob.setNoAi(isNoAi());
        if (hasCustomName()) {
            mob.setCustomName(getCustomName());
            mob.setCustomNameVisible(isCustomNameVisible());
        }
        if (isPersistenceRequired()) mob.setPersistenceRequired();
        mob.setInvulnerable(isInvulnerable());
        if (keepEquipment) {
            mob.setCanPickUpLoot(canPickUpLoot());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    mob.setItemSlot(slot, stack.copy());
                    mob.setDropChance(slot, getEquipmentDropChance(slot));
                    setItemSlot(slot, ItemStack.EMPTY);
                }
            }
        }
        level().addFreshEntity(mob);
        if (isPassenger()) {
            Entity vehicle = getVehicle();
            stopRiding();
            mob.startRiding(vehicle, true);
        }
        discard();
        return mob;
    }

    // ---- save / load ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        CompoundTag equipmentTag = new CompoundTag();
        CompoundTag chances = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) equipmentTag.put(slot.getName(), stack.save(registryAccess()));
            chances.putFloat(slot.getName(), getEquipmentDropChance(slot));
        }
        tag.put("Equipment", equipmentTag);
        tag.put("DropChances", chances);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
        if (hasRestriction()) {
            tag.putLong("RestrictCenter", restrictCenter.asLong());
            tag.putFloat("RestrictRadius", restrictRadius);
        }
        if (lootTable != null) tag.putString("DeathLootTable", lootTable.location().toString());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CanPickUpLoot", Tag.TAG_ANY_NUMERIC)) setCanPickUpLoot(tag.getBoolean("CanPickUpLoot"));
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        if (tag.contains("Equipment", Tag.TAG_COMPOUND)) {
            CompoundTag equipmentTag = tag.getCompound("Equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (equipmentTag.contains(slot.getName(), Tag.TAG_COMPOUND)) {
                    setItemSlot(slot, ItemStack.parseOptional(registryAccess(), equipmentTag.getCompound(slot.getName())));
                }
            }
        }
        if (tag.contains("DropChances", Tag.TAG_COMPOUND)) {
            CompoundTag chances = tag.getCompound("DropChances");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (chances.contains(slot.getName(), Tag.TAG_ANY_NUMERIC)) dropChances.put(slot, chances.getFloat(slot.getName()));
            }
        }
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
        if (tag.contains("RestrictCenter", Tag.TAG_ANY_NUMERIC)) {
            restrictTo(BlockPos.of(tag.getLong("RestrictCenter")), (int) tag.getFloat("RestrictRadius"));
        }
        if (tag.contains("DeathLootTable", Tag.TAG_STRING)) {
            lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("DeathLootTable")));
        }
    }
}
