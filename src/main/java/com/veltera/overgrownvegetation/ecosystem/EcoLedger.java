/*
 * Keeps, for each cell of chunks, how many prey and hunter heads are missing and when each figure
 * was written, and turns that into one health value from 0 to 1. Stored lack is not stepped down
 * over time; lackNow derives the recovered value from the stored figure and the elapsed time
 * whenever a reader asks, so stored figures change only on kill, reset or putCellForTests. kill
 * moves a cached health by the weighted change. health recounts every cell when stale is set,
 * after RECOUNT_TICKS, or after the clock goes back, and that recount also drops cells with no
 * weighted lack left. Cells and kill totals are written as parallel sequences and read back by
 * index.
 */
package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.LongPredicate;
import java.util.function.ObjDoubleConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * 多様性の帳簿。升ごとに、獲物と狩る側それぞれの不足分と、それを書いた時刻を持つ。
 * 不足は時間とともに回復する。
 *
 * 健康度は 1 − Σ(不足 × 種類の重み) ÷ {@link EcoTable#scale} を 0..1 に丸めたもの。
 * サーバ全体で 1 つ、オーバーワールドの保存データに持つ。
 */
public final class EcoLedger extends OvSavedData {

    private static final String ID = "overgrown_vegetation_eco_ledger";

    /** 健康度を数え直す周期(tick)。 */
    static final long RECOUNT_TICKS = 20L;

    /**
     * Loading goes through load and ignores the registry lookup argument.
     */
    public static final Factory<EcoLedger> FACTORY = new Factory<>(EcoLedger::new, (tag, provider) -> load(tag), null);

    /**
     * 1 升ぶんの台帳。獲物と狩る側で別々に不足と時刻を持つ。
     */
    static final class Cell {
        double lackPrey;      // 獲物の不足分（頭数）
        double lackHunter;
        long atPrey;        // lackPrey を書いた時刻
        long atHunter;
    }

    /**
     * Keyed by the long from cellOf; a missing key means the cell is at its full count.
     */
    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    /**
     * Running kill totals per kind; they are saved and loaded, and reset leaves them untouched.
     */
    private long killsPrey;
    private long killsHunter;

    /** 健康度の集計結果。殺しの時は差分で更新し、それ以外は周期ごとに数え直す。 */
    private double cachedHealth = 1.0;
    /**
     * Time of the last full recount; kill and health compare now with it to notice a clock that
     * went back.
     */
    private long cachedAt;

    /**
     * true の間は集計済みの値を捨て、次に健康度を見られた時に数え直す。
     */
    private boolean stale = true;

    private EcoLedger() {
    }

    public static EcoLedger get(MinecraftServer server) {
        // Both get overloads end here with the same ID in the same level's storage, so callers
        // holding any ServerLevel of a server reach one ledger, created with the constructor when
        // absent.
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static EcoLedger get(ServerLevel level) {
        return get(level.m_7654_());
    }

    /** 保存データに繋がっていない台帳。テスト用。 */
    public static EcoLedger createDetachedForTests() {
        return new EcoLedger();
    }

    public static long now(ServerLevel level) {
        return PhaseData.clockNow(level);
    }

    /**
     * 不足 lack が elapsed tick の間に回復した後の値。1 tick あたり max(満員, 不足) ÷ 回復時間
     * だけ戻し、0 未満にはしない。
     */
    public static double lackNow(double lack, long elapsed, int full, double recoveryTicks) {
        // A lack of zero or below is reported as 0 at once.
        if (lack <= 0.0) return 0.0;
        // The rate uses the larger of full and lack, so any lack clears within recoveryTicks: with
        // full 12, lack 3 and 120000 ticks the rate is 12/120000 = 0.0001 per tick and after 10000
        // ticks 2 heads are still missing, while a lack of 24 uses 24/120000 and also needs 120000
        // ticks. A negative elapsed, from a clock that went back, counts as 0.
        return Math.max(0.0, lack - Math.max(full, lack) / recoveryTicks * Math.max(0L, elapsed));
    }

    /** 健康度から予算の倍率を決める。健康度 0 で floor、1 で 1。 */
    public static double incomeFactor(double health, double floor) {
        double h = Math.max(0.0, Math.min(1.0, health));
        // Linear between the floor and 1: health 0.4 with floor 0.5 gives 0.5 + 0.5 × 0.4 = 0.7.
        return floor + (1.0 - floor) * h;
    }

    /** チャンク座標から升の番号。升の一辺は 2^cellShift チャンク。 */
    public static long cellOf(int chunkX, int chunkZ, int cellShift) {
        // The shifts are arithmetic, so negative chunks round down: with cellShift 2, chunks
        // -4..-1 fall in cell -1 and chunks 0..3 in cell 0.
        return ChunkPos.m_45589_(chunkX >> cellShift, chunkZ >> cellShift);
    }

    private static double recoveryTicks(EcoTable eco) {
        // A day is counted as 24000 ticks, so the default 5 days gives 120000.
        return eco.recoveryDays * 24000.0;
    }

    // ---- 殺し ----

    /** 指定チャンクの升で、kind の生き物を 1 体倒したと数える。 */
    public void kill(int kind, int chunkX, int chunkZ, long now) {
        EcoTable eco = DesignData.ecosystem();
        // A kill in an untouched cell creates its entry, starting from zero lack at time 0.
        Cell cell = cells.get(cellOf(chunkX, chunkZ, eco.cellShift));
        if (cell == null) {
            cell = new Cell();
            cells.put(cellOf(chunkX, chunkZ, eco.cellShift), cell);
        }

        double recovery = recoveryTicks(eco);
        // Weighted lack is taken before and after the change so only this cell's difference
        // reaches the cached health, without visiting other cells.
        double before = weightedLack(cell, now, eco);

        if (kind == 1) {
            // The old lack is first brought forward to now, then one head is added and the time
            // reset, so recovery restarts from the new value; a hunter kill in an untouched cell
            // leaves lack 1.
            cell.lackHunter = lackNow(cell.lackHunter, now - cell.atHunter, eco.fullHunter, recovery) + 1.0;
            cell.atHunter = now;
            killsHunter++;
        } else {
            cell.lackPrey = lackNow(cell.lackPrey, now - cell.atPrey, eco.fullPrey, recovery) + 1.0;
            cell.atPrey = now;
            killsPrey++;
        }

        double after = weightedLack(cell, now, eco);
        // If the cache is already stale, or the clock went back past the last recount, the
        // difference is not applied and the next health call recounts instead.
        if (stale || now < cachedAt) {
            stale = true;
        } else {
            // With default weights and scale 50, a first prey kill lowers health by 1/50 = 0.02
            // and a first hunter kill by 2.5/50 = 0.05; recovery of other cells since the last
            // recount only shows at the next recount, at most RECOUNT_TICKS later.
            cachedHealth = Math.max(0.0, Math.min(1.0, cachedHealth - (after - before) / eco.scale));
        }

        this.m_77762_();
    }

    // ---- 持続数と多様性 ----

    /** 1 升でいま残っている持続数。 */
    public double heads(int kind, int chunkX, int chunkZ, long now) {
        EcoTable eco = DesignData.ecosystem();
        Cell cell = cells.get(cellOf(chunkX, chunkZ, eco.cellShift));
        int full = eco.full(kind);
        // No entry means nothing is missing, so the full count is returned.
        if (cell == null) return full;
        double lack = kind == 1
                ? lackNow(cell.lackHunter, now - cell.atHunter, full, recoveryTicks(eco))
                : lackNow(cell.lackPrey, now - cell.atPrey, full, recoveryTicks(eco));
        // Example: a prey lack of 3 now gives 12 − 3 = 9; the floor at 0 covers a lack above full.
        return Math.max(0.0, full - lack);
    }

    public double weightedLack(long cellKey, long now) {
        Cell cell = cells.get(cellKey);
        return cell == null ? 0.0 : weightedLack(cell, now, DesignData.ecosystem());
    }

    private static double weightedLack(Cell cell, long now, EcoTable eco) {
        double recovery = recoveryTicks(eco);
        // Prey and hunter lack each recover at their own rate from their own times before
        // weighting; prey lack 2 and hunter lack 1 give 2 × 1 + 1 × 2.5 = 4.5 with default
        // weights.
        return lackNow(cell.lackPrey, now - cell.atPrey, eco.fullPrey, recovery) * eco.weightPrey
                + lackNow(cell.lackHunter, now - cell.atHunter, eco.fullHunter, recovery) * eco.weightHunter;
    }

    /** 健康度。stale の時、{@link #RECOUNT_TICKS} が過ぎた時、時刻が戻った時に数え直す。 */
    public double health(long now) {
        // Between recounts the cached value, possibly moved by kill, is returned unchanged.
        if (stale || now - cachedAt >= RECOUNT_TICKS || now < cachedAt) recount(now);
        return cachedHealth;
    }

    /** 台帳の全升を通して健康度を数え直す。完復した升もここで捨てる。 */
    public void recount(long now) {
        EcoTable eco = DesignData.ecosystem();
        double lack = 0.0;
        boolean removedAny = false;

        // The fast iterator allows entries to be removed while walking the map.
        var iterator = cells.long2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            Cell cell = iterator.next().getValue();
            double weighted = weightedLack(cell, now, eco);
            // Cells with no weighted lack left are removed, so the map keeps only cells still
            // counting against health.
            if (weighted <= 0.0) {
                iterator.remove();
                removedAny = true;
            } else {
                lack += weighted;
            }
        }

        // The call below runs only when cells were removed, since that is the only stored change a
        // recount makes.
        if (removedAny) this.m_77762_();
        // A total weighted lack of 10 with scale 50 gives 1 − 0.2 = 0.8; a lack of 50 or more
        // gives 0.
        cachedHealth = Math.max(0.0, Math.min(1.0, 1.0 - lack / eco.scale));
        cachedAt = now;
        stale = false;
    }

    public int damagedCells() {
        // Counts stored cells, including ones that have recovered since the last recount.
        return cells.size();
    }

    /**
     * inside を満たし、いま不足の残っている升ごとに、升の番号と重みつき不足を渡す。
     */
    public void forEachDamaged(long now, LongPredicate inside, ObjDoubleConsumer<Long> visitor) {
        EcoTable eco = DesignData.ecosystem();
        // Unlike recount this leaves recovered cells in place and only skips them.
        for (var entry : cells.long2ObjectEntrySet()) {
            if (!inside.test(entry.getLongKey())) continue;
            double weighted = weightedLack(entry.getValue(), now, eco);
            if (weighted > 0.0) visitor.accept(entry.getLongKey(), weighted);
        }
    }

    public long kills(int kind) {
        return kind == 1 ? killsHunter : killsPrey;
    }

    /**
     * Kill totals are kept; stale makes the next health call recount, which with no cells gives
     * 1.0.
     */
    public void reset() {
        cells.clear();
        stale = true;
        this.m_77762_();
    }

    // ---- テスト用 ----

    /** テスト用: 保存先を通さず 1 升ぶんの台帳状態を直接置く。 */
    public void putCellForTests(long cellKey, double lackPrey, long atPrey, double lackHunter, long atHunter) {
        Cell cell = new Cell();
        cell.lackPrey = lackPrey;
        cell.atPrey = atPrey;
        cell.lackHunter = lackHunter;
        cell.atHunter = atHunter;
        cells.put(cellKey, cell);
        // Marked stale because the cached health does not include the new cell.
        stale = true;
        this.m_77762_();
    }

    // ---- 保存 ----

    public static EcoLedger load(CompoundTag tag) {
        // A new ledger starts with stale set, so its first health call recounts from the loaded
        // cells.
        EcoLedger ledger = new EcoLedger();

        long[] keys = tag.m_128467_("Keys");
        long[] atPrey = tag.m_128467_(key(tag, "AtPrey", "At2"));
        long[] atHunter = tag.m_128467_(key(tag, "AtHunter", "At3"));
        // 6 = DoubleTag の型番号
        ListTag lackPrey = tag.m_128437_(key(tag, "LackPrey", "Lack2"), 6);
        ListTag lackHunter = tag.m_128437_(key(tag, "LackHunter", "Lack3"), 6);

        // The cell count is the shortest of the five sequences, so extra entries in the longer
        // ones are ignored: 5 keys with 4 hunter lacks load 4 cells.
        int count = Math.min(keys.length,
                Math.min(atPrey.length, atHunter.length));
        count = Math.min(count, Math.min(lackPrey.size(), lackHunter.size()));
        for (int i = 0; i < count; i++) {
            Cell cell = new Cell();
            cell.lackPrey = lackPrey.m_128772_(i);
            cell.atPrey = atPrey[i];
            cell.lackHunter = lackHunter.m_128772_(i);
            cell.atHunter = atHunter[i];
            ledger.cells.put(keys[i], cell);
        }

        ledger.killsPrey = tag.m_128454_(key(tag, "KillsPrey", "Kills2"));
        ledger.killsHunter = tag.m_128454_(key(tag, "KillsHunter", "Kills3"));
        return ledger;
    }

    private static String key(CompoundTag tag, String preferred, String legacy) {
        // The first name is used when the tag has it, otherwise the second.
        return tag.m_128441_(preferred) ? preferred : legacy;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return write(tag);
    }

    /**
     * All five sequences are filled in one pass over the map, so index i in each belongs to the
     * same cell, which is how load pairs them.
     */
    public CompoundTag write(CompoundTag tag) {
        int size = cells.size();
        long[] keys = new long[size];
        long[] atPrey = new long[size];
        long[] atHunter = new long[size];
        ListTag lackPrey = new ListTag();
        ListTag lackHunter = new ListTag();

        int i = 0;
        for (var entry : cells.long2ObjectEntrySet()) {
            Cell cell = entry.getValue();
            keys[i] = entry.getLongKey();
            atPrey[i] = cell.atPrey;
            atHunter[i] = cell.atHunter;
            lackPrey.add(DoubleTag.m_128500_(cell.lackPrey));
            lackHunter.add(DoubleTag.m_128500_(cell.lackHunter));
            i++;
        }

        tag.m_128388_("Keys", keys);
        tag.m_128388_("AtPrey", atPrey);
        tag.m_128388_("AtHunter", atHunter);
        tag.m_128365_("LackPrey", lackPrey);
        tag.m_128365_("LackHunter", lackHunter);
        tag.m_128356_("KillsPrey", killsPrey);
        tag.m_128356_("KillsHunter", killsHunter);
        return tag;
    }
}
