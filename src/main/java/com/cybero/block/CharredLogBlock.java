/*
 * A log block with an axis and a three-step stage that burns down from burning to smoldering to
 * charred on random ticks and then stops ticking. The default state is charred, so only states
 * built by burning() start the sequence. While burning or smoldering, animateTick draws flame,
 * smoke and ember particles on the client, with more of them while burning.
 */
package com.cybero.block;

import com.mojang.serialization.MapCodec;
import com.cybero.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A log the dragon set alight: it burns, then smolders, then stays charred.
 */
public class CharredLogBlock extends RotatedPillarBlock {

    public static final MapCodec<CharredLogBlock> CODEC = simpleCodec(CharredLogBlock::new);
    /**
     * Each stage is stored under the name its getSerializedName returns, such as "burning".
     */
    public static final EnumProperty<Stage> STAGE = EnumProperty.create("stage", Stage.class);

    /** How far a charred log has burned down. */
    public enum Stage implements StringRepresentable {
        BURNING("burning"),
        SMOLDERING("smoldering"),
        CHARRED("charred");

        private final String name;

        Stage(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public CharredLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A log placed in its plain default state is already charred and never ticks.
        registerDefaultState(defaultBlockState().setValue(STAGE, Stage.CHARRED));
    }

    /** A freshly lit log on the given axis. */
    public static BlockState burning(CharredLogBlock block, Direction.Axis axis) {
        // The axis is set here because the default state's axis may not match the way the log
        // should lie.
        return block.defaultBlockState().setValue(STAGE, Stage.BURNING).setValue(AXIS, axis);
    }

    @Override
    public MapCodec<? extends RotatedPillarBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The superclass adds AXIS; without this call burning() would set a property the state
        // does not have.
        super.createBlockStateDefinition(builder);
        builder.add(STAGE);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // A charred log is the final stage, so it leaves random ticking for good.
        return state.getValue(STAGE) != Stage.CHARRED;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // One stage down on every other random tick: burning, then smoldering, then charred.
        if (random.nextBoolean()) return;
        // Only burning or smoldering logs get here, so any stage that is not burning must be
        // smoldering and becomes charred.
        Stage next = state.getValue(STAGE) == Stage.BURNING ? Stage.SMOLDERING : Stage.CHARRED;
        level.setBlock(pos, state.setValue(STAGE, next), Block.UPDATE_ALL);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        Stage stage = state.getValue(STAGE);
        if (stage == Stage.CHARRED) return;
        double x = pos.getX() + random.nextDouble();
        double y = pos.getY() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        // While burning, a flame appears on about one display tick in three, somewhere inside the
        // block.
        if (stage == Stage.BURNING && random.nextInt(3) == 0) {
            level.addParticle(ModParticles.DRAGON_FLAME.get(), x, y, z, 0.0, 0.03, 0.0);
        }
        // Smoke comes on one tick in four while burning and one in eight while smoldering, always
        // from the top face.
        if (random.nextInt(stage == Stage.BURNING ? 4 : 8) == 0) {
            level.addParticle(ParticleTypes.SMOKE, x, pos.getY() + 1.0, z, 0.0, 0.05, 0.0);
        }
        // Embers keep the same one in twelve chance in both stages.
        if (random.nextInt(12) == 0) {
            level.addParticle(ModParticles.DRAGON_EMBER.get(), x, y, z, 0.0, 0.02, 0.0);
        }
    }
}
