// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of a data directory (see README).
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private static final String SUFFIX = ".json";

    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> output = new HashMap<>();
        scanDirectory(manager, directory, gson, output);
        return output;
    }

    /** ns:dir/a/b.json is read as ns:a/b. */
    public static void scanDirectory(ResourceManager manager, String directory, Gson gson,
                                     Map<ResourceLocation, JsonElement> output) {
        String prefix = directory + "/";
        for (Map.Entry<ResourceLocation, Resource> entry
                : manager.listResources(directory, id -> id.getPath().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(prefix.length(), path.length() - SUFFIX.length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                // An empty file gives a null entry in this stub, whereas Minecraft's GsonHelper
                // throws JsonParseException, so the file is logged and skipped.
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                // On a duplicate ID this stub keeps the first file's JSON before throwing, while
                // Minecraft's put keeps the later one.
                if (output.putIfAbsent(id, json) != null) {
                    throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                }
            } catch (IllegalArgumentException | IOException | JsonParseException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        }
    }
}
