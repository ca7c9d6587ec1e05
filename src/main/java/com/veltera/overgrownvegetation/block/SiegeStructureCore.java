package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.siege.SiegeStructureShape;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared contract for siege block entities whose collision follows a rotating structure: a position plus a
 * rotation yields per-cell shapes, memoised per quantized azimuth so repeated shape queries are map lookups.
 */
public interface SiegeStructureCore {

    /** Azimuth quantization of the cached shapes, in degrees. */
    double SHAPE_STEP_DEGREES = 5.0;

    BlockPos structurePos();

    Level structureLevel();

    List<BlockPos> structureTemplate();

    List<SiegeStructureShape.Box> structureBoxes();

    double structureScale();

    double structureAzimuth();

    ShapeCache structureShapeCache();

    /** Collision cell shapes snapped to {@link #SHAPE_STEP_DEGREES}; one generation per key. */
    default long shapeKey() {
        // For example, azimuth 12.4° gives 2.48, key 2, and 12.6° gives key 3. Keys change at
        // 2.5°, 7.5° and so on.
        return Math.round(structureAzimuth() / SHAPE_STEP_DEGREES);
    }

    default VoxelShape structureShapes(BlockPos stand) {
        ShapeCache cache = structureShapeCache();
        long key = shapeKey();
        ShapeCache.Generation generation = cache.generation;
        // Only one generation is held. A new key replaces the whole map, so turning back to an
        // earlier angle rebuilds its shapes.
        if (generation == null || generation.key != key) {
            // Shapes use the snapped angle of the key, so one key always gives the same shapes.
            generation = new ShapeCache.Generation(key, structureBoxes(), structureScale(), key * SHAPE_STEP_DEGREES,
                    structureTemplate());
            cache.generation = generation;
        }
        return generation.shape(stand);
    }

    /** Volatile holder: a stale generation read by a racing thread is simply recomputed on its own key. */
    final class ShapeCache {

        volatile Generation generation;

        static final class Generation {

            final long key;

            private final List<SiegeStructureShape.Box> boxes;

            private final double scale;

            private final double azimuth;

            private final List<BlockPos> template;

            private final Map<BlockPos, VoxelShape> shapes = new ConcurrentHashMap<>();

            Generation(long key, List<SiegeStructureShape.Box> boxes, double scale, double azimuth,
                    List<BlockPos> template) {
                this.key = key;
                this.boxes = boxes;
                this.scale = scale;
                this.azimuth = azimuth;
                this.template = template;
            }

            VoxelShape shape(BlockPos stand) {
                VoxelShape shape = shapes.get(stand);
                if (shape == null) {
                    // Cells outside the template get an empty shape.
                    shape = template.contains(stand)
                            ? SiegeStructureShape.cellShape(boxes, scale, azimuth, stand) : Shapes.empty();
                    // The key is an immutable copy, since a mutable position used as a key could
                    // change under the map.
                    VoxelShape raced = shapes.putIfAbsent(stand.immutable(), shape);
                    // Another thread stored first, so its shape is used and all callers share one
                    // instance.
                    if (raced != null) {
                        shape = raced;
                    }
                }
                return shape;
            }
        }
    }
}
