// Stand-in for GeckoLib's model cache: bones read from the Bedrock .geo.json files in the client resources (see README).
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import org.slf4j.Logger;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Loads each model once. Only the bone tree is read (names, parents, pivots, rest rotations, cube counts);
 * nothing is drawn. A model whose file is missing is an empty model, with a warning, so that the renderer
 * and the mod's model code still run (the stand-in ships no assets).
 */
public final class GeoModelCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();

    private GeoModelCache() {
    }

    public static synchronized BakedGeoModel get(ResourceLocation location) {
        return MODELS.computeIfAbsent(location, GeoModelCache::load);
    }

    private static BakedGeoModel load(ResourceLocation location) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
        // GeckoLib fails on a missing model; this stub returns an empty one instead.
        if (resource.isEmpty()) {
            LOGGER.warn("GeckoLib model {} is missing; it is used as a model without bones", location);
            return new BakedGeoModel(List.of());
        }
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject geometry = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();
            Map<String, JsonObject> byName = new LinkedHashMap<>();
            for (JsonElement bone : bones) {
                byName.put(bone.getAsJsonObject().get("name").getAsString(), bone.getAsJsonObject());
            }
            List<GeoBone> top = new ArrayList<>();
            Map<String, GeoBone> made = new HashMap<>();
            for (String name : byName.keySet()) {
                GeoBone bone = make(name, byName, made);
                if (bone.getParent() == null) {
                    top.add(bone);
                }
            }
            return new BakedGeoModel(List.copyOf(top));
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Unable to load model " + location, e);
        }
    }

    private static GeoBone make(String name, Map<String, JsonObject> byName, Map<String, GeoBone> made) {
        GeoBone existing = made.get(name);
        if (existing != null) {
            return existing;
        }
        JsonObject json = byName.get(name);
        GeoBone parent = json.has("parent") ? make(json.get("parent").getAsString(), byName, made) : null;
        float[] pivot = floats(json, "pivot");
        float[] rotation = floats(json, "rotation");
        int cubes = json.has("cubes") ? json.getAsJsonArray("cubes").size() : 0;
        // Bedrock pivots mirror x, and its rotations are degrees with x and y turned the other way.
        GeoBone bone = new GeoBone(parent, name, cubes, -pivot[0], pivot[1], pivot[2],
                -rotation[0] * Mth.DEG_TO_RAD, -rotation[1] * Mth.DEG_TO_RAD, rotation[2] * Mth.DEG_TO_RAD);
        if (parent != null) {
            parent.getChildBones().add(bone);
        }
        made.put(name, bone);
        return bone;
    }

    private static float[] floats(JsonObject json, String key) {
        float[] values = new float[3];
        if (json.has(key)) {
            JsonArray array = json.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < array.size(); i++) {
                values[i] = array.get(i).getAsFloat();
            }
        }
        return values;
    }
}
