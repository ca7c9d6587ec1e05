// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.NonNullSupplier (plain host stand-in, not the real class).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
