// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.EntityTypeTest (plain host stand-in, not the real class).
package net.minecraft.world.level.entity;

/** Narrows a base type to a more special one. */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return cls.isInstance(value) ? cls.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return cls; }
        };
    }

    T tryCast(B value);
    Class<? extends B> getBaseClass();
}
