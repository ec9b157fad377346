// Stand-in for Minecraft's ExplosionDamageCalculator: how an explosion treats blocks and entities (see README).
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ExplosionDamageCalculator {
    protected ExplosionDamageCalculator() {
    }

    /** Empty for air; otherwise the larger of the block's and the fluid's resistance (fluids count 100, as water and lava). */
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter reader, BlockPos pos,
                                                       BlockState state, FluidState fluid) {
        if (state.isAir() && fluid.isEmpty()) {
            return Optional.empty();
        }
        // This reads the block's plain resistance. NeoForge asks the block state, with level and
        // position, instead.
        return Optional.of(Math.max(state.getBlock().getExplosionResistance(), fluid.isEmpty() ? 0.0F : 100.0F));
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float diameter = explosion.radius() * 2.0F;
        Vec3 center = explosion.center();
        double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
        double impact = (1.0 - distance) * Explosion.getSeenPercent(center, entity);
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
