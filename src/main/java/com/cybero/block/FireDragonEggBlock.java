/*
 * An egg block whose outline is a box narrower than a full cube, and which now and then shows an
 * ember inside that box on the client.
 */
package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The egg a fire dragon lays in its lair: egg-shaped, warm, giving off the odd ember.
 */
public class FireDragonEggBlock extends Block {

    public static final MapCodec<FireDragonEggBlock> CODEC = simpleCodec(FireDragonEggBlock::new);
    /**
     * In pixels, the box runs from 1 to 15 across x and z and the full 16 high, leaving a
     * one-pixel gap on each side.
     */
    private static final VoxelShape SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);

    public FireDragonEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one display tick in eight gives an ember.
        if (random.nextInt(8) != 0) return;
        // The ember starts between 0.2 and 0.8 across x and z and between 0.3 and 1.0 up, which
        // keeps it inside the egg's box, and then rises slowly.
        level.addParticle(ModParticles.DRAGON_EMBER.get(), pos.getX() + 0.2 + random.nextDouble() * 0.6,
                pos.getY() + 0.3 + random.nextDouble() * 0.7, pos.getZ() + 0.2 + random.nextDouble() * 0.6,
                0.0, 0.02, 0.0);
    }
}
