/*
 * A seal block with no state, whose only behaviour beyond a plain block is a rare client-side
 * flicker of vanilla flame above its top face.
 */
package com.cybero.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The seal that closes a dragon's lair while the dragon lives; DragonLairs lifts it. It cannot be
 * broken or blown up.
 */
public class DragonSealBlock extends Block {

    public static final MapCodec<DragonSealBlock> CODEC = simpleCodec(DragonSealBlock::new);

    public DragonSealBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // On about one display tick in sixteen, a flame spawns at a random spot just above the top
        // face and drifts slowly upward.
        if (random.nextInt(16) != 0) return;
        level.addParticle(ParticleTypes.FLAME, pos.getX() + random.nextDouble(), pos.getY() + 1.02,
                pos.getZ() + random.nextDouble(), 0.0, 0.01, 0.0);
    }
}
