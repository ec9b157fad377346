// Stand-in for Minecraft's VillagerType: plain, only what the mod calls (see README).
package net.minecraft.world.entity.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class VillagerType {
    private static final Map<String, VillagerType> BY_NAME = new LinkedHashMap<>();
    public static final VillagerType DESERT = register("desert");
    public static final VillagerType JUNGLE = register("jungle");
    public static final VillagerType PLAINS = register("plains");
    public static final VillagerType SAVANNA = register("savanna");
    public static final VillagerType SNOW = register("snow");
    public static final VillagerType SWAMP = register("swamp");
    public static final VillagerType TAIGA = register("taiga");
    /** Biome path → villager type, as the game's table (biomes not listed give plains). */
    private static final Map<String, VillagerType> BY_BIOME = Map.ofEntries(
            Map.entry("badlands", DESERT), Map.entry("desert", DESERT), Map.entry("eroded_badlands", DESERT),
            Map.entry("wooded_badlands", DESERT),
            Map.entry("bamboo_jungle", JUNGLE), Map.entry("jungle", JUNGLE), Map.entry("sparse_jungle", JUNGLE),
            Map.entry("savanna_plateau", SAVANNA), Map.entry("savanna", SAVANNA), Map.entry("windswept_savanna", SAVANNA),
            Map.entry("deep_frozen_ocean", SNOW), Map.entry("frozen_ocean", SNOW), Map.entry("frozen_river", SNOW),
            Map.entry("ice_spikes", SNOW), Map.entry("snowy_beach", SNOW), Map.entry("snowy_taiga", SNOW),
            Map.entry("snowy_plains", SNOW), Map.entry("grove", SNOW), Map.entry("snowy_slopes", SNOW),
            Map.entry("frozen_peaks", SNOW), Map.entry("jagged_peaks", SNOW),
            Map.entry("swamp", SWAMP), Map.entry("mangrove_swamp", SWAMP),
            Map.entry("old_growth_spruce_taiga", TAIGA), Map.entry("old_growth_pine_taiga", TAIGA),
            Map.entry("windswept_gravelly_hills", TAIGA), Map.entry("windswept_hills", TAIGA), Map.entry("taiga", TAIGA),
            Map.entry("windswept_forest", TAIGA));

    private final String name;

    private VillagerType(String name) {
        this.name = name;
    }

    private static VillagerType register(String name) {
        VillagerType type = new VillagerType(name);
        BY_NAME.put(name, type);
        return Registry.register(BuiltInRegistries.VILLAGER_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    public static VillagerType byBiome(Holder<Biome> biome) {
        return biome.unwrapKey()
                .filter(key -> key.location().getNamespace().equals("minecraft"))
                .map(key -> BY_BIOME.get(key.location().getPath()))
                .orElse(PLAINS);
    }

    /** The type with this name (as saved), plains when unknown. */
    public static VillagerType byName(String name) {
        String path = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return BY_NAME.getOrDefault(path, PLAINS);
    }

    @Override
    public String toString() {
        return name;
    }
}
