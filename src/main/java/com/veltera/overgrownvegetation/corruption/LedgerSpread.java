/*
 * Drives the ledger spread in the overworld from chunk-load, level-tick and sleep events. Loaded
 * chunk keys are queued, and each tick a bounded number of them are checked for pending ledger
 * chunks nearby, which are handed to LedgerSpreadCatchUp. This intake continues while the
 * corruption switch is off. With the switch on, each tick then advances the catch-up queue and,
 * from phase 1, judges at most one overdue spread period. A period builds the ledger's frontier,
 * rolls it by contact count, and passes the picks through acceptFieldSprouts, which filters them
 * and then marks and queues the accepted chunks.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.purify.BurntLand;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.corruption.pushback.VentGuard;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SpreadTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 増殖台帳による広がり。
 *
 * チャンクのロード・ティック・睡眠を受けて、台帳の書き換え待ちを追いつき処理へ回す。
 * 隣接は4方のみ（斜めなし）。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LedgerSpread {

    /** 4方向隣接（斜めなし） */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** ロードされたチャンクのキー（オーバーワールドのみ）。台帳処理の入口。 */
    private static final LongLinkedOpenHashSet LOADED = new LongLinkedOpenHashSet();

    /** 1tickの処理量。取りきれないぶんは次tickへ持ち越されるため詰まらない。 */
    private static final int LOADED_CHECKS_PER_TICK = 64;

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // overworld だけ処理。
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // LOADED is a linked hash set, so a chunk loaded twice before it is drained is checked
        // only once, and keys are drained oldest first.
        LOADED.add(event.getChunk().m_7697_().m_45588_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // キューはメモリ上のみのため、停止時に捨てる。
        LOADED.clear();
        // Catch-up state is cleared along with the load queue, so nothing from a stopped world is
        // processed in the next one.
        LedgerSpreadCatchUp.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // overworld だけ処理。
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        SpreadTable table = DesignData.spread();
        // ロードの受理はキルスイッチOFF中も続けるため Switch より前に置く。
        drainLoaded(level);
        if (CorruptionSwitch.isOff()) {
            return; // キルスイッチOFF: 広がりを進めない
        }
        // Catch-up runs before the period check, so chunks that spreadOnce enqueues in this tick
        // are handled no earlier than the next tick.
        LedgerSpreadCatchUp.tick(level, table);
        judgeDuePeriod(level, table);
    }

    /**
     * 定期の判定。フェーズ1 以降、今の回から数え始め(間隔が変わったら今の回から数え直し)、来た回を 1 tick に 1 回ずつ
     * {@link #spreadOnce} で判定する。
     */
    private static void judgeDuePeriod(ServerLevel level, SpreadTable table) {
        PhaseData phase = PhaseData.get(level);
        if (!table.enabled() || phase.getPhase() < 1) {
            return;
        }
        LedgerSpreadData data = LedgerSpreadData.get(level.m_7654_());
        long current = LedgerSpreadMath.periodOf(phase.clock(level.m_7654_()), table.intervalTicks());
        // A first run or a changed interval sets the pending period to the current one without
        // spreading, so counting starts from now instead of replaying past periods.
        if (!data.started() || data.pendingInterval() != table.intervalTicks()) {
            data.setPendingPeriod(current, table.intervalTicks());
        } else if (data.pendingPeriod() < current) {
            // Only one overdue period is judged per tick. For example, pending 10 with current 13
            // spreads on three ticks, after which pending equals current and waits for the clock.
            // The seed is drawn from the level's random source.
            spreadOnce(level, table, level.m_213780_().m_188505_());
            data.setPendingPeriod(data.pendingPeriod() + 1L, table.intervalTicks());
        }
    }

    /**
     * 睡眠明け。飛ばされた時間ぶんを phase へ加算する。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        // overworld だけ処理。
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // The skipped time is the new day time minus the current day time; for example, 13000 to
        // 24000 credits 11000. LOWEST priority makes this run after the higher-priority listeners
        // of the event.
        creditSleep(level, event.getNewTime() - level.m_46468_(), DesignData.spread());
    }

    /**
     * 睡眠でスキップされた時間をphaseへ加算する。戻り値は加算した睡眠時間
     * （加算しなければ0）。
     */
    static long creditSleep(ServerLevel level, long skippedDayTicks, SpreadTable table) {
        // Skips of zero or less, and tables without sleepAdvancesClock, credit nothing and return
        // 0.
        if (skippedDayTicks <= 0 || !table.sleepAdvancesClock()) {
            return 0;
        }
        PhaseData.get(level).addSleepSkip(level, skippedDayTicks, table.sleepGivesPhasePoints());
        return skippedDayTicks;
    }

    /**
     * ロード済キューを捌く。ロードされたチャンクの周囲3×3に書き換え待ちのチャンクがあれば
     * 追いつき処理のキューへ入れる。
     */
    private static void drainLoaded(ServerLevel level) {
        if (LOADED.isEmpty()) {
            return;
        }
        LedgerSpreadData pending = LedgerSpreadData.get(level.m_7654_());
        // At most 64 loaded keys are checked per tick. The rest stay in LOADED for later ticks, in
        // order.
        for (int i = 0; i < LOADED_CHECKS_PER_TICK && !LOADED.isEmpty(); i++) {
            long key = LOADED.removeFirstLong();
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            // The check covers the full 3×3 block, including diagonals and the loaded chunk
            // itself, so nine keys per loaded chunk. The frontier, by contrast, uses only the
            // 4-way SIDES.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long other = ChunkPos.m_45589_(cx + dx, cz + dz);
                    if (pending.isPending(other)) {
                        LedgerSpreadCatchUp.enqueue(other);
                    }
                }
            }
        }
    }

    /**
     * 胞子の芽のチャンクキーを受け付ける。
     * 侵食済みのキーは捨て、受理したキーは侵食済みかつ書き換え待ちとして登録する。
     * ワールドボーダー外・未ロードで止まったもの・守られた/焼けた土地は戻り配列で返す。
     */
    public static long[] acceptFieldSprouts(ServerLevel level, long[] keys) {
        return acceptFieldSprouts(level, keys, null);
    }

    /**
     * deferred があれば、ボーダー内で未ロードのため止まったキーは戻り配列でなくそこへ入れる。
     */
    public static long[] acceptFieldSprouts(ServerLevel level, long[] keys, LongArrayList deferred) {
        // キルスイッチOFF時は触らずにそのまま返す。
        if (CorruptionSwitch.isOff()) {
            return keys;
        }
        WorldBorder border = level.m_6857_();
        boolean unloadedSpread = WorldDifficultyData.unloadedSpread(level.m_7654_());
        List<ChunkPos> newPending = new ArrayList<>(keys.length);
        LongArrayList rejected = new LongArrayList();
        PhaseData pd = PhaseData.get(level);
        for (long key : keys) {
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            ChunkPos pos = new ChunkPos(cx, cz);
            // Keys that are already overgrown are dropped silently: they are not marked, deferred
            // or returned.
            if (pd.isOvergrownKey(key)) {
                continue;
            }
            // The deferral test comes before the rejection test. With a deferred list, a key
            // inside the border that is blocked only by being unloaded waits there; without one,
            // the same key is rejected.
            if (deferred != null && border.m_61927_(pos) && unloadedBlocked(level, unloadedSpread, cx, cz)) {
                deferred.add(key);
                continue;
            }
            if (!border.m_61927_(pos) || unloadedBlocked(level, unloadedSpread, cx, cz)) {
                rejected.add(key);
                continue;
            }
            // Burnt land is checked before the vent and ring-ward guards, and any one of the three
            // rejects the key.
            if (BurntLand.isBurntKey(level.m_7654_(), key)) {
                rejected.add(key);
            } else if (!VentGuard.covers(level, cx, cz)
                    && !RingWards.stakeCoversChunk(level, cx, cz)) {
                newPending.add(pos);
            } else {
                rejected.add(key);
            }
        }
        if (!newPending.isEmpty()) {
            // All accepted chunks are marked overgrown in one call before any of them is added as
            // pending.
            pd.markOvergrownChunks(level, newPending);
            LedgerSpreadData ld = LedgerSpreadData.get(level.m_7654_());
            for (ChunkPos pos : newPending) {
                long key = pos.m_45588_();
                ld.addPending(key);
                // すでにロード済みのチャンクは、すぐ追いつき処理へ回す。
                if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != null) {
                    SporeSprouts.markFresh(key);
                    LedgerSpreadCatchUp.enqueue(key);
                }
            }
        }
        return rejected.toLongArray();
    }

    /** 未ロードへの広がりが無効で、チャンクがロードされていなければ true */
    static boolean unloadedBlocked(ServerLevel level, boolean unloadedSpread, int cx, int cz) {
        if (unloadedSpread) {
            return false;
        }
        // The result is true only when unloaded spread is off and the chunk at cx, cz is not
        // loaded.
        return level.m_7726_().m_7131_(cx, cz) == null;
    }

    /** 台帳のキーの4隣接のうち台帳にないものを、接している台帳キーの数とともに返す */
    public static Long2IntOpenHashMap frontier(Long2LongOpenHashMap progress) {
        Long2IntOpenHashMap frontier = new Long2IntOpenHashMap();
        LongIterator it = progress.keySet().iterator();
        while (it.hasNext()) {
            // Each ledger key adds 1 to each side neighbour outside the ledger, so a value counts
            // the ledger chunks it touches, from 1 to 4. For example, the ledger {(0,0),(2,0)}
            // gives (1,0) a count of 2 and six other chunks a count of 1.
            long key = it.nextLong();
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            for (int[] s : SIDES) {
                long next = ChunkPos.m_45589_(cx + s[0], cz + s[1]);
                if (!progress.containsKey(next)) {
                    frontier.addTo(next, 1);
                }
            }
        }
        return frontier;
    }

    /** The frontier of the live ledger (see {@link #frontier(Long2LongOpenHashMap)}). */
    public static Long2IntOpenHashMap frontier(PhaseData data) {
        return frontier(data.snapshotLedger());
    }

    /** Loaded pending chunks waiting in the catch-up queue. */
    public static int queuedCatchUps() {
        return LedgerSpreadCatchUp.queued();
    }

    /**
     * One judgement of the ledger spread, now, whatever the period clock says: every frontier chunk
     * is rolled with its contact chance ({@link LedgerSpreadMath#roll}); loaded chunks are left out
     * unless the table includes them. The chosen chunks go through {@link #acceptFieldSprouts}, so
     * the border, unloaded, burnt-land and guard rules apply. Returns the chunks marked.
     */
    public static int spreadOnce(ServerLevel level, SpreadTable table, long seed) {
        // With the switch off, nothing is rolled or marked and 0 is returned.
        if (CorruptionSwitch.isOff()) {
            return 0;
        }
        Long2IntOpenHashMap frontier = frontier(PhaseData.get(level));
        long[] keys = new long[frontier.size()];
        int[] contacts = new int[keys.length];
        boolean[] excluded = new boolean[keys.length];
        int i = 0;
        for (it.unimi.dsi.fastutil.longs.Long2IntMap.Entry e : it.unimi.dsi.fastutil.longs.Long2IntMaps.fastIterable(frontier)) {
            keys[i] = e.getLongKey();
            contacts[i] = e.getIntValue();
            // A frontier chunk is excluded when includeLoadedChunks is false and the chunk is
            // loaded. Excluded chunks stay in the arrays, so the indices still line up with keys.
            excluded[i] = !table.includeLoadedChunks()
                    && level.m_7726_().m_7131_(ChunkPos.m_45592_(keys[i]), ChunkPos.m_45602_(keys[i])) != null;
            i++;
        }
        // roll returns indices into the parallel arrays, using a RandomSource seeded from seed,
        // and the loop below maps those indices back to chunk keys.
        int[] chosen = LedgerSpreadMath.roll(contacts, excluded, table.chanceByContacts(),
                net.minecraft.util.RandomSource.create(seed));
        long[] picked = new long[chosen.length];
        for (int k = 0; k < chosen.length; k++) {
            picked[k] = keys[chosen[k]];
        }
        // marked is the number picked minus the number acceptFieldSprouts hands back; for example,
        // 5 picked with 2 returned notes 3.
        int marked = picked.length - acceptFieldSprouts(level, picked).length;
        LedgerSpreadData.get(level.m_7654_()).notePeriodMarked(marked);
        return marked;
    }

    private LedgerSpread() {
    }
}
