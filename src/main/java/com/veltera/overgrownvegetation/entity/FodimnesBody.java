package com.veltera.overgrownvegetation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Follow-the-head path of the Fodimnes body.
 *
 * <p>A ring buffer holds the points the head has recently occupied (newest
 * first by age). Solving tessellates those points into a centripetal
 * Catmull-Rom path and places body segment {@code i} at arclength
 * {@code (i + 1) * spacing} along it, with a direction sampled from the path
 * on either side. The buffer can be saved to NBT and written to / read from
 * a network buffer relative to an origin.
 */
public final class FodimnesBody {

    /** Ring buffer capacity in points. */
    public static final int CAPACITY = 200;

    /** Minimum point spacing in blocks (scaled by {@link #unit}). */
    public static final double MIN_STEP = 0.1;

    public static final double RESET_JUMP = 6.0;

    /** Arclength step when tessellating the control polyline into a dense
     *  path (scaled by {@link #unit}). */
    public static final double TESS_STEP = 0.1;

    /** Half-window for tangent sampling: the segment direction is taken from
     *  two path points straddling the segment's center. Scales with
     *  {@link #unit}; capped at half the spacing. */
    public static final double TANGENT_H = 0.2;

    /** Points beyond {@code KEEP_LENGTH × unit} blocks of arc from the newest
     *  point are not persisted. */
    public static final double KEEP_LENGTH = 16.0;

    private final double[] xs = new double[CAPACITY];
    private final double[] ys = new double[CAPACITY];
    private final double[] zs = new double[CAPACITY];
    private final float[] rolls = new float[CAPACITY];
    /** Index of the newest point. */
    private int newest;
    private int size;

    /** Control points for the solve, reused across solves. */
    private final double[] px = new double[CAPACITY + 1];
    /**
     * One slot more than CAPACITY, so the head plus every stored point fits.
     */
    private final double[] py = new double[CAPACITY + 1];
    private final double[] pz = new double[CAPACITY + 1];
    private final float[] pr = new float[CAPACITY + 1];
    /** Tessellated path, reused across solves. */
    private final Path path = new Path(4096);

    /** Scale applied to the spacing thresholds. */
    private double unit = 1.0;

    public int size() {
        return size;
    }

    /** Sets the scale, floored at {@link #MIN_STEP}. */
    public void setUnit(double unit) {
        this.unit = Math.max(MIN_STEP, unit);
    }

    public double unit() {
        return unit;
    }

    public void clear() {
        size = 0;
        newest = 0;
    }

    /**
     * Age 0 is the newest point, and floorMod wraps negative indices: with newest = 2, age 5 maps
     * to 197.
     */
    private int index(int age) {
        return Math.floorMod(newest - age, CAPACITY);
    }

    public double x(int age) {
        return xs[index(age)];
    }

    public double y(int age) {
        return ys[index(age)];
    }

    public double z(int age) {
        return zs[index(age)];
    }

    public float roll(int age) {
        return rolls[index(age)];
    }

    public void pushRaw(double x, double y, double z, float roll) {
        // The first point after a clear goes to slot 0. Once the buffer is full, advancing newest
        // overwrites the oldest point.
        newest = size == 0 ? 0 : (newest + 1) % CAPACITY;
        xs[newest] = x;
        ys[newest] = y;
        zs[newest] = z;
        rolls[newest] = roll;
        if (size < CAPACITY) {
            size++;
        }
    }

    /** Appends a head position if it moved far enough from the newest point. */
    public boolean offer(double x, double y, double z, float roll) {
        if (size == 0) {
            pushRaw(x, y, z, roll);
            return true;
        }
        double dx = x - x(0);
        double dy = y - y(0);
        double dz = z - z(0);
        double minStep = MIN_STEP * unit;
        if (dx * dx + dy * dy + dz * dz < minStep * minStep) {
            return false;
        }
        pushRaw(x, y, z, roll);
        return true;
    }

    /** Drops the newest point. */
    public void popNewest() {
        if (size == 0) {
            return;
        }
        size--;
        newest = Math.floorMod(newest - 1, CAPACITY);
    }

    /** Point on the last solved path at the given arclength. */
    public Vec3 pointAlongPath(Vec3 fallback, double s) {
        if (path.n == 0) {
            return fallback;
        }
        double[] out = new double[4];
        path.at(s, out);
        return new Vec3(out[0], out[1], out[2]);
    }

    /** Distance from {@code (x,y,z)} to the newest point. */
    public double distanceFromNewest(double x, double y, double z) {
        if (size == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = x - x(0);
        double dy = y - y(0);
        double dz = z - z(0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Fills the deque with a straight line trailing from {@code (x,y,z)} along +(dx,dy,dz); the newest point is {@code (x,y,z)}. */
    public void seedStraight(double x, double y, double z, double dx, double dy, double dz, double length, float roll) {
        clear();
        double step = TANGENT_H * unit;
        // Points are step × |(dx,dy,dz)| apart, so the direction should be unit length. Example:
        // length 16, unit 1, step 0.2 gives n = 80, i.e. 81 points.
        int n = (int) Math.ceil(length / step);
        // Pushes from the far end back to the start, so (x,y,z) is pushed last and becomes the
        // newest point.
        for (int i = n; i >= 0; i--) {
            double d = i * step;
            pushRaw(x + dx * d, y + dy * d, z + dz * d, roll);
        }
    }

    /**
     * Segment layout for the given head point. Builds the control polyline
     * from the head followed by the stored points (skipping near-coincident
     * ones and stopping once enough arclength is covered), then writes
     * per-segment centre, direction and roll.
     */
    public void solve(double headX, double headY, double headZ, float headRoll, double headDdx, double headDdy, double headDdz, double spacing, int segments, double[] outPos, double[] outDir, float[] outRoll) {
        // The last direction sample reaches spacing × segments + h, so this covers it with margin.
        // Example: spacing 0.5, 10 segments, unit 1 gives 6.2, and the scan stops once more than
        // 7.2 blocks are collected.
        double needed = spacing * segments + 2.0 * spacing + TANGENT_H * unit;
        px[0] = headX;
        py[0] = headY;
        pz[0] = headZ;
        pr[0] = headRoll;
        int n = 1;
        double prevX = headX;
        double prevY = headY;
        double prevZ = headZ;
        double length = 0.0;
        for (int i = 0; i < size && n < px.length; i++) {
            double x = x(i);
            double y = y(i);
            double z = z(i);
            double dx = x - prevX;
            double dy = y - prevY;
            double dz = z - prevZ;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Compares against the last kept point, not the previous stored one, so runs of tiny
            // steps collapse into one point.
            if (d < 0.001) {
                continue; // coincident points make the Catmull-Rom knots degenerate
            }
            px[n] = x;
            py[n] = y;
            pz[n] = z;
            pr[n] = roll(i);
            n++;
            length += d;
            prevX = x;
            prevY = y;
            prevZ = z;
            if (length > needed + 1.0) {
                break; // farther points can never be sampled this solve
            }
        }
        // The path runs from the head toward the tail; outPos needs 3 × segments entries, and so
        // do outDir and outRoll.
        solvePoints(px, py, pz, pr, n, headDdx, headDdy, headDdz, spacing, segments, path, outPos, outDir, outRoll, unit);
    }

    /**
     * Segment solve over a raw control-point polyline with a scale of 1.
     */
    public static void solvePoints(double[] px, double[] py, double[] pz, float[] proll, int np, double headDdx, double headDdy, double headDdz, double spacing, int segments, Path path, double[] outPos, double[] outDir, float[] outRoll) {
        solvePoints(px, py, pz, proll, np, headDdx, headDdy, headDdz, spacing, segments, path, outPos, outDir, outRoll, 1.0);
    }

    /**
     * Tessellates the polyline into {@code path}, then samples each segment's
     * centre at {@code spacing * (i + 1)} and its direction from points
     * {@link #TANGENT_H} either side. Samples past the end of the path extend
     * along its last step direction, or along the given direction when the
     * path has fewer than two points.
     */
    public static void solvePoints(double[] px, double[] py, double[] pz, float[] proll, int np, double headDdx, double headDdy, double headDdz, double spacing, int segments, Path path, double[] outPos, double[] outDir, float[] outRoll, double unit) {
        tessellate(px, py, pz, proll, np, path, TESS_STEP * unit);

        double headDx = headDdx;
        double headDy = headDdy;
        double headDz = headDdz;
        // The end direction comes from the last two tessellated points, i.e. the tail end. headDd
        // is used only when the path has fewer than two points, so it must point from the head
        // toward the tail.
        if (path.n >= 2) {
            int last = path.n - 2;
            int lastEnd = path.n - 1;
            double lastX = path.x[lastEnd] - path.x[last];
            double lastY = path.y[lastEnd] - path.y[last];
            double lastZ = path.z[lastEnd] - path.z[last];
            double ll = Math.sqrt(lastX * lastX + lastY * lastY + lastZ * lastZ);
            if (ll > 1.0E-9) {
                headDx = lastX / ll;
                headDy = lastY / ll;
                headDz = lastZ / ll;
            }
        }
        path.endX = headDx;
        path.endY = headDy;
        path.endZ = headDz;
        // Capping h at half the spacing keeps the first segment's window at or beyond spacing / 2,
        // so it never reaches behind the head.
        double h = Math.min(TANGENT_H * unit, spacing * 0.5);
        double[] o = new double[4];
        double[] f = new double[4];
        double[] dr = new double[4];
        for (int i = 0; i < segments; i++) {
            double s = spacing * (i + 1);
            path.at(s, o);
            outPos[i * 3] = o[0];
            outPos[i * 3 + 1] = o[1];
            outPos[i * 3 + 2] = o[2];
            outRoll[i] = (float) o[3];

            path.at(s - h, f);
            path.at(s + h, dr);
            // The nearer sample minus the farther one, so each direction points toward the head.
            double mx = f[0] - dr[0];
            double my = f[1] - dr[1];
            double mz = f[2] - dr[2];
            double ml = Math.sqrt(mx * mx + my * my + mz * mz);
            if (ml < 1.0E-9) {
                // Negating the tail-ward end direction keeps the fallback pointing toward the
                // head.
                mx = -headDx;
                my = -headDy;
                mz = -headDz;
                ml = 1.0;
            }
            outDir[i * 3] = mx / ml;
            outDir[i * 3 + 1] = my / ml;
            outDir[i * 3 + 2] = mz / ml;
        }
    }

    /** Catmull-Rom polyline → dense path, at most 32 steps per span of
     *  roughly {@code step} length each. */
    static void tessellate(double[] px, double[] py, double[] pz, float[] pr, int np, Path path, double step) {
        path.n = 0;
        if (np <= 0) {
            return;
        }
        path.add(px[0], py[0], pz[0], pr[0]);
        double[] p = new double[3];
        for (int i = 0; i + 1 < np; i++) {
            // At the ends, the missing neighbour is the adjacent point reflected through the
            // endpoint.
            double ax = i == 0 ? 2.0 * px[0] - px[1] : px[i - 1];
            double ay = i == 0 ? 2.0 * py[0] - py[1] : py[i - 1];
            double az = i == 0 ? 2.0 * pz[0] - pz[1] : pz[i - 1];
            double dx;
            double dy;
            double dz;
            if (i + 2 < np) {
                dx = px[i + 2];
                dy = py[i + 2];
                dz = pz[i + 2];
            } else {
                dx = 2.0 * px[i + 1] - px[i];
                dy = 2.0 * py[i + 1] - py[i];
                dz = 2.0 * pz[i + 1] - pz[i];
            }
            // At most 32 steps per span, so long spans get coarser steps: step 0.1 over a 5-block
            // span gives 32 steps of about 0.156.
            int k = Math.max(1, Math.min(32, (int) Math.ceil(dist(px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1]) / step)));
            for (int j = 1; j <= k; j++) {
                double t = (double) j / k;
                if (j == k) {
                    // Land exactly on the control point.
                    p[0] = px[i + 1];
                    p[1] = py[i + 1];
                    p[2] = pz[i + 1];
                } else {
                    catmullRom(ax, ay, az, px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1], dx, dy, dz, t, p);
                }
                // Roll is interpolated linearly in t, not by arclength.
                float r = (float) (pr[i] + (pr[i + 1] - pr[i]) * t);
                // Path holds 4096 points while 200 spans × 32 steps could need 6400, so the tail
                // is cut off once the path is full.
                if (!path.add(p[0], p[1], p[2], r)) {
                    return;
                }
            }
        }
    }

    /** Centripetal Catmull-Rom between b and c. */
    public static void catmullRom(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double dx, double dy, double dz, double frac, double[] out) {
        double t0 = 0.0;
        // Knots advance by the square root of the distance (centripetal). The 0.001 floor prevents
        // division by zero when neighbouring points coincide, including reflected end points.
        double t1 = t0 + knot(ax, ay, az, bx, by, bz);
        double t2 = t1 + knot(bx, by, bz, cx, cy, cz);
        double t3 = t2 + knot(cx, cy, cz, dx, dy, dz);
        // Maps frac in [0,1] onto the b–c knot interval [t1,t2].
        double t = t1 + (t2 - t1) * frac;
        for (int c = 0; c < 3; c++) {
            double a = c == 0 ? ax : c == 1 ? ay : az;
            double b = c == 0 ? bx : c == 1 ? by : bz;
            double cc = c == 0 ? cx : c == 1 ? cy : cz;
            double d = c == 0 ? dx : c == 1 ? dy : dz;
            double a1 = ((t1 - t) * a + (t - t0) * b) / (t1 - t0);
            double a2 = ((t2 - t) * b + (t - t1) * cc) / (t2 - t1);
            double a3 = ((t3 - t) * cc + (t - t2) * d) / (t3 - t2);
            double b1 = ((t2 - t) * a1 + (t - t0) * a2) / (t2 - t0);
            double b2 = ((t3 - t) * a2 + (t - t1) * a3) / (t3 - t1);
            out[c] = ((t2 - t) * b1 + (t - t1) * b2) / (t2 - t1);
        }
    }

    private static double knot(double ax, double ay, double az, double bx, double by, double bz) {
        return Math.max(0.001, Math.sqrt(dist(ax, ay, az, bx, by, bz)));
    }

    static double dist(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Newest points covering the keep length (plus the first point past it) — the persisted prefix. */
    private int keptCount() {
        int count = 0;
        double span = 0.0;
        double keepLength = KEEP_LENGTH * unit;
        // Returns 0 only when empty; otherwise at least the newest point is kept.
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                span += dist(x(i - 1), y(i - 1), z(i - 1), x(i), y(i), z(i));
            }
            count++;
            if (span > keepLength) {
                break;
            }
        }
        return count;
    }

    /** Persists the kept prefix as origin-relative float bits, oldest first. */
    public void save(CompoundTag tag, String key, double originX, double originY, double originZ) {
        int count = keptCount();
        int[] data = new int[count * 4];
        for (int i = 0; i < count; i++) {
            // Oldest first, so load and read push the points back in order and the newest ends up
            // at age 0.
            int age = count - 1 - i;
            // Offsets from the origin are stored as floats; the origin must match on load.
            data[i * 4] = Float.floatToIntBits((float) (x(age) - originX));
            data[i * 4 + 1] = Float.floatToIntBits((float) (y(age) - originY));
            data[i * 4 + 2] = Float.floatToIntBits((float) (z(age) - originZ));
            data[i * 4 + 3] = Float.floatToIntBits(roll(age));
        }
        tag.putIntArray(key, data);
    }

    public boolean load(CompoundTag tag, String key, double originX, double originY, double originZ) {
        clear();
        if (!tag.contains(key)) {
            return false;
        }
        int[] data = tag.getIntArray(key);
        // A trailing group of fewer than four ints is ignored.
        for (int i = 0; i + 3 < data.length; i += 4) {
            float x = Float.intBitsToFloat(data[i]);
            float y = Float.intBitsToFloat(data[i + 1]);
            float z = Float.intBitsToFloat(data[i + 2]);
            float r = Float.intBitsToFloat(data[i + 3]);
            // Any non-finite value discards the whole trail, unlike read, which skips just that
            // point.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(r)) {
                clear();
                return false;
            }
            pushRaw(originX + x, originY + y, originZ + z, r);
        }
        return size > 0;
    }

    /** Writes the kept prefix relative to the origin, oldest first. */
    public void write(FriendlyByteBuf buf, double originX, double originY, double originZ) {
        // keptCount never exceeds size, so count stays within the bound that read accepts.
        int count = Math.min(keptCount(), CAPACITY);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            int age = count - 1 - i;
            buf.writeFloat((float) (x(age) - originX));
            buf.writeFloat((float) (y(age) - originY));
            buf.writeFloat((float) (z(age) - originZ));
            buf.writeFloat(roll(age));
        }
    }

    public boolean read(FriendlyByteBuf buf, double originX, double originY, double originZ) {
        clear();
        int count = buf.readVarInt();
        // Rejects counts outside 0 to CAPACITY before reading any point data.
        if (count < 0 || count > CAPACITY) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            float x = buf.readFloat();
            float y = buf.readFloat();
            float z = buf.readFloat();
            float r = buf.readFloat();
            // All four floats are already consumed, so the stream stays aligned for the next
            // point.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(r)) {
                continue;
            }
            pushRaw(originX + x, originY + y, originZ + z, r);
        }
        return size > 0;
    }

    /** Arclength-parameterised sample path (newest-first points). */
    public static final class Path {
        final double[] x;
        final double[] y;
        final double[] z;
        final double[] roll;
        /**
         * Cumulative arclength from the first point; it never decreases, which the binary search
         * in at relies on.
         */
        final double[] len;
        int n;
        /** Direction used to extend the path past its last point. */
        double endX;
        double endY;
        double endZ;

        public Path(int capacity) {
            x = new double[capacity];
            y = new double[capacity];
            z = new double[capacity];
            roll = new double[capacity];
            len = new double[capacity];
        }

        boolean add(double px, double py, double pz, float pr) {
            if (n >= x.length) {
                return false;
            }
            x[n] = px;
            y[n] = py;
            z[n] = pz;
            roll[n] = pr;
            len[n] = n == 0 ? 0.0 : len[n - 1] + dist(x[n - 1], y[n - 1], z[n - 1], px, py, pz);
            n++;
            return true;
        }

        public double length() {
            return n == 0 ? 0.0 : len[n - 1];
        }

        /** Position + roll at arclength {@code s}; fills {@code out[4]}. Past
         *  the end the path continues along its end direction. */
        public void at(double s, double[] out) {
            if (n == 0) {
                out[0] = out[1] = out[2] = out[3] = 0.0;
                return;
            }
            double total = len[n - 1];
            // A single-point path also takes this branch, so it extends along the end direction.
            if (s >= total || n == 1) {
                int last = n - 1;
                double extra = Math.max(0.0, s - total);
                out[0] = x[last] + endX * extra;
                out[1] = y[last] + endY * extra;
                out[2] = z[last] + endZ * extra;
                out[3] = roll[last];
                return;
            }
            // Negative arclength clamps to the first point; the path does not extend before the
            // head.
            if (s <= 0.0) {
                out[0] = x[0];
                out[1] = y[0];
                out[2] = z[0];
                out[3] = roll[0];
                return;
            }
            int lo = 0;
            int hi = n - 1;
            // Narrows to neighbours lo and hi with len[lo] ≤ s < len[hi].
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (len[mid] <= s) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            double span = len[hi] - len[lo];
            // Duplicate points give a zero span, which would otherwise divide by zero.
            double t = span < 1.0E-12 ? 0.0 : (s - len[lo]) / span;
            out[0] = x[lo] + (x[hi] - x[lo]) * t;
            out[1] = y[lo] + (y[hi] - y[lo]) * t;
            out[2] = z[lo] + (z[hi] - z[lo]) * t;
            out[3] = roll[lo] + (roll[hi] - roll[lo]) * t;
        }
    }
}
