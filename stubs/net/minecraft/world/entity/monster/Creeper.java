// Stand-in for Minecraft's Creeper: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

import java.util.EnumSet;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        // No goal here makes it flee cats or ocelots, unlike the game.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new SwellGoal());
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(2, new HurtByTargetGoal(this));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    private static final int MAX_SWELL = 30;
    private static final int EXPLOSION_RADIUS = 3;
    private int swell;
    /**
     * The game syncs this direction to clients, but here it is a plain field used only on the
     * server.
     */
    private int swellDir = -1;

    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    /** Swells while its target stays close and in sight; at full swell it explodes and is gone. */
    @Override
    public void tick() {
        if (isAlive() && !level().isClientSide()) {
            // No priming sound plays here, unlike the game.
            swell = Math.max(0, swell + swellDir);
            if (swell >= MAX_SWELL) {
                swell = MAX_SWELL;
                explodeCreeper();
            }
        }
        super.tick();
    }

    private void explodeCreeper() {
        dead = true;
        // The radius is always 3 here, while the game doubles it for a charged creeper and
        // releases a cloud of its potion effects.
        level().explode(this, getX(), getY(), getZ(), EXPLOSION_RADIUS, Level.ExplosionInteraction.MOB);
        discard();
    }

    /** The game's SwellGoal: stand still and swell at a target within 3 blocks, stop when it gets away. */
    private class SwellGoal extends Goal {
        SwellGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return getSwellDir() > 0 || target != null && distanceToSqr(target) < 9.0;
        }

        @Override
        public void start() {
            getNavigation().stop();
        }

        @Override
        public void stop() {
            setSwellDir(-1);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null || distanceToSqr(target) > 49.0 || !getSensing().hasLineOfSight(target)) {
                setSwellDir(-1);
            } else {
                setSwellDir(1);
            }
        }
    }
}
