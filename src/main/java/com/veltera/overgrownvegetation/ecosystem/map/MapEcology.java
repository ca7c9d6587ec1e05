/*
 * Keeps a per-cell infection ledger for the overworld map and publishes growth multipliers derived
 * from it. Callers report mob presence through infect, which turns ticks into an infection amount
 * and passes it to addInfected. That method clamps the amount to the cell's healthy count in the
 * saved MapLedger, splits each newly whole head into an entity type, and prices map-side heads as
 * income. Once a cell's healthy amount falls below half a head, mark offers its chunks to
 * LedgerSpread, tells listeners on the first edge, and queues partial claims in RETRY. A tick
 * handler rebuilds the GermMul snapshot when dirtyGerm is set; the static caches and flags are
 * reset when the server stops.
 */
package com.veltera.overgrownvegetation.ecosystem.map;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.LedgerSpread;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.ecosystem.EcoTable;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.field.GermMul;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 地図の上の生態系: セル単位の感染台帳を動かし、繁茂倍率を公開する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapEcology {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private MapEcology() {
    }

    /** 感染の結果。 {@link #NONE} は何も感染しなかった時。 */
    public record InfectResult(int infected, double income, Map<EntityType<?>, Integer> byType,
            boolean becameOvergrown) {

        /**
         * Returned by every early exit; its empty byType makes villagers() report 0.
         */
        public static final InfectResult NONE = new InfectResult(0, 0.0, Map.of(), false);

        /** この呼び出しで感染した村人の数。 */
        public int villagers() {
            // Counts the type that split assigns by villager share, or 0 when no head of that type
            // was infected.
            return byType.getOrDefault(EntityType.f_20492_, 0);
        }
    }

    /** セルの照会結果。 */
    public record CellView(
            int full,
            int animals,
            int villagers,
            double healthy,
            double infected,
            double ratio,
            boolean barren,
            boolean overgrown,
            float germMul) {

        /** 健全な頭数(切り捨て)。 */
        public int heads() {
            // The 1e-9 keeps float noise from losing a head: a healthy value of 2.9999999999
            // floors to 3, not 2.
            return (int) Math.floor(healthy + 1e-9);
        }

        /**
         * Same flag as barren, meaning full is below barrenBelow.
         */
        public boolean sparse() {
            return barren;
        }
    }

    /**
     * セルが初めて過繁茂になった時に呼ばれる。
     */
    @FunctionalInterface
    public interface OvergrownListener {
        void onCellOvergrown(ServerLevel overworld, long cellKey);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners while mark is looping over this list.
     */
    private static final List<OvergrownListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addOvergrownListener(OvergrownListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeOvergrownListener(OvergrownListener listener) {
        LISTENERS.remove(listener);
    }

    /** チャンク座標からセルkeyを求める。 */
    public static long cellOf(int x, int z) {
        // An arithmetic shift groups side-by-side chunks into one cell and rounds negatives down.
        // With shift 2, chunk x 5 maps to cell 1 and chunk x -1 maps to cell -1.
        int shift = shift();
        return ChunkPos.m_45589_(x >> shift, z >> shift);
    }

    /** セルの中心のブロック座標。 */
    public static BlockPos cellCenter(long cellKey) {
        int shift = shift();
        // Half the cell width in blocks, since a chunk is 16 blocks wide. With shift 1 a cell is
        // 32 blocks, so cell x 3 starts at block 96 and its centre is at 112; y is fixed at 64.
        int size = 8 << shift;
        return new BlockPos((ChunkPos.m_45592_(cellKey) << (shift + 4)) + size, 64,
                (ChunkPos.m_45602_(cellKey) << (shift + 4)) + size);
    }

    /**
     * セルへ感染を足す。
     *
     * @param ticks モブが居た時間(ticks)
     */
    public static InfectResult infect(ServerLevel level, long cellKey, int animals, long ticks) {
        // Infection always lands in the overworld ledger, whichever level the caller passed.
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (animals <= 0 || ticks <= 0L || !active(overworld)) {
            return InfectResult.NONE;
        }
        // Ticks are divided by 20 to get seconds. For example, 3 animals for 100 ticks at a rate
        // of 0.1 gives 3 × 5 × 0.1 = 1.5.
        double infect = animals * (ticks / 20.0) * table().infectPerMobPerSecond;
        // False marks this as map-side infection: it earns income and counts toward infectedMap,
        // not synced.
        return addInfected(overworld, cellKey, infect, false);
    }

    public static InfectResult infect(ServerLevel level, int cellX, int cellZ, int animals, double realSeconds) {
        // Seconds are rounded to whole ticks, so 2.5 seconds becomes 50 ticks; cell coordinates
        // are packed the same way cellOf packs them.
        return infect(level, ChunkPos.m_45589_(cellX, cellZ), animals, Math.round(realSeconds * 20.0));
    }

    public static CellView view(ServerLevel level, int cellX, int cellZ) {
        return view(level, ChunkPos.m_45589_(cellX, cellZ));
    }

    public static void onOvergrown(LongConsumer listener) {
        // The wrapper lambda stays private to this call and drops the overworld argument.
        addOvergrownListener((overworld, key) -> listener.accept(key));
    }

    public static CellView view(ServerLevel level, long cellKey) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        MapTable table = table();
        MapLedger.Cell cell = MapLedger.get(overworld.m_7654_()).get(cellKey);
        long now = now(overworld);
        // A cell missing from the ledger is reported at cached capacity: fully healthy, no
        // infection and a multiplier of 1.
        if (cell == null) {
            MapCapacity.Info info = info(overworld, cellKey);
            boolean barren = info.full() < table.barrenBelow;
            return new CellView(info.full(), info.animals(), info.villagers(), info.full(), 0.0, 0.0,
                    barren,
                    allChunksOvergrown(overworld, cellKey), 1.0F);
        }
        // For a barren cell the multiplier is 1 whatever its ratio. A cell counts as overgrown
        // once it carries any mark, or when every chunk in it is already overgrown.
        boolean barren = cell.full() < table.barrenBelow;
        double ratio = MapLedger.ratio(cell);
        return new CellView(cell.full(), cell.animals, cell.villagers,
                MapLedger.healthy(cell, now, recoveryTicks(table)), cell.infected, ratio, barren,
                cell.state != MapLedger.NONE || allChunksOvergrown(overworld, cellKey),
                barren ? 1.0F : germMul(ratio, table));
    }

    // ---- 読み出し ----------------

    static MapTable table() {
        return DesignData.ecosystem().map;
    }

    static int shift() {
        return DesignData.ecosystem().cellShift;
    }

    static long now(ServerLevel level) {
        // The PhaseData clock drives lack decay, while RETRY deadlines use the level's own
        // m_46467_ value.
        return PhaseData.clockNow(level);
    }

    static double recoveryTicks(MapTable table) {
        // Assumes 24000 ticks per day, so 2 days gives 48000 ticks for lack to recover a whole
        // cell.
        return table.lackRecoveryDays * 24000.0;
    }

    /**
     * 繁茂倍率。感染割合0で1.0、割合1で{@code germMinMul}。
     */
    public static float germMul(double ratio, MapTable table) {
        // Linear in the clamped ratio. With germMinMul 0.2, a ratio of 0.5 gives 1 − 0.8 × 0.5 =
        // 0.6, and any ratio above 1 gives 0.2.
        return (float) (1.0 - (1.0 - table.germMinMul) * Math.max(0.0, Math.min(1.0, ratio)));
    }

    /** この世界で生態系を走らせるか。 */
    public static boolean active(ServerLevel level) {
        EcoTable table = DesignData.ecosystem();
        return table.enabled
                && table.map.enabled
                && level.m_46791_() != Difficulty.PEACEFUL
                && WorldDifficultyData.on(level.m_7654_(), DifficultySetting.MOB_INFECTION);
    }

    // ---- メモ化 ----------------

    private static final Long2ObjectOpenHashMap<MapCapacity.Info> INFO = new Long2ObjectOpenHashMap<>();

    /**
     * Memoizes capacity per cell key. Past 200000 entries the whole cache is dropped, not single
     * entries, and then refilled on demand.
     */
    static MapCapacity.Info info(ServerLevel level, long cellKey) {
        MapCapacity.Info info = INFO.get(cellKey);
        if (info == null) {
            if (INFO.size() > 200_000) { // キャッシュを際限なく伸ばさない
                INFO.clear();
            }
            info = MapCapacity.compute(level, cellKey, shift(), table());
            INFO.put(cellKey, info);
        }
        return info;
    }

    static MapCapacity.Mix mix(ServerLevel level, long cellKey) {
        return info(level, cellKey).mix();
    }

    // ---- 感染 -------

    static InfectResult addInfected(ServerLevel overworld, long cellKey, double infect, boolean real) {
        MapTable table = table();
        MapLedger ledger = MapLedger.get(overworld.m_7654_());
        MapLedger.Cell cell = ledger.get(cellKey);
        MapCapacity.Info info = null;
        // The barren test runs before any cell is created, so barren cells never enter the ledger
        // through this path.
        if (cell == null) {
            info = info(overworld, cellKey);
            if (info.full() < table.barrenBelow) {
                return InfectResult.NONE;
            }
        } else if (cell.full() < table.barrenBelow) {
            return InfectResult.NONE;
        }

        long now = now(overworld);
        double recovery = recoveryTicks(table);
        if (cell == null) {
            cell = ledger.getOrCreate(cellKey, info);
        }
        double healthy = MapLedger.healthy(cell, now, recovery);
        // With nothing healthy left, marking is still attempted so a saturated cell gets marked
        // even though nothing is added.
        if (healthy <= 0.0) {
            checkOvergrown(overworld, cellKey, cell, now);
            return InfectResult.NONE;
        }
        // Infection never exceeds the current healthy amount, so infected stays at or below full
        // minus the decayed lack.
        double delta = Math.min(healthy, infect);
        double before = cell.infected;
        cell.infected = before + delta;
        // Under 1e-6, infected is set to exactly full minus lack, so healthy reads exactly 0 on
        // later checks.
        if (MapLedger.healthy(cell, now, recovery) < 1e-6) {
            // 丸め誤差で残った健全の端数を詰める
            cell.infected = cell.full() - MapLedger.lackNow(cell, now, recovery);
        }

        // Only whole heads crossed are reported: going from 2.7 to 3.3 gives floor 3 − floor 2 =
        // 1, and a fractional remainder accumulates silently.
        int added = (int) Math.floor(cell.infected + 1e-9) - (int) Math.floor(before + 1e-9);
        if (real) {
            // A non-zero synced count keeps the cell from being dropped as idle.
            cell.synced += added;
        }
        ledger.markDirty();
        // Tells the tick handler to rebuild the snapshot at its next interval.
        dirtyGerm = true;

        Map<EntityType<?>, Integer> byType = Map.of();
        double income = 0.0;
        if (added > 0) {
            // Head numbers run from base to base+added−1, so a head's type depends only on its
            // position in the cell, not on how the calls were batched.
            int base = (int) Math.floor(before + 1e-9);
            byType = split(overworld, cellKey, cell, base, added);
            if (!real) {
                income = income(byType);
            }
            if (real) {
                ledger.infectedReal += added;
            } else {
                ledger.infectedMap += added;
            }
        }
        // True only on the cell's first overgrown edge, per mark.
        boolean overgrown = checkOvergrown(overworld, cellKey, cell, now);
        return new InfectResult(added, income, byType, overgrown);
    }

    /**
     * 1頭ずつの種類を{@code (cellKey, 何頭目か)}から決定論的に決める。
     * 村人はセルの村人の割合で、残りは{@link MapCapacity.Mix}から選ぶ。
     */
    static Map<EntityType<?>, Integer> split(ServerLevel level, long cellKey, MapLedger.Cell cell, int base,
            int added) {
        MapCapacity.Mix mix = mix(level, cellKey);
        Map<EntityType<?>, Integer> result = new LinkedHashMap<>();
        double villagerShare = cell.full() <= 0 ? 0.0 : (double) cell.villagers / cell.full();
        for (int i = 0; i < added; i++) {
            // The seed is cellKey × 31 plus the head number, so the same head of the same cell
            // always draws the same type.
            long h = mixHash(cellKey * 31L + base + i);
            EntityType<?> victim;
            // The top 53 bits scaled by 2^-53 give a uniform double in [0, 1). With 2 villagers
            // out of 10, about a fifth of the heads become that type.
            if (((h >>> 11) * 0x1.0p-53) < villagerShare) {
                victim = EntityType.f_20492_;
            } else {
                // Re-hashing h gives a second, independent draw for the mix.
                double pick = (mixHash(h) >>> 11) * 0x1.0p-53;
                victim = mix.types[mix.pick(pick)];
            }
            result.merge(victim, 1, Integer::sum);
        }
        return Collections.unmodifiableMap(result);
    }

    /** 種類ごとの収入を最大体力から足し合わせる。 */
    static double income(Map<EntityType<?>, Integer> byType) {
        double money = 0.0;
        for (Map.Entry<EntityType<?>, Integer> e : byType.entrySet()) {
            // Each type's gain comes from its max health and is multiplied by its head count.
            money += ForestEconomy.table().infectGain(MapCapacity.maxHealth(e.getKey())) * e.getValue();
        }
        return money;
    }

    /**
     * A 64-bit mixing finalizer that spreads consecutive seeds across all the bits.
     */
    private static long mixHash(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    // ---- 過繁茂 ------------------

    /** セルに含まれる全チャンクが過繁茂か。 */
    static boolean allChunksOvergrown(ServerLevel overworld, long cellKey) {
        // Checks all side × side chunks of the cell, 16 when the shift is 2, and returns at the
        // first chunk that is not overgrown.
        PhaseData phase = PhaseData.get(overworld);
        int shift = shift();
        int side = 1 << shift;
        int baseX = ChunkPos.m_45592_(cellKey) << shift;
        int baseZ = ChunkPos.m_45602_(cellKey) << shift;
        for (int dx = 0; dx < side; dx++) {
            for (int dz = 0; dz < side; dz++) {
                if (!phase.isOvergrownKey(ChunkPos.m_45589_(baseX + dx, baseZ + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps a cell key to the level tick when it is next due. It is not saved and is rebuilt from
     * the ledger by the first retry call after load.
     */
    private static final Long2LongOpenHashMap RETRY = new Long2LongOpenHashMap();
    private static boolean retryLoaded;

    /**
     * 健全がほぼ尽きたセルに印を付ける。
     *
     * @return 初めての過繁茂だった時だけtrue
     */
    static boolean checkOvergrown(ServerLevel overworld, long cellKey, MapLedger.Cell cell, long now) {
        // A DONE cell is never re-marked.
        if (cell.state == MapLedger.DONE) {
            return false;
        }
        // Requires at least one infected head, a non-barren cell, and less than half a head of
        // healthy left.
        if (!(cell.infected < 1.0) && cell.full() >= table().barrenBelow
                && !(MapLedger.healthy(cell, now, recoveryTicks(table())) >= 0.5)) {
            return mark(overworld, cellKey, cell);
        }
        return false;
    }

    private static boolean mark(ServerLevel overworld, long cellKey, MapLedger.Cell cell) {
        PhaseData phase = PhaseData.get(overworld);
        int shift = shift();
        int side = 1 << shift;
        int baseX = ChunkPos.m_45592_(cellKey) << shift;
        int baseZ = ChunkPos.m_45602_(cellKey) << shift;
        // Only chunks not already overgrown are offered for claiming.
        LongArrayList owned = new LongArrayList(side * side);
        for (int dx = 0; dx < side; dx++) {
            for (int dz = 0; dz < side; dz++) {
                long other = ChunkPos.m_45589_(baseX + dx, baseZ + dz);
                if (!phase.isOvergrownKey(other)) {
                    owned.add(other);
                }
            }
        }

        long[] accepted = owned.isEmpty() ? new long[0] : LedgerSpread.acceptFieldSprouts(overworld, owned.toLongArray());
        // Fewer accepted than offered counts as a miss, and so does having nothing left to offer.
        boolean ownerMiss = owned.size() > accepted.length || owned.isEmpty();
        // Listeners fire only on the first miss while the cell is still unmarked; a cell whose
        // chunks are all accepted stays NONE and is retried.
        boolean firstEdge = cell.state == MapLedger.NONE && ownerMiss;
        MapLedger ledger = MapLedger.get(overworld.m_7654_());
        // If nothing was accepted the cell ends as DONE and leaves the retry queue.
        if (accepted.length == 0) {
            cell.state = MapLedger.DONE;
            RETRY.remove(cellKey);
        } else {
            if (ownerMiss) {
                cell.state = MapLedger.PARTIAL;
            }
            // Any acceptance schedules another pass retryOvergrownTicks later on the level tick.
            RETRY.put(cellKey, overworld.m_46467_() + table().retryOvergrownTicks);
        }
        ledger.markDirty();
        dirtyGerm = true;

        if (firstEdge) {
            ledger.overgrownCells++;
            for (OvergrownListener listener : LISTENERS) {
                try {
                    // Each listener's RuntimeException is logged so the rest still run; the cell's
                    // state was already updated above.
                    listener.onCellOvergrown(overworld, cellKey);
                } catch (RuntimeException e) {
                    OvergrownVegetation.LOGGER.error("地図の上の生態系: 過繁茂の知らせで例外", e);
                }
            }
        }
        return firstEdge;
    }

    // ---- 公開テーブル --

    private static boolean dirtyGerm = true;
    /**
     * The last snapshot built, read only by publishedCells; null while publishing is off.
     */
    private static GermMul published;

    /** 公開周期ごとに、変化があれば公開スナップショットを作り直す。 */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the overworld on the server side drives the ecosystem.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        MapTable table = table();
        long tick = level.m_46467_();
        if (tick % table.publishIntervalTicks == 0L) {
            // When disabled, the snapshot is withdrawn once and dirty is set, so re-enabling
            // publishes at the next interval.
            if (!DesignData.ecosystem().enabled || !table.enabled) {
                if (published != null) {
                    published = null;
                    GermMul.publish(null);
                }
                dirtyGerm = true;
            } else if (dirtyGerm) {
                publishGerm(level);
            }
        }
        // Retries run once every 200 ticks, offset by 7 ticks.
        if (tick % 200L == 7L) {
            retry(level, tick);
        }
        MapSync.tick(level, table);
    }

    /**
     * 感染のあるセルの繁茂倍率を集めて公開する。用の無くなったセルはここで台帳から消す。
     */
    public static GermMul publishGerm(ServerLevel level) {
        // Cleared first so that any marking after this build triggers the next one.
        dirtyGerm = false;
        MapTable table = table();
        MapLedger ledger = MapLedger.get(level.m_7654_());
        Long2FloatOpenHashMap multipliers = new Long2FloatOpenHashMap();
        long now = now(level);
        double recovery = recoveryTicks(table);
        List<Long> dead = new ArrayList<>();
        for (Long2ObjectMap.Entry<MapLedger.Cell> e : ledger.entries()) {
            MapLedger.Cell cell = e.getValue();
            // Barren and DONE cells get no multiplier entry.
            if (cell.full() < table.barrenBelow || cell.state == MapLedger.DONE) {
                continue;
            }
            if (cell.infected > 0.0) {
                multipliers.put(e.getLongKey(), germMul(MapLedger.ratio(cell), table));
            } else if (cell.state == MapLedger.NONE && cell.synced == 0
                    && MapLedger.lackNow(cell, now, recovery) <= 0.0) {
                dead.add(e.getLongKey());
            }
        }
        for (long key : dead) {
            MapLedger.Cell cell = ledger.get(key);
            if (cell != null) {
                // dropIfIdle checks its conditions again before removing.
                ledger.dropIfIdle(key, cell, now, recovery);
            }
        }
        GermMul next = new GermMul(multipliers, shift());
        published = next;
        GermMul.publish(next);
        return next;
    }

    // ---- 過繁茂の再試行 --

    private static void retry(ServerLevel level, long now) {
        MapLedger ledger = MapLedger.get(level.m_7654_());
        // RETRY is not saved. Partial cells and unmarked cells with at least one head are queued
        // as due now, since the latter may already be past the threshold.
        if (!retryLoaded) { // 保存データから再試行の対象を読み戻す
            retryLoaded = true;
            for (Long2ObjectMap.Entry<MapLedger.Cell> e : ledger.entries()) {
                MapLedger.Cell cell = e.getValue();
                if (cell.state == MapLedger.PARTIAL
                        || (cell.state == MapLedger.NONE && cell.infected >= 1.0)) {
                    RETRY.put(e.getLongKey(), now);
                }
            }
        }
        if (RETRY.isEmpty()) {
            return;
        }
        long ecoNow = now(level);
        // At most 64 due cells per pass; the rest wait for later passes.
        long[] due = RETRY.long2LongEntrySet().stream()
                .filter(e -> e.getLongValue() <= now)
                .mapToLong(Long2LongMap.Entry::getLongKey)
                .limit(64)
                .toArray();
        for (long key : due) {
            // Removed before processing; mark puts the key back if chunks were still accepted.
            RETRY.remove(key);
            MapLedger.Cell cell = ledger.get(key);
            if (cell == null) {
                continue;
            }
            if (cell.state == MapLedger.DONE) {
                continue;
            }
            // PARTIAL cells go straight to claiming, while unmarked cells first re-check the
            // threshold on the ecosystem clock.
            if (cell.state == MapLedger.PARTIAL) {
                mark(level, key, cell);
            } else {
                checkOvergrown(level, key, cell, ecoNow);
            }
        }
    }

    // ---- ライフサイクル ---------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same JVM. Resetting retryLoaded makes the next
        // world rebuild its queue from its own ledger.
        INFO.clear();
        RETRY.clear();
        retryLoaded = false;
        dirtyGerm = true;
        published = null;
        MapSync.clear();
    }

    /**
     * Unlike onServerStopped, this leaves retryLoaded and published as they are.
     */
    public static void clearCachesForTests() {
        INFO.clear();
        RETRY.clear();
        dirtyGerm = true;
    }

    public static int publishedCells() {
        GermMul current = published;
        // Counts cells in the last snapshot, or 0 when none is published.
        return current == null ? 0 : current.size();
    }
}
