// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.NonNullFunction (plain host stand-in, not the real class).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
