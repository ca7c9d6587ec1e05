/*
 * Measures the forest economy while switched on by start and writes one CSV row per in-game day
 * into a soak folder, plus per-raid rows and slow-tick stack dumps. Other director classes report
 * into it through spent, decision, large and frontRaid, and it reads cumulative counters from
 * other classes directly. The pre-tick handler records the tick start and keeps a watchdog thread
 * running. The post-tick handler times the tick, and once every 20 ticks it accrues income, keeps
 * players alive, kills raiders near the first player and detects the day change. All state is
 * static, and resetDay takes fresh baselines of the other classes' running totals so that each day
 * row reports that day's deltas.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.fissure.FissureData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.data.LargeRaidTable;
import com.veltera.overgrownvegetation.drift.DriftRaids;
import com.veltera.overgrownvegetation.drift.DriftShore;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.front.FrontDirector;
import com.veltera.overgrownvegetation.front.FrontOutposts;
import com.veltera.overgrownvegetation.front.FrontRaids;
import com.veltera.overgrownvegetation.front.FrontTrees;
import com.veltera.overgrownvegetation.front.FrontWatchers;
import com.veltera.overgrownvegetation.front.Fronts;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.organ.ForestOrgans;
import com.veltera.overgrownvegetation.organ.OrganKind;
import com.veltera.overgrownvegetation.organ.OrganPlanner;
import com.veltera.overgrownvegetation.organ.OrganWorld;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spawn.PlantMarch;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 森の経済を計測するだけの器具。数式は触らない。
 * 1日ごとに soak フォルダへCSVを書き出す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EconomySoak {
    /**
     * Static holder only; no instances are made.
     */
    private EconomySoak() {}

    /**
     * Volatile because the watchdog thread reads it to decide when to exit its loop, while the
     * server thread sets it.
     */
    public static volatile boolean on;
    /**
     * -1 means no day has been captured yet; the first post-tick after start adopts the current
     * day without writing a row.
     */
    private static long dayIndex = -1;

    /** 呼び出し元ごとの消費額の合計。 */
    private static final Map<String, Double> SPENT = new TreeMap<>();
    /** その日の流入と、日初の累計値。 */
    private static double incForest, incLey, incTree;
    /**
     * Values of ForestEconomy's running totals at day start; the day row writes current minus
     * these.
     */
    private static double base0Infect, base0Death, base0Despawn;
    /**
     * Indexed by the kind chosen in repel: 0 wave, 1 hoard, 2 large, 3 plant march, 4 front raid,
     * 5 hunt.
     */
    private static final long[] repelled = new long[6]; // wave,hoard,large,plant,front-raid,hunt
    /**
     * Times are System.nanoTime values; tickSum and tickMax are in nanoseconds and are converted
     * to milliseconds only when the day row is written.
     */
    private static long tickSum, tickMax, tickCount, tickStart;
    /**
     * Null until start succeeds; append and frontRaid write nothing while it is null.
     */
    private static Path dir;
    /**
     * Copy of RaidSpawns.lastMisses taken at day start, so the three miss columns are per-day
     * differences.
     */
    private static final long[] base0Miss = new long[3];
    private static int base0Ferried;

    /**
     * Attributes a positive spend to the nearest caller outside ForestDirector and this class, so
     * the key names who asked rather than the director doing the spending.
     */
    static void spent(double g) {
        // Zero and negative amounts are ignored, so refunds never reduce a caller's total.
        if (!on || g <= 0) return;
        // The key is the simple class name plus method name, for example "FrontRaids.send"; it
        // falls back to "?" when every frame on the stack belongs to the two skipped classes.
        var who = StackWalker.getInstance().walk(s -> s
                .filter(f -> !f.getClassName().endsWith(".ForestDirector")
                        && !f.getClassName().endsWith(".EconomySoak"))
                .findFirst()
                .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1)
                        + "." + f.getMethodName())
                .orElse("?"));
        // Two spends of 3.5 from the same caller merge to 7.0; the lock is shared with resetDay
        // and writeDay, which clear and read the map.
        synchronized (SPENT) { SPENT.merge(who, g, Double::sum); }
    }

    /** 前線の襲撃を1行ずつ記録する。 */
    public static void frontRaid(ServerLevel level, long raid, String kind, int base,
                                 String pick, String from, int sent, int cap,
                                 int srcHeads, int srcTarget, int srcRaidable) {
        // Unlike the daily counters, this also needs dir, since it writes immediately instead of
        // accumulating.
        if (!on || dir == null) return;
        // The day column is fractional: a clock of 36000 is written as 1.500. A cap of at least a
        // quarter of Integer.MAX_VALUE is written as -1.
        append("front-raids.csv",
                "day,phase,raid,kind,base,pick,sent,cap,srcHeads,srcTarget,srcRaidable,from\n",
                String.format(Locale.ROOT, "%.3f,%d,%d,%s,%d,%s,%d,%d,%d,%d,%d,%s%n",
                        PhaseData.clockNow(level) / 24000.0,
                        PhaseData.get(level).getPhase(), raid, kind, base, pick, sent,
                        cap >= Integer.MAX_VALUE / 4 ? -1 : cap, srcHeads, srcTarget, srcRaidable, from));
    }

    /**
     * Indexes match decision: skip goes to 0, introSmall to 4, and otherwise the chosen scale's
     * ordinal plus one, so ordinals 0 to 2 fill the small, medium and large slots.
     */
    private static final long[] decisions = new long[5]; // skip,small,medium,large,introSmall
    /**
     * Largest savedDays seen since the day's reset, not a sum.
     */
    private static double maxSavedDays;
    /** 大きな襲撃の予兆と開始の数。 */
    private static long largeOmen, largeBegun;

    /**
     * Skip is checked before introSmall and introSmall before chosen, so chosen is only
     * dereferenced when both flags are false and may be null otherwise.
     */
    static void decision(boolean skip, RaidScales.RaidScale chosen,
                         boolean introSmall, double savedDays) {
        if (!on) return;
        if (skip) decisions[0]++;
        else if (introSmall) decisions[4]++;
        else decisions[1 + chosen.ordinal()]++;
        maxSavedDays = Math.max(maxSavedDays, savedDays);
    }

    /**
     * Each call counts one omen or one begun large raid for the current day.
     */
    static void large(boolean omen) {
        if (!on) return;
        if (omen) largeOmen++;
        else largeBegun++;
    }

    /**
     * Returns a message for the caller to show instead of throwing; if the folder cannot be
     * created, measuring stays off.
     */
    public static String start(MinecraftServer srv) {
        dir = srv.m_6237_().toPath().resolve("soak");
        try { Files.createDirectories(dir); } catch (IOException e) { return "フォルダを作れない: " + e.getMessage(); }
        on = true;
        // Forces the next post-tick to take the current day as the starting point rather than
        // writing a row for a stale day.
        dayIndex = -1; // 次のティックで日初を拾う
        resetDay();
        // Gives the first post-tick a start time even if no pre-tick ran while measuring was on.
        tickStart = System.nanoTime();
        return "計測を始めた: " + dir.toAbsolutePath();
    }

    /**
     * Only clears the flag; the watchdog thread sees it on its next wake-up and ends. Today's
     * partial data is never written.
     */
    public static String stop() { on = false; return "計測を止めた"; }

    /**
     * The repel counts shown are only the first four kinds; the ring-water report for every base
     * is appended after them.
     */
    public static String status(ServerLevel sl) {
        return String.format(Locale.ROOT,
                "計測 %s・%d 日目・撃退 送り込み %d / 貯めた %d / 大きな %d / 植物の行進 %d",
                on ? "中" : "止まっている", dayIndex, repelled[0], repelled[1],
                repelled[2], repelled[3]) + ringWater(sl);
    }

    /** 各拠点を囲む襲撃の出現輪の上で、水の列がいくつあるかを数える。 */
    private static String ringWater(ServerLevel sl) {
        LargeRaidTable d = DesignData.director().largeRaid;
        // Probes sit midway between the spawn radii, for example 48 and 80 blocks give a 64-block
        // ring.
        double r = (d.spawnMinBlocks + d.spawnMaxBlocks) * 0.5;
        // 24 probes place one column every 15 degrees around each base.
        int probes = 24;
        StringBuilder sb = new StringBuilder();
        var bm = BaseMemory.get(sl.m_7654_());
        for (var base : bm.bases()) {
            int water = 0, rooted = 0;
            for (int i = 0; i < probes; i++) {
                double ang = 2 * Math.PI * i / probes;
                int tx = Mth.m_14107_(base.centerX() + Math.cos(ang) * r);
                int tz = Mth.m_14107_(base.centerZ() + Math.sin(ang) * r);
                var col = DriftShore.column(sl, tx, tz, sl.m_5736_() - 1);
                // Columns that come back UNKNOWN count toward neither total, so "read" can be
                // below 24 and the water count is out of those read.
                if (col != DriftShore.Col.UNKNOWN) {
                    rooted++;
                    if (col == DriftShore.Col.WATER) water++;
                }
            }
            // The island verdict comes from DriftRaids.acrossWater with its own spawn band, a
            // fixed height and the drift minimum depth, so it does not depend on the probe counts
            // above.
            boolean island = DriftRaids.acrossWater(sl, base.centerX(), base.centerZ(),
                    new int[]{(int) d.spawnMinBlocks, (int) d.spawnMaxBlocks,
                            sl.m_5736_() - 1, DesignData.drift().drift.minDepth});
            sb.append(String.format(Locale.ROOT,
                    "・拠点 #%d (%.0f, %.0f) の輪(半径 %.0f)の水 %d / 読めた %d → %s",
                    base.id(), base.centerX(), base.centerZ(), r, water, rooted,
                    island ? "島" : "島ではない"));
        }
        return sb.toString();
    }

    /**
     * Called at start and after each day row; everything reported per day must be zeroed or
     * re-baselined here.
     */
    private static void resetDay() {
        synchronized (SPENT) { SPENT.clear(); }
        incTree = incLey = incForest = 0;
        base0Infect = ForestEconomy.gainedInfect;
        base0Death = ForestEconomy.refundedDeath;
        base0Despawn = ForestEconomy.refundedDespawn;
        Arrays.fill(repelled, 0L);
        // Exactly three entries are copied, matching the three miss columns of the day row.
        System.arraycopy(RaidSpawns.lastMisses, 0, base0Miss, 0, 3);
        base0Ferried = DriftRaids.ferried;
        Arrays.fill(decisions, 0L);
        maxSavedDays = 0;
        largeOmen = largeBegun = 0;
        tickCount = tickMax = tickSum = 0;
        // storageStats also moves these baselines each time it runs, so overflow is measured since
        // the last of the two.
        prevOverflow = StorageOverflow.total;
        prevOverflowSpore = StorageOverflow.sporeTotal;
    }

    /** tickが SPIKE_MS 以上続いたら、サーバースレッドの積み重ねを書き出す。 */
    private static final long SPIKE_MS = 500L;
    /**
     * Start of the tick currently in progress, read by the watchdog thread.
     */
    private static volatile long spikeTickStart;
    /**
     * Thread whose stack is dumped; captured on each pre-tick.
     */
    private static volatile Thread serverThread;
    /**
     * Start time of the tick that has already been dumped or has finished; the watchdog skips any
     * tick whose start equals it.
     */
    private static volatile long spikeDumpedFor = -1;
    /**
     * Guarded by the class lock in startWatchdog so that at most one live watchdog exists.
     */
    private static Thread watchdog;
    /** 撃退で倒している間だけ立つ。 */
    public static boolean repelling;
    /**
     * Values of StorageOverflow's running totals at the last baseline.
     */
    private static double prevOverflow, prevOverflowSpore;

    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre e) {
        // When off, no tick start is recorded, and the watchdog is not restarted.
        if (!on) return;
        tickStart = System.nanoTime();
        spikeTickStart = tickStart;
        serverThread = Thread.currentThread();
        // Cheap after the first call: it returns as soon as it sees a live watchdog.
        startWatchdog();
    }

    private static void startWatchdog() {
        synchronized (EconomySoak.class) {
            // A watchdog that exited because measuring stopped is replaced by a new thread after
            // the next start.
            if (watchdog != null && watchdog.isAlive()) return;
            watchdog = new Thread(() -> {
                while (on) {
                    // An interrupt ends the thread for good.
                    try { Thread.sleep(100); } catch (InterruptedException ex) { return; }
                    // Both values are read once per pass, so the age and the stack refer to the
                    // same snapshot of the server thread.
                    long t0 = spikeTickStart;
                    var st = serverThread;
                    long age = (System.nanoTime() - t0) / 1_000_000;
                    // 同じtickは1回しか掴まない
                    if (st == null || t0 == spikeDumpedFor || age < SPIKE_MS) continue;
                    // Marks this tick as dumped before writing, so a tick that lasts for seconds
                    // gives a single dump.
                    spikeDumpedFor = t0;
                    var sb = new StringBuilder("--- tick ").append(age).append(" ms で見た積み重ね(")
                            .append(LocalTime.now()).append(")\n");
                    // Taken while the server thread is still running, so it shows where that tick
                    // is stuck; only the top 40 frames are kept.
                    var frames = st.getStackTrace();
                    for (int i = 0; i < Math.min(40, frames.length); i++)
                        sb.append("  ").append(frames[i]).append('\n');
                    // The empty header makes spikes.txt start directly with the first dump.
                    append("spikes.txt", "", sb.toString());
                }
            }, "ov-soak-spike-watch");
            // A daemon thread, so it never keeps the JVM alive at shutdown.
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post e) {
        // A finished tick is marked as already seen, so the watchdog does not dump an idle stack.
        spikeDumpedFor = spikeTickStart;
        if (!on) return;
        // Pairs with tickStart from the pre-tick handler.
        long tn = System.nanoTime() - tickStart;
        tickSum += tn; tickMax = Math.max(tickMax, tn); tickCount++;
        MinecraftServer srv = e.getServer();
        ServerLevel sl = srv.m_129783_();
        if (srv.m_129921_() % 20 != 0) return; // 以下は1秒ごと
        var s = ForestEconomy.sources(sl);
        ForestEconomy.table();
        // Twenty ticks are 20/24000 of a day, so a rate of 1200 per day adds 1.0 each second.
        final double k = 20.0 / 24000.0;
        incForest += s.forestPerDay()*k;
        incLey += s.leyPerDay()*k;
        incTree += s.treePerDay()*k;
        // プレイヤーは死なず、飢えない
        for (ServerPlayer p : sl.m_6907_()) {
            p.m_20331_(true);
            p.m_36324_().m_38705_(20);
            p.m_21153_(p.m_21233_());
        }
        // Runs once a second, not every tick, so raiders can stay alive for up to 20 ticks before
        // being counted.
        repel(sl);
        long day = PhaseData.clockNow(sl) / 24000;
        // First pass after start: adopt the current day instead of writing a row.
        if (dayIndex < 0) {
            dayIndex = day;
        }
        // The finished day's row is written before resetting, so it still sees that day's counters
        // and baselines.
        if (day != dayIndex) {
            writeDay(sl, dayIndex);
            dayIndex = day;
            resetDay();
        }
    }

    /** 最初のプレイヤーの周りにいる襲撃側の群れを倒し、種類ごとに数える。 */
    private static void repel(ServerLevel sl) {
        // Only the first player in the level's list is used as the centre of the kill box.
        List<ServerPlayer> ps = sl.m_6907_();
        if (ps.isEmpty()) return;
        ServerPlayer p = ps.get(0);
        // The box reaches 256 blocks horizontally and 128 vertically beyond the player's own
        // bounding box.
        AABB box = p.m_20191_().m_82377_(256, 128, 256);
        for (Mob m : sl.m_6443_(Mob.class, box, Entity::m_6084_)) {
            // Checks run in order and the first match wins: RAID and HUNT unit purposes first,
            // then any other unit tag, which is skipped, then the large raid tag, then an active
            // parasitized march and finally an active plant march.
            int kind;
            String unit = m.getPersistentData().m_128461_("ov_unit_purpose");
            if ("RAID".equals(unit)) { kind = 4; }
            else if ("HUNT".equals(unit)) { kind = 5; }
            else if (m.getPersistentData().m_128441_("ov_unit")) { kind = -1; }
            else if (m.m_19880_().contains("ov_large_raid")) { kind = 2; }
            else if (m instanceof AbstractParasitizedMonster pm && pm.march()!=null
                    && pm.march().active()) { kind = 0; }
            else if (PlantMarch.active(m)) { kind = 3; }
            else kind = -1;
            // Negative kinds are mobs this instrument does not touch.
            if (kind < 0) continue;
            // The flag is cleared in finally, so an exception during the damage never leaves it
            // set.
            repelling = true;
            try {
                // Deals Float.MAX_VALUE damage with a source tied to the player.
                m.m_6469_(sl.m_269111_().m_269075_(p), Float.MAX_VALUE);
            } finally { repelling = false; }
            // A mob that survives the hit is not counted.
            if (!m.m_6084_()) repelled[kind]++;
        }
    }

    private static void writeDay(ServerLevel sl, long day) {
        var pd = PhaseData.get(sl);
        var s = ForestEconomy.sources(sl);
        var d = ForestDirector.get(sl);
        StringBuilder spent = new StringBuilder();
        double spentTotal = 0;
        // Holds the lock while reading, since spent may merge into the map at the same time.
        synchronized (SPENT) {
            for (var en : SPENT.entrySet()) {
                // Entries are space-separated, for example "FrontRaids.send=7.0
                // OrganPlanner.plan=2.5", and come in key order because the map is a TreeMap.
                if (spent.length()>0) spent.append(' ');
                spent.append(en.getKey()).append('=').append(String.format(Locale.ROOT, "%.1f", en.getValue()));
                spentTotal += en.getValue();
            }
        }
        // Average tick time in milliseconds, 0 when no tick was timed that day.
        double avg = tickCount==0?0:tickSum/1e6/tickCount;
        StringBuilder org = new StringBuilder();
        for (var k : OrganKind.values()) {
            int act=0, gr=0;
            for (var o : ForestOrgans.get(sl).organs())
                if (o.kind==k) { if (o.active()) act++; else if (o.state==ForestOrgans.State.GROWING) gr++; }
            org.append(k.id).append('=').append(act).append('+').append(gr).append(' ');
        }
        // One slot per fissure state, indexed by the state's ordinal, so the state enum has to
        // stay at three values.
        int[] fis = new int[3];
        for (FissureData.Fissure fi : FissureData.get(sl).fissures()) fis[fi.state.ordinal()]++;
        int[] byPurpose = new int[UnitPurpose.values().length];
        int armyCount=0;
        for (var sw : VirtualHordes.get(sl.m_7654_()).swarms()) {
            // Only swarms marked as units count, and heads are the swarms' sizes summed per
            // purpose.
            if (!sw.unit()) continue;
            armyCount++;
            byPurpose[sw.purpose().ordinal()] += sw.size();
        }
        // Its sixteen values fill the header columns from fronts through repelHunt, in the same
        // order.
        String army = String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%.1f,%d,%d,%d,%d,%d,%d,%d,%d",
                Fronts.get(sl.m_7654_()).fronts().size(), armyCount,
                byPurpose[UnitPurpose.DEFEND.ordinal()],
                byPurpose[UnitPurpose.EXPAND.ordinal()], byPurpose[UnitPurpose.HUNT.ordinal()],
                byPurpose[UnitPurpose.RAID.ordinal()],
                byPurpose[UnitPurpose.BUILD.ordinal()],
                ForestUpkeep.perDay(sl),
                ForestUpkeep.heads(sl),
                FrontDirector.produced,
                FrontRaids.raidsSent,
                FrontRaids.headsSent,
                FrontRaids.repels,
                FrontTrees.placed,
                repelled[4], repelled[5]);
        // The header is written only when the file is new, so changing the column list needs a
        // fresh soak folder or the old rows will not line up.
        append("economy-days.csv",
                "day,phase,stage,points,overgrownChunks,leyOrgans,giantTrees,hiveNodes,"
                        + "incForest,incLey,incTree,incInfect,refundDeath,refundDespawn,"
                        + "spentTotal,budget,cap,"
                        + "repelWave,repelHoard,repelLarge,repelPlantMarch,"
                        + "tickAvgMs,tickMaxMs,entities,organs(alive+growing),"
                        + "fissurePending,fissureOpen,fissureDead,"
                        + "missUnloaded,missGround,missSeen,"
                        + "foundSpread,found90,found360,foundNone,"
                        + "ferries,"
                        + "skip,small,medium,large,introSmall,maxSavedDays,"
                        + "largeOmen,largeBegun,largeScaledTotal,"
                        + "fronts,units,headsDefend,headsExpand,headsHunt,headsRaid,headsBuild,upkeepPerDay,upkeepHeads,produced,"
                        + "frontRaids,frontRaidHeads,frontRepels,"
                        + "treesPlaced,repelFrontRaid,repelHunt,"
                        + "expandSends,expandDistAvg,expandDistMax,expandArrivals,expandArriveDaysAvg,expandArriveDaysMax,"
                        + "reserve,targetHeads,frontsAtTarget,atTargetSkips,nurseryAtTargetSkips,"
                        + "capBase,capHive,capSac,sacs,sacsSmall,overflow,overflowSpore,overflowRecent,"
                        + "treeManagedShare,edgeToTreeMedian,edgeToTreeP90,treeSitesPending,edgeSeenShare,"
                        + "frontWatchers,frontWatchersGrown,frontWatchersReal,frontWatchersKilled,"
                        + "organLimit,organLimitSmall,organsLiving,organsLivingSmall,"
                        + "defendEdgeShare,defendEdgeShareEdgeFronts,defendInEdgeFronts,overTargetHeads,overTargetFronts,"
                        + "overBefore,overShrunkBefore,rebalancedHeads,rebalancedUnits,postEdge,postTree,reposted,"
                        + "reinforcedHeads,reinforcedUnits,reinforceReturned,reinforceCalls,reinforceNoEdge,reinforceNoInner,reinforceNoRoom,"
                        + "raidLossesSkipped,outposts,outpostsExpand,outpostsDefend,outpostsReal,rootedExpand,rootedDefend,rootedMoved,"
                        + "outpostsWithered,outpostsKilled,outpostRefunded,expandInfected,absorbed,headsPerTarget,"
                        + "globalCapSkips,nurseryGlobalCapSkips,routedInfected,bases,spentByCaller\n",
                String.format(Locale.ROOT,
                        "%d,%d,%s,%d,%d,%d,%d,%d,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,"
                                + "%.1f,%.1f,%.1f,"
                                + "%d,%d,%d,%d,"
                                + "%.2f,%.1f,%d,%s,"
                                + "%d,%d,%d,"
                                + "%d,%d,%d,"
                                + "%d,%d,%d,%d,"
                                + "%d,"
                                + "%d,%d,%d,%d,%d,%.2f,"
                                + "%d,%d,%d,"
                                + "%s,\"%s\"%n",
                        day, pd.getPhase(), pd.getStage().key(), pd.getPoints(),
                        s.chunks(), s.leyBig()+s.leySmall(), s.giantTrees(), pd.hiveNodeSnapshot().length,
                        incForest, incLey, incTree, ForestEconomy.gainedInfect-base0Infect,
                        ForestEconomy.refundedDeath-base0Death,
                        ForestEconomy.refundedDespawn-base0Despawn,
                        spentTotal, d.available(sl), ForestDirector.cap(sl),
                        repelled[0], repelled[1], repelled[2], repelled[3],
                        avg, tickMax/1e6, countEntities(sl), org.toString().trim(),
                        fis[0], fis[1], fis[2],
                        RaidSpawns.lastMisses[0]-base0Miss[0],
                        RaidSpawns.lastMisses[1]-base0Miss[1],
                        RaidSpawns.lastMisses[2]-base0Miss[2], 0L, 0L, 0L, 0L,
                        DriftRaids.ferried - base0Ferried,
                        decisions[0], decisions[1], decisions[2], decisions[3],
                        decisions[4], maxSavedDays, largeOmen, largeBegun, 0,
                        army + "," + expandStats() + ","
                                + String.format(Locale.ROOT, "%.1f", FrontDirector.reserve(sl)) + ","
                                + FrontDirector.targetStats(Fronts.get(sl.m_7654_())) + ","
                                + storageStats(sl) + "," + treeStats(sl) + "," + organLimits(sl) + ","
                                + unitSpread(sl) + "," + baseStages(sl),
                        spent));
    }

    /**
     * Average distance and arrival days are sum divided by count, written as 0 when the count is
     * zero.
     */
    private static String expandStats() {
        long sends = FrontDirector.expandSends;
        long arrivals = FrontDirector.expandArrivals;
        return String.format(Locale.ROOT, "%d,%.0f,%.0f,%d,%.2f,%.2f", sends,
                sends > 0 ? FrontDirector.expandDistSum / sends : 0.0,
                FrontDirector.expandDistMax, arrivals,
                arrivals > 0 ? FrontDirector.expandArriveDaysSum / arrivals : 0.0,
                FrontDirector.expandArriveDaysMax);
    }

    /**
     * Columns are base cap, the cap from living trees, the cap from sacs counted as hive
     * equivalents, living sac counts, overflow since the last baseline and the recent overflow.
     */
    private static String storageStats(ServerLevel sl) {
        DirectorTable t = DesignData.director();
        double trees = FrontTrees.livingTreeCount(sl);
        double sacHive = OrganWorld.sacHiveEquivalent(sl);
        ForestOrgans organs = ForestOrgans.get(sl);
        int sacs = organs.livingCount(OrganKind.SAC, false);
        int sacsSmall = organs.livingCount(OrganKind.SAC, true);
        double overflow = StorageOverflow.total - prevOverflow;
        double overflowSpore = StorageOverflow.sporeTotal - prevOverflowSpore;
        // Moves the baseline, so a second call in the same day would report zero overflow.
        prevOverflow = StorageOverflow.total;
        prevOverflowSpore = StorageOverflow.sporeTotal;
        return String.format(Locale.ROOT, "%.0f,%.0f,%.0f,%d,%d,%.1f,%.1f,%.1f", t.capBase,
                t.capPerHiveNode * trees, t.capPerHiveNode * sacHive,
                sacs, sacsSmall, overflow, overflowSpore, StorageOverflow.recent());
    }

    /** 巨木の管理範囲に入る侵食チャンクの割合と、縁から最寄りの巨木までの距離。 */
    private static String treeStats(ServerLevel sl) {
        PhaseData pd = PhaseData.get(sl);
        LongArrayList trees = new LongArrayList();
        // Dead origins are dropped; pending tree sites are added after them unless the same key is
        // already present.
        for (long key : pd.giantTreeOriginSnapshot()) {
            if (!pd.isGiantTreeDead(key)) trees.add(key);
        }
        for (long key : FrontTrees.pendingTreeKeys(sl)) {
            if (!trees.contains(key)) trees.add(key);
        }
        int n = trees.size();
        double[] xs = new double[n];
        double[] zs = new double[n];
        for (int i = 0; i < n; i++) {
            // Keys hold the block x in the high 32 bits and z in the low 32; the 0.5 moves the
            // point to the block centre.
            xs[i] = (int) (trees.getLong(i) >> 32) + 0.5;
            zs[i] = (int) trees.getLong(i) + 0.5;
        }
        double manage2 = DesignData.front().treeManageBlocks * DesignData.front().treeManageBlocks;
        long[] chunks = {0L};
        long[] managed = {0L};
        LongOpenHashSet edgeCells = new LongOpenHashSet();
        // The cell is at least as wide as the management radius, so any tree within range of a
        // point lies in the point's own cell or one of its eight neighbours.
        double cell = Math.max(16.0, DesignData.front().treeManageBlocks);
        // 巨木を cell 幅の格子に振り分けて近傍だけ調べる
        Long2ObjectOpenHashMap<IntArrayList> grid = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < n; i++) {
            grid.computeIfAbsent(ChunkPos.m_45589_((int) Math.floor(xs[i] / cell),
                    (int) Math.floor(zs[i] / cell)), k -> new IntArrayList()).add(i);
        }
        pd.forEachOvergrownChunk(key -> {
            chunks[0]++;
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            // Each chunk is measured from its centre, for example chunk 3 gives x = 56.
            double x = cx * 16.0 + 8.0;
            double z = cz * 16.0 + 8.0;
            int gx = (int) Math.floor(x / cell);
            int gz = (int) Math.floor(z / cell);
            boolean found = false;
            // The found test in both loop conditions stops the 3x3 search at the first tree in
            // range.
            for (int dx = -1; dx <= 1 && !found; dx++) {
                for (int dz = -1; dz <= 1 && !found; dz++) {
                    IntArrayList near = grid.get(ChunkPos.m_45589_(gx + dx, gz + dz));
                    if (near == null) continue;
                    for (int j = 0; j < near.size(); j++) {
                        int idx = near.getInt(j);
                        double ex = xs[idx] - x;
                        double ez = zs[idx] - z;
                        if (ex * ex + ez * ez <= manage2) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (found) managed[0]++;
            // 4チャンク格子の中心だけを見て、侵食されていない隣の格子を縁として集める
            if (Math.floorMod(cx, 4) == 2 && Math.floorMod(cz, 4) == 2) {
                int qx = Math.floorDiv(cx, 4);
                int qz = Math.floorDiv(cz, 4);
                for (int[] dir4 : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = qx + dir4[0];
                    int nz = qz + dir4[1];
                    if (!pd.isOvergrownKey(ChunkPos.m_45589_(nx * 4 + 2, nz * 4 + 2))) {
                        edgeCells.add(ChunkPos.m_45589_(nx, nz));
                    }
                }
            }
        });
        // Edge cells are sampled every step-th entry: 12000 cells give a step of 2 and 6000 vision
        // checks, while anything under 10000 is checked in full.
        int step = Math.max(1, edgeCells.size() / 5000);
        int sampled = 0;
        int seen = 0;
        int idx = 0;
        LongIterator it = edgeCells.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            if (idx++ % step != 0) continue;
            sampled++;
            if (ForestVision.sees(sl,
                    new BlockPos(ChunkPos.m_45592_(key) * 64 + 32, 64, ChunkPos.m_45602_(key) * 64 + 32))) {
                seen++;
            }
        }
        // Empty rather than zero when nothing was sampled.
        String seenShare = sampled > 0 ? String.format(Locale.ROOT, "%.3f", (double) seen / sampled) : "";
        String median = "";
        String p90 = "";
        // Distances stay empty strings when there are no trees or no edge cells; otherwise every
        // edge cell is compared with every tree.
        if (n > 0 && !edgeCells.isEmpty()) {
            double[] dists = new double[edgeCells.size()];
            int m = 0;
            LongIterator it2 = edgeCells.iterator();
            while (it2.hasNext()) {
                long key = it2.nextLong();
                double x = ChunkPos.m_45592_(key) * 64.0 + 32.0;
                double z = ChunkPos.m_45602_(key) * 64.0 + 32.0;
                double best = Double.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    double ex = xs[i] - x;
                    double ez = zs[i] - z;
                    double d2 = ex * ex + ez * ez;
                    if (d2 < best) best = d2;
                }
                dists[m++] = Math.sqrt(best);
            }
            Arrays.sort(dists);
            // Upper median: 10 distances use index 5; the 90th percentile uses index 9, clamped to
            // the last element.
            median = String.valueOf(Math.round(dists[(int) Math.floor(dists.length * 0.5)]));
            p90 = String.valueOf(Math.round(dists[Math.min(dists.length - 1, (int) Math.floor(dists.length * 0.9))]));
        }
        int funding = 0;
        for (FrontTrees.Site site : FrontTrees.get(sl.m_7654_()).sites()) {
            if (site.state() == FrontTrees.State.FUNDING) funding++;
        }
        // Columns are managed share, median, p90, funding sites, seen share, then whatever
        // FrontWatchers.stats returns.
        return String.format(Locale.ROOT, "%.3f,%s,%s,%d,%s,%s",
                chunks[0] > 0 ? (double) managed[0] / chunks[0] : 0.0, median, p90, funding, seenShare,
                FrontWatchers.stats(sl));
    }

    private static String unitSpread(ServerLevel sl) {
        // Pure concatenation whose order must follow the header from defendEdgeShare through
        // routedInfected.
        return FrontDirector.defendEdgeStats(VirtualHordes.get(sl.m_7654_())) + ","
                + FrontDirector.overTargetStats(Fronts.get(sl.m_7654_())) + "," + FrontDirector.overBefore + ","
                + FrontDirector.overShrunkBefore + "," + FrontDirector.rebalancedHeads + ","
                + FrontDirector.rebalancedUnits + "," + FrontDirector.postEdge + "," + FrontDirector.postTree + ","
                + FrontDirector.reposted + "," + FrontDirector.reinforcedHeads + "," + FrontDirector.reinforcedUnits
                + "," + FrontDirector.reinforceReturned + "," + FrontDirector.reinforceCalls + ","
                + FrontDirector.reinforceNoEdge + "," + FrontDirector.reinforceNoInner + ","
                + FrontDirector.reinforceNoRoom + "," + FrontDirector.raidLossesSkipped + ","
                + FrontOutposts.stats(sl) + "," + FrontDirector.expandInfected + "," + FrontDirector.absorbed + ","
                + String.format(Locale.ROOT, "%.3f", FrontDirector.globalRatio(Fronts.get(sl.m_7654_()))) + ","
                + FrontDirector.globalCapSkips + "," + FrontDirector.nurseryGlobalCapSkips + ","
                + FrontDirector.routedInfected;
    }

    private static String organLimits(ServerLevel sl) {
        ForestOrgans organs = ForestOrgans.get(sl);
        // Normal limit first, then the small one, then living organs in the same order.
        return OrganPlanner.limit(sl, false) + "," + OrganPlanner.limit(sl, true) + ","
                + organs.livingCount(false) + "," + organs.livingCount(true);
    }

    private static String baseStages(ServerLevel sl) {
        StringBuilder sb = new StringBuilder();
        for (var base : BaseMemory.get(sl.m_7654_()).bases()) {
            if (sb.length() > 0) sb.append(';');
            // Each base is written as the first three letters of its stage name, the waves sent
            // and the next wave day, for example "XXX/2/14.50", so every stage name needs at least
            // three characters.
            sb.append(base.stage().name(), 0, 3).append('/').append(base.wavesSent()).append('/')
                    .append(String.format(Locale.ROOT, "%.2f", base.nextWaveDay()));
        }
        // "none" keeps the bases column non-empty when there are no bases.
        return sb.length() == 0 ? "none" : sb.toString();
    }

    private static int countEntities(ServerLevel sl) {
        int n = 0;
        // Counts by walking the whole entity iterable once.
        for (Entity e : sl.m_8583_()) n++;
        return n;
    }

    private static void append(String file, String header, String line) {
        if (dir == null) return;
        var p = dir.resolve(file);
        try {
            // Creates the file with its header on first use; the header is never checked against
            // existing content.
            if (!Files.exists(p)) Files.writeString(p, header, StandardCharsets.UTF_8);
            Files.writeString(p, line, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Write failures are logged and dropped, so a lost row never stops the tick.
            OvergrownVegetation.LOGGER.warn("計測の書き出しに失敗: {}", e.toString());
        }
    }
}
