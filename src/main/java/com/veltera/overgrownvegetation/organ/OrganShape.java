package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.organ.shape.SporeGlandTower;

import java.util.List;

/**
 * Builds an organ's cells by kind.
 */
public final class OrganShape {
    private OrganShape() {}

    public static List<OrganCell> build(OrganKind kind, long seed, int x, int y, int z) {
        // Only the spore gland is built from cells here; the takeover organs come from OrganShapes.
        return switch (kind) {
            case SPORE_GLAND -> SporeGlandTower.build(seed, x, y, z);
            default -> throw new IllegalArgumentException("no cell shape for " + kind);
        };
    }
}
