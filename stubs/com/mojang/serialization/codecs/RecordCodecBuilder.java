// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a MapCodec of a record from its field codecs (see README).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    /** Writes the fields of a whole record O into the map. */
    private final Fields<O> encoder;
    /** Reads this builder's value F from the map. */
    private final MapCodec<F> decoder;

    private abstract static class Fields<O> {
        abstract <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> out);
    }

    private RecordCodecBuilder(Fields<O> encoder, MapCodec<F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Fields<O>() {
            @Override
            <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encode(getter.apply(record), ops, out);
            }
        }, codec);
    }

    public static <O, F> RecordCodecBuilder<O, F> point(F value) {
        return new RecordCodecBuilder<>(new Fields<O>() {
            @Override
            <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }
        }, MapCodec.unit(value));
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Instance<O> instance() {
        return new Instance<>();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> built = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                return built.decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                return built.encoder.encode(input, ops, out);
            }
        };
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** Combines the parts: encodes each part in turn, decodes each and applies the constructor. */
    @SuppressWarnings("unchecked")
    static <O, R> RecordCodecBuilder<O, R> combine(List<App<Mu<O>, ?>> boxes, Function<Object[], R> function) {
        List<RecordCodecBuilder<O, Object>> parts = boxes.stream().map(b -> (RecordCodecBuilder<O, Object>) b).toList();
        return new RecordCodecBuilder<>(new Fields<O>() {
            @Override
            <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, Object> part : parts) {
                    // Encoding stops at the first part that fails; DataFixerUpper's builder
                    // encodes every field and joins their error messages.
                    DataResult<Map<String, T>> r = part.encoder.encode(record, ops, out);
                    if (r.isError()) {
                        return r;
                    }
                }
                return DataResult.success(out);
            }
        }, new MapCodec<R>() {
            @Override
            public <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[parts.size()];
                for (int i = 0; i < values.length; i++) {
                    // Decoding stops at the first failing part and gives only its message with no
                    // partial record; DataFixerUpper's builder reads every field and joins all
                    // error messages.
                    DataResult<Object> r = parts.get(i).decoder.decode(ops, input);
                    if (r.isError()) {
                        return DataResult.error(() -> r.error().get().message());
                    }
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(function.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(R input, DynamicOps<T> ops, Map<String, T> out) {
                throw new UnsupportedOperationException("a combined record part is encoded from its record");
            }
        });
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        public <A> App<RecordCodecBuilder.Mu<O>, A> stable(A value) {
            return point(value);
        }

        @Override
        public <A> App<RecordCodecBuilder.Mu<O>, A> point(A a) {
            return RecordCodecBuilder.point(a);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <A, R> App<RecordCodecBuilder.Mu<O>, R> map(Function<? super A, ? extends R> func,
                App<RecordCodecBuilder.Mu<O>, A> ts) {
            return combine(List.of(ts), v -> func.apply((A) v[0]));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <A, B, R> App<RecordCodecBuilder.Mu<O>, R> apply2(BiFunction<A, B, R> func,
                App<RecordCodecBuilder.Mu<O>, A> a, App<RecordCodecBuilder.Mu<O>, B> b) {
            return combine(List.of(a, b), v -> func.apply((A) v[0], (B) v[1]));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T1, T2, T3, R> App<RecordCodecBuilder.Mu<O>, R> apply3(Function3<T1, T2, T3, R> func,
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return combine(List.of(t1, t2, t3), v -> func.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T1, T2, T3, T4, R> App<RecordCodecBuilder.Mu<O>, R> apply4(Function4<T1, T2, T3, T4, R> func,
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return combine(List.of(t1, t2, t3, t4), v -> func.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T1, T2, T3, T4, T5, R> App<RecordCodecBuilder.Mu<O>, R> apply5(
                Function5<T1, T2, T3, T4, T5, R> func, App<RecordCodecBuilder.Mu<O>, T1> t1,
                App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3,
                App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return combine(List.of(t1, t2, t3, t4, t5),
                    v -> func.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T1, T2, T3, T4, T5, T6, R> App<RecordCodecBuilder.Mu<O>, R> apply6(
                Function6<T1, T2, T3, T4, T5, T6, R> func, App<RecordCodecBuilder.Mu<O>, T1> t1,
                App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3,
                App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5,
                App<RecordCodecBuilder.Mu<O>, T6> t6) {
            // Six parts is the widest apply here; DataFixerUpper's Applicative goes further.
            return combine(List.of(t1, t2, t3, t4, t5, t6),
                    v -> func.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }
}
