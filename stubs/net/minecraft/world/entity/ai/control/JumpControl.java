// Stand-in for Minecraft's JumpControl: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl implements Control {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    /** Hands this tick's wish to the mob (LivingEntity jumps when on the ground). */
    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
