/*
 * Keeps a saved list of watcher sites that are planted beside a broken swarm's cell, charged for,
 * grown, and given one spawned mob each once grown. tryPlant picks a non-forest neighbor cell,
 * pays through ForestDirector and appends a Site. tick ages each site on the level clock and calls
 * ensureReal, which spawns a PHYLLOSENS tagged with the site id and tracks its UUID. onDeath
 * removes the site whose id the dying mob carries. Grown sites are also bucketed into a lazily
 * rebuilt grid for nearGrown, and each change sent through m_77762_ marks that grid stale. A
 * static feed adds one upkeep charge per site to the overworld's spending.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.registry.ModPhyllosens;
import com.veltera.overgrownvegetation.spawn.EnemySpawns;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 前線の群れが破られたチャンクの隣へ植えるフィロセンスの目。
 * 植えると維持費がかかり、育ち切ると実体が立つ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontWatchers extends OvSavedData {
    /**
     * Name under which get stores and looks up this data.
     */
    public static final String ID = "overgrown_vegetation_front_watchers";
    /** 実体に載せる目の id のタグ名。 */
    public static final String KEY = "ov_front_watcher";
    /**
     * New worlds get an empty instance from the constructor; saved data is restored through load,
     * and the provider argument is ignored.
     */
    public static final OvSavedData.Factory<FrontWatchers> FACTORY = new OvSavedData.Factory<>(FrontWatchers::new,
            (tag, provider) -> load(tag), null);

    /**
     * One planted watcher at block column x, z as chosen by tryPlant, with an id drawn from
     * nextId.
     */
    public static final class Site {
        final int id;
        final int x;
        final int z;
        /** 派遣元の前線。 */
        final int front;
        /**
         * Level time at planting; tick measures growth from it, and ageForTests moves it back.
         */
        final long plantedAt;
        /**
         * Set once the growth time has passed and never cleared; only grown sites are indexed and
         * get a mob.
         */
        boolean grown;
        /** 立てた実体の UUID（見失ったら null に戻す）。 */
        UUID real;
        /**
         * Consecutive ensureReal calls in a loaded chunk that failed to find the mob by real; it
         * is not saved, so it restarts at zero after loading.
         */
        int miss;

        Site(int id, int x, int z, int front, long plantedAt) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.front = front;
            this.plantedAt = plantedAt;
        }

        public int x() { return x; }
        public int z() { return z; }
        public boolean grown() { return grown; }
    }

    /**
     * Shared by tick, the upkeep feed and every query, in plant order; sites leave it only through
     * onDeath or clearForTests.
     */
    private final List<Site> sites = new ArrayList<>();
    /**
     * Raised on each plant or addForTests and saved as Next; ids start at 1.
     */
    private int nextId = 1;

    // 累計カウンタ（保存しない）
    public static long planted;
    /**
     * Counts sites removed because their mob died; like planted and paid it is static, so one
     * value spans every instance in the process, and nothing shown resets it.
     */
    public static long killed;
    /** 支出した費用の累計。 */
    public static double paid;

    /**
     * Looks the data up under ID, using FACTORY's load when saved data exists and its constructor
     * otherwise.
     */
    public static FrontWatchers get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    /**
     * Hands out the live list itself; callers that change it must call m_77762_ so the grown index
     * is rebuilt.
     */
    public List<Site> sites() { return sites; }

    /** 1体ぶんの費用＝フィロセンスの維持費単価（無ければ設計値）。 */
    public static double price() {
        // A unit price of zero or below counts as missing, so 0 falls back to the design cost
        // while 2.5 is used as is.
        double u = ForestUpkeep.unitPrice(ModPhyllosens.PHYLLOSENS.get(), false);
        return u > 0 ? u : DesignData.director().watcher.cost;
    }

    /**
     * 破られた群れがいたセルから、隣の非森セルへ費用を払って目を植える。
     */
    public boolean tryPlant(ServerLevel level, VirtualHordes.Swarm seed, int seedCellX, int seedCellZ) {
        FrontTable t = DesignData.front();
        // Disabled watchers, a closed WATCHER gate or a hoarding director each return false before
        // any cost is checked.
        if (!t.frontWatchersEnabled || !DirectorGates.open(level, DirectorGates.Gate.WATCHER)) return false;
        if (ForestDirector.hoarding()) return false;

        PhaseData pd = PhaseData.get(level);
        // 派遣元の前線から最も遠い隣接非森セルを選ぶ（前線が無ければ群れのセル中心から測る）
        Fronts.Front from = Fronts.get(level.m_7654_()).byId(seed.front());
        // Cells are 4 chunks (64 blocks) wide; with no front the base is (cell*4+2)*16, so cell 3
        // gives 224, the start of chunk 14, the third of chunks 12 to 15.
        double bx = from != null ? from.x() : (seedCellX * 4 + 2) * 16.0;
        double bz = from != null ? from.z() : (seedCellZ * 4 + 2) * 16.0;
        // bx2 at Integer.MIN_VALUE marks that no neighbor has qualified yet; bd at -1 makes the
        // first non-forest neighbor win, since its squared distance is at least 0.
        int bx2 = Integer.MIN_VALUE, bz2 = 0; double bd = -1;
        // Neighbors are tried in the order +x, -x, +z, -z; only a strictly larger distance
        // replaces the best, so a tie keeps the earlier direction.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = seedCellX + d[0], nz = seedCellZ + d[1];
            if (FrontDirector.cellForest(pd, nx, nz)) continue;
            // The candidate is the middle of the neighbor cell's third chunk, e.g. nx = 2 gives
            // (2*4+2)*16+8 = 168.
            double ux = (nx * 4 + 2) * 16 + 8, uz = (nz * 4 + 2) * 16 + 8;
            double dd = (ux - bx) * (ux - bx) + (uz - bz) * (uz - bz);
            if (dd > bd) { bd = dd; bx2 = nx; bz2 = nz; }
        }
        if (bx2 == Integer.MIN_VALUE) return false;   // 四方が皆森なら、根を張る地面がない
        int x = (bx2 * 4 + 2) * 16 + 8, z = (bz2 * 4 + 2) * 16 + 8;
        // Spacing counts every site, grown or not, and near uses a strict less-than, so a site
        // exactly frontWatcherSpacingBlocks away does not block planting.
        if (FrontTrees.managed(level, x + 0.5, z + 0.5) || near(x, z, t.frontWatcherSpacingBlocks)) return false;

        double cost = price();
        ForestDirector d = ForestDirector.get(level);
        // The 1e-9 slack lets a balance that misses the cost only by rounding reach tryPay, which
        // can still refuse.
        if (d.available(level) + 1e-9 < cost) return false;
        if (!d.tryPay(level, cost)) return false;

        // plantedAt uses the same clock that tick reads, so growth counts from this moment.
        sites.add(new Site(nextId++, x, z, seed.front(), level.m_46467_()));
        planted++;
        paid += cost;
        // Goes through the override below, which also marks the grown index stale.
        m_77762_();
        return true;
    }

    /**
     * Compares squared distances against r squared, so no square root is needed; an empty list
     * gives false.
     */
    boolean near(double x, double z, double r) {
        double r2 = r * r;
        for (Site s : sites) {
            double dx = s.x - x, dz = s.z - z;
            if (dx * dx + dz * dz < r2) return true;
        }
        return false;
    }

    /** 育ち切った目を引く格子の一辺（ブロック）。 */
    private static final int GRID = 128;
    /**
     * Maps a grid cell to the grown sites inside it; it is filled only by reindex and holds the
     * same Site objects as sites.
     */
    private final Long2ObjectOpenHashMap<List<Site>> grownIndex = new Long2ObjectOpenHashMap<>();
    /**
     * Starts true so the first nearGrown builds the index; every m_77762_ call and ageForTests set
     * it again.
     */
    private boolean indexDirty = true;

    // 植えた目の維持費をオーバーワールドの支出に載せる
    static {
        ForestUpkeep.addFeed((level, sink) -> {
            // Only the overworld is charged; other dimensions and a level without a server add
            // nothing.
            if (level.m_7654_() == null || level.m_46472_() != Level.f_46428_) return;
            double price = price();
            // Every site adds one charge at the current price, grown or not, flagged by
            // ForestEconomy.inForest for its column; removal in onDeath or clearForTests is what
            // ends a site's charge.
            for (Site s : get(level.m_7654_()).sites) {
                sink.add(price, ForestEconomy.inForest(level, s.x, s.z));
            }
        });
    }

    /**
     * Rebuilds from scratch; floorDiv keeps negatives in the right cell, so x = -1 falls in cell
     * -1 rather than 0, and x = 300 in cell 2.
     */
    private void reindex() {
        grownIndex.clear();
        for (Site s : sites) {
            if (!s.grown) continue;
            grownIndex.computeIfAbsent(ChunkPos.m_45589_(Math.floorDiv(s.x, GRID),
                    Math.floorDiv(s.z, GRID)), k -> new ArrayList<>()).add(s);
        }
        indexDirty = false;
    }

    /**
     * Every change flag also marks the grown index stale, so planting, growth, spawning and
     * removal all lead to a rebuild on the next nearGrown.
     */
    @Override
    public void m_77762_() { super.m_77762_(); indexDirty = true; }

    /**
     * 育ち切った目が pos から radius 以内にあるか。
     */
    public static boolean nearGrown(ServerLevel level, BlockPos at, double radius) {
        if (level.m_7654_() == null) return false;
        FrontWatchers w = get(level.m_7654_());
        // An empty list answers false without building the index.
        if (w.sites.isEmpty()) return false;
        if (w.indexDirty) w.reindex();
        double r2 = radius * radius;
        // Scans ceil(radius/128) cells on each side, so radius 200 gives spread 2 and a 5 by 5
        // block of cells; the distance test below trims that square to a circle that includes
        // radius itself.
        int spread = (int) Math.ceil(radius / GRID);
        int gx = Math.floorDiv(at.m_123341_(), GRID), gz = Math.floorDiv(at.m_123343_(), GRID);
        for (int ix = -spread; ix <= spread; ix++)
            for (int iz = -spread; iz <= spread; iz++) {
                List<Site> row = w.grownIndex.get(ChunkPos.m_45589_(gx + ix, gz + iz));
                if (row == null) continue;
                for (Site s : row) {
                    double dx = s.x - at.m_123341_(), dz = s.z - at.m_123343_();
                    if (dx * dx + dz * dz <= r2) return true;
                }
            }
        return false;
    }

    /**
     * 目を育て、育ち切ったものには実体を立てる。
     */
    public void tick(ServerLevel level) {
        // 育ち日数は1日24000tick
        long growTicks = (long) (DesignData.director().watcher.growDays * 24000);
        long now = level.m_46467_();
        for (Site s : sites) {
            // A site grows once at least growTicks have passed since planting, and the change is
            // flagged so the index picks it up.
            if (!s.grown && now - s.plantedAt >= growTicks) {
                s.grown = true;
                m_77762_();
            }
            // Grown sites are checked on every tick, so a lost or never-spawned mob is retried
            // until one is added.
            if (s.grown) ensureReal(level, s);
        }
    }

    void ensureReal(ServerLevel level, Site s) {
        // チャンクが読み込まれている時だけ扱う
        BlockPos probe = new BlockPos(s.x, 64, s.z);
        // If either check fails, nothing changes, including miss, so time spent unloaded never
        // counts toward losing the mob.
        if (level.m_7726_().m_7131_(s.x >> 4, s.z >> 4) == null || !level.m_143340_(probe)) return;
        if (s.real != null) {
            // Finding the mob clears the miss count, so only unbroken runs of failures count.
            if (level.m_8791_(s.real) != null) { s.miss = 0; return; }
            if (++s.miss < 10) return;   // 10回続けて見つからなければ失ったとみなす
            // After the UUID is dropped, the method falls through and spawns a replacement in this
            // same call.
            s.miss = 0;
            s.real = null;
            m_77762_();
        }
        // 地表に立てる
        BlockPos at = TreeCanopyGroundFinder.findSpawnSurface(level, s.x, s.z);
        // With no surface, or no mob created, nothing is recorded and the next tick tries again.
        if (at == null) return;
        Mob m = EnemySpawns.create(level, ModPhyllosens.PHYLLOSENS.get(), at, MobSpawnType.EVENT, level.m_213780_());
        if (m == null) return;
        // 目の id を載せ、消えないようにする
        m.getPersistentData().m_128405_(KEY, s.id);
        m.m_21530_();
        // real is set only when adding the mob succeeds; otherwise it stays null and the next tick
        // spawns again.
        if (level.m_7967_(m)) { s.real = m.m_20148_(); m_77762_(); }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Only overworld deaths count, matching the level that the upkeep feed charges.
        if (!(e.getEntity().m_9236_() instanceof ServerLevel sl) || sl.m_46472_() != Level.f_46428_) return;
        if (e.getEntity().getPersistentData().m_128441_(FrontWatchers.KEY)) {
            int id = e.getEntity().getPersistentData().m_128451_(FrontWatchers.KEY);
            FrontWatchers w = get(sl.m_7654_());
            // removeIf reports whether any site had that id, so a mob whose site is already gone,
            // e.g. after clearForTests, changes neither killed nor the saved data.
            boolean wasGrown = w.sites.removeIf(s -> s.id == id);
            if (wasGrown) { killed++; w.m_77762_(); }
        }
    }

    /**
     * 育ち切った目を直接置く（検証用）。
     */
    public void addForTests(int x, int z, int front) {
        // plantedAt 0 and grown already true skip the growth wait; tick spawns the mob once its
        // chunk is loaded.
        Site s = new Site(nextId++, x, z, front, 0);
        s.grown = true;
        sites.add(s);
        m_77762_();
    }

    /** 検証用の集計「目の数,育ち切った数,実体の数,倒された数」。 */
    public static String stats(ServerLevel level) {
        FrontWatchers w = get(level.m_7654_());
        // real counts sites with a recorded UUID, including ones whose mob ensureReal is still
        // counting misses for.
        int grown = 0, real = 0;
        for (Site s : w.sites) {
            if (s.grown) grown++;
            if (s.real != null) real++;
        }
        return w.sites.size() + "," + grown + "," + real + "," + killed;
    }

    /** 状況表示用の1行。 */
    public static String describe(ServerLevel level) {
        FrontWatchers w = get(level.m_7654_());
        int grown = 0;
        for (Site s : w.sites) if (s.grown) grown++;
        // Locale.ROOT keeps number formatting independent of the server's locale; %.0f rounds paid
        // to a whole number.
        return String.format(Locale.ROOT,
                "前線のフィロセンス: %d(育ち切った %d)・これまで 植えた %d(払った %.0f)・倒された %d",
                w.sites.size(), grown, planted, paid, killed);
    }

    /** 既存の目を ticks だけ古くする（検証用）。 */
    public void ageForTests(long ticks) {
        // Sites are rebuilt because plantedAt is final; copies keep id, position, grown and real,
        // but miss restarts at 0.
        List<Site> aged = new ArrayList<>();
        for (Site s : sites) {
            Site c = new Site(s.id, s.x, s.z, s.front, s.plantedAt - ticks);
            c.grown = s.grown;
            c.real = s.real;
            aged.add(c);
        }
        sites.clear();
        sites.addAll(aged);
        indexDirty = true;
    }

    public void clearForTests() {
        // Only the list is emptied; nextId and the static counters keep their values.
        sites.clear();
        m_77762_();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        ListTag list = new ListTag();
        for (Site s : sites) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Id", s.id);
            t.m_128405_("X", s.x);
            t.m_128405_("Z", s.z);
            t.m_128405_("Front", s.front);
            t.m_128356_("At", s.plantedAt);
            t.m_128379_("Grown", s.grown);
            // Real is written only when present, and miss is never written.
            if (s.real != null) t.m_128362_("Real", s.real);
            list.add(t);
        }
        tag.m_128365_("Sites", list);
        tag.m_128405_("Next", nextId);
        return tag;
    }

    public static FrontWatchers load(CompoundTag tag) {
        FrontWatchers w = new FrontWatchers();
        // Type 10 is the compound tag id, which is what the cast below expects.
        for (Tag raw : tag.m_128437_("Sites", 10)) {
            CompoundTag t = (CompoundTag) raw;
            Site s = new Site(t.m_128451_("Id"), t.m_128451_("X"), t.m_128451_("Z"), t.m_128451_("Front"), t.m_128454_("At"));
            s.grown = t.m_128471_("Grown");
            // A missing Real leaves real null, so once grown and loaded the site spawns a fresh
            // mob.
            if (t.m_128403_("Real")) s.real = t.m_128342_("Real");
            w.sites.add(s);
        }
        // A missing Next reads as 0 and becomes 1.
        w.nextId = Math.max(1, tag.m_128451_("Next"));
        return w;
    }
}
