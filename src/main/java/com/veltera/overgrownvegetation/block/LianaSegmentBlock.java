package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible block placed along a liana path, giving the vine its shape.
 *
 * <p>Each axis property holds a sub-segment code whose endpoints, in thirds
 * of a block, are given by {@link #LO} and {@link #HI}. When several vines
 * pass through one block their sub-segments are merged per axis by union.
 */
public class LianaSegmentBlock extends Block {

    /**
     * Each axis holds a sub-segment code 0 to 5, which indexes LO and HI. Code 5 spans the whole
     * block.
     */
    public static final IntegerProperty X = IntegerProperty.m_61631_("x", 0, 5);
    public static final IntegerProperty Y = IntegerProperty.m_61631_("y", 0, 5);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("z", 0, 5);

    /** Sub-segment code -> endpoints in units of 1/3 block. */
    private static final int[] LO = {0, 1, 2, 0, 1, 0};
    /**
     * The six pairs are every (lo, hi) with 0 <= lo < hi <= 3, so any non-empty span in thirds has
     * exactly one code.
     */
    private static final int[] HI = {1, 2, 3, 2, 3, 3};
    /**
     * There is one precomputed shape per (x, y, z) code triple, 6 * 6 * 6 = 216 in all, so a shape
     * lookup never allocates.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[6 * 6 * 6];

    /** Tolerance, in thirds of a block, when snapping extents to sub-segments. */
    private static final double SLACK = 0.15;
    /** Distance between samples taken along a path. */
    private static final double SAMPLE_STEP = 0.2;
    static {
        for (int ox = 0; ox < 6; ox++)
            for (int oy = 0; oy < 6; oy++)
                for (int oz = 0; oz < 6; oz++)
                    SHAPES[(ox * 6 + oy) * 6 + oz] = Shapes.m_83048_(
                            LO[ox] / 3.0, LO[oy] / 3.0, LO[oz] / 3.0,
                            HI[ox] / 3.0, HI[oy] / 3.0, HI[oz] / 3.0);
    }

    public LianaSegmentBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default of 5 on every axis gives a full cube until a path narrows it.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(X, 5).m_61124_(Y, 5).m_61124_(Z, 5));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(X, Y, Z);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level,
                               BlockPos pos, CollisionContext ctx) {
        // The shape comes only from the three codes, so it always matches what placeAlong or a
        // merge stored.
        return shape(state.m_61143_(X), state.m_61143_(Y), state.m_61143_(Z));
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    static VoxelShape shape(int x, int y, int z) {
        // The index must match the layout of the static initialiser, (x * 6 + y) * 6 + z. For
        // example, codes (1, 2, 3) map to (6 + 2) * 6 + 3 = 51.
        return SHAPES[(x * 6 + y) * 6 + z];
    }

    // Mining, breaking and attacking behave as on the liana itself.
    @Override
    public float m_5880_(BlockState state, Player player,
                          BlockGetter level, BlockPos pos) {
        return CorruptedLianaBlock.destroyProgress(state, player);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state,
                         Player player) {
        CorruptedLianaBlock.removeRestOfVine(level, pos);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos,
                         Player player) {
        CorruptedLianaBlock.attackCut(state, level, pos, player);
    }

    // Returns null when the held item does not cut the vine.
    @Nullable
    protected InteractionResult useItemOn(ItemStack held,
                                          BlockState state, Level level,
                                          BlockPos pos, Player player,
                                          InteractionHand hand,
                                          BlockHitResult hit) {
        return CorruptedLianaBlock.shearCut(held, state, level, pos, player, hand);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return CorruptedLianaBlock.harvest(level, pos, hit);
    }

    /**
     * Places segment blocks along a polyline of points, merging into
     * existing segments. The block at {@code spore} and unloaded blocks are
     * skipped, as are blocks that are neither air nor a segment.
     *
     * @return the positions where new segment blocks were placed in air
     */
    public static List<BlockPos> placeAlong(ServerLevel level, BlockPos spore,
                                             List<double[]> points, double litHalf,
                                             int flags) {
        // The linked map keeps insertion order, so cells are placed, and returned, in path order.
        // An empty point list places nothing and returns an empty list.
        Long2ObjectLinkedOpenHashMap<double[]> coarse = new Long2ObjectLinkedOpenHashMap<>();
        for (int i = 0; i < points.size(); i++) {
            double[] a = points.get(i);
            // The last point pairs with itself, which gives a zero-length step with a single
            // sample.
            double[] b = i + 1 < points.size() ? points.get(i + 1) : a;
            // At least one sample is taken even for a zero-length step. A step 1.0 long gives
            // ceil(1.0 / 0.2) = 5 samples.
            int steps = Math.max(1, (int) Math.ceil(
                    Math.sqrt(d2(b[0] - a[0], b[1] - a[1], b[2] - a[2])) / SAMPLE_STEP));
            // Sampling stops short of f = 1, so b is covered as the next step's start. The last
            // point is covered explicitly below.
            for (int s = 0; s < steps; s++) {
                double f = (double) s / steps;
                addSample(coarse, Mth.m_14139_(f, a[0], b[0]),
                        Mth.m_14139_(f, a[1], b[1]),
                        Mth.m_14139_(f, a[2], b[2]), litHalf);
            }
            if (i + 1 == points.size()) {
                addSample(coarse, a[0], a[1], a[2], litHalf);
            }
        }

        List<BlockPos> notify = new ArrayList<>();
        Block block = ModBlocks.OVERGROWN_LIANA_SEGMENT.get();
        for (var e : coarse.long2ObjectEntrySet()) {
            BlockPos cell = BlockPos.m_122022_(e.getLongKey());
            // The spore cell is never overwritten. Unloaded cells are skipped so placement does
            // not load chunks.
            if (cell.equals(spore) || !ChunkEdgeGuard.isLoaded(level, cell)) continue;
            double[] s = e.getValue();
            int qx = interval(s[0], s[3]), qy = interval(s[1], s[4]), qz = interval(s[2], s[5]);
            BlockState st = level.m_8055_(cell);
            // An existing segment only grows. Its codes are widened to cover both the old and the
            // new extents.
            if (st.m_60713_(block)) {
                BlockState merged = st
                        .m_61124_(X, union(st.m_61143_(X), qx))
                        .m_61124_(Y, union(st.m_61143_(Y), qy))
                        .m_61124_(Z, union(st.m_61143_(Z), qz));
                // Block states are shared instances, so reference inequality means some axis
                // actually widened. Unchanged cells get no block update.
                if (merged != st) {
                    level.m_7731_(cell, merged, flags);
                }
                continue;
            }
            // Only air is replaced. Any other block stops the vine in that cell.
            if (!st.m_60795_()) continue;
            level.m_7731_(cell, block.m_49966_()
                    .m_61124_(X, qx).m_61124_(Y, qy).m_61124_(Z, qz), flags);
            // Only fresh placements are reported, not merges into existing segments.
            notify.add(cell);
        }
        return notify;
    }

    /**
     * Shape of the block at the origin for a path given as packed floats,
     * {@code stride} floats per point with x, y, z first. Returns null if
     * the path does not touch that block.
     */
    @Nullable
    static VoxelShape markerShape(float[] data, int stride, double litHalf) {
        Long2ObjectLinkedOpenHashMap<double[]> cells = new Long2ObjectLinkedOpenHashMap<>();
        // Trailing floats that do not fill a whole stride are ignored. Fewer floats than one
        // stride give no points and a null result.
        int n = data.length / stride;
        for (int i = 0; i < n; i++) {
            int a = i * stride;
            // The last point pairs with itself, as in placeAlong.
            int b = Math.min(i + 1, n - 1) * stride;
            int steps = Math.max(1, (int) Math.ceil(Math.sqrt(
                    d2(data[b] - data[a], data[b + 1] - data[a + 1], data[b + 2] - data[a + 2]))
                    / SAMPLE_STEP));
            for (int s = 0; s < steps; s++) {
                double f = (double) s / steps;
                double x = Mth.m_14139_(f, data[a], data[b]);
                double y = Mth.m_14139_(f, data[a + 1], data[b + 1]);
                double z = Mth.m_14139_(f, data[a + 2], data[b + 2]);
                // This drops samples far from the origin block. Only the (0, 0, 0) cell is read
                // afterwards.
                if (x >= -litHalf && x < 1 + litHalf && y >= -litHalf && y < 1 + litHalf && z >= -litHalf && z < 1 + litHalf)
                    addSample(cells, x, y, z, litHalf);
            }
        }
        double[] s = cells.get(BlockPos.m_121882_(0, 0, 0));
        return s == null ? null : shape(interval(s[0], s[3]), interval(s[1], s[4]), interval(s[2], s[5]));
    }

    /** Grows the per-block extents {lo x, lo y, lo z, hi x, hi y, hi z} to cover a sample of half-width litHalf. */
    private static void addSample(Long2ObjectLinkedOpenHashMap<double[]> cells,
                                   double x, double y, double z, double litHalf) {
        // Each sample only widens the cell it falls in. Its extents are clamped to [0, 1], so
        // nothing spills into neighbouring blocks.
        int cx = Mth.m_14107_(x), cy = Mth.m_14107_(y), cz = Mth.m_14107_(z);
        long key = BlockPos.m_121882_(cx, cy, cz);
        double fx = x - cx, fy = y - cy, fz = z - cz;
        double[] s = cells.get(key);
        double loX = Math.max(0.0, fx - litHalf);
        double loY = Math.max(0.0, fy - litHalf);
        double loZ = Math.max(0.0, fz - litHalf);
        double hiX = Math.min(1.0, fx + litHalf);
        double hiY = Math.min(1.0, fy + litHalf);
        double hiZ = Math.min(1.0, fz + litHalf);
        if (s == null) {
            cells.put(key, new double[]{loX, loY, loZ, hiX, hiY, hiZ});
        } else {
            s[0] = Math.min(s[0], loX);
            s[1] = Math.min(s[1], loY);
            s[2] = Math.min(s[2], loZ);
            s[3] = Math.max(s[3], hiX);
            s[4] = Math.max(s[4], hiY);
            s[5] = Math.max(s[5], hiZ);
        }
    }

    /** Snaps an extent [lo, hi] within the block to the sub-segment code covering it. */
    static int interval(double lo, double hi) {
        // SLACK lets an extent reach up to 0.15 thirds into a third without claiming it. For lo =
        // 0.3: 0.9 + 0.15 = 1.05, floor 1. For hi = 0.7: 2.1 - 0.15 = 1.95, ceil 2. The result is
        // code 1, [1, 2].
        int l = Mth.m_14045_(Mth.m_14107_(lo * 3 + SLACK), 0, 2);
        int r = Mth.m_14045_(Mth.m_14165_(hi * 3 - SLACK), 1, 3);
        // This forces at least one third. For lo = hi = 1.0, l is clamped to 2, r = ceil(2.85) =
        // 3, giving code 2.
        if (r <= l) r = l + 1;
        return code(l, r);
    }

    private static int code(int lo, int hi) {
        for (int k = 0; k < 6; k++)
            if (LO[k] == lo && HI[k] == hi) return k;
        // The callers pass only 0 <= lo < hi <= 3 (interval clamps and forces hi > lo; union takes
        // min and max of valid pairs), so the loop always returns first.
        return 5; // unreachable: all six pairs enumerated
    }

    private static int union(int a, int b) {
        // This takes the smallest span covering both, including any gap between them. For example,
        // [0, 1] with [2, 3] gives code 5, [0, 3].
        return code(Math.min(LO[a], LO[b]), Math.max(HI[a], HI[b]));
    }

    private static double d2(double dx, double dy, double dz) {
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // A null result means the held item does not cut the vine.
        InteractionResult res = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (res != null) {
            return res;
        }
        // An empty-handed harvest runs only for the main hand, so one click does not harvest once
        // per hand.
        return hand == InteractionHand.MAIN_HAND ? useWithoutItem(state, level, pos, player, hit)
                : InteractionResult.PASS;
    }
}
