package com.veltera.overgrownvegetation.base.plan;

import javax.annotation.Nullable;

/**
 * The four horizontal facings of the base plans, in clockwise order from north, so that
 * {@code values()[i]} and {@code values()[(i + 2) % 4]} are opposite. {@code dx}/{@code dz} step one
 * block towards the facing (north is -z), and {@link #serialized()} is the block-state value.
 */
public enum Facing {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    public final int dx;
    public final int dz;
    private final String serialized;

    Facing(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
        this.serialized = name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The block-state name ("north", "east", ...). */
    public String serialized() {
        return serialized;
    }

    public Facing opposite() {
        return values()[(ordinal() + 2) & 3];
    }

    /** Turned clockwise by {@code quarters} quarter turns (negative turns go anticlockwise). */
    public Facing rotateCw(int quarters) {
        return values()[Math.floorMod(ordinal() + quarters, 4)];
    }

    /** Clockwise quarter turns that bring SOUTH to this facing (SOUTH 0, WEST 1, NORTH 2, EAST 3). */
    public int turnsFromSouth() {
        return Math.floorMod(ordinal() - SOUTH.ordinal(), 4);
    }

    /** The facing with that block-state name, or null for a missing or unknown name. */
    @Nullable
    public static Facing byName(@Nullable String name) {
        if (name == null) return null;
        for (Facing f : values()) if (f.serialized.equals(name)) return f;
        return null;
    }
}
