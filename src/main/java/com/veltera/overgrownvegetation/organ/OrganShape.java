package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.organ.shape.SporeGlandTower;

import java.util.List;

/**
 * Builds an organ's cells by kind.
 */
public final class OrganShape {
    private OrganShape() {}

    public static List<OrganCell> build(OrganKind kind, long seed, int x, int y, int z) {
        // A new OrganKind will not compile until it gets a shape here.
        return switch (kind) {
            case SPORE_GLAND -> SporeGlandTower.build(seed, x, y, z);
        };
    }
}
