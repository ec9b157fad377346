// Stand-in for Minecraft's FenceBlock: a post that joins like fences and blocks 1.5 high (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    public static final MapCodec<FenceBlock> CODEC = simpleCodec(FenceBlock::new);
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    public MapCodec<FenceBlock> codec() {
        return CODEC;
    }

    static BooleanProperty side(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> null;
        };
    }

    private static VoxelShape shape(BlockState state, double height) {
        VoxelShape shape = Block.box(6.0, 0.0, 6.0, 10.0, height, 10.0);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, Block.box(7.0, 0.0, 0.0, 9.0, height, 8.0));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, Block.box(7.0, 0.0, 8.0, 9.0, height, 16.0));
        if (state.getValue(WEST)) shape = Shapes.or(shape, Block.box(0.0, 0.0, 7.0, 8.0, height, 9.0));
        if (state.getValue(EAST)) shape = Shapes.or(shape, Block.box(8.0, 0.0, 7.0, 16.0, height, 9.0));
        return shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, 16.0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, 24.0);
    }

    // Joins fences of the same kind (wooden or not), gates across its side, and sturdy faces.
    public boolean connectsTo(BlockState state, boolean sturdy, Direction direction) {
        boolean sameFence = state.is(BlockTags.FENCES)
                && state.is(BlockTags.WOODEN_FENCES) == defaultBlockState().is(BlockTags.WOODEN_FENCES);
        boolean gate = state.getBlock() instanceof FenceGateBlock
                && state.getValue(FenceGateBlock.FACING).getAxis() == direction.getClockWise().getAxis();
        // Any sturdy face joins here; the game first rules out its connection exceptions, such as
        // leaves and barriers, so those never join a fence even when sturdy.
        return sameFence || gate || sturdy;
    }

    private BlockState connect(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        BlockPos side = pos.relative(direction);
        BlockState neighbor = level.getBlockState(side);
        return state.setValue(side(direction),
                connectsTo(neighbor, neighbor.isFaceSturdy(level, side, direction.getOpposite()), direction.getOpposite()));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState state = defaultBlockState()
                .setValue(WATERLOGGED, context.getLevel().getFluidState(pos).getType() == Fluids.WATER);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            state = connect(state, context.getLevel(), pos, direction);
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Unlike the game, this stub schedules no water tick when a waterlogged fence is updated,
        // so water next to it does not flow on from here.
        return direction.getAxis().isHorizontal() ? connect(state, level, pos, direction)
                : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState rotated = state;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            rotated = rotated.setValue(side(rotation.rotate(direction)), state.getValue(side(direction)));
        }
        return rotated;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = state;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            mirrored = mirrored.setValue(side(mirror.mirror(direction)), state.getValue(side(direction)));
        }
        return mirrored;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }
}
