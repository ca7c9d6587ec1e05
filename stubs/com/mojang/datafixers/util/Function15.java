// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Function15 (plain host stand-in, not the real class).
package com.mojang.datafixers.util;

/** A function of 15 arguments. */
@FunctionalInterface
public interface Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, R> {
    R apply(F1 t1, F2 t2, F3 t3, F4 t4, F5 t5, F6 t6, F7 t7, F8 t8, F9 t9, F10 t10, F11 t11, F12 t12, F13 t13, F14 t14, F15 t15);
}
