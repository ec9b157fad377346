// Stand-in for Minecraft's TextureManager: remembers which textures were asked for, loads no pixels (see README).
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Set<ResourceLocation> bound = new LinkedHashSet<>();

    public void bindForSetup(ResourceLocation location) {
        bound.add(location);
    }

    /** Every texture bound so far, in first-use order. */
    public Set<ResourceLocation> boundTextures() {
        return Set.copyOf(bound);
    }
}
