/*
 * Corrupts a ball of blocks around a fixed center by sweeping outward one spherical shell at a
 * time, spending a fractional per-tick cell budget derived from the configured sweep time. Each
 * shell is built as a list of center-relative cells and reordered with a seed taken from the
 * center and radius, so a saved cursor points at the same cell after a reload. Cells in unloaded
 * chunks are skipped and their chunks recorded. When the outermost shell ends, those chunks become
 * a retry set, and the sweep waits until one of them loads. It then rewinds to the first shell
 * that can reach them and rebuilds only their columns. Progress, chunk sets and flags round-trip
 * through save and load.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/**
 * 中心から外側へ球殻ごとに範囲を侵食する処理。
 *
 * 殻のセルを tick ごとの予算分だけ処理し、未ロードだったチャンクは
 * 全殻を終えた後に再試行する。
 */
public final class RaidAreaCorruption {

    /** 未ロードだったチャンク群の再試行間隔。 */
    private static final int RETRY_CHECK_TICKS = 100;

    /** 保存された殻順の版。違えば殻内の位置を先頭へ戻す。 */
    private static final int SHELL_ORDER_VERSION = 2;

    /** 現在処理中の殻の半径。 */
    private int shell;
    /** 並べ替えた殻セル列内の処理位置。 */
    private int cursor;
    /** 再試行パスの回数。 */
    private int pass;
    /**
     * Chunks that were unloaded when one of their cells came up during the current pass; they
     * become the retry set of the next pass.
     */
    private LongOpenHashSet missedChunks = new LongOpenHashSet();
    /**
     * Chunks targeted by the current retry pass; while non-empty, buildShell keeps only columns
     * inside them; cleared when the sweep finishes.
     */
    private LongOpenHashSet retryChunks = new LongOpenHashSet();
    /**
     * Set when a pass ends with missed chunks; tick then only polls for a loaded retry chunk until
     * one appears.
     */
    private boolean awaitingLoad;
    /**
     * Once true, tick returns at once; set in advanceShell when a pass ends with nothing missed,
     * or restored by load.
     */
    private boolean finished;
    /** 侵食したセル数の累計。 */
    private int corruptedTotal;

    /**
     * Fixed from the first position tick receives and saved with the state, so later movement of
     * the passed position does not move the sweep.
     */
    @Nullable
    private BlockPos center;
    /** 中心からの相対座標で持つ現在の殻のセル列。 */
    private final LongArrayList shellCells = new LongArrayList();
    /**
     * False means shellCells must be rebuilt for shell before use; true with an empty list makes
     * ensureShell advance instead of rebuilding.
     */
    private boolean shellReady;

    /** 1 tick に処理する殻セル数の小数残り。 */
    private double budget;

    /** 現在の侵食が完全に終了しているかどうか。 */
    public boolean isFinished() {
        return finished;
    }

    /** 侵食したセル数の累計。 */
    public int getCorruptedTotal() {
        return corruptedTotal;
    }

    /**
     * While waiting it polls on a staggered interval; otherwise it adds this tick's share to the
     * fractional budget and processes that many cells from the cursor, moving on to later shells
     * in the same tick if the current one runs out. The per-tick cap is applied after the whole
     * part has been taken from budget, so cells above the cap are dropped rather than carried
     * over.
     */
    public void tick(ServerLevel level, BlockPos npcPos) {
        if (finished) return;

        if (center == null) center = npcPos.immutable();
        BlockPos center = this.center;

        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        int radius = config.raidAreaCorruptionRadius.get();

        if (awaitingLoad) {
            // Checks once every 100 ticks, phase-shifted by the center's packed position so
            // separate sweeps do not poll on the same tick.
            if (Math.floorMod(level.getGameTime() + center.asLong(), RETRY_CHECK_TICKS) != 0) return;
            if (!anyRetryChunkReady(level)) return;
            startRetryPass(center);
        }

        // Returns without spending budget when no shell is available, for example when advancing
        // just finished the sweep or started waiting.
        if (!ensureShell(level, center, radius)) return;

        // 1 殻のセル数と掃引時間から tick あたりの量を求め、設定の毎 tick セル上限で頭打ちにする。
        budget += cellsPerTick(config, radius);
        // Example: 0.4 cells per tick gives 0, 0 and then 1 cell on the third tick (budget 1.2),
        // leaving 0.2 for later.
        int cellCount = (int) budget;
        if (cellCount <= 0) return;
        budget -= cellCount;
        cellCount = Math.min(cellCount, config.raidAreaCorruptionMaxCellsPerTick.get());

        int corrupted = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Caches readiness per chunk; the section-grouped order makes consecutive cells usually
        // share a chunk, so getChunkNow runs about once per run of cells.
        long lastChunk = ChunkPos.INVALID_CHUNK_POS;
        boolean chunkReady = false;
        // The right side runs only when the current shell is used up; if it finishes or pauses the
        // sweep, the loop ends with the rest of the count unspent.
        while (cellCount > 0 && (cursor < shellCells.size() || ensureShell(level, center, radius))) {
            long localCell = shellCells.getLong(cursor++);
            cellCount--;
            pos.set(center.getX() + BlockPos.getX(localCell),
                    center.getY() + BlockPos.getY(localCell),
                    center.getZ() + BlockPos.getZ(localCell));
            int chunkX = SectionPos.blockToSectionCoord(pos.getX());
            int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
            long chunk = ChunkPos.asLong(chunkX, chunkZ);
            if (chunk != lastChunk) {
                lastChunk = chunk;
                chunkReady = level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
            }
            if (!chunkReady) {
                // 未ロードのチャンクは再試行用に控える。
                missedChunks.add(chunk);
                // The cell still uses budget and the cursor moves past it; only a retry pass
                // revisits it.
                continue;
            }
            if (CorruptionSpreader.corruptSingle(level, pos)) {
                corrupted++;
            }
        }
        if (corrupted > 0) {
            corruptedTotal += corrupted;
            CorruptionCounter.record(level, corrupted);
        }
    }

    /**
     * 設定の掃引時間（分）から 1 殻あたりに使える tick 数を求め、
     * tick あたりに処理するセル数を返す。
     */
    private double cellsPerTick(OvergrownVegetationConfig.Common config, int radius) {
        // Example: a 10-minute sweep is 12000 ticks; with radius 50 each shell gets 240 ticks, so
        // a 4800-cell shell yields 20 cells per tick. The radius and the tick count are floored at
        // 1, and the long cast keeps large minute values from overflowing.
        double ticksPerShell = Math.max(1.0,
                (double) ((long) config.raidAreaCorruptionSweepMinutes.get() * 60L * 20L) / Math.max(1, radius));
        return shellCells.size() / ticksPerShell;
    }

    /** 現在の殻が空でないことを保証し、空なら次の有効な殻へ進む。 */
    private boolean ensureShell(ServerLevel level, BlockPos center, int radius) {
        // Each round returns, rebuilds the current shell or advances one shell; the attempt limit
        // bounds how many empty shells (possible when the retry band or build height filters out
        // every cell) one call can skip.
        for (int attempts = 0; attempts <= radius * 2 + 4; attempts++) {
            if (shellReady && cursor < shellCells.size()) return true;
            // Rebuilds only for shells 1 to radius; shell 0, or one beyond a reduced radius, falls
            // through to advanceShell.
            if (!shellReady && shell >= 1 && shell <= radius) {
                // 読み込み後などで殻セルが未構築なら作り直す。
                buildShell(level, center, shell);
                shellReady = true;
                // 保存された途中位置が殻のセル数を超えないよう抑える。
                cursor = Math.min(cursor, shellCells.size());
                continue;
            }
            if (!advanceShell(level, center, radius)) return false;
        }
        return false;
    }

    /** 次の殻へ進む。全殻を終えたら、未ロードだったチャンクがあれば再試行を待つ。 */
    private boolean advanceShell(ServerLevel level, BlockPos center, int radius) {
        int next = shell + 1;
        if (next <= radius) {
            shell = next;
            cursor = 0;
            buildShell(level, center, shell);
            shellReady = true;
            return true;
        }
        // All shells are done with nothing missed: the lists are released and finished stops tick.
        if (missedChunks.isEmpty()) {
            finished = true;
            retryChunks.clear();
            shellCells.clear();
            shellReady = false;
            return false;
        }
        // 未ロードだったチャンクを次の再試行対象にし、missed を空にする。
        LongOpenHashSet swap = retryChunks;
        retryChunks = missedChunks;
        missedChunks = swap;
        missedChunks.clear();
        pass++;
        // Returning false makes tick stop here until a retry chunk loads.
        awaitingLoad = true;
        shell = 0;
        cursor = 0;
        shellCells.clear();
        shellReady = false;
        return false;
    }

    /** 再試行対象のチャンクが少なくとも1つ読み込まれているか。 */
    private boolean anyRetryChunkReady(ServerLevel level) {
        // Stops at the first loaded chunk; an empty retry set gives false.
        LongIterator iterator = retryChunks.iterator();
        while (iterator.hasNext()) {
            long chunk = iterator.nextLong();
            if (level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null) {
                return true;
            }
        }
        return false;
    }

    /** 再試行対象で中心に最も近いチャンクの一つ手前の殻へ巻き戻す。 */
    private void startRetryPass(BlockPos center) {
        awaitingLoad = false;
        int nearestShell = Integer.MAX_VALUE;
        LongIterator iterator = retryChunks.iterator();
        while (iterator.hasNext()) {
            long chunk = iterator.nextLong();
            int originX = SectionPos.sectionToBlockCoord(ChunkPos.getX(chunk));
            int originZ = SectionPos.sectionToBlockCoord(ChunkPos.getZ(chunk));
            // Gap is the distance from the center to the nearest block of the chunk's 16-wide
            // column on each axis, 0 when the center lies within that span; e.g. chunk origin x 32
            // with center x 10 gives 22.
            int gapX = Math.max(0, Math.max(originX - center.getX(), center.getX() - (originX + 15)));
            int gapZ = Math.max(0, Math.max(originZ - center.getZ(), center.getZ() - (originZ + 15)));
            long distanceSq = (long) gapX * gapX + (long) gapZ * gapZ;
            // Horizontal distance is a lower bound on 3D distance, so no shell below isqrt of it
            // contains a cell of that chunk; gaps 22 and 0 give shell 22.
            nearestShell = Math.min(nearestShell, isqrt((int) Math.min(distanceSq, Integer.MAX_VALUE)));
        }
        // Setting the shell one below and marking the empty list ready makes ensureShell advance
        // and build the nearest reachable shell next; an empty retry set restarts from shell 1.
        shell = nearestShell == Integer.MAX_VALUE ? 0 : Math.max(0, nearestShell - 1);
        cursor = 0;
        shellCells.clear();
        shellReady = true;
    }

    /** 半径 {@code targetShell} の殻のセル列を作り、順序をランダム化する。 */
    private void buildShell(ServerLevel level, BlockPos center, int targetShell) {
        shellCells.clear();
        // A cell joins shell s when (s-1)² < dx²+dy²+dz² ≤ s², so shells never overlap and the
        // center cell belongs to no shell.
        int rsq = targetShell * targetShell;
        int insideRsq = (targetShell - 1) * (targetShell - 1);
        // Relative Y limits keep every cell within the build height.
        int minY = level.getMinBuildHeight() - center.getY();
        int maxY = level.getMaxBuildHeight() - 1 - center.getY();
        // 再試行中は対象チャンク内の柱だけに絞る。
        boolean retryBand = !retryChunks.isEmpty();

        for (int dx = -targetShell; dx <= targetShell; dx++) {
            for (int dz = -targetShell; dz <= targetShell; dz++) {
                int distanceSq = dx * dx + dz * dz;
                if (distanceSq > rsq) continue;
                if (retryBand && !retryChunks.contains(
                        ChunkPos.asLong(SectionPos.blockToSectionCoord(center.getX() + dx),
                                SectionPos.blockToSectionCoord(center.getZ() + dz)))) continue;

                // 半径 targetShell の球と一つ内側の球の間にある縦方向の範囲だけを加える。
                int outer = isqrt(rsq - distanceSq);
                // outer is the largest |dy| inside the outer sphere; if the inner sphere misses
                // this column the whole span is new, otherwise inner is the smallest |dy| outside
                // it. Example for shell 1: column (0,0) gives dy ±1 only, column (1,0) gives dy 0,
                // six cells in all.
                int inside = insideRsq - distanceSq;
                if (inside < 0) {
                    addRange(dx, dz, -outer, outer, minY, maxY);
                } else {
                    int inner = isqrt(inside) + 1;
                    addRange(dx, dz, inner, outer, minY, maxY);
                    addRange(dx, dz, -outer, -inner, minY, maxY);
                }
            }
        }

        // 中心と半径から決まるシードでセル順を並べ替える。
        groupBySection(center, RandomSource.create(shellSeed(center, targetShell)));
    }

    /**
     * セルをセクション（16³）ごとの山にまとめ、山の順序と山の中の順序を
     * それぞれシャッフルする。
     */
    private void groupBySection(BlockPos center, RandomSource random) {
        int count = shellCells.size();
        // Lists of 0 or 1 cells have nothing to reorder.
        if (count <= 1) return;
        Long2IntOpenHashMap sections = new Long2IntOpenHashMap();
        // -1 marks a section that has no group index yet.
        sections.defaultReturnValue(-1);
        IntArrayList counts = new IntArrayList();
        int[] groupOf = new int[count];
        for (int i = 0; i < count; i++) {
            long localCell = shellCells.getLong(i);
            long section = SectionPos.asLong(
                    SectionPos.blockToSectionCoord(center.getX() + BlockPos.getX(localCell)),
                    SectionPos.blockToSectionCoord(center.getY() + BlockPos.getY(localCell)),
                    SectionPos.blockToSectionCoord(center.getZ() + BlockPos.getZ(localCell)));
            int group = sections.get(section);
            if (group < 0) {
                group = counts.size();
                sections.put(section, group);
                counts.add(0);
            }
            groupOf[i] = group;
            counts.set(group, counts.getInt(group) + 1);
        }

        // 山の処理順をシャッフルし、各山の開始位置を決める。
        int groupCount = counts.size();
        int[] order = new int[groupCount];
        for (int i = 0; i < groupCount; i++) order[i] = i;
        // Fisher–Yates shuffle of the group indices.
        for (int i = groupCount - 1; i > 0; i--) {
            int swapIndex = random.nextInt(i + 1);
            int tmp = order[i];
            order[i] = order[swapIndex];
            order[swapIndex] = tmp;
        }
        int[] groupStart = new int[groupCount];
        int start = 0;
        // Prefix sums of counts taken in shuffled order; e.g. order [2,0,1] with counts [3,5,4]
        // gives starts [4,9,0].
        for (int i = 0; i < groupCount; i++) {
            groupStart[order[i]] = start;
            start += counts.getInt(order[i]);
        }

        int[] fill = groupStart.clone();
        long[] grouped = new long[count];
        for (int i = 0; i < count; i++) {
            // Scattering keeps each group's cells contiguous in its slot before the in-group
            // shuffle.
            grouped[fill[groupOf[i]]++] = shellCells.getLong(i);
        }
        // 山の内部はセル単位でシャッフルする。
        for (int i = 0; i < groupCount; i++) {
            int groupBegin = groupStart[order[i]];
            shuffleRange(grouped, groupBegin, groupBegin + counts.getInt(order[i]), random);
        }
        // Writes back in place so the cursor indexes the new order.
        for (int i = 0; i < count; i++) {
            shellCells.set(i, grouped[i]);
        }
    }

    /**
     * Adds one column span clamped to the build-height window; an inverted range, as when inner
     * exceeds outer, adds nothing.
     */
    private void addRange(int dx, int dz, int fromY, int toY, int minY, int maxY) {
        int clampedFrom = Math.max(fromY, minY);
        int clampedTo = Math.min(toY, maxY);
        for (int dy = clampedFrom; dy <= clampedTo; dy++) {
            shellCells.add(BlockPos.asLong(dx, dy, dz));
        }
    }

    /** 殻順のシードは中心と半径からだけ決まり、保存は不要。 */
    private static long shellSeed(BlockPos center, int targetShell) {
        // Depends only on center and shell radius, so rebuilding a shell after load reproduces the
        // same order and the saved cursor resumes at the same cell.
        return center.asLong() * 31L + targetShell * 0x9E3779B97F4A7C15L;
    }

    private static void shuffleRange(long[] values, int start, int end, RandomSource random) {
        for (int i = end - 1; i > start; i--) {
            // Fisher–Yates over [start, end); ranges shorter than two stay as they are.
            int swapIndex = start + random.nextInt(i - start + 1);
            long tmp = values[i];
            values[i] = values[swapIndex];
            values[swapIndex] = tmp;
        }
    }

    /** 小さな整数の平方根切り捨て。 */
    private static int isqrt(int value) {
        if (value <= 0) return 0;
        // Corrects any rounding in Math.sqrt so the result is the exact floor; e.g. 24 gives 4 and
        // 25 gives 5.
        int x = (int) Math.sqrt(value);
        while (x > 0 && x * x > value) x--;
        while ((x + 1) * (x + 1) <= value) x++;
        return x;
    }

    /**
     * shellCells is not saved; it is rebuilt from shell, center and the seed. The order key
     * records which cell ordering the cursor refers to.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("shell", shell);
        tag.putInt("cursor", cursor);
        tag.putInt("pass", pass);
        tag.putLongArray("missed", missedChunks.toLongArray());
        tag.putLongArray("retry", retryChunks.toLongArray());
        tag.putBoolean("waiting", awaitingLoad);
        tag.putBoolean("finished", finished);
        tag.putInt("corruptedTotal", corruptedTotal);
        tag.putInt("order", SHELL_ORDER_VERSION);
        if (center != null) {
            tag.put("center", NbtUtils.writeBlockPos(center));
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        // A missing center stays null and is taken from the next tick's position.
        center = tag.contains("center") ? NbtUtils.readBlockPos(tag, "center").orElse(null) : null;
        shell = tag.getInt("shell");
        cursor = tag.getInt("cursor");
        pass = tag.getInt("pass");
        missedChunks.clear();
        retryChunks.clear();
        for (long chunk : tag.getLongArray("missed")) {
            missedChunks.add(chunk);
        }
        for (long chunk : tag.getLongArray("retry")) {
            retryChunks.add(chunk);
        }
        // Waiting with no retry chunks could never resume, because anyRetryChunkReady would stay
        // false, so the flag is dropped in that case.
        awaitingLoad = tag.getBoolean("waiting") && !retryChunks.isEmpty();
        finished = tag.getBoolean("finished");
        corruptedTotal = tag.getInt("corruptedTotal");

        // skipped 形式からの移行: 範囲全体のチャンクを missedChunks に入れる。
        if (!tag.contains("missed") && tag.getBoolean("skipped") && center != null && !finished) {
            // Uses the radius configured at load time.
            addFootprint(missedChunks, center,
                    OvergrownVegetationConfig.COMMON.raidAreaCorruptionRadius.get());
        }

        // 殻順の版が違えば殻内の位置を先頭へ戻す。
        if (tag.getInt("order") != SHELL_ORDER_VERSION) {
            cursor = 0;
        }
        // Forces ensureShell to rebuild the current shell and clamp the restored cursor.
        shellReady = false;
        shellCells.clear();
    }

    /**
     * Adds every chunk overlapped by the square of side 2·radius+1 around the center, which covers
     * every column of the ball.
     */
    private static void addFootprint(LongOpenHashSet chunks, BlockPos center, int radius) {
        int minChunkX = SectionPos.blockToSectionCoord(center.getX() - radius);
        int maxChunkX = SectionPos.blockToSectionCoord(center.getX() + radius);
        int minChunkZ = SectionPos.blockToSectionCoord(center.getZ() - radius);
        int maxChunkZ = SectionPos.blockToSectionCoord(center.getZ() + radius);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(ChunkPos.asLong(chunkX, chunkZ));
            }
        }
    }
}
