// Stand-in for Minecraft's LivingEntity: plain, only what the mod calls (see README).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final TagKey<DamageType> IS_FIRE = tag("is_fire");
    private static final TagKey<DamageType> IS_PROJECTILE = tag("is_projectile");
    private static final TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor");
    private static final TagKey<DamageType> BYPASSES_SHIELD = tag("bypasses_shield");
    private static final TagKey<DamageType> BYPASSES_COOLDOWN = tag("bypasses_cooldown");
    private static final TagKey<DamageType> BYPASSES_RESISTANCE = tag("bypasses_resistance");
    private static final TagKey<DamageType> BYPASSES_EFFECTS = tag("bypasses_effects");
    private static final TagKey<DamageType> NO_ANGER = tag("no_anger");
    private static final TagKey<DamageType> NO_IMPACT = tag("no_impact");
    private static final TagKey<DamageType> NO_KNOCKBACK = tag("no_knockback");
    private static final EntityDimensions SLEEPING_DIMENSIONS = EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    // What each slot held when its attribute modifiers were last applied.
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected Stack<DamageContainer> damageContainers = new Stack<>();
    protected Brain<?> brain;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int deathTime;
    public int hurtTime;
    public int hurtDuration;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private int noJumpDelay;
    private float speed;
    protected boolean dead;
    protected int noActionTime;
    protected float lastHurt;
    protected int lastHurtByPlayerTime;
    protected Player lastHurtByPlayer;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private int ticksUsingItem;
    private InteractionHand usingHand = InteractionHand.MAIN_HAND;
    private Optional<BlockPos> sleepingPos = Optional.empty();
    private float absorptionAmount;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier);
        this.setHealth(this.getMaxHealth());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
            lastEquipment.put(slot, ItemStack.EMPTY);
        }
        this.setYRot((float) (Math.random() * 360.0));
        this.yHeadRot = this.getYRot();
        this.yBodyRot = this.getYRot();
        this.brain = makeBrain();
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    protected Brain<?> makeBrain() {
        return new Brain<>();
    }

    public Brain<?> getBrain() {
        return brain;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.GRAVITY);
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    // Vanilla code paths that every living entity runs read some attributes a type may lack.
    private double attributeOr(Holder<Attribute> attribute, double fallback) {
        // The game reads these attributes with getAttributeValue, which throws for an attribute
        // the type's supplier lacks; here the fallback is returned instead.
        return attributes.hasAttribute(attribute) ? attributes.getValue(attribute) : fallback;
    }

    // ---- health ----

    public final float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        float health = getHealth();
        // The game first posts NeoForge's LivingHealEvent, which can change or cancel the amount;
        // no event is posted here.
        if (health > 0.0F) setHealth(health + amount);
    }

    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Only negative amounts are clamped here; the game also caps absorption at the MAX_ABSORPTION
     * attribute.
     */
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    // Living things can be hit by projectiles and picked, as in the game.
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public int getArmorValue() {
        return Mth.floor(attributeOr(Attributes.ARMOR, 0.0));
    }

    // ---- dimensions ----

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Dimensions are scaled only by age here; the game also multiplies them by getScale.
        return pose == Pose.SLEEPING ? SLEEPING_DIMENSIONS : getType().getDimensions().scale(getAgeScale());
    }

    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    public float getScale() {
        // This is fixed at 1, whereas the game returns the value of the SCALE attribute.
        return 1.0F;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public float maxUpStep() {
        // The game raises the step height to at least one block while a player controls the
        // entity; this stub does not.
        return (float) attributeOr(Attributes.STEP_HEIGHT, 0.6);
    }

    @Override
    protected double getDefaultGravity() {
        return attributeOr(Attributes.GRAVITY, 0.08);
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!level().isClientSide()) {
            detectEquipmentUpdates();
            // A lowered MAX_HEALTH caps the current health, as the game does.
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
        if (!isRemoved()) aiStep();
        tickHeadTurn(getYRot(), 0.0F);
        if (swinging || swingTime != 0) updateSwingTime();
    }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive() && !level().isClientSide() && isInWall()) hurt(damageSources().inWall(), 1.0F);
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
        if (lastHurtByMob != null) {
            if (!lastHurtByMob.isAlive()) setLastHurtByMob(null);
            else if (tickCount - lastHurtByMobTimestamp > 100) setLastHurtByMob(null);
        }
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    // The body turns toward the way it moves; the head stays within 75 degrees of the body.
    protected float tickHeadTurn(float yRot, float animStep) {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        if (dx * dx + dz * dz > 0.0025) {
            float moveYaw = (float) Mth.atan2(dz, dx) * (180.0F / (float) Math.PI) - 90.0F;
            float diff = Mth.wrapDegrees(moveYaw - yBodyRot);
            yBodyRot += diff * 0.3F;
        }
        float rel = Mth.wrapDegrees(yHeadRot - yBodyRot);
        if (rel < -75.0F) yBodyRot = yHeadRot + 75.0F;
        if (rel > 75.0F) yBodyRot = yHeadRot - 75.0F;
        return animStep;
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 v = getDeltaMovement();
        double vx = Math.abs(v.x) < 0.003 ? 0.0 : v.x;
        double vy = Math.abs(v.y) < 0.003 ? 0.0 : v.y;
        double vz = Math.abs(v.z) < 0.003 ? 0.0 : v.z;
        setDeltaMovement(vx, vy, vz);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping) {
            if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            } else if (isInWater()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        // A dying mob has no input (isImmobile) but still falls.
        if (!isPassenger()) travel(new Vec3(xxa, yya, zza));
        if (!level().isClientSide()) pushEntities();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected void serverAiStep() {
    }

    // Ground and air movement: input turned by yRot, friction 0.6 blocks (x0.91), gravity, drag.
    public void travel(Vec3 input) {
        double gravity = getGravity();
        if (getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) gravity = Math.min(gravity, 0.01);
        if (isInWater() || isInLava()) {
            float drag = isInWater() ? 0.8F : 0.5F;
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 m = getDeltaMovement().scale(drag);
            setDeltaMovement(m.x, m.y - gravity / 4.0, m.z);
            return;
        }
        // Ground friction is fixed at 0.6 here, while the game reads the friction of the block
        // underneath, so ice or slime behave like stone in this stub.
        float blockFriction = onGround() ? 0.6F : 1.0F;
        float friction = blockFriction * 0.91F;
        float moveSpeed = onGround() ? getSpeed() * (0.21600002F / (blockFriction * blockFriction * blockFriction)) : getFlyingSpeed();
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        double my = m.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) my += (0.05 * (double) (levitation.getAmplifier() + 1) - m.y) * 0.2;
        else my -= gravity;
        setDeltaMovement(m.x * (double) friction, my * 0.98, m.z * (double) friction);
    }

    protected float getFlyingSpeed() {
        return getControllingPassenger() instanceof Player ? getSpeed() * 0.1F : 0.02F;
    }

    /**
     * Unlike the game, a sprinting jump adds no forward boost here.
     */
    protected void jumpFromGround() {
        float power = getJumpPower();
        if (power > 1.0E-5F) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, Math.max((double) power, v.y), v.z);
            hasImpulse = true;
        }
    }

    protected float getJumpPower() {
        // The game also multiplies jump strength by the jump factor of the block below, which is
        // lower on honey; this stub does not.
        float base = (float) attributeOr(Attributes.JUMP_STRENGTH, 0.42);
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        return base + (jump != null ? 0.1F * (float) (jump.getAmplifier() + 1) : 0.0F);
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setYya(float yya) { this.yya = yya; }
    public void setZza(float zza) { this.zza = zza; }

    /**
     * There is no entity-cramming check here; the game damages a living entity pressed by more
     * neighbours than the maxEntityCramming rule allows.
     */
    protected void pushEntities() {
        List<Entity> list = level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !e.isPassengerOfSameVehicle(this));
        for (Entity entity : list) doPush(entity);
    }

    // ---- effects ----

    protected void tickEffects() {
        if (level().isClientSide()) return;
        List<MobEffectInstance> ended = new java.util.ArrayList<>();
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick(this, () -> {})) ended.add(instance);
        }
        for (MobEffectInstance instance : ended) {
            if (activeEffects.remove(instance.getEffect()) != null) onEffectRemoved(instance);
        }
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // The game posts NeoForge mob-effect events as an effect is added; none are posted here.
        if (!canBeAffected(instance)) return false;
        MobEffectInstance existing = activeEffects.get(instance.getEffect());
        if (existing == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            if (instance.getEffect().value().isInstantenous()) {
                instance.getEffect().value().applyEffectTick(this, instance.getAmplifier());
            }
            return true;
        }
        if (existing.update(instance)) {
            instance.getEffect().value().removeAttributeModifiers(attributes);
            instance.getEffect().value().addAttributeModifiers(attributes, existing.getAmplifier());
            return true;
        }
        return false;
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        // This accepts every effect; the game posts NeoForge's applicable event and refuses some
        // effects by type tag, such as poison and regeneration for types that ignore them.
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        instance.onEffectStarted(this);
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        instance.getEffect().value().removeAttributeModifiers(attributes);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) onEffectRemoved(removed);
        return removed != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) removeEffect(instance.getEffect());
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    @Override
    public boolean isInvisible() {
        return super.isInvisible() || hasEffect(MobEffects.INVISIBILITY);
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING);
    }

    // ---- damage ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (level().isClientSide()) return false;
        if (isDeadOrDying()) return false;
        if (source.is(IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        damageContainers.push(container);
        try {
            if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
            if (isSleeping()) stopSleeping();
            noActionTime = 0;
            amount = container.getNewDamage();
            boolean blocked = false;
            if (amount > 0.0F && isDamageSourceBlocked(source)) {
                hurtCurrentlyUsedShield(amount);
                amount = 0.0F;
                container.setNewDamage(0.0F);
                if (!source.is(IS_PROJECTILE) && source.getDirectEntity() instanceof LivingEntity attacker) blockUsingShield(attacker);
                blocked = true;
            }
            boolean fresh = true;
            if ((float) invulnerableTime > 10.0F && !source.is(BYPASSES_COOLDOWN)) {
                if (amount <= lastHurt) return false;
                container.setNewDamage(amount - lastHurt);
                actuallyHurt(source, container.getNewDamage());
                lastHurt = amount;
                fresh = false;
            } else {
                lastHurt = amount;
                invulnerableTime = 20;
                actuallyHurt(source, amount);
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            Entity attacker = source.getEntity();
            if (attacker != null) {
                if (attacker instanceof LivingEntity living && !source.is(NO_ANGER)) setLastHurtByMob(living);
                if (attacker instanceof Player player) {
                    lastHurtByPlayerTime = 100;
                    lastHurtByPlayer = player;
                }
            }
            if (fresh) {
                level().broadcastEntityEvent(this, blocked ? (byte) 29 : (byte) 2);
                if (!source.is(NO_IMPACT) && (!blocked || amount > 0.0F)) markHurt();
                if (!source.is(NO_KNOCKBACK)) {
                    double dx = 0.0;
                    double dz = 0.0;
                    if (source.getDirectEntity() instanceof Projectile projectile) {
                        Vec3 m = projectile.getDeltaMovement();
                        dx = -m.x;
                        dz = -m.z;
                    } else if (source.getSourcePosition() != null) {
                        dx = source.getSourcePosition().x - getX();
                        dz = source.getSourcePosition().z - getZ();
                    }
                    knockback(0.4F, dx, dz);
                }
            }
            // Death follows directly here with no totem-of-undying check, which in the game can
            // cancel death at this point.
            if (isDeadOrDying()) {
                if (fresh) {
                    SoundEvent death = getDeathSound();
                    if (death != null) playSound(death, getSoundVolume(), getVoicePitch());
                }
                die(source);
            } else if (fresh) {
                playHurtSound(source);
            }
            boolean took = !blocked || amount > 0.0F;
            if (took) {
                lastDamageSource = source;
                lastDamageStamp = level().getGameTime();
            }
            return took;
        } finally {
            damageContainers.remove(container);
        }
    }

    // Armour, resistance, then LivingDamageEvent.Pre, absorption, health, LivingDamageEvent.Post (NeoForge's order).
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        boolean own = damageContainers.isEmpty();
        DamageContainer container = own ? new DamageContainer(source, amount) : damageContainers.peek();
        if (own) damageContainers.push(container);
        try {
            float afterArmor = getDamageAfterArmorAbsorb(source, amount);
            float afterMagic = getDamageAfterMagicAbsorb(source, afterArmor);
            container.setNewDamage(afterMagic);
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
            float damage = Math.max(container.getNewDamage(), 0.0F);
            float absorbed = Math.min(getAbsorptionAmount(), damage);
            setAbsorptionAmount(getAbsorptionAmount() - absorbed);
            damage -= absorbed;
            // Unlike the game, the loss is neither logged to a combat tracker nor announced as a
            // damage game event.
            if (damage != 0.0F) setHealth(getHealth() - damage);
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
        } finally {
            if (own) damageContainers.remove(container);
        }
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        // The game also wears down the worn armour before this absorb step; this stub leaves
        // equipment undamaged.
        if (!source.is(BYPASSES_ARMOR)) {
            damage = CombatRules.getDamageAfterAbsorb(this, damage, source, (float) getArmorValue(), (float) attributeOr(Attributes.ARMOR_TOUGHNESS, 0.0));
        }
        return damage;
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float damage) {
        // Only the resistance effect counts here; the game then also lowers damage by enchantment
        // protection.
        if (source.is(BYPASSES_EFFECTS)) return damage;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(BYPASSES_RESISTANCE)) {
            int level = (resistance.getAmplifier() + 1) * 5;
            damage = Math.max(damage * (float) (25 - level) / 25.0F, 0.0F);
        }
        return damage;
    }

    public boolean isDamageSourceBlocked(DamageSource source) {
        // The game never counts a hit from an arrow with piercing as blocked; this stub makes no
        // such check.
        if (!source.is(BYPASSES_SHIELD) && isBlocking()) {
            Vec3 from = source.getSourcePosition();
            if (from != null) {
                Vec3 facing = calculateViewVector(0.0F, getYHeadRot());
                Vec3 toMe = position().subtract(from);
                toMe = new Vec3(toMe.x, 0.0, toMe.z).normalize();
                return toMe.dot(facing) < 0.0;
            }
        }
        return false;
    }

    protected void hurtCurrentlyUsedShield(float damage) {
    }

    protected void blockUsingShield(LivingEntity attacker) {
        attacker.blockedByShield(this);
    }

    protected void blockedByShield(LivingEntity defender) {
        knockback(0.5, defender.getX() - getX(), defender.getZ() - getZ());
    }

    public boolean canDisableShield() {
        return getMainHandItem().canDisableShield(ItemStack.EMPTY, this, this);
    }

    public void knockback(double strength, double x, double z) {
        // The game first posts NeoForge's LivingKnockBackEvent, which can change or cancel the
        // push; no event is posted here.
        strength *= 1.0 - attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        if (strength > 0.0) {
            hasImpulse = true;
            Vec3 v = getDeltaMovement();
            while (x * x + z * z < 1.0E-5) {
                x = (Math.random() - Math.random()) * 0.01;
                z = (Math.random() - Math.random()) * 0.01;
            }
            Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
            setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
        }
    }

    protected float getKnockback(Entity target, DamageSource source) {
        return (float) attributeOr(Attributes.ATTACK_KNOCKBACK, 0.0);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, multiplier));
        if (event.isCanceled()) return false;
        fallDistance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        boolean passengers = super.causeFallDamage(fallDistance, multiplier, source);
        // When damage is dealt, the game also plays fall and landing sounds; this stub only calls
        // hurt.
        int damage = calculateFallDamage(fallDistance, multiplier);
        if (damage > 0) {
            hurt(source, (float) damage);
            return true;
        }
        return passengers;
    }

    protected int calculateFallDamage(float fallDistance, float multiplier) {
        double safe = attributeOr(Attributes.SAFE_FALL_DISTANCE, 3.0);
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        if (jump != null) safe += jump.getAmplifier() + 1;
        return Mth.ceil((fallDistance - safe) * multiplier);
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    // ---- death ----

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (!isRemoved() && !dead) {
            Entity killer = source.getEntity();
            LivingEntity credit = getKillCredit();
            if (credit != null) credit.awardKillScore(this, 0, source);
            if (isSleeping()) stopSleeping();
            dead = true;
            if (level() instanceof ServerLevel serverLevel) {
                if (killer == null || killer.killedEntity(serverLevel, this)) dropAllDeathLoot(serverLevel, source);
                level().broadcastEntityEvent(this, (byte) 3);
            }
            setPose(Pose.DYING);
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        if (shouldDropLoot() && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            dropFromLootTable(source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        // No LivingDropsEvent is posted here; the game collects these drops and lets that event
        // cancel or change them before they are added.
        dropEquipment();
        dropExperience(source.getEntity());
    }

    protected void dropEquipment() {
    }

    protected void dropExperience(Entity killer) {
        if (level() instanceof ServerLevel serverLevel && (isAlwaysExperienceDropper()
                || lastHurtByPlayerTime > 0 && shouldDropExperience() && serverLevel.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT))) {
            // The game first passes the reward through NeoForge's experience-drop event; here it
            // goes straight to the orbs.
            ExperienceOrb.award(serverLevel, position(), getExperienceReward(serverLevel, killer));
        }
    }

    public final int getExperienceReward(ServerLevel level, Entity killer) {
        // This returns the base reward unchanged, whereas the game lets the killer's enchantments
        // adjust it.
        return getBaseExperienceReward();
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    protected boolean isAlwaysExperienceDropper() {
        return false;
    }

    public boolean shouldDropExperience() {
        return !isBaby();
    }

    protected boolean shouldDropLoot() {
        return !isBaby();
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        ResourceKey<LootTable> key = getLootTable();
        LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(key);
        // Only the entity, origin and damage source are given here; the game also adds the
        // attacking entities and, after a recent player hit, that player and luck, so loot entries
        // that depend on those see none.
        LootParams params = new LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .create(LootContextParamSets.ENTITY);
        for (ItemStack stack : table.getRandomItems(params)) spawnAtLocation(stack);
    }

    public ResourceKey<LootTable> getLootTable() {
        return getDefaultLootTable();
    }

    protected ResourceKey<LootTable> getDefaultLootTable() {
        return getType().getDefaultLootTable();
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // ---- who hurt whom ----

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity entity) {
        this.lastHurtByMob = entity;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = tickCount;
    }

    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public int getNoActionTime() { return noActionTime; }
    public void setNoActionTime(int time) { this.noActionTime = time; }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy();
    }

    public boolean canAttackType(EntityType<?> type) {
        return true;
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- sounds ----

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        RandomSource r = getRandom();
        return isBaby() ? (r.nextFloat() - r.nextFloat()) * 0.2F + 1.5F : (r.nextFloat() - r.nextFloat()) * 0.2F + 1.0F;
    }

    // ---- equipment ----

    // Called by ItemStack.hurtAndBreak when a worn or held item breaks.
    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {
        // Adding 47 to the ordinal gives MAINHAND 47, OFFHAND 48, FEET 49, LEGS 50, CHEST 51, HEAD
        // 52 and BODY 53; the game sends HEAD 49, CHEST 50, LEGS 51, FEET 52 and BODY 65, so
        // armour breaks carry other event ids here.
        level().broadcastEntityEvent(this, (byte) (47 + slot.ordinal()));
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(equipment.get(EquipmentSlot.FEET), equipment.get(EquipmentSlot.LEGS),
                equipment.get(EquipmentSlot.CHEST), equipment.get(EquipmentSlot.HEAD));
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    @Override
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public boolean isHolding(Item item) {
        return isHolding(stack -> stack.is(item));
    }

    public boolean isHolding(Predicate<ItemStack> predicate) {
        return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem());
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        EquipmentSlot slot = stack.getEquipmentSlot();
        if (slot != null) return slot;
        net.minecraft.world.item.Equipable equipable = net.minecraft.world.item.Equipable.get(stack);
        return equipable != null ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public ItemStack getProjectile(ItemStack weapon) {
        return ItemStack.EMPTY;
    }

    // Equipment attribute modifiers follow the slots: an item's modifiers apply while it is worn.
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = equipment.get(slot);
            ItemStack before = lastEquipment.get(slot);
            // Stacks are compared by identity here, so a stack changed in place is not re-applied;
            // the game compares stack contents and posts NeoForge's LivingEquipmentChangeEvent.
            if (now != before) {
                if (!before.isEmpty()) {
                    before.forEachModifier(EquipmentSlotGroup.bySlot(slot), (attribute, modifier) -> {
                        AttributeInstance instance = attributes.getInstance(attribute);
                        if (instance != null) instance.removeModifier(modifier.id());
                    });
                }
                if (!now.isEmpty()) {
                    now.forEachModifier(EquipmentSlotGroup.bySlot(slot), (attribute, modifier) -> {
                        AttributeInstance instance = attributes.getInstance(attribute);
                        if (instance != null) {
                            instance.removeModifier(modifier.id());
                            instance.addTransientModifier(modifier);
                        }
                    });
                }
                lastEquipment.put(slot, now);
            }
        }
    }

    // ---- using items ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // The game posts NeoForge's use-item start event here, which can cancel the use or change
        // its duration; no event is posted.
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            ticksUsingItem = 0;
            usingHand = hand;
        }
    }

    protected void updatingUsingItem() {
        if (isUsingItem()) {
            ItemStack held = getItemInHand(usingHand);
            if (held == useItem || (!held.isEmpty() && held.getItem() == useItem.getItem())) {
                useItem = held;
                ticksUsingItem++;
                useItem.onUseTick(level(), this, useItemRemaining);
                if (--useItemRemaining == 0 && !level().isClientSide()) completeUsingItem();
            } else {
                stopUsingItem();
            }
        }
    }

    protected void completeUsingItem() {
        if (!useItem.isEmpty() && isUsingItem()) {
            InteractionHand hand = usingHand;
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(hand, result);
            stopUsingItem();
        }
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        ticksUsingItem = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usingHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public int getTicksUsingItem() {
        return isUsingItem() ? ticksUsingItem : 0;
    }

    // A raised shield blocks once it has been up for 5 ticks, as in the game.
    public boolean isBlocking() {
        return isUsingItem() && useItem.canPerformAction(ItemAbilities.SHIELD_BLOCK) && ticksUsingItem >= 5;
    }

    public boolean isFallFlying() {
        // This is always false, whereas the game reads the fall-flying entity flag, so elytra
        // gliding is never reported here.
        return false;
    }

    // ---- swinging ----

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // The swing length is fixed at 6 ticks here, so half is 3, and nothing is sent to clients;
        // the game lengthens or shortens it with haste and mining fatigue and broadcasts the
        // animation.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / 6.0F;
    }

    // ---- sleeping ----

    public Optional<BlockPos> getSleepingPos() { return sleepingPos; }
    public void setSleepingPos(BlockPos pos) { this.sleepingPos = Optional.of(pos); }
    public void clearSleepingPos() { this.sleepingPos = Optional.empty(); }
    public boolean isSleeping() { return sleepingPos.isPresent(); }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            level().setBlock(pos, state.setValue(net.minecraft.world.level.block.BedBlock.OCCUPIED, true), 3);
        }
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
    }

    public void stopSleeping() {
        sleepingPos.ifPresent(pos -> {
            BlockState state = level().getBlockState(pos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
                level().setBlock(pos, state.setValue(net.minecraft.world.level.block.BedBlock.OCCUPIED, false), 3);
            }
            // The entity is placed on the bed block itself here; the game looks for a free
            // stand-up spot beside the bed.
            setPos(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5);
        });
        setPose(Pose.STANDING);
        clearSleepingPos();
    }

    // ---- riding ----

    @Override
    public void removeVehicle() {
        Entity old = getVehicle();
        super.removeVehicle();
        if (old != null && old != getVehicle() && !level().isClientSide()) dismountVehicle(old);
    }

    public void dismountVehicle(Entity vehicle) {
        Vec3 to = isRemoved() ? position() : vehicle.getDismountLocationForPassenger(this);
        dismountTo(to.x, to.y, to.z);
    }

    // ---- save / load ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) list.add(instance.save());
            tag.put("active_effects", list);
        }
        sleepingPos.ifPresent(pos -> {
            tag.putInt("SleepingX", pos.getX());
            tag.putInt("SleepingY", pos.getY());
            tag.putInt("SleepingZ", pos.getZ());
        });
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.load(list.getCompound(i));
                if (instance != null) activeEffects.put(instance.getEffect(), instance);
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        lastHurtByMobTimestamp = tag.getInt("HurtByTimestamp");
        if (tag.contains("SleepingX", Tag.TAG_ANY_NUMERIC)) {
            BlockPos pos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
            setSleepingPos(pos);
            setPose(Pose.SLEEPING);
        }
    }
}
