// Stand-in for Minecraft's RandomizableContainer: a container filled from a loot table when first opened (see README).
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public interface RandomizableContainer extends Container {
    String LOOT_TABLE_TAG = "LootTable";
    String LOOT_TABLE_SEED_TAG = "LootTableSeed";

    @Nullable
    ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);

    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        setLootTable(lootTable);
        setLootTableSeed(seed);
    }

    long getLootTableSeed();

    void setLootTableSeed(long seed);

    BlockPos getBlockPos();

    @Nullable
    Level getLevel();

    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> lootTable) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof RandomizableContainer container) {
            container.setLootTable(lootTable, random.nextLong());
        }
    }

    /** Reads the loot table reference from saved data; true when there was one. */
    default boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.contains(LOOT_TABLE_TAG, 8)) {
            setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString(LOOT_TABLE_TAG))));
            setLootTableSeed(tag.contains(LOOT_TABLE_SEED_TAG, 4) ? tag.getLong(LOOT_TABLE_SEED_TAG) : 0L);
            return true;
        }
        return false;
    }

    default boolean trySaveLootTable(CompoundTag tag) {
        ResourceKey<LootTable> lootTable = getLootTable();
        if (lootTable == null) {
            return false;
        }
        tag.putString(LOOT_TABLE_TAG, lootTable.location().toString());
        long seed = getLootTableSeed();
        if (seed != 0L) {
            tag.putLong(LOOT_TABLE_SEED_TAG, seed);
        }
        return true;
    }

    /** Fills the container from its loot table once (on the server), then forgets the table. */
    default void unpackLootTable(@Nullable Player player) {
        Level level = getLevel();
        ResourceKey<LootTable> key = getLootTable();
        if (key == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(key);
        setLootTable(null);
        LootParams.Builder builder = new LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(getBlockPos()));
        // The game also passes the player's luck to the loot builder and fires the loot-generation
        // advancement trigger for a server player; this stub only adds the player as the looting
        // entity.
        if (player != null) {
            builder.withParameter(LootContextParams.THIS_ENTITY, player);
        }
        table.fill(this, builder.create(LootContextParamSets.CHEST), getLootTableSeed());
    }
}
