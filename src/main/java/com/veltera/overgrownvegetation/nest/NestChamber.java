/*
 * Fixed catalogue of nest chamber kinds; each has a string id, a remoteness from 0.30 to 1.00, an
 * integer weight, a radius and a unique flag, and byId maps a stored id back to its constant.
 */
package com.veltera.overgrownvegetation.nest;

import javax.annotation.Nullable;

/**
 * 巢腔室类型：id、偏远度 remoteness（0~1）、生成权重 weight、腔室半径 radius 及 unique 标记。
 */
public enum NestChamber {
    STORAGE("storage", 0.30, 3, 3.6),
    ROOT("root", 0.45, 3, 3.8),
    HATCHERY("hatchery", 0.62, 2, 4.0),
    GUARD("guard", 0.79, 2, 4.2),
    VENT("vent", 0.95, 1, 4.4, true),
    /**
     * QUEEN is the only kind with weight 0 and has by far the largest radius; it is marked unique
     * like VENT.
     */
    QUEEN("queen", 1.00, 0, 6.5, true);

    private final String id;
    private final double remoteness;
    private final int weight;
    private final double radius;
    private final boolean unique;

    /**
     * The four-argument form sets unique to false; only VENT and QUEEN use the five-argument form.
     */
    NestChamber(String id, double remoteness, int weight, double radius) {
        this(id, remoteness, weight, radius, false);
    }

    NestChamber(String id, double remoteness, int weight, double radius, boolean unique) {
        this.id = id;
        this.remoteness = remoteness;
        this.weight = weight;
        this.radius = radius;
        this.unique = unique;
    }

    public String id() {
        return id;
    }

    public double remoteness() {
        return remoteness;
    }

    public int weight() {
        return weight;
    }

    public double radius() {
        return radius;
    }

    public boolean unique() {
        return unique;
    }

    @Nullable
    public static NestChamber byId(String id) {
        // This is a linear scan over the six constants. An unknown id, or null (since equals(null)
        // is false), returns null, so callers must handle that case.
        for (NestChamber c : values()) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }
}
