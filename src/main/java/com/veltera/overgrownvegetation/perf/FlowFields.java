/*
 * Builds distance maps over a square of terrain around a target point or a player and moves mobs
 * downhill along them toward that target. request and requestFor keep one Entry per rounded target
 * point or per player, and sweep drops entries left idle. build snapshots block sections of loaded
 * chunks on the calling thread and hands compute to the shared TASK, whose callback stores the
 * finished Field back into the entry. compute finds up to three standable floors per column, marks
 * floors that can hold wide bodies, and runs Dijkstra twice to fill dist and distWide. Steer looks
 * up the mob's node, follows next() down the distances and sets the mob's move target, and hands
 * control back to the caller when the mob stops making progress. Commands and a tick handler
 * report counters, probe marching mobs and log trails to TSV files.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PerfTable;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 流れの地図。目標の周りから一度だけ広く距離を流しておき、各体はいま立つ場所から
 * 距離の下る方へ歩く。計算は背景班で行い、使われなくなった地図は捨てる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FlowFields {

    // 1 セルに最大 3 つの床。未使用の floorY は NO_FLOOR
    static final int MAX_FLOORS = 3;
    /**
     * compute stops scanning a column once this many blocks in a row below the scan point are
     * solid, so floors buried deeper under solid ground are not found.
     */
    static final int SOLID_STOP = 6;
    static final int MAX_SCAN = 64;      // 地表から床を探す深さ
    /**
     * Floors fill slots from slot 0 downward in height, so every loop over slots can stop at the
     * first NO_FLOOR.
     */
    static final short NO_FLOOR = Short.MIN_VALUE;
    /**
     * Marks an unreachable node; dijkstra only writes a distance when it is smaller, so INF is
     * never added to.
     */
    static final int INF = Integer.MAX_VALUE;
    /**
     * Integer step costs close to 1 and √2 scaled by 10: two straight steps cost 20, while one
     * diagonal step costs 14.
     */
    static final int STRAIGHT = 10;
    static final int DIAGONAL = 14;
    /**
     * Applied in dijkstra when the popped node has its water flag set; for example, a diagonal
     * step then costs 14 × 3 = 42.
     */
    static final int WATER_FACTOR = 3;   // 水の上からの 1 歩の代価の倍率
    /**
     * Gives a 3×3 block of seed columns centred on the target column.
     */
    static final int GOAL_RADIUS = 1;
    static final float WIDE_MOB = 0.9F;  // 幅がこれより大きい体は広い型の地図を使う

    /**
     * Shared by every entry and every player; request and requestFor only call build while
     * TASK.running() is false.
     */
    private static final BackgroundTask<Field> TASK = new BackgroundTask<>("flow-field");
    /**
     * Keyed by the rounded target packed into a long, with tx in the high 32 bits and tz in the
     * low 32 bits.
     */
    private static final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<Entry> ENTRIES
            = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    /**
     * Game time of the last sweep; onServerStopped resets it to 0.
     */
    private static long lastSweep;

    // 計測
    public static long builds;
    /**
     * Added to once per build, and only for the snapshot step that build runs before starting the
     * task.
     */
    public static long captureNanos;
    /**
     * Added to inside compute, which runs as the TASK job.
     */
    public static long computeNanos;
    public static long steers;
    public static long stuckFallbacks;
    public static long misses;

    private FlowFields() {}

    /**
     * Read on every call, so set() affects the very next steer call.
     */
    public static boolean enabled() {
        return OvergrownVegetationConfig.COMMON.flowFieldEnabled.get();
    }

    /** 完成した地図(ダイクストラ計算は終えている)。 */
    public static final class Field {
        /** 1 セルに 3 つまで床(上から順)。 */
        final short[] floorY;
        /** その層が水の上か(進みは 3 倍の代価) */
        final boolean[] water;
        final int[] dist;                // [ノード] 目標までの距離(INF=届かない)
        final int[] distWide;            // 広い体(幅 > 0.9)向けの地図
        final boolean[] wide;            // その層に広い体が乗れるか(右・下・右下の列にも近い高さの床がある)
        final int minX;
        final int minZ;
        final int size;
        final long builtAt;
        final int targetX;
        final int targetZ;

        Field(int minX, int minZ, int size, long builtAt, int targetX, int targetZ) {
            this.minX = minX;
            this.minZ = minZ;
            this.size = size;
            // Nodes are laid out as column × MAX_FLOORS + slot, with column = dz × size + dx; for
            // example, size 65 gives 65 × 65 × 3 = 12675 entries per array.
            int total = size * size * MAX_FLOORS;
            this.floorY = new short[total];
            this.water = new boolean[total];
            this.dist = new int[total];
            this.distWide = new int[total];
            this.wide = new boolean[total];
            // Slots that compute never fills read as no floor, and nodes that dijkstra never
            // reaches keep INF.
            Arrays.fill(floorY, NO_FLOOR);
            Arrays.fill(dist, INF);
            Arrays.fill(distWide, INF);
            this.builtAt = builtAt;
            this.targetX = targetX;
            this.targetZ = targetZ;
        }

        /**
         * Maps world block x, z to a row-major column index, or -1 outside the square; for
         * example, with minX 100, minZ 200 and size 65, the point (103, 202) gives 2 × 65 + 3 =
         * 133.
         */
        int column(int x, int z) {
            int dx = x - minX;
            int dz = z - minZ;
            if (dx < 0 || dz < 0 || dx >= size || dz >= size) return -1;
            return dz * size + dx;
        }

        /** ワールド座標 → (セル×層) のノード番号。この高さの床がなければ -1。 */
        int nodeAt(double x, double y, double z) {
            int column = column(net.minecraft.util.Mth.m_14107_(x), net.minecraft.util.Mth.m_14107_(z));
            if (column < 0) return -1;
            int best = -1;
            // Only a floor within 1.25 of y can match. Because the check uses <=, a tie goes to
            // the later, lower slot: with floors 71 and 69 and y = 70, slot 1 wins. With floors 70
            // and 67 and y = 68.5, neither is within 1.25, so the result is -1.
            double bestError = 1.25;            // 体の高さなりの許容
            for (int slot = 0; slot < MAX_FLOORS; slot++) {
                short floor = floorY[column * MAX_FLOORS + slot];
                if (floor == NO_FLOOR) break;
                double error = Math.abs(floor - y);
                if (error <= bestError) {
                    bestError = error;
                    best = column * MAX_FLOORS + slot;
                }
            }
            return best;
        }

        /** ワールド座標から距離を引く(層を選んでから)。届く道がなければ INF */
        public int distAt(double x, double y, double z, int[] dist) {
            // The caller passes dist or distWide, which lets a blocker be measured on the same map
            // as the mob.
            int node = nodeAt(x, y, z);
            return node < 0 ? INF : dist[node];
        }

        int[] distFor(net.minecraft.world.entity.Entity mob) {
            // A width of exactly 0.9 still uses the normal map; only larger widths take distWide.
            return mob.m_20205_() > WIDE_MOB ? distWide : dist;
        }

        /** ノード from から列 to へ乗れる層のうち、高さの差が最も小さいもの */
        int stepTo(int from, int to) {
            // Here to is a column index and the result is a node index. A step may go up by at
            // most 1 and down by at most 3, and the closest height wins, with the first slot kept
            // on ties. For example, from floor 64 into a column with floors 68, 65 and 61, 68 is
            // rejected, 65 gives |1| and 61 gives |3|, so 65 is chosen.
            short fromFloor = floorY[from];
            int best = -1;
            int bestAbs = INF;
            for (int slot = 0; slot < MAX_FLOORS; slot++) {
                short floor = floorY[to * MAX_FLOORS + slot];
                if (floor == NO_FLOOR) break;
                int drop = floor - fromFloor;          // 1 まで上り・3 まで落ち
                if (drop <= 1 && drop >= -3 && Math.abs(drop) < bestAbs) {
                    bestAbs = Math.abs(drop);
                    best = to * MAX_FLOORS + slot;
                }
            }
            return best;
        }

        /** その列に、その高さ ±1 の床が少なくとも 1 枚あるか */
        boolean hasFloorNear(int column, int y) {
            for (int slot = 0; slot < MAX_FLOORS; slot++) {
                short floor = floorY[column * MAX_FLOORS + slot];
                if (floor == NO_FLOOR) break;
                if (Math.abs(floor - y) <= 1) return true;
            }
            return false;
        }

        /** ノード node→(dx,dz) の 1 歩。乗れなければ -1。斜めは角ごと守る */
        int neighbor(int node, int dx, int dz) {
            // node / MAX_FLOORS is the cell index; cell % size and cell / size are its local x and
            // z.
            int cell = node / MAX_FLOORS;
            int cx = cell % size + dx;
            int cz = cell / size + dz;
            if (cx < 0 || cz < 0 || cx >= size || cz >= size) return -1;
            int to = stepTo(node, cz * size + cx);
            if (to < 0) return -1;
            // For a diagonal step, both side columns must each give a stepTo floor within ±1 of
            // the current floor. Without this check, a mob could cut a corner past a wall or along
            // a drop.
            if (dx != 0 && dz != 0) {
                int sideA = cell / size * size + cx;
                int sideB = cz * size + cell % size;
                int a = stepTo(node, sideA);
                int b = stepTo(node, sideB);
                if (a < 0 || b < 0 || Math.abs(floorY[a] - floorY[node]) > 1
                        || Math.abs(floorY[b] - floorY[node]) > 1) return -1;
            }
            return to;
        }

        /** 距離の下る方へ、同じ高さの床のうちに lookahead 歩まで進んだ先。最初の 1 歩が段ならその段の先 */
        @Nullable
        Vec3 next(int start, int lookahead, int[] dist) {
            // A greedy descent. Each step moves to the neighbour with the lowest distance,
            // provided it is strictly lower than the current one, and the walk stops at the first
            // change of floor height.
            int node = start;
            short level = floorY[node];
            int last = -1;
            for (int step = 0; step < lookahead; step++) {
                int bestNode = -1;
                // Starting from the current distance means only strictly lower neighbours are
                // taken, so a node with no lower neighbour, such as a goal node at 0, ends the
                // walk.
                int bestDist = dist[node];
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dz == 0) continue;
                        int candidate = neighbor(node, dx, dz);
                        if (candidate >= 0 && dist[candidate] < bestDist) {
                            bestDist = dist[candidate];
                            bestNode = candidate;
                        }
                    }
                }
                if (bestNode < 0) break;
                // While the floor height stays the same, the walk keeps going, for up to lookahead
                // steps.
                if (floorY[bestNode] == level) {
                    last = bestNode;
                    node = bestNode;
                    continue;
                }
                // If the very first step changes height, that step's node becomes the target so
                // the mob heads onto the ledge. After a level run, the walk stops at the last node
                // on the same level.
                if (last < 0) last = bestNode;          // 段のすぐ下: 段の先を目標にする
                break;
            }
            // Null only when no neighbour on the first step is lower.
            if (last < 0) return null;
            int cell = last / MAX_FLOORS;
            // A wide floor needs the right, lower and lower-right columns, so wide bodies aim at
            // the corner shared by those four columns (+1.0) while others aim at the column centre
            // (+0.5). For example, with minX 100 and local x 5, the target x is 106.0 for a wide
            // body or 105.5 otherwise.
            double centre = dist == distWide ? 1.0 : 0.5;
            return new Vec3(minX + cell % size + centre, floorY[last], minZ + cell / size + centre);
        }
    }

    /**
     * Holds one map slot, either per rounded target in ENTRIES or per player in PLAYERS. building
     * stays true while a job is out, buildStartedAt lets a lost job time out, and lastUsed drives
     * sweep.
     */
    private static final class Entry {
        int tx;
        int tz;
        @Nullable Field field;
        boolean building;
        long buildStartedAt;
        long lastUsed;

        Entry(int tx, int tz) {
            this.tx = tx;
            this.tz = tz;
        }
    }

    /**
     * 地図を頼む(目標は 4 ブロック単位に丸める)。まだなければ作りに出して null、
     * 古ければ作り直しに出して今の地図を返す。
     */
    @Nullable
    public static Field request(ServerLevel level, double x, double z) {
        // Clearing the two low bits rounds down to a multiple of 4, so 13 becomes 12 and -5
        // becomes -8. Nearby targets therefore share one entry.
        int tx = net.minecraft.util.Mth.m_14107_(x) & ~3;
        int tz = net.minecraft.util.Mth.m_14107_(z) & ~3;
        // Masking tz keeps a negative value from filling the high half with sign bits; for
        // example, tz = -4 stores 0xFFFFFFFC in the low 32 bits.
        long key = (long) tx << 32 | (tz & 0xFFFFFFFFL);
        long now = level.m_46467_();
        PerfTable table = DesignData.perf();
        // sweep throttles itself to once every 100 ticks, so it is cheap to call on every request.
        sweep(now, table);

        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            entry = new Entry(tx, tz);
            ENTRIES.put(key, entry);
        }
        entry.lastUsed = now;
        // A build that has not reported back within 400 ticks stops blocking new builds. The old
        // job's callback still holds this entry and may still set field if it finishes later.
        if (entry.building && now - entry.buildStartedAt > 400) entry.building = false;

        // The result is null until the first build completes. After that, a map older than
        // flowRebuildTicks keeps being returned while its replacement is computed.
        boolean acceptable = !entry.building && !TASK.running()
                && (entry.field == null || now - entry.field.builtAt >= table.flowRebuildTicks);
        if (acceptable) {
            build(level, entry, now, table);
        }
        return entry.field;
    }

    /** プレイヤーを目標にした地図(プレイヤーごと) */
    private static final java.util.Map<java.util.UUID, Entry> PLAYERS = new java.util.HashMap<>();

    @Nullable
    public static Field requestFor(ServerLevel level, net.minecraft.world.entity.player.Player player) {
        long now = level.m_46467_();
        PerfTable table = DesignData.perf();
        sweep(now, table);
        // A new entry has no field, so the first call made while TASK is idle starts a build.
        Entry entry = PLAYERS.computeIfAbsent(player.m_20148_(),
                id -> new Entry(net.minecraft.util.Mth.m_14107_(player.m_20185_()),
                        net.minecraft.util.Mth.m_14107_(player.m_20189_())));
        entry.lastUsed = now;
        if (entry.building && now - entry.buildStartedAt > 400) entry.building = false;
        if (!entry.building && !TASK.running()) {
            // Squared horizontal distance from the build centre, compared against a squared limit
            // so no square root is needed; for example, with a limit of 8, moving 6 and 6 gives 72
            // > 64, so the player counts as too far.
            double moved = (player.m_20185_() - entry.tx) * (player.m_20185_() - entry.tx)
                    + (player.m_20189_() - entry.tz) * (player.m_20189_() - entry.tz);
            boolean tooFar = moved > table.flowChaseMoveBlocks * table.flowChaseMoveBlocks;
            long age = entry.field == null ? Long.MAX_VALUE : now - entry.field.builtAt;
            // A rebuild happens when there is no map, when the player has moved too far and the
            // map is at least flowChaseRebuildTicks old, or, regardless of distance, when the map
            // is at least flowRebuildTicks old.
            if (entry.field == null || (tooFar && age >= table.flowChaseRebuildTicks)
                    || age >= table.flowRebuildTicks) {
                // The target is moved before build, because the task lambda reads entry.tx and
                // entry.tz.
                entry.tx = net.minecraft.util.Mth.m_14107_(player.m_20185_());
                entry.tz = net.minecraft.util.Mth.m_14107_(player.m_20189_());
                build(level, entry, now, table);
            }
        }
        return entry.field;
    }

    private static void sweep(long now, PerfTable table) {
        // If game time went backwards, this forces an immediate sweep: now - (now - 100) = 100,
        // which passes the check below.
        if (now < lastSweep) lastSweep = now - 100;
        if (now - lastSweep < 100) return;
        lastSweep = now;
        // Entries with a build still out are kept, however long they have been idle.
        ENTRIES.values().removeIf(value -> now - value.lastUsed > table.flowDropUnusedTicks && !value.building);
        PLAYERS.values().removeIf(value -> now - value.lastUsed > table.flowDropUnusedTicks && !value.building);
    }

    // ------- 作る(スナップショット) -------

    private static final net.minecraft.world.level.block.state.BlockState AIR
            = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();

    /**
     * Non-null only while a trail is being logged; onServerTick writes only in that case.
     */
    @Nullable
    private static java.io.PrintWriter trailOut;
    /**
     * Counts server ticks while logging, and a row is written on every tenth tick.
     */
    private static int trailTicks;

    /** スナップショット: チャンクごとのセクションの写し */
    private static final class Snap {
        final int cx0, cz0, cw, ch, minSection;
        final net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState>[][] sections;

        Snap(int cx0, int cz0, int cw, int ch, int minSection) {
            this.cx0 = cx0;
            this.cz0 = cz0;
            this.cw = cw;
            this.ch = ch;
            this.minSection = minSection;
            this.sections = new net.minecraft.world.level.chunk.PalettedContainer[cw * ch][];
        }

        @Nullable
        net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState>[] chunk(
                int x, int z) {
            // An arithmetic shift rounds toward negative infinity, so x = -1 falls in chunk -1
            // rather than chunk 0.
            int cx = (x >> 4) - cx0;
            int cz = (z >> 4) - cz0;
            return cx < 0 || cz < 0 || cx >= cw || cz >= ch ? null : sections[cz * cw + cx];
        }

        net.minecraft.world.level.block.state.BlockState get(
                net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState>[] chunk,
                int x, int y, int z) {
            // Turns a block y into a list position; for example, with minSection -4 and y = -10,
            // (-10 >> 4) = -1 gives index 3.
            int listIndex = (y >> 4) - minSection;
            // Positions outside the copied height window read as AIR, as do sections that were
            // never copied.
            return listIndex < 0 || listIndex >= chunk.length || chunk[listIndex] == null
                    ? AIR : chunk[listIndex].m_63087_(x & 15, y & 15, z & 15);
        }
    }

    /**
     * Runs on the caller's thread. It reads chunk data here so that compute only touches the Snap
     * and the surface array.
     */
    private static void build(ServerLevel level, Entry entry, long now, PerfTable table) {
        long started = System.nanoTime();
        int radius = table.flowRadiusBlocks;
        int minX = entry.tx - radius;
        int minZ = entry.tz - radius;
        // A square of side 2r + 1 centred on the target; for example, r = 32 and tx = 100 give
        // minX 68 and size 65, covering 68 to 132.
        int size = 2 * radius + 1;
        int cx0 = minX >> 4;
        int cz0 = minZ >> 4;
        // Chunk range covering that square: 68 >> 4 = 4 to 132 >> 4 = 8, so the snapshot is 5
        // chunks wide.
        int cx1 = (minX + size - 1) >> 4;
        int cz1 = (minZ + size - 1) >> 4;
        Snap snap = new Snap(cx0, cz0, cx1 - cx0 + 1, cz1 - cz0 + 1, level.m_151560_());
        int[] surface = new int[size * size];
        // Columns that receive no height keep MIN_VALUE, and compute skips them.
        Arrays.fill(surface, Integer.MIN_VALUE);
        for (int cz = cz0; cz <= cz1; cz++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);  // 読み込み済みだけ(未読込は穴のまま)
                if (chunk == null) continue;
                // These bounds span all 16×16 columns of the chunk, including those outside the
                // square, and only limit which sections are copied.
                int topY = Integer.MIN_VALUE;
                int lowY = Integer.MAX_VALUE;
                for (int ix = 0; ix < 16; ix++) {
                    for (int iz = 0; iz < 16; iz++) {
                        // 地表の一つ上(葉は数えない)
                        int floor = chunk.m_5885_(
                                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                ix, iz) + 1;
                        topY = Math.max(topY, floor);
                        lowY = Math.min(lowY, floor);
                        int sx = (cx << 4) + ix - minX;
                        int sz = (cz << 4) + iz - minZ;
                        // Only columns inside the square are recorded.
                        if (sx >= 0 && sz >= 0 && sx < size && sz < size) {
                            surface[sz * size + sx] = floor;
                        }
                    }
                }
                net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.m_7103_();
                @SuppressWarnings("unchecked")
                net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState>[] copy
                        = new net.minecraft.world.level.chunk.PalettedContainer[sections.length];
                // 最も低い地表から探す深さの下まで、最も高い地表の少し上までのセクションを写す
                int first = Math.max(0, ((lowY - 64 - 1) >> 4) - snap.minSection);
                int last = Math.min(sections.length - 1, ((topY + 2) >> 4) - snap.minSection);
                for (int s = first; s <= last; s++) {
                    // Sections skipped here stay null in copy and read as AIR in Snap.get.
                    if (sections[s] != null && !sections[s].m_188008_()) {
                        copy[s] = sections[s].m_63019_().m_199931_();
                    }
                }
                snap.sections[(cz - cz0) * snap.cw + (cx - cx0)] = copy;
            }
        }
        // Measures only the snapshot step; the compute time is counted separately.
        captureNanos += System.nanoTime() - started;
        // Set before the task starts, so a repeat request for this entry does not start a second
        // build.
        entry.building = true;
        entry.buildStartedAt = now;
        // Read here and passed in, so that compute does not touch the level.
        int minBuildY = level.m_141937_();
        TASK.start(level.m_7654_(),
                () -> compute(snap, surface, minX, minZ, size, minBuildY, now, entry.tx, entry.tz),
                field -> {
                    entry.field = field;
                    entry.building = false;
                    builds++;
                });
    }

    /** スナップショット読み = 背景班で安全 */
    static Field compute(Snap snap, int[] surface, int minX, int minZ, int size, int minBuildY,
            long builtAt, int targetX, int targetZ) {
        long started = System.nanoTime();
        // Starts with every slot set to NO_FLOOR and every distance set to INF.
        Field field = new Field(minX, minZ, size, builtAt, targetX, targetZ);
        // 列ごとに地表から下へ、立てる床(溶岩でない固い土台、または水面)を上から 3 つまで拾う。
        // 固いブロックが SOLID_STOP 続いたら止める
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int column = dz * size + dx;
                int top = surface[column];
                if (top == Integer.MIN_VALUE) continue;
                int x = minX + dx;
                int z = minZ + dz;
                var chunk = snap.chunk(x, z);
                // Without a snapshot for the chunk, the column stays empty.
                if (chunk == null) continue;
                int slot = 0;
                int solidRun = 0;
                // block is the cell a body would stand in and above is its headroom; below is the
                // support, read inside the loop. The three shift down one block per iteration.
                var block = snap.get(chunk, x, top, z);
                var above = snap.get(chunk, x, top + 1, z);
                // The scan stops after MAX_SCAN blocks, at minBuildY, or once all three slots are
                // filled.
                for (int y = top; y > top - MAX_SCAN && y > minBuildY && slot < MAX_FLOORS; y--) {
                    var below = snap.get(chunk, x, y - 1, z);
                    // True when the standing cell itself does not hold the f_13131_ fluid, which
                    // means a body stands on top of that fluid rather than inside it.
                    boolean airMid = !block.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
                    // Both the standing cell and the cell above must be passable, giving two
                    // blocks of room.
                    if (passable(block) && passable(above)) {
                        // A support counts when it passes the same solid test that passable
                        // negates and holds no f_13132_ fluid.
                        boolean steppable = below.m_280555_() && !below.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_);
                        boolean stand = below.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_);
                        // For example, with top = 70 over ground at 69, the cells at 70 and 71 are
                        // passable and 69 is solid, so y = 70 goes into slot 0.
                        if (steppable || (stand && airMid)) {
                            field.floorY[column * MAX_FLOORS + slot] = (short) y;
                            // The water flag is set only for a fluid support that is not also
                            // solid.
                            field.water[column * MAX_FLOORS + slot] = stand && !below.m_280555_();
                            slot++;
                        }
                    }
                    // The run resets on any non-solid support, so a thin roof over a cave does not
                    // end the scan.
                    solidRun = below.m_280555_() ? solidRun + 1 : 0;
                    if (solidRun >= SOLID_STOP) break;
                    above = block;
                    block = below;
                }
            }
        }
        // 広い体が乗れる層: 右・下・右下の列にも ±1 の床がある(端の列と行は乗れない)
        for (int dz = 0; dz + 1 < size; dz++) {
            for (int dx = 0; dx + 1 < size; dx++) {
                int column = dz * size + dx;
                for (int slot = 0; slot < MAX_FLOORS; slot++) {
                    int node = column * MAX_FLOORS + slot;
                    if (field.floorY[node] == NO_FLOOR) break;
                    short y = field.floorY[node];
                    // A node counts as wide when the right, lower and lower-right columns each
                    // hold a floor within ±1 of its height.
                    field.wide[node] = field.hasFloorNear(column + 1, y)
                            && field.hasFloorNear(column + size, y)
                            && field.hasFloorNear(column + size + 1, y);
                }
            }
        }
        // ふつうの体の地図
        dijkstra(field, targetX, targetZ, field.dist, false);
        // 広い体の地図
        dijkstra(field, targetX, targetZ, field.distWide, true);
        computeNanos += System.nanoTime() - started;
        return field;
    }

    /** 体が通れるマスか(固くなく、溶岩でない) */
    static boolean passable(net.minecraft.world.level.block.state.BlockState state) {
        // Used both for the standing cell and for its headroom in compute.
        return !state.m_280555_() && !state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_);
    }

    private static void dijkstra(Field field, int targetX, int targetZ, int[] dist, boolean wideOnly) {
        int size = field.size;
        // The distance sits in the high 32 bits and is never negative, so ordering by long sorts
        // by distance first. The array doubles its capacity whenever it fills.
        LongHeap heap = new LongHeap(4096);   // (距離<<32 | ノード)。始点は目標の 3×3 の各層
        for (int dz = -GOAL_RADIUS; dz <= GOAL_RADIUS; dz++) {
            for (int dx = -GOAL_RADIUS; dx <= GOAL_RADIUS; dx++) {
                int column = field.column(targetX + dx, targetZ + dz);
                if (column < 0) continue;
                for (int slot = 0; slot < MAX_FLOORS; slot++) {
                    int node = column * MAX_FLOORS + slot;
                    if (field.floorY[node] == NO_FLOOR) break;
                    if (wideOnly && !field.wide[node]) continue;
                    // The node is pushed on its own, which packs to distance 0 in the high half;
                    // for example, node 37 becomes the long 37.
                    dist[node] = 0;
                    heap.push(node);
                }
            }
        }
        while (!heap.isEmpty()) {
            long packed = heap.pop();
            int node = (int) packed;
            int d = (int) (packed >>> 32);
            // A node can be pushed several times, so only the entry that matches its current best
            // distance is expanded.
            if (d != dist[node]) continue;    // 古いヒープ要素
            int cell = node / MAX_FLOORS;
            int x = cell % size;
            int z = cell / size;
            // The factor comes from the popped node; because the search runs outward from the
            // goal, that is the node a mob walking this edge steps onto.
            int factor = field.water[node] ? WATER_FACTOR : 1;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int nx = x + dx;
                    int nz = z + dz;
                    if (nx < 0 || nz < 0 || nx >= size || nz >= size) continue;
                    int ncell = nz * size + nx;
                    boolean diagonal = dx != 0 && dz != 0;
                    for (int slot = 0; slot < MAX_FLOORS; slot++) {
                        int neighbor = ncell * MAX_FLOORS + slot;
                        if (field.floorY[neighbor] == NO_FLOOR) break;
                        // The search runs backward, so a mob moves from neighbor to node; rise is
                        // its climb. For example, node 65 and neighbor 64 give 1, which is
                        // allowed, while node 60 and neighbor 64 give -4, which is rejected. This
                        // matches the limits in stepTo.
                        int rise = field.floorY[node] - field.floorY[neighbor];  // 1 まで上り、3 まで落ち
                        if (rise > 1 || rise < -3) continue;
                        if (wideOnly && !field.wide[neighbor]) continue;  // 広い体の道は広い体の土台だけ
                        // The diagonal needs floors within ±1 of the neighbour's height in both
                        // side columns, at (x, nz) and at (nx, z).
                        if (diagonal && (!field.hasFloorNear(nz * size + x, field.floorY[neighbor])
                                || !field.hasFloorNear(z * size + nx, field.floorY[neighbor]))) continue;
                        // For example, a straight step costs 10 on land and a diagonal step from a
                        // water node costs 42.
                        int step = (diagonal ? DIAGONAL : STRAIGHT) * factor;
                        int next = d + step;
                        // Only improvements are pushed, and with non-negative costs each node's
                        // distance is final once its matching entry is popped.
                        if (next < dist[neighbor]) {
                            dist[neighbor] = next;
                            heap.push(((long) next << 32) | neighbor);
                        }
                    }
                }
            }
        }
    }

    /**
     * A binary min-heap stored in a, holding n elements.
     */
    private static final class LongHeap {
        private long[] a;
        private int n;

        LongHeap(int capacity) {
            this.a = new long[capacity];
        }

        boolean isEmpty() {
            return n == 0;
        }

        void push(long value) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            int i = n++;
            // Sifts up, moving each larger parent down until the new value's place is found.
            while (i > 0) {
                int parent = (i - 1) >>> 1;
                if (a[parent] <= value) break;
                a[i] = a[parent];
                i = parent;
            }
            a[i] = value;
        }

        /**
         * There is no empty check; dijkstra calls pop only after isEmpty returns false.
         */
        long pop() {
            long top = a[0];
            // Removes the last element and sifts it down from the root, taking the smaller child
            // at each level.
            long last = a[--n];
            int i = 0;
            while (true) {
                int child = 2 * i + 1;
                if (child >= n) break;
                if (child + 1 < n && a[child + 1] < a[child]) child++;
                if (a[child] >= last) break;
                a[i] = a[child];
                i = child;
            }
            a[i] = last;
            return top;
        }
    }

    // ------- 使う(距離を下る。詰んだらしばらく退く) -------

    /**
     * 地図を下る体ごとの舵(1 体 1 つ)。詰まったら flowFallbackTicks のあいだ
     * 地図を使わず、呼び元の歩きに任せる。
     */
    public static final class Steer {
        /**
         * active means the stuck watch is running; steering means this object last set a move
         * target. The two are separate so that pause can stop one and keep the other.
         */
        private boolean active;
        private boolean steering;
        private double lastX;
        private double lastZ;
        private long lastCheck;
        private long fallbackUntil;
        private double goalX;
        private double goalY;
        private double goalZ;
        private double goalSpeed;

        /**
         * 地点 (x, z) を目標にした地図を下る。blocker があれば、その体より margin を
         * 越えて遠くにいるときだけ下る。動かしたら true。
         */
        public boolean steer(net.minecraft.world.entity.PathfinderMob mob, double x, double z,
                double speed, int margin, @Nullable net.minecraft.world.entity.Mob blocker) {
            if (!enabled() || !(mob.m_9236_() instanceof ServerLevel level)) return false;
            // ArboraEntity は地図を使わない
            if (mob instanceof com.veltera.overgrownvegetation.entity.ArboraEntity) return false;
            long now = level.m_46467_();
            // During a fallback, no map is requested at all, so the entry's lastUsed is not
            // refreshed.
            if (now < fallbackUntil) return false;
            return steerOn(request(level, x, z), mob, level, now, speed, margin, blocker);
        }

        /** プレイヤーを目標にした地図を下る版 */
        public boolean steerTo(net.minecraft.world.entity.PathfinderMob mob,
                net.minecraft.world.entity.player.Player player, double speed) {
            if (!enabled() || !(mob.m_9236_() instanceof ServerLevel level)) return false;
            if (mob instanceof com.veltera.overgrownvegetation.entity.ArboraEntity) return false;
            long now = level.m_46467_();
            if (now < fallbackUntil) return false;
            // A margin of 0 with no blocker skips the blocker check entirely.
            return steerOn(requestFor(level, player), mob, level, now, speed, 0, null);
        }

        private boolean steerOn(@Nullable Field field, net.minecraft.world.entity.PathfinderMob mob,
                ServerLevel level, long now, double speed, int margin,
                @Nullable net.minecraft.world.entity.Mob blocker) {
            // Clearing active here means the stuck watch starts over from a fresh sample once maps
            // arrive.
            if (field == null) {
                misses++;
                steering = false;
                active = false;
                return false;
            }
            int[] distField = field.distFor(mob);
            int node = field.nodeAt(mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
            // The mob is off the map, in an unreachable spot, or already at distance 0 inside the
            // goal's 3×3 block.
            if (node < 0 || distField[node] == INF || distField[node] == 0) {
                misses++;
                steering = false;
                active = false;
                return false;
            }
            if (blocker != null) {
                int blockerDist = field.distAt(blocker.m_20185_(), blocker.m_20186_(),
                        blocker.m_20189_(), distField);
                // The mob steers only when it is strictly more than margin farther than the
                // blocker; for example, with the mob at 121, the blocker at 100 and a margin of 20
                // it steers, but at 120 it does not. A blocker that is off the map also stops
                // steering.
                if (blockerDist == INF || distField[node] <= blockerDist + margin) {
                    steering = false;
                    active = false;
                    return false;
                }
            }
            Vec3 next = field.next(node, DesignData.perf().flowLookaheadCells, distField);
            if (next == null) {
                misses++;
                steering = false;
                active = false;
                return false;
            }
            PerfTable table = DesignData.perf();
            // The first steer after a reset samples the starting position, and each later check
            // happens once flowStuckTicks have passed.
            if (!active) {
                active = true;
                lastX = mob.m_20185_();
                lastZ = mob.m_20189_();
                lastCheck = now;
            } else if (now - lastCheck >= table.flowStuckTicks) {
                double dx = mob.m_20185_() - lastX;
                double dz = mob.m_20189_() - lastZ;
                // Less than one block of horizontal movement in that window triggers a fallback;
                // for example, with now = 1000 and flowFallbackTicks = 100, steer returns false
                // until tick 1100.
                if (dx * dx + dz * dz < 1.0) {
                    fallbackUntil = now + table.flowFallbackTicks;
                    steering = false;
                    active = false;
                    stuckFallbacks++;
                    return false;              // 詰んだ — 呼び元の歩きに任せる
                }
                lastX = mob.m_20185_();
                lastZ = mob.m_20189_();
                lastCheck = now;
            }
            if (!mob.m_21573_().m_26571_()) mob.m_21573_().m_26573_();
            double targetX = next.f_82479_;
            double targetZ = next.f_82481_;
            double spread = table.flowLaneSpreadBlocks;
            if (spread > 0) {
                // 体ごとに決まった量だけ進む向きの横へずらし、列が一本に重ならないようにする
                double toX = targetX - mob.m_20185_();
                double toZ = targetZ - mob.m_20189_();
                double length = Math.sqrt(toX * toX + toZ * toZ);
                // This skips the side shift when the target is almost on the mob, which would
                // otherwise divide by a length near 0.
                if (length > 1.0e-3) {
                    // Gives each mob id a fixed offset: >>> 8 makes the value non-negative, % 1000
                    // yields 0 to 999, and the result maps to roughly ±spread. For example, with
                    // spread 1, a value of 750 gives (0.75 - 0.5) × 2 = 0.5 block.
                    double side = (((mob.m_19879_() * -1640531535) >>> 8) % 1000 / 1000.0 - 0.5) * 2 * spread;
                    // (-toZ, toX) is perpendicular to the heading, so a mob heading +x is shifted
                    // along +z by side.
                    targetX += -toZ / length * side;
                    targetZ += toX / length * side;
                }
            }
            goalX = targetX;
            goalY = next.f_82480_;
            goalZ = targetZ;
            goalSpeed = speed;
            // The goal is stored so that reapply can set the same target again.
            mob.m_21566_().m_6849_(goalX, goalY, goalZ, goalSpeed);
            steering = true;
            steers++;
            return true;
        }

        /**
         * Reports steering rather than the stuck watch.
         */
        public boolean active() {
            return steering;
        }

        /** 舵を取っていれば、覚えた目標と速さを掛け直す */
        public void reapply(net.minecraft.world.entity.Mob mob) {
            if (steering) mob.m_21566_().m_6849_(goalX, goalY, goalZ, goalSpeed);
        }

        /**
         * Clearing active makes the next steer take a fresh position sample before any stuck
         * check.
         */
        public void reset() {
            steering = false;
            active = false;
        }

        /** 舵だけ止める(詰まりの見張りは続ける) */
        public void pause() {
            // Because active stays set, the old sample is kept; if the mob has barely moved by the
            // next check, steerOn falls back.
            steering = false;
        }
    }

    public static String describe() {
        // Averages are per completed build, and when builds is 0 the average is shown as 0 instead
        // of dividing by zero.
        return String.format(java.util.Locale.ROOT,
                "流れの地図: %s・地図 %d 枚・作った %d 回(写し 平均 %.2f ms・計算 平均 %.1f ms)"
                        + "・舵 %d・詰まって戻した %d・使えなかった %d",
                enabled() ? "入" : "切", ENTRIES.size(), builds,
                builds == 0 ? 0 : captureNanos / 1.0e6 / builds,
                builds == 0 ? 0 : computeNanos / 1.0e6 / builds,
                steers, stuckFallbacks, misses);
    }

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clears both entry maps and the sweep clock and closes any open trail file; TASK is not
        // touched.
        ENTRIES.clear();
        PLAYERS.clear();
        lastSweep = 0;
        if (trailOut != null) {
            trailOut.close();
            trailOut = null;
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
        // The requires check on perf covers every subcommand below it.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf")
                        .requires(stack -> stack.m_6761_(2))
                        .then(Commands.m_82127_("flow")
                                .executes(context -> show(context.getSource()))
                                .then(Commands.m_82127_("probe")
                                        .executes(context -> probe(context.getSource())))
                                .then(Commands.m_82127_("clear").executes(context -> {
                                    int count = 0;
                                    // Acts on every Mob in a box grown from the source position by
                                    // 256, 384 and 256, and reports how many there were.
                                    for (net.minecraft.world.entity.Mob mob :
                                            context.getSource().m_81372_().m_45976_(
                                                    net.minecraft.world.entity.Mob.class,
                                                    new net.minecraft.world.phys.AABB(
                                                            context.getSource().m_81371_(),
                                                            context.getSource().m_81371_())
                                                            .m_82377_(256, 384, 256))) {
                                        mob.m_146870_();
                                        count++;
                                    }
                                    int finalCount = count;
                                    context.getSource().m_288197_(() -> Component.m_237113_(
                                            "流れの地図の比べ: " + finalCount + " 体を消した"), false);
                                    return count;
                                }))
                                .then(Commands.m_82127_("trail")
                                        .then(Commands.m_82129_("label", com.mojang.brigadier.arguments.StringArgumentType.word())
                                                .executes(context -> trail(context.getSource(),
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(context, "label")))))
                                .then(Commands.m_82127_("on")
                                        .executes(context -> set(context.getSource(), true)))
                                .then(Commands.m_82127_("off")
                                        .executes(context -> set(context.getSource(), false))))));
    }

    /**
     * 近くの行軍中の体を 5 体まで、位置・移動の目標・床と距離・次の目標・
     * 動いている行動を話す。
     */
    private static int probe(CommandSourceStack source) {
        // Lists at most five mobs that pass PlantMarch::active within the box grown by 160 around
        // the source.
        ServerLevel level = source.m_81372_();
        int count = 0;
        java.util.List<net.minecraft.world.entity.Mob> mobs = level.m_6443_(
                net.minecraft.world.entity.Mob.class,
                new net.minecraft.world.phys.AABB(source.m_81371_(), source.m_81371_()).m_82400_(160),
                com.veltera.overgrownvegetation.spawn.PlantMarch::active);
        for (net.minecraft.world.entity.Mob mob : mobs) {
            if (count++ >= 5) break;
            Vec3 bound = com.veltera.overgrownvegetation.spawn.PlantMarch.target(mob);
            Field field = null;
            // Only ENTRIES are searched, not player maps; when several entries match, the last one
            // wins.
            for (Entry entry : ENTRIES.values()) {
                if (entry.field != null && Math.abs(entry.tx - bound.f_82479_) < 4
                        && Math.abs(entry.tz - bound.f_82481_) < 4) field = entry.field;
            }
            StringBuilder line = new StringBuilder(String.format(java.util.Locale.ROOT,
                    "%s (%.1f %.1f %.1f) 舵 %s 目標 (%.1f %.1f %.1f) ナビ %s 速さ %.3f",
                    mob.m_6095_().m_147048_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    mob.m_21566_().m_24995_(), mob.m_21566_().m_25000_(), mob.m_21566_().m_25001_(),
                    mob.m_21566_().m_25002_(), mob.m_21573_().m_26571_() ? "なし" : "あり",
                    mob.m_20184_().m_165924_()));
            if (field != null) {
                int column = field.column(net.minecraft.util.Mth.m_14107_(mob.m_20185_()),
                        net.minecraft.util.Mth.m_14107_(mob.m_20189_()));
                line.append(" 床");
                // Prints each floor of the mob's column as height/distance on the map matching the
                // mob's width.
                if (column >= 0) for (int slot = 0; slot < MAX_FLOORS; slot++) {
                    if (field.floorY[column * MAX_FLOORS + slot] == NO_FLOOR) break;
                    line.append(' ').append(field.floorY[column * MAX_FLOORS + slot])
                            .append('/').append(field.distFor(mob)[column * MAX_FLOORS + slot]);
                }
                int node = field.nodeAt(mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
                Vec3 next = node < 0 ? null : field.next(node, DesignData.perf().flowLookaheadCells,
                        field.distFor(mob));
                line.append(" 次 ").append(next == null ? "-"
                        : String.format(java.util.Locale.ROOT, "(%.1f %.1f %.1f)", next.f_82479_, next.f_82480_, next.f_82481_));
            }
            line.append(" 行動");
            // Adds the class names of the goals that pass the WrappedGoal filter.
            mob.f_21345_.m_148105_().stream().filter(
                    net.minecraft.world.entity.ai.goal.WrappedGoal::m_7620_)
                    .forEach(s -> line.append(' ').append(s.m_26015_().getClass().getSimpleName()));
            String text = line.toString();
            source.m_288197_(() -> Component.m_237113_(text), false);
        }
        return count;
    }

    /** label の名で flowtest タグの体の足跡を TSV に書き始め、地図も 1 枚書き出す("stop" で止める) */
    private static int trail(CommandSourceStack source, String label) {
        // An open trail is always closed first, so a new label replaces it and "stop" only closes.
        if (trailOut != null) {
            trailOut.close();
            trailOut = null;
        }
        if (label.equals("stop")) {
            source.m_288197_(() -> Component.m_237113_("足跡: 止めた"), false);
            return 1;
        }
        try {
            java.nio.file.Path dir = source.m_81377_().m_6237_().toPath()
                    .resolve("overgrown_vegetation").resolve("perf");
            java.nio.file.Files.createDirectories(dir);
            trailOut = new java.io.PrintWriter(java.nio.file.Files.newBufferedWriter(
                    dir.resolve("flow-trail-" + label + ".tsv")));
            trailOut.println("tick\tid\tx\ty\tz\tflow");
            // 最初に見つかった地図を 1 枚だけ書く(各列の一番上の床と距離)
            for (Entry entry : ENTRIES.values()) {
                if (entry.field == null) continue;
                Field field = entry.field;
                java.io.PrintWriter map = new java.io.PrintWriter(java.nio.file.Files.newBufferedWriter(
                        dir.resolve("flow-field-" + label + ".tsv")));
                map.println("minX\t" + field.minX + "\tminZ\t" + field.minZ + "\tsize\t" + field.size
                        + "\ttx\t" + field.targetX + "\ttz\t" + field.targetZ);
                for (int node = 0; node < field.size * field.size; node++) {
                    // node counts cells here, and column is the index of slot 0 for that cell.
                    int column = node * MAX_FLOORS;
                    map.print(field.floorY[column] == NO_FLOOR ? "x"
                            : field.floorY[column] + "," + (field.dist[column] == INF ? -1 : field.dist[column]));
                    // A newline follows the last cell of each row; every other cell is followed by
                    // a space.
                    map.print(node % field.size == field.size - 1 ? '\n' : ' ');
                }
                map.close();
                break;
            }
        } catch (java.io.IOException error) {
            source.m_81352_(Component.m_237113_("足跡: 書けない " + error));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("足跡: 書き始めた " + label), false);
        return 1;
    }

    @SubscribeEvent
    public static void onServerTick(com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent.Post event) {
        if (trailOut == null) return;
        // A row is written every tenth server tick, and only while a trail file is open.
        if (++trailTicks % 10 != 0) return;
        ServerLevel level = event.getServer().m_129783_();
        long tick = level.m_46467_();
        for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
            if (entity instanceof net.minecraft.world.entity.Mob mob
                    && mob.m_19880_().contains("flowtest")) {
                trailOut.printf(java.util.Locale.ROOT, "%d\t%d\t%.1f\t%.1f\t%.1f\t%d%n",
                        tick, mob.m_19879_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        mob.m_21573_().m_26571_() ? 1 : 0);
            }
        }
    }

    private static int set(CommandSourceStack source, boolean on) {
        // Writes the config value and then shows the status line; steering picks the change up on
        // its next call through enabled().
        OvergrownVegetationConfig.COMMON.flowFieldEnabled.set(on);
        return show(source);
    }

    private static int show(CommandSourceStack source) {
        // Adds counters kept by CrawlerPack and FlowChaseGoal to the summary from describe.
        String line = describe()
                + "・後続が地図を下った " + com.veltera.overgrownvegetation.entity.crawler.CrawlerPack.flowSteers
                + "・追跡の寄り 始めた " + FlowChaseGoal.starts
                + "・退いた " + FlowChaseGoal.gaveUp;
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }
}
