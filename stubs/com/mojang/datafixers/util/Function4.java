// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Function4 (plain host stand-in, not the real class).
package com.mojang.datafixers.util;

/** A function of 4 arguments. */
@FunctionalInterface
public interface Function4<F1, F2, F3, F4, R> {
    R apply(F1 t1, F2 t2, F3 t3, F4 t4);
}
