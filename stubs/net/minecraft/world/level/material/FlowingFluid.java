// Stand-in for Minecraft's FlowingFluid: a fluid with a source and a flowing form (see README).
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;
    private final Supplier<FlowingFluid> flowingFluid;
    private final Supplier<net.minecraft.world.level.block.Block> block;
    private final FluidState[][] flowingStates = new FluidState[2][9];

    // Flow itself is not simulated (see README): the states and their blocks are real.
    public FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid,
                        Supplier<net.minecraft.world.level.block.Block> block) {
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.block = block;
    }

    public Fluid getSource() {
        return sourceFluid.get();
    }

    public Fluid getFlowing() {
        return flowingFluid.get();
    }

    public FluidState getSource(boolean falling) {
        FlowingFluid fluid = sourceFluid.get();
        return fluid.state(8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return flowingFluid.get().state(amount, falling);
    }

    private FluidState state(int amount, boolean falling) {
        int a = Math.max(1, Math.min(8, amount));
        FluidState state = flowingStates[falling ? 1 : 0][a];
        if (state == null) {
            state = new FluidState(this, a, falling);
            flowingStates[falling ? 1 : 0][a] = state;
        }
        return state;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == sourceFluid.get() || other == flowingFluid.get();
    }

    @Override
    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        // For a falling state the game adds 8 to 8 - amount, so amount 5 gives level 11. This stub
        // gives every falling state level 8.
        int level = state.isSource() ? 0 : (state.isFalling() ? 8 : 8 - state.getAmount());
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
