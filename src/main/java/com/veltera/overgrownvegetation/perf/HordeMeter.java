/*
 * Collects server performance figures on the server thread and writes them as tab-separated rows
 * to two files in the world's overgrown_vegetation/perf folder. Call sites elsewhere feed window
 * counters (path, push, send, packet, held) and per-tick spans (block, save). Forge handlers frame
 * each server tick and each entity tick. Every 20 ticks onTickPost writes one summary row and
 * resets the window counters, and any tick of 100 ms or more also gets a detailed line in the slow
 * file. start opens both files and sets on; stop, also run when the server stops, closes them.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadData;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HordeMeter {

    /**
     * Gates every tick and entity handler; start sets it only after both files are open, and stop
     * clears it. MobThinkThrottle also reads it before calling held.
     */
    public static boolean on;
    private static BufferedWriter out;
    private static Path file;
    /**
     * Written as the third column of both files; changed through tag(String).
     */
    private static String tag = "-";

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    // másodpercenkénti számlálók
    private static long pathCalls, pathNanos, pathCallsMod;
    /**
     * pushFound sums the found argument of every accepted push call in the current 20-tick window.
     */
    private static long pushCalls, pushFound, pushNanos, pushCallsMod;
    private static long sendCalls, sendNanos, packets;
    private static long mobTicks, mobTickNanos;
    private static long held;

    // tick-időmérés
    private static long tickStart;                 // a tick fala-időkezdete
    private static long secondCpuStart;            // a 20 tickes ablak CPU-kezdete
    /**
     * Wall time of each tick in the current window, indexed by ticksInSecond; the row is written
     * once all 20 slots are filled.
     */
    private static final long[] TICK_NANOS = new long[20];
    private static int ticksInSecond;
    private static long mobTickStart;              // a MOD-mob-tick méricskélése
    private static boolean measuringMob;
    /**
     * The test in onTickPost uses >=, so a tick of exactly 100 ms also gets a slow line.
     */
    private static final long SLOW_NANOS = 100_000_000L;   // 100 ms felett köpünk
    private static BufferedWriter slowOut;

    private HordeMeter() {
    }

    // --- hívóhelyek ---
    public static void path(Mob mob, long nanos) {
        // Summed over the window and averaged per tick when the row is written; calls for this
        // mod's mobs are also counted separately.
        pathCalls++;
        pathNanos += nanos;
        if (isMod(mob)) {
            pathCallsMod++;
        }
    }

    public static void push(Entity entity, int found, long nanos) {
        // A sample over one second is dropped whole, so it adds to neither the call count nor the
        // found total.
        if (nanos > 1_000_000_000L) {
            return; // kiugró érték, eldobjuk
        }
        pushCalls++;
        pushFound += found;
        pushNanos += nanos;
        if (isMod(entity)) {
            pushCallsMod++;
        }
    }

    public static void send(long nanos) {
        sendCalls++;
        sendNanos += nanos;
    }

    public static void packet() {
        packets++;
    }

    private static long tickSaveNanos;             // a tick mentése-ideje összesen
    private static long tickSaveTopNanos;          // a leglassabb mentés ideje
    private static String tickSaveTop = "-";

    /**
     * Set in onTickPre; blockStart and blockEnd ignore calls from any other thread.
     */
    private static Thread serverThread;
    /**
     * Nesting depth, so only the outermost blockStart/blockEnd pair is timed.
     */
    private static int blockDepth;
    private static int tickBlocks;
    private static long blockStartNanos;
    private static long tickBlockNanos;
    private static long tickBlockLongest;
    private static String tickBlockWho = "-";

    /**
     * A nested start only raises the depth and keeps the outer start time. Example: start, start,
     * end, end gives one block timed from the first start to the last end.
     */
    public static void blockStart() {
        if (Thread.currentThread() != serverThread) {
            return;
        }
        if (blockDepth++ > 0) {
            return;
        }
        blockStartNanos = System.nanoTime();
    }

    public static void blockEnd() {
        // The zero-depth check drops an unmatched end, so the depth never goes below zero.
        if (Thread.currentThread() != serverThread || blockDepth == 0) {
            return;
        }
        if (--blockDepth > 0) {
            return;
        }
        long elapsed = System.nanoTime() - blockStartNanos;
        tickBlockNanos += elapsed;
        tickBlocks++;
        // Only a block over 20 ms that beats this tick's longest block gets attributed, so the
        // stack walk runs at most once per new record.
        if (elapsed > 20_000_000L && elapsed > tickBlockLongest) {
            tickBlockLongest = elapsed;
            // 最初の自MODフレーム(perf/mixin 以外)と、その手前の最大8フレームを記録する
            tickBlockWho = "(バニラ)";
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Finds the first stack frame in this mod's packages outside perf and mixin, records
            // it with its line number, then appends up to 8 frames before it in the array, which
            // are the calls it led into. Example: a match at index 10 appends frames 2 to 9. With
            // no match the fallback label set above stays.
            for (int i = 0; i < stack.length; i++) {
                StackTraceElement f = stack[i];
                if (f.getClassName().startsWith("com.veltera.overgrownvegetation.")
                        && !f.getClassName().contains(".perf.") && !f.getClassName().contains(".mixin.")) {
                    StringBuilder chain = new StringBuilder(shortName(f) + ":" + f.getLineNumber() + " >");
                    for (int j = Math.max(0, i - 8); j < i; j++) {
                        chain.append(' ').append(shortName(stack[j]));
                    }
                    tickBlockWho = chain.toString();
                    break;
                }
            }
        }
    }

    /**
     * Zero in saveStartNanos means no save is open; saveEnd returns at once without a preceding
     * saveStart.
     */
    public static void saveStart() {
        saveStartNanos = System.nanoTime();
    }

    private static long saveStartNanos;

    public static void saveEnd(Object who, File where) {
        if (saveStartNanos == 0L) {
            return;
        }
        long elapsed = System.nanoTime() - saveStartNanos;
        // Cleared so a second saveEnd for the same start is ignored.
        saveStartNanos = 0L;
        tickSaveNanos += elapsed;
        if (elapsed > tickSaveTopNanos) {
            tickSaveTopNanos = elapsed;
            // The slowest save this tick is labelled with the object's class name, the file name
            // and the time in ms. Example: 12.34 ms gives ":12.3".
            tickSaveTop = who.getClass().getSimpleName() + "(" + where.getName() + ")"
                    + String.format(Locale.ROOT, ":%.1f", elapsed / 1_000_000D);
        }
    }

    private static String shortName(StackTraceElement f) {
        // Text after the last dot of the class name plus the method. Example: class a.b.Foo,
        // method run gives "Foo.run".
        return f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "."
                + f.getMethodName();
    }

    public static void held() {
        held++;
    }

    public static boolean isMod(Entity entity) {
        // Compares the namespace of the entity type's registry key with the mod id.
        return "overgrown_vegetation".equals(
                BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_());
    }

    // --- tick-keretezés ---
    private static long tickCpuStart;
    private static long tickGcStart;
    private static long tickEntityNanos;     // az entitások tickelésére jutó idő

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTickPre(ServerTickEvent.Pre event) {
        if (!on) {
            return;
        }
        // Highest priority so the frame starts before other handlers run; every per-tick field
        // used by the slow line is reset here.
        tickStart = System.nanoTime();
        tickCpuStart = THREADS.getCurrentThreadCpuTime();
        tickGcStart = gcMillis();
        tickEntityNanos = 0L;
        tickMobNanos = 0L;
        entityDepth = 0;
        serverThread = Thread.currentThread();
        blockDepth = 0;
        tickBlockNanos = 0L;
        tickBlocks = 0;
        tickBlockLongest = 0L;
        tickBlockWho = "-";
        tickSaveNanos = 0L;
        tickSaveTopNanos = 0L;
        tickSaveTop = "-";
    }

    private static long entityStart;
    private static int entityDepth;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityPre(EntityTickEvent.Pre event) {
        // Any entity whose level has f_46443_ false is timed, but nested entity ticks count once:
        // only the outermost pre/post pair adds to tickEntityNanos.
        if (on && !event.getEntity().m_9236_().f_46443_) {
            if (entityDepth++ == 0) {
                entityStart = System.nanoTime();
            }
        }
        // One flag covers one mob at a time; it is set here for this mod's mobs and cleared by the
        // next post event.
        if (on && !event.getEntity().m_9236_().f_46443_
                && event.getEntity() instanceof Mob && isMod(event.getEntity())) {
            measuringMob = true;
            mobTickStart = System.nanoTime();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityPost(EntityTickEvent.Post event) {
        // The depth check ignores a post event with no matching pre, such as one arriving just
        // after start.
        if (on && !event.getEntity().m_9236_().f_46443_ && entityDepth > 0) {
            if (--entityDepth == 0) {
                tickEntityNanos += System.nanoTime() - entityStart;
            }
        }
        // Mob time goes to both the window total (mobtick_ms) and this tick's total (modmobs_ms in
        // the slow file).
        if (measuringMob && !event.getEntity().m_9236_().f_46443_) {
            measuringMob = false;
            mobTicks++;
            long elapsed = System.nanoTime() - mobTickStart;
            mobTickNanos += elapsed;
            tickMobNanos += elapsed;
        }
    }

    private static long tickMobNanos;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTickPost(ServerTickEvent.Post event) {
        if (!on) {
            return;
        }
        long wallNanos = System.nanoTime() - tickStart;
        // ticksInSecond counts from 0 to 20 and is reset after the row is written.
        TICK_NANOS[ticksInSecond++] = wallNanos;

        // lassú tick: részletes sor a horde-slow fájlba
        if (wallNanos >= SLOW_NANOS) {
            // Checked before the window test, so every slow tick is logged even when no row is
            // due.
            slow(event.getServer(), wallNanos);
        }

        if (ticksInSecond < 20) {
            return;
        }
        MinecraftServer server = event.getServer();

        long cpuTotal = THREADS.getCurrentThreadCpuTime();
        // CPU time of this thread since the last row, averaged per tick. Example: 400 ms of CPU
        // over 20 ticks gives 20.00.
        double cpuMs = (cpuTotal - secondCpuStart) / 1_000_000D / ticksInSecond;
        secondCpuStart = cpuTotal;

        long wallSum = 0L;
        long wallMax = 0L;
        StringBuilder series = new StringBuilder();
        for (int i = 0; i < ticksInSecond; i++) {
            wallSum += TICK_NANOS[i];
            wallMax = Math.max(wallMax, TICK_NANOS[i]);
            if (i > 0) {
                series.append(',');
            }
            // Per-tick wall times in ms, comma-joined; written as the last column, ticks_ms.
            series.append(String.format(Locale.ROOT, "%.1f", TICK_NANOS[i] / 1_000_000D));
        }

        // a mod mobjai a legközelebbi játékostól mért távolság szerint
        int mods = 0;
        int near32 = 0;
        int mid64 = 0;
        int far = 0;
        int targeting = 0;
        int others = 0;
        // Every Mob in every level is counted: other mods' and vanilla mobs only in others, this
        // mod's mobs by squared distance to the nearest player in the same level.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                if (!isMod(entity)) {
                    others++;
                    continue;
                }
                mods++;
                if (mob.m_5448_() != null) {
                    targeting++;
                }
                // With no players in the level nearest stays at MAX_VALUE, so the mob counts as
                // far.
                double nearest = Double.MAX_VALUE;
                for (Player player : level.m_6907_()) {
                    nearest = Math.min(nearest, player.m_20280_(entity));
                }
                // Squared distances are compared: 32*32 = 1024, so a mob 40 blocks away (1600)
                // lands in mid64.
                if (nearest <= 32D * 32D) {
                    near32++;
                }
                else if (nearest <= 64D * 64D) {
                    mid64++;
                }
                else {
                    far++;
                }
            }
        }

        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        // The first two counts fill the sprout_active and sprout_waiting columns.
        int[] sprouts = SporeSprouts.countsForTests(server.m_129783_());
        // Column order matches the header written in start. The _ms averages divide by
        // ticksInSecond. The switches column reads "thr", "thr+pi", "-+pi" or "-".
        String row = String.format(Locale.ROOT,
                "%s\t%d\t%s\t%.2f\t%.1f\t%.2f\t%d\t%d\t%d\t%d\t%d\t%d\t%.3f\t%d\t%d\t%d\t%.3f\t%d\t%d\t%.3f\t%d\t%.3f\t%d\t%d\t%s\t%d\t%d\t%d\t%d",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)),
                server.m_129921_(), tag, wallSum / 1_000_000D / ticksInSecond, wallMax / 1_000_000D, cpuMs,
                mods, near32, mid64, far, targeting, others,
                mobTicks == 0 ? 0D : mobTickNanos / 1_000_000D / ticksInSecond,
                mobTicks, pathCalls, pathCallsMod, pathNanos / 1_000_000D / ticksInSecond,
                pushCalls, pushFound, pushNanos / 1_000_000D / ticksInSecond,
                sendCalls, sendNanos / 1_000_000D / ticksInSecond,
                packets, held, (cfg.mobThinkThrottleEnabled.get() ? "thr" : "-") + (cfg.partIndexEnabled.get() ? "+pi" : ""),
                server.m_129783_().getPartEntities().size(), ChunkEdgeGuard.denied,
                sprouts[0], sprouts[1]);
        // Reset after each row, so deferred counts only the window just written.
        ChunkEdgeGuard.denied = 0;

        // Each row is flushed so the file can be read while running; on an IO error the warning is
        // logged and the counters are still reset below.
        try {
            out.write(row);
            out.write('\t');
            out.write(series.toString());
            out.newLine();
            out.flush();
        }
        catch (IOException e) {
            OvergrownVegetation.LOGGER.warn("[OV] horde meter: {}", e.toString());
        }

        // Only window counters are reset here; per-tick fields are reset in onTickPre.
        ticksInSecond = 0;
        pathCalls = pathCallsMod = 0;
        pathNanos = 0;
        pushCalls = pushFound = pushCallsMod = 0;
        pushNanos = 0;
        sendCalls = packets = 0;
        sendNanos = 0;
        mobTicks = 0;
        mobTickNanos = 0;
        held = 0;
    }

    /**
     * Total collection time of all collectors in ms; non-positive values, such as -1 when a
     * collector gives no time, are skipped.
     */
    private static long gcMillis() {
        long total = 0L;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long ms = gc.getCollectionTime();
            if (ms > 0) {
                total += ms;
            }
        }
        return total;
    }

    /**
     * Returns at once unless start has opened the slow file.
     */
    private static void slow(MinecraftServer server, long wallNanos) {
        if (slowOut == null) {
            return;
        }
        long cpuNanos = THREADS.getCurrentThreadCpuTime() - tickCpuStart;
        long gcMs = gcMillis() - tickGcStart;
        long deferrableNanos = TickBudget.thisTickDeferrableNanos();
        // Time outside entity ticks and deferrable jobs. Example: 150 ms wall, 60 ms entities, 30
        // ms jobs gives 60 ms rest.
        long rest = wallNanos - tickEntityNanos - deferrableNanos;
        try {
            // The autosave column is 1 when the tick number is a multiple of 6000.
            slowOut.write(String.format(Locale.ROOT,
                    "%s\t%d\t%s\t%.1f\t%.1f\t%d\t%.1f\t%.1f\t%.1f\t%.1f\t%s\t%d\t%.1f\t%d\t%s\t%.1f\t%s%n",
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT)),
                    server.m_129921_(), tag, wallNanos / 1_000_000D, cpuNanos / 1_000_000D, gcMs,
                    tickEntityNanos / 1_000_000D, tickMobNanos / 1_000_000D,
                    deferrableNanos / 1_000_000D, rest / 1_000_000D,
                    TickBudget.thisTickTopJob(),
                    (server.m_129921_() % 6000 == 0) ? 1 : 0,
                    tickBlockNanos / 1_000_000D, tickBlocks, tickBlockWho,
                    tickSaveNanos / 1_000_000D, tickSaveTop));
            slowOut.flush();
        }
        catch (IOException e) {
            OvergrownVegetation.LOGGER.warn("[OV] horde meter: {}", e.toString());
        }
    }

    // --- start/stop ---
    static Path start(MinecraftServer server) {
        // Closes any earlier writers first, so calling start again begins fresh files.
        stop();
        try {
            Path dir = server.m_6237_().toPath().resolve("overgrown_vegetation").resolve("perf");
            Files.createDirectories(dir);
            // The name is stamped to the second as horde-yyyyMMdd-HHmmss.tsv; the slow file takes
            // the same name with the horde-slow- prefix.
            file = dir.resolve("horde-" + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)) + ".tsv");
            out = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
            out.write("time\ttick\ttag\twall_ms\tmax_ms\tcpu_ms\tmods\tnear32\tmid64\tfar\ttargeting\tothers"
                    + "\tmobtick_ms\tmobticks\tpath\tpath_mod\tpath_ms\tpush\tpush_found\tpush_ms\tsend\tsend_ms\tpackets"
                    + "\theld\tswitches\tparts\tdeferred\tsprout_active\tsprout_waiting\tticks_ms");
            out.newLine();
            slowOut = Files.newBufferedWriter(dir.resolve(
                    file.getFileName().toString().replace("horde-", "horde-slow-")),
                    StandardCharsets.UTF_8);
            slowOut.write("time\ttick\ttag\twall_ms\tcpu_ms\tgc_ms\tentities_ms\tmodmobs_ms\tjobs_ms\trest_ms"
                    + "\ttop_job\tautosave\tblock_ms\tblocks\tblock_who\tsave_ms\tsave_top");
            slowOut.newLine();
        }
        catch (IOException e) {
            OvergrownVegetation.LOGGER.warn("[OV] horde meter: {}", e.toString());
            // On failure null is returned and on stays false, since stop cleared it above.
            return null;
        }
        // The window restarts and the CPU baseline is taken now, so the first row covers only
        // ticks since start.
        ticksInSecond = 0;
        secondCpuStart = THREADS.getCurrentThreadCpuTime();
        on = true;
        return file;
    }

    static void stop() {
        on = false;
        // Cleared so a mob measurement left open is not counted after a restart.
        measuringMob = false;
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException ignored) {
            }
            out = null;
        }
        
        if (slowOut != null) {
            try {
                slowOut.close();
            }
            catch (IOException ignored) {
            }
            slowOut = null;
        }
    }

    static void tag(String t) {
        tag = t;
    }

    static String describe(MinecraftServer server) {
        // Adds the pending ledger rewrite count from LedgerSpreadData to the plain status.
        return describe()
                + "・台帳の書き換え待ち " + LedgerSpreadData.get(server).pendingCount();
    }

    static String describe() {
        // While on, shows the output file and tag, plus the last deferred position when
        // ChunkEdgeGuard has one.
        return on ? "書き出し中: " + file + "(窓の名前 " + tag + ")"
                + (ChunkEdgeGuard.lastDenied == null
                ? "" : "・最後に先送りした所 "
                + ChunkEdgeGuard.lastDenied.m_123344_())
                : "止まっている";
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        stop();
    }
}
