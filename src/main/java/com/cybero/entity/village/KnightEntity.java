/*
 * Defines a knight on foot that guards, fights and dies through three linked pieces: prioritised
 * goals, an off-hand shield and GeckoLib animation controllers. The shield is raised and lowered
 * by using the off-hand item, and the "shield" controller shows SHIELD_UP while the knight is
 * blocking. Attack animations play only when triggered by name on the attack controller, one
 * trigger per KnightAttackGoal.Move. On death, any running attack animation is stopped, the
 * movement controller holds DIE, and tickDeath keeps the body in the world for DEATH_TICKS before
 * removing it.
 */
package com.cybero.entity.village;

import com.cybero.entity.ai.KnightAttackGoal;
import com.cybero.entity.ai.KnightNightWatchGoal;
import com.cybero.entity.ai.OutdoorStrollGoal;
import com.cybero.entity.ai.ReturnToPostGoal;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A knight on foot: sword and kingdom shield, guarding the village at night and fighting with
 * swings, thrusts and shield bashes. A mounted knight thrown from its horse becomes one.
 */
public class KnightEntity extends AbstractKnight {

    /** Ticks the body stays for the death animation. */
    private static final int DEATH_TICKS = 60;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation SHIELD_UP = RawAnimation.begin().thenLoop("misc.shield_up");
    /**
     * thenPlayAndHold leaves the last frame showing for the rest of the death wait, so the body
     * does not loop back to a standing pose.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Per-instance GeckoLib animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KnightEntity(EntityType<? extends KnightEntity> type, Level level) {
        super(type, level);
        // Doors can be opened only through ground navigation; any other navigation type skips this
        // and OpenDoorGoal has no door path to follow.
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        xpReward = 10;
        // Main-hand drop chance of 0.085 means about 8.5 kills in 100 drop the sword; the shield
        // gets 0, so it is not dropped as equipment.
        setDropChance(EquipmentSlot.MAINHAND, 0.085f);
        setDropChance(EquipmentSlot.OFFHAND, 0.0f);
    }

    /** 40 health, as the rider of a mounted knight, so a thrown rider keeps what it had. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.45)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        // A lower number wins when goals compete for the same controls: floating (0) comes before
        // attacking (2), attacking before the night watch and door goals (both 3), and those
        // before returning to post, strolling and looking around.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new KnightAttackGoal(this));
        goalSelector.addGoal(3, new KnightNightWatchGoal(this));
        goalSelector.addGoal(3, new OpenDoorGoal(this, true));
        goalSelector.addGoal(4, new ReturnToPostGoal(this, 0.6));
        goalSelector.addGoal(5, new OutdoorStrollGoal(this, 0.5));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        registerTargets();
    }

    // --- the shield, as a guard carries it ---------------------------------------------

    public boolean hasShield() {
        // Only a vanilla shield counts; with any other off-hand item, raiseShield does nothing.
        return getOffhandItem().is(Items.SHIELD);
    }

    /** Raises the shield if he has one and is not already using an item. */
    public void raiseShield() {
        // The isUsingItem check keeps a repeated call from restarting the use, and from cutting
        // off an item already in use.
        if (hasShield() && !isUsingItem()) {
            startUsingItem(InteractionHand.OFF_HAND);
        }
    }

    public void lowerShield() {
        // Stops only an off-hand use, so an item being used in the main hand keeps going.
        if (isUsingItem() && getUsedItemHand() == InteractionHand.OFF_HAND) {
            stopUsingItem();
        }
    }

    // --- death -------------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Cuts off any triggered attack animation, with no animation name given, so a swing does
        // not play over the death pose.
        stopTriggeredAnim(KnightAttackGoal.CONTROLLER, null);
    }

    @Override
    protected void tickDeath() {
        // deathTime counts up on both sides, but only the server removes the body. At 20 ticks a
        // second, 60 ticks is three seconds.
        deathTime++;
        // The body stays so the held death animation can play out before removal.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.POOF, getX(), getY() + 0.4, getZ(),
                    20, 0.5, 0.3, 0.5, 0.02);
            // Called only when the body is not yet removed, so the puff of 20 particles and the
            // removal happen once.
            remove(RemovalReason.KILLED);
        }
    }

    // --- animation ---------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4-tick transition blends between loops. Death is checked first so that a dying
        // knight that is still sliding does not show WALK.
        controllers.add(new AnimationController<>(this, "movement", 4, state -> {
            if (isDeadOrDying()) {
                return state.setAndContinue(DIE);
            }
            if (state.isMoving()) {
                // A moving knight runs while aggressive and walks otherwise.
                return state.setAndContinue(isAggressive() ? RUN : WALK);
            }
            return state.setAndContinue(IDLE);
        }));
        // A separate controller lets the raised shield play over walking or running; it stops once
        // the knight is dying.
        controllers.add(new AnimationController<>(this, "shield", 4, state ->
                isBlocking() && !isDeadOrDying() ? state.setAndContinue(SHIELD_UP) : PlayState.STOP));
        // This controller returns STOP on its own, so it plays only animations fired by trigger
        // name, each blending in over 2 ticks.
        AnimationController<KnightEntity> attacks = new AnimationController<>(this, KnightAttackGoal.CONTROLLER, 2,
                state -> PlayState.STOP);
        // Every attack move gets a trigger, so the goal can fire any Move by its trigger name.
        for (KnightAttackGoal.Move move : KnightAttackGoal.Move.values()) {
            // thenPlay runs each move once rather than looping.
            attacks.triggerableAnim(move.trigger, RawAnimation.begin().thenPlay(move.animation));
        }
        controllers.add(attacks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
