// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes (plain host stand-in, not the real class).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape m_83144_() { return block(); }
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape m_83040_() { return empty(); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { return box(x1, y1, z1, x2, y2, z2); }

    public static VoxelShape create(AABB box) {
        if (box.getXsize() < 1.0E-7D || box.getYsize() < 1.0E-7D || box.getZsize() < 1.0E-7D) return EMPTY;
        return new VoxelShape(List.of(box));
    }
    public static VoxelShape m_83064_(AABB box) { return create(box); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) { return join(a, b, BooleanOp.OR); }
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) { return or(a, b); }
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape s = first;
        for (VoxelShape r : rest) s = or(s, r);
        return s;
    }
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... rest) { return or(first, rest); }

    /** Combines two shapes cell by cell on the grid made of every box edge of both. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // For OR, this stub only concatenates the two box lists, so toAabbs can return overlapping
        // boxes, unlike Minecraft, which merges the union into a single voxel grid.
        if (op == BooleanOp.OR) {
            if (a.isEmpty()) return b;
            if (b.isEmpty()) return a;
            List<AABB> all = new ArrayList<>(a.boxes);
            all.addAll(b.boxes);
            return new VoxelShape(all);
        }
        // This stub has no check against an op that is true when both inputs are false, unlike
        // Minecraft, which throws IllegalArgumentException for such an op; here the only cells
        // tested are those between the two shapes' box edges.
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : new VoxelShape[]{a, b}) {
            for (AABB bx : s.boxes) {
                xs.add(bx.minX); xs.add(bx.maxX); ys.add(bx.minY); ys.add(bx.maxY); zs.add(bx.minZ); zs.add(bx.maxZ);
            }
        }
        Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                int k = 0;
                while (k + 1 < z.length) {
                    if (cell(a, b, op, x[i], x[i + 1], y[j], y[j + 1], z[k], z[k + 1])) {
                        int end = k + 1;
                        while (end + 1 < z.length && cell(a, b, op, x[i], x[i + 1], y[j], y[j + 1], z[end], z[end + 1])) end++;
                        out.add(new AABB(x[i], y[j], z[k], x[i + 1], y[j + 1], z[end]));
                        k = end;
                    } else {
                        k++;
                    }
                }
            }
        }
        return new VoxelShape(out);
    }
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) { return join(a, b, op); }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) { return !join(a, b, op).isEmpty(); }
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) { return joinIsNotEmpty(a, b, op); }

    private static boolean cell(VoxelShape a, VoxelShape b, BooleanOp op, double x1, double x2, double y1, double y2, double z1, double z2) {
        double cx = (x1 + x2) / 2, cy = (y1 + y2) / 2, cz = (z1 + z2) / 2;
        return op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB bx : s.boxes) if (bx.contains(x, y, z)) return true;
        return false;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
