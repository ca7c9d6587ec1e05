// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (plain host stand-in, not the real class).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }

    public abstract Collection<T> getPossibleValues();

    /** The serialized name of one value. */
    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}"; }
}
