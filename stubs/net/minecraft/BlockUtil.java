// Stand-in for Minecraft 1.20.1's net.minecraft.BlockUtil (plain host stand-in, not the real class).
package net.minecraft;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Finding rectangles of matching blocks. */
public final class BlockUtil {
    private BlockUtil() {}

    /**
     * The largest rectangle of positions that pass the test and contain the center, spanning at most max1 blocks each way
     * along axis1 and max2 each way along axis2 (the center row along axis1 first, then the widest-area column span).
     */
    public static FoundRectangle getLargestRectangleAround(BlockPos center, Direction.Axis axis1, int max1, Direction.Axis axis2, int max2,
                                                          Predicate<BlockPos> test) {
        Direction pos1 = Direction.fromAxisAndDirection(axis1, Direction.AxisDirection.POSITIVE);
        Direction pos2 = Direction.fromAxisAndDirection(axis2, Direction.AxisDirection.POSITIVE);
        int left = 0, right = 0;
        while (left < max1 && test.test(center.relative(pos1, -(left + 1)))) left++;
        while (right < max1 && test.test(center.relative(pos1, right + 1))) right++;
        int n = left + right + 1;
        int[] down = new int[n], up = new int[n];
        for (int i = 0; i < n; i++) {
            BlockPos col = center.relative(pos1, i - left);
            while (down[i] < max2 && test.test(col.relative(pos2, -(down[i] + 1)))) down[i]++;
            while (up[i] < max2 && test.test(col.relative(pos2, up[i] + 1))) up[i]++;
        }
        int bestA = left, bestB = left, bestDown = down[left], bestUp = up[left];
        int bestArea = down[left] + up[left] + 1;
        for (int a = left; a >= 0; a--) {
            int minDown = Integer.MAX_VALUE, minUp = Integer.MAX_VALUE;
            for (int i = a; i < left; i++) { minDown = Math.min(minDown, down[i]); minUp = Math.min(minUp, up[i]); }
            for (int b = left; b < n; b++) {
                minDown = Math.min(minDown, down[b]);
                minUp = Math.min(minUp, up[b]);
                int area = (b - a + 1) * (minDown + minUp + 1);
                if (area > bestArea) { bestArea = area; bestA = a; bestB = b; bestDown = minDown; bestUp = minUp; }
            }
        }
        BlockPos corner = center.relative(pos1, bestA - left).relative(pos2, -bestDown);
        return new FoundRectangle(corner, bestB - bestA + 1, bestDown + bestUp + 1);
    }
    public static FoundRectangle m_124334_(BlockPos center, Direction.Axis axis1, int max1, Direction.Axis axis2, int max2,
                                           Predicate<BlockPos> test) {
        return getLargestRectangleAround(center, axis1, max1, axis2, max2, test);
    }

    /** A found rectangle: its lowest corner and its sizes along the two axes. */
    public static class FoundRectangle {
        public final BlockPos minCorner;
        public final BlockPos f_124348_;
        public final int axis1Size;
        public final int axis2Size;

        public FoundRectangle(BlockPos minCorner, int axis1Size, int axis2Size) {
            this.minCorner = minCorner;
            this.f_124348_ = minCorner;
            this.axis1Size = axis1Size;
            this.axis2Size = axis2Size;
        }
    }
}
