// Stand-in for Minecraft's RegistryCodecs: the codec of a set of registry entries ("#tag", an id, or a list of ids) (see README).
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** Reads through the registries carried by RegistryOps; plain ops cannot resolve ids and give an error. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) {
                    return DataResult.success(ops.createString("#" + tag.get().location()));
                }
                List<T> ids = new ArrayList<>();
                for (Holder<E> h : input) {
                    Optional<ResourceKey<E>> key = h.unwrapKey();
                    if (key.isEmpty()) {
                        return DataResult.error(() -> "Can't encode an unregistered element of " + registryKey.location());
                    }
                    ids.add(ops.createString(key.get().location().toString()));
                }
                // A set of one element is still written as a one-item list here; the game writes
                // it as the bare id.
                return DataResult.success(ops.createList(ids.stream()));
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Can't access registry " + registryKey.location() + " without RegistryOps");
                }
                Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
                if (getter.isEmpty()) {
                    return DataResult.error(() -> "Unknown registry " + registryKey.location());
                }
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess()) {
                    String s = single.getOrThrow();
                    if (s.startsWith("#")) {
                        TagKey<E> tag = TagKey.create(registryKey, ResourceLocation.parse(s.substring(1)));
                        return getter.get().get(tag).<DataResult<Pair<HolderSet<E>, T>>>map(named -> DataResult.success(Pair.of(named, ops.empty())))
                                .orElseGet(() -> DataResult.error(() -> "Missing tag " + s));
                    }
                    return element(getter.get(), s).map(h -> Pair.of(HolderSet.direct(h), ops.empty()));
                }
                return ops.getStream(input).flatMap(stream -> {
                    List<Holder<E>> holders = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<Holder<E>> h = ops.getStringValue(t).flatMap(s -> element(getter.get(), s));
                        if (h.isError()) {
                            return DataResult.error(() -> h.error().get().message());
                        }
                        holders.add(h.getOrThrow());
                    }
                    return DataResult.success(Pair.of(HolderSet.direct(holders), ops.empty()));
                });
            }

            private DataResult<Holder<E>> element(HolderGetter<E> getter, String id) {
                ResourceLocation location = ResourceLocation.tryParse(id);
                if (location == null) {
                    return DataResult.error(() -> "Not a valid id: " + id);
                }
                return getter.get(ResourceKey.create(registryKey, location)).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing element " + id + " in " + registryKey.location()));
            }
        };
    }
}
