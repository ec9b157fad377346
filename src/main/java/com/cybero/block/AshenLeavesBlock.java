package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Leaves the dragon burned: they smolder a while, then fall and lie on the ground as ash.
 * They fall on a scheduled tick, since random ticks come too seldom for a burning tree.
 */
public class AshenLeavesBlock extends Block {

    public static final MapCodec<AshenLeavesBlock> CODEC = simpleCodec(AshenLeavesBlock::new);
    public static final BooleanProperty SMOLDERING = BooleanProperty.create("smoldering");

    public AshenLeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Fresh ashen leaves smolder: DragonFire places the default state.
        registerDefaultState(stateDefinition.any().setValue(SMOLDERING, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SMOLDERING);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Between 40 and 250 ticks, so a burned crown falls over a few seconds, not all at once.
        if (!oldState.is(this)) {
            // Only a block newly put here schedules its fall. A change of SMOLDERING on the same
            // block keeps the tick already set. nextInt(211) gives 0 to 210, so the delay runs
            // from 40 to 250.
            level.scheduleTick(pos, this, 40 + level.getRandom().nextInt(211));
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        fall(level, pos);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A random tick that comes before the scheduled one drops the leaves early, by the same
        // path.
        fall(level, pos);
    }

    private static void fall(ServerLevel level, BlockPos pos) {
        // The leaves are removed first, so this position is already air when AshLayerBlock.fall
        // runs.
        level.removeBlock(pos, false);
        // Six flakes spread about 0.4 around the block's centre.
        level.sendParticles(ModParticles.ASH_FLAKE.get(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                6, 0.4, 0.4, 0.4, 0.01);
        AshLayerBlock.fall(level, pos, 1);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one call in twenty shows a particle.
        if (random.nextInt(20) != 0) return;
        // Smoldering leaves shed burning leaves and the others ash flakes, from just under the
        // block and drifting down.
        level.addParticle(state.getValue(SMOLDERING) ? ModParticles.BURNING_LEAF.get() : ModParticles.ASH_FLAKE.get(),
                pos.getX() + random.nextDouble(), pos.getY() - 0.05, pos.getZ() + random.nextDouble(),
                0.0, -0.02, 0.0);
    }
}
