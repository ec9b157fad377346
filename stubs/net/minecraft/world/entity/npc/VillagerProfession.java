// Stand-in for Minecraft's VillagerProfession: plain, only what the mod calls (see README).
package net.minecraft.world.entity.npc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/**
 * A profession and the job site it works at, by the POI's id (the POI types of job sites are named after
 * their professions, as in the game).
 */
public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite) {
    private static final Map<String, VillagerProfession> BY_NAME = new LinkedHashMap<>();
    private static final Set<String> JOB_SITES = Set.of("armorer", "butcher", "cartographer", "cleric", "farmer",
            "fisherman", "fletcher", "leatherworker", "librarian", "mason", "shepherd", "toolsmith", "weaponsmith");
    /**
     * Job sites are matched against a fixed list of vanilla POI names in the minecraft namespace,
     * while the game tests the acquirable job site POI tag, so POI types that data packs or mods
     * add to that tag never count for an unemployed villager in this stub.
     */
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = poi -> isPoi(poi, JOB_SITES);
    public static final VillagerProfession NONE = register("none", poi -> false, ALL_ACQUIRABLE_JOBS);
    public static final VillagerProfession ARMORER = register("armorer");
    public static final VillagerProfession BUTCHER = register("butcher");
    public static final VillagerProfession CARTOGRAPHER = register("cartographer");
    public static final VillagerProfession CLERIC = register("cleric");
    public static final VillagerProfession FARMER = register("farmer");
    public static final VillagerProfession FISHERMAN = register("fisherman");
    public static final VillagerProfession FLETCHER = register("fletcher");
    public static final VillagerProfession LEATHERWORKER = register("leatherworker");
    public static final VillagerProfession LIBRARIAN = register("librarian");
    public static final VillagerProfession MASON = register("mason");
    public static final VillagerProfession NITWIT = register("nitwit", poi -> false, poi -> false);
    public static final VillagerProfession SHEPHERD = register("shepherd");
    public static final VillagerProfession TOOLSMITH = register("toolsmith");
    public static final VillagerProfession WEAPONSMITH = register("weaponsmith");

    private static boolean isPoi(Holder<PoiType> poi, Set<String> names) {
        return poi.unwrapKey()
                .map(key -> key.location().getNamespace().equals("minecraft") && names.contains(key.location().getPath()))
                .orElse(false);
    }

    private static VillagerProfession register(String name) {
        Predicate<Holder<PoiType>> site = poi -> isPoi(poi, Set.of(name));
        return register(name, site, site);
    }

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> held, Predicate<Holder<PoiType>> acquirable) {
        VillagerProfession profession = new VillagerProfession(name, held, acquirable);
        BY_NAME.put(name, profession);
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name), profession);
    }

    /** The profession with this name (as saved), none when unknown. */
    public static VillagerProfession byName(String name) {
        String path = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return BY_NAME.getOrDefault(path, NONE);
    }

    @Override
    public String toString() {
        return name;
    }
}
