// Stand-in for Minecraft's CollisionGetter: block (and entity) collision tests over boxes (see README).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    /** The shapes of entities that others collide with (boats, shulkers) near the box; empty by default. */
    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        return List.of();
    }

    /** The collision shapes, in world coordinates, of the blocks the box touches. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX - 1.0E-7) - 1;
        int maxX = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int minY = (int) Math.floor(box.minY - 1.0E-7) - 1;
        int maxY = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int minZ = (int) Math.floor(box.minZ - 1.0E-7) - 1;
        int maxZ = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    pos.set(x, y, z);
                    if (isOutsideBuildHeight(y)) {
                        continue;
                    }
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // The entity is not consulted, so entity-dependent shapes such as
                    // scaffolding's come out as for no entity, unlike the game.
                    VoxelShape shape = state.getCollisionShape(this, pos);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * Unlike the game, no world-border check is made for a non-null entity.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        if (getBlockCollisions(entity, box).iterator().hasNext()) {
            return false;
        }
        return getEntityCollisions(entity, box).isEmpty();
    }
}
