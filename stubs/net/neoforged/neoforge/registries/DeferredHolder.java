// Stand-in for NeoForge's DeferredHolder: a holder of a registry entry that binds once the entry is registered (see README).
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Finds the entry in its built-in registry; unbound until the register event has run. */
    @SuppressWarnings("unchecked")
    @Nullable
    private Holder<R> bind() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry != null) {
                holder = registry.getHolder(key).orElse(null);
            }
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Holder<R> h = bind();
        // A registry that cannot be found also ends here as a NullPointerException in this stub,
        // where NeoForge's get throws IllegalStateException for a missing registry.
        if (h == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) h.value();
    }

    @Override
    public R value() {
        return get();
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    @Override
    public boolean isBound() {
        Holder<R> h = bind();
        return h != null && h.isBound();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        Holder<R> h = bind();
        return h == null ? Stream.empty() : h.tags();
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Holder<R> h = bind();
        return h != null && h.is(tag);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Holder<?> h && h.unwrapKey().map(k -> k == key).orElse(false));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
