package com.veltera.overgrownvegetation.client.horde;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The horde's storms as camera-facing puff billboards: a squall over each swarm and a wall of
 * cloud on the horizon in the swarms' directions. Pure data and math, so the renderer and the
 * atlas share it.
 */
public final class StormPuffs {

    public static final int TILE = 64;
    public static final int SOFT_TILES = 4;
    public static final int DENSE_TILES = 4;
    public static final int ATLAS_W = 256;
    public static final int ATLAS_H = 128;
    public static final float TILE_U = 0.25F;
    public static final float TILE_V = 0.5F;
    public static final int WALL_BINS = 48;
    public static final int WALL_PUFFS_PER_BIN = 6;
    public static final double WALL_DISTANCE = 1.3;
    public static final double WALL_KERNEL_DEGREES = 40.0;
    public static final float WALL_SATURATION = 10.0F;
    private static final double WALL_MIN_HEIGHT = 56.0;
    private static final double WALL_ELEVATION = 0.24;
    private static final double WALL_BELOW = 8.0;
    private static final double WALL_MIN_WIDTH_ARCS = 4.0;
    private static final double WALL_RISE_SECONDS = 1.5;
    private static final double WALL_FALL_SECONDS = 5.0;
    private static final float MIN_ALPHA = 0.004F;

    /** Receives one puff billboard: camera-relative centre, half extents, spin, atlas tile, colour and alpha. */
    public interface Sink {
        void puff(double x, double y, double z, float halfWidth, float halfHeight, float spin, int tile,
                float red, float green, float blue, float alpha);
    }

    /** One swarm as seen from the camera. */
    public record SwarmView(int id, int heads, double dx, double groundDy, double dz,
                            float forwardX, float forwardZ) {}

    /**
     * What this frame is drawn with. {@code limit} is the distance storms fade in from;
     * {@code maxDraw} is the farthest a puff is drawn, so anything past it is pulled in toward the
     * camera and scaled to keep its apparent size.
     */
    public record Frame(double limit, double maxDraw, double seconds,
                        float[] fog, float brightness, float density) {}

    /**
     * The wall's smoothed state. {@code shown} is what is drawn per bin, eased toward where the
     * swarms are so the wall rises and falls instead of popping.
     */
    public static final class WallState {
        /**
         * Each bin's shown value stays in [0, 1] as long as density is not negative, since it only
         * eases toward a target clamped to at most 1.
         */
        final float[] shown = new float[WALL_BINS];
        double lastSeconds = Double.NaN;

        public void reset() {
            Arrays.fill(shown, 0.0F);
            lastSeconds = Double.NaN;
        }

        /** Total shown, so callers can tell if anything is up at all. */
        public float total() {
            float sum = 0.0F;
            for (float s : shown) {
                sum += s;
            }
            return sum;
        }
    }

    /**
     * One squall puff. It sits {@code forward}/{@code side} across the storm and {@code rise}
     * above the swarm's ground; {@code tile} picks one of the atlas sprites.
     */
    public record Puff(float forward, float side, float rise, float size,
                       float alpha, float shade, float period, float phase,
                       float spin, float spinSpeed, int tile) {}

    /**
     * One wall puff. {@code angle} offsets it from its bin's centre, {@code depth} scales its
     * distance, {@code height} is its place up the wall from 0 to 1, and {@code aspect} stretches
     * it sideways (its sign mirrors it).
     */
    public record WallPuff(float angle, float depth, float height, float size,
                           float aspect, float alpha, float shade,
                           float period, float phase, float spin, int tile) {}

    /** One puff's pose for the current frame. */
    public record Pose(float lift, float size, float alpha, float spin) {}

    /** Squall radius; grows gently with the number of heads. */
    public static float radius(int heads) {
        // Heads below 1 count as 1. For example, 1 head gives radius 20 and 16 heads gives 32.
        return 16.0F + 4.0F * (float) Math.sqrt(Math.max(1, heads));
    }

    /** Squall height. */
    public static float height(int heads) {
        return radius(heads) * 2.6F;
    }

    /**
     * The squall's puffs, a fixed function of the seed and size. Puffs further back sit higher,
     * are smaller, fainter and more shaded.
     */
    public static List<Puff> layout(int seed, int heads) {
        float radius = radius(heads);
        float maxHeight = height(heads);
        // puffs scale with the squall
        int n = Math.max(24, Math.min(64, 24 + 3 * heads));
        // The Random is seeded only from the swarm seed, so the same seed and heads always give
        // the same puffs. The layout cache relies on this.
        Random rnd = new Random(seed * 0x9E3779B97F4A7C15L ^ 0x5DEECE66DL);
        List<Puff> puffs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The exponent above 1 biases t toward 0, so more puffs sit at the leading edge.
            float t = (float) Math.pow(rnd.nextFloat(), 1.3); // 0 leading edge, 1 trailing
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            // The square root spreads puffs evenly over the disc's area rather than crowding the
            // centre. The disc narrows to 55% at the trailing edge.
            float rr = (float) Math.sqrt(rnd.nextDouble()) * (1.0F - 0.45F * t);
            float forward = (float) Math.cos(angle) * rr * radius * 1.1F - t * radius * 0.35F;
            float side = (float) Math.sin(angle) * rr * radius;
            float size = (0.5F - 0.22F * t) * maxHeight * (0.75F + 0.5F * rnd.nextFloat());
            float rise = t * maxHeight * 0.75F + size * 0.3F;
            float alpha = 0.9F - 0.45F * t;
            float shade = Math.min(1.0F, 0.15F + 0.85F * t + 0.15F * rnd.nextFloat());
            float period = 7.0F + 6.0F * rnd.nextFloat();
            float phase = rnd.nextFloat();
            float spin = rnd.nextFloat() * (float) Math.PI * 2.0F;
            float spinSpeed = (rnd.nextFloat() - 0.5F) * 0.5F;
            // the leading puffs take the dense tiles, the rest the soft ones
            int tile = t < 0.3F
                    ? StormPuffs.DENSE_TILES + rnd.nextInt(StormPuffs.DENSE_TILES)
                    : rnd.nextInt(StormPuffs.SOFT_TILES);
            puffs.add(new Puff(forward, side, rise, size, alpha, shade,
                    period, phase, spin, spinSpeed, tile));
        }
        return puffs;
    }

    /**
     * A puff's pose {@code t} seconds in. Each puff rises, swells and fades on its own slow cycle.
     */
    public static Pose pose(Puff puff, float height, double t) {
        float cycle = cycle(t, puff.period(), puff.phase());
        // The sine is zero at cycle 0 and 1, so the puff is invisible at the moment its lift and
        // size jump back to their start. The wrap of the cycle never shows.
        float life = (float) Math.pow(Math.sin(Math.PI * cycle), 0.6); // fade at both ends
        return new Pose(
                cycle * height * 0.25F,
                puff.size() * (0.8F + 0.6F * cycle),
                puff.alpha() * life,
                puff.spin() + puff.spinSpeed() * (float) t);
    }

    private static final java.util.Map<Long, List<Puff>> LAYOUTS = new java.util.HashMap<>();

    /** The layout is a fixed function of the swarm seed and size, so we compute it once. */
    private static List<Puff> cachedLayout(int seed, int heads) {
        // without a ceiling the map keeps every swarm seen; a layout is cheap, so drop them all
        if (LAYOUTS.size() > 512) {
            LAYOUTS.clear();
        }
        // Seed and heads share one key. It stays unique while heads fits in the low 16 bits.
        return LAYOUTS.computeIfAbsent((long) seed << 16 ^ heads,
                key -> layout(seed, heads));
    }

    /** Emits the squall puffs of every swarm past the fade-in distance. */
    public static void storms(List<SwarmView> swarms, Frame frame, Sink sink) {
        float fogLuminance = luminance(frame.fog()[0], frame.fog()[1], frame.fog()[2]);
        for (SwarmView view : swarms) {
            if (view.heads() <= 0) {
                continue;
            }
            double horizontal = Math.sqrt(view.dx() * view.dx() + view.dz() * view.dz());
            float fade = fadeIn(horizontal, frame.limit());
            if (fade <= 0.0F) {
                continue;
            }
            float haze = haze(horizontal, frame.limit());
            float height = height(view.heads());
            double centreDy = view.groundDy() + height * 0.5;
            double distance = Math.sqrt(horizontal * horizontal + centreDy * centreDy);
            // past maxDraw the whole storm is pulled in and shrunk by the same factor
            double pull = distance > frame.maxDraw() ? frame.maxDraw() / distance : 1.0;
            float forwardX = view.forwardX();
            float forwardZ = view.forwardZ();
            for (Puff puff : cachedLayout(view.id(), view.heads())) {
                Pose pose = pose(puff, height, frame.seconds());
                // Density can push alpha above 1, so it is capped here.
                float alpha = Math.min(1.0F, pose.alpha() * fade * frame.density());
                if (alpha < MIN_ALPHA) {
                    continue;
                }
                // The side axis is the forward axis turned 90°, (−forwardZ, forwardX). Layout
                // offsets keep their size only when forward has unit length.
                double x = view.dx() + forwardX * puff.forward() - forwardZ * puff.side();
                double y = view.groundDy() + puff.rise() + pose.lift();
                double z = view.dz() + forwardZ * puff.forward() + forwardX * puff.side();
                // Position and size shrink by the same factor, so the apparent size is unchanged.
                // For example, a distance of 400 with maxDraw 200 gives pull 0.5.
                float half = (float) (pose.size() * pull * 0.5);
                emit(sink, x * pull, y * pull, z * pull, half, half, pose.spin(), puff.tile(),
                        color(puff.shade(), fogLuminance, frame.brightness()), frame.fog(), haze, alpha);
            }
        }
    }

    /** One wall bin's puffs, spread from the bottom of the wall to the top. */
    public static List<WallPuff> wallLayout(int bin) {
        // Each bin gets its own fixed seed, so the wall looks the same every run. Its layouts are
        // built once, in the static block below.
        Random rnd = new Random(0x51F15EEDL ^ bin * 0x9E3779B97F4A7C15L);
        double binSpan = 2.0 * Math.PI / WALL_BINS;
        List<WallPuff> puffs = new ArrayList<>(WALL_PUFFS_PER_BIN);
        for (int i = 0; i < WALL_PUFFS_PER_BIN; i++) {
            // Puff i is confined to the band from (i + 0.2) / 6 to (i + 0.8) / 6, so the six puffs
            // stack up the wall without bunching. Heights run from about 0.03 to 0.97.
            float height = (i + 0.2F + 0.6F * rnd.nextFloat()) / WALL_PUFFS_PER_BIN;
            float angle = (float) ((rnd.nextDouble() - 0.5) * binSpan);
            float depth = 0.95F + 0.35F * rnd.nextFloat();
            float size = (0.5F - 0.2F * height) * (0.9F + 0.2F * rnd.nextFloat());
            float aspect = (2.4F - 1.3F * height) * (0.9F + 0.2F * rnd.nextFloat());
            float alpha = 1.0F - 0.4F * height;
            float shade = Math.min(1.0F, 0.08F + 0.85F * height + 0.12F * rnd.nextFloat());
            float period = 7.0F + 6.0F * rnd.nextFloat();
            float phase = rnd.nextFloat();
            float spin = (float) ((rnd.nextDouble() - 0.5) * 0.4);
            if (rnd.nextBoolean()) {
                aspect = -aspect;
            }
            // the lower part of the wall takes the dense tiles
            int tile = height < 0.4F
                    ? StormPuffs.DENSE_TILES + rnd.nextInt(StormPuffs.DENSE_TILES)
                    : rnd.nextInt(StormPuffs.SOFT_TILES);
            puffs.add(new WallPuff(angle, depth, height, size, aspect, alpha, shade,
                    period, phase, spin, tile));
        }
        return puffs;
    }

    private static final List<List<WallPuff>> WALL_LAYOUTS = new ArrayList<>(WALL_BINS);

    static {
        for (int bin = 0; bin < WALL_BINS; bin++) {
            WALL_LAYOUTS.add(wallLayout(bin));
        }
    }

    private static final float[] DARK_LOW = {0.18F, 0.25F, 0.12F};
    private static final float[] DARK_HIGH = {0.48F, 0.58F, 0.33F};
    private static final float[] LIGHT_LOW = {0.42F, 0.52F, 0.28F};
    private static final float[] LIGHT_HIGH = {0.72F, 0.82F, 0.52F};
    private static final float[] GLOW = {0.034F, 0.072F, 0.027F};

    /** A swarm's weight on a bin at this angular distance: cos² falling to zero at the kernel's edge. */
    public static float wallKernel(double distance) {
        double half = Math.toRadians(WALL_KERNEL_DEGREES);
        double d = Math.abs(distance);
        if (d >= half) {
            return 0.0F;
        }
        double cos = Math.cos(d / half * Math.PI * 0.5);
        return (float) (cos * cos);
    }

    /** The crest line the wall's upper puffs follow, breathing slowly on its own frequencies. */
    public static float wallCrest(double centre, double seconds) {
        return (float) (1.0 + 0.2
                * (Math.sin(centre * 3.0 + seconds * 0.07) * 0.55
                + Math.sin(centre * 7.0 - seconds * 0.11 + 1.3) * 0.3
                + Math.sin(centre * 13.0 + seconds * 0.05 + 2.1) * 0.15));
    }

    /**
     * Emits the cloud wall. Each swarm adds its head count to the bins around its bearing; the
     * shown height of each bin eases toward that weight, rising faster than it falls.
     */
    public static void wall(List<SwarmView> swarms, Frame frame, WallState state, Sink sink) {
        float[] weight = new float[WALL_BINS];
        double[] weightedDy = new double[WALL_BINS];
        double binSpan = 2.0 * Math.PI / WALL_BINS;
        for (SwarmView view : swarms) {
            if (view.heads() <= 0) {
                continue;
            }
            double bearing = Math.atan2(view.dz(), view.dx());
            for (int bin = 0; bin < WALL_BINS; bin++) {
                // Wrapping the difference lets swarms just across the 0/2π seam still reach the
                // bins on the other side. With a 40° kernel and 7.5° bins, a swarm reaches about
                // five bins each way.
                float w = wallKernel(wrap((bin + 0.5) * binSpan - bearing)) * view.heads();
                if (w <= 0.0F) {
                    continue;
                }
                weight[bin] += w;
                // This accumulates a head-weighted sum, so the base below is the weighted mean
                // ground offset of the swarms on this bin.
                weightedDy[bin] += w * view.groundDy();
            }
        }
        // A NaN lastSeconds after construction or reset gives an infinite elapsed time, which
        // falls into the snap case below.
        double elapsed = Double.isNaN(state.lastSeconds)
                ? Double.POSITIVE_INFINITY
                : frame.seconds() - state.lastSeconds;
        state.lastSeconds = frame.seconds();
        // first frame, a backwards clock or a long gap: jump straight to the target
        boolean snap = elapsed < 0.0 || elapsed > 10.0;
        // Exponential easing keeps the wall's speed independent of frame rate. At 1/60 s a frame,
        // rise is about 0.011 and fall about 0.0033 per frame.
        float rise = snap ? 1.0F : (float) (1.0 - Math.exp(-elapsed / WALL_RISE_SECONDS));
        float fall = snap ? 1.0F : (float) (1.0 - Math.exp(-elapsed / WALL_FALL_SECONDS));
        float[] base = new float[WALL_BINS];
        for (int bin = 0; bin < WALL_BINS; bin++) {
            // Weight saturates at WALL_SATURATION. For example, a 5-head swarm dead on a bin's
            // centre gives a target of 0.5 at density 1.
            float target = Math.min(1.0F, weight[bin] / WALL_SATURATION * frame.density());
            state.shown[bin] += (target - state.shown[bin]) * (target > state.shown[bin] ? rise : fall);
            // NaN marks a bin with no swarm weight this frame. Such a bin may still be shown while
            // it fades, and nearestBase fills in its floor.
            base[bin] = weight[bin] > 0.0F ? (float) (weightedDy[bin] / weight[bin]) : Float.NaN;
        }
        float fogLuminance = luminance(frame.fog()[0], frame.fog()[1], frame.fog()[2]);
        // Capping at 0.75 of maxDraw keeps every wall puff within maxDraw horizontally, because
        // puff depth is at most 1.3, giving 0.975 × maxDraw. This means the wall never needs the
        // pull-in scaling the squalls use.
        double distance = Math.min(frame.limit() * WALL_DISTANCE, frame.maxDraw() * 0.75);
        double arc = distance * binSpan;
        for (int bin = 0; bin < WALL_BINS; bin++) {
            float shown = state.shown[bin];
            if (shown < 0.01F) {
                continue;
            }
            // When no bin has weight at all, the floor falls back to −WALL_BELOW, so the bottom
            // sits at −16 while the wall falls away.
            double floor = !Float.isNaN(base[bin]) ? base[bin] : nearestBase(base, bin, -WALL_BELOW);
            // The top is at least 56 above the floor, or 0.24 of the wall distance if that is
            // higher.
            double top = Math.max(floor + WALL_MIN_HEIGHT, distance * WALL_ELEVATION);
            double bottom = floor - WALL_BELOW;
            // At shown 0 the span is still 45% of the full height, so a fading bin shrinks rather
            // than collapsing to a line.
            double span = (top - bottom) * (0.45 + 0.55 * shown);
            double centre = (bin + 0.5) * binSpan;
            for (WallPuff puff : WALL_LAYOUTS.get(bin)) {
                float cycle = cycle(frame.seconds(), puff.period(), puff.phase());
                // Wall puffs never drop below 60% of their alpha over a cycle, so the wall stays
                // solid while it breathes.
                float life = 0.6F + 0.4F * (float) Math.pow(Math.sin(Math.PI * cycle), 0.6);
                // higher puffs only appear once the bin has risen far enough
                float reach = Math.max(0.0F, Math.min(1.0F, shown * 1.8F - puff.height() * 0.7F));
                float alpha = Math.min(1.0F, puff.alpha() * life * reach);
                if (alpha < MIN_ALPHA) {
                    continue;
                }
                double angle = centre + puff.angle();
                // Only the upper half follows the crest. wallCrest stays within 0.8 to 1.2 because
                // its sine weights sum to 1.
                double height = puff.height() > 0.5F
                        ? (double) (puff.height() * wallCrest(angle, frame.seconds()))
                        : puff.height();
                double size = puff.size() * span * (0.9 + 0.25 * cycle);
                // The width is at least four bin arcs, so neighbouring bins overlap without gaps.
                // Aspect is never zero (its magnitude is at least 0.9 × 1.1), so signum only
                // carries the mirroring.
                double width = Math.max(size * Math.abs(puff.aspect()), arc * WALL_MIN_WIDTH_ARCS)
                        * Math.signum(puff.aspect());
                double depth = distance * puff.depth();
                double y = bottom + height * span + cycle * span * 0.05;
                float spin = puff.spin() + 0.12F
                        * (float) Math.sin(frame.seconds() * (0.2 + 0.1 * puff.phase()) + puff.phase() * 6.0);
                emit(sink, Math.cos(angle) * depth, y, Math.sin(angle) * depth,
                        (float) (width * 0.5), (float) (size * 0.5), spin, puff.tile(),
                        color(puff.shade(), fogLuminance, frame.brightness()), frame.fog(),
                        haze(depth, frame.limit()), alpha);
            }
        }
    }

    /** The ground offset of the nearest bin that has one, searching both ways round. */
    private static double nearestBase(float[] base, int bin, double fallback) {
        for (int step = 1; step <= WALL_BINS / 2; step++) {
            float before = base[Math.floorMod(bin - step, WALL_BINS)];
            if (!Float.isNaN(before)) {
                return before;
            }
            float after = base[Math.floorMod(bin + step, WALL_BINS)];
            if (!Float.isNaN(after)) {
                return after;
            }
        }
        return fallback;
    }

    /** Puff colour from its shade, darker palette against a bright fog. */
    public static float[] color(float shade, float fogLuminance, float brightness) {
        float t = Math.max(0.0F, Math.min(1.0F, shade));
        // The dark palette is unused below fog luminance 0.25 and fully used from 0.6.
        float dark = (float) smoothstep(0.25, 0.6, fogLuminance);
        float[] rgb = new float[3];
        for (int c = 0; c < 3; c++) {
            float light = LIGHT_LOW[c] + (LIGHT_HIGH[c] - LIGHT_LOW[c]) * t;
            rgb[c] = (light + (DARK_LOW[c] + (DARK_HIGH[c] - DARK_LOW[c]) * t - light) * dark) * brightness
                    + GLOW[c];
        }
        return rgb;
    }

    public static float luminance(float r, float g, float b) {
        return 0.3F * r + 0.59F * g + 0.11F * b;
    }

    public static float fadeIn(double distance, double limit) {
        // The fade is 0 at limit and full at 1.15 × limit. For example, with limit 200 a storm is
        // fully shown from 230 on.
        return (float) smoothstep(limit, limit * 1.15, distance);
    }

    /** How much of the fog colour is mixed in, growing with distance past the limit. */
    public static float haze(double distance, double limit) {
        // Haze runs from 0.45 at the limit to 0.7 at three times the limit. The max(1, …) keeps a
        // zero limit from dividing by zero.
        return (float) (0.45 + 0.25 * clamp((distance - limit) / Math.max(1.0, limit * 2.0), 0.0, 1.0));
    }

    public static float tileU(int tile) {
        // Tiles 0–3 sit in the top row and 4–7 in the bottom row. The soft tiles come first, then
        // the dense ones. This must match the x0/y0 layout in atlas().
        return (tile & 3) * TILE_U;
    }

    public static float tileV(int tile) {
        return (tile >> 2 & 1) * TILE_V;
    }

    private static void emit(Sink sink, double x, double y, double z, float halfWidth, float halfHeight,
            float spin, int tile, float[] rgb, float[] fog, float haze, float alpha) {
        sink.puff(x, y, z, halfWidth, halfHeight, spin, tile,
                rgb[0] + (fog[0] - rgb[0]) * haze,
                rgb[1] + (fog[1] - rgb[1]) * haze,
                rgb[2] + (fog[2] - rgb[2]) * haze,
                alpha);
    }

    private static float cycle(double t, float period, float phase) {
        // The result is the fractional part, always in [0, 1). Phase staggers puffs that share a
        // period.
        double u = t / period + phase;
        return (float) (u - Math.floor(u));
    }

    /** Wraps an angle into (-π, π]. */
    private static double wrap(double angle) {
        // Java's % keeps the dividend's sign, so the result lies within (−2π, 2π) before it is
        // folded into (−π, π].
        double a = angle % (2.0 * Math.PI);
        if (a > Math.PI) {
            a -= 2.0 * Math.PI;
        } else if (a <= -Math.PI) {
            a += 2.0 * Math.PI;
        }
        return a;
    }

    /**
     * The puff atlas as ARGB pixels: a row of soft tiles above a row of dense ones, each a noisy
     * round blob in grey shaded lighter toward the top.
     */
    public static int[] atlas() {
        int[] pixels = new int[ATLAS_W * ATLAS_H];
        // Tile placement here uses the same bit split as tileU and tileV, so UVs and pixels agree.
        for (int tile = 0; tile < SOFT_TILES + DENSE_TILES; tile++) {
            boolean dense = tile >= SOFT_TILES;
            int x0 = (tile & 3) * TILE;
            int y0 = (tile >> 2 & 1) * TILE;
            double offset = 13.37 * (tile + 1);
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < TILE; x++) {
                    double u = ((x + 0.5) / TILE * 2.0 - 1.0) * 1.04;
                    double v = ((y + 0.5) / TILE * 2.0 - 1.0) * 1.04;
                    double r = Math.sqrt(u * u + v * v);
                    double edgeNoise = fbm(u * 2.1 + offset, v * 2.1 - offset, 4);
                    double fillNoise = fbm(u * 3.7 - offset * 0.7, v * 3.7 + offset * 1.3, 4);
                    double alpha;
                    if (dense) {
                        double edge = 0.8 + 0.26 * (edgeNoise - 0.5) * 2.0;
                        alpha = clamp((1.0 - smoothstep(edge * 0.6, edge, r)) * (0.8 + 0.2 * fillNoise) * 1.35,
                                0.0, 1.0);
                    } else {
                        double edge = 0.66 + 0.34 * (edgeNoise - 0.5) * 2.0;
                        alpha = clamp((1.0 - smoothstep(edge * 0.45, edge, r)) * (0.55 + 0.45 * fillNoise) * 1.25,
                                0.0, 1.0);
                    }
                    double grey = clamp(0.8 - 0.16 * v + 0.22 * (fillNoise - 0.5), 0.45, 1.0);
                    int a = (int) Math.round(alpha * 255.0);
                    int g = (int) Math.round(grey * 255.0);
                    // Pixels are packed as ARGB: alpha in the top byte and the same grey in red,
                    // green and blue.
                    pixels[(y0 + y) * ATLAS_W + x0 + x] = a << 24 | g << 16 | g << 8 | g;
                }
            }
        }
        return pixels;
    }

    private static double smoothstep(double a, double b, double x) {
        double t = clamp((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double x, double min, double max) {
        return x < min ? min : Math.min(x, max);
    }

    /** Fractal value noise in [0, 1]. */
    private static double fbm(double x, double y, int octaves) {
        double sum = 0.0;
        double amplitude = 0.5;
        double total = 0.0;
        for (int i = 0; i < octaves; i++) {
            sum += valueNoise(x, y) * amplitude;
            total += amplitude;
            x = x * 2.03 + 17.1;
            y = y * 2.03 - 9.3;
            amplitude *= 0.5;
        }
        // Dividing by the summed amplitudes keeps the result in [0, 1], since each octave's noise
        // lies in [0, 1].
        return sum / total;
    }

    private static double valueNoise(double x, double y) {
        int cellX = (int) Math.floor(x);
        int cellY = (int) Math.floor(y);
        double fx = x - cellX;
        double fy = y - cellY;
        double sx = fx * fx * (3.0 - 2.0 * fx);
        double sy = fy * fy * (3.0 - 2.0 * fy);
        double h00 = hash(cellX, cellY);
        double h10 = hash(cellX + 1, cellY);
        double h01 = hash(cellX, cellY + 1);
        double bottom = h00 + (h10 - h00) * sx;
        return bottom + (h01 + (hash(cellX + 1, cellY + 1) - h01) * sx - bottom) * sy;
    }

    /** Integer hash of a lattice point to [0, 1]. */
    private static double hash(int x, int y) {
        long h = x * 668265261L + y * 374761393L;
        long h1 = (h ^ h >>> 15) * 2246822507L;
        long h2 = (h1 ^ h1 >>> 13) * 3266489909L;
        // The low 24 bits are mapped onto [0, 1].
        return ((h2 ^ h2 >>> 16) & 0xFFFFFFL) / 16777215.0;
    }

    private StormPuffs() {}
}
