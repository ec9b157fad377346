// Stand-in for Minecraft's ReloadableServerRegistries: loot tables read from the data on the classpath (see README).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final ResourceManager resourceManager;
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        public Holder(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        /** The table at data/<ns>/loot_table/<path>.json, read once; LootTable.EMPTY when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Each table is read on its first lookup and kept, and a resource reload does not
            // clear it; Minecraft loads all tables at reload and replaces the whole set.
            return lootTables.computeIfAbsent(key, k -> {
                ResourceLocation id = k.location();
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_table/" + id.getPath() + ".json");
                Optional<Resource> resource = resourceManager.getResource(file);
                if (resource.isEmpty()) {
                    return LootTable.EMPTY;
                }
                try (Reader reader = resource.get().openAsReader()) {
                    JsonElement json = JsonParser.parseReader(reader);
                    LootTable table = LootTable.fromJson(json.getAsJsonObject());
                    // Nested loot_table entries are looked up here too.
                    table.setLookup(this::getLootTable);
                    return table;
                } catch (Exception e) {
                    MinecraftServer.LOGGER.error("Couldn't read loot table {}", id, e);
                    return LootTable.EMPTY;
                }
            });
        }
    }
}
