// Stand-in for Minecraft's Registry: ids, keys, holders and tags of one kind of thing, plain, only what the mod and the stand-in use (see README).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Registries of values held by id and key, with holder and tag lookups; the default getters turn a
 * missing entry into an empty Optional, an empty tag or an IllegalStateException.
 */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    /** The Reference of a registered value, else a Direct holder. */
    Holder<T> wrapAsHolder(T value);

    Set<ResourceLocation> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    int size();

    Stream<Holder.Reference<T>> holders();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    Stream<TagKey<T>> getTagNames();

    HolderLookup.RegistryLookup<T> asLookup();

    /** Stand-in plumbing: puts a registered value into a tag (the owning areas fill the vanilla tags). */
    void addToTag(TagKey<T> tag, T value);

    /** Sets the members of the given tags (other tags are kept). */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key() + ": " + key);
        }
        return value;
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(named -> named).orElse(List.of());
    }

    default Stream<T> stream() {
        return holders().map(Holder.Reference::value);
    }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> containsKey(id) ? DataResult.success(get(id)) : DataResult.error(() -> "Unknown registry key in " + key() + ": " + id),
                this::getKey);
    }

    /**
     * Unlike Minecraft's helper, which accepts any writable registry, this one casts to
     * MappedRegistry, so any other Registry implementation fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<? super T> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<Object>) registry).register((ResourceKey<Object>) (ResourceKey<?>) key, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
