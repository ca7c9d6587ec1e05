/*
 * Picks a short-range waypoint toward a goal by running a 2D A* over a 97×97 column grid centred
 * on the start, and reuses recent results for nearby start/goal pairs. plan() first looks in SHARE
 * using a coarse key. On a miss it builds a Search, runs it, charges the measured time to the
 * per-tick budget through spend(), and stores any non-null result. Search turns each grid cell
 * into a standing height through cell() and column(), reads only chunks it gets from the level's
 * chunk source, and caches column and cell results for that one search. The static budget and
 * counter fields are shared by every caller, and roll() zeroes the spent budget whenever the
 * level's tick value changes.
 */
package com.veltera.overgrownvegetation.entity.forest;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * 格子上の 2D A* で目的地へ向かう経路を探し、その途中地点を返す。
 * 目的地に届かなければ、目的地に最も近づいたマスへの経路を使う。
 */
public final class CoarseDetour {
    /** 1 tick あたりの探索時間の予算。 */
    public static final long BUDGET_NANOS = 2_000_000L;

    /**
     * Running totals of A* time and A* runs from plan(); cache hits add to neither.
     */
    public static volatile long nanos;
    public static volatile long calls;
    /** 近い場所が同じ経路を使い回した回数（A* が走らなかった）。 */
    public static volatile long shared;
    /** 予算切れで今tickの経路探索を延期した回数。 */
    public static volatile long deferred;
    /**
     * Largest single-tick spend seen since resetStats(), and the sum of all spends.
     */
    public static volatile long maxTickNanos;
    public static volatile long totalNanos;

    /**
     * Budget still unspent this tick, never below zero; the call also performs the tick roll-over.
     */
    public static long remaining(ServerLevel level) {
        roll(level);
        return Math.max(0, BUDGET_NANOS - budgetSpent);
    }

    /** 探索1回の平均コスト（移動平均）。 */
    private static long avgCallNanos;

    /**
     * The old average is weighted 4 and the new sample 1: an average of 1000 ns and a call of 2000
     * ns give (4000+2000)/5 = 1200 ns. While the average is 0, the first sample is taken as is.
     */
    public static void noteCall(long nanos) {
        avgCallNanos = (avgCallNanos == 0) ? nanos : (avgCallNanos * 4 + nanos) / 5;
    }

    /** 探索を始めてよいか: 今 tick にすでに使っていて、次の1回分の平均コストを乗せると
     *  予算を超えるなら延期として数え、false を返す。 */
    public static boolean budgetLeft(ServerLevel level) {
        roll(level);
        // The first search in a tick is always allowed because budgetSpent is 0. After 1.5 ms
        // spent with a 0.6 ms average, 2.1 ms exceeds 2 ms, so the search is deferred.
        if (budgetSpent > 0 && budgetSpent + avgCallNanos > BUDGET_NANOS) {
            deferred++;
            return false;
        }
        return true;
    }

    /** 探索1回の実測コストを今 tick の予算に乗せる（キャッシュ命中は0のまま）。 */
    public static void spend(ServerLevel level, long cost) {
        roll(level);
        budgetSpent += cost;
        totalNanos += cost;
        if (budgetSpent > maxTickNanos) maxTickNanos = budgetSpent;
    }

    /**
     * MIN_VALUE makes the first roll() treat the tick as new.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static long budgetSpent;

    /**
     * The spend is zeroed whenever m_46467_ differs from the stored tick, so the budget applies
     * per tick value.
     */
    private static void roll(ServerLevel level) {
        long tick = level.m_46467_();
        if (tick != budgetTick) {
            budgetTick = tick;
            budgetSpent = 0;
        }
    }

    /**
     * Clears the counters and the share cache, but leaves the current tick's budgetSpent and the
     * average call cost as they are.
     */
    public static void resetStats() {
        totalNanos = 0;
        maxTickNanos = 0;
        deferred = 0;
        shared = 0;
        calls = 0;
        nanos = 0;
        SHARE.clear();
    }

    /** 経路を相乗りするときの座標の粗さ（4 ブロック単位）。 */
    private static final int SHARE_Q = 2;
    /**
     * How many tick values a stored plan may be reused for.
     */
    static final long SHARE_TICKS = 100;

    /**
     * waypoint is a grid cell's world x and z with its standing height. gap is the cell distance
     * from the best cell reached to the clamped target, and is 0 when the target itself was
     * reached.
     */
    public record Plan(BlockPos waypoint, double gap) {}

    private record Shared(Level level, Plan plan, long tick) {}

    private static final Map<Long, Shared> SHARE = new HashMap<>();

    @Nullable
    public static Plan plan(ServerLevel level, BlockPos from, BlockPos goal,
                            int width, boolean solidLeaves, double maxLen) {
        // 出発点と目的地が近く、最近見つけた経路があれば探索せずに相乗りする。
        long skey = shareKey(from, goal) ^ (solidLeaves ? 0x5555L : 0);
        // A hit needs the same level object, an entry no older than SHARE_TICKS, and m_123331_
        // between the stored waypoint and from above 4.0. Otherwise a fresh search runs. Hits add
        // nothing to the budget.
        Shared prev = SHARE.get(skey);
        if (prev != null && prev.level() == level
                && level.m_46467_() - prev.tick() <= SHARE_TICKS
                && prev.plan().waypoint().m_123331_(from) > 4.0) {
            shared++;
            return prev.plan();
        }
        // plan() does not call budgetLeft() itself. The measured time is charged after the search,
        // whatever its result.
        long t0 = System.nanoTime();
        Plan plan = new Search(level, from, goal, width, solidLeaves).run(maxLen);
        long spent = System.nanoTime() - t0;
        nanos += spent;
        calls++;
        spend(level, spent);
        // Only non-null plans are stored, so a failed search runs again on the next call.
        if (plan != null) {
            // 件数が増えたら古いものを掃く。
            if (SHARE.size() > 256) {
                // Only expired entries are removed, so the map can stay above 256 entries when all
                // of them are fresh.
                SHARE.entrySet().removeIf(en -> level.m_46467_() - en.getValue().tick() > SHARE_TICKS);
            }
            SHARE.put(skey, new Shared(level, plan, level.m_46467_()));
        }
        return plan;
    }

    private static long shareKey(BlockPos from, BlockPos goal) {
        // Each coordinate is shifted right by SHARE_Q and kept to 16 bits, so x = 8..11 all give 2
        // and x = -1 gives 0xFFFF.
        return ((from.m_123341_() >> SHARE_Q) & 0xFFFFL)
                | ((from.m_123343_() >> SHARE_Q) & 0xFFFFL) << 16
                | ((goal.m_123341_() >> SHARE_Q) & 0xFFFFL) << 32
                | ((goal.m_123343_() >> SHARE_Q) & 0xFFFFL) << 48;
    }

    /**
     * Holds every array for one A* run. Grid cell (x, z) has index x + z*size and maps to world (x
     * + originX, z + originZ).
     */
    private static final class Search {
        static final int NONE = Integer.MAX_VALUE;
        static final int BLOCKED = Integer.MIN_VALUE;

        final ServerLevel level;
        final int size;
        final int originX, originZ;
        final int width;
        /**
         * The column arrays are stride wide because cell() reads width columns starting at x,
         * reaching index size-1+width-1.
         */
        final int stride;
        final int targetX, targetZ;

        final boolean leavesBlock;
        // 列とマスの高さのキャッシュ（NONE = 未計算）。
        final int[] columnHeight;
        /**
         * Also caches BLOCKED, so a refused cell is never re-examined.
         */
        final int[] cellHeight;
        final int[] parent;
        /**
         * Best known path cost per cell; MAX_VALUE means not yet reached. A parent of -1 ends path
         * reconstruction.
         */
        final float[] cost;
        final boolean[] closed;

        // 探索中に引いたチャンクを覚えておく。ロードはしない。
        final LevelChunk[] chunks;
        final int chunkOx, chunkOz, chunkSpan;
        final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        /**
         * baseY is the start's y and serves as the height hint for the start cell.
         */
        final int baseY, start;

        Search(ServerLevel level, BlockPos from, BlockPos goal, int width, boolean solidLeaves) {
            this.level = level;
            // 出発点を中心に ±GOAL_RADIUS の範囲を探す
            this.size = 2 * GOAL_RADIUS + 1;
            this.originX = from.m_123341_() - GOAL_RADIUS;
            this.originZ = from.m_123343_() - GOAL_RADIUS;
            this.width = width;
            this.leavesBlock = solidLeaves;
            this.stride = size + width;
            this.columnHeight = new int[stride * stride];
            this.cellHeight = new int[size * size];
            Arrays.fill(columnHeight, NONE);
            Arrays.fill(cellHeight, NONE);
            this.cost = new float[size * size];
            Arrays.fill(cost, Float.MAX_VALUE);
            this.parent = new int[size * size];
            Arrays.fill(parent, -1);
            this.closed = new boolean[size * size];
            this.chunkOx = originX >> 4;
            this.chunkOz = originZ >> 4;
            // Both axes share one span, the larger of the two, since their chunk offsets can differ.
            // For example, from x=0 gives originX=-48, chunkOx=-3 and (50>>4)=3, so the x span is 7.
            this.chunkSpan = Math.max(((originX + stride) >> 4) - chunkOx,
                    ((originZ + stride) >> 4) - chunkOz) + 1;
            this.chunks = new LevelChunk[chunkSpan * chunkSpan];
            this.baseY = from.m_123342_();
            // A goal outside the grid is clamped onto its border. A goal 100 blocks east of the
            // start gives targetX 96, so the search heads for the edge.
            this.targetX = Math.max(0, Math.min(size - 1, goal.m_123341_() - originX));
            this.targetZ = Math.max(0, Math.min(size - 1, goal.m_123343_() - originZ));
            // The centre cell: 48 + 48*97 = 4704.
            this.start = GOAL_RADIUS + GOAL_RADIUS * size;
        }

        @Nullable
        Plan run(double maxLen) {
            // If the start cell reads as BLOCKED, it still gets baseY so that its neighbours have
            // a height to compare against.
            if (cell(GOAL_RADIUS, GOAL_RADIUS, baseY) == BLOCKED) {
                // 出発マスが塞がっていても、現在の高さから出発する。
                cellHeight[start] = baseY;
            }
            cost[start] = 0;

            // A*: キーは g + 目的地までの直線距離（千倍して long にしたもの）。
            PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
            // The key is the estimated total cost scaled by 1000 and truncated to long; the cell
            // index is carried in the second slot.
            open.add(new long[]{(long) (dist(GOAL_RADIUS, GOAL_RADIUS, targetX, targetZ) * 1000),
                    start});

            int bestCell = start;
            double bestDist = dist(GOAL_RADIUS, GOAL_RADIUS, targetX, targetZ);
            // 展開は MAX_EXPAND で打ち切り、目的地に最も近づいたマスを使う。
            int expanded = 0;
            while (!open.isEmpty() && expanded < MAX_EXPAND) {
                int cell = (int) open.poll()[1];
                // A cell can be queued several times with falling costs. Stale entries are skipped
                // here once the cell is closed.
                if (closed[cell]) continue;
                closed[cell] = true;
                expanded++;
                int cx = cell % size, cz = cell / size;

                double d = dist(cx, cz, targetX, targetZ);
                if (d < bestDist) {
                    bestDist = d;
                    bestCell = cell;
                }
                // Stopping at the target leaves bestDist at 0 and bestCell on the target.
                if (cx == targetX && cz == targetZ) break;

                // This cell's height is passed as the hint for its neighbours, so each neighbour's
                // column scan is centred on the height reached here.
                int ch = cellHeight[cell];
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dz == 0) continue;
                        int nx = cx + dx, nz = cz + dz;
                        if (nx < 0 || nz < 0 || nx >= size || nz >= size) continue;
                        int next = nx + nz * size;
                        if (closed[next]) continue;
                        // cell() caches by (x, z) only, so a neighbour first seen from one height
                        // keeps that result when reached from another.
                        int nh = cell(nx, nz, ch);
                        if (nh == BLOCKED) continue;
                        // 段差は STEP_UP まで登り、STEP_DOWN まで降りられる。
                        // 斜めは両隣のマスが通れるときだけ。
                        int dh = nh - ch;
                        // With STEP_UP 1 and STEP_DOWN 3, a move from 64 to 65 or down to 61
                        // passes, while 66 or 60 is refused.
                        if (dh > STEP_UP || dh < -STEP_DOWN) continue;
                        // Both side cells are checked at this cell's height, so a diagonal cannot
                        // cut past a blocked corner.
                        if (dx != 0 && dz != 0
                                && (cell(cx + dx, cz, ch) == BLOCKED || cell(cx, cz + dz, ch) == BLOCKED))
                            continue;

                        float c = cost[cell] + ((dx != 0 && dz != 0) ? 1.4142f : 1f);
                        if (c < cost[next]) {
                            cost[next] = c;
                            parent[next] = cell;
                            open.add(new long[]{(long) ((c + dist(nx, nz, targetX, targetZ)) * 1000),
                                    next});
                        }
                    }
                }
            }
            // Returns null when no cell closer to the target than the start was found, including
            // when the start cannot move at all.
            if (bestCell == start) return null;

            // 最も近づいたマスから親をたどって経路を復元する。
            int len = 0;
            // The path is counted first, then filled backwards, so path[0] is the start.
            for (int c = bestCell; c != -1; c = parent[c]) len++;
            int[] path = new int[len];
            int k = len;
            for (int c = bestCell; c != -1; c = parent[c]) path[--k] = c;
            // 経路を maxLen まで進んだマスを途中地点にする。
            int best = start;
            double walked = 0;
            // With maxLen 5.5 on a straight line, step 5 (walked 5) is kept and step 6 (walked 6)
            // stops the loop. Diagonal steps add 1.4142 each, so 3 of them walk 4.24 and a fourth
            // would reach 5.66.
            for (int i = 1; i < len; i++) {
                walked += dist(path[i - 1] % size, path[i - 1] / size, path[i] % size, path[i] / size);
                if (walked > maxLen) break;
                best = path[i];
            }
            // This happens when even the first step is longer than maxLen.
            if (best == start) return null;
            return new Plan(new BlockPos(
                    best % size + originX,
                    cellHeight[best],
                    best / size + originZ), bestDist);
        }

        /**
         * 格子マス (x, z) の地面高さ: そこから width×width の列がすべて通れて、
         * 高さの差が 1 以内ならその最大値、そうでなければ BLOCKED。
         */
        int cell(int x, int z, int h) {
            int idx = x + z * size;
            if (cellHeight[idx] != NONE) return cellHeight[idx];
            // minH starts at NONE (MAX_VALUE), so the first column sets it. With width 2, columns
            // of 64, 65, 64, 64 give 65, while 64 and 66 give BLOCKED.
            int minH = NONE, maxH = Integer.MIN_VALUE;
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < width; dz++) {
                    int col = column(x + dx, z + dz, h);
                    if (col == BLOCKED) {
                        cellHeight[idx] = BLOCKED;
                        return BLOCKED;
                    }
                    minH = Math.min(minH, col);
                    maxH = Math.max(maxH, col);
                }
            }
            int result = (maxH - minH <= 1) ? maxH : BLOCKED;
            return cellHeight[idx] = result;
        }

        /** 列 (x, z) を高さ h の付近で上から走査し、BODY_ROWS 段の空きの下にある足場の高さ。
         * 液体に当たるか、足場が見つからなければ BLOCKED。 */
        int column(int x, int z, int h) {
            int idx = x + z * stride;
            if (columnHeight[idx] != NONE) return columnHeight[idx];
            int result = Integer.MIN_VALUE;
            int bx = x + originX, bz = z + originZ;
            LevelChunk chunk = chunk(bx >> 4, bz >> 4);
            if (chunk != null) {
                // With h = 64, the scan covers y = 67 down to y = 60.
                int topY = h + STEP_UP + BODY_ROWS;
                int botY = h - STEP_DOWN - 1;
                int clear = 0;
                for (int y = topY - 1; y >= botY; y--) {
                    BlockState state = chunk.m_8055_(scratch.m_122178_(bx, y, bz));
                    boolean opaque = !state.m_60819_().m_76178_();
                    // Passable rows are counted from the top down; any other block ends the run.
                    if (!opaque && open(state)) { clear++; continue; }
                    // 空きが足りていれば: 液体なら諦め、足場が h + 1 以下ならそこに立つ。
                    if (clear >= BODY_ROWS) {
                        if (opaque) break;
                        // Air at y = 67..65 over a solid block at 64 gives three clear rows and 65
                        // ≤ 65, so the result is 65. A floor at 65 would give 66 > 65, so clear is
                        // reset and scanning continues below.
                        if (y + 1 <= h + 1) { result = y + 1; break; }
                    }
                    // With too few clear rows above a blocking block the body cannot fit there, so
                    // counting restarts below it.
                    clear = 0;
                }
            }
            // BLOCKED (MIN_VALUE) is cached too, including for columns whose chunk came back null.
            columnHeight[idx] = result;
            return result;
        }

        /** 通り抜けられるブロックか（葉は leavesBlock 次第）。 */
        boolean open(BlockState state) {
            if (state.m_60795_()) return true;
            if (isLeaf(state))
                return !leavesBlock;
            return !state.m_280555_();
        }

        @Nullable
        LevelChunk chunk(int cx, int cz) {
            // Chunks outside the precomputed span give null, which column() treats as BLOCKED. A
            // null lookup is stored as null, so it is requested again on the next call.
            int ci = cx - chunkOx + (cz - chunkOz) * chunkSpan;
            if (ci < 0 || ci >= chunks.length) return null;
            LevelChunk c = chunks[ci];
            if (c == null) {
                c = level.m_7726_().m_7131_(cx, cz);
                chunks[ci] = c;
            }
            return c;
        }
    }

    /** 探索範囲の半径（出発点から片方向）。 */
    static final int GOAL_RADIUS = 48;
    /** 1回の探索で展開するマス数の上限。 */
    static final int MAX_EXPAND = 4000;

    /** 体が通るのに要る空きの段数。 */
    static final int BODY_ROWS = 3;
    /** 1マスの移動で登れる段差と降りられる段差。 */
    static final int STEP_UP = 1;
    static final int STEP_DOWN = 3;

    /**
     * Euclidean distance in cells, used both as the heuristic and to measure walked length.
     */
    private static double dist(int ax, int az, int bx, int bz) {
        double dx = ax - bx, dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_60734_() instanceof OvergrownLeavesBlock;
    }

    /** デバッグ用: 探索と同じ規則で列 (x, z) の足場の高さを返す。 */
    public static int debugColumn(ServerLevel level, int x, int z, int h, boolean solidLeaves) {
        // originX becomes x - 48, so grid cell (48, 48) is the column (x, z) itself. Width 1 makes
        // the stride 98.
        return new Search(level, new BlockPos(x, h, z), new BlockPos(x, h, z), 1, solidLeaves).column(GOAL_RADIUS, GOAL_RADIUS, h);
    }

    private CoarseDetour() {}
}
