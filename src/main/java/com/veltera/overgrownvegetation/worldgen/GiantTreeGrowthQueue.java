/*
 * Grows giant trees a little at a time by keeping one job per planned tree in a static list shared
 * by all server levels. On each level's post-tick, work is split into budget units, and tickJobs
 * moves each of that level's jobs through three ordered phases: placing body blocks, then
 * decorating trunk, leaf and hive-lining surfaces, then growing undergrowth on root columns. A job
 * is finished only when all three phases are done or skipped. On the tick its dangling-root chunks
 * are not waiting, it adds side growth, hangs root tufts, spawns a hive node and leaves the list.
 * Unloading a level drops its jobs.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CaveFlora;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 巨木の成長を、少しずつ分けて置く。
 *
 * <p>{@link GiantTreeFeature.Plan} を受け取り、毎 tick {@code giantTreeBlocksPerTick} ブロックずつ本体を置く。
 * 本体を置き終えたら表面へ草などを生やし、続いて根の列に下草を育て、
 * 最後に側枝・垂れ根・hive_node を仕上げる。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GiantTreeGrowthQueue {

    /** 更新フラグ（クライアントへ送信＋形状更新を省く）。 */
    private static final int UPDATE_FLAGS = 18;
    /** 空気（空洞の中身を抜く）。 */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * 表面の植生・根の下草を育てるとき、予算1つあたりに処理するエントリ数。
     */
    private static final int DECOR_PER_BUDGET = 3;

    /** 進行中のじわじわ成長ジョブ。 */
    private static final List<Job> JOBS = new ArrayList<>();

    /** 1本の巨木のじわじわ成長状態。 */
    private static final class Job {
        /**
         * The level is kept so that tickJobs works only on jobs whose level is the ticking one.
         */
        final ServerLevel level;
        final BlockState trunkState, cambiumState, chlorophylliteOreState, hardenedSapCrystalOreState, leafState, hiveShellState, hiveBarkState;
        /**
         * These fields hold the plan's own list objects, not copies, and each packed long is read
         * with BlockPos.getX/getY/getZ.
         */
        final LongArrayList trunk, cambium, chlorophylliteOre, hardenedSapCrystalOre, hiveBark, hiveShell, hiveFill, hiveHollow, hiveLining, leaves, rootColumns;
        final LongArrayList danglingTops;
        /**
         * Holds one length per entry of danglingTops, at the same index.
         */
        final IntArrayList danglingLens;
        /**
         * These sizes are taken once, when the job is built, and every cursor range in tickJobs is
         * worked out from them.
         */
        final int trunkSize, cambiumSize, chlorophylliteOreSize, hardenedSapCrystalOreSize, hiveBarkSize, hiveShellSize, hiveFillSize, hiveHollowSize, hiveLiningSize;
        /**
         * Long.MIN_VALUE marks that the plan has no ritual hall, and spawnHiveNode then skips
         * setRitual.
         */
        final long hiveRitualCenter;
        final float hiveRitualYaw;
        final float hiveNodeYaw;
        final double hiveGrassChance;
        /**
         * Long.MIN_VALUE marks that the plan has no hive, and no hive node is spawned.
         */
        final long hiveCenter;
        final int hiveRadius;
        /**
         * placeTotal sums all ten placement lists. decorTotal covers only trunk, leaves and hive
         * lining, in that index order. rootTotal counts root columns.
         */
        final long placeTotal, decorTotal, rootTotal;
        final double plantChance, glowLichenChance, rootPlantChance;
        /** 置いたブロックの進み（全配列を連結した通し番号）。 */
        long cursor;
        /** 表面を生やした幹・葉・巣の内張りの進み。 */
        long decorCursor;
        /** 下草を育てた根の列の進み（{@code rootColumns} の index）。 */
        long rootCursor;

        /**
         * The four chances are read from config once, here, so a running job keeps the values it
         * started with.
         */
        Job(ServerLevel level, GiantTreeFeature.Plan p) {
            this.level = level;
            this.trunkState = p.trunkState;
            this.cambiumState = p.cambiumState;
            this.chlorophylliteOreState = p.chlorophylliteOreState;
            this.hardenedSapCrystalOreState = p.hardenedSapCrystalOreState;
            this.leafState = p.leafState;
            this.hiveShellState = p.hiveShellState;
            this.hiveBarkState = p.hiveBarkState;
            this.trunk = p.trunk;
            this.cambium = p.cambium;
            this.chlorophylliteOre = p.chlorophylliteOre;
            this.hardenedSapCrystalOre = p.hardenedSapCrystalOre;
            this.hiveBark = p.hiveBark;
            this.hiveShell = p.hiveShell;
            this.hiveFill = p.hiveFill;
            this.hiveHollow = p.hiveHollow;
            this.hiveLining = p.hiveLining;
            this.leaves = p.leaves;
            this.rootColumns = p.rootColumns;
            this.danglingTops = p.danglingTops;
            this.danglingLens = p.danglingLens;
            this.trunkSize = p.trunk.size();
            this.cambiumSize = p.cambium.size();
            this.chlorophylliteOreSize = p.chlorophylliteOre.size();
            this.hardenedSapCrystalOreSize = p.hardenedSapCrystalOre.size();
            this.hiveBarkSize = p.hiveBark.size();
            this.hiveShellSize = p.hiveShell.size();
            this.hiveFillSize = p.hiveFill.size();
            this.hiveHollowSize = p.hiveHollow.size();
            this.hiveLiningSize = p.hiveLining.size();
            this.hiveRitualCenter = p.hiveRitualCenter;
            this.hiveRitualYaw = p.hiveRitualYaw;
            this.hiveNodeYaw = p.hiveNodeYaw;
            this.hiveCenter = p.hiveCenter;
            this.hiveRadius = p.hiveRadius;
            this.placeTotal = (long) trunkSize + cambiumSize + chlorophylliteOreSize + hardenedSapCrystalOreSize + hiveBarkSize + hiveShellSize + hiveFillSize + hiveLiningSize + hiveHollowSize + leaves.size();
            this.decorTotal = (long) trunkSize + leaves.size() + hiveLiningSize;
            this.rootTotal = rootColumns.size();
            this.plantChance = OvergrownVegetationConfig.COMMON.giantTreePlantChance.get();
            this.glowLichenChance = OvergrownVegetationConfig.COMMON.giantTreeGlowLichenChance.get();
            this.rootPlantChance = OvergrownVegetationConfig.COMMON.giantTreeRootPlantChance.get();
            this.hiveGrassChance = OvergrownVegetationConfig.COMMON.hiveTunnelGrassChance.get();
        }

        /**
         * Hive grass counts only when there is lining to grow it on. For example, with plantChance
         * 0, glowLichenChance 0, hiveGrassChance 0.2 and no lining, this is false and phase 2 is
         * skipped.
         */
        boolean hasDecorPhase() {
            return plantChance > 0 || glowLichenChance > 0
                    || hiveGrassChance > 0 && hiveLiningSize > 0;
        }

        /**
         * With no root columns or a zero chance, phase 3 is skipped.
         */
        boolean hasRootPhase() {
            return rootPlantChance > 0 && rootTotal > 0;
        }

        /**
         * A skipped decor phase counts as done, so phase 3 can start without it.
         */
        boolean decorDone() {
            return !hasDecorPhase() || decorCursor >= decorTotal;
        }

        /**
         * All three phases must be finished or skipped. Finishing the tufts is checked separately
         * in tickJobs.
         */
        boolean done() {
            return cursor >= placeTotal && decorDone()
                    && (!hasRootPhase() || rootCursor >= rootTotal);
        }
    }

    /**
     * The node is placed hiveNodeHeightOffset blocks above the hive center. It is lowered by half
     * its box height so that it sits centered on that point.
     */
    private static void spawnHiveNode(ServerLevel level, Job job) {
        if (job.hiveCenter == Long.MIN_VALUE) return;
        int x = BlockPos.getX(job.hiveCenter);
        int y = BlockPos.getY(job.hiveCenter) + OvergrownVegetationConfig.COMMON.hiveNodeHeightOffset.get();
        int z = BlockPos.getZ(job.hiveCenter);
        BlockPos pos = new BlockPos(x, y, z);
        // Skips when the target block is not loaded, or when a hive node already exists inside a
        // box grown by hiveRadius around it. This keeps retries and neighbouring trees from
        // stacking nodes.
        if (!level.isLoaded(pos) || !level.getEntitiesOfClass(HiveNodeEntity.class,
                new AABB(pos).inflate(job.hiveRadius)).isEmpty()) return;
        HiveNodeEntity node = ModEntities.HIVE_NODE.get().create(level);
        if (node == null) return;
        node.moveTo(x + 0.5, y - node.getBbHeight() * 0.5, z + 0.5, job.hiveNodeYaw, 0.0f);
        if (job.hiveRitualCenter != Long.MIN_VALUE) {
            node.setRitual(BlockPos.of(job.hiveRitualCenter), job.hiveRitualYaw);
        }
        level.addFreshEntity(node);
        OvergrownVegetation.LOGGER.info("GiantTree: 巣の球の小部屋に hive_node を置きました {} / 儀式の広間 {} (yaw {})",
                pos, job.hiveRitualCenter == Long.MIN_VALUE
                        ? "なし" : BlockPos.of(job.hiveRitualCenter), job.hiveRitualYaw);
    }

    /**
     * Returns true when any dangling-root top gets WAIT with a margin of 1. The finished job then
     * stays queued and is checked again on a later tick.
     */
    private static boolean tuftsWaiting(ServerLevel level, Job job) {
        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        for (int i = 0; i < job.danglingTops.size(); i++) {
            long top = job.danglingTops.getLong(i);
            check.set(BlockPos.getX(top), BlockPos.getY(top), BlockPos.getZ(top));
            if (ChunkEdgeGuard.edge(level, check, 1) == ChunkEdgeGuard.Edge.WAIT) return true;
        }
        return false;
    }

    /**
     * A tuft whose top block or the block above it is not loaded is skipped for good, because the
     * job is removed right after this.
     */
    private static void hangPillarTufts(ServerLevel level, Job job) {
        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        for (int i = 0; i < job.danglingTops.size(); i++) {
            long top = job.danglingTops.getLong(i);
            check.set(BlockPos.getX(top), BlockPos.getY(top), BlockPos.getZ(top));
            if (!ChunkEdgeGuard.isLoaded(level, check)
                    || !ChunkEdgeGuard.isLoaded(level, check.above())) continue;
            CaveFlora.hangRoots(level, check.immutable(), job.danglingLens.getInt(i));
        }
    }

    /**
     * 巨木の計画をキューに積む。
     */
    public static void enqueue(ServerLevel level, GiantTreeFeature.Plan plan) {
        // A plan with no trunk, cambium or leaves is dropped, even if its hive lists have entries.
        if (level == null || plan == null
                || (plan.trunk.isEmpty() && plan.cambium.isEmpty() && plan.leaves.isEmpty())) {
            return;
        }
        JOBS.add(new Job(level, plan));
        // The level is marked as grown when the job is queued, before any block has been placed.
        PhaseData.get(level).markGiantTreeGrown();
    }

    /** 未完了の生成ジョブ数（計画中のものを含む）。 */
    public static int pendingJobs(ServerLevel level) {
        // Counts both plans the planner still has in flight and queued jobs for this level.
        int planned = GiantTreePlanner.inFlight(level);
        for (Job job : JOBS) if (job.level == level) planned++;
        return planned;
    }

    /** 検証用：指定ワールドの未完了ジョブを破棄する。 */
    public static int discardJobsForTests(ServerLevel level) {
        // Returns how many queued jobs were removed plus how many plans the planner discarded.
        int before = JOBS.size();
        JOBS.removeIf(j -> j.level == level);
        return before - JOBS.size() + GiantTreePlanner.discard(level);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Checking the list first avoids the planner count and budget checks when nothing is
        // queued.
        if (JOBS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (pendingJobs(level) == 0 || !TickBudget.mayStart(PerfJob.GIANT_TREE)) return;
        // Work spent is reported as budget minus remaining. It is reported in finally, so
        // TickBudget.end runs even when tickJobs throws.
        long startedAt = TickBudget.begin();
        int budget = OvergrownVegetationConfig.COMMON.giantTreeBlocksPerTick.get();
        int remaining = budget;
        try {
            remaining = tickJobs(level, remaining);
        } finally {
            TickBudget.end(PerfJob.GIANT_TREE, startedAt, budget - remaining);
        }
    }

    /**
     * Jobs are served in the order they were queued, and each later job gets only the budget that
     * is left. The budget left over is returned, never below zero.
     */
    private static int tickJobs(ServerLevel level, int remaining) {
        BlockPos.MutableBlockPos set = new BlockPos.MutableBlockPos();
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext() && remaining > 0) {
            Job job = it.next();
            if (job.level != level) continue;

            // ① 本体を順に置く（表面の植生は全部置いてから散らす）
            while (job.cursor < job.placeTotal && remaining > 0) {
                long packed;
                BlockState state;
                // 空洞の空気抜きは幹・殻などを置いた後に回す。
                long c = job.cursor;
                // These are running end offsets of the lists, in placement order. For example,
                // with trunk 100, cambium 20 and all ore lists empty, cursor 110 falls below cb =
                // 120 and picks cambium index 10.
                long t = job.trunkSize;
                long cb = t + job.cambiumSize;
                long op = cb + job.chlorophylliteOreSize;
                long hs = op + job.hardenedSapCrystalOreSize;
                long hb = hs + job.hiveBarkSize;
                long hl = hb + job.hiveShellSize;
                long hf = hl + job.hiveFillSize;
                long hli = hf + job.hiveLiningSize;
                long ho = hli + job.hiveHollowSize;
                if (c < t) {
                    packed = job.trunk.getLong((int) c);
                    state = job.trunkState;
                } else if (c < cb) {
                    packed = job.cambium.getLong((int) (c - t));
                    state = job.cambiumState;
                } else if (c < op) {
                    packed = job.chlorophylliteOre.getLong((int) (c - cb));
                    state = job.chlorophylliteOreState;
                } else if (c < hs) {
                    packed = job.hardenedSapCrystalOre.getLong((int) (c - op));
                    state = job.hardenedSapCrystalOreState;
                } else if (c < hb) {
                    packed = job.hiveBark.getLong((int) (c - hs));
                    state = job.hiveBarkState;
                } else if (c < hl) {
                    packed = job.hiveShell.getLong((int) (c - hb));
                    state = job.hiveShellState;
                } else if (c < hf) {
                    // Hive fill is placed with the cambium state, and hive lining with the trunk
                    // state.
                    packed = job.hiveFill.getLong((int) (c - hl));
                    state = job.cambiumState;
                } else if (c < hli) {
                    packed = job.hiveLining.getLong((int) (c - hf));
                    state = job.trunkState;
                } else if (c < ho) {
                    packed = job.hiveHollow.getLong((int) (c - hli));
                    state = AIR;
                } else {
                    packed = job.leaves.getLong((int) (c - ho));
                    state = job.leafState;
                }
                set.set(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));

                // On WAIT the loop stops without moving the cursor, so the same block is tried
                // again on a later tick. A result that is neither WAIT nor READY moves the cursor
                // on without placing.
                ChunkEdgeGuard.Edge edge = ChunkEdgeGuard.edge(level, set, 0);
                if (edge == ChunkEdgeGuard.Edge.WAIT) break;
                if (edge == ChunkEdgeGuard.Edge.READY) {
                    // An existing block is left alone when placement rules keep it, when a ring
                    // ward guards it from the first trunk block (or from null when there is no
                    // trunk), or when a fused structure keeps the tree out.
                    if (!TreePlacementRules.treeKeeps(level.getBlockState(set))
                            && !RingWards.guardedFrom(level,
                                    job.trunk.isEmpty() ? null : BlockPos.of(job.trunk.getLong(0)), set)
                            && !StructureFusion.keepsOut(level, set)) {
                        level.setBlock(set.immutable(), state, UPDATE_FLAGS);
                    }
                }
                // The cursor and the budget move on whether or not a block was set.
                job.cursor++;
                remaining = TickBudget.spend(remaining);
            }

            // ② 置き終わったら、表面に草やシダ・コケを生やし始める（根付いていく見た目）
            boolean decorWaiting = false;
            while (!decorWaiting && job.cursor >= job.placeTotal && job.hasDecorPhase()
                    && job.decorCursor < job.decorTotal && remaining > 0) {
                // One budget unit covers up to DECOR_PER_BUDGET entries. For example, 5 units left
                // can decorate up to 15 surface entries.
                for (int i = 0; i < DECOR_PER_BUDGET && job.decorCursor < job.decorTotal; i++) {
                    long packed;
                    BlockState state;
                    double chance;
                    boolean fromTrunk, fromHiveLining;
                    // Decor indexes run trunk first, then leaves, then lining. For example, with
                    // 100 trunk and 50 leaf entries, index 160 is lining index 10.
                    if (job.decorCursor < job.trunkSize) {
                        packed = job.trunk.getLong((int) job.decorCursor);
                        state = job.trunkState;
                        chance = job.plantChance;
                        fromTrunk = true;
                        fromHiveLining = false;
                    } else if (job.decorCursor >= job.trunkSize + job.leaves.size()) {
                        packed = job.hiveLining.getLong((int) (
                                job.decorCursor - job.trunkSize - job.leaves.size()));
                        state = job.trunkState;
                        chance = job.hiveGrassChance;
                        fromTrunk = false;
                        fromHiveLining = true;
                    } else {
                        packed = job.leaves.getLong((int) (job.decorCursor - job.trunkSize));
                        state = job.leafState;
                        chance = job.plantChance;
                        fromTrunk = false;
                        fromHiveLining = false;
                    }
                    set.set(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
                    ChunkEdgeGuard.Edge edge = ChunkEdgeGuard.edge(level, set, 1);
                    if (edge == ChunkEdgeGuard.Edge.WAIT) {
                        decorWaiting = true;
                        break;
                    }
                    // Entries are decorated only if their block is still the one placed. Blocks
                    // that were kept out or later replaced get nothing.
                    if (edge == ChunkEdgeGuard.Edge.READY
                            && level.getBlockState(set).is(state.getBlock())) {
                        BlockPos pos = set.immutable();
                        if (chance > 0) {
                            CorruptionSpreader.growSurfacePlants(level, pos, state, chance);
                        }
                        // 光る苔は幹と巣の内張りの表面だけに（葉には生やさない）。
                        if ((fromTrunk || fromHiveLining) && job.glowLichenChance > 0) {
                            growGlowLichen(level, pos, job.glowLichenChance);
                        }
                        // Only leaf entries reach this, and the fruit chance is read from config
                        // for each entry.
                        if (!fromTrunk && !fromHiveLining) {
                            UndevelopedFruitPlacement.tryHang(level, level.random, pos,
                                    OvergrownVegetationConfig.COMMON.giantTreeUndevelopedFruitChance.get());
                        }
                    }
                    job.decorCursor++;
                }
                remaining = TickBudget.spend(remaining);
            }

            // ③ 表面を仕上げたら、根の列ごとに下草を育てる
            while (job.cursor >= job.placeTotal && job.decorDone() && job.hasRootPhase()
                    && job.rootCursor < job.rootTotal && remaining > 0) {
                for (int i = 0; i < DECOR_PER_BUDGET && job.rootCursor < job.rootTotal; i++) {
                    long packed = job.rootColumns.getLong((int) job.rootCursor);
                    CorruptionSpreader.growTopUndergrowth(level, BlockPos.getX(packed),
                            BlockPos.getY(packed), BlockPos.getZ(packed),
                            job.trunkState.getBlock(), job.rootPlantChance);
                    job.rootCursor++;
                }
                remaining = TickBudget.spend(remaining);
            }

            // The finishing steps run once, on the tick the job is removed. Side growth gets
            // hash-set copies of the trunk and leaf lists.
            if (job.done() && !tuftsWaiting(level, job)) {
                TreeSideGrowth.decorate(level, level.random, new LongOpenHashSet(job.trunk),
                        new LongOpenHashSet(job.leaves), true);
                hangPillarTufts(level, job);
                spawnHiveNode(level, job);
                // Removing through the iterator lets the job leave the list in the middle of the
                // loop without a ConcurrentModificationException.
                it.remove();
            }
        }
        // Clamped because spending can leave remaining at or below zero when this returns.
        return Math.max(0, remaining);
    }

    /**
     * 隣接する空気マスへ光る苔（glow lichen）を生やす。
     * 既存の光る苔には、その面を足す。
     */
    private static void growGlowLichen(ServerLevel level, BlockPos pos, double chance) {
        RandomSource random = level.random;
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.values()) {
            // Each of the six directions is rolled separately, so the expected number of lichen
            // faces per block is six times the chance.
            if (random.nextDouble() >= chance) continue;
            n.setWithOffset(pos, dir);
            if (!ChunkEdgeGuard.isLoaded(level, n)) continue;
            BlockState neighbour = level.getBlockState(n);
            // The face property is the one facing back toward pos, so the lichen attaches to the
            // surface of the block at pos.
            BooleanProperty face = MultifaceBlock.getFaceProperty(dir.getOpposite());
            if (neighbour.isAir()) {
                level.setBlock(n.immutable(),
                        Blocks.GLOW_LICHEN.defaultBlockState().setValue(face, true), 3);
            } else if (neighbour.is(Blocks.GLOW_LICHEN) && !neighbour.getValue(face)) {
                level.setBlock(n.immutable(), neighbour.setValue(face, true), 3);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Queued jobs for the unloading level are dropped, so any growth left unfinished does not
        // resume from this queue.
        if (event.getLevel() instanceof ServerLevel level) {
            JOBS.removeIf(j -> j.level == level);
        }
    }

    /**
     * The class is used only through its static members and event handlers.
     */
    private GiantTreeGrowthQueue() {
    }
}
