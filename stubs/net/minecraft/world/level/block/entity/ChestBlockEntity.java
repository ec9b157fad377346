// Stand-in for Minecraft's ChestBlockEntity: a 27-slot container with a lid open count (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private int openCount;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 27);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CHEST, pos, state);
    }

    public int getOpenCount() {
        return openCount;
    }

    // Block event 1 carries how many are looking in: above zero the lid is open.
    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1) {
            openCount = param;
            return true;
        }
        return super.triggerEvent(id, param);
    }
}
