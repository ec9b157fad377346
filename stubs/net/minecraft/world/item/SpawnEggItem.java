// Stand-in for Minecraft's SpawnEggItem: spawns its entity type where it is used (see README).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    private final int backgroundColor;
    private final int highlightColor;
    @Nullable
    private final EntityType<?> defaultType;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        if (defaultType != null) {
            BY_ID.put(defaultType, this);
        }
    }

    @Nullable
    public static SpawnEggItem byId(@Nullable EntityType<?> type) {
        return BY_ID.get(type);
    }

    public int getColor(int layer) {
        return layer == 0 ? backgroundColor : highlightColor;
    }

    /**
     * Always gives the egg's own type, where the game first reads an entity type from the stack's
     * entity data.
     */
    public EntityType<?> getType(ItemStack stack) {
        return defaultType;
    }

    /** Creates the mob, runs its finalizeSpawn (SPAWN_EGG) and adds it, through the type's spawn. */
    @Nullable
    private static <T extends Entity> T spawn(EntityType<T> type, ServerLevel level, BlockPos pos, boolean invertY) {
        // Passes no stack-based configurator, so a custom name or entity data on the egg is not
        // applied to the mob, unlike the game.
        return type.spawn(level, (java.util.function.Consumer<T>) null, pos, MobSpawnType.SPAWN_EGG, true, invertY);
    }

    /**
     * Has no spawner-block case and emits no placement game event, both of which the game's
     * version has.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockState state = level.getBlockState(pos);
        // On a solid block the mob appears on the clicked face; in grass and the like, in place.
        BlockPos spawnPos = state.getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(face);
        Entity spawned = spawn(getType(stack), serverLevel, spawnPos, !pos.equals(spawnPos) && face == Direction.UP);
        if (spawned != null) {
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
