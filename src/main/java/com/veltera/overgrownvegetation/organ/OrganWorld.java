/*
 * Builds and tears down the world blocks of forest organs, one bounded slice per server tick. Each
 * organ's layout is an OrganBlueprint: fused organs take theirs from stored entries, and all
 * others have theirs generated on a single background thread, cached by organ id as a future. The
 * post-tick handler first advances growth state and role logic for every organ. It then spends a
 * shared block budget: finding the ground height, running the fusion decision, clearing ground,
 * placing entries in blueprint order, spawning tentacles, withering and cleaning fused organs.
 * Chunks that are not loaded are skipped and retried on a later tick. Static state here (the
 * blueprint cache, cleanup cursors, pending cancellations, timing slots) lives for the whole
 * server and is cleared when the server stops.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.RaidSpawns;
import com.veltera.overgrownvegetation.perf.HordeMeter;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 器官──設計図を別スレッドで作り、サーバーtickごとに予算の範囲で建て・枯らす。
 *読み込まれていないチャンクには触らず待つ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OrganWorld {
    /**
     * Static utility holder; it is never instantiated and all of its state is static.
     */
    private OrganWorld() {}

    /**設計図の生成は専用のデーモンスレッドで行う。*/
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "OV organ blueprints");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by organ id. A future that has not finished means the blueprint is still being
     * generated, and callers treat that as "not ready yet". forget, fusion, failure and server
     * stop remove entries, and removal forces a rebuild on the next request.
     */
    private static final Int2ObjectOpenHashMap<CompletableFuture<OrganBlueprint>> BLUEPRINTS =
            new Int2ObjectOpenHashMap<>();
    /**器官が自分でブロックを置いている最中か。*/
    private static boolean placing;

    /**
     * True only while this class is writing organ blocks itself, inside the try/finally sections
     * of step, placeBud, clearBud and buildNow, so code elsewhere can tell the organ's own
     * placements apart from other block changes.
     */
    public static boolean placing() {
        return placing;
    }

    /**袋器官の巣換算値のキャッシュ(負なら未計算)。*/
    private static double sacHives = -1.0;
    /**
     * Starts true so the first tick after load pushes the ley buffs once, even if no organ has
     * changed yet.
     */
    private static boolean buffsDirty = true;

    /**器官の状態が変わった──キャッシュを捨てる。*/
    static void invalidateCaches() {
        // A negative value tells sacHiveEquivalent to recount on its next call, and the dirty flag
        // makes the next tick call LeyBuffs.changed. Both are cheap to reset, so any state change
        // can call this freely.
        sacHives = -1.0;
        buffsDirty = true;
        LeyBuffs.reset();
    }

    /**
     * Drops the cached blueprint and the clearing progress for an organ id. A later lookup under
     * the same id rebuilds both from scratch.
     */
    static void forget(int id) {
        BLUEPRINTS.remove(id);
        OrganClearing.forget(id);
    }

    /**
     * Every static map here outlives a single server session in the JVM. Without this reset, organ
     * ids from one world could pick up blueprints, cleanup cursors or pending misses left over
     * from another.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        BLUEPRINTS.clear();
        CLEAN_AT.clear();
        CLEAN_MISSED.clear();
        OrganClearing.clearAll();
        LeyBuffs.forgetApplied();
        invalidateCaches();
    }

    /**設計図を返す──準備中ならnull。*/
    @Nullable
    static OrganBlueprint blueprint(ForestOrgans.Organ organ) {
        // Resolution order: a cached future if one exists; otherwise a future completed on the
        // spot from stored fusion entries; otherwise an asynchronous build on EXEC. The organ's
        // kind, size, variant, seed and rotation are read when the task is queued.
        CompletableFuture<OrganBlueprint> future = BLUEPRINTS.get(organ.id);
        if (future == null && organ.fusion != null) {
            future = CompletableFuture.completedFuture(OrganBlueprint.fromEntries(
                    organ.fusion, organ.seed));
            BLUEPRINTS.put(organ.id, future);
        }
        if (future == null) {
            future = CompletableFuture.supplyAsync(() -> OrganBlueprint.create(organ.kind,
                    organ.small, organ.variant, organ.seed, organ.rot), EXEC);
            BLUEPRINTS.put(organ.id, future);
        }
        // Never blocks the tick thread. The caller gets null and retries on a later tick, once the
        // worker has finished.
        if (!future.isDone()) {
            return null;
        }
        // join rethrows a failure from the worker as a RuntimeException. Logging it and dropping
        // the cache entry means the next call queues a fresh build instead of failing forever on
        // the same broken future.
        try {
            return fit(organ, future.join());
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.error("森の器官 #{} の設計図を作れなかった", organ.id, e);
            BLUEPRINTS.remove(organ.id);
            return null;
        }
    }

    /**pos がこの器官の核(芽の核か設計図の核)か。*/
    static boolean ownsCore(ForestOrgans.Organ organ, BlockPos pos) {
        // The bud core is checked first because it depends only on the anchor, so this case needs
        // no blueprint.
        BlockPos anchor = organ.anchor();
        if (pos.equals(anchor.m_7494_())) {
            return true;
        }
        // If the asynchronous build is still pending, blueprintNow generates the blueprint
        // synchronously on the calling thread. This method can therefore always give an answer, at
        // the cost of a possibly slow call.
        OrganBlueprint blueprint = blueprint(organ);
        if (blueprint == null) {
            blueprint = blueprintNow(organ);
        }
        // Core offsets are stored relative to the anchor. Comparing the three sums component by
        // component avoids building a BlockPos for each core.
        for (BlockPos core : blueprint.cores) {
            if (anchor.m_123341_() + core.m_123341_() == pos.m_123341_()
                    && anchor.m_123342_() + core.m_123342_() == pos.m_123342_()
                    && anchor.m_123343_() + core.m_123343_() == pos.m_123343_()) {
                return true;
            }
        }
        return false;
    }

    /**設計図をその場で(同期で)用意して返す。*/
    static OrganBlueprint blueprintNow(ForestOrgans.Organ organ) {
        // computeIfAbsent keeps a future that is already cached, even an unfinished asynchronous
        // one. In that case join blocks until the worker completes it. Otherwise the blueprint is
        // built here and stored as a completed future, so later calls to blueprint() find it
        // ready.
        return fit(organ, BLUEPRINTS.computeIfAbsent(organ.id, key -> CompletableFuture.completedFuture(
                organ.fusion != null ? OrganBlueprint.fromEntries(organ.fusion, organ.seed)
                        : OrganBlueprint.create(organ.kind, organ.small, organ.variant,
                        organ.seed, organ.rot))).join());
    }

    /**設計図の形が記録と違えば器官の進みを設計図に合わせ直す。*/
    static OrganBlueprint fit(ForestOrgans.Organ organ, OrganBlueprint blueprint) {
        // Progress counters index into blueprint.entries, so they must stay within its length.
        // Otherwise step would read past the end of the array.
        int total = blueprint.entries.length;
        // A nonzero recorded shapeHash is compared directly. Without one (zero), only a recorded
        // total that differs counts as a change of shape. Example: recorded total 100, hash 0, new
        // blueprint with 120 entries means the shape diverged.
        boolean diverged = organ.shapeHash != 0
                ? organ.shapeHash != blueprint.shapeHash
                : organ.total != 0 && organ.total != total;
        int placed = organ.placed;
        int withered = organ.withered;
        // On divergence a withered organ is treated as fully placed, so withering can run over the
        // new layout; a living organ restarts placement from zero. Either way, withering restarts.
        if (diverged) {
            if (organ.state == ForestOrgans.State.WITHERED) {
                placed = total;
            } else {
                placed = 0;
            }
            withered = 0;
        }
        // Clamping keeps 0 <= withered <= placed <= total. Example: placed 130 with total 120
        // becomes 120; withered 125 then becomes 120.
        placed = Math.max(0, Math.min(placed, total));
        withered = Math.max(0, Math.min(withered, placed));
        // The organ is written to only when something actually differs. The refit flag lets step
        // mark the saved data as changed once the new blueprint is in use.
        if (placed != organ.placed || withered != organ.withered
                || organ.shapeHash != blueprint.shapeHash || organ.total != total) {
            organ.placed = placed;
            organ.withered = withered;
            organ.shapeHash = blueprint.shapeHash;
            organ.total = total;
            organ.refit = true;
        }
        return blueprint;
    }

    /**稼働中の袋器官を巣の数に換算した値。*/
    public static double sacHiveEquivalent(ServerLevel level) {
        // Disabled organs contribute nothing, and the cache is not consulted.
        if (!DesignData.organs().enabled) {
            return 0.0;
        }
        // The count is cached until invalidateCaches. Each active SAC organ adds the sacHiveNodes
        // value configured for its size, so for example two small sacs add twice the small value.
        if (sacHives < 0.0) {
            double hives = 0.0;
            for (ForestOrgans.Organ organ : ForestOrgans.get(level).organs()) {
                if (organ.kind == OrganKind.SAC && organ.active()) {
                    hives += DesignData.organs().sacHiveNodes(organ.small);
                }
            }
            sacHives = hives;
        }
        return sacHives;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!DesignData.organs().enabled) {
            return;
        }
        // Wall time is measured around the whole tick, and the finally records it even when
        // tickInner returns early or throws.
        long cpuStart = System.nanoTime();
        try {
            tickInner(event);
        } finally {
            OrganMeter.record(System.nanoTime() - cpuStart);
        }
    }

    private static void tickInner(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Organ work runs against this single level, and the same level is passed to every helper
        // in this tick.
        ServerLevel level = server.m_129783_();
        ForestOrgans organs = ForestOrgans.get(server);
        // The flag is cleared before the call, so a change made during this tick sets it again and
        // is handled on the next tick.
        if (buffsDirty) {
            buffsDirty = false;
            LeyBuffs.changed(level);
        }
        if (organs.organs().isEmpty()) {
            return;
        }
        // Growth and role timing use the phase clock rather than the server tick count.
        long time = PhaseData.clockNow(level);
        // Example: server ticks 0, 100 and 200 are slow ticks, while tick 150 is not.
        boolean slowTick = server.m_129921_() % 100 == 0;
        for (ForestOrgans.Organ organ : organs.organs()) {
            // growth(time) reaching 1.0 promotes a GROWING organ to ALIVE. roleAt records the
            // moment of that change, and the caches are dropped because active organs affect the
            // sac count and the buffs.
            if (organ.state == ForestOrgans.State.GROWING && organ.growth(time) >= 1.0) {
                organ.state = ForestOrgans.State.ALIVE;
                organ.roleAt = time;
                invalidateCaches();
                organs.changed();
                ForestDirector.get(level).note(String.format(Locale.ROOT, "器官 #%d %s が育ち切った",
                        organ.id, organ.kind.label));
            }
            /*役の処理は100 tickごと*/
            if (slowTick && organ.active()) {
                // CPU and GC counters are read only while the horde meter is on. When it is off,
                // the report below shows NaN and -1 in their place.
                boolean measuring = HordeMeter.on;
                long within = System.nanoTime();
                long cpu = measuring ? OrganMeter.cpuNanos() : 0;
                long gc = measuring ? OrganMeter.gcMillis() : 0;
                // OrganRoles.tick runs the organ's role logic, at most once every 100 ticks per
                // active organ.
                OrganRoles.tick(level, organs, organ, time);
                /*5 msを超えたら報告*/
                long took = System.nanoTime() - within;
                // 5,000,000 ns is 5 ms. Only calls slower than that are reported, which keeps the
                // log quiet in normal play.
                if (took > 5_000_000L) {
                    OrganMeter.slow(String.format(Locale.ROOT,
                            "#%d %s%s 役割 %.1f ms(CPU %.1f・GC %d・%s)",
                            organ.id, organ.kind.id, organ.small ? "(小)" : "",
                            took / 1e6,
                            measuring ? (OrganMeter.cpuNanos() - cpu) / 1e6 : Double.NaN,
                            measuring ? OrganMeter.gcMillis() - gc : -1L,
                            organ.takeover != null ? "乗っ取り"
                                    : organ.fusion != null ? "融合" : "ふつう"));
                }
            }
            /*枯れた器官の再生も100 tickごと*/
            if (slowTick && organ.state == ForestOrgans.State.WITHERED && organ.regrown >= 0) {
                // Regrowth needs the blueprint. If it is still being generated, this organ is
                // simply tried again on the next slow tick.
                OrganBlueprint path = blueprint(organ);
                if (path != null && OrganClearing.regrow(level, organ, path, time)) {
                    organs.changed();
                }
            }
        }
        // The build phase can be skipped as a whole when the shared tick budget refuses it. The
        // growth and role work above has already run by then.
        if (!TickBudget.mayStart(PerfJob.ORGAN_BUILD)) {
            return;
        }
        long clock = TickBudget.begin();
        int spent = 0;
        try {
            // budget counts blocks for this tick and is shared across all organs in list order, so
            // organs early in the list are served first.
            int budget = DesignData.organs().blocksPerTick;
            for (ForestOrgans.Organ organ : organs.organs()) {
                // Returning from inside the try still runs the finally below, so the budget
                // accounting and the pending cancellations are never skipped.
                if (budget <= 0) {
                    return;
                }
                // Organ x and z are block coordinates, and >> 4 turns them into chunk coordinates.
                // Example: x = -17 gives chunk -2, because the shift rounds toward negative
                // infinity.
                if (!ready(level, organ.x >> 4, organ.z >> 4)) {
                    continue;
                }
                int before = budget;
                long within = System.nanoTime();
                boolean measuring = HordeMeter.on;
                long cpu = measuring ? OrganMeter.cpuNanos() : 0;
                long gc = measuring ? OrganMeter.gcMillis() : 0;
                // These snapshots feed the slow-step report: blocks placed in this call, and
                // whether the ground height was resolved during it.
                boolean resolvedBefore = organ.resolved();
                int placedBefore = organ.placed;
                // step returns the budget that is left. The difference from before, counted in
                // spent, is what this organ used.
                budget = step(level, organs, organ, time, budget);
                /*遅い1回は区間ごとの内訳つきで報告*/
                long took = System.nanoTime() - within;
                // Fill the per-segment breakdown from SEG, which step resets and fills on each
                // call. The last field is whatever time falls outside the six segments.
                if (took > 5_000_000L) {
                    OrganMeter.slow(String.format(Locale.ROOT,
                            "#%d %s%s %.1f ms(CPU %.1f・GC %d)置いた %d 芽 %s"
                                    + " %s 内訳 判定 %.1f・設計図 %.1f・払う %.1f・置く %.1f・触手 %.1f・枯らす %.1f・外 %.1f",
                            organ.id, organ.kind.id, organ.small ? "(小)" : "", took / 1e6,
                            measuring ? (OrganMeter.cpuNanos() - cpu) / 1e6 : Double.NaN,
                            measuring ? OrganMeter.gcMillis() - gc : -1,
                            organ.placed - placedBefore, resolvedBefore ? "-" : "置いた",
                            organ.takeover != null ? "乗っ取り"
                                    : organ.fusion != null ? "融合" : "ふつう",
                            SEG[0] / 1e6, SEG[1] / 1e6, SEG[2] / 1e6, SEG[3] / 1e6,
                            SEG[4] / 1e6, SEG[5] / 1e6,
                            (took - SEG[0] - SEG[1] - SEG[2] - SEG[3] - SEG[4] - SEG[5]) / 1e6));
                }
                // Spending can exceed a single block per entry, because ground resolution and
                // fusion checks subtract 16 at once.
                spent += before - budget;
                OrganMeter.blocks(before - budget);
            }
        } finally {
            // Reports the phase's time and block count to TickBudget, whether the loop finished,
            // returned early on budget, or threw.
            TickBudget.end(PerfJob.ORGAN_BUILD, clock, spent);
            /*反復中に器官表から除かないよう、撤回はここでまとめて行う*/
            for (int i = 0; i < CANCELLED.size(); i++) {
                // Removal is deferred to this point because cancel can be called from inside step
                // while the for loop above is still iterating over organs().
                organs.remove(CANCELLED.getInt(i));
            }
            CANCELLED.clear();
        }
    }

    /**撤回待ちの器官ID──tickの終わりに除く。*/
    private static final IntArrayList CANCELLED = new IntArrayList();

    /**
     * Calling this twice for the same id has no extra effect, because the contains check stops the
     * second refund and note.
     */
    static void cancel(ServerLevel level, ForestOrgans organs, ForestOrgans.Organ organ) {
        if (CANCELLED.contains(organ.id)) {
            return;
        }
        CANCELLED.add(organ.id);
        ForestDirector director = ForestDirector.get(level);
        // The price is refunded only to organs that have neither onPiece nor takeover set. Organs
        // with either one get the note but no refund.
        if (organ.onPiece == null && organ.takeover == null) {
            director.refund(level, OrganPlanner.price(level, organ.small));
        }
        director.note(String.format(Locale.ROOT,
                "器官 #%d %s%s は構造物にかかるので建てない(値段を返した)",
                organ.id, organ.kind.label, organ.small ? "(小)" : ""));
    }

    /**step の区間ごとの所要時間(ns)。
     *0=判定・1=設計図・2=払う・3=置く・4=触手・5=枯らす。*/
    static final long[] SEG = new long[6];
    /**
     * The last time mark used by seg, set at the start of each step.
     */
    private static long segT;

    /**
     * Adds the time since the previous mark to a slot, then moves the mark forward. Calls must
     * follow the order of the work, because each call charges everything since the last one to its
     * slot.
     */
    private static void seg(int slot) {
        long now = System.nanoTime();
        SEG[slot] += now - segT;
        segT = now;
    }

    /**1器官を進める──残り予算を返す。*/
    static int step(ServerLevel level, ForestOrgans organs, ForestOrgans.Organ organ,
                    long time, int budget) {
        // Timings are kept per step call only, so the report in tickInner describes this organ
        // alone.
        Arrays.fill(SEG, 0);
        segT = System.nanoTime();
        if (!organ.resolved()) {
            // The offsets -6 and +6 give four corner probes at (x±6, z±6). Surface sampling
            // reaches ±5, so these corners cover all of its sample points; waiting until they are
            // loaded keeps the chosen height from coming from a partial sample.
            for (int dx = -6; dx <= 6; dx += 12) {
                for (int dz = -6; dz <= 6; dz += 12) {
                    if (!ready(level, (organ.x + dx) >> 4, (organ.z + dz) >> 4)) {
                        return budget;
                    }
                }
            }
            organ.y = surface(level, organ.x, organ.z);
            organs.changed();
            // Resolving the ground height scans up to nine columns, so it costs a flat 16 blocks
            // of budget.
            budget -= 16;
        }
        if (!organ.fusionChecked) {
            // Withered organs skip the fusion decision and count as NORMAL. decideAsync can answer
            // WAIT, which keeps fusionChecked false so the decision is asked again on a later
            // tick.
            OrganFusion.Result result = organ.state == ForestOrgans.State.WITHERED
                    ? OrganFusion.Result.NORMAL
                    : OrganFusion.decideAsync(level, organ);
            if (result == OrganFusion.Result.WAIT) {
                seg(0);
                return budget;
            }
            organ.fusionChecked = true;
            organs.changed();
            if (result == OrganFusion.Result.CANCEL) {
                cancel(level, organs, organ);
                seg(0);
                // A cancelled organ still pays 16 blocks, and its removal waits for the end of
                // tickInner.
                return budget - 16;
            }
            if (result == OrganFusion.Result.FUSED) {
                // A fused organ gets a different layout. Dropping the cached blueprint and zeroing
                // total and shapeHash keeps fit from treating the new shape as a divergence that
                // needs resetting.
                BLUEPRINTS.remove(organ.id);
                organ.budCleared = true;
                organ.total = 0;
                organ.shapeHash = 0;
                ForestDirector.get(level).note(String.format(Locale.ROOT,
                        "器官 #%d %s(小)は構造物のそばなので融合の形で建てる",
                        organ.id, organ.kind.label));
            } else if (organ.state != ForestOrgans.State.WITHERED) {
                // Only normal, non-withered organs get a bud. Fused ones start with budCleared
                // set, because their layout is different.
                placeBud(level, organ);
            }
            budget -= 16;
        }
        seg(0);
        // A null blueprint means it is still pending. The time spent on fusion and the blueprint
        // request has already been charged to its slots.
        OrganBlueprint blueprint = blueprint(organ);
        seg(1);
        if (blueprint == null) {
            return budget;
        }
        // The refit flag is set by fit when it adjusts the counters. Clearing it here and marking
        // the data changed makes the adjusted counters get saved.
        if (organ.refit) {
            organ.refit = false;
            organs.changed();
        }
        if (!organ.cleared) {
            // Ground clearing draws on the same budget. Block placement waits until OrganClearing
            // reports that clearing is complete.
            budget = OrganClearing.step(level, organ, blueprint, budget);
            if (!organ.cleared) {
                seg(2);
                return budget;
            }
            organs.changed();
        }
        seg(2);
        BlockPos anchor = organ.anchor();
        // Growth controls how much gets built. Example: growth 0.5 with total 200 gives target
        // 100. ALIVE organs aim for their full total.
        int target = organ.state == ForestOrgans.State.GROWING
                ? (int) Math.floor(organ.growth(time) * organ.total)
                : organ.total;
        if (organ.state == ForestOrgans.State.WITHERED) {
            /*枯れた器官はもう建て足さない*/
            target = organ.placed;
        }
        boolean changed = false;
        placing = true;
        try {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Entries are placed strictly in blueprint order, and organ.placed is both a counter
            // and the index of the next entry. This is what lets withering walk the same positions
            // later.
            while (budget > 0 && organ.placed < target) {
                long entry = blueprint.entries[organ.placed];
                pos.m_122178_(anchor.m_123341_() + OrganBlueprint.dx(entry),
                        anchor.m_123342_() + OrganBlueprint.dy(entry),
                        anchor.m_123343_() + OrganBlueprint.dz(entry));
                // An unloaded chunk stops this organ's placement for the tick, without skipping
                // the entry. The same entry is retried next time, so the order is kept.
                if (!ready(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                    break;
                }
                place(level, organ, pos, entry, false);
                int material = OrganBlueprint.material(entry);
                /*設計図の核が置かれたら芽を片付ける*/
                if (material == 8 && !organ.budCleared) {
                    clearBud(level, organ);
                }
                organ.placed++;
                budget = TickBudget.spend(budget);
                changed = true;
            }
            seg(3);
            // Also clears the bud once the organ is fully built, for blueprints that place no
            // core.
            if (organ.state != ForestOrgans.State.WITHERED && organ.placed >= organ.total
                    && !organ.budCleared) {
                clearBud(level, organ);
            }
            // Tentacles come once 70% of the entries are placed. Example: with total 100 they
            // spawn when placed reaches 70. The tentacles flag makes this happen only once.
            if (!organ.tentacles && organ.state != ForestOrgans.State.WITHERED
                    && organ.placed >= organ.total * 0.7) {
                spawnTentacles(level, organ, blueprint);
                changed = true;
            }
            seg(4);
            /*枯れ処理──予算の残りで、置いた順に枯らす*/
            if (organ.state == ForestOrgans.State.WITHERED) {
                if (!organ.budCleared) {
                    clearBud(level, organ);
                }
                // Withering follows placement order from index 0, up to the number actually
                // placed. A withered organ never places more, so withered can only catch up to
                // placed.
                while (budget > 0 && organ.withered < organ.placed) {
                    long entry = blueprint.entries[organ.withered];
                    pos.m_122178_(anchor.m_123341_() + OrganBlueprint.dx(entry),
                            anchor.m_123342_() + OrganBlueprint.dy(entry),
                            anchor.m_123343_() + OrganBlueprint.dz(entry));
                    if (!ready(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                        break;
                    }
                    witherAt(level, pos);
                    organ.withered++;
                    budget = TickBudget.spend(budget);
                    changed = true;
                }
            }
            /*融合器官は枯れ切って一定時間たったら後始末する*/
            if (organ.state == ForestOrgans.State.WITHERED && organ.fusion != null
                    && !organ.fusionCleaned && organ.withered >= organ.placed
                    && time - organ.witheredAt >= (long) (StructureFusion.table()
                            .vineFadeSeconds * 20.0)
                    && budget > 0) {
                budget = cleanFusion(level, organ, blueprint, budget);
                changed = true;
            }
        } finally {
            // Reset even if placing throws, so later block changes are not taken for organ
            // placements.
            placing = false;
        }
        seg(5);
        if (changed) {
            organs.changed();
        }
        return budget;
    }

    /**融合器官の段階的な後始末──蔦・脈と残す必要のない芽を剥がし、覆いを戻す。
     *進みは CLEAN_AT に持つ。*/
    static int cleanFusion(ServerLevel level, ForestOrgans.Organ organ,
                           OrganBlueprint blueprint, int budget) {
        // Work runs in two stages: walk the blueprint entries, removing vines, veins and hidden
        // tissue, then restore the cover blocks recorded in organ.covered. Both stages draw on the
        // budget and resume on the next call.
        BlockPos anchor = organ.anchor();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // CLEAN_AT keeps the entry cursor between calls, so a budget that runs out part way
        // resumes at the same index.
        int i = CLEAN_AT.getOrDefault(organ.id, 0);
        while (i < blueprint.entries.length) {
            if (budget <= 0) {
                CLEAN_AT.put(organ.id, i);
                return budget;
            }
            long entry = blueprint.entries[i];
            int kind = OrganBlueprint.material(entry);
            // Entries are kept for small organs that have neither onPiece nor takeover, and always
            // for materials 16 and 1. Every other entry counts as hidden and is eligible for
            // removal.
            boolean hide = !(organ.small && organ.onPiece == null && organ.takeover == null
                    || kind == 16 || kind == 1);
            if (kind == 15 || kind == 7 || hide) {
                pos.m_122178_(anchor.m_123341_() + OrganBlueprint.dx(entry),
                        anchor.m_123342_() + OrganBlueprint.dy(entry),
                        anchor.m_123343_() + OrganBlueprint.dz(entry));
                // Unloaded positions are skipped, and the organ is recorded in CLEAN_MISSED so the
                // whole walk is repeated once the cover stage finishes.
                if (!ready(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                    CLEAN_MISSED.add(organ.id);
                    i++;
                    continue;
                }
                BlockState current = level.m_8055_(pos);
                BlockState organState = stateOf(kind, OrganBlueprint.faces(entry));
                /*設計図どおりの芽が今もそこにある時だけ剥がす*/
                if (current.m_60713_(OrganBlocks.ORGAN_VINE.get())
                        || current.m_60713_(OrganBlocks.ORGAN_VEIN.get())
                        || hide && !current.m_60795_() && organState != null
                        && current.m_60713_(organState.m_60734_())) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
                    budget = TickBudget.spend(budget);
                }
            }
            i++;
        }
        CLEAN_AT.put(organ.id, i);
        /*覆いを戻す──読み込まれていない分と予算切れの分は残す*/
        LongArrayList pending = new LongArrayList();
        int covered = 0;
        while (covered < organ.covered.size() && budget > 0) {
            long key = organ.covered.getLong(covered++);
            if (!ready(level, BlockPos.m_121983_(key) >> 4, BlockPos.m_122015_(key) >> 4)) {
                pending.add(key);
                continue;
            }
            OvergrownLayerData.uncover(level, BlockPos.m_122022_(key));
            budget = TickBudget.spend(budget);
        }
        // Whatever the loop did not reach because of the budget is carried over unchanged.
        while (covered < organ.covered.size()) {
            pending.add(organ.covered.getLong(covered++));
        }
        organ.covered.clear();
        organ.covered.addAll(pending);
        // The cleanup counts as done only once nothing is pending and no entry was missed. If an
        // entry was missed, the cursor goes back to 0 and the missed mark is cleared, which allows
        // one more full pass.
        if (pending.isEmpty()) {
            if (CLEAN_MISSED.remove(organ.id)) {
                CLEAN_AT.put(organ.id, 0);
            } else {
                CLEAN_AT.remove(organ.id);
                organ.fusionCleaned = true;
            }
        }
        return budget;
    }

    /**
     * Entry cursor for cleanFusion, keyed by organ id. An organ with no entry here starts at index
     * 0.
     */
    private static final Int2IntOpenHashMap CLEAN_AT = new Int2IntOpenHashMap();
    /**読み込まれていないマスで剥がし損ねた器官──もう一巡させる。*/
    private static final IntOpenHashSet CLEAN_MISSED = new IntOpenHashSet();

    /**
     * Update flags passed with every block write made by this class. regrowCrystal passes its own
     * value of 3.
     */
    private static final int FLAGS = 18;
    /**
     * The tag given to guard mobs. onGuardLeave uses it to find which entities belong on the
     * organs' guard lists.
     */
    public static final String GUARD_TAG = "ov_organ_guard";

    /**
     * Used when there is no owning organ. A null owner skips both the covered-position record and
     * the takeover rules.
     */
    static void place(ServerLevel level, BlockPos pos, long entry, boolean atOnce) {
        place(level, null, pos, entry, atOnce);
    }

    /**設計図の1マスを置く。*/
    static void place(ServerLevel level, @Nullable ForestOrgans.Organ owner, BlockPos pos,
                      long entry,
                      boolean atOnce) {
        // Writes at the level's lowest height or in its top row are ignored.
        if (pos.m_123342_() <= level.m_141937_() || pos.m_123342_() >= level.m_151558_() - 1) {
            return;
        }
        BlockState current = level.m_8055_(pos);
        int material = OrganBlueprint.material(entry);
        // Material 16 places no block. It marks the position through OvergrownLayerData, and the
        // owner remembers the packed position so cleanFusion can reverse it later.
        if (material == 16) {
            if (OvergrownLayerData.canCover(current)
                    && OvergrownLayerData.cover(level, pos) && owner != null) {
                owner.covered.add(pos.m_121878_());
            }
            return;
        }
        /*ブロックエンティティと壊せないブロックには触らない*/
        if (current.m_155947_() || current.m_60800_(level, pos) < 0) {
            return;
        }
        /*乗っ取り器官*/
        if (owner != null && owner.takeover != null) {
            // Takeover organs do not place blocks in positions that RingWards reports as guarded.
            if (RingWards.guarded(level, pos)) {
                return;
            }
            /*空気にするのは人工物だけ、それ以外は空きか置き換え可能なマスだけ*/
            if (material == 1) {
                if (!Takeover.isArtificial(level, pos, current)) {
                    return;
                }
            } else if (!current.m_60795_() && !current.m_247087_()
                    || !current.m_60819_().m_76178_()) {
                return;
            }
            BlockState state = stateOf(material, OrganBlueprint.faces(entry));
            if (state != null) {
                level.m_7731_(pos, state, FLAGS);
            }
            return;
        }
        // Inside a structure, reported by StructureFusion.blocks, the code never digs (material 1)
        // and never overwrites a filled or fluid-holding position. Only open, replaceable,
        // fluid-free positions are filled.
        if (StructureFusion.blocks(level, pos)
                && (material == 1 || !current.m_60795_() && !current.m_247087_()
                        || !current.m_60819_().m_76178_())) {
            /*構造物の中では掘らず、塞がったマスも置き換えない*/
            return;
        }
        BlockState state = stateOf(material, OrganBlueprint.faces(entry));
        if (state == null) {
            return;
        }
        /*空気で掘るのは、すでに空気のマスと水源のマスを除く*/
        if (material == 1) {
            if (current.m_60795_()) {
                return;
            }
            if (!current.m_60819_().m_76178_() && current.m_60819_().m_76170_()) {
                return;
            }
        }
        level.m_7731_(pos, state, FLAGS);
    }

    /**
     * Turns a blueprint material code into the block state it places. Codes with no case here,
     * such as 16, give null, and place then writes nothing.
     */
    @Nullable
    static BlockState stateOf(int material, int faces) {
        return switch (material) {
            case 1 -> Blocks.f_50016_.m_49966_();
            case 2 -> OrganBlocks.ORGAN_FLESH.get().m_49966_();
            case 3 -> OrganBlocks.ORGAN_RIB.get().m_49966_();
            case 4 -> OrganBlocks.ORGAN_SHELL.get().m_49966_();
            case 5 -> OrganBlocks.ORGAN_SAC.get().m_49966_();
            case 6 -> OrganBlocks.ORGAN_SAC.get().m_49966_()
                    .m_61124_(OrganTissueBlock.WITHERED, true);
            case 7 -> vein(faces);
            case 8 -> OrganBlocks.ORGAN_CORE.get().m_49966_();
            case 9 -> OrganBlocks.ROOT_CRYSTAL_BLOCK.get().m_49966_();
            case 10 -> OrganBlocks.ORGAN_PITH.get().m_49966_();
            case 11 -> OrganBlocks.ORGAN_SHELF.get().m_49966_();
            case 12 -> OrganBlocks.TANGLED_ROOT.get().m_49966_();
            case 13 -> OrganBlocks.ORGAN_EGG_MASS.get().m_49966_();
            case 14 -> ModBlocks.OVERGROWN_STONE.get().m_49966_();
            case 15 -> OrganBlocks.ORGAN_VINE.get().m_49966_();
            case 17 -> OrganBlocks.ORGAN_STALK.get().m_49966_();
            default -> null;
        };
    }

    /**
     * Each of the six directions sets its face property from one bit of faces, at bit index equal
     * to that direction's index. Example: faces 5 (binary 101) turns on the faces whose index is 0
     * and 2 and turns off the rest.
     */
    private static BlockState vein(int faces) {
        BlockState state = OrganBlocks.ORGAN_VEIN.get().m_49966_();
        for (Direction direction : Direction.values()) {
            BooleanProperty property = MultifaceBlock.m_153933_(direction);
            state = state.m_61124_(property, (faces & (1 << direction.m_122411_())) != 0);
        }
        return state;
    }

    /**器官のブロックを枯れた見た目にする。*/
    static void witherAt(ServerLevel level, BlockPos pos) {
        // Works only on states that have the WITHERED property and are not yet withered, so
        // calling it again on the same position changes nothing.
        BlockState current = level.m_8055_(pos);
        if (!current.m_61138_(OrganTissueBlock.WITHERED)
                || Boolean.TRUE.equals(current.m_61143_(OrganTissueBlock.WITHERED))) {
            return;
        }
        // Only listed organ blocks and OrganTissueBlock subclasses are withered. Other blocks that
        // happen to share the property are not touched.
        if (current.m_60713_(OrganBlocks.ORGAN_SAC.get())
                || current.m_60713_(OrganBlocks.ORGAN_EGG_MASS.get())
                || current.m_60713_(OrganBlocks.ORGAN_CORE.get())
                || current.m_60713_(OrganBlocks.ORGAN_VEIN.get())
                || current.m_60713_(OrganBlocks.ORGAN_VINE.get())
                || current.m_60734_() instanceof OrganTissueBlock) {
            level.m_7731_(pos, current.m_61124_(OrganTissueBlock.WITHERED, true), FLAGS);
        }
    }

    /**チャンクが読み込み済みか──読み込まれていなければ触らない。*/
    static boolean ready(ServerLevel level, int cx, int cz) {
        // Only a non-null answer from the chunk source counts as loaded. When the second check on
        // the level is true, the miss is counted in OrganMeter before false is returned.
        if (level.m_7726_().m_7131_(cx, cz) != null) {
            return true;
        }
        if (level.m_7232_(cx, cz)) {
            OrganMeter.notReady();
        }
        return false;
    }

    /*周囲9点の地面の高さから器官の座る高さを決める(構造物の上の点は除く)。*/
    static int surface(ServerLevel level, int x, int z) {
        // Samples a 3×3 grid spaced 5 blocks apart around (x, z), skipping unloaded columns and
        // columns whose ground falls inside a structure.
        int[] heights = new int[9];
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int sx = x + dx * 5;
                int sz = z + dz * 5;
                if (!ready(level, sx >> 4, sz >> 4)) {
                    continue;
                }
                int surfaceY = OrganClearing.groundY(level, sx, sz);
                if (StructureFusion.blocks(level, new BlockPos(sx, surfaceY, sz))) {
                    continue;
                }
                heights[count++] = surfaceY;
            }
        }
        // With no usable samples, the height falls back to 64.
        if (count == 0) {
            return 64;
        }
        // This picks a low quartile instead of the median, so the organ leans toward lower ground.
        // Example: 9 samples give index min(8, 2) = 2, the third-lowest height; 1 sample gives
        // index 0.
        Arrays.sort(heights, 0, count);
        return heights[Math.min(count - 1, count / 4)];
    }

    /**芽(核と、それを囲む袋)を置く。*/
    static void placeBud(ServerLevel level, ForestOrgans.Organ organ) {
        // The core goes at a position derived from the anchor, with a sac at each horizontal
        // neighbour and one more sac at a position derived from the core position. budSet skips
        // any of these that would overwrite a structure.
        BlockPos pos = organ.anchor().m_7494_();
        placing = true;
        try {
            budSet(level, pos, OrganBlocks.ORGAN_CORE.get().m_49966_());
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                budSet(level, pos.m_121945_(direction), OrganBlocks.ORGAN_SAC.get().m_49966_());
            }
            budSet(level, pos.m_7494_(), OrganBlocks.ORGAN_SAC.get().m_49966_());
        } finally {
            placing = false;
        }
    }

    /**
     * Same structure rule as place: inside a structure, only open, replaceable, fluid-free
     * positions are written. Outside a structure the write always happens.
     */
    private static void budSet(ServerLevel level, BlockPos pos, BlockState state) {
        if (StructureFusion.blocks(level, pos)) {
            BlockState current = level.m_8055_(pos);
            if (!current.m_60795_() && !current.m_247087_() || !current.m_60819_().m_76178_()) {
                return;
            }
        }
        level.m_7731_(pos, state, FLAGS);
    }

    /**芽の核を片付ける──枯れていれば枯らし、そうでなければ袋に替える。*/
    static void clearBud(ServerLevel level, ForestOrgans.Organ organ) {
        // The flag is set before the early returns, so an unresolved organ or an unloaded chunk
        // means the bud is never cleaned up later.
        organ.budCleared = true;
        if (!organ.resolved()) {
            return;
        }
        BlockPos pos = organ.anchor().m_7494_();
        if (!ready(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            return;
        }
        // clearBud is called from inside step's placing section. Restoring the previous value,
        // instead of setting false, keeps the caller's placing state intact.
        boolean wasPlacing = placing;
        placing = true;
        try {
            // Only a block that is still the core is changed, so a player or another change that
            // already replaced it is left as it is.
            if (level.m_8055_(pos).m_60713_(OrganBlocks.ORGAN_CORE.get())) {
                if (organ.state == ForestOrgans.State.WITHERED) {
                    witherAt(level, pos);
                } else {
                    level.m_7731_(pos, OrganBlocks.ORGAN_SAC.get().m_49966_(), FLAGS);
                }
            }
        } finally {
            placing = wasPlacing;
        }
    }

    /**器官を予算なしでその場で建て切る──置いたマス数を返す(撤回なら-1)。*/
    static int buildNow(ServerLevel level, ForestOrgans organs, ForestOrgans.Organ organ) {
        // Synchronous version of step: it ignores the budget and chunk readiness, calls decide
        // instead of decideAsync, and clears ground with clearNow.
        if (!organ.resolved()) {
            organ.y = surface(level, organ.x, organ.z);
        }
        if (!organ.fusionChecked) {
            OrganFusion.Result result = OrganFusion.decide(level, organ);
            organ.fusionChecked = true;
            if (result == OrganFusion.Result.CANCEL) {
                // Unlike cancel, this removes the organ right away and refunds nothing.
                organs.remove(organ.id);
                return -1;
            }
            if (result == OrganFusion.Result.FUSED) {
                BLUEPRINTS.remove(organ.id);
                organ.total = 0;
                organ.shapeHash = 0;
            }
        }
        OrganBlueprint blueprint = blueprintNow(organ);
        OrganClearing.clearNow(level, organ, blueprint);
        // Setting total directly means the placement loop below runs to the end of this blueprint.
        organ.total = blueprint.entries.length;
        BlockPos anchor = organ.anchor();
        int placed = 0;
        placing = true;
        try {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Starts from the current placed count, so an organ that is partly built is finished,
            // not rebuilt. The returned count includes only entries placed by this call.
            while (organ.placed < organ.total) {
                long entry = blueprint.entries[organ.placed];
                pos.m_122178_(anchor.m_123341_() + OrganBlueprint.dx(entry),
                        anchor.m_123342_() + OrganBlueprint.dy(entry),
                        anchor.m_123343_() + OrganBlueprint.dz(entry));
                place(level, organ, pos, entry, true);
                placed++;
                organ.placed++;
            }
            organ.budCleared = true;
        } finally {
            placing = false;
        }
        if (!organ.tentacles && organ.state != ForestOrgans.State.WITHERED) {
            spawnTentacles(level, organ, blueprint);
        }
        organs.changed();
        return placed;
    }

    static void spawnTentacles(ServerLevel level, ForestOrgans.Organ organ, OrganBlueprint blueprint) {
        organ.tentacles = true;
        OrganTable table = DesignData.organs();
        // The generator is seeded from the organ's seed, so tentacle count and lengths are the
        // same every time for a given organ.
        Random random = new Random(organ.seed * 31L + 7L);
        // Small organs use a fixed count. Large ones draw uniformly from tentacleMin to
        // tentacleMax inclusive; with min 2 and max 4, for example, nextInt(3) gives 2, 3 or 4.
        int count = organ.small ? table.tentacleSmall
                : table.tentacleMin + random.nextInt(table.tentacleMax - table.tentacleMin + 1);
        BlockPos anchor = organ.anchor();
        // No more tentacles are spawned than the blueprint has bases, whatever the configured
        // count.
        for (int i = 0; i < Math.min(count, blueprint.tentacleBases.size()); i++) {
            BlockPos base = blueprint.tentacleBases.get(i);
            OrganTentacle tentacle = OrganEntities.TENTACLE.get().m_20615_(level);
            // If entity creation fails, the loop stops at once. tentacles is already true, so the
            // missing tentacles are never retried.
            if (tentacle == null) {
                return;
            }
            /*根元から外向きの水平方向*/
            double length = Math.sqrt((double) base.m_123341_() * base.m_123341_()
                    + (double) base.m_123343_() * base.m_123343_());
            double outX = length < 0.001 ? 1.0 : base.m_123341_() / length;
            double outZ = length < 0.001 ? 0.0 : base.m_123343_() / length;
            // Small organs draw a first setup value of 4–6, large ones 8–14. The spawn point sits
            // one block outward from the centre of the base.
            tentacle.setup(organ.id, organ.small ? 4 + random.nextInt(3) : 8 + random.nextInt(7),
                    OrganTentacle.headingFrom(outX, outZ));
            tentacle.m_7678_(anchor.m_123341_() + base.m_123341_() + 0.5 + outX,
                    anchor.m_123342_() + base.m_123342_() + 0.5,
                    anchor.m_123343_() + base.m_123343_() + 0.5 + outZ, 0.0F, 0.0F);
            level.m_7967_(tentacle);
        }
    }

    /**器官の番兵を近くに1体呼ぶ──GUARD_TAG の印をつける。*/
    @Nullable
    static Mob spawnNear(ServerLevel level, BlockPos at, int threatTier) {
        // The level's random source picks both the plant type and the spawn spot. Null means no
        // type fits the threat tier.
        EntityType<?> type = DirectorHooks.pickPlant(level, level.m_213780_(), threatTier);
        if (type == null) {
            return null;
        }
        BlockPos feet = findFeet(level, at);
        if (feet == null) {
            return null;
        }
        Mob mob = RaidSpawns.spawnPlantAttacker(level, feet, type, level.m_213780_());
        if (mob != null) {
            // The tag is what onGuardLeave matches on. The call that follows runs only on a mob
            // that actually spawned.
            mob.m_20049_(GUARD_TAG);
            mob.m_21530_();
        }
        return mob;
    }

    @SubscribeEvent
    public static void onGuardLeave(EntityLeaveLevelEvent event) {
        // Client-side leave events are ignored. Guard lists live only in the server's saved organ
        // data.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (!entity.m_19880_().contains(GUARD_TAG)) {
            return;
        }
        /*消えた番兵だけを名簿から外す(アンロードでは外さない)*/
        if (entity.m_146911_() == null || !entity.m_146911_().m_146965_()) {
            return;
        }
        ForestOrgans organs = ForestOrgans.get(level);
        boolean dirty = false;
        // The same UUID is removed from every organ, because the entity does not record which
        // organ it guards.
        for (ForestOrgans.Organ organ : organs.organs()) {
            dirty |= organ.guards.remove(entity.m_20148_());
        }
        if (dirty) {
            organs.changed();
        }
    }

    @Nullable
    private static BlockPos findFeet(ServerLevel level, BlockPos at) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Up to 12 random columns, each offset by -3..3 in x and z. Each column is scanned from 3
        // above to 4 below, and the first match is returned.
        for (int attempt = 0; attempt < 12; attempt++) {
            int dx = level.m_213780_().m_188503_(7) - 3;
            int dz = level.m_213780_().m_188503_(7) - 3;
            if (!ready(level, (at.m_123341_() + dx) >> 4, (at.m_123343_() + dz) >> 4)) {
                continue;
            }
            for (int dy = 3; dy >= -4; dy--) {
                pos.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                // A spot qualifies when it and the position above it are air and the block below
                // passes the sturdy-face check for UP.
                if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                    return pos.m_7949_();
                }
            }
        }
        return null;
    }

    static boolean playerNear(ServerLevel level, BlockPos anchor, double radius) {
        // Compares squared distances to skip the square root. Example: radius 8 matches players
        // within a squared distance of 64 from the anchor's column centre. Players that fail
        // either of the first two checks are never counted.
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && !player.m_7500_()
                    && player.m_20275_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5)
                    <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    /**設計図の結晶の位置のうち空いている1か所に結晶を生やし直す。*/
    static boolean regrowCrystal(ServerLevel level, ForestOrgans.Organ organ) {
        OrganBlueprint blueprint = blueprint(organ);
        // An unresolved organ has no trustworthy anchor height, so no crystal is placed.
        if (blueprint == null || blueprint.crystals.isEmpty() || !organ.resolved()) {
            return false;
        }
        BlockPos anchor = organ.anchor();
        // A random starting index spreads regrowth across crystal spots instead of always filling
        // the first free one.
        int rotate = level.m_213780_().m_188503_(blueprint.crystals.size());
        for (int i = 0; i < blueprint.crystals.size(); i++) {
            BlockPos pos = anchor.m_121955_(blueprint.crystals.get((rotate + i) % blueprint.crystals.size()));
            if (!ready(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                continue;
            }
            if (!level.m_8055_(pos).m_60795_()) {
                continue;
            }
            /*支えになる面があればそちらに向けたクラスタを据える*/
            for (Direction direction : Direction.values()) {
                BlockPos support = pos.m_121945_(direction.m_122424_());
                if (level.m_8055_(support).m_60783_(level, support, direction)) {
                    level.m_7731_(pos, OrganBlocks.ROOT_CRYSTAL_CLUSTER.get().m_49966_()
                            .m_61124_(AmethystClusterBlock.f_152006_, direction), 3);
                    return true;
                }
            }
            /*支えが無ければ塊で据える*/
            level.m_7731_(pos, OrganBlocks.ROOT_CRYSTAL_BLOCK.get().m_49966_(), 3);
            return true;
        }
        return false;
    }
}
