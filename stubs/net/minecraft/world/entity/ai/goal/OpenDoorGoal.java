// Stand-in for Minecraft's OpenDoorGoal: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class OpenDoorGoal extends DoorInteractGoal {
    private final boolean closeDoor;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        super(mob);
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canContinueToUse() {
        return closeDoor && forgetTime > 0 && super.canContinueToUse();
    }

    @Override
    public void start() {
        super.start();
        forgetTime = 20;
        setOpen(true);
    }

    /**
     * Vanilla closes the door in stop whatever closeDoor says; this stub closes it only when
     * closeDoor is true.
     */
    @Override
    public void stop() {
        // A mob told not to close doors leaves them open behind it.
        if (closeDoor) setOpen(false);
    }

    @Override
    public void tick() {
        forgetTime--;
        super.tick();
    }
}
