// Stand-in for Minecraft's BannerPatternLayers: the ordered pattern/colour layers of a banner (see README).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;

/**
 * Copies the given layers into an immutable list, and Builder collects layers in the order added;
 * unlike the game's class, this one has no codecs for saving or network sync.
 */
public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public BannerPatternLayers {
        layers = List.copyOf(layers);
    }

    public BannerPatternLayers removeLast() {
        return new BannerPatternLayers(layers.subList(0, Math.max(0, layers.size() - 1)));
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder() {
        }

        // Only patterns the registry knows are added; an unknown key is skipped, as in the game.
        public Builder addIfRegistered(HolderGetter<BannerPattern> patterns, ResourceKey<BannerPattern> key, DyeColor color) {
            patterns.get(key).ifPresent(holder -> add(holder, color));
            return this;
        }

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) {
            return add(new Layer(pattern, color));
        }

        public Builder add(Layer layer) {
            layers.add(layer);
            return this;
        }

        public Builder addAll(BannerPatternLayers other) {
            layers.addAll(other.layers);
            return this;
        }

        public BannerPatternLayers build() {
            return new BannerPatternLayers(layers);
        }
    }
}
