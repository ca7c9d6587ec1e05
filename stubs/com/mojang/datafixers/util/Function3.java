// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Function3 (plain host stand-in, not the real class).
package com.mojang.datafixers.util;

/** A function of 3 arguments. */
@FunctionalInterface
public interface Function3<F1, F2, F3, R> {
    R apply(F1 t1, F2 t2, F3 t3);
}
