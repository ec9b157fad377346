// Stand-in for Minecraft's ChunkStatus: the generation steps; every stand-in chunk is made whole at once (see README).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", 2);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", 3);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 4);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 5);
    /**
     * Lacks Minecraft's carvers, light and spawn steps, so later indices are lower.
     */
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 6);
    public static final ChunkStatus FULL = new ChunkStatus("full", 7);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
