// Stand-in for Minecraft's CreativeModeTabs: the vanilla tab keys and their tabs (see README).
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    private static final Map<ResourceKey<CreativeModeTab>, CreativeModeTab> TABS = new LinkedHashMap<>();

    /**
     * Only these ten content tabs exist here; the game also has hotbar, search, operator-utilities
     * and survival-inventory tabs.
     */
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = createKey("building_blocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = createKey("colored_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = createKey("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = createKey("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = createKey("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = createKey("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = createKey("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = createKey("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = createKey("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = createKey("spawn_eggs");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> createKey(String name) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
        CreativeModeTab tab = new CreativeModeTab(Component.translatable("itemGroup." + name));
        TABS.put(key, tab);
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, tab);
        return key;
    }

    /** Every vanilla tab by key, in the game's order (the launcher posts one contents event per tab). */
    public static Map<ResourceKey<CreativeModeTab>, CreativeModeTab> tabs() {
        return Collections.unmodifiableMap(TABS);
    }

    public static CreativeModeTab get(ResourceKey<CreativeModeTab> key) {
        return TABS.get(key);
    }
}
