// Stand-in for Minecraft's EmptyFluid: the "no fluid" fluid (see README).
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() {
        return true;
    }
}
