// Stand-in for Minecraft's DataComponents: the item components the mod and host use, registered in BuiltInRegistries.DATA_COMPONENT_TYPE (see README).
package net.minecraft.core.component;

import java.util.function.UnaryOperator;
import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * Each component kind is registered in the built-in registry as its field is initialised.
 */
public class DataComponents {
    private static final Codec<Unit> UNIT_CODEC = Codec.unit(() -> Unit.INSTANCE);
    /**
     * Unlike Minecraft's rarity codec, which reports an unknown name as a decode error,
     * rarityByName throws IllegalArgumentException here.
     */
    private static final Codec<Rarity> RARITY_CODEC = Codec.STRING.xmap(DataComponents::rarityByName, Rarity::getSerializedName);

    /**
     * Codec.INT here takes any int, where Minecraft limits stack size to 1 to 99, max damage to
     * positive and damage to non-negative.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", b -> b.persistent(UNIT_CODEC));
    /**
     * Built with no codec, so this kind and the others built as b -> b are transient here, though
     * Minecraft saves them with the stack.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b);
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b.persistent(RARITY_CODEC));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b);
    public static final DataComponentType<Unit> HIDE_ADDITIONAL_TOOLTIP = register("hide_additional_tooltip", b -> b.persistent(UNIT_CODEC));
    public static final DataComponentType<Unit> FIRE_RESISTANT = register("fire_resistant", b -> b.persistent(UNIT_CODEC));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", b -> b);
    public static final DataComponentType<DyeColor> BASE_COLOR = register("base_color", b -> b.persistent(DyeColor.CODEC));
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", b -> b);
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state",
            b -> b.persistent(BlockItemStateProperties.CODEC));

    private DataComponents() {
    }

    private static Rarity rarityByName(String name) {
        for (Rarity rarity : Rarity.values()) {
            if (rarity.getSerializedName().equals(name)) {
                return rarity;
            }
        }
        throw new IllegalArgumentException("Unknown rarity: " + name);
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
