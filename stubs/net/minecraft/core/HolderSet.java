// Stand-in for Minecraft's HolderSet: a list of holders (Direct) or a registry tag (Named), plain, only what the mod calls (see README).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    Optional<TagKey<T>> unwrapKey();

    @Override
    default Iterator<Holder<T>> iterator() {
        return stream().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    static <T> Direct<T> empty() {
        return new Direct<>(List.of());
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<? extends Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            for (Holder<T> h : contents) {
                if (h == holder || h.is(holder)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "DirectSet" + contents;
        }
    }

    /** A tag of a registry: a live view of the registry's members of that tag. */
    final class Named<T> implements HolderSet<T> {
        private final Registry<T> owner;
        private final TagKey<T> key;

        Named(Registry<T> owner, TagKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        /**
         * Members are worked out again from the registry's current tags on every call, so a Named
         * set here is never unbound; Minecraft's Named set throws when it is read before its tag
         * is bound.
         */
        private List<Holder<T>> contents() {
            return owner.holders().filter(h -> h.is(key)).map(h -> (Holder<T>) h).toList();
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents().stream();
        }

        @Override
        public int size() {
            return contents().size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents().get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents();
        }
    }
}
