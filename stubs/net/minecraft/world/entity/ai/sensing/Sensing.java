// Stand-in for Minecraft's Sensing: plain, only what the mod calls (see README).
package net.minecraft.world.entity.ai.sensing;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final IntSet seen = new IntOpenHashSet();
    private final IntSet unseen = new IntOpenHashSet();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** Forgets this tick's answers (Mob.serverAiStep calls it first). */
    public void tick() {
        seen.clear();
        unseen.clear();
    }

    /** Line of sight from the mob's eyes, asked once per entity per tick. */
    public boolean hasLineOfSight(Entity entity) {
        int id = entity.getId();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean sees = mob.hasLineOfSight(entity);
        if (sees) seen.add(id);
        else unseen.add(id);
        return sees;
    }
}
