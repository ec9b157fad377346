// Stand-in for Minecraft's ModelLayers: the vanilla model layers the mod bakes (see README).
package net.minecraft.client.model.geom;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    private static final Set<ModelLayerLocation> ALL_MODELS = new LinkedHashSet<>();

    /**
     * Only these six layers are registered in this stub, whereas the game's ModelLayers registers
     * a location for every vanilla model layer.
     */
    public static final ModelLayerLocation HOGLIN = register("hoglin");
    public static final ModelLayerLocation PIGLIN = register("piglin");
    public static final ModelLayerLocation PILLAGER = register("pillager");
    public static final ModelLayerLocation VILLAGER = register("villager");
    public static final ModelLayerLocation ZOMBIE_VILLAGER_INNER_ARMOR = register("zombie_villager", "inner_armor");
    public static final ModelLayerLocation ZOMBIE_VILLAGER_OUTER_ARMOR = register("zombie_villager", "outer_armor");

    private static ModelLayerLocation register(String model) {
        return register(model, "main");
    }

    private static ModelLayerLocation register(String model, String layer) {
        ModelLayerLocation location = new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
        if (!ALL_MODELS.add(location)) {
            throw new IllegalStateException("Duplicate registration for " + location);
        }
        return location;
    }

    public static Set<ModelLayerLocation> getKnownLocations() {
        return Set.copyOf(ALL_MODELS);
    }
}
