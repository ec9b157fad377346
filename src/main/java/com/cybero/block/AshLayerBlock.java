package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModBlocks;
import com.cybero.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Layered ash, vanilla-snow style (same 8 layers); stacks are capped at 8.
 * Wears away one layer at a time on random ticks, much faster in rain.
 */
public class AshLayerBlock extends SnowLayerBlock {

    /**
     * The codec rebuilds the block from its properties alone, since the constructor takes nothing
     * else.
     */
    public static final MapCodec<AshLayerBlock> CODEC = simpleCodec(AshLayerBlock::new);

    public AshLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<SnowLayerBlock> codec() {
        // Raw cast: the parent's codec() is typed to SnowLayerBlock, and this subclass codec fits
        // that type.
        return (MapCodec) CODEC;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A random tick goes ahead 1 time in 3 when it rains on the block above, and otherwise 1
        // time in 40.
        if (random.nextInt(level.isRainingAt(pos.above()) ? 3 : 40) != 0) return;
        int layers = state.getValue(LAYERS);
        // Each successful roll removes one layer. The last layer removes the whole block, because
        // LAYERS cannot go to zero.
        if (layers > 1) {
            level.setBlock(pos, state.setValue(LAYERS, layers - 1), Block.UPDATE_ALL);
        } else {
            level.removeBlock(pos, false);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Roughly one flake per 80 animate ticks, spawned just above the surface. Layers/8 is the
        // surface height, so 4 layers puts it at y + 0.6.
        if (random.nextInt(80) != 0) return;
        level.addParticle(ModParticles.ASH_FLAKE.get(),
                pos.getX() + random.nextDouble(),
                pos.getY() + state.getValue(LAYERS) / 8.0 + 0.1,
                pos.getZ() + random.nextDouble(),
                (random.nextDouble() - 0.5) * 0.04, 0.04, (random.nextDouble() - 0.5) * 0.04);
    }

    /** Drops ash on a position: stacks up existing ash, fills air or replaceable dry blocks where ash can survive. */
    public static void pile(Level level, BlockPos pos, int layers) {
        BlockState here = level.getBlockState(pos);
        Block ash = ModBlocks.ASH.get();
        if (here.is(ash)) {
            // Stacking onto ash caps at 8 and the surplus is lost; for example, 6 + 5 gives 8.
            level.setBlock(pos, here.setValue(LAYERS, Math.min(8, here.getValue(LAYERS) + layers)), Block.UPDATE_ALL);
        } else if (here.isAir() || (here.canBeReplaced() && here.getFluidState().isEmpty())) {
            // The clamp keeps the count within 1..8, even for zero or negative input.
            BlockState state = ash.defaultBlockState().setValue(LAYERS, Mth.clamp(layers, 1, 8));
            // Nothing is placed if the block below cannot hold ash.
            if (state.canSurvive(level, pos)) {
                level.setBlock(pos, state, Block.UPDATE_ALL);
            }
        }
    }

    /** Lets ash fall from {@code from} (up to 16 blocks) until it lands on something solid or on ash. */
    public static void fall(Level level, BlockPos from, int layers) {
        BlockPos.MutableBlockPos pos = from.mutable();
        for (int i = 0; i < 16; i++) {
            // The walk starts one block below from, so from itself is never checked.
            pos.move(0, -1, 0);
            BlockState state = level.getBlockState(pos);
            // Air and replaceable blocks are passed through. Ash is replaceable too, but it stops
            // the fall so the new ash can stack on it.
            if (state.isAir() || (state.canBeReplaced() && !state.is(ModBlocks.ASH.get()))) continue;
            // On ash it stacks in place; on anything else it goes on top. If nothing is found
            // within 16 blocks, the ash is dropped.
            pile(level, state.is(ModBlocks.ASH.get()) ? pos.immutable() : pos.above(), layers);
            return;
        }
    }
}
