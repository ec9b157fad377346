/*
 * Turns a prisoner's head toward a nearby player who stands roughly in front of it, but only while
 * the prisoner's current act allows looking and is not walking. canUse searches at most once every
 * five calls, picking the nearest player within 8 blocks who is not a spectator. canContinueToUse
 * drops that player once they die, move beyond 10 blocks, or leave the forward arc. While a player
 * is held, tick aims the look control at them.
 */
package com.cybero.entity.ai;

import com.cybero.entity.village.PrisonerEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class PrisonerLookGoal extends Goal {

    private final PrisonerEntity prisoner;
    @Nullable
    private Player player;
    private int wait;

    public PrisonerLookGoal(PrisonerEntity prisoner) {
        this.prisoner = prisoner;
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Wait starts at 0, so the first call decrements it to -1 and searches at once; after that
        // it is reset to 5, so the next four calls return false before another search.
        if (!this.looking() || --this.wait > 0) return false;
        this.wait = 5;
        this.player = this.prisoner.level().getNearestPlayer(this.prisoner, 8);
        return this.player != null && !this.player.isSpectator() && this.inFront(this.player);
    }

    @Override
    public boolean canContinueToUse() {
        return this.player != null && this.player.isAlive()
                && this.looking()
                && this.prisoner.distanceToSqr(this.player) < 100
                && this.inFront(this.player);
    }

    private boolean looking() {
        return this.prisoner.act().looks() && this.prisoner.act() != PrisonerEntity.Act.WALK;
    }

    private boolean inFront(Player player) {
        // Converts atan2's radians to degrees and subtracts 90 so the result matches the body yaw,
        // where 0 faces +Z; a player straight along +Z gives 90 - 90 = 0.
        float toward = (float)(Mth.atan2(player.getZ() - this.prisoner.getZ(), player.getX() - this.prisoner.getX()) * 57.2957763671875) - 90;
        // Accepts players within 70 degrees either side of the body's facing, a 140-degree arc.
        return Math.abs(Mth.wrapDegrees(toward - this.prisoner.yBodyRot)) < 70;
    }

    @Override
    public void stop() {
        this.player = null;
    }

    @Override
    public void tick() {
        if (this.player != null)
            this.prisoner.getLookControl().setLookAt(this.player, 8, 8);
    }
}
