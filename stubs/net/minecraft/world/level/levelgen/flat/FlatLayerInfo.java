// Stand-in for Minecraft's FlatLayerInfo: plain, only what the mod calls (see README).
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** One layer of a flat world: a block repeated {@code height} times. */
public class FlatLayerInfo {
    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int getHeight() {
        return this.height;
    }

    public BlockState getBlockState() {
        return this.block.defaultBlockState();
    }

    @Override
    public String toString() {
        // The game prints the block's registry id here.
        return (this.height != 1 ? this.height + "*" : "") + this.block;
    }
}
