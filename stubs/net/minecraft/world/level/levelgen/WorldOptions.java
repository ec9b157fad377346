// Stand-in for Minecraft's WorldOptions: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

/** A world's seed and whether structures and the bonus chest are generated. */
public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    public long seed() {
        return this.seed;
    }

    public boolean generateStructures() {
        return this.generateStructures;
    }

    public boolean generateBonusChest() {
        return this.generateBonusChest;
    }

    public WorldOptions withStructures(boolean generateStructures) {
        return new WorldOptions(this.seed, generateStructures, this.generateBonusChest);
    }
}
