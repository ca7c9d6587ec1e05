package com.veltera.overgrownvegetation.siege;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The collision envelope of the hull, as whole blocks.
 *
 * <p>Turns a list of shape boxes into block cells around the boss origin and
 * per-cell collision shapes. Pure model-space math, no level dependency.
 */
public final class SiegeStructureShape {

    /** Sub-cells per block edge used when building a cell's collision shape. */
    public static final int RESOLUTION = 4;

    /**
     * One axis-aligned part of the hull envelope, in model units.
     */
    public record Box(double minForward, double maxForward,
                      double minUp, double maxUp,
                      double minRight, double maxRight) {

        /** Whether the hull occupies this point. */
        public boolean contains(double forward, double up, double right) {
            return forward >= minForward && forward <= maxForward
                    && up >= minUp && up <= maxUp
                    && right >= minRight && right <= maxRight;
        }
    }

    /**
     * The envelope as whole-block cells relative to the pivot, with model units
     * multiplied by {@code shellFraction}. Only cells within {@code gridRadius}
     * horizontally and below {@code maxHeight} are considered.
     *
     * <p>A cell is kept when its radial distance range from the pivot overlaps
     * that of any part at the cell's height, so the result covers every yaw the
     * hull can take.
     */
    public static List<BlockPos> template(List<Box> parts, double shellFraction,
                                          int gridRadius, int maxHeight) {
        List<BlockPos> cells = new ArrayList<>();
        // The layer count is the tallest part top in blocks, rounded up so a partial block counts.
        // For example, maxUp 10 × 0.45 = 4.5 gives 5 layers, then maxHeight caps it.
        int layers = 0;
        for (Box part : parts) {
            layers = Math.max(layers, (int) Math.ceil(part.maxUp() * shellFraction));
        }
        layers = Math.min(layers, maxHeight);
        // Cells start at Y 0, so any part of the envelope below the pivot is never covered.
        for (int cellY = 0; cellY < layers; cellY++) {
            for (int cellX = -gridRadius; cellX <= gridRadius; cellX++) {
                for (int cellZ = -gridRadius; cellZ <= gridRadius; cellZ++) {
                    if (sweptOverlaps(parts, shellFraction, cellX, cellY, cellZ)) {
                        cells.add(new BlockPos(cellX, cellY, cellZ));
                    }
                }
            }
        }
        return List.copyOf(cells);
    }

    /** Whether a cell overlaps any part, swept across every rotation. */
    private static boolean sweptOverlaps(List<Box> parts, double shellFraction, int cellX, int cellY, int cellZ) {
        double[] cellRadius = cellRadiusRange(cellX, cellZ);
        for (Box part : parts) {
            // This is a vertical overlap test against the cell span [cellY, cellY + 1]. A part
            // that only touches the cell's top or bottom face is skipped.
            if (cellY + 1 <= part.minUp() * shellFraction
                    || cellY >= part.maxUp() * shellFraction) {
                continue;
            }
            double[] partRadius = radiusRange(part);
            // Rotating about the pivot can carry any point to any other point at the same radius.
            // So overlapping radius ranges mean some yaw puts the part inside the cell.
            if (cellRadius[1] >= partRadius[0] * shellFraction
                    && cellRadius[0] <= partRadius[1] * shellFraction) {
                return true;
            }
        }
        return false;
    }

    /** Radial distance at which a part opens, and where it closes (model units). */
    private static double[] radiusRange(Box part) {
        double farForward = Math.max(Math.abs(part.minForward()), Math.abs(part.maxForward()));
        double farRight = Math.max(Math.abs(part.minRight()), Math.abs(part.maxRight()));
        double far = Math.sqrt(farForward * farForward + farRight * farRight);
        // The nearest offset on an axis is 0 when the part straddles the pivot on that axis.
        double nearForward = part.minForward() > 0 ? part.minForward()
                : part.maxForward() < 0 ? -part.maxForward() : 0;
        double nearRight = part.minRight() > 0 ? part.minRight()
                : part.maxRight() < 0 ? -part.maxRight() : 0;
        double near = Math.sqrt(nearForward * nearForward + nearRight * nearRight);
        return new double[] { near, far };
    }

    /** The same bounds for a whole cell: {nearest, farthest} radial distance. */
    private static double[] cellRadiusRange(int cellX, int cellZ) {
        // Cells are centred on their integer coordinates (±0.5). This matches toLocal measuring
        // from the base block's centre.
        double minForward = cellX - 0.5;
        double maxForward = cellX + 0.5;
        double minRight = cellZ - 0.5;
        double maxRight = cellZ + 0.5;
        double nearForward = minForward > 0 ? minForward : maxForward < 0 ? -maxForward : 0;
        double nearRight = minRight > 0 ? minRight : maxRight < 0 ? -maxRight : 0;
        double farForward = Math.max(Math.abs(minForward), Math.abs(maxForward));
        double farRight = Math.max(Math.abs(minRight), Math.abs(maxRight));
        return new double[] {
                Math.sqrt(nearForward * nearForward + nearRight * nearRight),
                Math.sqrt(farForward * farForward + farRight * farRight) };
    }

    /**
     * A cell's occupied part as a collision shape in block-local space, sampled
     * on a {@link #RESOLUTION}-per-edge grid at the given scale and yaw.
     */
    public static VoxelShape cellShape(List<Box> parts, double scale, double yawDegrees, BlockPos cell) {
        double radians = Math.toRadians(yawDegrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double unit = 1.0 / RESOLUTION;
        VoxelShape shape = Shapes.empty();
        // Scan +X strips and merge each occupied run into one box.
        for (int cellY = 0; cellY < RESOLUTION; cellY++) {
            double wy = cell.getY() + (cellY + 0.5) * unit;
            for (int cellZ = 0; cellZ < RESOLUTION; cellZ++) {
                // The -0.5 shift puts samples in the same pivot-centred frame as cellRadiusRange,
                // while Y keeps its floor at 0.
                double wz = cell.getZ() + (cellZ + 0.5) * unit - 0.5;
                int runStart = -1;
                // The loop runs one step past RESOLUTION with solid false. That extra step flushes
                // a run that reaches the block's +X edge.
                for (int cellX = 0; cellX <= RESOLUTION; cellX++) {
                    boolean solid = false;
                    if (cellX < RESOLUTION) {
                        solid = occupied(parts, scale, sin, cos,
                                cell.getX() + (cellX + 0.5) * unit - 0.5, wy, wz);
                    }
                    if (solid && runStart < 0) {
                        runStart = cellX;
                    } else if (!solid && runStart >= 0) {
                        // A run is closed as one box. For example, samples 1 to 3 solid give x
                        // from 0.25 to 1.0.
                        shape = Shapes.or(shape, Shapes.box(runStart * unit, cellY * unit, cellZ * unit,
                                cellX * unit, (cellY + 1) * unit, (cellZ + 1) * unit));
                        runStart = -1;
                    }
                }
            }
        }
        return shape.isEmpty() ? Shapes.empty() : shape.optimize();
    }

    /** Is a point under the hull at the given model yaw? */
    private static boolean occupied(List<Box> parts, double scale, double sin, double cos,
                                    double wx, double wy, double wz) {
        double forwardUnit = wx / scale;
        double upUnit = wy / scale;
        double rightUnit = wz / scale;
        // This uses the same rotation as toLocal, so collision cells agree with body-frame hit
        // tests.
        double bodyForward = forwardUnit * sin - rightUnit * cos;
        double bodyRight = forwardUnit * cos + rightUnit * sin;
        for (Box part : parts) {
            if (part.contains(bodyForward, upUnit, bodyRight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A world point in the body frame (model units) of a structure based at
     * {@code base}: offset from the base block's centre, divided by scale and
     * rotated by yaw. Returns {forward, up, right}.
     */
    public static double[] toLocal(BlockPos base, double yawDegrees, double scale,
                                   double worldX, double worldY, double worldZ) {
        double radians = Math.toRadians(yawDegrees);
        double dx = (worldX - (base.getX() + 0.5)) / scale;
        // Y has no half-block offset, because up 0 is the base block's bottom face.
        double dy = (worldY - base.getY()) / scale;
        double dz = (worldZ - (base.getZ() + 0.5)) / scale;
        return new double[] {
            dx * Math.sin(radians) - dz * Math.cos(radians),
            dy,
            dx * Math.cos(radians) + dz * Math.sin(radians)
        };
    }

    private SiegeStructureShape() {
    }
}
