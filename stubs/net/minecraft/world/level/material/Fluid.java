// Stand-in for Minecraft's Fluid: a fluid type with its states (see README).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultFluidState;

    protected Fluid() {
        this.defaultFluidState = new FluidState(this, 0, false);
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    protected boolean isEmpty() {
        return false;
    }

    // The block a fluid state stands for in the level (water -> water block with its level).
    protected BlockState createLegacyBlock(FluidState state) {
        // Minecraft leaves this abstract; here a fluid without an override gives air.
        return Blocks.AIR.defaultBlockState();
    }

    public boolean isSource(FluidState state) {
        return false;
    }

    public int getAmount(FluidState state) {
        return state.amount();
    }
}
