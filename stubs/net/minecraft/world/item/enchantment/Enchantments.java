// Stand-in for Minecraft's Enchantments: the keys the mod names and a filler for the server's enchantment registry (see README).
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;

public class Enchantments {
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> POWER = key("power");

    private Enchantments() {
    }

    /** Fills the data-driven enchantment registry (the server calls it when it builds its registries). */
    public static void bootstrap(Registry<Enchantment> registry) {
        // Only sharpness and power are registered in this stub; Minecraft registers every vanilla
        // enchantment here.
        Registry.register(registry, SHARPNESS, new Enchantment(Component.translatable("enchantment.minecraft.sharpness"),
                List.of(ItemTags.SWORDS, ItemTags.AXES), 5,
                new Enchantment.DamageEffect(1.0F, 0.5F, target -> true), null));
        Registry.register(registry, POWER, new Enchantment(Component.translatable("enchantment.minecraft.power"),
                List.of(ItemTags.BOW_ENCHANTABLE), 5,
                null, new Enchantment.DamageEffect(1.0F, 0.5F, target -> true)));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
