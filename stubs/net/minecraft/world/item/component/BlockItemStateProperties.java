// Stand-in for Minecraft's BlockItemStateProperties: plain, only what the mod calls (see README).
package net.minecraft.world.item.component;

import java.util.Map;
import javax.annotation.Nullable;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block state property values (by name) that a block item carries and applies when placed. */
public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        java.util.Map<String, String> copy = new java.util.LinkedHashMap<>(properties);
        copy.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(copy);
    }

    public BlockItemStateProperties with(Property<?> property, BlockState state) {
        return withValueOf(property, state);
    }

    private <T extends Comparable<T>> BlockItemStateProperties withValueOf(Property<T> property, BlockState state) {
        return with(property, state.getValue(property));
    }

    @Nullable
    public <T extends Comparable<T>> T get(Property<T> property) {
        String value = properties.get(property.getName());
        return value == null ? null : property.getValue(value).orElse(null);
    }

    public BlockState apply(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            state = applyOne(state, property);
        }
        return state;
    }

    private <T extends Comparable<T>> BlockState applyOne(BlockState state, Property<T> property) {
        String value = properties.get(property.getName());
        if (value == null) {
            return state;
        }
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
