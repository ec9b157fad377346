// Stand-in for Minecraft's EntityModelSet: the layer definitions by location, baked into fresh part trees on request (see README).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** Replaces the definitions: the vanilla ones and those the mods registered. */
    public void setRoots(Map<ModelLayerLocation, LayerDefinition> roots) {
        this.roots.clear();
        this.roots.putAll(roots);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }

    public boolean hasLayer(ModelLayerLocation location) {
        return roots.containsKey(location);
    }
}
