/*
 * Advances each open fissure's underground ledger of chunk cells by game time, whether or not
 * those chunks are loaded, and turns the ledger into blocks only where chunks are loaded. update
 * picks the earliest of three events, one at a time: a spread into a known cave chunk, the next
 * rock chunk a borer digs, or the creation of a new borer. It keeps going until the per-call add
 * limit, the cell cap or the current time stops it. measureTick and markRoute record which chunks
 * are caves or mouths, and the spread follows those records. applyTick, formBorers and
 * witherBorers then corrupt cave walls column by column, seat borer cores and wither stopped
 * borers' blocks, marking the shared FissureData changed when they alter it.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 亀裂の地下の台帳。読み込まれていなくても時刻で進む：
 * <ul>
 * <li>巣の遅れ（nest.rootDelayDays）の後、亀裂のチャンクから、知っている洞窟（種別 2）と口（3）のチャンクへ
 * caveChunkTicks ごとに 1 チャンクずつ広がる。過繁茂のチャンクには入らない。</li>
 * <li>洞窟が閉じた（広がる先が無い）まま borerDelayTicks たつと、いちばん遅く届いたマスに送り込む器官ができ、
 * 岩のチャンクを rockChunkTicks ごとに亀裂から遠ざかる向きへ掘る。次の洞窟に着いたら役目を終え、
 * そこからまた洞窟づたいに広がる。器官は maxBorers まで。</li>
 * <li>口のチャンクに届いたら、そこが出口になり、あふれ始める。</li>
 * </ul>
 * 読み込まれたチャンクでは、届いてからの時間に応じて洞窟の壁を fillTicks かけて 256 列ぶん汚染し
 * （地表から surfaceKeep は残す）、器官の芯と根を据える。
 */
public final class FissureLedger {
    /**
     * The four edge neighbours of a chunk; spreading and digging never move diagonally.
     */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Block update flags used when writing withered states.
     */
    private static final int FLAGS = 3;

    private FissureLedger() {
    }

    /**
     * Chunk key of the fissure's first cell, taken from the floor position if set, else from x and
     * z, shifted by four into chunk coordinates; block 37,-5 falls in chunk 2,-1.
     */
    private static long startKey(FissureData.Fissure f) {
        int bx = f.floor != null ? f.floor.m_123341_() : f.x;
        int bz = f.floor != null ? f.floor.m_123343_() : f.z;
        return ChunkPos.m_45589_(bx >> 4, bz >> 4);
    }

    /**
     * Only cave and mouth kinds are open ground for spreading; a borer treats every other kind as
     * rock.
     */
    private static boolean caveKind(byte kind) {
        return kind == FissureData.K_CAVE || kind == FissureData.K_MOUTH;
    }

    /**
     * 台帳を now まで進める。届いたマスの数を返す。
     */
    public static int update(ServerLevel level, FissureData data, FissureData.Fissure f, long now) {
        FissureTable t = DesignData.fissure();
        FissureTable.Ledger lt = t.ledger;
        // A fissure that is not open does no spreading; its living borers are switched off so
        // witherBorers treats them as stopped, and changed is raised only if one actually flipped.
        if (f.state != FissureData.State.OPEN) {
            // 死んだ亀裂の器官は止まる
            boolean changed = false;
            for (FissureData.Borer b : f.borers) {
                if (b.alive) { b.alive = false; changed = true; }
            }
            if (changed) data.changed();
            return 0;
        }
        PhaseData pd = PhaseData.get(level);
        long start = startKey(f);
        int sx = ChunkPos.m_45592_(start), sz = ChunkPos.m_45602_(start);
        int added = 0;
        // The first cell waits for the nest root delay in days of 24000 ticks, so a delay of 1.5
        // from openedAt 1000 gives t0 37000. It is skipped while openedAt is negative, while now
        // is before t0, or while any ledger entry already holds the start chunk. The cell is
        // stamped with t0 rather than now, so later timings keep to the schedule even if update
        // runs late.
        if (f.cells.isEmpty()) {
            long t0 = f.openedAt + (long) (t.nest.rootDelayDays * 24000.0);
            if (f.openedAt < 0 || t0 > now || data.ledger().containsKey(start)) return 0;
            data.addCell(start, new FissureData.Cell(f.id, t0, false, -1));
            added++;
        }
        // Each pass commits one event, so time spent unloaded is replayed in time order, but at
        // most addsPerUpdate cells per call and never past maxCells; the rest waits for the next
        // call.
        while (added < lt.addsPerUpdate && f.cells.size() < lt.maxCells) {
            // 次に起きることを時刻の早い順に一つ選ぶ
            long bestAt = Long.MAX_VALUE;
            long bestKey = 0L;
            int bestKind = 0; // 1 洞窟へ・2 器官が岩へ・3 器官ができる
            int bestBorer = -1;
            // latest and latestKey track the most recently reached cell, which is where a new
            // borer would be created.
            long latest = Long.MIN_VALUE;
            long latestKey = start;
            // open stays false when no cell has a free cave neighbour, which is the closed-cave
            // condition for a borer.
            boolean open = false;
            for (long key : f.cells) {
                FissureData.Cell c = data.ledger().get(key);
                if (c == null) continue;
                if (c.reachedAt > latest) { latest = c.reachedAt; latestKey = key; }
                int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
                for (int[] s : SIDES) {
                    int nx = cx + s[0], nz = cz + s[1];
                    long n = ChunkPos.m_45589_(nx, nz);
                    // A neighbour qualifies only if no ledger entry holds it, it is known as cave
                    // or mouth, it is not overgrown, and it lies within maxRadiusChunks of the
                    // start.
                    if (data.ledger().containsKey(n) || !caveKind(data.known(n))) continue;
                    if (pd.isOvergrownKey(n) || !within(sx, sz, nx, nz, lt.maxRadiusChunks)) continue;
                    open = true;
                    // Spread time counts from when the parent was reached: a cell reached at 5000
                    // with caveChunkTicks 1200 offers its neighbours at 6200. The new cell
                    // inherits the parent's borer index, and on equal times the first candidate
                    // found is kept.
                    long at = c.reachedAt + lt.caveChunkTicks;
                    if (at < bestAt) { bestAt = at; bestKey = n; bestKind = 1; bestBorer = c.borer; }
                }
            }
            // 役目を終えていない器官（掘っているか、止められたもの）がある間は次の器官を作らない
            boolean digging = false;
            // Any borer not yet done blocks creation of another, even one that is no longer
            // digging.
            for (int i = 0; i < f.borers.size(); i++) {
                FissureData.Borer b = f.borers.get(i);
                if (!b.done) digging = true;
                if (!b.digging()) continue;
                long n = nextRock(data, pd, b, sx, sz, lt.maxRadiusChunks);
                if (n == Long.MIN_VALUE) continue;
                FissureData.Cell tip = data.ledger().get(b.tip);
                // A borer's first rock chunk is timed from its creation and later ones from when
                // its current tip was reached.
                long from = b.tip == b.chunk || tip == null ? b.createdAt : tip.reachedAt;
                long at = from + lt.rockChunkTicks;
                if (at < bestAt) { bestAt = at; bestKey = n; bestKind = 2; bestBorer = i; }
            }
            // A new borer needs a closed cave, no unfinished borer, room under maxBorers and at
            // least one reached cell; it appears borerDelayTicks after the latest reach.
            if (!open && !digging && f.borers.size() < lt.maxBorers && latest != Long.MIN_VALUE) {
                long at = latest + lt.borerDelayTicks;
                if (at < bestAt) { bestAt = at; bestKey = latestKey; bestKind = 3; }
            }
            // Stop when nothing is possible or the earliest event lies after now; it is picked
            // again on a later call.
            if (bestKind == 0 || bestAt > now) break;
            switch (bestKind) {
                case 1 -> {
                    data.addCell(bestKey, new FissureData.Cell(f.id, bestAt, false, bestBorer));
                    added++;
                    // The first mouth reached becomes the outlet; mouthAt is set only if
                    // reachedMouth does not already report a mouth.
                    if (data.known(bestKey) == FissureData.K_MOUTH && f.outletMouth == null) {
                        BlockPos mouth = data.mouthOf(bestKey);
                        if (mouth != null) {
                            f.outletMouth = mouth;
                            if (!f.reachedMouth()) f.mouthAt = bestAt;
                        }
                    }
                }
                case 2 -> {
                    FissureData.Borer b = f.borers.get(bestBorer);
                    // Rock cells are created with the third argument true, unlike cave cells, and
                    // carry the digging borer's index.
                    data.addCell(bestKey, new FissureData.Cell(f.id, bestAt, true, bestBorer));
                    b.tip = bestKey;
                    added++;
                    // 次の洞窟に面したら役目を終える（そこからは洞窟づたいに広がる）
                    int cx = ChunkPos.m_45592_(bestKey), cz = ChunkPos.m_45602_(bestKey);
                    // Once the new tip borders a free, non-overgrown cave or mouth chunk, the
                    // borer is done; ordinary spreading then enters that chunk, and a later borer
                    // becomes possible.
                    for (int[] s : SIDES) {
                        long n = ChunkPos.m_45589_(cx + s[0], cz + s[1]);
                        if (!data.ledger().containsKey(n) && caveKind(data.known(n)) && !pd.isOvergrownKey(n)) {
                            b.done = true;
                            break;
                        }
                    }
                }
                default -> {
                    // Creating a borer adds no cell, so it does not count toward addsPerUpdate;
                    // the cell it starts in is tagged with the new index.
                    FissureData.Borer b = new FissureData.Borer(bestKey, bestAt);
                    f.borers.add(b);
                    FissureData.Cell c = data.ledger().get(bestKey);
                    if (c != null) c.borer = f.borers.size() - 1;
                }
            }
            data.changed();
        }
        return added;
    }

    /**
     * The larger of the x and z distances must stay within radius, so the limit is a square: from
     * 0,0 with radius 3, chunk 3,-3 passes and 4,0 does not.
     */
    private static boolean within(int sx, int sz, int x, int z, int radius) {
        return Math.max(Math.abs(x - sx), Math.abs(z - sz)) <= radius;
    }

    /** 器官の先から掘る岩のチャンク：亀裂からいちばん遠ざかる隣（無ければ Long.MIN_VALUE）。 */
    private static long nextRock(FissureData data, PhaseData pd, FissureData.Borer b, int sx, int sz, int radius) {
        int cx = ChunkPos.m_45592_(b.tip), cz = ChunkPos.m_45602_(b.tip);
        long best = Long.MIN_VALUE;
        long bestD = Long.MIN_VALUE;
        for (int[] s : SIDES) {
            int nx = cx + s[0], nz = cz + s[1];
            long n = ChunkPos.m_45589_(nx, nz);
            if (data.ledger().containsKey(n) || caveKind(data.known(n))) continue;
            if (pd.isOvergrownKey(n) || !within(sx, sz, nx, nz, radius)) continue;
            // Squared distance from the start, held in a long; the farthest neighbour wins, and on
            // a tie the first one in SIDES order is kept.
            long d = (long) (nx - sx) * (nx - sx) + (long) (nz - sz) * (nz - sz);
            if (d > bestD) { bestD = d; best = n; }
        }
        return best;
    }

    /** 芯の無い器官に、読み込まれたチャンクの洞窟の床で芯と根を据える。据えたブロック数を返す。 */
    public static int formBorers(ServerLevel level, FissureData data, FissureData.Fissure f) {
        int placed = 0;
        FissureTable t = DesignData.fissure();
        for (FissureData.Borer b : f.borers) {
            // Only living borers without a core in a loaded chunk are formed; a chunk with no seat
            // leaves the borer waiting for a later call.
            if (!b.alive || b.core != null) continue;
            int cx = ChunkPos.m_45592_(b.chunk), cz = ChunkPos.m_45602_(b.chunk);
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk == null) continue;
            BlockPos seat = seat(level, chunk, t.ledger.surfaceKeep);
            if (seat == null) continue;
            // Seeding from the fissure seed xor the borer's chunk key gives the same axis and
            // shape randomness each time this borer is formed.
            RandomSource r = RandomSource.m_216335_(f.seed ^ b.chunk);
            Direction.Axis axis = r.m_188499_() ? Direction.Axis.X : Direction.Axis.Z;
            FissureLook.NestShape shape = FissureLook.rootStockFits(level, seat) ? FissureLook.BORER : FissureLook.BORER_SMALL;
            List<FissureLook.Cell> cells = shape.build(seat, axis, r, t.nest);
            // The count comes from how much the borer's placed list grows, and that list is also
            // the order witherBorers later follows.
            int before = b.placed.size();
            b.core = FissureLook.placeWithCore(level, cells, b.placed);
            placed += b.placed.size() - before;
            data.changed();
        }
        return placed;
    }

    /**
     * 洞窟の床の座：床の上の空気で、上に続く空気がいちばん高い列（同じならチャンクの中央に近い列）。
     * 地表から surfaceKeep より上は使わない。
     */
    @Nullable
    private static BlockPos seat(ServerLevel level, LevelChunk chunk, int keep) {
        BlockPos best = null;
        int bestH = 0;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        int minY = level.m_141937_() + 1;
        // Columns 1 to 14 on each axis are scanned, skipping the chunk's outer ring, from
        // surfaceKeep below the world surface down to one above the world bottom.
        for (int lx = 1; lx < 15; lx++) {
            for (int lz = 1; lz < 15; lz++) {
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz) - keep;
                // run counts consecutive air above the current block; a solid block with run 0 is
                // not a floor.
                int run = 0;
                for (int y = top; y >= minY; y--) {
                    BlockState s = chunk.m_8055_(m.m_122178_(bx + lx, y, bz + lz));
                    if (s.m_60795_()) {
                        run++;
                        continue;
                    }
                    if (run > 0) {
                        // y は床、y+1 が座
                        double dx = lx - 7.5, dz = lz - 7.5;
                        double d = dx * dx + dz * dz;
                        // Taller air wins, and on equal height the column nearer the centre
                        // 7.5,7.5 wins: local 7,8 scores 0.5 and beats 1,8 at 42.5.
                        if (run > bestH || run == bestH && d < bestD) {
                            bestH = run;
                            bestD = d;
                            best = new BlockPos(bx + lx, y + 1, bz + lz);
                        }
                    }
                    run = 0;
                }
            }
        }
        return best;
    }

    /** 止まった器官（や死んだ亀裂の器官）の据えたブロックを perTick ずつ枯らす。枯らした数を返す。 */
    public static int witherBorers(ServerLevel level, FissureData data, FissureData.Fissure f, int perTick) {
        int done = 0;
        for (FissureData.Borer b : f.borers) {
            // A borer is withered when it is stopped or its fissure is not alive; its withered
            // index makes progress through placed survive between calls.
            if (b.alive && f.alive()) continue;
            while (b.withered < b.placed.size() && done < perTick) {
                BlockPos pos = BlockPos.m_122022_(b.placed.getLong(b.withered));
                // An unloaded chunk pauses this borer without advancing its index, and the loop
                // moves on to the next borer.
                if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) break;
                BlockState now = level.m_8055_(pos);
                BlockState dead = FissureLook.withered(now);
                // Only states that withering changes are rewritten, but the index advances either
                // way.
                if (dead != now) level.m_7731_(pos, dead, FLAGS);
                b.withered++;
                done++;
            }
        }
        if (done > 0) data.changed();
        return done;
    }

    /** 芯が壊れた器官を止める。 */
    public static void onBorerCoreRemoved(ServerLevel level, FissureData data, BlockPos pos) {
        // Only the first living borer whose core sits at pos, searched across all fissures, is
        // stopped.
        for (FissureData.Fissure f : data.fissures()) {
            for (FissureData.Borer b : f.borers) {
                if (b.alive && pos.equals(b.core)) {
                    b.alive = false;
                    data.changed();
                    return;
                }
            }
        }
    }

    /** 根の道が通るチャンクを洞窟として覚え、口に届く道なら最後のチャンクを口として覚える。 */
    public static void markRoute(FissureData data, @Nullable long[] route, boolean hitsMouth) {
        if (route == null || route.length == 0) return;
        long last = Long.MIN_VALUE;
        for (long packed : route) {
            BlockPos p = BlockPos.m_122022_(packed);
            long key = ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
            // Consecutive positions in one chunk are handled once; chunks already known as cave or
            // mouth keep their kind, so a mouth is never turned back into a cave.
            if (key != last && data.known(key) != FissureData.K_MOUTH && data.known(key) != FissureData.K_CAVE) {
                data.setKnown(key, FissureData.K_CAVE, null);
            }
            last = key;
        }
        // The route's last block is stored as the mouth position, overwriting any cave mark for
        // that chunk.
        if (hitsMouth) {
            BlockPos end = BlockPos.m_122022_(route[route.length - 1]);
            data.setKnown(ChunkPos.m_45589_(end.m_123341_() >> 4, end.m_123343_() >> 4), FissureData.K_MOUTH, end);
        }
    }

    /**
     * 開いた亀裂の台帳の縁にある、まだ知らない読み込まれたチャンクを measuresPerTick 個まで測る：
     * 地表から surfaceKeep より下に空気がたまっていれば洞窟、その空気が空まで抜けていれば口。
     */
    public static int measureTick(ServerLevel level, FissureData data) {
        FissureTable t = DesignData.fissure();
        // At least one chunk is measured per call even if measuresPerTick is zero or negative.
        int left = Math.max(1, t.ledger.measuresPerTick);
        int done = 0;
        // tried keeps a chunk that borders several cells from being checked twice in one call,
        // including when it turns out unloaded.
        LongOpenHashSet tried = new LongOpenHashSet();
        for (FissureData.Fissure f : data.fissures()) {
            if (f.state != FissureData.State.OPEN) continue;
            for (long key : f.cells) {
                int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
                for (int[] s : SIDES) {
                    if (done >= left) return done;
                    long n = ChunkPos.m_45589_(cx + s[0], cz + s[1]);
                    // Only neighbours whose known value is still 0 are measured.
                    if (data.known(n) != 0 || !tried.add(n)) continue;
                    LevelChunk chunk = level.m_7726_().m_7131_(cx + s[0], cz + s[1]);
                    if (chunk == null) continue;
                    measure(level, data, chunk, n, t);
                    done++;
                }
            }
        }
        return done;
    }

    private static void measure(ServerLevel level, FissureData data, LevelChunk chunk, long key, FissureTable t) {
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        int minY = level.m_141937_() + 1;
        int keep = t.ledger.surfaceKeep;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int air = 0;
        BlockPos mouth = null;
        // ground is the highest surface among the samples, so every sample column is scanned down
        // from the same height.
        int ground = minY;
        // The 16 sample columns form a 4 by 4 grid at local 2, 6, 10 and 14; i = 5 gives lx 6, lz
        // 6.
        for (int i = 0; i < 16; i++) {
            int lx = (i & 3) * 4 + 2, lz = (i >> 2) * 4 + 2;
            ground = Math.max(ground, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz));
        }
        for (int i = 0; i < 16; i++) {
            int lx = (i & 3) * 4 + 2, lz = (i >> 2) * 4 + 2;
            int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);
            // toSky stays true only while every block from ground downward has been air.
            boolean toSky = true;
            for (int y = ground; y >= minY; y--) {
                boolean open = chunk.m_8055_(m.m_122178_(bx + lx, y, bz + lz)).m_60795_();
                if (!open) {
                    toSky = false;
                    continue;
                }
                // Air counts toward the cave total only if it lies at least keep blocks below that
                // column's own surface.
                if (y <= surface - keep) air++;
                // A column that is air from ground down past ground minus keep gives the first
                // mouth, recorded at that column's surface height.
                if (y <= ground - keep) {
                    // 地下の空気が地表まで切れずに続く列が口
                    if (toSky && mouth == null) mouth = new BlockPos(bx + lx, surface, bz + lz);
                }
            }
        }
        // 16 列の見本で、洞窟らしい空気（minAir の 1/4）があれば洞窟
        boolean cave = air * 4 >= t.cave.minAir;
        // With minAir 400, the sample needs 100 air blocks to be a cave; an open column in a chunk
        // with too little air still yields none, not a mouth.
        if (cave && mouth != null) data.setKnown(key, FissureData.K_MOUTH, mouth);
        else data.setKnown(key, cave ? FissureData.K_CAVE : FissureData.K_NONE, null);
    }

    /**
     * 読み込まれた台帳のマスを、届いてからの時間に応じて 256 列まで汚染する（1 回で columnsPerTick 列、
     * applyMillis まで）。汚染した列の数を返す。
     */
    public static int applyTick(ServerLevel level, FissureData data, long now) {
        FissureTable.Ledger lt = DesignData.fissure().ledger;
        int columns = Math.max(1, lt.columnsPerTick);
        long deadline = System.nanoTime() + (long) (lt.applyMillis * 1_000_000L);
        int done = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        // Every ledger cell of every fissure is visited, stopping at columnsPerTick columns or
        // after applyMillis of wall time, whichever comes first.
        for (Long2ObjectMap.Entry<FissureData.Cell> e : data.ledger().long2ObjectEntrySet()) {
            if (done >= columns || System.nanoTime() > deadline) break;
            FissureData.Cell c = e.getValue();
            // applied counts a cell's corrupted columns, from 0 to 256.
            if (c.applied >= 256) continue;
            long age = now - c.reachedAt;
            if (age <= 0) continue;
            // Due columns grow with age: with fillTicks 2400, age 600 gives 600*256/2400+1 = 65,
            // and age 2391 onward gives all 256; fillTicks below 1 counts as 1.
            int due = (int) Math.min(256L, age * 256L / Math.max(1, lt.fillTicks) + 1);
            if (c.applied >= due) continue;
            int cx = ChunkPos.m_45592_(e.getLongKey()), cz = ChunkPos.m_45602_(e.getLongKey());
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk == null) continue;
            while (c.applied < due && done < columns) {
                // Columns go in row order, so index 17 is local x 1, z 1.
                int lx = c.applied & 15, lz = c.applied >> 4;
                corruptColumn(level, chunk, (cx << 4) + lx, (cz << 4) + lz, lx, lz, lt.surfaceKeep, m, n);
                c.applied++;
                done++;
            }
            // A cell cut short by the column limit resumes from its applied count on the next
            // call.
            data.changed();
        }
        return done;
    }

    /** 列の地下の空気に面した壁・床・天井を覆う（地表から keep ブロックは残す）。 */
    private static void corruptColumn(ServerLevel level, LevelChunk chunk, int x, int z, int lx, int lz, int keep,
                                      BlockPos.MutableBlockPos m, BlockPos.MutableBlockPos n) {
        // From one above the world bottom up to keep blocks below this column's surface, each
        // coverable solid block touching air on any side is covered.
        int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz) - keep;
        int minY = level.m_141937_() + 1;
        for (int y = minY; y <= top; y++) {
            BlockState s = chunk.m_8055_(m.m_122178_(x, y, z));
            if (s.m_60795_() || !OvergrownLayerData.canCover(s)) continue;
            boolean faces = false;
            for (Direction d : Direction.values()) {
                n.m_122190_(m).m_122173_(d);
                // Neighbours above top are ignored, so air near the surface does not make a face.
                if (n.m_123342_() > top) continue;
                // Neighbours are read through the level, so air across a chunk edge also counts.
                if (level.m_8055_(n).m_60795_()) {
                    faces = true;
                    break;
                }
            }
            // cover gets a fixed copy of the position because m is reused for the next y.
            if (faces) OvergrownLayerData.cover(level, m.m_7949_());
        }
    }
}
