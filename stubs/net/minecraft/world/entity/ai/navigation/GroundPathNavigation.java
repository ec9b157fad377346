// Stand-in for Minecraft's GroundPathNavigation: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean canUpdatePath() {
        return mob.onGround() || isInLiquid() || mob.isPassenger();
    }

    @Override
    protected Vec3 getTempMobPos() {
        // Unlike the game, y + 0.5 is not floored, nor lifted to the water surface.
        return new Vec3(mob.getX(), mob.getY() + 0.5, mob.getZ());
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public boolean canPassDoors() {
        return canPassDoors;
    }
}
