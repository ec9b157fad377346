// Stand-in for Minecraft's RenderType: a named draw state over a texture; the same request gives the same instance (see README).
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    /**
     * Unlike the game's render types, these keep only a name, an optional texture and a
     * translucent flag, with no vertex format or shader state.
     */
    private static final RenderType SOLID = new RenderType("solid", null, false);
    private static final RenderType CUTOUT = new RenderType("cutout", null, false);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null, true);

    private final String name;
    @Nullable
    private final ResourceLocation texture;
    private final boolean translucent;

    protected RenderType(String name, @Nullable ResourceLocation texture, boolean translucent) {
        this.name = name;
        this.texture = texture;
        this.translucent = translucent;
    }

    // The game memoizes its texture-bound render types, so callers may compare them by identity.
    private static RenderType of(String name, ResourceLocation texture, boolean translucent) {
        return CACHE.computeIfAbsent(name + "[" + texture + "]", key -> new RenderType(name, texture, translucent));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid", texture, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", texture, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture, true);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return of("armor_cutout_no_cull", texture, false);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes", texture, true);
    }

    public String name() {
        return name;
    }

    public Optional<ResourceLocation> texture() {
        return Optional.ofNullable(texture);
    }

    public boolean isTranslucent() {
        return translucent;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture == null ? "" : ":" + texture) + "]";
    }
}
