package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.DesignData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** The geometry of a nest: where it begins, and how far it reaches. */
public final class NestLeash {

    /** Horizontal radius around the home within which an entity counts as inside the nest. */
    public static final double INSIDE_RADIUS = 96.0;

    /** Below the rim this counts as down the hole, not in the open air above it. */
    private static final int INSIDE_DEPTH = 4;

    /** Whether a mob is below the rim of its own nest. */
    public static boolean isInside(Entity entity, @Nullable BlockPos home) {
        if (home == null) return false;
        // The depth test runs first. The block Y must sit at least INSIDE_DEPTH below the home.
        // With a home at y=64, the entity counts only at y=60 or lower.
        if (entity.getBlockY() > home.getY() - INSIDE_DEPTH) return false;
        // The 0.5 offset measures from the centre of the home block, not its corner. The squared
        // distances are compared, so no square root is needed.
        double dx = entity.getX() - (home.getX() + 0.5);
        double dz = entity.getZ() - (home.getZ() + 0.5);
        return dx * dx + dz * dz <= INSIDE_RADIUS * INSIDE_RADIUS;
    }

    /**
     * Whether {@code mob} should drop {@code target}: it is inside its nest, it is not leaving, and the
     * target is horizontally farther from the home than the guard leash radius.
     */
    public static boolean blocks(Mob mob, @Nullable BlockPos home, boolean leaving, LivingEntity target) {
        if (home == null || leaving || !isInside(mob, home)) return false;
        double leash = DesignData.nest().guardLeashRadius();
        // The target's own Y is passed in, so only horizontal distance counts against the leash.
        return target.distanceToSqr(home.getX() + 0.5, target.getY(), home.getZ() + 0.5) > leash * leash;
    }

    private NestLeash() {}
}
