package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The king's throne: a seat and a tall back, two blocks high, dyed in the kingdom's colour.
 * Breaking either half takes both, and the lower half drops the one throne.
 */
public class ThroneBlock extends Block {

    public static final MapCodec<ThroneBlock> CODEC = simpleCodec(ThroneBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

    /** The seat: a low block with the back along the side the throne faces away from. */
    private static final VoxelShape SEAT = Block.box(1.0, 0.0, 1.0, 15.0, 10.0, 15.0);
    /**
     * What the seat's half collides with: a footing an eighth high, where KingEntity.seatPos puts the king,
     * low enough that he can step onto the spot in front of the seat.
     */
    private static final VoxelShape FOOTING = Block.box(1.0, 0.0, 1.0, 15.0, 2.0, 15.0);
    /** The upper back, one per facing, standing on the side opposite the front. */
    private static final VoxelShape BACK_NORTH = Block.box(1.0, 0.0, 13.0, 15.0, 14.0, 16.0);
    /**
     * Each back stands opposite its facing: a north-facing throne has its back at z 13 to 16, on
     * the south edge.
     */
    private static final VoxelShape BACK_SOUTH = Block.box(1.0, 0.0, 0.0, 15.0, 14.0, 3.0);
    private static final VoxelShape BACK_WEST = Block.box(13.0, 0.0, 1.0, 16.0, 14.0, 15.0);
    private static final VoxelShape BACK_EAST = Block.box(0.0, 0.0, 1.0, 3.0, 14.0, 15.0);

    public ThroneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the seat half, facing north, dyed red.
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(FACING, Direction.NORTH).setValue(COLOR, DyeColor.RED));
    }

    /** Places a whole throne: the seat at {@code seat}, the back above it, both facing and dyed alike. */
    public static void place(ServerLevel level, BlockPos seat, Direction facing, DyeColor color) {
        BlockState lower = ModBlocks.THRONE.get().defaultBlockState()
                .setValue(FACING, facing).setValue(COLOR, color);
        // Both halves get the same facing and colour. Whatever stood at the seat or above it is
        // overwritten.
        level.setBlock(seat, lower, Block.UPDATE_ALL);
        level.setBlock(seat.above(), lower.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING, COLOR);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The seat's outline is the same for every facing; only the back turns.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) return SEAT;
        return switch (state.getValue(FACING)) {
            case SOUTH -> BACK_SOUTH;
            case WEST -> BACK_WEST;
            case EAST -> BACK_EAST;
            // HORIZONTAL_FACING holds only the four sides, so this arm covers NORTH.
            default -> BACK_NORTH;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the low footing under the seat is solid. The back collides with its outline.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? FOOTING : getShape(state, level, pos, context);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // The back needs room above the seat.
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            // The seat must sit below the top buildable layer. With a build height of 320, a seat
            // at y 319 or above is refused. A null result cancels the placement.
            return null;
        }
        // The front faces the one who places it; the item's colour is already in the state.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // This runs only for placement from an item. place() sets both halves itself. The back
        // copies the seat's facing and colour.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // Each half lives only while its partner stands: the lower one needs the upper above it, and the
        // upper one the lower below it.
        if (direction.getAxis() == Direction.Axis.Y
                && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            // The seat checks only upward and the back only downward. The partner must be a throne
            // of the other half, so two stacked seats both give way.
            return neighbor.is(this) && neighbor.getValue(HALF) != half
                    ? state : Blocks.AIR.defaultBlockState();
        }
        // Updates from the sides follow the plain block rules.
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking the back in survival clears the seat without its drop, so the seat's loot is
        // the only throne that comes out.
        if (!level.isClientSide() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            if (level.getBlockState(below).is(this)) {
                if (!player.isCreative()) {
                    // The seat's loot drops here with the player's held item, because the removal
                    // below suppresses drops.
                    Block.dropResources(level.getBlockState(below), level, below, null, player, player.getMainHandItem());
                }
                // UPDATE_SUPPRESS_DROPS keeps clearing the seat from dropping a second throne.
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // COLOR and HALF stay as they are; only the facing turns.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation that maps this facing to its mirrored side.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
