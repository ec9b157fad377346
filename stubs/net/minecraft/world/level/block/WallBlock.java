// Stand-in for Minecraft's WallBlock: a wall post with low/tall sides that blocks 1.5 high (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block {
    public static final MapCodec<WallBlock> CODEC = simpleCodec(WallBlock::new);
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(UP, true).setValue(NORTH_WALL, WallSide.NONE)
                .setValue(EAST_WALL, WallSide.NONE).setValue(SOUTH_WALL, WallSide.NONE)
                .setValue(WEST_WALL, WallSide.NONE).setValue(WATERLOGGED, false));
    }

    @Override
    public MapCodec<WallBlock> codec() {
        return CODEC;
    }

    static EnumProperty<WallSide> side(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH_WALL;
            case EAST -> EAST_WALL;
            case SOUTH -> SOUTH_WALL;
            case WEST -> WEST_WALL;
            default -> null;
        };
    }

    private static double height(WallSide side, double low, double tall) {
        return side == WallSide.TALL ? tall : low;
    }

    private static VoxelShape shape(BlockState state, boolean collision) {
        // Collision always includes the post, even when UP is false. In the game, collision drops
        // the post along with UP, so a straight run blocks only as wide as its sides.
        VoxelShape shape = state.getValue(UP) || collision ? Block.box(4.0, 0.0, 4.0, 12.0, collision ? 24.0 : 16.0, 12.0)
                : Shapes.empty();
        WallSide n = state.getValue(NORTH_WALL), s = state.getValue(SOUTH_WALL);
        WallSide w = state.getValue(WEST_WALL), e = state.getValue(EAST_WALL);
        if (n != WallSide.NONE) shape = Shapes.or(shape, Block.box(5.0, 0.0, 0.0, 11.0, collision ? 24.0 : height(n, 14.0, 16.0), 11.0));
        if (s != WallSide.NONE) shape = Shapes.or(shape, Block.box(5.0, 0.0, 5.0, 11.0, collision ? 24.0 : height(s, 14.0, 16.0), 16.0));
        if (w != WallSide.NONE) shape = Shapes.or(shape, Block.box(0.0, 0.0, 5.0, 11.0, collision ? 24.0 : height(w, 14.0, 16.0), 11.0));
        if (e != WallSide.NONE) shape = Shapes.or(shape, Block.box(5.0, 0.0, 5.0, 16.0, collision ? 24.0 : height(e, 14.0, 16.0), 11.0));
        return shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, false);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, true);
    }

    // Joins walls, iron bars, gates across its side and sturdy faces.
    private boolean connectsTo(BlockState state, boolean sturdy, Direction direction) {
        boolean gate = state.getBlock() instanceof FenceGateBlock
                && state.getValue(FenceGateBlock.FACING).getAxis() == direction.getClockWise().getAxis();
        // Here any sturdy face joins, and iron bars are the only bar-like block that does. The
        // game skips blocks such as leaves and shulker boxes even when they are sturdy, and it
        // also joins glass panes.
        return state.getBlock() instanceof WallBlock || state.is(Blocks.IRON_BARS) || gate || sturdy;
    }

    // Sides are tall under a block that covers them; the post stands unless the wall runs straight.
    private BlockState update(BlockState state, BlockGetter level, BlockPos pos) {
        BlockState above = level.getBlockState(pos.above());
        boolean coveredAbove = above.isFaceSturdy(level, pos.above(), Direction.DOWN) || above.getBlock() instanceof WallBlock;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = pos.relative(direction);
            BlockState neighbor = level.getBlockState(sidePos);
            boolean joined = connectsTo(neighbor, neighbor.isFaceSturdy(level, sidePos, direction.getOpposite()),
                    direction.getOpposite());
            // Here every joined side turns tall together under any sturdy bottom face or any wall.
            // The game tests each side separately against the shape of the block above.
            state = state.setValue(side(direction), !joined ? WallSide.NONE : coveredAbove ? WallSide.TALL : WallSide.LOW);
        }
        boolean n = state.getValue(NORTH_WALL) != WallSide.NONE, s = state.getValue(SOUTH_WALL) != WallSide.NONE;
        boolean e = state.getValue(EAST_WALL) != WallSide.NONE, w = state.getValue(WEST_WALL) != WallSide.NONE;
        boolean straight = (n && s && !e && !w) || (e && w && !n && !s);
        boolean postAbove = above.getBlock() instanceof WallBlock && above.getValue(UP);
        // This keeps the post only for the wall-above case and for non-straight layouts. The game
        // also raises the post under blocks in its wall post override tag, such as torches.
        return state.setValue(UP, !straight || postAbove);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        return update(defaultBlockState().setValue(WATERLOGGED,
                context.getLevel().getFluidState(pos).getType() == Fluids.WATER), context.getLevel(), pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN ? super.updateShape(state, direction, neighborState, level, pos, neighborPos)
                : update(state, level, pos);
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
        builder.add(UP, NORTH_WALL, EAST_WALL, WEST_WALL, SOUTH_WALL, WATERLOGGED);
    }
}
