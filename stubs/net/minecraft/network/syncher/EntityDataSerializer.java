// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer (plain host stand-in, not the real class).
package net.minecraft.network.syncher;

/** How a synced value is copied (values are kept in memory; nothing goes over a wire here). */
public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
    default T copy(T value) { return value; }
}
