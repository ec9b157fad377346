// Stand-in for Minecraft's ResourceManager: finds the files of the loaded packs by id (see README).
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    Set<String> getNamespaces();

    /** Files under {@code <type dir>/<namespace>/<path>/...}, keyed by namespace:path-with-the-directory. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /**
     * At most one here; the game returns every pack's.
     */
    default List<Resource> getResourceStack(ResourceLocation id) {
        return getResource(id).map(List::of).orElse(List.of());
    }

    default Resource getResourceOrThrow(ResourceLocation id) throws java.io.FileNotFoundException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }
}
