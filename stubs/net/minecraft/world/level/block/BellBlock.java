// Stand-in for Minecraft's BellBlock: a bell whose block entity shakes when it is rung (see README).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A bell block that can sit on the floor, hang from a ceiling or hang from a wall; attemptToRing
 * shakes its block entity on the server, plays the bell sound and reports a block change.
 * Placement picks the attachment from the clicked face, and a floor or ceiling bell whose support
 * is gone turns to air in updateShape.
 */
public class BellBlock extends BaseEntityBlock {
    public static final MapCodec<BellBlock> CODEC = simpleCodec(BellBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<BellAttachType> ATTACHMENT = BlockStateProperties.BELL_ATTACHMENT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    private static final VoxelShape FLOOR_NORTH_SOUTH = Block.box(0.0, 0.0, 4.0, 16.0, 16.0, 12.0);
    private static final VoxelShape FLOOR_EAST_WEST = Block.box(4.0, 0.0, 0.0, 12.0, 16.0, 16.0);
    private static final VoxelShape HANGING = Block.box(4.0, 4.0, 4.0, 12.0, 16.0, 12.0);

    public BellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)
                .setValue(ATTACHMENT, BellAttachType.FLOOR).setValue(POWERED, false));
    }

    @Override
    public MapCodec<BellBlock> codec() {
        return CODEC;
    }

    public boolean attemptToRing(Level level, BlockPos pos, @Nullable Direction direction) {
        return attemptToRing(null, level, pos, direction);
    }

    // Rings when there is a bell block entity (server side): it shakes, sounds and is heard.
    public boolean attemptToRing(@Nullable Entity entity, Level level, BlockPos pos, @Nullable Direction direction) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!level.isClientSide() && blockEntity instanceof BellBlockEntity bell) {
            if (direction == null) {
                direction = level.getBlockState(pos).getValue(FACING);
            }
            bell.onHit(direction);
            level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0f, 1.0f);
            level.gameEvent(entity, GameEvent.BLOCK_CHANGE, pos);
            return true;
        }
        return false;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every attachment other than the floor gets the one hanging box in this stub, whereas the
        // game gives wall bells their own shapes.
        if (state.getValue(ATTACHMENT) == BellAttachType.FLOOR) {
            return state.getValue(FACING).getAxis() == Direction.Axis.X ? FLOOR_EAST_WEST : FLOOR_NORTH_SOUTH;
        }
        return HANGING;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return switch (state.getValue(ATTACHMENT)) {
            case FLOOR -> level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
            case CEILING -> level.getBlockState(pos.above()).isFaceSturdy(level, pos.above(), Direction.DOWN);
            // Wall bells always survive in this stub, whereas the game checks the block they hang
            // from.
            default -> true;
        };
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        BellAttachType attachment = state.getValue(ATTACHMENT);
        boolean support = (attachment == BellAttachType.FLOOR && direction == Direction.DOWN)
                || (attachment == BellAttachType.CEILING && direction == Direction.UP);
        if (support && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the clicked face decides here, so placement never gives DOUBLE_WALL or null. The
        // game instead tries the nearest looking directions and checks for support.
        Direction face = context.getClickedFace();
        if (face == Direction.UP) {
            return defaultBlockState().setValue(ATTACHMENT, BellAttachType.FLOOR)
                    .setValue(FACING, context.getHorizontalDirection());
        }
        if (face == Direction.DOWN) {
            return defaultBlockState().setValue(ATTACHMENT, BellAttachType.CEILING)
                    .setValue(FACING, context.getHorizontalDirection());
        }
        return defaultBlockState().setValue(ATTACHMENT, BellAttachType.SINGLE_WALL).setValue(FACING, face.getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ATTACHMENT, POWERED);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BellBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, BlockEntityType.BELL, BellBlockEntity::tick);
    }
}
