// Stand-in for Minecraft's BaseFireBlock: fire that burns what stands in it (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseFireBlock extends Block {
    private static final VoxelShape DOWN_AABB = Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
    private final float fireDamage;

    public BaseFireBlock(BlockBehaviour.Properties properties, float fireDamage) {
        super(properties);
        this.fireDamage = fireDamage;
    }

    @Override
    protected abstract MapCodec<? extends BaseFireBlock> codec();

    // The fire that would go at this spot (soul fire is not part of the stand-in, so it is plain fire).
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return ((FireBlock) Blocks.FIRE).getStateForPlacement(level, pos);
    }

    // Fire may go where there is air and the fire there could stay (nether portals are not lit).
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        BlockState state = level.getBlockState(pos);
        if (!state.isAir()) {
            return false;
        }
        return getState(level, pos).canSurvive(level, pos);
    }

    protected abstract boolean canBurn(BlockState state);

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return DOWN_AABB;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Unlike Minecraft, which only adds a tick to an entity already burning, this resets the
        // burn to 8 seconds on every call.
        if (!entity.fireImmune()) {
            entity.igniteForSeconds(8.0f);
        }
        entity.hurt(level.damageSources().inFire(), fireDamage);
        super.entityInside(state, level, pos, entity);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !state.canSurvive(level, pos)) {
            level.removeBlock(pos, false);
        }
    }
}
