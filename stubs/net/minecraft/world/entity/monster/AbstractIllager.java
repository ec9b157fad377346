// Stand-in for Minecraft's AbstractIllager: plain, only what the mod calls (see README).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Extends Monster directly: the raid classes (Raider, PatrollingMonster) are not rebuilt. */
public abstract class AbstractIllager extends Monster {
    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }
}
