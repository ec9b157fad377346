package com.cybero.world.kingdom;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

/**
 * Kingdom banner/shield design — hand-picked Minecraft patterns
 * dressed in the kingdom's colours.
 */
public final class KingdomBanners {

    /** Is a layer painted in the kingdom's main colour or its trim colour? */
    private enum Role { TRIM, MAIN }

    /** One layer of a design: which pattern, and what colour role. */
    private record Part(String pattern, Role role) {}

    /** The seal shapes a kingdom's banner can wear. Each entry lists
     *  its layers bottom-first. */
    private static final List<List<Part>> DESIGNS = List.of(
        List.of(new Part("stripe_center", Role.TRIM)),
        List.of(new Part("stripe_middle", Role.TRIM)),
        List.of(new Part("stripe_downright", Role.TRIM)),
        List.of(new Part("stripe_downleft", Role.TRIM)),
        List.of(new Part("border", Role.TRIM)),
        List.of(new Part("rhombus", Role.TRIM)),
        List.of(new Part("circle", Role.TRIM)),
        List.of(new Part("triangle_bottom", Role.TRIM)),
        List.of(new Part("half_vertical", Role.TRIM)),
        List.of(new Part("half_horizontal", Role.TRIM)),
        List.of(new Part("triangles_bottom", Role.TRIM)),
        List.of(new Part("stripe_downright", Role.TRIM), new Part("border", Role.TRIM)),
        List.of(new Part("stripe_center", Role.TRIM), new Part("border", Role.TRIM)),
        List.of(new Part("half_horizontal", Role.TRIM), new Part("circle", Role.MAIN)),
        List.of(new Part("stripe_middle", Role.TRIM), new Part("circle", Role.MAIN)),
        List.of(new Part("rhombus", Role.TRIM), new Part("circle", Role.MAIN)),
        List.of(new Part("border", Role.TRIM), new Part("circle", Role.TRIM)),
        List.of(new Part("stripe_downleft", Role.TRIM), new Part("circle", Role.MAIN)),
        List.of(new Part("stripe_top", Role.TRIM), new Part("triangles_bottom", Role.TRIM)));

    private KingdomBanners() {
    }

    /** Pick a seal: a few layers in the kingdom's main or trim colour. */
    static List<Kingdoms.Layer> layers(Random random, DyeColor main, DyeColor trim) {
        List<Kingdoms.Layer> out = new ArrayList<>();
        // Each design is equally likely, one draw out of 19. DESIGNS must stay non-empty or
        // nextInt throws.
        for (Part part : DESIGNS.get(random.nextInt(DESIGNS.size()))) {
            // Layers carry the full namespaced id, so "circle" becomes "minecraft:circle".
            // component() parses this id as a resource location, and nbt() writes it into block
            // NBT unchanged.
            out.add(new Kingdoms.Layer("minecraft:" + part.pattern(),
                part.role() == Role.TRIM ? trim : main));
        }
        return out;
    }

    /** Banner patterns are registry entries, so building the component
     *  needs the registry lookups; unregistered patterns are skipped. */
    public static BannerPatternLayers component(RegistryAccess registries, List<Kingdoms.Layer> layers) {
        // Throws if this registry access has no banner-pattern registry.
        HolderGetter<BannerPattern> patterns = registries.lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
        for (Kingdoms.Layer layer : layers) {
            // ResourceLocation.parse throws on a malformed id instead of skipping it. Only a
            // well-formed id with no registered pattern is dropped. Layer order is kept, bottom
            // first.
            builder.addIfRegistered(patterns,
                ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.parse(layer.pattern())),
                layer.color());
        }
        return builder.build();
    }

    /** The layers as banner-block NBT (patterns list) — for structure templates. */
    public static ListTag nbt(List<Kingdoms.Layer> layers) {
        ListTag list = new ListTag();
        for (Kingdoms.Layer layer : layers) {
            CompoundTag tag = new CompoundTag();
            tag.putString("pattern", layer.pattern());
            // This is the lowercase serialised name, such as "light_gray", which is the form
            // banner block NBT stores.
            tag.putString("color", layer.color().getSerializedName());
            list.add(tag);
        }
        return list;
    }

    /** A shield in the given colours. A villager kingdom whose main colour
     *  matches carries its seal; anything else gets a plain trim border. */
    public static ItemStack shield(RegistryAccess registries, @Nullable Kingdoms.Kingdom kingdom,
                                   DyeColor main, DyeColor trim) {
        ItemStack shield = new ItemStack(Items.SHIELD);
        shield.set(DataComponents.BASE_COLOR, main);
        // The seal is used only when all three hold: a kingdom is given, it is a villager kingdom,
        // and its main colour equals this shield's base. Otherwise the seal's main-role layers
        // would be painted onto a different base colour.
        if (kingdom != null && kingdom.isVillager() && kingdom.main() == main) {
            shield.set(DataComponents.BANNER_PATTERNS, KingdomBanners.component(registries, kingdom.banner()));
        } else {
            // The fallback is a single border layer in the trim colour. A null kingdom, a
            // non-villager kingdom or a colour mismatch all still yield a trimmed shield.
            HolderGetter<BannerPattern> patterns = registries.lookupOrThrow(Registries.BANNER_PATTERN);
            shield.set(DataComponents.BANNER_PATTERNS,
                new BannerPatternLayers.Builder()
                    .addIfRegistered(patterns, BannerPatterns.BORDER, trim)
                    .build());
        }
        return shield;
    }
}
