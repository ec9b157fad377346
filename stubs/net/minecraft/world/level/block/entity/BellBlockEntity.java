// Stand-in for Minecraft's BellBlockEntity: shakes for 50 ticks after a ring (raid glowing not modelled, see README).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Counts ticks while shaking and resets at 50. When no level is set, onHit skips the block event,
 * whereas the game's version uses the level directly.
 */
public class BellBlockEntity extends BlockEntity {
    private static final int DURATION = 50;
    public int ticks;
    public boolean shaking;
    @Nullable
    public Direction clickDirection;

    public BellBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BELL, pos, state);
    }

    // The ring is sent as block event 1 with the side that was struck.
    public void onHit(Direction direction) {
        clickDirection = direction;
        if (shaking) {
            ticks = 0;
        } else {
            shaking = true;
        }
        if (level != null) {
            level.blockEvent(worldPosition, getBlockState().getBlock(), 1, direction.get3DDataValue());
        }
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1) {
            clickDirection = Direction.from3DDataValue(param);
            ticks = 0;
            shaking = true;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BellBlockEntity bell) {
        if (bell.shaking) {
            bell.ticks++;
        }
        if (bell.ticks >= DURATION) {
            bell.shaking = false;
            bell.ticks = 0;
        }
    }
}
