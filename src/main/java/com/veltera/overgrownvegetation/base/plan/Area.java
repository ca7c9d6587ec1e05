/*
 * Holds an inclusive grid rectangle together with its surface. The factory sorts the corners so
 * that x0 ≤ x1 and z0 ≤ z1, and contains relies on that order.
 */
package com.veltera.overgrownvegetation.base.plan;

/** 地表サーフェスを持つグリッド内の矩形。 */
public record Area(Surface surface, int x0, int z0, int x1, int z1) {
    public static Area of(Surface surface, int x0, int z0, int x1, int z1) {
        return new Area(surface, Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1), Math.max(z0, z1));
    }

    public boolean contains(int x, int z) {
        return x >= x0 && x <= x1 && z >= z0 && z <= z1;
    }
}
