package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Client-only visibility culling for entities hidden by fog. Far entities are distance-culled when fog culling is
 * enabled in the config.
 */
public final class EntityFogCull {
    /** True for entities past the fog far plane plus the configured margin. */
    public static boolean shouldCull(Entity entity, double x, double y, double z) {
        // Entities that opt out of culling, and the titanica, are always kept visible, as is
        // everything when the config option is off.
        if (!OvergrownVegetationConfig.COMMON.fogCullEntities.get() || entity.f_19811_
                || entity instanceof DorgaArchelausTitanicaEntity) {
            return false;
        }
        float fogFar = CorruptionAtmosphere.terrainFogCullFarPlane();
        // A negative far plane means there is no fog distance to cull against.
        if (fogFar < 0.0F) {
            return false;
        }
        AABB box = entity.getBoundingBoxForCulling();
        // The distance is measured to the nearest point of the bounding box and is zero on an axis
        // the camera lies within. This means large entities are judged by their closest edge.
        double dx = Math.max(0.0, Math.max(box.minX - x, x - box.maxX));
        double dy = Math.max(0.0, Math.max(box.minY - y, y - box.maxY));
        double dz = Math.max(0.0, Math.max(box.minZ - z, z - box.maxZ));
        double reach = fogFar + OvergrownVegetationConfig.COMMON.fogCullExtraMargin.get();
        // Squared lengths are compared to avoid a square root.
        return dx * dx + dy * dy + dz * dz > reach * reach;
    }

    private EntityFogCull() {
    }
}
