/*
 * Decorates the edges of cliffs and steep slopes in one chunk with tangled roots, hanging roots,
 * flesh cracks and sacs, taking every choice from position hashes so the same terrain is decorated
 * the same way each time. decorateChunk first samples a ground-height grid over the chunk plus a
 * margin. For each horizontal face it then keeps the highest edge on each line and grows ropes,
 * thin roots, tufts or a crack there, as spacing anchors and hash chances read from CliffTable
 * allow. All root and sac writes go through a Placer, which skips unloaded, occupied or
 * ward-guarded cells and counts into one shared Result.
 */
package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 崖・急斜面のふちに根・裂け目・嚢を飾る。
 * 置く場所は位置のハッシュから決まる (乱数ではなく決定的)。
 */
public final class CliffShapes {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private CliffShapes() {}

    /** 地面として数えない木のタグ */
    static final TagKey<Block> TREE =
            BlockTags.create(OvergrownVegetation.id("organ_clear_tree"));
    /** 草木のかたまり (枝払いタグと同じ) */
    static final TagKey<Block> BRUSH = ModTags.CLEARABLE_BRUSH;

    /** setBlock のフラグ: クライアントへ送る(2) + 隣の形の更新なし(16) */
    static final int FLAGS = 2 | 16;

    /** 地面の高さマップの余白 (チャンクの四方へ広げたぶん) */
    static final int MARGIN = 8;

    /** ふちから面の向きへ崖の下を探す最大距離 */
    static final int HANG_MAX = 8;

    /**
     * 根を置ける空いた場所か。
     *  - 空気・置き換えできるもの・固くない草木のかたまり: 開いている
     *  - 液体・うちの骨: 開いていない
     */
    static boolean open(BlockState state) {
        if (state.m_60795_()) return true;                      // 空気
        // Any state whose fluid state is not empty is closed, even if it also holds a block, so
        // roots never displace liquid.
        if (!state.m_60819_().m_76178_()) return false;         // 液体
        // Rejecting our own blocks means place() never overwrites or double-counts a root, sac or
        // stalk already placed.
        if (isOurs(state)) return false;                        // うちの骨
        // Brush counts as open only when it is not solid.
        return state.m_247087_()                                // 置き換えできるもの
                || (state.m_204336_(BRUSH) && !state.m_280555_()); // 固くない草木のかたまり
    }

    /** 地面として数えないものか (groundY で読み飛ばす) */
    static boolean notGround(BlockState state) {
        if (state.m_60795_()) return true;
        if (state.m_60713_(Blocks.f_50375_)) return true;
        // Liquid is returned as ground before any tag check, so a column of water stops the scan
        // at the liquid's y.
        if (!state.m_60819_().m_76178_()) return false;         // 液体は読み飛ばさない
        if (state.m_204336_(TREE)
                || state.m_204336_(BlockTags.f_13106_)         // 原木
                || state.m_204336_(BlockTags.f_13035_)         // 木の葉
                || state.m_204336_(ModTags.GIANT_WOOD)
                || state.m_204336_(ModTags.GIANT_SILHOUETTE_LEAVES)
                || state.m_204336_(BRUSH)
                || isOurs(state)) return true;
        // Whatever is left that is not solid is skipped as well, so the scan ends only on a solid,
        // non-tree, non-brush block.
        return !state.m_280555_();                              // 固くないものも地面ではない
    }

    /** このmodが崖に置く骨のブロックか */
    static boolean isOurs(BlockState state) {
        // notGround skips these five blocks, so roots already placed never raise the measured
        // ground, and open() treats them as closed.
        return state.m_60713_(OrganBlocks.TANGLED_ROOT.get())
                || state.m_60713_(OrganBlocks.CLIFF_SAC.get())
                || state.m_60713_(OrganBlocks.ORGAN_STALK.get())
                || state.m_60713_(ModBlocks.DANGLING_ROOTS.get())
                || state.m_60713_(ModBlocks.DANGLING_ROOTS_PLANT.get());
    }

    /** 木・草木・飾りを読み飛ばした、最初の地面の y (見つからなければ高さマップの値) */
    public static int groundY(ServerLevel level, int x, int z) {
        // top is the MOTION_BLOCKING heightmap value minus one, the highest block that heightmap
        // counts.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int min = level.m_141937_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan stops just above the level's minimum y, so that bottom layer is never tested;
        // if nothing below top counts as ground, top itself is returned.
        for (int y = top; y > min; y--) {
            if (!notGround(level.m_8055_(pos.m_122178_(x, y, z)))) return y;
        }
        return top;
    }

    /** 根が張りつく固い面か */
    static boolean solid(BlockState s) {
        return !s.m_60795_() && s.m_60819_().m_76178_() && s.m_280555_() && !isOurs(s)
                && !s.m_60713_(Blocks.f_50375_) && !s.m_204336_(BlockTags.f_13035_);
    }

    /** 肉に置き換えてよい岩・土 */
    static boolean replaceableRock(BlockState state) {
        return state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(ModBlocks.OVERGROWN_STONE.get())
                || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
                || state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_152497_)
                || state.m_60713_(Blocks.f_152496_);
    }

    // ────────────────────────────────────────────────────────────────
    // 地面の高さマップ (チャンクと四方の余白)。先頭で一度だけ測る。
    // ────────────────────────────────────────────────────────────────

    static final class Heights {
        /**
         * Holds groundY for a w×w square whose corner is (x0, z0), stored row by row along x.
         */
        final int x0, z0, w;
        final int[] h;

        Heights(ServerLevel level, int x0, int z0, int w) {
            this.x0 = x0; this.z0 = z0; this.w = w;
            // decorateChunk builds it 32 wide, which is 1024 groundY scans, each one walking down
            // from the heightmap.
            h = new int[w * w];
            for (int x = 0; x < w; x++) {
                for (int z = 0; z < w; z++) h[x * w + z] = groundY(level, x0 + x, z0 + z);
            }
        }

        /** 範囲外なら Integer.MIN_VALUE */
        int at(int x, int z) {
            int lx = x - x0, lz = z - z0;
            // Callers treat Integer.MIN_VALUE as "stop" or "skip", so lookups beyond the margin
            // never throw.
            if (lx < 0 || lz < 0 || lx >= w || lz >= w) return Integer.MIN_VALUE;
            return h[lx * w + lz];
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 結果
    // ────────────────────────────────────────────────────────────────

    /** 1チャンクの飾りで見つけたふちと置いたものの数 */
    public static final class Result {
        /**
         * Counters are filled in by Placer, rope, thin, crack and flesh while one chunk is
         * decorated; nanos covers the whole decorateChunk call, height sampling included.
         */
        public int cliffEdges, slopeEdges, ropes, thin, cracks, roots, sacs, flesh;
        public long nanos;

        @Override
        public String toString() {
            // nanos is shown in milliseconds with two decimals, so 1_234_567 becomes "1.23 ms".
            return "崖の縁 " + cliffEdges + " / 急斜面 " + slopeEdges + " / 縄 " + ropes
                    + " / 細い根 " + thin + " / 割れ目 " + cracks + " / 根のブロック " + roots
                    + " / 嚢 " + sacs + " / 肉 " + flesh
                    + " / " + String.format("%.2f ms", nanos / 1_000_000.0);
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 外の口
    // ────────────────────────────────────────────────────────────────

    /**
     * チャンクの崖・急斜面のふちを探して飾る。
     * @param ropes 縄・細い根・ふちの房を置くか
     * @param sacs 裂け目・嚢を置くか
     */
    public static Result decorateChunk(ServerLevel level, ChunkPos pos, boolean ropes, boolean sacs) {
        Result r = new Result();
        long t0 = System.nanoTime();
        // The design table is read once and shared by every helper call for this chunk.
        CliffTable t = DesignData.cliff();

        int ox = pos.m_45604_();
        int oz = pos.m_45605_();

        // The loops below treat ox+0..ox+15 and oz+0..oz+15 as the chunk's columns, so the grid
        // spans 8 more blocks on each side.
        Heights cols = new Heights(level, ox - MARGIN, oz - MARGIN, 16 + MARGIN * 2);

        // Ward checks are on, and every placement counts into r.
        var place = new Placer(level, true, r);

        for (Direction face : Direction.Plane.HORIZONTAL) {
            // along is taken from face; its x/z offsets pick the line index below and are the
            // sideways axis for every root column.
            Direction along = face.m_122427_();

            // 面に沿った各線で一番高いふちを一つ選ぶ
            int[] best = new int[16];
            BlockPos[] edge = new BlockPos[16];
            boolean[] cliff = new boolean[16];            // true=崖 / false=急斜面
            // This is declared inside the face loop, so each face gets its own first full-length
            // rope.
            int fullNeckY = Integer.MIN_VALUE;            // この面で全長の縄を落としたふちの高さ (まだなら MIN_VALUE)

            for (int a = 0; a < 16; a++) {
                for (int b = 0; b < 16; b++) {
                    int x = ox + a, z = oz + b;
                    int y = cols.at(x, z);
                    // ny is the ground one step out toward the face.
                    int ny = cols.at(x + face.m_122429_(), z + face.m_122431_());
                    if (ny == Integer.MIN_VALUE) continue;

                    // For example, if cliffDrop were 4, a column at 70 whose outer neighbour is at
                    // 65 drops 5 and is a cliff.
                    boolean isCliff = (y - ny >= t.detect.cliffDrop);
                    boolean isSlope = false;
                    // 急斜面: slopeRun 先の高さで測る
                    if (!isCliff && (y - ny) >= 1) {
                        int fy = cols.at(x + face.m_122429_() * t.detect.slopeRun,
                                z + face.m_122431_() * t.detect.slopeRun);
                        isSlope = fy != Integer.MIN_VALUE && (y - fy) >= t.detect.slopeDrop;
                    }
                    if (!isCliff && !isSlope) continue;
                    int l = Math.floorMod(a * along.m_122429_() + b * along.m_122431_(), 16);
                    // The highest edge wins on each line; on equal heights the first one found
                    // stays.
                    if (edge[l] == null || y > best[l]) {
                        edge[l] = new BlockPos(x, y, z);
                        best[l] = y;
                        cliff[l] = isCliff;
                    }
                }
            }

            for (int l = 0; l < 16; l++) {
                BlockPos p = edge[l];
                if (p == null) continue;
                if (cliff[l]) r.cliffEdges++; else r.slopeEdges++;

                // lo is the lowest ground within HANG_MAX steps out, so height is the full drop
                // the decorations can hang over.
                int lo = baseY(cols, p, face, t);
                int height = p.m_123342_() - lo;
                if (height >= 3) {
                    // 面に沿った座標 (間隔の判定に使う)
                    int line = p.m_123341_() * along.m_122429_() + p.m_123343_() * along.m_122431_();

                    // Cracks use their own spacing without jitter, and they stay off rope lines
                    // and the line just after one, so a crack and a rope never share a strip of
                    // wall.
                    if (sacs && isAnchor(line, t.sacs.spacing, 0, face, 7)
                            && !isAnchorNear(line, t, face) && chance(p, face, 5) < t.sacs.chance) {
                        crack(place, level, p, face, along, lo, t, r);
                    }
                    if (ropes) {
                        if (isAnchor(line, t.rope.spacing, t.rope.spacingJitter, face, 1)) {
                            if (chance(p, face, 2) < t.rope.chance) {
                                // 面の最初の縄は必ず下まで落とす
                                boolean full = fullNeckY == Integer.MIN_VALUE || chance(p, face, 8) < t.rope.floorShare;
                                // fullNeckY is set only when rope() actually placed a full rope; a
                                // rope that was too short leaves the next one still forced.
                                if (rope(place, level, cols, p, face, along, height, !cliff[l], full, t, r)
                                        && full) fullNeckY = p.m_123342_();
                            }
                        } else if (isAnchor(line - t.rope.spacing / 2, t.rope.spacing, t.rope.spacingJitter, face, 1)
                                && chance(p, face, 4) < t.rope.chance) {
                            thin(place, level, cols, p, face, along, height, t, r);
                        }
                        // 崖のふちに小さく垂れる根
                        if (cliff[l] && chance(p, face, 6) < t.rope.edgeTuftChance
                                && !isAnchorNear(line, t, face)) {
                            edgeTuft(place, level, p, face);
                        }
                    }
                }
            }
        }

        // r.roots counts tangled roots from ropes, thin roots and tufts, but not sacs or flesh.
        if (ropes && r.roots > 0) {
            CliffCorruption.Data data = CliffCorruption.Data.get(level);
            // The existing flag byte is ORed with 1, so other bits already stored for the chunk
            // are kept.
            data.mark(pos, (byte) (data.get(pos) | 1));
        }
        r.nanos = System.nanoTime() - t0;
        return r;
    }

    // ────────────────────────────────────────────────────────────────
    // ふちの決め方
    // ────────────────────────────────────────────────────────────────

    /** ふちから面の向きへ HANG_MAX まで見た地面の最低 */
    static int baseY(Heights h, BlockPos edge, Direction face, CliffTable t) {
        // For example, an edge at 80 with ground 78, 72, 70, 71 further out gives lo 70 and a
        // height of 10; the walk stops early at the grid border.
        int lo = edge.m_123342_();
        for (int k = 1; k <= HANG_MAX; k++) {
            int y = h.at(edge.m_123341_() + face.m_122429_() * k,
                    edge.m_123343_() + face.m_122431_() * k);
            if (y == Integer.MIN_VALUE) break;
            lo = Math.min(lo, y);
        }
        return lo;
    }

    /**
     * spacing ごとの区間に一つだけ印を打つ。
     * jitter があれば区間ごとのハッシュで印をずらす。
     */
    static boolean isAnchor(int coord, int spacing, int jitter, Direction face, int salt) {
        // A spacing of zero or less turns the anchor off altogether.
        if (spacing <= 0) return false;
        int cell = Math.floorDiv(coord, spacing);
        int c = spacing / 2;
        if (jitter > 0) {
            int shake = 2 * jitter + 1;
            // The hash shifts the cell's centre by -jitter..+jitter, and the same cell always gets
            // the same shift.
            c += Math.floorMod(hash(cell, face.m_122416_(), salt), shake) - jitter;
        }
        // For example, with spacing 8 and jitter 2, coord 21 is in cell 2 at offset 5 and is an
        // anchor only if the hash picked a shift of +1 (c = 5); a centre pushed below 0 wraps back
        // into the cell.
        return Math.floorMod(coord, spacing) == Math.floorMod(c, spacing);
    }

    /** この線か一つ前の線が縄の印か */
    static boolean isAnchorNear(int coord, CliffTable t, Direction face) {
        // The rope anchor test uses the same salt as decorateChunk's rope test, so the two agree
        // on where ropes are.
        for (int d = -1; d <= 0; d++)
            if (isAnchor(coord + d, t.rope.spacing, t.rope.spacingJitter, face, 1)) return true;
        return false;
    }

    // ────────────────────────────────────────────────────────────────
    // 決定的な偶然 (位置のハッシュ)
    // ────────────────────────────────────────────────────────────────

    static int hash(int x, int y, int z) {
        // Multiplies and xor-shifts the three ints, then masks off the sign bit so callers can use
        // % without getting negative results.
        int h = x * 668265261 ^ y * 374761393 ^ z * 1640531527;
        h = (h ^ (h >>> 15)) * 739982445;
        return (h ^ (h >>> 12)) & 0x7fffffff;
    }

    static int hash(BlockPos p, Direction face, int salt) {
        // Position, face index and salt are folded in, so different salts at the same edge give
        // independent draws.
        return hash(p.m_123341_() * 31 + face.m_122416_(), p.m_123343_() * 17 + p.m_123342_(), salt);
    }

    /** 0..1 の決定的な乱数 */
    static double chance(BlockPos p, Direction face, int salt) {
        // Gives values 0.0000 to 0.9999 in steps of 0.0001, compared against chance fields in the
        // table.
        return (hash(p, face, salt) % 10000) / 10000.0;
    }

    // ────────────────────────────────────────────────────────────────
    // 置く道具
    // ────────────────────────────────────────────────────────────────

    /** 結界に守られた場所を避けて置き、置いた数を数える */
    static final class Placer {
        final ServerLevel level;
        final boolean wards;
        final Result r;

        Placer(ServerLevel level, boolean wards, Result r) {
            this.level = level; this.wards = wards; this.r = r;
        }

        boolean guarded(BlockPos pos) {
            // RingWards.guarded is only asked when wards is on and mayBlockIn reports the
            // position's chunk.
            return wards && RingWards.mayBlockIn(level, new ChunkPos(pos))
                    && RingWards.guarded(level, pos);
        }

        /** 読み込み済みで開いていて守られていない場所なら置いて true */
        boolean place(BlockPos pos, BlockState state) {
            // Checks run in this order: loaded, open, not guarded; any failure returns false
            // without writing.
            if (!level.m_46749_(pos)) return false;
            var s = level.m_8055_(pos);
            if (!open(s)) return false;
            if (guarded(pos)) return false;
            level.m_7731_(pos, state, FLAGS);
            // Only tangled roots and sacs are counted; stalks are placed but not tallied.
            if (state.m_60713_(OrganBlocks.TANGLED_ROOT.get())) r.roots++;
            else if (state.m_60713_(OrganBlocks.CLIFF_SAC.get())) r.sacs++;
            return true;
        }

        boolean root(BlockPos pos) { return place(pos, OrganBlocks.TANGLED_ROOT.get().m_49966_()); }

        /** pos から下へ、開いている間だけ垂れ下がり根を吊るす (最下段が先端) */
        void dangle(BlockPos pos, int maxLen) {
            // First counts how many cells straight down are open and unguarded, up to maxLen, so
            // the chain never passes through a solid block.
            BlockPos.MutableBlockPos probe = pos.m_122032_();
            int len = 0;
            for (int i = 0; i < maxLen; i++) {
                var s = level.m_8055_(probe);
                if (!open(s) || guarded(probe)) break;
                len++;
                probe.m_122173_(Direction.DOWN);
            }
            if (len == 0) return;
            // The counted cells are written directly rather than through place(), so hanging roots
            // are not counted in Result; for example, with maxLen 3 and stone at the third cell,
            // pos gets the plant part and the block below it the tip.
            for (int i = 0; i < len; i++) {
                BlockPos p = pos.m_6625_(i);
                BlockState state = (i == len - 1)
                        ? ModBlocks.DANGLING_ROOTS.get().m_49966_()
                        : ModBlocks.DANGLING_ROOTS_PLANT.get().m_49966_();
                level.m_7731_(p, state, FLAGS);
            }
        }
    }

    // ────────────────────────────────────────────────────────────────
    // 根の列
    // ────────────────────────────────────────────────────────────────

    /** ふちから along へ a、face へ b ずらした、高さ y の座標 */
    static BlockPos at(BlockPos edge, Direction face, Direction along, int a, int b, int y) {
        // a moves along the line axis, b moves toward the face (negative b goes back over the
        // top), and y is absolute.
        return new BlockPos(
                edge.m_123341_() + along.m_122429_() * a + face.m_122429_() * b,
                y,
                edge.m_123343_() + along.m_122431_() * a + face.m_122431_() * b);
    }

    /** 記録なしの run */
    static int run(Placer place, ServerLevel level, BlockPos edge, Direction face, Direction along,
                   int[] yAt, int k0, int k1, int dangle, CliffTable t) {
        // The same as the full run but with no record of face offsets.
        return run(place, level, edge, face, along, yAt, k0, k1, dangle, t, null);
    }

    /**
     * 段 k0..k1 を上から下へ、段ごとに列 yAt[k] で崖の面を探して根を置く。
     * 面が見つからない段では最後の根から真下へ伸ばす (最大 8 段)。
     * out があれば各段で見つけた面の位置を記録する。
     * @return 最後に根を置いた段 (無ければ -1)
     */
    static int run(Placer place, ServerLevel level, BlockPos edge, Direction face, Direction along,
                   int[] yAt, int k0, int k1, int dangle, CliffTable t, int[] out) {
        // open is the face offset found on the previous step, tip the last step that got a root,
        // lastA the previous column, and stall the number of straight-down fallbacks in a row.
        int open = 0, tip = -1, lastA = Integer.MIN_VALUE, stall = 0;
        BlockPos lastRooted = null;
        for (int k = k0; k < k1; k++) {
            // Step k sits k blocks below the edge.
            int top = edge.m_123342_() - k;
            int a = yAt[k];
            int find = Integer.MIN_VALUE;
            // A spot counts as face when the cell one step back toward the edge is solid and the
            // spot itself is open or already a tangled root.
            for (int b = open - 1; b <= open + t.detect.maxStepOut; b++) {
                var s = level.m_8055_(at(edge, face, along, a, b, top));
                var below = level.m_8055_(at(edge, face, along, a, b - 1, top));
                if (!solid(below)) continue;
                if (!open(s) && !s.m_60713_(OrganBlocks.TANGLED_ROOT.get())) continue;
                find = b;
                break;
            }
            if (find == Integer.MIN_VALUE) {
                // Misses on the first two steps are simply skipped; later misses grow the last
                // root straight down, stopping after 8 in a row or when blocked.
                if (k - k0 >= 2) {
                    if (lastRooted == null || stall >= 8) break;
                    BlockPos down = lastRooted.m_7495_();
                    var s = level.m_8055_(down);
                    if (!open(s) || !place.root(down)) break;
                    stall++;
                    tip = k;
                    lastRooted = down;
                }
                continue;
            }
            // Finding a face again resets the fallback count, though open and lastA keep their
            // values from before the fallback.
            stall = 0;
            // 面が 2 以上外へずれたら上の段で隙間を埋める
            if (k > k0 && find > open + 1)
                for (int b = open + 1; b < find; b++) place.root(at(edge, face, along, a, b, top + 1));
            // 列が変わったら上の段で横につなぐ
            if (lastRooted != null && lastA != Integer.MIN_VALUE && a != lastA) {
                int step = a > lastA ? 1 : -1;
                for (int x = lastA + step; x != a + step; x += step)
                    place.root(at(edge, face, along, x, open, top + 1));
            }
            BlockPos pos = at(edge, face, along, a, find, top);
            // An existing tangled root also becomes lastRooted, because place() refuses it even
            // though the strand should continue from it.
            if (place.root(pos) || level.m_8055_(pos).m_60713_(OrganBlocks.TANGLED_ROOT.get())) { lastRooted = pos; tip = k; }
            // Steps with no face keep their previous entry in out, which rope() fills with
            // Integer.MIN_VALUE so link skips them.
            if (out != null && k < out.length) out[k] = find;
            lastA = a; open = find;
        }
        if (lastRooted != null && dangle > 0)
            place.dangle(lastRooted.m_7495_(), dangle);
        return tip;
    }

    // ────────────────────────────────────────────────────────────────
    // 縄・細い根
    // ────────────────────────────────────────────────────────────────

    /** @return 縄を置いたか (短すぎれば false) */
    static boolean rope(Placer place, ServerLevel level, Heights cols, BlockPos edge,
                        Direction face, Direction along, int height, boolean slope,
                        boolean full, CliffTable t, Result r) {
        CliffTable.Rope rope = t.rope;
        int seed = hash(edge, face, 9) % 1000;
        // For example, height 12, maxLength 8 and a seed of 501 give 501 % 3 = 0, so the length is
        // 8.
        int len = full ? height
                : Math.min(rope.maxLength, height) - (seed % 3);
        if (len < 3) return false;
        // The fork sits at a fraction of len between forkFrom and forkFrom + forkSpread, picked by
        // the seed.
        int fork = (int) (len * (rope.forkFrom + rope.forkSpread * ((seed % 97) / 97.0)));

        // 2本の芯の列: 揺れを共有し、fork より下で左右へ離れていく
        int[] a = new int[len], b = new int[len];
        for (int i = 0; i < len; i++) {
            int mid = (int) Math.round(rope.sway * Math.sin(i * rope.swayPhasePerStep + seed));
            // Above the fork the two strands are adjacent columns; below it, for example with fork
            // 4 and forkDriftEvery 2, step 5 gives split 1, so a = mid-1 and b = mid+2.
            int split = i > fork ? (i - fork + 2) / Math.max(1, rope.forkDriftEvery) : 0;
            a[i] = mid - split;
            b[i] = mid + 1 + split;
        }

        // The rope is counted before any block is placed, even if run() places nothing.
        r.ropes++;
        run(place, level, edge, face, along, a, 0, len, rope.tipDangle, t);

        // 短い芯: 面の位置を記録して、急斜面ではそこから横につなぐ
        int shortLen = Math.max(1, (int) (len * rope.shortBranch));
        int[] bTop = new int[len];
        Arrays.fill(bTop, Integer.MIN_VALUE);
        run(place, level, edge, face, along, b, 0, shortLen, rope.tipDangle, t, bTop);

        // Only slopes get cross links, since there the short strand's face offsets are followed
        // sideways.
        if (slope && rope.slopeLinkEvery > 0) link(place, level, edge, face, along, b, bTop, shortLen, t);

        // 分かれ目の脇を一本ずらして太らせる
        int[] o = new int[len];
        for (int i = 0; i < len; i++) o[i] = a[i] - 1;
        // The extra strand runs only on steps fork-1 and fork, one column outside a, and gets no
        // hanging tip.
        if (fork > 0 && fork < len)
            run(place, level, edge, face, along, o, Math.max(0, fork - 1), fork + 1, 0, t);

        // ふちの上を奥へ這う 3 本の根
        for (int s = -1; s <= 1; s++) {
            // Each of the three crawlers gets its own length from salts 19, 20 and 21.
            int k = rope.crawlMin + hash(edge, face, 20 + s) % Math.max(1, rope.crawlSpread);
            int start = a[0] + (s > 0 ? 1 : 0);
            for (int i = 0; i < k; i++) {
                // From step 2 onward, every second step shifts the side crawlers one column
                // outward, fanning them apart across the top.
                if (i > 0 && i % 2 == 0) start += s;
                crawl(place, level, cols, edge, face, along, start, -i);
            }
        }
        return true;
    }

    /** 短い芯の記録した面の位置から、slopeLinkEvery 段ごとに along へ根を横に渡す */
    static void link(Placer place, ServerLevel level, BlockPos edge, Direction face, Direction along,
                     int[] b, int[] bTop, int n, CliffTable t) {
        int every = t.rope.slopeLinkEvery;
        // For example, with a spacing of 2 or less, reach is 2 and each link lays at most one
        // root.
        int reach = Math.max(2, t.rope.spacing);
        for (int k = every; k < n; k += every) {
            if (bTop[k] == Integer.MIN_VALUE) continue;
            int y = edge.m_123342_() - k;
            int off = bTop[k];
            // Each column follows the face found in the previous one and stops at the first column
            // with no face.
            for (int a = b[k] + 1; a < b[k] + reach; a++) {
                int find = faceAt(level, edge, face, along, a, y, off, t);
                if (find == Integer.MIN_VALUE) break;
                place.root(at(edge, face, along, a, find, y));
                off = find;
            }
        }
    }

    /** ふちの上の地面に根を一つ置く (ふちの高さから 2 以内のときだけ) */
    static void crawl(Placer place, ServerLevel level, Heights cols, BlockPos edge, Direction face, Direction along,
                      int a, int dy) {
        // The y given to at() is only a placeholder; the root goes one block above the sampled
        // ground at that column.
        BlockPos p = at(edge, face, along, a, dy, 0);
        int y = cols.at(p.m_123341_(), p.m_123343_());
        if (y == Integer.MIN_VALUE) return;
        // Ground more than 2 blocks above or below the edge is left bare, so crawlers do not climb
        // hills or follow drops.
        if (Math.abs(y - edge.m_123342_()) > 2) return;
        place.root(p.m_175288_(y + 1));
    }

    /** 一本だけの細い根。ときどき横へ一列ずれる */
    static void thin(Placer place, ServerLevel level, Heights cols, BlockPos edge, Direction face, Direction along,
                     int height, CliffTable t, Result r) {
        CliffTable.Rope rope = t.rope;
        int seed = hash(edge, face, 13);
        // For example, height 10, thinFrom 0.4, thinSpread 0.2 and seed % 101 = 50 give 10 × 0.499
        // = 4.99, so n is 4; the maxLength cap is applied last and wins even below 3.
        int n = Math.min(Math.max(3, (int) (height * (rope.thinFrom + rope.thinSpread * ((seed % 101) / 101.0)))), rope.maxLength);
        int[] a = new int[n];
        int drift = 0;
        for (int i = 0; i < n; i++) {
            // From step 3, about one step in seven moves the column by ±1, and the offset carries
            // on to the steps below.
            if (i > 2 && hash(seed, i, 3) % 7 == 0) drift += ((hash(seed, i, 4) & 1) * 2 - 1);
            a[i] = drift;
        }
        r.thin++;
        run(place, level, edge, face, along, a, 0, n, rope.tipDangle, t);
        // Crawl roots go at the edge column and one step back over the top.
        for (int s = 0; s < 2; s++) crawl(place, level, cols, edge, face, along, 0, -s);
    }

    /** ふちのすぐ外に根を一つ置き、その下に短く垂らす */
    static void edgeTuft(Placer place, ServerLevel level, BlockPos edge, Direction face) {
        // The tuft sits one step out toward the face at the edge's own height, and hangs only when
        // the edge block is solid.
        BlockPos out = edge.m_121945_(face);
        var top = level.m_8055_(edge);
        if (!solid(top)) return;
        if (place.root(out))
            place.dangle(out.m_7495_(), 1 + (hash(edge, face, 8) & 1));
    }

    // ────────────────────────────────────────────────────────────────
    // 裂け目と嚢
    // ────────────────────────────────────────────────────────────────

    /** 崖の面に沿って上から下へ肉の裂け目を走らせ、ところどころに嚢の塊や茎を付ける */
    static void crack(Placer place, ServerLevel level, BlockPos edge,
                      Direction face, Direction along, int lo, CliffTable t, Result r) {
        CliffTable.Sacs sacs = t.sacs;
        int seed = hash(edge, face, 31) % 1000;
        // For example, an edge at 80, lo 70, marginTop 1 and marginBottom 2 give rows 79 down to
        // 72, length 7.
        int top0 = edge.m_123342_() - sacs.marginTop;
        int bot0 = lo + sacs.marginBottom;
        int len = top0 - bot0;
        if (len < 3) return;
        r.cracks++;

        int a = 0;
        for (int y = top0; y >= bot0; y--) {
            // The seed offsets k so each crack starts its widening and cluster rhythm at a
            // different depth.
            int k = top0 - y + seed % 6;
            int alt = (int) Math.round(sacs.wiggle * Math.sin(y * 0.5 + seed));
            int find = faceAt(level, edge, face, along, alt, y, a, t);
            // Rows with no face are skipped, and a keeps the last face offset found.
            if (find == Integer.MIN_VALUE) continue;
            a = find;

            // 面の内側の岩を肉に
            flesh(place, level, at(edge, face, along, alt, find - 1, y), r);
            // 3 段ごとに隣の列も肉にして裂け目を広げる
            if ((k % 3) == 0) {
                int find2 = faceAt(level, edge, face, along, alt + 1, y, find, t);
                if (find2 != Integer.MIN_VALUE) flesh(place, level, at(edge, face, along, alt + 1, find2 - 1, y), r);
            }

            int every = Math.max(2, sacs.clusterEvery);
            // Clusters use residue every/2 and stalks residue 0; with every at least 2 these
            // differ, so one row never gets both.
            if (k % every == every / 2) {
                // 嚢の塊: 面の外側に半楕円体
                int r2 = 1 + (hash(seed, y, 5) & 1);
                for (int da = -r2; da <= r2; da++)
                    for (int dc = -r2 - 1; dc <= r2; dc++)
                        for (int db = 0; db <= r2; db++) {
                            // dc is scaled by 0.7, stretching the shape up and down; for r2 = 1,
                            // the cell one below (dc = -1) scores 0.7, which is within 1.6.
                            if (da * da + dc * dc * 0.7 + db * db > r2 * r2 + 0.6) continue;
                            // Cluster cells below the crack's bottom row are dropped.
                            if (y + dc < bot0) continue;
                            place.place(at(edge, face, along, alt + da, find + db, y + dc),
                                    OrganBlocks.CLIFF_SAC.get().m_49966_());
                        }
            } else if (k % every == 0 && y > bot0 + 2) {
                // 茎とその下に吊るした嚢
                BlockPos top = at(edge, face, along, alt, find, y);
                // Each lower sac is tried only if the block above it was placed, and a second sac
                // is added on even salt-9 hashes.
                if (place.place(top, OrganBlocks.ORGAN_STALK.get().m_49966_())) {
                    if (place.place(top.m_7495_(), OrganBlocks.CLIFF_SAC.get().m_49966_()))
                        if ((hash(seed, y, 9) & 1) == 0)
                            place.place(top.m_6625_(2), OrganBlocks.CLIFF_SAC.get().m_49966_());
                }
            }
        }
    }

    /** 列 alt・高さ y で、a0 の近くにある面 (内側が固く外側が固くない位置) を探す。無ければ Integer.MIN_VALUE */
    static int faceAt(ServerLevel level, BlockPos edge, Direction face, Direction along, int alt, int y, int a0, CliffTable t) {
        // Unlike run(), this needs the outer cell to be not solid rather than open, and returns
        // the first such offset from a0-1 outward.
        for (int b = a0 - 1; b <= a0 + t.detect.maxStepOut; b++) {
            var above = level.m_8055_(at(edge, face, along, alt, b, y));
            var s = level.m_8055_(at(edge, face, along, alt, b - 1, y));
            if (!solid(s) || solid(above)) continue;
            return b;
        }
        return Integer.MIN_VALUE;
    }

    /** 岩なら肉に置き換える (読み込み済みで守られていない場所だけ) */
    static void flesh(Placer place, ServerLevel level, BlockPos pos, Result r) {
        // Bypasses place() because the target is solid rock, which open() would reject; it still
        // checks loading and wards itself.
        if (!level.m_46749_(pos)) return;
        if (place.guarded(pos)) return;
        var s = level.m_8055_(pos);
        if (!replaceableRock(s)) return;
        level.m_7731_(pos, OrganBlocks.ORGAN_FLESH.get().m_49966_(), FLAGS);
        r.flesh++;
    }
}
