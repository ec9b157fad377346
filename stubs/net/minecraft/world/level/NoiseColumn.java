// Stand-in for Minecraft's NoiseColumn: a column of block states from a generator (see README).
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores block y at index y - minY; reads outside the array give air, and writes there are
 * dropped, unlike Minecraft's setBlock, which throws.
 */
public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        int index = y - minY;
        return index >= 0 && index < column.length ? column[index] : Blocks.AIR.defaultBlockState();
    }

    public void setBlock(int y, BlockState state) {
        int index = y - minY;
        if (index >= 0 && index < column.length) {
            column[index] = state;
        }
    }
}
