/*
 * Keeps a saved roster of front-line nurseries, one per 4×4-chunk cell, stored in the overworld's
 * data storage. tryMake creates a nursery when an arrived swarm can give up a G1 head and the
 * placement cost can be paid. tick then visits each nursery: it marks the nursery overgrown once
 * its cell turns to forest, places a real mob at the site, and on a fixed interval refills one
 * head into an arrived expansion swarm on that cell. The mob carries the nursery's cell under KEY,
 * so its death in the overworld removes the nursery. A version counter, bumped on every roster or
 * overgrown change, lets sitesOf rebuild its per-front cache only when needed.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spawn.EnemySpawns;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 前線の苗床。
 *
 * <p>部隊が到着したセルに据えられ、そのセルに着いた拡張部隊へ定期的に頭を補充する。
 * セルが森になると過繁茂に飲み込まれ、補充をやめる。苗床の実体モブが倒されると苗床ごと消える。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontNurseries extends OvSavedData {

    public static final String ID = "overgrown_vegetation_front_nurseries";
    public static final OvSavedData.Factory<FrontNurseries> FACTORY = new OvSavedData.Factory<>(
            FrontNurseries::new, (tag, lookup) -> FrontNurseries.load(tag), null);

    /** 苗床の実体モブに刻む印（値は苗床のセル）。モブ自身の NBT に持つ。 */
    public static final String KEY = "ov_front_nursery";

    /**
     * Always resolves through the overworld's data storage, so every dimension shares one roster;
     * the factory builds an empty instance the first time and otherwise restores it through load.
     */
    public static FrontNurseries get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    // ---------- データ ----------

    /** 苗床 1 つ分。cell は 4×4 チャンクのセル座標。 */
    public static final class Nursery {
        /**
         * Packed chunk-style long of the cell coordinates, not of a chunk; cellX and cellZ unpack
         * it and it is the key used by at, onDeath and the mob's KEY tag.
         */
        final long cell;
        int front;
        /**
         * Game time of the last refill, in ticks; tick compares it against the refill interval.
         */
        long lastSpawn;
        /** セルが森になり、過繁茂に飲み込まれたか。 */
        boolean overgrown;
        /** 実体化したときの本物のモブの UUID（null＝まだ実体化していない）。 */
        @Nullable UUID real;

        Nursery(long cell, int front, long lastSpawn) {
            this.cell = cell;
            this.front = front;
            this.lastSpawn = lastSpawn;
        }

        public long cell() {
            return cell;
        }

        public int front() {
            return front;
        }

        public boolean overgrown() {
            return overgrown;
        }

        /**
         * Cell coordinates are in units of 4 chunks, so cell 1 covers chunks 4 to 7.
         */
        public int cellX() {
            return ChunkPos.m_45592_(cell);
        }

        public int cellZ() {
            return ChunkPos.m_45602_(cell);
        }

        /**
         * Centre of the cell's third chunk column: for cellX 1 this is (4 + 2) * 16 + 8 = 104; for
         * cellX -1 it is (-4 + 2) * 16 + 8 = -24.
         */
        public double x() {
            return (cellX() * 4 + 2) * 16.0 + 8.0;
        }

        public double z() {
            return (cellZ() * 4 + 2) * 16.0 + 8.0;
        }
    }

    /**
     * Insertion-ordered list with linear lookup; at most one entry per cell because tryMake
     * refuses a cell that at already finds.
     */
    private final List<Nursery> nurseries = new ArrayList<>();

    // ---------- 集計 ----------

    public static long made;
    /**
     * These counters are static and save never writes them, so they start at zero on each server
     * run and are shared by all instances.
     */
    public static long refilled;
    /** うち G1 以外の補充。 */
    public static long refilledPlant;
    public static long destroyed;
    /** 補充で払った額の累計。 */
    public static double refillPaid;

    /** 名簿が変わるたびに進む版数。 */
    private long version;

    /** 苗床一覧。 */
    public List<Nursery> nurseries() {
        // Returns the live list, not a copy; changes made through it do not bump version, so
        // sitesOf would keep serving its stale cache.
        return nurseries;
    }

    /** 指定セルに苗床があるか。 */
    @Nullable
    public Nursery at(long cell) {
        for (Nursery n : nurseries) {
            if (n.cell == cell) {
                return n;
            }
        }
        return null;
    }

    /**
     * 指定の樹域に属し、過繁茂に飲み込まれた苗床だけを返す。
     * 名簿が変わったときだけ樹域ごとの一覧を作り直す。ゲームテスト中は毎回数え直して照合する。
     */
    public List<Nursery> sitesOf(int front) {
        // The cache holds only overgrown nurseries grouped by front, and it is rebuilt whenever
        // version has moved since the last build.
        if (sitesVersion != version) {
            // Clearing drops the map entries without emptying the old lists, so views handed out
            // earlier keep their old contents.
            sites.clear();
            for (Nursery n : nurseries) {
                if (!n.overgrown) {
                    continue;
                }
                List<Nursery> list = sites.get(n.front);
                if (list == null) {
                    list = new ArrayList<>();
                    sites.put(n.front, list);
                }
                list.add(n);
            }
            sitesVersion = version;
        }
        List<Nursery> list = sites.get(front);
        if (list == null) {
            list = List.of();
        }
        // Under a game-test server the cached answer is checked against a fresh scan in roster
        // order, and any mismatch in content or order throws.
        if (ServerLifecycleHooks.getCurrentServer() instanceof GameTestServer) {
            List<Nursery> expected = new ArrayList<>();
            for (Nursery n : nurseries) {
                if (n.front == front && n.overgrown) {
                    expected.add(n);
                }
            }
            if (!expected.equals(list)) {
                throw new IllegalStateException("樹域 " + front
                        + " の苗床の覚えが食い違う: " + list.size() + " / "
                        + expected.size());
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Starts at -1 while version starts at 0, so the first call always builds the cache.
     */
    private long sitesVersion = -1;
    private final Int2ObjectOpenHashMap<List<Nursery>> sites = new Int2ObjectOpenHashMap<>();

    static {
        // 苗床 1 つにつき据える費用分を維持費へ載せる
        ForestUpkeep.addFeed((level, sink) -> {
            // Skips upkeep when the level has no server, since the roster can only be reached
            // through one.
            if (level.m_7654_() == null) {
                return;
            }
            double cost = DesignData.director().largeRaid.costStageZero * ForestEconomy.priceFactor();
            for (Nursery n : get(level.m_7654_()).nurseries) {
                // One entry per nursery at the same price as placing one, flagged by whether the
                // nursery is overgrown.
                sink.add(cost, n.overgrown);
            }
        });
    }

    // ---------- 作成 ----------

    /**
     * 部隊が到着したセルに苗床を据える。セルに苗床がなく、部隊が 2 頭以上で G1 の頭を持ち、
     * 据える費用を払えたときだけ据える。素材として G1 の頭を 1 つ部隊から引く。
     *
     * @return 作成したら true
     */
    public boolean tryMake(ServerLevel level, VirtualHordes.Swarm swarm, int tx, int tz) {
        // The tile position is packed straight into the cell key, so tx and tz are taken to be
        // cell coordinates.
        long cell = ChunkPos.m_45589_(tx, tz);
        if (at(cell) != null) {
            return false;
        }
        if (swarm.size() < 2) {
            return false;
        }
        ResourceLocation from = null;
        // Uses the first G1 type with a positive count in the map's iteration order as the
        // material head.
        for (var e : swarm.counts().entrySet()) {
            EntityType<?> t = BuiltInRegistries.f_256780_.m_7745_(e.getKey());
            if (FrontDirector.isG1(t) && e.getValue() > 0) {
                from = e.getKey();
                break;
            }
        }
        if (from == null) {
            return false; // G1 頭がない隊は巣にしない
        }
        double cost = DesignData.director().largeRaid.costStageZero * ForestEconomy.priceFactor();
        // All checks that do not spend run first, so a refused request never costs anything; the
        // head is taken only after payment succeeds.
        if (!ForestDirector.get(level).tryPayUnit(level, cost, 0.0, false)) {
            return false;
        }
        swarm.takeHeadsOf(from, 1);
        Nursery n = new Nursery(cell, swarm.front(), level.m_46467_());
        nurseries.add(n);
        // Adding a nursery bumps version so the sitesOf cache is rebuilt.
        version++;
        made++;
        m_77762_();
        VirtualHordes.get(level.m_7654_()).touch();
        return true;
    }

    // ---------- 毎 tick ----------

    public void tick(ServerLevel level, VirtualHordes hordes) {
        FrontTable t = DesignData.front();
        long now = level.m_46467_();
        // Converts seconds to ticks at 20 per second and truncates; for example, 2.5 seconds gives
        // 50 ticks.
        long interval = (long) (t.nurseryIntervalSeconds * 20.0);
        PhaseData pd = PhaseData.get(level);
        // Iterates over a copy so the loop is unaffected if the roster changes while it runs.
        for (Nursery n : new ArrayList<>(nurseries)) {
            // セルが森になったら苗床は飲み込まれ、以後は補充しない
            if (!n.overgrown && FrontDirector.cellForest(pd, n.cellX(), n.cellZ())) {
                n.overgrown = true;
                version++;
                m_77762_();
            }
            // Runs for overgrown nurseries too, so the real mob is still placed after a nursery
            // stops refilling.
            ensureReal(level, n);
            // On a refill the timestamp moves to now even when refill returns without adding a
            // head, so each nursery tries at most once per interval.
            if (!n.overgrown && now - n.lastSpawn >= interval) {
                n.lastSpawn = now;
                refill(level, hordes, n);
                m_77762_();
            }
        }
    }

    /**
     * 苗床のセルに着いた、まだ上限に満たない拡張部隊へ 1 頭補充する。
     * 樹域が目標数に達しているとき、全体の上限を超えているとき、予備を割るとき、
     * 払えないときは何もしない。G1 の補充は nurseryPriceFactor 倍の額で払う。
     */
    void refill(ServerLevel level, VirtualHordes hordes, Nursery n) {
        FrontTable t = DesignData.front();
        // A swarm qualifies only while its size is below this phase-dependent cap.
        int unitMax = t.unitMax(DirectorGates.phase(level));
        VirtualHordes.Swarm target = null;
        for (VirtualHordes.Swarm s : hordes.swarms()) {
            // Picks the first expansion swarm that has arrived and is below the cap, whose target
            // cell key equals the nursery's coordinates packed with X in the upper 32 bits and Z
            // in the lower 32.
            if (s.purpose() == UnitPurpose.EXPAND && s.arrived() && s.size() < unitMax
                    && FrontDirector.cellKey(s.tx(), s.tz())
                    == ((long) n.cellX() << 32 | n.cellZ() & 0xffffffffL)) {
                target = s;
                break;
            }
        }
        if (target == null) {
            return;
        }
        // A swarm with a negative front counts toward the nursery's own front instead.
        int front = target.front() >= 0 ? target.front() : n.front;
        if (FrontDirector.atTarget(front)) {
            FrontDirector.nurseryAtTargetSkips++;
            return;
        }
        if (FrontDirector.overGlobalCap(Fronts.get(level.m_7654_()))) {
            FrontDirector.nurseryGlobalCapSkips++;
            return;
        }
        EntityType<?> type = FrontDirector.pickType(level, level.m_213780_(), DirectorGates.phase(level));
        if (type == null) {
            return;
        }
        boolean g1 = FrontDirector.isG1(type);
        double unitPrice = ForestUpkeep.unitPrice(type, g1);
        // A G1 head costs its unit price times nurseryPriceFactor; for example, 10 × 1.5 = 15,
        // while other types pay the plain unit price.
        double cost = g1 ? unitPrice * t.nurseryPriceFactor : unitPrice;
        ForestDirector director = ForestDirector.get(level);
        // Keeps the reserve intact: with 100 available, a cost of 30 and a reserve of 80, the
        // result is 70 < 80, so the refill is skipped.
        if (director.available(level) - cost < FrontDirector.reserve(level)) {
            return;
        }
        if (!director.tryPayUnit(level, cost, unitPrice, false)) {
            return;
        }
        target.addHeads(BuiltInRegistries.f_256780_.m_7981_(type), 1, cost);
        FrontDirector.addHead(front);
        refilled++;
        if (!g1) {
            refilledPlant++;
        }
        refillPaid += cost;
        hordes.touch();
    }

    /** 苗床の場所でエンティティが動いているとき、実体モブがまだなければ 1 体据える。 */
    void ensureReal(ServerLevel level, Nursery n) {
        // Y 64 only fixes the column; the actual spawn height comes from findSpawnSurface below.
        BlockPos pos = BlockPos.m_274561_(n.x(), 64.0, n.z());
        // Does nothing unless the chunk is already loaded and the position is entity-ticking.
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
                || !level.m_143340_(pos)) {
            return;
        }
        if (n.real != null && level.m_8791_(n.real) != null) {
            return;
        }
        // Once a UUID is recorded, no new mob is placed, whether or not that entity is currently
        // found in the level.
        if (n.real != null) {
            return;
        }
        // ZOMBIE を最初に試し、なければ他の種から選ぶ
        EntityType<?> type = G1Fate.nurseryTypeOf(G1Species.ZOMBIE);
        if (type == null) {
            for (G1Species sp : G1Species.values()) {
                type = G1Fate.nurseryTypeOf(sp);
                if (type != null) {
                    break;
                }
            }
        }
        if (type == null) {
            return;
        }
        BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, pos.m_123341_(), pos.m_123343_());
        if (surface == null) {
            return;
        }
        Mob real = EnemySpawns.create(level, type, surface, MobSpawnType.EVENT, level.m_213780_());
        if (real == null) {
            return;
        }
        // Tags the mob with the nursery's cell so onDeath can find the nursery again.
        real.getPersistentData().m_128356_(KEY, n.cell);
        real.m_21530_(); // 据えたモブが消えないようにする
        // The UUID is recorded only if adding the mob to the level succeeds, so a failed add is
        // retried on a later tick.
        if (level.m_7967_(real)) {
            n.real = real.m_20148_();
            m_77762_();
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Only deaths in the overworld count, matching the overworld storage used by get.
        if (!(e.m_9236_() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        if (!e.getPersistentData().m_128441_(KEY)) {
            return;
        }
        FrontNurseries data = get(level.m_7654_());
        Nursery n = data.at(e.getPersistentData().m_128454_(KEY));
        if (n == null) {
            return;
        }
        // Removes only the nursery whose cell matches the tag; a tagged mob whose nursery is
        // already gone is ignored.
        data.nurseries.remove(n); // 実体が倒されたら苗床ごと消す
        data.version++;
        destroyed++;
        data.m_77762_();
        // The roster shrank, so cached upkeep is invalidated and no longer counts this nursery's
        // placement cost.
        ForestUpkeep.invalidate();
    }

    /** 苗床の集計を 1 行で返す。 */
    public static String describe(ServerLevel level) {
        FrontNurseries data = get(level.m_7654_());
        int og = 0;
        for (Nursery n : data.nurseries) {
            if (n.overgrown) {
                og++;
            }
        }
        // Uses the ROOT locale so the number formatting does not depend on the server's locale.
        return String.format(Locale.ROOT,
                "現地の苗床: %d(過繁茂になって出す所 %d)・これまで 作った %d・補充 %d"
                        + " 体(G2 以降 %d・払った %.0f)・壊された %d",
                data.nurseries.size(), og, made, refilled, refilledPlant, refillPaid,
                destroyed);
    }

    /** テスト用：最後の補充の時刻を ticks だけ過去へずらす。 */
    public void ageForTests(long ticks) {
        for (Nursery n : nurseries) {
            // Moving lastSpawn back makes the interval test in tick pass sooner without waiting
            // for real game time.
            n.lastSpawn -= ticks;
        }
    }

    /** テスト用：苗床をすべて消す。 */
    public void clearForTests() {
        nurseries.clear();
        version++;
        m_77762_();
    }

    // ---------- NBT 永続化 ----------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Nursery n : nurseries) {
            CompoundTag e = new CompoundTag();
            e.m_128356_("Cell", n.cell);
            e.m_128405_("Front", n.front);
            e.m_128356_("Last", n.lastSpawn);
            e.m_128379_("Og", n.overgrown);
            if (n.real != null) {
                // Written only for a mob that was actually placed; load treats a missing entry as
                // not yet placed.
                e.m_128362_("Real", n.real); // 実体モブの UUID
            }
            list.add(e);
        }
        tag.m_128365_("Nurseries", list);
        return tag;
    }

    public static FrontNurseries load(CompoundTag tag) {
        FrontNurseries data = new FrontNurseries();
        // Type 10 is the NBT compound tag, so any other kind of entry in the list is not read.
        for (Tag t : tag.m_128437_("Nurseries", 10)) {
            CompoundTag e = (CompoundTag) t;
            Nursery n = new Nursery(e.m_128454_("Cell"), e.m_128451_("Front"), e.m_128454_("Last"));
            n.overgrown = e.m_128471_("Og");
            if (e.m_128403_("Real")) {
                // Without a stored UUID, real stays null and ensureReal places a new mob once the
                // site is ticking.
                n.real = e.m_128342_("Real");
            }
            data.nurseries.add(n);
        }
        return data;
    }
}
