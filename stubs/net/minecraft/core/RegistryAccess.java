// Stand-in for Minecraft's RegistryAccess: registries by key (the data-driven ones it holds, then the built-in ones) (see README).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Looks registries up by key, and the lookup view comes from the found registry's asLookup.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<Registry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {
    }

    /** Holds the given registries; keys it does not hold are answered from BuiltInRegistries. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) {
                this.registries.put(r.key(), r);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> own = registries.get(key);
            if (own != null) {
                return Optional.of((Registry<E>) own);
            }
            // Unlike Minecraft's ImmutableRegistryAccess, which answers only from its own map, a
            // key it lacks falls back here to the built-in registry of the same location.
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }

        @Override
        public Stream<Registry<?>> registries() {
            return Stream.concat(registries.values().stream(), BuiltInRegistries.REGISTRY.stream());
        }

        public Frozen freeze() {
            return this;
        }
    }
}
