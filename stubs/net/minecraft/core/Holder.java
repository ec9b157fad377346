// Stand-in for Minecraft's Holder: a registry entry (Reference) or a plain value (Direct), plain, only what the mod calls (see README).
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    Stream<TagKey<T>> tags();

    boolean is(TagKey<T> tag);

    default boolean is(ResourceLocation location) {
        return unwrapKey().map(k -> k.location().equals(location)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    /** Same entry: equal keys when both have one, else the same value. */
    default boolean is(Holder<T> other) {
        Optional<ResourceKey<T>> mine = unwrapKey();
        Optional<ResourceKey<T>> theirs = other.unwrapKey();
        if (mine.isPresent() && theirs.isPresent()) {
            return mine.get() == theirs.get();
        }
        return mine.isEmpty() && theirs.isEmpty() && Objects.equals(value(), other.value());
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return Stream.empty();
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** An entry of a registry: its key, its value once registered, and the tags its registry put it in. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;
        /**
         * Tags start empty here, so tags() gives no tags and is(TagKey) gives false for a
         * reference that was never tagged; Minecraft's Reference instead throws an
         * IllegalStateException until its registry binds its tags.
         */
        final Set<TagKey<T>> tags = new LinkedHashSet<>();

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public Registry<T> owner() {
            return owner;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return Collections.unmodifiableSet(tags).stream();
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
