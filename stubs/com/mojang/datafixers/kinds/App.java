// Stand-in for DataFixerUpper's App: a value of type constructor F applied to A (see README).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
