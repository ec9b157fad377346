// Stand-in for Minecraft's FluidState: a fluid with its amount and falling flag (see README).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft keeps amount and falling as state properties; here they are plain fields.
 */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    int amount() {
        return amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean isFalling() {
        return falling;
    }

    public int getAmount() {
        return type.getAmount(this);
    }

    public float getOwnHeight() {
        return getAmount() / 9.0f;
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return "FluidState{" + type.getClass().getSimpleName() + ", amount=" + amount + ", falling=" + falling + "}";
    }
}
