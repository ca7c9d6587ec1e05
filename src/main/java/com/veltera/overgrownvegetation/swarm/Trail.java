package com.veltera.overgrownvegetation.swarm;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The swarm leader's trail: a FIFO ring of waypoint samples the leader left behind as it moved.
 *
 * <p>Invariant: {@code tail <= seq < head} are live; sequence numbers only ever increase across
 * {@link #clear()}, so a follower can hold a stable index and refresh the world position from it,
 * and so it notices when its index has been dropped.
 */
public final class Trail {
    /** Minimum distance between consecutive samples; closer samples are merged into the newest. */
    private static final double MIN_SPACING = 0.35;

    /** What the leader did to reach this point. */
    public enum Kind { WALK, CLIMB, SWIM, LEAP }

    private final int capacity;
    private final double[] xs, ys, zs;
    private final Kind[] kinds;

    private long head; // next seq to write
    private long tail; // oldest live seq
    private long version; // bumped on any change that invalidates the length cache

    private double[] cumulative = new double[0];
    private long lengthCacheVersion = -1;

    public Trail(int requestedCapacity) {
        // Capacity is at least 2, so a full ring always has an oldest segment to take a heading
        // from. For example, a request of 0 gives 2.
        this.capacity = Math.max(2, requestedCapacity);
        this.xs = new double[capacity];
        this.ys = new double[capacity];
        this.zs = new double[capacity];
        this.kinds = new Kind[capacity];
    }

    public long headSeq() { return head; }

    public long tailSeq() { return tail; }

    /** The most recently recorded point, or -1 if empty. */
    public long newestSeq() { return isEmpty() ? -1 : head - 1; }

    public boolean isEmpty() { return head == tail; }

    public int size() { return (int) (head - tail); }

    public boolean has(long seq) { return seq >= tail && seq < head; }

    private int index(long seq) {
        // floorMod keeps the slot in [0, capacity) even for a negative seq. For example, -1 with
        // capacity 4 maps to 3.
        return (int) Math.floorMod(seq, (long) capacity);
    }

    /**
     * Does not check has(seq). A dropped seq maps to a slot that may now hold a newer sample.
     */
    public Vec3 point(long seq) {
        int i = index(seq);
        return new Vec3(xs[i], ys[i], zs[i]);
    }

    public double x(long seq) { return xs[index(seq)]; }

    public double y(long seq) { return ys[index(seq)]; }

    public double z(long seq) { return zs[index(seq)]; }

    /** How the leader reached {@code seq}; plain samples read as walked. */
    public Kind kind(long seq) {
        Kind k = kinds[index(seq)];
        // A slot whose kind was never set reads as a walked point.
        return k != null ? k : Kind.WALK;
    }

    @Nullable
    public Vec3 newest() { return isEmpty() ? null : point(head - 1); }

    /** Record a new sample, compacting if it would not add real information (too close to the last
     * point) and overwriting the oldest when full, advancing {@code tail}. A sample too close to the
     * newest point with a non-walk {@link Kind} recolours that point instead of adding a seq. */
    public void append(double x, double y, double z, Kind kind) {
        if (!isEmpty()) {
            int last = index(head - 1);
            double dx = x - xs[last], dy = y - ys[last], dz = z - zs[last];
            // Compares squared lengths to avoid a square root (0.35² = 0.1225).
            if (dx * dx + dy * dy + dz * dz < MIN_SPACING * MIN_SPACING) {
                // A merged WALK sample never overwrites a CLIMB, SWIM or LEAP mark. Only the kind
                // changes, so the length cache stays valid without a version bump.
                if (kind != Kind.WALK) kinds[last] = kind;
                return;
            }
        }
        int i = index(head);
        xs[i] = x;
        ys[i] = y;
        zs[i] = z;
        kinds[i] = kind;
        head++;
        version++;
        // Overwriting the oldest slot. For example, with capacity 4, the fifth append leaves head
        // 5 and tail 1.
        if (head - tail > capacity) tail = head - capacity;
    }

    public void append(Vec3 pos, Kind kind) { append(pos.x, pos.y, pos.z, kind); }

    /** Drop every point after {@code seq}; sequence numbers keep rising ({@link #clear}). */
    public void truncateAfter(long seq) {
        // Nothing lies after the newest point, so there is nothing to drop.
        if (seq >= head - 1) return;
        long keepHead = Math.min(seq, head - 1);
        // Copy the kept points out before clear(): the rebuild replays them into the same ring.
        int kept = seq < tail ? 0 : (int) (keepHead - tail + 1);
        double[] px = new double[kept], py = new double[kept], pz = new double[kept];
        Kind[] pk = new Kind[kept];
        for (int j = 0; j < kept; j++) {
            long s = tail + j;
            px[j] = x(s);
            py[j] = y(s);
            pz[j] = z(s);
            pk[j] = kind(s);
        }
        clear();
        // Replayed points get new seqs starting at the old head. Any seq a follower held, even for
        // a kept point, then fails has().
        for (int j = 0; j < kept; j++) append(px[j], py[j], pz[j], pk[j]);
    }

    /** Discard everything but keep sequence numbers rising (so indices stay valid and refresh). */
    public void clear() {
        tail = head;
        // The arrays are not cleared. The old slots just become unreachable, and the bumped
        // version forces a length rebuild.
        version++;
    }

    /** Sequence number of the live sample nearest {@code p} (3D distance), or -1 if empty. */
    public long nearestSeq(Vec3 p) {
        return nearestSeq(p, tail, head);
    }

    /** As {@link #nearestSeq(Vec3)} but only considering samples in {@code [fromSeq, toSeq)}. */
    public long nearestSeq(Vec3 p, long fromSeq, long toSeq) {
        // Clamping to the live window means an empty or out-of-range window returns -1.
        long lo = Math.max(fromSeq, tail);
        long hi = Math.min(toSeq, head);
        long best = -1;
        double bestD = Double.MAX_VALUE;
        for (long s = lo; s < hi; s++) {
            int i = index(s);
            double dx = p.x - xs[i], dy = p.y - ys[i], dz = p.z - zs[i];
            double d = dx * dx + dy * dy + dz * dz;
            // With <=, ties go to the newer sample.
            if (d <= bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    /** Arc length from the newest sample back to {@code seq}. */
    public double lengthFromNewest(long seq) {
        // A seq newer than head counts as the newest point (0). One older than tail counts as the
        // oldest point (the whole length), and both come to 0 on an empty trail.
        if (!has(seq)) return seq >= head ? 0.0 : totalLength();
        rebuildLengths();
        // cumulative[i] is the arc length from the newest sample to the sample at newest-i.
        int i = (int) (head - 1 - seq);
        return cumulative[i];
    }

    /** Total arc length of the live trail. */
    public double totalLength() {
        if (isEmpty()) return 0.0;
        rebuildLengths();
        return cumulative[cumulative.length - 1];
    }

    /** A point on the trail {@code distance} blocks back from the newest sample, measured by arc
     * length. Beyond the recorded trail the position extends past the oldest sample along its end
     * heading; a one-sample trail extends along {@code fallbackHeading}. Empty trail: {@code pos}
     * is {@link Vec3#ZERO}. */
    public Anchor behindNewest(double distance, Vec3 fallbackHeading) {
        if (isEmpty()) return new Anchor(-1, Vec3.ZERO, fallbackHeading, true);
        rebuildLengths();
        // A negative distance is treated as 0.
        double target = Math.max(0.0, distance);
        if (target <= cumulative[cumulative.length - 1]) {
            // walk newest → oldest for the first sample at or beyond the target
            int i = 0, n = cumulative.length;
            while (i < n - 1 && cumulative[i] < target) i++;
            long seq = head - 1 - i;
            Vec3 pos = point(seq);
            Vec3 tangent = tangentAt(seq, fallbackHeading);
            if (i > 0) {
                // interpolate between cumulative[i-1] (closer to newest) and cumulative[i]
                long newerSeq = seq + 1;
                double span = cumulative[i] - cumulative[i - 1];
                // Guards the division when two samples sit at the same arc length.
                if (span > 1e-6) {
                    // t runs from seq toward the newer sample. For example, with cumulative[i-1] =
                    // 2, cumulative[i] = 3 and target 2.4, t = 0.6, so the point lies 0.6 from
                    // seq.
                    double t = (cumulative[i] - target) / span;
                    pos = pos.lerp(point(newerSeq), t);
                }
            }
            return new Anchor(seq, pos, tangent, false);
        }
        // beyond the trail: extend from the oldest sample along the oldest-end heading
        long tail = this.tail;
        double hx, hz;
        if (size() >= 2) {
            // The heading runs from the second-oldest sample to the oldest, away from the trail.
            // It is planar, so the extension stays at the oldest sample's height.
            Vec3 a = point(tail), b = point(tail + 1);
            hx = a.x - b.x;
            hz = a.z - b.z;
        } else {
            hx = fallbackHeading.x;
            hz = fallbackHeading.z;
        }
        double len = Math.sqrt(hx * hx + hz * hz);
        Vec3 dir = len > 1e-6 ? new Vec3(hx / len, 0, hz / len) : new Vec3(0, 0, 1);
        // For example, a trail of total length 5 and a distance of 7 extend 2 past the oldest
        // sample.
        double extra = target - cumulative[cumulative.length - 1];
        Vec3 anchor = point(tail).add(dir.scale(extra));
        // The tangent is reversed so that, as for on-trail anchors, it points back toward the
        // newest sample.
        return new Anchor(tail, anchor, dir.scale(-1), true);
    }

    /** Local tangent at {@code seq} (planar, normalized, pointing toward newest). */
    private Vec3 tangentAt(long seq, Vec3 fallbackHeading) {
        long next = seq + 1;
        // For the newest sample, the tangent uses the segment from its older neighbour.
        if (!has(next)) {
            // seq is the newest sample: use the segment from its older neighbour.
            next = seq;
            seq = seq - 1;
        }
        double dx, dz;
        if (has(seq) && has(next)) {
            dx = x(next) - x(seq);
            dz = z(next) - z(seq);
        } else {
            // Single sample (or no neighbors): follow the fallback heading.
            dx = -fallbackHeading.x;
            dz = -fallbackHeading.z;
        }
        double len = Math.sqrt(dx * dx + dz * dz);
        // A degenerate segment falls back to +Z rather than dividing by zero.
        if (len <= 1e-6) return new Vec3(0, 0, 1);
        return new Vec3(dx / len, 0, dz / len);
    }

    /** @param seq the live sample the arc lands on (the oldest sample beyond the trail, -1 when empty)
     *  @param pos the anchor point (a trail sample, an interpolation, or a beyond-trail extension)
     *  @param tangent planar unit pointing from the anchor toward the newest sample
     *  @param extended true when the trail was shorter than the requested distance */
    public record Anchor(long seq, Vec3 pos, Vec3 tangent, boolean extended) {}

    private void rebuildLengths() {
        // version starts at 0 and the cache version at -1, so the first query always builds the
        // cache.
        if (lengthCacheVersion == version) return;
        int n = size();
        // The array is reallocated only when the live size changed. Every slot is rewritten below.
        if (cumulative.length != n) cumulative = new double[n];
        // cumulative[i] = arc length from newest sample to sample at newest-i (so cumulative[0] = 0)
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            long s = head - 1 - i;
            if (i > 0) {
                long prev = s + 1;
                double dx = x(prev) - x(s), dy = y(prev) - y(s), dz = z(prev) - z(s);
                total += Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            cumulative[i] = total;
        }
        lengthCacheVersion = version;
    }
}
