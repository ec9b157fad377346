// Stand-in for Minecraft's BodyRotationControl: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private static final int HEAD_STABLE_ANGLE = 15;
    private static final int DELAY_UNTIL_STARTING_TO_FACE_FORWARD = 10;
    private static final int HOW_LONG_IT_TAKES_TO_FACE_FORWARD = 10;
    private final Mob mob;
    private int headStableTime;
    private float lastStableYHeadRot;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    /** Called every tick by Mob.tickHeadTurn: the body follows movement, or slowly follows the head. */
    public void clientTick() {
        if (isMoving()) {
            mob.yBodyRot = mob.getYRot();
            rotateHeadIfNecessary();
            lastStableYHeadRot = mob.yHeadRot;
            headStableTime = 0;
        } else if (notCarryingMobPassengers()) {
            if (Math.abs(mob.yHeadRot - lastStableYHeadRot) > HEAD_STABLE_ANGLE) {
                headStableTime = 0;
                lastStableYHeadRot = mob.yHeadRot;
                rotateBodyIfNecessary();
            } else {
                headStableTime++;
                if (headStableTime > DELAY_UNTIL_STARTING_TO_FACE_FORWARD) rotateHeadTowardsFront();
            }
        }
    }

    private void rotateBodyIfNecessary() {
        mob.yBodyRot = LookControl.rotateIfNecessary(mob.yBodyRot, mob.yHeadRot, mob.getMaxHeadYRot());
    }

    private void rotateHeadIfNecessary() {
        mob.yHeadRot = LookControl.rotateIfNecessary(mob.yHeadRot, mob.yBodyRot, mob.getMaxHeadYRot());
    }

    private void rotateHeadTowardsFront() {
        int time = headStableTime - DELAY_UNTIL_STARTING_TO_FACE_FORWARD;
        float progress = Math.max(0.0F, Math.min(1.0F, (float) time / HOW_LONG_IT_TAKES_TO_FACE_FORWARD));
        float max = mob.getMaxHeadYRot() * (1.0F - progress);
        mob.yBodyRot = LookControl.rotateIfNecessary(mob.yBodyRot, mob.yHeadRot, max);
    }

    private boolean notCarryingMobPassengers() {
        return !(mob.getFirstPassenger() instanceof Mob);
    }

    private boolean isMoving() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        return dx * dx + dz * dz > 2.5000003E-7F;
    }
}
