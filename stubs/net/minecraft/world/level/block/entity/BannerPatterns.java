// Stand-in for Minecraft's BannerPatterns: the pattern keys the mod names and their bootstrap (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BannerPatterns {
    public static final ResourceKey<BannerPattern> BASE = create("base");
    public static final ResourceKey<BannerPattern> BORDER = create("border");
    public static final ResourceKey<BannerPattern> GRADIENT_UP = create("gradient_up");
    public static final ResourceKey<BannerPattern> PIGLIN = create("piglin");

    private static ResourceKey<BannerPattern> create(String name) {
        return ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.withDefaultNamespace(name));
    }

    // Fills the banner pattern registry when the server's registries are made.
    public static void bootstrap(Registry<BannerPattern> registry) {
        // Only four of the game's patterns are registered; other keys find nothing.
        register(registry, BASE);
        register(registry, BORDER);
        register(registry, GRADIENT_UP);
        register(registry, PIGLIN);
    }

    private static void register(Registry<BannerPattern> registry, ResourceKey<BannerPattern> key) {
        Registry.register(registry, key, new BannerPattern(key.location(), "block.minecraft.banner." + key.location().getPath()));
    }
}
