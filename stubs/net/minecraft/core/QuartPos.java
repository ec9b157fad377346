// Stand-in for Minecraft's QuartPos (biome grid of four blocks): plain, only what the mod calls (see README).
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;
    public static final int MASK = 3;

    private QuartPos() {
    }

    public static int fromBlock(int blockCoord) {
        return blockCoord >> BITS;
    }

    public static int quartLocal(int quartCoord) {
        return quartCoord & MASK;
    }

    public static int toBlock(int quartCoord) {
        return quartCoord << BITS;
    }

    public static int fromSection(int sectionCoord) {
        return sectionCoord << BITS;
    }

    public static int toSection(int quartCoord) {
        return quartCoord >> BITS;
    }
}
