// Stand-in for Minecraft's BedBlockEntity: remembers the bed's colour (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a bed colour that is fixed at construction; the game's class can also change it through
 * setColor.
 */
public class BedBlockEntity extends BlockEntity {
    private final DyeColor color;

    public BedBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, ((BedBlock) state.getBlock()).getColor());
    }

    public BedBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.BED, pos, state);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
