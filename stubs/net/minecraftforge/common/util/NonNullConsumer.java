// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.NonNullConsumer (plain host stand-in, not the real class).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
