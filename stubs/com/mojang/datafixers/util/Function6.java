// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Function6 (plain host stand-in, not the real class).
package com.mojang.datafixers.util;

/** A function of 6 arguments. */
@FunctionalInterface
public interface Function6<F1, F2, F3, F4, F5, F6, R> {
    R apply(F1 t1, F2 t2, F3 t3, F4 t4, F5 t5, F6 t6);
}
