// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states of a chunk, with a palette count (see README).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    // Made when the first non-air state is set: most sections of a flat world stay all air.
    private BlockState[] states;
    // How many positions hold each state: answers maybeHas without a scan, as the game's palette does.
    private final Object2IntOpenHashMap<BlockState> palette = new Object2IntOpenHashMap<>();
    private int nonEmptyBlockCount;
    private int tickingBlockCount;

    public LevelChunkSection() {
        palette.put(AIR, 4096);
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    /** Section-local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? AIR : states[index(x, y, z)];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state == AIR) {
                return AIR;
            }
            states = new BlockState[4096];
            Arrays.fill(states, AIR);
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        if (old == state) {
            return old;
        }
        states[i] = state;
        if (palette.addTo(old, -1) == 1) {
            palette.removeInt(old);
        }
        palette.addTo(state, 1);
        if (!old.isAir()) {
            nonEmptyBlockCount--;
        }
        if (old.isRandomlyTicking()) {
            tickingBlockCount--;
        }
        if (!state.isAir()) {
            nonEmptyBlockCount++;
        }
        if (state.isRandomlyTicking()) {
            tickingBlockCount++;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    /**
     * Randomly ticking fluids are not counted here, unlike Minecraft, whose section also ticks
     * when a fluid ticks.
     */
    public boolean isRandomlyTicking() {
        return tickingBlockCount > 0;
    }

    public int getNonEmptyBlockCount() {
        return nonEmptyBlockCount;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (Object2IntMap.Entry<BlockState> entry : palette.object2IntEntrySet()) {
            if (entry.getIntValue() > 0 && predicate.test(entry.getKey())) {
                return true;
            }
        }
        return false;
    }
}
