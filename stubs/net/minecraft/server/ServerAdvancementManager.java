// Stand-in for Minecraft's ServerAdvancementManager: the advancements the server knows, by id (see README).
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    /** Adds an advancement (the server adds the vanilla ones a run needs). */
    public void add(AdvancementHolder advancement) {
        // Unlike the game, nothing is read from data packs.
        advancements.put(advancement.id(), advancement);
    }
}
