// Stand-in for Minecraft's PoiTypes: the vanilla points of interest (beds, bells, job sites), registered (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    /**
     * Only the village types exist here; the game also registers types for bee homes, nether
     * portals, lodestones and lightning rods.
     */
    public static final ResourceKey<PoiType> ARMORER = key("armorer");
    public static final ResourceKey<PoiType> BUTCHER = key("butcher");
    public static final ResourceKey<PoiType> CARTOGRAPHER = key("cartographer");
    public static final ResourceKey<PoiType> CLERIC = key("cleric");
    public static final ResourceKey<PoiType> FARMER = key("farmer");
    public static final ResourceKey<PoiType> FISHERMAN = key("fisherman");
    public static final ResourceKey<PoiType> FLETCHER = key("fletcher");
    public static final ResourceKey<PoiType> LEATHERWORKER = key("leatherworker");
    public static final ResourceKey<PoiType> LIBRARIAN = key("librarian");
    public static final ResourceKey<PoiType> MASON = key("mason");
    public static final ResourceKey<PoiType> SHEPHERD = key("shepherd");
    public static final ResourceKey<PoiType> TOOLSMITH = key("toolsmith");
    public static final ResourceKey<PoiType> WEAPONSMITH = key("weaponsmith");
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> MEETING = key("meeting");

    private static final Map<BlockState, Optional<Holder<PoiType>>> BY_STATE = new IdentityHashMap<>();

    static {
        // Job sites match their block by id, so a block the stand-in does not define simply makes no point.
        register(ARMORER, blocks("blast_furnace"), 1, 1);
        register(BUTCHER, blocks("smoker"), 1, 1);
        register(CARTOGRAPHER, blocks("cartography_table"), 1, 1);
        register(CLERIC, blocks("brewing_stand"), 1, 1);
        register(FARMER, blocks("composter"), 1, 1);
        register(FISHERMAN, blocks("barrel"), 1, 1);
        register(FLETCHER, blocks("fletching_table"), 1, 1);
        register(LEATHERWORKER, blocks("cauldron", "water_cauldron", "lava_cauldron", "powder_snow_cauldron"), 1, 1);
        register(LIBRARIAN, blocks("lectern"), 1, 1);
        register(MASON, blocks("stonecutter"), 1, 1);
        register(SHEPHERD, blocks("loom"), 1, 1);
        register(TOOLSMITH, blocks("smithing_table"), 1, 1);
        register(WEAPONSMITH, blocks("grindstone"), 1, 1);
        // A bed is a home at its head half only, as in the game.
        register(HOME, state -> state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD, 1, 1);
        register(MEETING, blocks("bell"), 32, 6);
    }

    private PoiTypes() {}

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    private static Predicate<BlockState> blocks(String... names) {
        Set<String> ids = Set.of(names);
        return state -> {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return id != null && "minecraft".equals(id.getNamespace()) && ids.contains(id.getPath());
        };
    }

    private static void register(ResourceKey<PoiType> key, Predicate<BlockState> states, int maxTickets, int validRange) {
        Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(states, maxTickets, validRange));
    }

    /** Makes sure the vanilla types are registered. */
    public static void bootstrap() {
    }

    /**
     * Results are worked out on first lookup and cached, empty ones too, so a type registered
     * after a state was first looked up is never found for it; the game fills its state table as
     * each type registers and rejects a state claimed by two types.
     */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        synchronized (BY_STATE) {
            return BY_STATE.computeIfAbsent(state, s -> BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders()
                    .filter(holder -> holder.value().is(s))
                    .<Holder<PoiType>>map(holder -> holder)
                    .findFirst());
        }
    }

    public static boolean hasPoi(BlockState state) {
        return forState(state).isPresent();
    }
}
