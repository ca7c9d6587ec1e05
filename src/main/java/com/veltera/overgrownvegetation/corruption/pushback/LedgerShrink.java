/*
 * Shrinks the overgrowth ledger. Block breaks, explosions and touch calls queue overgrown chunks
 * in DUE after a settle delay, with fire flagged in CAUSE. Each level tick, within the
 * LEDGER_SHRINK tick budget, due chunks are checked: a chunk still in its grace period is
 * rescheduled, and any other is forgotten when its groundShare falls below the threshold. forget
 * clears the chunk from PhaseData and related data, offers it to each Listener, and restores the
 * original biome unless a listener returns true. Queue state is static and is cleared when the
 * server stops.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadData;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 台帳の自然縮小。腐食セルが壊された・燃えたチャンクを予約し、後で地表の腐食率を
 * 測って、しきい値を下回ったチャンクを腐食台帳から外す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LedgerShrink {

    private LedgerShrink() {
    }

    public enum Cause {
        /** 壊された・爆破された。 */
        REMOVED,
        /** 燃えた。 */
        FIRE
    }

    /** チャンクが台帳から外れた時に呼ばれる。 */
    public interface Listener {
        /** @return 自分で処理したなら true(その場合は元のバイオームへ戻さない) */
        boolean onForgotten(ServerLevel level, LevelChunk chunk, Cause cause);
    }

    private static final List<Listener> LISTENERS = new ArrayList<>();

    private static final Long2LongOpenHashMap DUE = new Long2LongOpenHashMap();   // チャンク → 再判定するゲーム時刻
    private static final Long2LongOpenHashMap CAUSE = new Long2LongOpenHashMap(); // 火が原因なら 1

    private static final int SETTLE_TICKS = 20;   // 一連の崩落が済むのを待つ
    private static final int SCAN_CAP = 512;      // 1 tick に見る予約数の上限

    /** forget で台帳から外したチャンク数。 */
    public static int forgottenCount;

    /** 縮小の調整値。 */
    public static PushBackTable.Shrink table() {
        return DesignData.pushBack().shrink;
    }

    public static void addListener(Listener listener) {
        LISTENERS.add(listener);
    }

    /** 腐食チャンクを再判定に予約する(予約済みなら時刻は変えない)。 */
    public static void touch(Level level, BlockPos pos, Cause cause) {
        if (!(level instanceof ServerLevel sl) || sl.m_46472_() != Level.f_46428_) return;
        long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (!PhaseData.get(sl).isOvergrownKey(key)) return;
        // An existing entry keeps its earlier time, so repeated breaks do not postpone the check:
        // breaks at times 100 and 110 both leave the chunk due at 120.
        if (!DUE.containsKey(key)) {
            DUE.put(key, sl.m_46467_() + SETTLE_TICKS);
        }
        // Only this line sets the fire flag, so a later REMOVED touch does not clear it.
        if (cause == Cause.FIRE) CAUSE.put(key, 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)   // 他 mod のキャンセルを見てから判定する
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel sl)) return;
        BlockPos pos = event.getPos();
        if (OvergrownLayerData.isCorruptedCell(sl, pos, event.getState())) {
            touch(sl, pos, Cause.REMOVED);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel sl) || sl.m_46472_() != Level.f_46428_) return;
        // Only consecutive positions in the same chunk are skipped, and lastKey changes only when
        // a corrupted cell is found. A chunk met again later simply calls touch again, which keeps
        // the earlier time.
        long lastKey = Long.MIN_VALUE;   // 直前に予約したチャンクは飛ばす
        for (BlockPos pos : event.getAffectedBlocks()) {
            long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (key == lastKey) continue;
            if (OvergrownLayerData.isCorruptedCell(sl, pos, sl.m_8055_(pos))) {
                touch(sl, pos, Cause.REMOVED);
                lastKey = key;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DUE.clear();
        CAUSE.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (DUE.isEmpty() || !(event.getLevel() instanceof ServerLevel sl)
                || sl.m_46472_() != Level.f_46428_) {
            return;
        }
        if (!TickBudget.mayStart(PerfJob.LEDGER_SHRINK)) return;
        long t0 = TickBudget.begin();
        int n = 0;
        // The finally block makes TickBudget.end receive the start time and the number of chunks
        // judged, even if a check throws.
        try {
        PushBackTable.Shrink t = table();
        long now = sl.m_46467_();
        PhaseData pd = PhaseData.get(sl);
        List<long[]> reschedule = new ArrayList<>();
        int scanned = 0;
        // scanned counts every entry visited, due or not, so at most 512 entries are looked at per
        // tick, and the rest wait for later ticks.
        for (var it = DUE.long2LongEntrySet().fastIterator(); it.hasNext() && scanned < SCAN_CAP; scanned++) {
            var e = it.next();
            if (e.getLongValue() > now) continue;   // まだ期限前
            if (n >= t.chunksPerTick || n > 0 && !TickBudget.timeLeft()) break;   // 1 チャンクは必ず裁く
            long key = e.getLongKey();
            it.remove();
            // CAUSE.remove returns 0 when there is no entry, which reads as REMOVED. Removing the
            // flag here keeps CAUSE in step with DUE.
            Cause cause = CAUSE.remove(key) != 0 ? Cause.FIRE : Cause.REMOVED;
            long again = check(sl, pd, key, cause, t);
            // The entry is queued with its absolute due time and its fire flag, so the cause
            // survives the reschedule.
            if (again > 0) reschedule.add(new long[]{key, now + again, cause == Cause.FIRE ? 1 : 0});
            n++;
        }
        // 猶予中のチャンクは再予約する(走査中の map には入れない)。
        for (long[] due : reschedule) {
            DUE.put(due[0], due[1]);
            if (due[2] != 0) CAUSE.put(due[0], 1);
        }
        } finally {
            TickBudget.end(PerfJob.LEDGER_SHRINK, t0, n);
        }
    }

    /** 再判定する。次の再判定までの tick 数を返す(0 なら再予約しない)。 */
    private static long check(ServerLevel sl, PhaseData pd, long key, Cause cause, PushBackTable.Shrink t) {
        if (!pd.isOvergrownKey(key)) return 0;     // すでに台帳にない
        // Chunks that are no longer in the ledger, or that are not loaded, are dropped rather than
        // rescheduled. Only a later touch can queue them again.
        LevelChunk chunk = sl.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        if (chunk == null) return 0;                // 未ロードなら見送る
        // 腐食してから猶予日数が経つまでは待つ。
        long overgrownSince = pd.overgrownSinceTick(chunk.m_7697_());
        long elapsed = pd.clock(sl.m_7654_()) - overgrownSince;
        long grace = (long) (t.graceDays * 24000.0);
        // A negative start time skips the grace period. Example: graceDays 1 gives 24000; with
        // 6000 elapsed and recheckSeconds 30, this returns max(600, 18000) = 18000 ticks, and
        // never less than recheckSeconds × 20.
        if (overgrownSince >= 0 && elapsed < grace) {
            return Math.max(t.recheckSeconds * 20L, grace - elapsed);
        }
        double share = groundShare(chunk, t.minColumns);
        // 地表列が足りない(-1)なら外さない。
        if (share >= 0 && share < t.threshold) {
            // Example: with threshold 0.3, 20 corrupted out of 100 ground columns gives 0.2, so
            // the chunk is forgotten.
            forget(sl, chunk, cause);
        }
        return 0;
    }

    /** 地表の列のうち腐食セルの割合。地表列が minColumns 未満なら -1。 */
    public static double groundShare(LevelChunk chunk, int minColumns) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bottom = chunk.m_141937_();
        int inGround = 0;
        int corrupted = 0;
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Each of the 256 columns starts at the MOTION_BLOCKING_NO_LEAVES height and walks
                // down at most 48 blocks, stopping above the chunk's bottom value.
                int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // 水中の底は地表に数えない
                boolean wetBottom = false;
                BlockState ground = null;
                for (int d = 0; d < 48 && y > bottom; d++, y--) {
                    m.m_122178_(baseX + x, y, baseZ + z);
                    BlockState s = chunk.m_8055_(m);
                    if (s.m_60819_().m_205070_(FluidTags.f_13131_)) {
                        wetBottom = true;
                        break;
                    }
                    // Ground is the first block that passes all four tests: not m_60795_, not a
                    // TreeBurn leaf, not in BlockTags.f_13106_, and m_280555_ true. A column where
                    // no such block is found within the walk is excluded.
                    if (!s.m_60795_() && !TreeBurn.isLeaf(s) && !s.m_204336_(BlockTags.f_13106_) && s.m_280555_()) {
                        ground = s;
                        break;
                    }
                }
                if (wetBottom || ground == null) continue;
                inGround++;
                // m still holds the ground block's position from the inner loop, so the corruption
                // test looks at that cell.
                if (OvergrownLayerData.isCorruptedCell(chunk, m, ground)) corrupted++;
            }
        }
        // Example: minColumns 64 with only 40 ground columns returns -1, while 200 ground columns
        // with 50 corrupted returns 0.25.
        if (inGround < minColumns) return -1;
        return (double) corrupted / inGround;
    }

    /** チャンクを台帳から外す。リスナーが引き受けなければ元のバイオームへ戻す。 */
    public static boolean forget(ServerLevel sl, LevelChunk chunk, Cause cause) {
        PhaseData pd = PhaseData.get(sl);
        ChunkPos cp = chunk.m_7697_();
        // When PhaseData reports false, nothing else is touched and false is returned.
        if (!pd.forgetOvergrownChunk(cp)) return false;
        long key = cp.m_45588_();
        LedgerSpreadData.get(sl.m_7654_()).removePending(key);
        SporeSprouts.clearFresh(sl, key);

        // 芽の配置数を戻す。
        OvAttach.setData(chunk, ModAttachments.SPROUTS_PLACED, 0);
        OvAttach.setData(chunk, ModAttachments.CAVE_SPROUTS_PLACED, 0);
        boolean done = false;
        // |= does not short-circuit, so every listener is called in registration order even after
        // one has claimed the chunk. BurntLand claims FIRE chunks in the Level.f_46428_ dimension
        // this way.
        for (Listener l : LISTENERS) done |= l.onForgotten(sl, chunk, cause);
        if (!done) {
            OvergrownBiomeConverter.restoreOriginal(sl, chunk);
        }
        forgottenCount++;
        OvergrownVegetation.LOGGER.debug("押し返し: チャンク {} を台帳から外した({})", cp, cause);
        return true;
    }

    /** テスト用: 予約を空にする。 */
    public static void clearForTests() {
        DUE.clear();
        CAUSE.clear();
    }

    /** テスト用: 判定を同期実行し、このチャンクが台帳から外れたかを返す。 */
    public static boolean checkNowForTests(ServerLevel sl, ChunkPos cp, Cause cause) {
        PhaseData pd = PhaseData.get(sl);
        boolean wasKept = pd.isOvergrownKey(cp.m_45588_());
        // The rescheduling delay is discarded, so a chunk still in its grace period is kept and is
        // not queued again.
        check(sl, pd, cp.m_45588_(), cause, table());
        return wasKept && !pd.isOvergrownKey(cp.m_45588_());
    }
}
