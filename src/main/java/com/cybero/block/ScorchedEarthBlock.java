package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Ground the dragon burned: hot for a while, then charred, then dirt again after a few days.
 */
public class ScorchedEarthBlock extends Block {

    public static final MapCodec<ScorchedEarthBlock> CODEC = simpleCodec(ScorchedEarthBlock::new);
    public static final BooleanProperty HOT = BooleanProperty.create("hot");

    public ScorchedEarthBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Earth is placed cool by default. Hot earth has to be set with HOT true.
        registerDefaultState(stateDefinition.any().setValue(HOT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HOT);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Hot earth only cools and never turns to dirt directly. It has to cool first.
        if (state.getValue(HOT)) {
            // A block gets about 1 random tick in 68 seconds, so 1 in 4 cools it within minutes.
            if (random.nextInt(4) == 0) {
                // At one chance in four, cooling takes four random ticks on average, about 272
                // seconds.
                level.setBlock(pos, state.setValue(HOT, false), Block.UPDATE_ALL);
            }
        } else if (random.nextInt(100) == 0) {
            // About 100 random ticks, close to two hours or a few in-game days, bring the dirt back.
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Cooled earth shows nothing. Hot earth shows an ember on one call in ten.
        if (!state.getValue(HOT) || random.nextInt(10) != 0) return;
        level.addParticle(ModParticles.DRAGON_EMBER.get(), pos.getX() + random.nextDouble(), pos.getY() + 1.05,
                pos.getZ() + random.nextDouble(), 0.0, 0.03, 0.0);
    }
}
