// Stand-in for Minecraft's EntityCollisionContext: the collision context of an entity, or of no one (see README).
package net.minecraft.world.phys.shapes;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(-Double.MAX_VALUE, null) {
        @Override
        public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
            return canAscend;
        }
    };
    private final double entityBottom;
    @Nullable
    private final Entity entity;

    protected EntityCollisionContext(double entityBottom, @Nullable Entity entity) {
        this.entityBottom = entityBottom;
        this.entity = entity;
    }

    public EntityCollisionContext(Entity entity) {
        // Only the entity's Y is recorded here, while the game's context also records whether the
        // entity is descending, its held item and its fluid check.
        this(entity.getY(), entity);
    }

    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        return this.entityBottom > (double) pos.getY() + shape.max(Direction.Axis.Y) - 1.0E-5F;
    }

    @Nullable
    public Entity getEntity() {
        return this.entity;
    }

    public Optional<Entity> entity() {
        return Optional.ofNullable(this.entity);
    }
}
