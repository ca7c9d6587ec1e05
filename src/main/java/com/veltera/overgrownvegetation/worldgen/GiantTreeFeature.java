/*
 * Plans a giant tree as lists of packed block positions and hands the finished plan to
 * GiantTreeGrowthQueue, which places it over several ticks. place first refuses to run while a TD
 * raid is active, and unless a sapling forces growth it also refuses near a recorded tree origin
 * or where the sky is blocked. buildPlan reads the world only through a TreeTerrain, which is
 * either the live level or a captured snapshot. It fills the Plan in a fixed order: trunk discs,
 * footing, roots, crown, shell/core split, ore nodes, then the hive chamber. commit then queues
 * the plan and records the origin and hive centre in PhaseData. The only shared mutable state is
 * the per-thread sapling flag.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.td.TdEvents;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * 巨大樹の地物。
 *
 * 上へ行くほど細くなる幹、地表を這う根、枝と樹冠、幹の下の巣の広間をまとめて計画し、
 * 実際の設置は {@link GiantTreeGrowthQueue} で複数 tick に分けて行う。
 */
public class GiantTreeFeature extends Feature<GiantTreeFeature.Config> {
    private static final double TAU = Math.PI * 2.0;
    /**
     * Together with ROOT_SEARCH_DOWN, this sets the default vertical window scanGroundY checks
     * around a root's current height: from 3 above it to 28 below it.
     */
    private static final int ROOT_SEARCH_UP = 3;   // 地面探索: 基準高さより何ブロック上から
    private static final int ROOT_SEARCH_DOWN = 28; // 地面探索: 基準高さより何ブロック下まで
    private static final int ROOT_MAX_DROP_PER_STEP = 2; // 1歩で下れる上限
    private static final int ROOT_MAX_RISE_PER_STEP = 2; // 1歩で登れる上限。これより地面が高ければ壁とみなす
    private static final int ROOT_WALL_BURROW_MAX = 24;  // 壁が何歩も続いたら根を打ち切る歩数上限
    // 渓谷を渡す「橋」根の条件
    private static final int ROOT_SPAN_MIN_DROP = 5;   // この落差以上の窪み(または地面なし)で対岸を探す
    private static final int ROOT_SPAN_MIN_DIST = 4;   // 渓谷幅の最小
    private static final int ROOT_SPAN_MAX_DIST = 28;  // 渓谷幅の最大
    private static final int ROOT_SPAN_BANK_UP = 4;    // 対岸探索: 基準高さより何ブロック上から
    private static final int ROOT_SPAN_BANK_DOWN = 4;  // 対岸探索: 基準高さより何ブロック下まで
    private static final double ROOT_SPAN_SAG_RATIO = 0.35; // 弧の最大吊り下がり = 渓谷幅 × この比率
    private static final int ROOT_SPAN_SAG_MIN = 2;    // 最小の吊り下がりブロック数
    private static final int ROOT_SPAN_SAG_MAX = 8;    // 最大の吊り下がりブロック数
    private static final float ROOT_ARCH_CHANCE = 0.40F; // 根がアーチ状に地面から持ち上がる確率
    /**
     * Fork budget per root depth: the trunk-level root may fork twice, a child root once, and a
     * grandchild not at all. Any depth past the array's end also gets 0.
     */
    private static final int[] ROOT_MAX_FORKS = {2, 1, 0};
    private static final int FOOTING_MAX_DEPTH = 16; // 幹の土台を地面下の空洞へ何ブロック詰めるか
    private static final int BRANCH_MIN_DY = 10;             // 通常枝を付ける最低の高さ(幹の根元からの相対)
    private static final double UMBRELLA_DROP_RATIO = 0.45;  // 樹冠ドームの垂れ量 = 樹冠半径 × この比率
    private static final int UMBRELLA_LIFT = 3;              // 樹冠の中心を幹上端より持ち上げる量
    private static final int POD_RADIUS_H = 4;               // 葉ポットの水平半径
    private static final int POD_RADIUS_V = 1;               // 同 垂直半径
    private static final int BRANCH_MAX_DEPTH = 2;           // 枝→子枝→孫枝 までの分岐段数
    /**
     * Same per-depth fork budget for branches. Canopy branches enter growBranch at depth 1, so
     * each of them forks at most once.
     */
    private static final int[] BRANCH_MAX_FORKS = {2, 1, 0};
    /** 苗木からの成長中だけ true。 */
    private static final ThreadLocal<Boolean> SAPLING_GROWTH = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** 苗木成長の開始を宣言する。 */
    public static void beginSaplingGrowth() {
        // To take effect, this must run on the same thread and before the call to place, because
        // forcedBySapling reads the flag during place.
        SAPLING_GROWTH.set(Boolean.TRUE);
    }

    /** 苗木成長の終了を宣言する。 */
    public static void endSaplingGrowth() {
        SAPLING_GROWTH.set(Boolean.FALSE);
    }

    /** 成長中の苗木を渡せば成長の開始、null で終了({@link #beginSaplingGrowth}/{@link #endSaplingGrowth})。 */
    public static void setGrowingSapling(@javax.annotation.Nullable BlockState sapling) {
        if (sapling != null) beginSaplingGrowth();
        else endSaplingGrowth();
    }

    /**
     * 苗木成長中で、かつ設定で強制成長が許可されていれば true。
     * このとき間隔・閉所の検査を飛ばして生成する。
     */
    private static boolean forcedBySapling() {
        // Both conditions are needed. A sapling growth with the config option off still goes
        // through the spacing and enclosure checks.
        return SAPLING_GROWTH.get() && OvergrownVegetationConfig.COMMON.giantTreeSaplingForceGrowth.get();
    }

    /** TD(タワーディフェンス)の襲撃が {@code level} で進行中なら true。その間は巨大樹を生成しない。 */
    public static boolean pausedByTd(ServerLevel level) {
        // A non-null active target for this level is taken to mean a raid is running.
        return TdEvents.activeTarget(level) != null;
    }

    public GiantTreeFeature(Codec<Config> codec) {
        super(codec);
    }

    /**
     * Each refusal returns false before anything is planned or queued. Only the TD check depends
     * on the level type: it runs only when the context level is a ServerLevel. The spacing and
     * enclosure checks are skipped when forcedBySapling is true.
     */
    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        Config config = context.config();
        BlockPos pos = context.origin();
        if (level instanceof ServerLevel serverLevel && pausedByTd(serverLevel)) {
            OvergrownVegetation.LOGGER.info("GiantTree at {}: 生成中止 —— TD の侵攻が進行中です。", pos);
            return false;
        }
        PhaseData data = PhaseData.get(level.getLevel());
        int minSpacing = OvergrownVegetationConfig.COMMON.giantTreeMinSpacing.get();
        boolean forced = forcedBySapling();
        // The spacing check looks only at X/Z origins stored by commit, so a tree that was planned
        // but whose plan was empty never blocks a neighbour.
        if (!forced && data.hasGiantTreeOriginWithin(pos.getX(), pos.getZ(), minSpacing)) {
            OvergrownVegetation.LOGGER.info("GiantTree at {}: 生成中止 —— 既存の巨大樹が giantTreeMinSpacing({}) ブロック以内にあります。", pos, minSpacing);
            return false;
        }
        if (!forced && TreePlacementRules.isEnclosed(level, pos)) {
            OvergrownVegetation.LOGGER.info("GiantTree at {}: 生成中止 —— 空が見えない場所(洞窟・厚い天井の下)です。", pos);
            return false;
        }
        // Planning needs the whole footprint to be readable. terrainOf lets root and bank probes
        // stop at unloaded chunks.
        Plan plan = buildPlan(terrainOf(level), context.random(), config, pos);
        return commit(level.getLevel(), plan, pos);
    }

    /**
     * 出来上がった計画を段階設置の列へ積み、原点(と巣の広間)を記録する。空の計画は積まずに false。
     */
    public static boolean commit(ServerLevel level, Plan plan, BlockPos pos) {
        // Only the trunk, cambium and leaf lists are tested. A plan whose only content is ore or
        // hive blocks cannot occur, because ore is carved from cambium and the hive is built last.
        if (plan.trunk.isEmpty() && plan.cambium.isEmpty() && plan.leaves.isEmpty()) return false;

        // The plan is queued before the origin is recorded. A later place call in the same area
        // then sees this tree in the spacing check even while its blocks are still being placed.
        GiantTreeGrowthQueue.enqueue(level, plan);
        PhaseData data = PhaseData.get(level);
        data.recordGiantTreeOrigin(pos.getX(), pos.getZ());
        // Long.MIN_VALUE is the sentinel meaning no chamber was planned, for example when the
        // option is off or there is no vertical room.
        if (plan.hiveCenter != Long.MIN_VALUE) data.recordHiveChamber(BlockPos.of(plan.hiveCenter));
        return true;
    }

    /** 生成中の世界を、計画が読む {@link TreeTerrain} として見せる。読み込みの判定はその世界自身に聞く。 */
    static TreeTerrain terrainOf(WorldGenLevel level) {
        // Every read goes straight to the live level. isLoaded turns block X/Z into chunk
        // coordinates with >>4, so block 37 falls in chunk 2 and block -1 in chunk -1.
        return new TreeTerrain() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                return level.getBlockState(pos);
            }

            @Override
            public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
                return level.getFluidState(pos);
            }

            @Override
            public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
                return level.getBlockEntity(pos);
            }

            @Override
            public int getHeight() {
                return level.getHeight();
            }

            @Override
            public int getMinBuildHeight() {
                return level.getMinBuildHeight();
            }

            @Override
            public boolean isLoaded(BlockPos pos) {
                return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
            }
        };
    }

    /**
     * 検証用: 生きた世界から種 {@code seed} で計画を作り、{@link #digest} を返す。
     * [要約, 計画の ns, ブロック数, 0, 0, 0]。
     */
    public static long[] planDigestForTests(ServerLevel level, BlockPos pos, Config config, long seed) {
        // The array matches the snapshot variant's layout, with zeros in the three snapshot-only
        // slots, so that the two results can be compared field by field.
        Plan plan = buildPlan(terrainOf(level), RandomSource.m_216335_(seed), config, pos);
        return new long[]{digest(plan), plan.buildNanos, blockCount(plan), 0L, 0L, 0L};
    }

    /**
     * 検証用: 地形を写してから同じ種で計画を作る({@link GiantTreePlanner} と同じ道)。
     * [要約, 計画の ns, ブロック数, 写しの外を読んだ回数, 写しの ns, 写したチャンク数]。
     */
    public static long[] planDigestSnapshotForTests(ServerLevel level, BlockPos pos, Config config, long seed) {
        // The capture argument of 16 is passed as is. misses counts reads the plan made outside
        // the copied area, so a non-zero value means the snapshot was too small for this tree.
        TreeTerrainSnapshot snapshot = TreeTerrainSnapshot.capture(level, pos, 16);
        Plan plan = buildPlan(snapshot, RandomSource.m_216335_(seed), config, pos);
        return new long[]{digest(plan), plan.buildNanos, blockCount(plan), snapshot.misses.get(),
                snapshot.captureNanos, snapshot.chunkCount};
    }

    /** 計画の全リストを順に混ぜた要約。同じ計画なら同じ値。 */
    private static long digest(Plan plan) {
        // The hash is polynomial in 31. It mixes each list's size before its entries, so moving a
        // position from one list to the next changes the result even when the overall sequence of
        // positions is the same. Lists are hashed in a fixed order, and rootColumns and hiveCenter
        // are included as well. Since buildPlan draws from the random source in a fixed order,
        // equal seeds over equal terrain give equal digests.
        long h = 1125899906842597L;
        for (LongArrayList list : List.of(plan.trunk, plan.cambium, plan.chlorophylliteOre, plan.hardenedSapCrystalOre,
                plan.hiveBark, plan.hiveShell, plan.hiveFill, plan.hiveLining, plan.hiveHollow, plan.leaves,
                plan.rootColumns)) {
            h = 31 * h + list.size();
            for (int i = 0; i < list.size(); i++) {
                h = 31 * h + list.getLong(i);
            }
        }
        return 31 * h + plan.hiveCenter;
    }

    /**
     * Counts every placeable list. rootColumns is left out because it only records markers
     * alongside trunk blocks already counted.
     */
    private static long blockCount(Plan plan) {
        return (long) plan.trunk.size() + plan.cambium.size() + plan.chlorophylliteOre.size()
                + plan.hardenedSapCrystalOre.size() + plan.hiveBark.size() + plan.hiveShell.size()
                + plan.hiveFill.size() + plan.hiveLining.size() + plan.hiveHollow.size() + plan.leaves.size();
    }

    /**
     * 根が入り込める地面(土・砂・砂利・粘土)か。根の瘤や膝根はこれを置き換えてよい。
     */
    public static boolean isRootTerrain(BlockState state) {
        // Matches the DIRT and SAND block tags plus gravel and clay. This is separate from
        // rootPassesThrough, which decides what the ground scan sees through.
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || state.is(net.minecraft.world.level.block.Blocks.CLAY);
    }

    /**
     * The try block covers every phase, so an exception keeps whatever the earlier phases added.
     * For example, a failure inside placeCrown still returns a plan with trunk, footing and roots,
     * but with no cambium split, ore or hive.
     */
    static Plan buildPlan(TreeTerrain level, RandomSource random, Config config, BlockPos pos) {
        long start = System.nanoTime();
        int height = chooseHeight(level, random, config, pos);
        double baseRadius = baseRadiusFor(height, config);
        Plan plan = new Plan(level, config.trunkState(), config.leavesState());
        // The ground height is scanned from the origin's Y (3 above it down to 28 below it). If
        // nothing solid is found it falls back to the origin's Y. It serves both as the starting
        // height for roots and as the reference for the hive depth.
        int groundY = findGroundY(level, pos.getX(), pos.getY(), pos.getZ(), config.trunkState().getBlock());
        try {
            // 幹(円盤の積み重ね) — 上へ行くほど半径が細くなる(円錐台)
            for (int y = 0; y < height; y++) {
                // The discs stack from the origin's Y upward, so the tree's lowest trunk layer
                // sits exactly at the origin. Anything below it comes from the footing.
                fillDisc(plan, pos.getX(), pos.getY() + y, pos.getZ(), radiusAt(y, height, config));
            }
            // 根元の真下にある空洞を幹と同じ半径の土台で埋める
            fillTrunkFooting(plan, pos, baseRadius);
            // 幹の外周から地表を這う根
            placeRoots(plan, random, pos, groundY, baseRadius, config);
            // 枝・葉
            placeCrown(plan, random, pos, height, config);
            // 上下前後左右すべてが幹で囲まれたブロックを幹芯へ分離する
            plan.partitionTrunk();
            // The factor is squared so that ore counts grow faster than size. At height 180
            // against a configured 120, the factor 1.3 becomes 1.69.
            double scale = Math.pow(heightScaleFactor(height, config), 2.0);
            placeOreNodes(plan, random, scale);
            // 地面より下、幹の真下に巣の広間と通路を作る
            buildHiveChamber(plan, random, level, pos, groundY, baseRadius);
        } catch (RuntimeException exception) {
            // 計画が途中で破綻しても生成スレッドを落とさず、
            // それまでに得られたブロックだけを段階設置へ渡す。
            OvergrownVegetation.LOGGER.error("GiantTree plan failed partway at {} ({} blocks so far)",
                    pos, plan.trunk.size() + plan.cambium.size() + plan.leaves.size(), exception);
        }

        // The timing covers planning only, including a plan that failed partway. It is stored on
        // the plan for the test hooks.
        plan.buildNanos = System.nanoTime() - start;
        long elapsedMs = plan.buildNanos / 1_000_000L;
        long total = (long) plan.trunk.size() + plan.cambium.size()
                + plan.chlorophylliteOre.size() + plan.hardenedSapCrystalOre.size()
                + plan.hiveBark.size() + plan.hiveShell.size() + plan.hiveFill.size()
                + plan.hiveLining.size() + plan.hiveHollow.size()
                + plan.leaves.size();
        OvergrownVegetation.LOGGER.info("GiantTree at {}: planned {} blocks (shell {}, cambium {}, chlorophyllite {}, "
                        + "hardened_sap_crystal {}, hive_bark {}, hive_shell {}, hive_fill {}, "
                        + "hive_lining {}, hive_carved {}, leaves {}) "
                        + "in {} ms; will place over multiple ticks ({}/tick).",
                pos, total,
                plan.trunk.size(), plan.cambium.size(), plan.chlorophylliteOre.size(),
                plan.hardenedSapCrystalOre.size(), plan.hiveBark.size(), plan.hiveShell.size(),
                plan.hiveFill.size(), plan.hiveLining.size(), plan.hiveHollow.size(), plan.leaves.size(), elapsedMs,
                OvergrownVegetationConfig.COMMON.giantTreeBlocksPerTick.get());
        return plan;
    }

    /**
     * Mutable accumulator for one tree. Every list holds BlockPos.asLong keys in the order they
     * were added, and that order is what the growth queue and digest see. trunkSet and leafSet
     * only exist to reject duplicates and overlaps. Not thread-safe: one plan is built by one
     * caller.
     */
    static final class Plan {
        final TreeTerrain level;
        final BlockState trunkState;    // 外殻: 巨大木材
        final BlockState cambiumState;  // 幹芯: 希少材(GIANT_OVERGROWN_CAMBIUM)
        final BlockState chlorophylliteOreState;
        final BlockState hardenedSapCrystalOreState;
        final BlockState hiveShellState;  // 巣の外殻: 硬化した巨大幹
        final BlockState hiveBarkState;   // 巣の外皮: 巨大原木
        final BlockState leafState;
        // 幹と葉の重複排除用。葉は幹と重なる位置には置かない。
        private final LongOpenHashSet trunkSet = new LongOpenHashSet(1 << 15);
        private final LongOpenHashSet leafSet = new LongOpenHashSet(1 << 14);
        final LongArrayList trunk = new LongArrayList();
        final LongArrayList cambium = new LongArrayList();
        final LongArrayList chlorophylliteOre = new LongArrayList();
        final LongArrayList hardenedSapCrystalOre = new LongArrayList();
        final LongArrayList hiveBark = new LongArrayList();
        final LongArrayList hiveShell = new LongArrayList();
        final LongArrayList hiveHollow = new LongArrayList();
        final LongArrayList hiveFill = new LongArrayList();
        final LongArrayList hiveLining = new LongArrayList();
        /**
         * The hive fields keep their defaults (MIN_VALUE, 0) unless buildHiveChamber gets past its
         * enable and room checks.
         */
        long hiveRitualCenter = Long.MIN_VALUE;
        float hiveRitualYaw;
        float hiveNodeYaw;
        long hiveEntrance = Long.MIN_VALUE;
        long hiveCenter = Long.MIN_VALUE;
        int hiveRadius;
        final LongArrayList leaves = new LongArrayList();
        final LongArrayList rootColumns = new LongArrayList(); // 地面に接した根の位置
        /**
         * 垂れ下がる根の房: 上端の位置と長さ。{@link GiantTreeGrowthQueue} が設置の後に吊るす。
         * この計画は房を作らないので空のまま。
         */
        final LongArrayList danglingTops = new LongArrayList();
        final IntArrayList danglingLens = new IntArrayList();
        /** 計画を作るのにかかった時間(ns)。 */
        long buildNanos;

        /**
         * Only trunk and leaf come from Config. Core, ore and hive states always use the fixed mod
         * blocks, so a custom trunk_state does not change the core material.
         */
        Plan(TreeTerrain level, BlockState trunkState, BlockState leafState) {
            this.level = level;
            this.trunkState = trunkState;
            this.cambiumState = ModBlocks.GIANT_OVERGROWN_CAMBIUM.get().defaultBlockState();
            this.chlorophylliteOreState = ModBlocks.CHLOROPHYLLITE_ORE.get().defaultBlockState();
            this.hardenedSapCrystalOreState = ModBlocks.HARDENED_SAP_CRYSTAL_ORE.get().defaultBlockState();
            this.hiveShellState = ModBlocks.HARDENED_GIANT_TRUNK.get().defaultBlockState();
            this.hiveBarkState = ModBlocks.GIANT_OVERGROWN_LOG.get().defaultBlockState();
            this.leafState = leafState;
        }

        void trunk(int x, int y, int z) {
            long key = BlockPos.asLong(x, y, z);
            // The first add wins. Later calls for the same position from overlapping discs, blobs
            // or columns are ignored, so the trunk list stays duplicate-free.
            if (trunkSet.add(key)) trunk.add(key);
        }

        void leaf(int x, int y, int z) {
            long key = BlockPos.asLong(x, y, z);
            // A leaf is refused if the position is already wood in trunkSet or already a leaf.
            // Trunk calls do not consult leafSet.
            if (!trunkSet.contains(key) && leafSet.add(key)) leaves.add(key);
        }

        boolean isTrunk(int x, int y, int z) {
            return trunkSet.contains(BlockPos.asLong(x, y, z));
        }

        /**
         * 6方向の隣接がすべて幹であるブロックを幹芯(cambium)へ移し、
         * それ以外を外殻として trunk に残す。
         */
        void partitionTrunk() {
            // Must run after every phase that adds wood, because a branch or root blob pressed
            // against the trunk can change which cells have six wood neighbours. Neighbours are
            // looked up in trunkSet, so wood from footing, roots and branches all count. For
            // example, a cell on a disc's rim loses its outward neighbour and stays in the shell.
            LongArrayList exposed = new LongArrayList(trunk.size());
            for (int i = 0; i < trunk.size(); i++) {
                long key = trunk.getLong(i);
                int x = BlockPos.getX(key);
                int y = BlockPos.getY(key);
                int z = BlockPos.getZ(key);
                boolean core = trunkSet.contains(BlockPos.asLong(x + 1, y, z))
                        && trunkSet.contains(BlockPos.asLong(x - 1, y, z))
                        && trunkSet.contains(BlockPos.asLong(x, y + 1, z))
                        && trunkSet.contains(BlockPos.asLong(x, y - 1, z))
                        && trunkSet.contains(BlockPos.asLong(x, y, z + 1))
                        && trunkSet.contains(BlockPos.asLong(x, y, z - 1));
                if (core) {
                    cambium.add(key);
                } else {
                    exposed.add(key);
                }
            }
            // The list is rebuilt rather than edited in place, which keeps the shell's original
            // insertion order.
            trunk.clear();
            trunk.addAll(exposed);
        }
    }

    /**
     * 幹芯の中に球状の鉱石ノードを散らす。硬化樹液結晶は確率で出現し、先に場所を確保する。
     * ノード数は設定値に {@code scaleFactor}(1.0 未満なら 1.0)を掛けて大きな木ほど増やす。
     */
    private static void placeOreNodes(Plan plan, RandomSource random, double scaleFactor) {
        // Nothing happens when there is no core, for instance in a thin trunk where no cell has
        // six wood neighbours.
        if (plan.cambium.isEmpty()) return;
        var common = OvergrownVegetationConfig.COMMON;
        // Radii below 0.5 are raised to 0.5. Counts are scaled up but never down, so a tree
        // smaller than standard still gets the configured counts.
        double chlorophylliteRadius = Math.max(0.5, common.giantTreeChlorophylliteNodeRadius.get());
        double crystalRadius = Math.max(0.5, common.giantTreeHardenedSapCrystalNodeRadius.get());
        double veinCountScale = Math.max(1.0, scaleFactor);

        LongOpenHashSet fillSet = new LongOpenHashSet(plan.cambium);
        // reserved is shared between both growOreNodes calls. Crystal nodes are grown first, so
        // any cell they take cannot become chlorophyllite.
        LongOpenHashSet reserved = new LongOpenHashSet();
        LongOpenHashSet crystalNodes = new LongOpenHashSet();
        // The crystal roll happens before the chlorophyllite count is drawn. Changing either
        // config value therefore shifts all later random draws for the tree.
        if (random.nextDouble() < common.giantTreeHardenedSapCrystalChance.get()) {
            int count = randomCount(random,
                    scaleCount(common.giantTreeHardenedSapCrystalNodesMin.get(), veinCountScale),
                    scaleCount(common.giantTreeHardenedSapCrystalNodesMax.get(), veinCountScale));
            crystalNodes = growOreNodes(plan.cambium, fillSet, reserved, random,
                    count, crystalRadius);
        }
        int chlorophylliteCount = randomCount(random,
                scaleCount(common.giantTreeChlorophylliteNodesMin.get(), veinCountScale),
                scaleCount(common.giantTreeChlorophylliteNodesMax.get(), veinCountScale));
        LongOpenHashSet chlorophylliteNodes = growOreNodes(plan.cambium, fillSet, reserved, random,
                chlorophylliteCount, chlorophylliteRadius);
        // With no nodes at all, the core list is left exactly as it was.
        if (chlorophylliteNodes.isEmpty() && crystalNodes.isEmpty()) return;

        // Each core cell goes to exactly one list: chlorophyllite, crystal, or kept core. The
        // reserved set guarantees the two ore sets never share a cell.
        LongArrayList kept = new LongArrayList(plan.cambium.size());
        for (int i = 0; i < plan.cambium.size(); i++) {
            long pos = plan.cambium.getLong(i);
            if (chlorophylliteNodes.contains(pos)) plan.chlorophylliteOre.add(pos);
            else if (crystalNodes.contains(pos)) plan.hardenedSapCrystalOre.add(pos);
            else kept.add(pos);
        }
        plan.cambium.clear();
        plan.cambium.addAll(kept);
    }

    /**
     * 幹の真下、地面から設定の深さだけ下に巣の広間を計画する。
     * 形状は {@link HiveChamberLayout} が決め、ここでは各区分のブロックを Plan へ振り分ける。
     * 縦方向の余裕が足りなければ作らない。
     */
    private static void buildHiveChamber(Plan plan, RandomSource random, TreeTerrain level, BlockPos pos,
            int groundY, double baseRadius) {
        // The chamber is anchored on the trunk axis at the origin's X/Z, a configured depth below
        // the ground height found at planning start.
        var common = OvergrownVegetationConfig.COMMON;
        if (!common.giantTreeHiveChamber.get()) return;

        int radius = common.giantTreeHiveChamberRadius.get();
        int trunkMargin = common.giantTreeHiveChamberTrunkMargin.get();
        // With a positive margin, the chamber is widened to cover the trunk. For example,
        // configured 12, base radius 14.3 and margin 3 give max(12, 15 + 3) = 18.
        if (trunkMargin > 0) radius = Math.max(radius, Mth.ceil(baseRadius) + trunkMargin);
        // Despite their names, minX and maxX bound the centre's Y. The centre stays at least
        // radius + 2 above the build floor and no higher than groundY.
        int minX = level.getMinBuildHeight() + 2 + radius;
        int maxX = groundY;
        if (maxX < minX) {
            OvergrownVegetation.LOGGER.info("GiantTree at {}: 巣の広間(半径 {})を作る余裕が縦方向にありません。", pos, radius);
            return;
        }
        // Example: groundY 64, depth 30, floor -64, radius 18 give bounds -44..64 and a centre at
        // 34. A depth larger than the room pushes the centre up to the lower bound.
        int centerY = Mth.clamp(groundY - common.giantTreeHiveChamberDepth.get(), minX, maxX);
        int cx = pos.getX();
        int cz = pos.getZ();

        plan.hiveRadius = radius;
        plan.hiveCenter = BlockPos.asLong(cx, centerY, cz);
        // The layout is given random::nextDouble, so it keeps consuming the same random source
        // after the crown and ore phases.
        HiveChamberLayout layout = new HiveChamberLayout(new HiveChamberLayout.Params(
                radius,
                common.giantTreeHiveChamberBarkThickness.get(),
                common.hiveNodeCavityRadius.get(),
                common.hiveRitualChamberHalfWidth.get(),
                common.hiveRitualChamberHeight.get(),
                common.hiveTunnelRadius.get(),
                common.hiveTunnelWinding.get(),
                common.hiveTunnelTurns.get(),
                common.hiveTunnelEntranceElevationMin.get(),
                common.hiveTunnelEntranceElevationMax.get()), random::nextDouble);
        // Scans the cube of half-size layout.outer around the centre. Cells where the layout
        // returns 0 lie outside the structure and produce nothing.
        int scan = layout.outer;
        for (int x = -scan; x <= scan; x++) {
            for (int y = -scan; y <= scan; y++) {
                for (int z = -scan; z <= scan; z++) {
                    byte part = layout.get(x, y, z);
                    if (part == 0) continue;
                    // Hive positions go straight into their lists without passing through trunk(),
                    // so they are not checked against trunkSet.
                    long offset = BlockPos.asLong(cx + x, centerY + y, cz + z);
                    // 1: 外皮, 2: 外殻, 3: 充填, 5: 内張り, それ以外: 空洞
                    switch (part) {
                        case 1 -> plan.hiveBark.add(offset);
                        case 2 -> plan.hiveShell.add(offset);
                        case 3 -> plan.hiveFill.add(offset);
                        case 5 -> plan.hiveLining.add(offset);
                        default -> plan.hiveHollow.add(offset);
                    }
                }
            }
        }
        // The chamber centre and entrance are offsets from the sphere centre, and they are turned
        // into absolute positions here.
        plan.hiveRitualCenter = BlockPos.asLong(
                cx + layout.chamberCenter[0], centerY + layout.chamberCenter[1], cz + layout.chamberCenter[2]);
        double facingRadians = layout.chamberFacing;
        // Converts the layout's facing angle in radians to a yaw in degrees. A facing of 0 gives
        // atan2(-1, 0) = -90°.
        plan.hiveRitualYaw = (float) Math.toDegrees(Math.atan2(-Math.cos(facingRadians), Math.sin(facingRadians)));
        // The node faces the opposite way, wrapped into -180..180. In that example it is 90°.
        plan.hiveNodeYaw = Mth.wrapDegrees(plan.hiveRitualYaw + 180.0F);
        plan.hiveEntrance = BlockPos.asLong(
                cx + layout.entrance[0], centerY + layout.entrance[1], cz + layout.entrance[2]);
        OvergrownVegetation.LOGGER.info("GiantTree at {}: 巣の球 半径 {} / 儀式の広間 {} (yaw {}) / 通路 {} 歩 / 出口 {} / 内張り {}",
                pos, radius, BlockPos.of(plan.hiveRitualCenter), plan.hiveRitualYaw,
                layout.tunnelSteps, BlockPos.of(plan.hiveEntrance), layout.liningCount);
    }

    /**
     * Zero or negative counts pass through unscaled. Otherwise the count is rounded, so 3 × 1.69 =
     * 5.07 becomes 5.
     */
    private static int scaleCount(int configured, double scale) {
        return configured <= 0 ? configured : (int) Math.round(configured * scale);
    }

    /**
     * Tolerates swapped or negative bounds. (5, 2) yields 2..5 inclusive, and (-3, -1) clamps both
     * ends to 0, which yields 0.
     */
    private static int randomCount(RandomSource random, int minimum, int maximum) {
        int low = Math.max(0, Math.min(minimum, maximum));
        int high = Math.max(low, Math.max(minimum, maximum));
        return low + (high > low ? random.nextInt(high - low + 1) : 0);
    }

    /**
     * Each node centre is a random core cell, so nodes can repeat or overlap. A cell is kept only
     * if it is core and not yet reserved, so parts of a sphere that reach into the shell or into
     * earlier ore are cut off. For radius 1.5, radiusSquared is 4 and scan is 2. Cells with
     * squared distance over 2.88 form the fringe, and each is dropped with 30% chance.
     */
    private static LongOpenHashSet growOreNodes(LongArrayList cambium, LongOpenHashSet cambiumSet,
            LongOpenHashSet reserved, RandomSource random, int nodeCount, double radius) {
        LongOpenHashSet placed = new LongOpenHashSet();
        if (nodeCount <= 0 || cambium.isEmpty()) return placed;
        double radiusSquared = (radius + 0.5) * (radius + 0.5);
        int scan = Mth.floor(radius + 0.5);
        for (int node = 0; node < nodeCount; node++) {
            long center = cambium.getLong(random.nextInt(cambium.size()));
            int cx = BlockPos.getX(center);
            int cy = BlockPos.getY(center);
            int cz = BlockPos.getZ(center);
            for (int dx = -scan; dx <= scan; dx++) {
                for (int dy = -scan; dy <= scan; dy++) {
                    for (int dz = -scan; dz <= scan; dz++) {
                        double distance = dx * dx + dy * dy + dz * dz;
                        if (distance > radiusSquared) continue;
                        // 外縁は一部を欠けさせる
                        if (distance > radiusSquared * 0.72 && random.nextFloat() < 0.30f) continue;
                        long candidate = BlockPos.asLong(cx + dx, cy + dy, cz + dz);
                        if (cambiumSet.contains(candidate) && reserved.add(candidate)) placed.add(candidate);
                    }
                }
            }
        }
        return placed;
    }

    /**
     * 設定高さ(最低16)からその2倍までの間で高さを選び、
     * ワールドの高さ上限までの余裕で頭打ちにする。
     */
    private static int chooseHeight(TreeTerrain level, RandomSource random, Config config, BlockPos pos) {
        // The random pick spans base..2×base inclusive. room leaves 11 blocks below the build
        // limit. With a limit of 320 and origin Y 200, room is 109, so a roll of 180 is cut to
        // 109. The result never drops below 16 even when room is smaller.
        int base = Math.max(16, config.height());
        int upper = Math.max(base, base * 2);
        int logHeight = upper > base ? base + random.nextInt(upper - base + 1) : base;
        int room = level.getMaxBuildHeight() - pos.getY() - 3 - 8;
        return Math.min(logHeight, Math.max(16, room));
    }

    private static double baseRadiusFor(int height, Config config) {
        // The base radius is forced at least one wider than the top so the trunk always tapers.
        // Defaults at scale 1.3 give max(3, 11) × 1.3 = 14.3.
        return Math.max(config.topRadius() + 1, config.baseRadius()) * heightScaleFactor(height, config);
    }

    private static int crownRadiusFor(int height, Config config) {
        // The configured crown radius is floored at 8 before and after scaling. Defaults at scale
        // 1.3 give round(28 × 1.3) = 36.
        return Math.max(8, (int) Math.round(Math.max(8, config.crownRadius()) * heightScaleFactor(height, config)));
    }

    /** 標準高さ {@code Config.height} に対して今回の木がどれだけ大きいか(標準高さで 1.0)。 */
    private static double heightScaleFactor(int height, Config config) {
        // Linear in height: the standard height gives 1.0 and twice the standard gives 1.6.
        // Because chooseHeight never exceeds 2×base, the factor stays at or below 1.6.
        int base = Math.max(16, config.height());
        return 0.4 + 0.6 * ((double) height / base);
    }

    /**
     * Linear taper from the scaled base radius at y = 0 to the top radius at height - 1. At height
     * 180 with defaults, y = 0 gives 14.3 and y = 179 gives 2.
     */
    private static double radiusAt(int y, int height, Config config) {
        double base = baseRadiusFor(height, config);
        double top = Math.max(1, config.topRadius());
        double t = height <= 1 ? 1.0 : Mth.clamp((double) y / (height - 1), 0.0, 1.0);
        return base + (top - base) * t;
    }

    /** (x,z) 中心・半径 radius の中身の詰まった円盤を y 層に置く。 */
    private static void fillDisc(Plan plan, int cx, int y, int cz, double radius) {
        // The extra 0.5 rounds the circle outward. Radius 2 covers 21 cells (the 5×5 square
        // without its corners), and radius 14.3 scans ±15 with a limit of 14.8².
        int extent = (int) Math.ceil(radius);
        double rr = (radius + 0.5) * (radius + 0.5);
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                if ((double) dx * dx + dz * dz > rr) continue;
                plan.trunk(cx + dx, y, cz + dz);
            }
        }
    }

    /**
     * 幹の根元の円盤の真下を、固いブロックに当たるまで(最大 {@link #FOOTING_MAX_DEPTH} 段)幹で埋める。
     * 空気や置換可能なブロックだけが埋められる。
     */
    private static void fillTrunkFooting(Plan plan, BlockPos pos, double baseRadius) {
        // Reads the terrain before anything is placed, so it sees only the original ground. Each
        // column stops at its first solid, non-replaceable block, so a disc over uneven ground
        // gets columns of different lengths, each at most 16.
        int extent = (int) Math.ceil(baseRadius);
        double radiusSquared = (baseRadius + 0.5) * (baseRadius + 0.5);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                if ((double) dx * dx + dz * dz > radiusSquared) continue;
                int x = pos.getX() + dx;
                int z = pos.getZ() + dz;
                for (int depth = 1; depth <= FOOTING_MAX_DEPTH; depth++) {
                    int y = pos.getY() - depth;
                    cursor.set(x, y, z);
                    BlockState state = plan.level.getBlockState(cursor);
                    if (!state.isAir() && !state.canBeReplaced()) break;
                    plan.trunk(x, y, z);
                }
            }
        }
    }

    /**
     * 根を幹の周りにほぼ等間隔の角度で配り、それぞれ幹の外周付近から地表を這うように伸ばす。
     */
    private static void placeRoots(Plan plan, RandomSource random, BlockPos pos, int groundY, double baseRadius, Config config) {
        // Zero or negative counts plant no roots. Length and thickness are floored at 1. The trunk
        // block is used as root soil so that the ground scan passes through it.
        int rootCount = Math.max(0, config.rootCount());
        if (rootCount <= 0) return;
        int rootLength = Math.max(1, config.rootLength());
        int rootThickness = Math.max(1, config.rootThickness());
        Block rootSoil = config.trunkState().getBlock();

        // Roots start 3 blocks inside the trunk surface. growRoot skips cells inside the trunk
        // radius without counting them as walked, so a root first appears where it breaks through
        // the bark.
        double spawnExtent = Math.max(1.0, baseRadius - 3);
        double sectorSize = TAU / rootCount;
        double sectorStart = random.nextDouble() * TAU;
        for (int root = 0; root < rootCount; root++) {
            // Spacing is even with jitter of ±27.5% of a sector. Five roots give 72° sectors with
            // up to ±19.8° of jitter.
            double angle = sectorStart + TAU * root / rootCount + (random.nextDouble() - 0.5) * sectorSize * 0.55;
            double startX = pos.getX() + 0.5 + Math.cos(angle) * spawnExtent;
            double startZ = pos.getZ() + 0.5 + Math.sin(angle) * spawnExtent;
            growRoot(plan, random, pos, rootSoil, baseRadius, startX, startZ, groundY, angle, rootLength, rootThickness, 0);
        }
    }

    /**
     * 根 1 本を歩かせる。幹から離れる向きへ緩やかに曲がりながら横にうねり、
     * 地面の高さに沿って下り、高すぎる壁は登って越える。大きな窪みでは対岸まで弧で渡り、
     * 一部の根はアーチ状に地面から持ち上がる。途中で子根に分岐する。
     */
    private static void growRoot(Plan plan, RandomSource random, BlockPos pos, Block rootSoil,
                                 double giantRadius, double startX, double startZ, int startAnchorY,
                                 double angle, int length, int thickness, int depth) {
        // Recursive: a fork calls growRoot again with the same random source before the parent
        // continues. All draws therefore happen in a fixed depth-first order, and the parent's
        // later steps depend on how many draws its children used.
        int maxSteps = length + 12; // 幹の内側やうねりの分だけ長さより多く歩く
        int anchorY = startAnchorY; // 根が沿っている地面の高さ
        int prevY = startAnchorY;
        int walked = 0; // 幹の外で根を置いた歩数
        double centerX = pos.getX() + 0.5;
        double centerZ = pos.getZ() + 0.5;
        double heading = angle;
        double x = startX;
        double z = startZ;
        double waveAmp = 1.2 + random.nextDouble() * 2.2;
        double waveFreq = 0.09 + random.nextDouble() * 0.12;
        double wavePhase = random.nextDouble() * TAU;
        double slopeNoiseAmp = random.nextDouble() * 2.0;
        double slopeNoiseFreq = 0.02 + random.nextDouble() * 0.04;
        // An arch draws its length (9..17), rise (4..8) and start step. The start lies between
        // about 28% of length and 82% of length minus the arch. For length 35 and arch 9, that
        // range is 10..19.
        boolean arched = random.nextFloat() < ROOT_ARCH_CHANCE;
        int archStart = 0;
        int archLen = 0;
        int archRise = 0;
        int archBaseY = startAnchorY;
        if (arched) {
            archLen = 9 + random.nextInt(9);
            archRise = 4 + random.nextInt(5);
            int lo = Math.max(1, (int) Math.round(length * 0.28));
            int hi = Math.max(lo + 1, (int) Math.round(length * 0.82) - archLen);
            archStart = lo + random.nextInt(Math.max(1, hi - lo));
        }
        int forkCap = depth < ROOT_MAX_FORKS.length ? ROOT_MAX_FORKS[depth] : 0;
        int forks = 0;
        int lastForkStep = -100;
        int failStreak = 0;
        int bridgeRemaining = 0;
        int bridgeLen = 0;
        int bridgeStartY = startAnchorY;
        int bridgeEndY = startAnchorY;
        int bridgeSag = 0;
        // Each step either leaves the trunk interior, follows a bridge, or sets anchorY from the
        // ground scan. walked counts only the steps that placed blocks, and progress and forking
        // both depend on it.
        for (int step = 0; step < maxSteps; step++) {
            // 幹から離れる向きへ少しずつ向きを寄せる
            double toward = Math.atan2(z - centerZ, x - centerX);
            // atan2(sin, cos) wraps the angle difference into -π..π, so the heading turns 6% of
            // the shortest way toward pointing straight out from the trunk axis.
            heading += 0.06 * Math.atan2(Math.sin(toward - heading), Math.cos(toward - heading));
            double dirX = Math.cos(heading);
            double dirZ = Math.sin(heading);
            x += dirX;
            z += dirZ;
            double side = waveAmp * Math.sin(wavePhase + step * waveFreq)
                    + slopeNoiseAmp * Math.sin(step * slopeNoiseFreq);
            if (bridgeRemaining > 0) {
                // The side-to-side wave is damped while bridging, so the span stays close to the
                // straight line along which the far bank was found.
                side *= 0.3;
            }
            // 基準線から横へずらしてうねらせる
            double wavyX = x + -dirZ * side;
            double wavyZ = z + dirX * side;

            int cellX = Mth.floor(wavyX);
            int cellZ = Mth.floor(wavyZ);
            double distFromTrunk = Math.sqrt((double) (cellX - pos.getX()) * (cellX - pos.getX())
                    + (double) (cellZ - pos.getZ()) * (cellZ - pos.getZ()));
            // An unloaded chunk ends this root for good, along with any forks it would still have
            // made.
            if (!chunkLoaded(plan.level, new BlockPos(cellX, anchorY, cellZ))) break; // 未ロードのチャンクには伸ばさない
            if (distFromTrunk <= giantRadius) continue; // 幹の内側では何も置かない

            double progress = (double) walked / length;
            // Steps with walked = 0..length are allowed, so a root places at most length + 1
            // segments.
            if (progress > 1.0) break;

            // 先へ行くほど細く、幹の近くでは太く膨らませる
            int rad = Math.max(0, (int) Math.round(thickness * (1.0 - progress * progress) + 0.15));
            double swell = giantRadius * 2.2;
            if (distFromTrunk < swell) {
                rad += (int) Math.round(thickness * 1.5 * Math.pow(1.0 - distFromTrunk / swell, 1.3));
            }

            boolean onArch = arched && walked >= archStart && walked <= archStart + archLen;

            int groundYCur = Integer.MIN_VALUE;
            if (bridgeRemaining <= 0) {
                // During a bridge the ground is not scanned, and groundYCur stays MIN_VALUE for
                // the rest of the step.
                groundYCur = scanGroundY(plan.level, cellX, anchorY, cellZ, rootSoil);
            }

            // 地面が無いか大きく落ち込んでいれば、対岸を探して弧で渡る
            if (!onArch && bridgeRemaining <= 0
                    && (groundYCur == Integer.MIN_VALUE || groundYCur <= anchorY - ROOT_SPAN_MIN_DROP)) {
                BankHit bank = findOppositeBank(plan.level, rootSoil, wavyX, wavyZ, dirX, dirZ, anchorY);
                if (bank != null
                        && step + bank.dist < maxSteps && walked + bank.dist <= length) {
                    bridgeLen = bank.dist;
                    bridgeRemaining = bridgeLen;
                    bridgeStartY = anchorY;
                    bridgeEndY = bank.groundY;
                    // Sag is 35% of the span, clamped to 2..8. A span of 10 gives round(3.5) = 4.
                    bridgeSag = Mth.clamp((int) Math.round(bridgeLen * ROOT_SPAN_SAG_RATIO), ROOT_SPAN_SAG_MIN, ROOT_SPAN_SAG_MAX);
                    // Starting a bridge cancels any arch that has not yet begun for this root.
                    arched = false;
                    failStreak = 0;
                }
            }

            if (bridgeRemaining > 0) {
                // The first bridge step is the step on which the bank was found, with t = 1/len.
                // The last has t = 1 and lands exactly on the bank height.
                int bridgeStep = bridgeLen - bridgeRemaining + 1;
                double t = bridgeStep / (double) bridgeLen;
                // A sine-sagged line between the two banks. From 64 to 62 over 10 steps, the
                // midpoint is 63 - 4 = 59.
                int bridgeY = (int) Math.round(Mth.lerp(t, bridgeStartY, bridgeEndY)
                        - bridgeSag * Math.sin(Math.PI * t));
                int anchorY2 = Math.min(prevY, bridgeY);
                int spanBase = Math.max(prevY, bridgeY);
                // When the height jumps by 2 or more between steps, a vertical column joins them
                // so the span has no gaps.
                if (spanBase - anchorY2 >= 2) {
                    fillRootColumn(plan, cellX, cellZ, anchorY2, spanBase, Math.max(1, rad - 1));
                }
                if (--bridgeRemaining <= 0) {
                    // Only the last step moves the anchor to the far bank's height and sets a
                    // grounded mound there.
                    anchorY = bridgeEndY;
                    fillRootMound(plan, cellX, bridgeY, cellZ, Math.max(1, rad));
                } else {
                    fillBlob(plan, cellX, bridgeY, cellZ, Math.max(1, rad));
                }
                prevY = bridgeY;
                walked++;
            } else {
                int wantY = 0; // 1 なら地面が高すぎて登っている途中
                if (groundYCur == Integer.MIN_VALUE) {
                    // With no ground in range, the root sinks 2 per step. Any drop of more than 2
                    // likewise descends only 2 per step.
                    anchorY -= ROOT_MAX_DROP_PER_STEP;
                } else if (groundYCur > anchorY + ROOT_MAX_RISE_PER_STEP) {
                    // The ground is more than 2 above, so the anchor stays where it is. The root
                    // keeps placing blobs at its current height, and each step of this counts
                    // toward failStreak.
                    wantY = 1;
                } else if (groundYCur < anchorY - ROOT_MAX_DROP_PER_STEP) {
                    anchorY -= ROOT_MAX_DROP_PER_STEP;
                } else {
                    anchorY = groundYCur;
                }
                if (wantY == 0) {
                    failStreak = 0;
                } else if (++failStreak > ROOT_WALL_BURROW_MAX) {
                    break;
                }

                if (wantY != 0) {
                    int baseY = Math.min(prevY, anchorY);
                    int topY = Math.max(prevY, anchorY);
                    if (topY - baseY >= 2) {
                        fillRootColumn(plan, cellX, cellZ, baseY, topY, Math.max(1, rad - 1));
                    }
                    fillBlob(plan, cellX, anchorY, cellZ, Math.max(1, rad));
                    prevY = anchorY;
                } else if (onArch) {
                    // At the arch's first step the base height is the last placed height. From
                    // then on it follows the ground whenever ground exists, so the arch rides on
                    // the terrain.
                    if (walked == archStart) archBaseY = prevY;
                    if (groundYCur != Integer.MIN_VALUE) archBaseY = anchorY;
                    double phase = Math.PI * (walked - archStart) / archLen;
                    // The rise is 0 at both ends of the arch and archRise at its middle. With rise
                    // 6 and length 10, step 5 is 6 blocks up.
                    int rise = (int) Math.round(archRise * Math.sin(phase));
                    int guideY = archBaseY + rise;
                    if (Math.abs(guideY - prevY) >= 2) {
                        fillRootColumn(plan, cellX, cellZ, Math.min(prevY, guideY), Math.max(prevY, guideY), Math.max(1, rad - 1));
                    }
                    // Low parts of an arch over ground become a grounded mound, while raised parts
                    // and parts over a void are free blobs.
                    if (rise > 1 || groundYCur == Integer.MIN_VALUE) {
                        fillBlob(plan, cellX, guideY, cellZ, Math.max(1, rad));
                    } else {
                        fillRootMound(plan, cellX, guideY, cellZ, Math.max(1, rad));
                    }
                    prevY = guideY;
                } else if (groundYCur == Integer.MIN_VALUE) {
                    int baseY = Math.min(prevY, anchorY);
                    int topY = Math.max(prevY, anchorY);
                    if (topY - baseY >= 2) {
                        fillRootColumn(plan, cellX, cellZ, baseY, topY, Math.max(1, rad - 1));
                    }
                    fillBlob(plan, cellX, anchorY, cellZ, Math.max(1, rad));
                    prevY = anchorY;
                } else {
                    int baseY = Math.min(prevY, anchorY);
                    int topY = Math.max(prevY, anchorY);
                    if (topY - baseY >= 2) {
                        // 段差の縦列は地面へ1段めり込ませる
                        fillRootColumn(plan, cellX, cellZ, baseY - 1, topY, Math.max(1, rad - 1));
                    }
                    fillRootMound(plan, cellX, anchorY, cellZ, Math.max(1, rad));
                    prevY = anchorY;
                }
                // Marks only steps that actually rest on scanned ground. Arch, wall, void and
                // bridge steps are left out.
                if (!onArch && wantY == 0 && groundYCur != Integer.MIN_VALUE) {
                    plan.rootColumns.add(BlockPos.asLong(cellX, anchorY, cellZ));
                }

                // A fork needs spare budget, a grounded non-arch step, progress of 10–72%, at
                // least 16 steps since the last fork, and a 25% roll.
                if (forks < forkCap && !onArch && wantY == 0
                        && progress >= 0.10 && progress <= 0.72 && step - lastForkStep >= 16
                        && random.nextFloat() < 0.25f) {
                    forks++;
                    lastForkStep = step;
                    double turn = random.nextBoolean() ? 1.0 : -1.0;
                    // The split angle has a random sign, and its size is the first constant plus
                    // up to the second constant, in radians. It is added to the outward angle
                    // measured from the trunk axis at the wavy point.
                    double split = turn * (0.4487989505128276 + random.nextDouble() * 0.8975979010256552);
                    // The child is 55–90% of the parent's length but at least 6, and one thinner
                    // but at least 1. It starts at the parent's current height.
                    int childLength = Math.max(6, (int) Math.round(length * (0.55 + random.nextDouble() * 0.35)));
                    growRoot(plan, random, pos, rootSoil, giantRadius, wavyX, wavyZ, anchorY,
                            Math.atan2(wavyZ - centerZ, wavyX - centerX) + split,
                            childLength, Math.max(1, thickness - 1), depth + 1);
                    // 親は分岐と反対側へ少し曲げる
                    heading -= turn * (Math.abs(split) * 0.45);
                }
                walked++;
            }
        }
    }

    /**
     * The ground scan looks through these blocks: the root soil block, this mod's logs and leaves,
     * and any block in the vanilla log or leaf tags. As a result, roots measure ground beneath
     * existing trees instead of landing on their canopies.
     */
    private static boolean rootPassesThrough(BlockState state, Block rootSoil) {
        return state.is(rootSoil)
                || state.is(ModBlocks.OVERGROWN_LOG.get()) || state.is(ModBlocks.GIANT_OVERGROWN_LOG.get())
                || state.is(ModBlocks.GIANT_OVERGROWN_CAMBIUM.get())
                || state.is(ModBlocks.OVERGROWN_LEAVES.get()) || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES);
    }

    /** 対岸: そこまでの距離と地面の高さ。 */
    private record BankHit(int dist, int groundY) {}

    /**
     * 現在の向きに沿って {@link #ROOT_SPAN_MIN_DIST}〜{@link #ROOT_SPAN_MAX_DIST} 歩先を順に調べ、
     * 基準高さの近くに地面が見つかった最初の位置を対岸とする。
     * 見つからないか未ロードのチャンクに当たれば null。
     */
    private static BankHit findOppositeBank(TreeTerrain level, Block rootSoil,
                                            double x, double z, double dirX, double dirZ, int anchorY) {
        // Probes follow the straight direction from the wavy point, within 4 above to 4 below the
        // current height. Ground that is much lower is not taken as a bank, so a deep drop with no
        // near-level far side ends in descent instead.
        for (int probe = ROOT_SPAN_MIN_DIST; probe <= ROOT_SPAN_MAX_DIST; probe++) {
            int cellX = Mth.floor(x + dirX * probe);
            int cellZ = Mth.floor(z + dirZ * probe);
            if (!chunkLoaded(level, new BlockPos(cellX, anchorY, cellZ))) return null;
            int groundY = scanGroundY(level, cellX, anchorY, cellZ, ROOT_SPAN_BANK_UP, ROOT_SPAN_BANK_DOWN, rootSoil);
            if (groundY != Integer.MIN_VALUE) return new BankHit(probe, groundY);
        }
        return null;
    }

    /** 既定の探索幅で地面の高さを探す。見つからなければ MIN_VALUE。 */
    private static int scanGroundY(TreeTerrain level, int cellX, int anchorY, int cellZ, Block rootSoil) {
        return scanGroundY(level, cellX, anchorY, cellZ, ROOT_SEARCH_UP, ROOT_SEARCH_DOWN, rootSoil);
    }

    /**
     * anchorY + up から anchorY - down まで上から下へ探し、根が通り抜けない固いブロックの高さを返す。
     * 見つからなければ MIN_VALUE。
     */
    private static int scanGroundY(TreeTerrain level, int cellX, int anchorY, int cellZ, int up, int down, Block rootSoil) {
        // Scans top-down, so the first solid hit is the highest one in the window. With anchorY 64
        // and the defaults, Y 67 is checked first and Y 36 last.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = anchorY + up; y >= anchorY - down; y--) {
            cursor.set(cellX, y, cellZ);
            BlockState state = level.getBlockState(cursor);
            // Air, replaceable blocks and pass-through blocks are all treated as empty space.
            if (state.isAir() || state.canBeReplaced() || rootPassesThrough(state, rootSoil)) {
                continue;
            }
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /** 地面の高さを探す。見つからなければ anchorY をそのまま返す。 */
    private static int findGroundY(TreeTerrain level, int cellX, int anchorY, int cellZ, Block rootSoil) {
        // The fallback keeps the caller's height, so a missing ground is treated as ground at
        // anchorY.
        int found = scanGroundY(level, cellX, anchorY, cellZ, rootSoil);
        return found != Integer.MIN_VALUE ? found : anchorY;
    }

    /** 根の縦列: 高低差のある歩の間を埋めて隙間を作らない。 */
    private static void fillRootColumn(Plan plan, int cx, int cz, int yLow, int yHigh, int radius) {
        // The 0.35 margin makes radius 1 a plus-shaped cross of 5 cells per layer. Layers run from
        // yLow to yHigh inclusive.
        int r = Math.max(0, radius);
        double radiusSquared = (r + 0.35) * (r + 0.35);
        for (int y = yLow; y <= yHigh; y++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if ((double) dx * dx + dz * dz > radiusSquared) continue;
                    plan.trunk(cx + dx, y, cz + dz);
                }
            }
        }
    }

    // --- 枝・葉 -------------------------------------------------------------------------------------

    private static void placeCrown(Plan plan, RandomSource random, BlockPos pos, int height, Config config) {
        // Branch counts are normalised so that swapped config values still work. Every tree gets
        // at least one side branch, then the canopy branches, then the umbrella of leaf pods.
        int foliageRadius = Math.max(2, config.foliageRadius());
        int branchThickness = Math.max(1, config.branchThickness());
        int minBranches = Math.max(1, Math.min(config.branchMinCount(), config.branchMaxCount()));
        int maxBranches = Math.max(minBranches, Math.max(config.branchMinCount(), config.branchMaxCount()));
        int branchCount = minBranches >= maxBranches
                ? minBranches
                : minBranches + random.nextInt(maxBranches - minBranches + 1);
        // Side branches start no lower than the smaller of 10 and height - 6 and end below the
        // umbrella's drop. At height 180 with crown radius 36, that is 180 - 4 - 16 = 160, so
        // branchY falls in 10..160.
        int minBranchY = Math.min(BRANCH_MIN_DY, height - 6);
        int maxBranchY = Math.max(minBranchY + 1, height - 4 - (int) Math.round(crownRadiusFor(height, config) * UMBRELLA_DROP_RATIO));
        for (int i = 0; i < branchCount; i++) {
            int branchY = minBranchY + random.nextInt(maxBranchY - minBranchY + 1);
            double originY = pos.getY() + branchY;
            // Each branch starts on the trunk surface at its height, using the same taper as the
            // discs.
            double orbit = radiusAt(branchY, height, config);
            double angle = random.nextDouble() * TAU;
            double heightT = Mth.clamp((double) branchY / height, 0.0, 1.0);
            // Low branches are longer: about 16 at the base and 7 at the top, each plus 0..4.
            int length = (int) Math.round(Mth.lerp(heightT, 16, 7)) + random.nextInt(5);
            double slope = 0.70 + random.nextDouble() * 0.60;
            growBranch(plan, random, foliageRadius,
                    pos.getX() + 0.5 + Math.cos(angle) * orbit, originY,
                    pos.getZ() + 0.5 + Math.sin(angle) * orbit,
                    angle, slope, length, branchThickness, 0);
        }
        placeCanopyBranches(plan, random, pos, height, config, branchThickness);
        placeUmbrella(plan, random, pos, height, config);
    }

    /**
     * 枝 1 本を再帰的に伸ばす。上向きの勾配は一歩ごとに弱まって水平に寝ていき、
     * 先へ行くほど細くなる。途中に小さな葉の塊を付け、一定区間で子枝に分岐し、
     * 先端には大きな平たい葉の塊を置く。
     */
    private static void growBranch(Plan plan, RandomSource random, int foliageRadius,
                                   double startX, double startY, double startZ,
                                   double angle, double slope, double length, double thickness, int depth) {
        // The Y gain per step shrinks by 0.78 each step, so the total climb approaches slope/0.22.
        // A slope of 1.0 over 10 steps rises about 4.17 blocks. Forks inherit the current, already
        // reduced slope plus a bonus.
        int steps = Math.max(2, (int) Math.round(length));
        double dirX = Math.cos(angle);
        double dirZ = Math.sin(angle);
        int forkCap = depth < BRANCH_MAX_FORKS.length ? BRANCH_MAX_FORKS[depth] : 0;
        int forks = 0;
        double posX = startX;
        double posY = startY;
        double posZ = startZ;
        int segmentBaseX = Mth.floor(startX);
        int segmentBaseY = Mth.floor(startY);
        int segmentBaseZ = Mth.floor(startZ);
        double slopeDelta = slope;

        for (int step = 1; step <= steps; step++) {
            posX += dirX;
            posZ += dirZ;
            posY += slopeDelta;
            slopeDelta *= 0.78; // 先ほど水平へ寝る
            int bx = Mth.floor(posX);
            int by = Mth.floor(posY);
            int bz = Mth.floor(posZ);
            double t = (double) step / steps;

            // Thickness falls off with the square root of the remaining length. Thickness 2 gives
            // 2 at t = 0.5 and is floored at 1 at the tip.
            int rad = Math.max(1, (int) Math.round(thickness * Math.pow(1.0 - t, 0.5) + 0.2));
            fillBlob(plan, bx, by, bz, rad);

            // 中間の葉の塊。偶数歩のみで密度を抑える
            if (t >= 0.30 && step % 2 == 0) {
                int padHr = 2 + random.nextInt(2);
                flatLeafBlob(plan, random, bx, by, bz, padHr, Math.max(1, padHr - 1));
            }
            // These end up holding the last cell placed, which becomes the anchor for the tip
            // foliage.
            segmentBaseX = bx;
            segmentBaseY = by;
            segmentBaseZ = bz;

            // Forks need t of 0.32–0.82, a step divisible by 3, a 60% roll and spare budget. Each
            // child is 45–67% of this branch's length and 62% of its thickness.
            if (forks < forkCap && t >= 0.32 && t <= 0.82 && step % 3 == 0 && random.nextFloat() < 0.6f) {
                forks++;
                double side = random.nextBoolean() ? 1.0 : -1.0;
                double split = side * (0.20 * Math.PI + random.nextDouble() * 0.25 * Math.PI);
                growBranch(plan, random, foliageRadius, posX, posY, posZ, angle + split,
                        Math.max(0.2, slopeDelta + 0.3 + random.nextDouble() * 0.35),
                        length * (0.45 + random.nextDouble() * 0.22),
                        Math.max(1.0, thickness * 0.62), depth + 1);
            }
        }
        // 枝先の葉の塊
        int tipHr = Math.max(3, foliageRadius - 2 + random.nextInt(3));
        // The tip pad's vertical radius is 40% of the horizontal one, so 5 gives 2 and 7 gives 3.
        // The centre is lifted by tipVr - 1, so the pad's bottom sits one layer below the branch's
        // last cell.
        int tipVr = Math.max(2, (int) Math.round(tipHr * 0.40));
        flatLeafBlob(plan, random, segmentBaseX, segmentBaseY + tipVr - 1, segmentBaseZ, tipHr, tipVr);
    }

    /**
     * 幹の上部から樹冠のドーム曲線まで放射状に伸びる枝を置く。
     * 角度はほぼ均等に少し乱し、先端は樹冠ドームの底の曲線に合わせる。
     * 途中と先端に葉ポットを置き、途中で最大 2 本の子枝に分岐する。
     */
    private static void placeCanopyBranches(Plan plan, RandomSource random, BlockPos pos, int height, Config config,
                                            int branchThickness) {
        // Tips aim at the same curve the umbrella uses: 2 blocks under the dome surface at each
        // tip's reach.
        int crownRadius = crownRadiusFor(height, config);
        int foliageRadius = Math.max(2, config.foliageRadius());
        int cx = pos.getX();
        int cz = pos.getZ();
        int crownTopY = pos.getY() + height - 1 + UMBRELLA_LIFT;
        double crownDrop = crownRadius * UMBRELLA_DROP_RATIO; // ドーム曲線と同じ比率で先端の高さを揃える

        // The count grows with crown size. Radius 36 gives 14 + 15 + 0..7 = 29..36 branches.
        int count = 14 + (int) Math.round(crownRadius * 0.42) + random.nextInt(8);
        double baseAngle = random.nextDouble() * TAU;
        // Canopy branches start in the top 30% of the trunk. At height 180 the start height is
        // 122..176, and the floor of 1 keeps nextInt's bound positive.
        int baseSpan = Math.max(1, (int) Math.round(height * 0.30));
        for (int i = 0; i < count; i++) {
            double jitter = (random.nextDouble() - 0.5) * (TAU / count) * 0.70;
            double angle = baseAngle + TAU * i / count + jitter;
            double dirX = Math.cos(angle);
            double dirZ = Math.sin(angle);
            double reach = crownRadius * (0.55 + random.nextDouble() * 0.45);
            int startHeight = Math.max(1, height - 4 - random.nextInt(baseSpan));
            double originY = pos.getY() + startHeight;
            double orbit = radiusAt(startHeight, height, config);
            // A branch reaching farther ends lower. The dome's drop is scaled by
            // (reach/crownRadius)^1.6.
            double endY = crownTopY - crownDrop * Math.pow(Mth.clamp(reach / crownRadius, 0.0, 1.0), 1.6) - 2.0;
            int steps = Math.max(4, (int) Math.round(reach));
            int forks = 0;

            for (int step = 1; step <= steps; step++) {
                double t = (double) step / steps;
                double radius = Mth.lerp(t, orbit, reach);
                // 高さはスムーズステップで補間し、中央を少し持ち上げる
                double height2 = Mth.lerp(t * t * (3.0 - 2.0 * t), originY, endY) + Math.sin(Math.PI * t) * 2.0;
                int bx = Mth.floor(cx + 0.5 + dirX * radius);
                int bz = Mth.floor(cz + 0.5 + dirZ * radius);
                int rad = Math.max(1, (int) Math.round(branchThickness * (1.0 - 0.6 * t)));
                fillBlob(plan, bx, Mth.floor(height2), bz, rad);

                // 中間の葉ポット
                if (t >= 0.45 && step % 6 == 0) {
                    leafPod(plan, random, bx, Mth.floor(height2) + 1, bz);
                }

                // 中間の子枝
                if (forks < 2 && t >= 0.40 && t <= 0.80 && step % 4 == 0 && random.nextFloat() < 0.55f) {
                    forks++;
                    double side = random.nextBoolean() ? 1.0 : -1.0;
                    double split = side * (0.5235987755982988 + random.nextDouble() * 0.20 * Math.PI);
                    // A child gets 55–85% of the remaining steps as its length. It enters
                    // growBranch at depth 1, so it can fork at most once more.
                    double subReach = (steps - step) * (0.55 + random.nextDouble() * 0.30);
                    growBranch(plan, random, foliageRadius, cx + 0.5 + dirX * radius, height2, cz + 0.5 + dirZ * radius,
                            angle + split, 0.60 + random.nextDouble() * 0.50, subReach, Math.max(1.0, branchThickness * 0.60), 1);
                }
            }

            // 先端の葉ポット
            int tx = Mth.floor(cx + 0.5 + dirX * reach);
            // Two pods at the tip: one directly above the end point, and one a layer higher
            // shifted by -1..1 on each axis.
            int tz = Mth.floor(cz + 0.5 + dirZ * reach);
            int tipY = (int) Math.round(endY);
            leafPod(plan, random, tx, tipY + 1, tz);
            leafPod(plan, random, tx + random.nextInt(3) - 1, tipY + 2, tz + random.nextInt(3) - 1);
        }
    }

    /**
     * 樹冠のドーム: 幹上端より少し上を頂点に、外側ほど垂れ下がる曲線に沿って葉ポットを散らす。
     * 中心付近にも追加のポットを置いて穴を埋め、最後に幹の上端を葉で覆う。
     */
    private static void placeUmbrella(Plan plan, RandomSource random, BlockPos pos, int height, Config config) {
        // The dome peaks 3 above the trunk top and droops by 45% of the crown radius at the rim.
        // Radius 36 gives a drop of 16.2.
        int crownRadius = crownRadiusFor(height, config);
        int cx = pos.getX();
        int cz = pos.getZ();
        int trunkTopY = pos.getY() + height - 1;
        int crownY = trunkTopY + UMBRELLA_LIFT;  // ドームの頂点の高さ
        double drop = crownRadius * UMBRELLA_DROP_RATIO;

        // The pod count scales with the crown area. Radius 36 gives 220 plus 0..78.
        int podCount = (int) Math.round(crownRadius * crownRadius * 0.17) + random.nextInt((int) Math.round(crownRadius * crownRadius * 0.06) + 1);
        for (int i = 0; i < podCount; i++) {
            // u^0.55 pushes pods outward, and the extra 0.90–1.18 factor lets some land beyond the
            // crown radius. The clamp on the next lines keeps those at the full rim drop.
            double radial = crownRadius * Math.pow(random.nextDouble(), 0.55) * (0.90 + random.nextDouble() * 0.28);
            double angle = random.nextDouble() * TAU;
            int px = Mth.floor(cx + 0.5 + Math.cos(angle) * radial);
            int pz = Mth.floor(cz + 0.5 + Math.sin(angle) * radial);
            int py = (int) Math.round(crownY - drop * Math.pow(Mth.clamp(radial / crownRadius, 0.0, 1.0), 1.6)
                    + (random.nextDouble() - 0.5) * 4.4);
            leafPod(plan, random, px, py, pz);
        }
        // 中心付近の穴埋め
        int holePods = 8 + (int) Math.round(crownRadius * 0.90);
        // Pods fill a disc of 0.42 × crown radius. sqrt spreads them evenly over its area, and the
        // vertical jitter of -0.7..2.8 favours raising them.
        for (int i = 0; i < holePods; i++) {
            double angle = random.nextDouble() * TAU;
            double radial = Math.sqrt(random.nextDouble()) * crownRadius * 0.42; // 中心領域へ寄せる
            int px = Mth.floor(cx + 0.5 + Math.cos(angle) * radial);
            int pz = Mth.floor(cz + 0.5 + Math.sin(angle) * radial);
            int py = (int) Math.round(crownY - drop * Math.pow(radial / crownRadius, 1.6) + (random.nextDouble() - 0.2) * 3.5);
            leafPod(plan, random, px, py, pz);
        }
        // 幹の上端を葉で覆う
        capTrunkTop(plan, random, cx, cz, trunkTopY - 3, crownY + 2, 6);
    }

    /** 葉ポット: 水平に広く薄い葉の塊。 */
    private static void leafPod(Plan plan, RandomSource random, int cx, int cy, int cz) {
        // Pads are 4 or 5 wide with a vertical radius of 1, so each is at most 3 layers thick.
        flatLeafBlob(plan, random, cx, cy, cz, POD_RADIUS_H + random.nextInt(2), POD_RADIUS_V);
    }

    /** minY〜maxY の各層に半径 radius の葉の円盤を置き、外側は一部を欠けさせる。 */
    private static void capTrunkTop(Plan plan, RandomSource random, int cx, int cz, int minY, int maxY, int radius) {
        // Covers 9 layers from 3 below the trunk top to 2 above the dome peak. Cells in the outer
        // half of the squared radius are skipped with 40% chance, and wood positions are skipped
        // by leaf().
        double radius2 = (radius + 0.5) * (radius + 0.5);
        for (int y = minY; y <= maxY; y++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distance2 = (double) dx * dx + dz * dz;
                    if (distance2 > radius2 || (distance2 > radius2 * 0.5 && random.nextFloat() < 0.40f)) continue;
                    plan.leaf(cx + dx, y, cz + dz);
                }
            }
        }
    }

    /** 水平半径 hr・垂直半径 vr の扁平な楕円体の葉。外縁は一部を欠けさせる。 */
    private static void flatLeafBlob(Plan plan, RandomSource random, int cx, int cy, int cz, int hr, int vr) {
        // Radii are floored at 1. Cells with a normalised distance over 0.55 are dropped with 45%
        // chance, which makes pads ragged at the edge but solid in the middle.
        int ah = Math.max(1, hr);
        int av = Math.max(1, vr);
        double ah2 = (ah + 0.5) * (ah + 0.5);
        double av2 = (av + 0.5) * (av + 0.5);
        for (int dx = -ah; dx <= ah; dx++) {
            for (int dz = -ah; dz <= ah; dz++) {
                for (int dy = -av; dy <= av; dy++) {
                    double norm = (double) (dx * dx + dz * dz) / ah2 + (double) dy * dy / av2;
                    if (norm > 1.0 || (norm > 0.55 && random.nextFloat() < 0.45)) continue;
                    plan.leaf(cx + dx, cy + dy, cz + dz);
                }
            }
        }
    }

    /**
     * The 0.35 margin decides the shape. Radius 1 gives a 7-block cross, and radius 2 keeps cells
     * up to a squared distance of 5, such as (2,1,0), but drops (2,1,1).
     */
    private static void fillBlob(Plan plan, int cx, int cy, int cz, int radius) {
        if (radius <= 0) {
            plan.trunk(cx, cy, cz);
            return;
        }
        double threshold = (radius + 0.35) * (radius + 0.35);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if ((double) dx * dx + dy * dy + dz * dz > threshold) continue;
                    plan.trunk(cx + dx, cy + dy, cz + dz);
                }
            }
        }
    }

    /**
     * 地面に接した根の塊: 上側は半球、下側は 1 段だけ地面へめり込ませた平らな底にする。
     */
    private static void fillRootMound(Plan plan, int cx, int cy, int cz, int radius) {
        // Even the smallest mound adds the cell below, so a grounded root always reaches one layer
        // into the ground.
        if (radius <= 0) {
            plan.trunk(cx, cy, cz);
            plan.trunk(cx, cy - 1, cz);
            return;
        }
        double radius2 = (radius + 0.5) * (radius + 0.5);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distance2 = (double) dx * dx + dz * dz;
                if (distance2 > radius2) continue;
                // The column height follows the circle. At radius 1 the centre rises 2 and the
                // other cells rise 1, each down to one layer below cy.
                int top = (int) Math.round(Math.sqrt(Math.max(0.0, radius2 - distance2)));
                for (int dy = -1; dy <= top; dy++) plan.trunk(cx + dx, cy + dy, cz + dz);
            }
        }
    }

    /** pos のチャンクが読み込まれていれば true。 */
    private static boolean chunkLoaded(TreeTerrain level, BlockPos pos) {
        // A live level asks itself (see terrainOf); a snapshot, its copy.
        return level.isLoaded(pos);
    }

    /**
     * height is floored at 16 by chooseHeight, baseRadius is raised to at least topRadius + 1, and
     * counts and thicknesses are floored where they are read. In the codec, trunk_state and
     * leaves_state are required, and every integer field falls back to its default when absent.
     */
    public record Config(BlockState trunkState, BlockState leavesState, int height, int baseRadius, int topRadius,
                         int rootCount, int rootLength, int rootThickness, int branchMinCount, int branchMaxCount,
                         int branchThickness, int crownDrop, int crownRadius, int foliageRadius, int foliageHeight)
            implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockState.CODEC.fieldOf("trunk_state").forGetter(Config::trunkState),
                BlockState.CODEC.fieldOf("leaves_state").forGetter(Config::leavesState),
                Codec.INT.optionalFieldOf("height", 120).forGetter(Config::height),
                Codec.INT.optionalFieldOf("base_radius", 11).forGetter(Config::baseRadius),
                Codec.INT.optionalFieldOf("top_radius", 2).forGetter(Config::topRadius),
                Codec.INT.optionalFieldOf("root_count", 5).forGetter(Config::rootCount),
                Codec.INT.optionalFieldOf("root_length", 35).forGetter(Config::rootLength),
                Codec.INT.optionalFieldOf("root_thickness", 2).forGetter(Config::rootThickness),
                Codec.INT.optionalFieldOf("branch_min_count", 26).forGetter(Config::branchMinCount),
                Codec.INT.optionalFieldOf("branch_max_count", 40).forGetter(Config::branchMaxCount),
                Codec.INT.optionalFieldOf("branch_thickness", 2).forGetter(Config::branchThickness),
                Codec.INT.optionalFieldOf("crown_drop", 18).forGetter(Config::crownDrop),
                Codec.INT.optionalFieldOf("crown_radius", 28).forGetter(Config::crownRadius),
                Codec.INT.optionalFieldOf("foliage_radius", 7).forGetter(Config::foliageRadius),
                Codec.INT.optionalFieldOf("foliage_height", 5).forGetter(Config::foliageHeight)
        ).apply(instance, Config::new));
    }
}
