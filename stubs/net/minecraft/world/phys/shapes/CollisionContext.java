// Stand-in for Minecraft's CollisionContext: who asks for a shape (no one, or an entity) (see README).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    // True when the asker stands above the top of the shape placed at pos.
    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);
}
