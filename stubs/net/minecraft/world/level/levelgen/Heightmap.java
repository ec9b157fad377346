// Stand-in for Minecraft's Heightmap: per chunk column, the first free y above the highest block of a kind (see README).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    /** Recomputes every column of the chunk from its stored blocks. */
    public void prime() {
        // Scanning starts at the top of the highest section that holds anything but air.
        int top = chunk.getMinBuildHeight() - 1;
        // This redoes only this map's type; the game primes a chunk's heightmaps through a static
        // method that fills a set of types in one pass.
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) {
                top = (chunk.getSectionYFromSectionIndex(i) << 4) + 15;
                break;
            }
        }
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                heights[x + z * 16] = scanDown(x, top, z);
            }
        }
    }

    private int scanDown(int x, int fromY, int z) {
        for (int y = fromY; y >= chunk.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(x, y, z))) {
                return y + 1;
            }
        }
        return chunk.getMinBuildHeight();
    }

    /** Called after the block at local (x, y, z) became {@code state}; returns whether the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int current = getFirstAvailable(x, z);
        if (y <= current - 2) {
            return false;
        }
        if (type.isOpaque().test(state)) {
            if (y >= current) {
                heights[x + z * 16] = y + 1;
                return true;
            }
        } else if (current - 1 == y) {
            heights[x + z * 16] = scanDown(x, y - 1, z);
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return heights[(x & 15) + (z & 15) * 16];
    }

    public int getHighestTaken(int x, int z) {
        return getFirstAvailable(x, z) - 1;
    }

    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.isOpaque = isOpaque;
        }

        public String getSerializationKey() {
            return serializationKey;
        }

        public String getSerializedName() {
            return serializationKey;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
