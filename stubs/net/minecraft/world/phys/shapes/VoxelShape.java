// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (plain host stand-in, not the real class).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape held as a list of boxes (block-local coordinates, one block = 0..1). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public boolean m_83281_() { return isEmpty(); }

    /**
     * Returns the stored unmodifiable list, unlike Minecraft, which builds a new mutable list on
     * each call.
     */
    public List<AABB> toAabbs() { return boxes; }
    public List<AABB> m_83299_() { return toAabbs(); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, axis == Direction.Axis.X ? b.minX : axis == Direction.Axis.Y ? b.minY : b.minZ);
        return m;
    }
    public double m_83288_(Direction.Axis axis) { return min(axis); }
    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return m;
    }
    public double m_83297_(Direction.Axis axis) { return max(axis); }

    public VoxelShape move(double dx, double dy, double dz) {
        if (boxes.isEmpty()) return this;
        List<AABB> out = new ArrayList<>(boxes.size());
        for (AABB b : boxes) out.add(b.move(dx, dy, dz));
        return new VoxelShape(out);
    }
    public VoxelShape m_83216_(double dx, double dy, double dz) { return move(dx, dy, dz); }

    /**
     * Returns this shape unchanged, unlike Minecraft, which rebuilds it with merged boxes.
     */
    public VoxelShape optimize() { return this; }
    public VoxelShape m_83296_() { return optimize(); }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
    public void m_83286_(Shapes.DoubleLineConsumer consumer) { forAllBoxes(consumer); }

    /** Traces from a to b (world coordinates) against this shape placed at pos. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7D) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        // This stub clips each box and keeps the nearest hit, unlike Minecraft, which reports an
        // inside hit facing against the ray when a point just past the start lies in the shape.
        for (AABB b : boxes) {
            AABB w = b.move(pos);
            Optional<Vec3> hit = w.clip(from, to);
            if (hit.isPresent()) {
                double dist = hit.get().distanceToSqr(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new BlockHitResult(hit.get(), faceOf(w, hit.get(), d), pos, w.contains(from));
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB b, Vec3 p, Vec3 d) {
        double e = 1.0E-6D;
        if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        if (Math.abs(p.z - b.maxZ) < e) return Direction.SOUTH;
        return Direction.getNearest(-d.x, -d.y, -d.z);
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
