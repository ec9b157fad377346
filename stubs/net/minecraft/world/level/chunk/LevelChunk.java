// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level; setting a state calls the blocks as the game does (see README).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** Lays a state without calling any block: used to lay the generated ground. */
    public void setBlockStateRaw(int x, int y, int z, BlockState state) {
        int index = getSectionIndex(y);
        if (index >= 0 && index < sections.length) {
            sections[index].setBlockState(x & 15, y & 15, z & 15, state);
        }
    }

    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) {
            return null;
        }
        LevelChunkSection section = sections[index];
        if (section.hasOnlyAir() && state.isAir()) {
            return null;
        }
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) {
            return null;
        }
        Block block = state.getBlock();
        updateHeightmaps(x, y, z, state);
        boolean hadBlockEntity = old.hasBlockEntity();
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, isMoving);
        }
        // The old block's entity goes when the block changes, whether or not its onRemove saw to it.
        if (hadBlockEntity && !old.is(block)) {
            removeBlockEntity(pos);
        }
        if (!section.getBlockState(x, y & 15, z).is(block)) {
            return null;
        }
        if (!level.isClientSide) {
            state.onPlace(level, pos, old, isMoving);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = createBlockEntity(pos, state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
                updateBlockEntityTicker(blockEntity);
            }
        }
        setUnsaved(true);
        return old;
    }

    @Nullable
    private BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        return state.getBlock() instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos.immutable(), state) : null;
    }

    /** The block entity at pos, made on demand when the block there has one, as the game does. */
    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Minecraft's LevelChunk.getBlockEntity(pos) only checks and does not create; creation
        // happens when immediate creation is asked for, as Level.getBlockEntity does. This stub
        // always creates.
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = createBlockEntity(pos, state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            }
        } else if (blockEntity.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        return blockEntity;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        updateBlockEntityTicker(blockEntity);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        setUnsaved(true);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) {
            old.setRemoved();
        }
        tickers.remove(pos);
        setUnsaved(true);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateBlockEntityTicker(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockPos pos = blockEntity.getBlockPos().immutable();
        BlockEntityTicker<T> ticker = state.getBlock() instanceof EntityBlock entityBlock
                ? entityBlock.getTicker(level, state, (BlockEntityType<T>) blockEntity.getType()) : null;
        if (ticker == null) {
            tickers.remove(pos);
        } else {
            tickers.put(pos, () -> {
                // Minecraft's ticker checks that the entity's type accepts the chunk's current
                // state and that the position is ticking, then passes that current state. This one
                // compares blocks and passes the entity's stored state.
                if (!blockEntity.isRemoved() && blockEntity.getBlockState().is(getBlockState(pos).getBlock())) {
                    ticker.tick(level, pos, blockEntity.getBlockState(), blockEntity);
                }
            });
        }
    }

    /** Runs the tickers of this chunk's block entities once. */
    public void tickBlockEntities() {
        if (tickers.isEmpty()) {
            return;
        }
        List<Runnable> current = new ArrayList<>(tickers.values());
        for (Runnable ticker : current) {
            ticker.run();
        }
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }
}
