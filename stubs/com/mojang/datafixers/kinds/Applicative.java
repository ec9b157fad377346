// Stand-in for DataFixerUpper's Applicative: combines boxed values, only the arities the codecs use (see README).
package com.mojang.datafixers.kinds;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Declares point, map and apply2 to apply6 as abstract methods on top of Kind1 alone, whereas
 * DataFixerUpper's Applicative extends Functor and gives the applyN methods default bodies.
 */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> extends Kind1<F, Mu> {
    interface Mu extends Kind1.Mu {
    }

    <A> App<F, A> point(A a);

    <A, R> App<F, R> map(Function<? super A, ? extends R> func, App<F, A> ts);

    <A, B, R> App<F, R> apply2(BiFunction<A, B, R> func, App<F, A> a, App<F, B> b);

    <T1, T2, T3, R> App<F, R> apply3(Function3<T1, T2, T3, R> func, App<F, T1> t1, App<F, T2> t2, App<F, T3> t3);

    <T1, T2, T3, T4, R> App<F, R> apply4(Function4<T1, T2, T3, T4, R> func, App<F, T1> t1, App<F, T2> t2,
            App<F, T3> t3, App<F, T4> t4);

    <T1, T2, T3, T4, T5, R> App<F, R> apply5(Function5<T1, T2, T3, T4, T5, R> func, App<F, T1> t1, App<F, T2> t2,
            App<F, T3> t3, App<F, T4> t4, App<F, T5> t5);

    <T1, T2, T3, T4, T5, T6, R> App<F, R> apply6(Function6<T1, T2, T3, T4, T5, T6, R> func, App<F, T1> t1,
            App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6);
}
