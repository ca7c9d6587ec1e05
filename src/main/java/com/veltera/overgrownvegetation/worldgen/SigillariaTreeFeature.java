/*
 * Grows one tree into the world: it first lets StructureSaplingTrees decide, then picks a
 * straight-column or a forked shape and lays root pieces around the base. Trunk, arms, crown cells
 * and cone spots are then planned into a per-call Tree object. Logs are written as they are
 * planned, while crown cells and cone spots are only collected. Leaves are then placed in one pass
 * that can see every log position, followed by cones, which may take the place of leaves or
 * fringe. The branch joints collected while placing arms go to BranchJoints.reconnect, and the
 * recorded log set goes to TreeSideGrowth for decoration; Config carries all sizes and chances and
 * is read from data through its codec.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.BranchJointBlock;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.SigillariaConeBlock;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.block.StigmariaBlock;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.organ.StructureSaplingTrees;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * 封印木：笔直主干，基部随机长出板根。
 * 顶部分两种形态：
 * 柱型：主干直达顶部的方形树冠，冠下主干挂果穗；
 * 分枝型：主干分叉出数根斜升侧枝，各枝梢带小树冠，侧枝上可挂果穗。
 */
public class SigillariaTreeFeature extends Feature<SigillariaTreeFeature.Config> {

    /** 水平四方向。 */
    private static final Direction[] SIDES = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /**
     * Passes the codec to the Feature base class; the class has no fields of its own, so every
     * placement works only on its own Tree.
     */
    public SigillariaTreeFeature(Codec<Config> codec) {
        super(codec);
    }

    /**
     * Entry point for one placement. It returns the sapling hook's answer when the hook takes
     * over, false when a tall tree would sit in an enclosed spot, and true otherwise, even when
     * put() or leaf() skipped protected blocks.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        Config config = context.m_159778_();
        BlockPos origin = context.m_159777_();

        // A non-null result means the sapling hook handled this position itself, so its answer is
        // returned and nothing below runs; null falls through to normal generation.
        Boolean grown = StructureSaplingTrees.tryGrow(level, origin, random);
        if (grown != null) {
            return grown;
        }

        // The shape is drawn first because the height range depends on it: with the default
        // pillar_chance of 0.3, a draw of 0.25 picks the pillar form and a height from 16 to 22.
        boolean pillar = random.m_188500_() < config.pillarChance();
        int height = pillar
                ? between(random, config.pillarMinHeight(), config.pillarMaxHeight())
                : between(random, config.armMinHeight(), config.armMaxHeight());

        // 高于 6 格的树在被包围的位置放弃生成
        if (height > 6 && TreePlacementRules.isEnclosed(level, origin)) {
            return false;
        }

        // One Tree per call collects every planned log, crown cell, cone spot and joint; nothing
        // carries over between calls.
        Tree tree = new Tree(level, config, origin);

        // Roots are written before the trunk and never enter the log set that leaves, cones and
        // side growth later consult.
        placeStigmaria(tree, random, origin);

        if (pillar) {
            placePillar(tree, random, origin, height);
        } else {
            placeArms(tree, random, origin, height);
        }

        // Leaves must follow all trunk and arm placement, because core() and the fringe passes
        // test the log set and would not see a log recorded afterwards.
        tree.placeLeaves(random);
        // Cones come after leaves so they can take over a leaf or fringe cell beside the trunk and
        // clear the fringe directly in front of them.
        tree.placeCones(random);
        // Joints gathered by every placeArm call are reconnected together, once all arms exist.
        BranchJoints.reconnect(level, tree.joints);
        // Side decoration receives the full planned log set, including positions put() left
        // untouched because they were protected.
        TreeSideGrowth.decorate(
                level, random, tree.logs, null, false);
        return true;
    }

    /** 测试辅助：单独放置板根。 */
    public static void placeStigmariaForTests(
            WorldGenLevel level, RandomSource random, BlockPos origin, Config config) {
        // Builds a fresh Tree only to carry the level and config; placeStigmaria writes straight
        // to the level and records nothing in it.
        placeStigmaria(new Tree(level, config, origin), random, origin);
    }

    /**
     * 从八个方向中随机取 stigmariaCount 个（最多 8），每个方向向外最多延伸 3 格，
     * 沿地面高度跟随；首格或奇数方向遇到高度变化即停止。
     */
    private static void placeStigmaria(Tree tree, RandomSource random, BlockPos origin) {
        // There are only eight direction indices, so the count is clamped to 0..8: a
        // stigmaria_count of 12 gives 8, and a negative one gives 0 and returns at once.
        int amount = Math.min(8, Math.max(0, tree.config.stigmariaCount()));
        if (amount == 0) {
            return;
        }
        // Taking the first amount entries after shuffling all eight indices decides which
        // directions get a root.
        List<Integer> directions = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7));
        ForcedTreeFeature.shuffle(directions, random);
        BlockState model = ModBlocks.STIGMARIA.get().m_49966_();
        for (int i = 0; i < amount; i++) {
            int direction = directions.get(i);
            // step holds the x and z offset per block for this direction index, so piece r of the
            // root sits 1 + r steps away from the origin.
            int[] step = StigmariaBlock.step(direction);
            // last 记录当前地面高度
            int last = origin.m_123342_() - 1;
            // A root is at most three pieces long, and its STAGE value 0, 1 or 2 records how far
            // each piece is from the trunk.
            for (int r = 0; r < 3; r++) {
                int x = origin.m_123341_() + step[0] * (1 + r);
                int z = origin.m_123343_() + step[1] * (1 + r);
                // nextRootGround is given the current ground height; a result of Integer.MIN_VALUE
                // ends this root at the pieces already placed.
                int ground = ForcedTreeFeature.nextRootGround(tree.level, x, last, z);
                if (ground == Integer.MIN_VALUE) {
                    break;
                }
                // 高度变化时：首格或奇数方向直接停止
                if (ground != last && (r == 0 || direction % 2 == 1)) {
                    // The first piece must be level with the ground under the origin, after which
                    // even direction indices may follow height changes while odd ones stay level:
                    // with last at 63, ground 62 at r = 1 continues for direction 2 but stops
                    // direction 3.
                    break;
                }
                // drop compares with the previous ground before last is updated; continuing the
                // example, ground 62 after 63 sets drop to true and the piece goes at y 63.
                boolean drop = ground < last;
                last = ground;
                // Roots go straight to the level rather than through put(), so they skip its
                // protection checks and stay out of the log set.
                tree.level.m_7731_(
                        new BlockPos(x, last + 1, z),
                        model.m_61124_(StigmariaBlock.DIRECTION, direction)
                                .m_61124_(StigmariaBlock.STAGE, r)
                                .m_61124_(StigmariaBlock.DROP, drop),
                        3);
            }
        }
    }

    // ---- 柱型 ----

    private static void placePillar(Tree tree, RandomSource random, BlockPos origin, int height) {
        // The trunk fills origin up to origin + height - 1 and is recorded before any crown cell,
        // so core() keeps the trunk column free of leaves.
        for (int h = 0; h < height; h++) {
            tree.log(origin.m_6630_(h));
        }
        // top is the highest trunk block, and every crown layer and the cone height are measured
        // from it.
        BlockPos top = origin.m_6630_(height - 1);

        // 树冠：自树顶向下若干层 3x3，其上一层十字，最上一格
        int crownHeight = between(random, tree.config.pillarCrownMin(), tree.config.pillarCrownMax());
        // crownHeight - 2 full 3x3 layers run from top downwards, then a cross sits at top + 1 and
        // a single cell at top + 2, so crownHeight is the total layer count; with 6 the square
        // layers are top down to top - 3.
        for (int i = 0; i < crownHeight - 2; i++) {
            tree.coreRing(top.m_6625_(i), true);
        }
        tree.coreRing(top.m_7494_(), false);
        tree.core(top.m_6630_(2));

        // 果穗挂在树冠下缘下方的主干上
        int crownBottom = top.m_123342_() - (crownHeight - 3);
        // Cone spots may repeat: a trunk block listed twice can end up with cones on two sides,
        // because placeCones will not reuse a side that already holds a cone.
        int cones = between(random, tree.config.pillarConesMin(), tree.config.pillarConesMax());
        for (int i = 0; i < cones; i++) {
            // crownBottom is the y of the lowest square layer, top - 3 when crownHeight is 6, and
            // each cone spot is one to three blocks below it on the trunk axis.
            tree.coneAt(new BlockPos(origin.m_123341_(), crownBottom - 1 - random.m_188503_(3), origin.m_123343_()));
        }
    }

    // ---- 分枝型 ----

    private static void placeArms(Tree tree, RandomSource random, BlockPos origin, int height) {
        // The fork height is a drawn fraction of the total height, at least 2: height 20 with a
        // fraction of 0.4 gives 8, so the trunk fills origin .. origin + 7.
        int forkHeight = Math.max(2, Math.round((float) height
                * (float) Mth.m_216263_(random, tree.config.forkMin(), tree.config.forkMax())));
        for (int h = 0; h < forkHeight; h++) {
            tree.log(origin.m_6630_(h));
        }
        // fork is the top trunk block, the base from which every arm's offsets are measured.
        BlockPos fork = origin.m_6630_(forkHeight - 1);

        // 侧枝均匀分布在一圈上，带随机相位与偏角
        int armCount = between(random, tree.config.armMinCount(), tree.config.armMaxCount());
        // Arms are spaced evenly around the fork starting from a random phase; three arms lie 120
        // degrees apart.
        double step = Math.PI * 2.0 / armCount;
        double phase = random.m_188500_() * Math.PI * 2.0;
        for (int i = 0; i < armCount; i++) {
            // Each arm is then turned by up to 8 degrees either way from its even slot, since the
            // jitter spans 16 degrees centred on zero.
            double angle = phase + i * step + (random.m_188500_() - 0.5) * Math.toRadians(16.0);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double rise = Mth.m_216263_(random, tree.config.armMinRise(), tree.config.armMaxRise());
            // Arm length is a fraction of the whole height, not of the part above the fork, with a
            // floor of 3: height 20 and a fraction of 0.5 gives 10 blocks.
            int armLength = Math.max(3, Math.round((float) height
                    * (float) Mth.m_216263_(random, tree.config.armMinLength(), tree.config.armMaxLength())));
            List<BlockPos> arm = new ArrayList<>(armLength);
            for (int h = 1; h <= armLength; h++) {
                // 水平外移随高度增长，rise 越大越陡
                double s = (h + 1) / rise;
                // Each arm block is one higher than the previous one, and its outward drift along
                // the arm's direction is (h + 1) / rise before rounding: at h = 10 that is 5.5
                // blocks with rise 2 and about 3.7 with rise 3.
                arm.add(new BlockPos(
                        fork.m_123341_() + (int) Math.round(dx * s),
                        fork.m_123342_() + h,
                        fork.m_123343_() + (int) Math.round(dz * s)));
            }
            // The arm is placed and recorded before its crown rings are planned, so coreRing below
            // skips cells the arm itself occupies.
            tree.placeArm(fork, arm);

            // 枝的后半段铺树冠核心，枝梢上方加十字与竖顶
            for (int h = armLength / 2; h < armLength; h++) {
                // With 10 arm blocks the cross-shaped rings cover indices 5 through 9, centred on
                // the arm blocks themselves.
                tree.coreRing(arm.get(h), false);
            }
            BlockPos tip = arm.get(armLength - 1);
            // crownTop is 2 or 3: after a cross one above the tip, single cells stack from tip + 2
            // up to tip + crownTop.
            int crownTop = 2 + random.m_188503_(2);
            tree.coreRing(tip.m_7494_(), false);
            for (int h = 2; h <= crownTop; h++) {
                tree.core(tip.m_6630_(h));
            }
            // Only some arms carry cones; fixedForTests sets this chance to 1.0 so that every arm
            // gets them.
            if (random.m_188500_() < tree.config.armConeChance()) {
                int cones = between(random, tree.config.armConesMin(), tree.config.armConesMax());
                for (int c = 0; c < cones; c++) {
                    // 果穗挂在离枝梢 2~4 格处
                    int index = armLength - 1 - (2 + random.m_188503_(3));
                    // index lies 2 to 4 blocks back from the tip and can be negative on short
                    // arms: with armLength 3 only an offset of 2 reaches index 0, and the other
                    // draws are dropped.
                    if (index >= 0) {
                        tree.coneAt(arm.get(index));
                    }
                }
            }
        }
    }

    /**
     * Inclusive random integer between two bounds given in either order: between(r, 8, 6) draws
     * from 6, 7 and 8, and equal bounds return that value.
     */
    private static int between(RandomSource random, int lower, int upper) {
        int min = Math.min(lower, upper);
        return min + random.m_188503_(Math.max(lower, upper) - min + 1);
    }

    /** 一次生成的状态：已放原木、树冠核心、果穗位置与枝节。 */
    private static final class Tree {
        final WorldGenLevel level;
        final Config config;
        final BlockPos origin;
        /**
         * Packed positions of every log the tree planned, including ones put() declined to write;
         * leaves avoid them and fringe may attach to them.
         */
        final LongOpenHashSet logs = new LongOpenHashSet();
        /**
         * Packed positions planned for core leaves, filled through core() and coreRing() and read
         * by placeLeaves().
         */
        final LongOpenHashSet core = new LongOpenHashSet();
        /**
         * Trunk positions that should get a cone beside them; the same position may appear more
         * than once.
         */
        final List<BlockPos> coneLogs = new ArrayList<>();
        /**
         * Joints returned by BranchJoints.place for every arm, kept until the whole tree is
         * planned.
         */
        final List<BlockPos> joints = new ArrayList<>();

        Tree(WorldGenLevel level, Config config, BlockPos origin) {
            this.level = level;
            this.config = config;
            this.origin = origin;
        }

        /**
         * Every trunk and arm block of the tree goes through here with the configured trunk state.
         */
        void log(BlockPos pos) {
            put(pos, config.trunkState());
        }

        void put(BlockPos pos, BlockState state) {
            // The position is recorded before the protection checks, so a protected block still
            // counts as tree wood for leaves, fringe and side growth.
            logs.add(pos.m_121878_());
            if (TreePlacementRules.treeKeeps(level.m_8055_(pos))
                    || StructureFusion.keepsOut(level, pos)) {
                return;
            }
            level.m_7731_(pos, state, 3);
        }

        /**
         * Lays one arm from the fork to its tip; the fork is put first in the path so the joint
         * plan starts where the arm leaves the trunk.
         */
        void placeArm(BlockPos fork, List<BlockPos> arm) {
            var common = OvergrownVegetationConfig.COMMON;
            // The common branchJointFill setting is passed to the planner and also decides whether
            // the log filling below runs.
            boolean stairs = common.branchJointFill.get();
            List<BlockPos> path = new ArrayList<>(arm.size() + 1);
            path.add(fork);
            path.addAll(arm);
            // The planner gets two tests: a cell it may write into is air or replaceable, and a
            // cell counts as connected when it is one of this tree's logs or a block
            // BranchJointBlock.connectsTo accepts.
            var plan = BranchJoints.plan(path, common.branchJointTaper.get(), stairs,
                    position -> {
                        BlockState state = level.m_8055_(position);
                        return state.m_60795_() || state.m_247087_();
                    },
                    position -> logs.contains(position.m_121878_())
                            || BranchJointBlock.connectsTo(level.m_8055_(position)));
            // Without that setting each sideways step is filled at the previous block's height,
            // first at the new x and then at the new x and z: moving from (0, 8, 0) to (1, 9, 1)
            // adds logs at (1, 8, 0) and (1, 8, 1), so the arm is joined through shared faces.
            if (!stairs) {
                BlockPos previous = fork;
                for (BlockPos current : arm) {
                    if (current.m_123341_() != previous.m_123341_()) {
                        log(new BlockPos(current.m_123341_(), previous.m_123342_(), previous.m_123343_()));
                    }
                    // A step that changes only z skips the first log and adds just this one.
                    if (current.m_123341_() != previous.m_123341_()
                            || current.m_123343_() != previous.m_123343_()) {
                        log(new BlockPos(current.m_123341_(), previous.m_123342_(), current.m_123343_()));
                    }
                    previous = current;
                }
            }
            // BranchJoints.place is given put() as its writer and the trunk and branch states to
            // use; the joints it returns are kept for reconnecting.
            joints.addAll(BranchJoints.place(level, plan, config.trunkState(),
                    ModBlocks.SIGILLARIA_BRANCH.get().m_49966_(), this::put));
        }

        /**
         * Cells already in the log set are never made core, so no leaf is planned on a trunk or
         * arm block recorded before this call.
         */
        void core(BlockPos pos) {
            if (!logs.contains(pos.m_121878_())) {
                core.add(pos.m_121878_());
            }
        }

        /**
         * square true covers all nine cells of the 3x3 layer; false keeps only the centre and its
         * four side cells, a plus shape.
         */
        void coreRing(BlockPos pos, boolean square) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (square || dx == 0 || dz == 0) {
                        core(pos.m_7918_(dx, 0, dz));
                    }
                }
            }
        }

        void coneAt(BlockPos logPos) {
            coneLogs.add(logPos.m_7949_());
        }

        /**
         * Runs three passes that each build on the one before: core leaves, then a one-block shell
         * of fringe around them, then corner fringe on the horizontal diagonals. Only core leaves
         * actually written enter placed, so no fringe hangs from a core cell that leaf() refused.
         */
        void placeLeaves(RandomSource random) {
            // 先放树冠核心叶
            LongOpenHashSet placed = new LongOpenHashSet();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (long packed : core) {
                cursor.m_122188_(packed);
                // Core leaves pass protect = true, which lets them replace solid blocks that are
                // not on leaf()'s refusal list.
                if (leaf(cursor, config.leavesState(), true)) {
                    placed.add(packed);
                }
            }
            // 核心外一圈作为流苏候选，约 4/5 的位置放置朝向附着点的流苏
            LongOpenHashSet shell = new LongOpenHashSet();
            // The shell is every neighbour of a core cell in all six directions that is neither
            // core nor log; refused core cells still count as core here and are not reused as
            // fringe spots.
            for (long packed : core) {
                BlockPos position = BlockPos.m_122022_(packed);
                for (Direction direction : Direction.values()) {
                    long neighbor = position.m_121945_(direction).m_121878_();
                    if (!core.contains(neighbor) && !logs.contains(neighbor)) {
                        shell.add(neighbor);
                    }
                }
            }
            for (long packed : shell) {
                // On average one shell cell in five is skipped, which breaks up the outline.
                if (random.m_188503_(5) == 0) {
                    continue;
                }
                cursor.m_122188_(packed);
                // null means no placed leaf or recorded log touches the cell, so it stays empty.
                Direction facing = fringeFacing(cursor, placed);
                if (facing != null) {
                    // Fringe uses protect = false and therefore only goes into air or replaceable
                    // blocks.
                    leaf(cursor, fringeState(facing, false), false);
                }
            }
            // 已放核心叶的水平对角位置放角流苏
            LongOpenHashSet hems = new LongOpenHashSet();
            // Hems start from placed core leaves only and exclude core, log and shell cells, which
            // leaves just the outer corners the shell did not reach.
            for (long packed : placed) {
                BlockPos position = BlockPos.m_122022_(packed);
                for (Direction side : SIDES) {
                    long point = position.m_121945_(side).m_121945_(side.m_122427_()).m_121878_();
                    if (!core.contains(point) && !logs.contains(point) && !shell.contains(point)) {
                        hems.add(point);
                    }
                }
            }
            // Again about one candidate in five is skipped.
            for (long packed : hems) {
                if (random.m_188503_(5) == 0) {
                    continue;
                }
                cursor.m_122188_(packed);
                // cornerFacing looks back along the diagonal for a placed core leaf; with none it
                // returns null and the cell is left alone.
                Direction facing = cornerFacing(cursor, placed);
                if (facing != null) {
                    leaf(cursor, fringeState(facing, true), false);
                }
            }
        }

        /**
         * A fringe state without a FACING property is used unchanged, so the config may name a
         * plain block as fringe.
         */
        private BlockState fringeState(Direction facing, boolean corner) {
            BlockState state = config.fringeState();
            return state.m_61138_(SigillariaFringeBlock.FACING)
                    ? state.m_61124_(SigillariaFringeBlock.FACING, facing).m_61124_(SigillariaFringeBlock.CORNER, corner)
                    : state;
        }

        /** 在对角方向的已放叶中选最靠近树轴的一侧作为朝向。 */
        private Direction cornerFacing(BlockPos position, LongOpenHashSet placed) {
            Direction best = null;
            double bestScore = Double.MAX_VALUE;
            for (Direction side : SIDES) {
                BlockPos corner = position.m_121945_(side).m_121945_(side.m_122428_());
                if (placed.contains(corner.m_121878_())) {
                    // Squared horizontal distance from the tree axis; the lowest score wins, and
                    // ties keep the side met first in SIDES order, north, south, west, east.
                    double score = (corner.m_123341_() - origin.m_123341_()) * (double) (corner.m_123341_() - origin.m_123341_())
                            + (corner.m_123343_() - origin.m_123343_()) * (double) (corner.m_123343_() - origin.m_123343_());
                    if (score < bestScore) {
                        bestScore = score;
                        best = side;
                    }
                }
            }
            return best;
        }

        /** 优先贴下方、其次上方的附着点，否则选最靠近树轴的水平附着点。 */
        private Direction fringeFacing(BlockPos position, LongOpenHashSet placed) {
            // Vertical anchors are checked before any side, so a cell with a leaf or log both
            // below it and beside it faces DOWN.
            if (attaches(position.m_7495_(), placed)) {
                return Direction.DOWN;
            }
            if (attaches(position.m_7494_(), placed)) {
                return Direction.UP;
            }
            Direction best = null;
            double bestScore = Double.MAX_VALUE;
            for (Direction side : SIDES) {
                BlockPos point = position.m_121945_(side);
                if (!attaches(point, placed)) {
                    continue;
                }
                // Among horizontal anchors the one closest to the trunk axis wins: with the origin
                // at x 0, z 0, an anchor at (1, 0) scores 1 and beats one at (2, 1), which scores
                // 5.
                double score = (point.m_123341_() - origin.m_123341_()) * (double) (point.m_123341_() - origin.m_123341_())
                        + (point.m_123343_() - origin.m_123343_()) * (double) (point.m_123343_() - origin.m_123343_());
                if (score < bestScore) {
                    bestScore = score;
                    best = side;
                }
            }
            return best;
        }

        /**
         * An anchor is a core leaf this pass placed or any recorded log, whether or not put()
         * actually wrote that log.
         */
        private boolean attaches(BlockPos point, LongOpenHashSet placed) {
            return placed.contains(point.m_121878_()) || logs.contains(point.m_121878_());
        }

        /**
         * Returns whether the block was written. The first test refuses blocks TreePlacementRules
         * keeps, two vanilla block tags, the GIANT_WOOD tag, tree-fern trunks, overgrown leaves
         * and cones, even for core leaves.
         */
        private boolean leaf(BlockPos position, BlockState state, boolean protect) {
            BlockState original = level.m_8055_(position);
            if (TreePlacementRules.treeKeeps(original)
                    || original.m_204336_(BlockTags.f_13106_)
                    || original.m_204336_(ModTags.GIANT_WOOD)
                    || original.m_60734_() instanceof TreeFernTrunkBlock
                    || original.m_60734_() instanceof OvergrownLeavesBlock
                    || original.m_204336_(BlockTags.f_13035_)
                    // 不覆盖果穗
                    || original.m_60734_() instanceof SigillariaConeBlock) {
                return false;
            }
            // Fringe placements additionally need the cell to be air or a replaceable block.
            if (!protect && !original.m_60795_() && !original.m_247087_()) {
                return false;
            }
            // The structure check comes last and applies to core leaves and fringe alike.
            if (StructureFusion.keepsOut(level, position)) {
                return false;
            }
            level.m_7731_(position, state, 3);
            return true;
        }

        /** 在果穗原木随机的一侧放置果穗，并清掉其正前方的流苏。 */
        void placeCones(RandomSource random) {
            // Each entry yields at most one cone, and entries whose block is no longer the trunk
            // block, such as where put() left a protected block, are skipped.
            for (BlockPos logPosition : coneLogs) {
                if (!level.m_8055_(logPosition).m_60713_(config.trunkState().m_60734_())) {
                    continue;
                }
                // Sides are tried in SIDES order from a random start, so each side is equally
                // likely to come first; start 2 tries west, east, north, south.
                int start = random.m_188503_(4);
                for (int i = 0; i < 4; i++) {
                    Direction facing = SIDES[(start + i) % 4];
                    BlockPos position = logPosition.m_121945_(facing);
                    BlockState original = level.m_8055_(position);
                    // A side is usable when it is not a planned log and holds air, the configured
                    // leaves block or the configured fringe block, so a cone can displace foliage
                    // but nothing else.
                    if (!logs.contains(position.m_121878_())
                            && (original.m_60795_()
                            || original.m_60713_(config.leavesState().m_60734_())
                            || original.m_60713_(config.fringeState().m_60734_()))) {
                        // The cone's facing is the side it sits on, pointing away from the trunk
                        // block.
                        level.m_7731_(position, config.coneState().m_61124_(
                                SigillariaConeBlock.f_54117_, facing), 3);
                        BlockPos front = position.m_121945_(facing);
                        if (level.m_8055_(front).m_60713_(config.fringeState().m_60734_())) {
                            level.m_7731_(front, Blocks.f_50016_.m_49966_(), 3);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * All sizes and chances for one tree. Height and count ranges are inclusive and may be given
     * in either order because between() sorts them; fork and arm length are fractions of the total
     * height, and rise divides the outward drift of the arms.
     */
    public record Config(
            BlockState trunkState,
            BlockState leavesState,
            BlockState fringeState,
            BlockState coneState,
            double pillarChance,
            int armMinHeight,
            int armMaxHeight,
            double forkMin,
            double forkMax,
            int armMinCount,
            int armMaxCount,
            double armMinRise,
            double armMaxRise,
            double armMinLength,
            double armMaxLength,
            double armConeChance,
            int armConesMin,
            int armConesMax,
            int pillarMinHeight,
            int pillarMaxHeight,
            int pillarCrownMin,
            int pillarCrownMax,
            int pillarConesMin,
            int pillarConesMax,
            int stigmariaCount) implements FeatureConfiguration {

        /**
         * Read as one flat object holding the four block states, then the arm and pillar fields
         * through two map codecs, since one group takes at most sixteen fields and Config has
         * twenty-five; missing numeric keys fall back to those codecs' defaults.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        BlockState.f_61039_.fieldOf("trunk_state").forGetter(Config::trunkState),
                        BlockState.f_61039_.fieldOf("leaves_state").forGetter(Config::leavesState),
                        BlockState.f_61039_.fieldOf("fringe_state").forGetter(Config::fringeState),
                        BlockState.f_61039_.fieldOf("cone_state").forGetter(Config::coneState),
                        Arms.CODEC.forGetter(config -> new Arms(
                                config.pillarChance, config.armMinHeight, config.armMaxHeight,
                                config.forkMin, config.forkMax, config.armMinCount,
                                config.armMaxCount, config.armMinRise, config.armMaxRise,
                                config.armMinLength, config.armMaxLength, config.armConeChance,
                                config.armConesMin, config.armConesMax)),
                        Pillar.CODEC.forGetter(config -> new Pillar(
                                config.pillarMinHeight, config.pillarMaxHeight,
                                config.pillarCrownMin, config.pillarCrownMax,
                                config.pillarConesMin, config.pillarConesMax,
                                config.stigmariaCount))
                ).apply(instance, (trunk, leaves, fringe, cone, arms, pillar) -> new Config(
                        trunk, leaves, fringe, cone,
                        arms.pillarChance, arms.armMinHeight, arms.armMaxHeight,
                        arms.forkMin, arms.forkMax, arms.armMinCount, arms.armMaxCount,
                        arms.armMinRise, arms.armMaxRise, arms.armMinLength,
                        arms.armMaxLength, arms.armConeChance, arms.armConesMin,
                        arms.armConesMax, pillar.pillarMinHeight, pillar.pillarMaxHeight,
                        pillar.pillarCrownMin, pillar.pillarCrownMax, pillar.pillarConesMin,
                        pillar.pillarConesMax, pillar.stigmariaCount)));

        /** 测试用：固定形态（柱型或分枝型），并指定板根数。 */
        public Config fixedForTests(boolean pillar, int stigmariaCount) {
            // Starts from the fixed-shape copy so the forced pillar and cone chances stay in
            // place, then replaces only the root count.
            Config base = fixedForTests(pillar);
            return new Config(
                    base.trunkState, base.leavesState, base.fringeState, base.coneState,
                    base.pillarChance, base.armMinHeight, base.armMaxHeight,
                    base.forkMin, base.forkMax, base.armMinCount, base.armMaxCount,
                    base.armMinRise, base.armMaxRise, base.armMinLength, base.armMaxLength,
                    base.armConeChance, base.armConesMin, base.armConesMax,
                    base.pillarMinHeight, base.pillarMaxHeight, base.pillarCrownMin,
                    base.pillarCrownMax, base.pillarConesMin, base.pillarConesMax,
                    stigmariaCount);
        }

        /** 测试用：固定形态，侧枝必挂果穗。 */
        public Config fixedForTests(boolean pillar) {
            // A pillar chance of 1.0 makes every shape draw pick the pillar and 0.0 none, and an
            // arm cone chance of 1.0 gives every arm cones; all other fields are copied from this
            // config.
            return new Config(
                    trunkState,
                    leavesState,
                    fringeState,
                    coneState,
                    pillar ? 1.0 : 0.0,
                    armMinHeight,
                    armMaxHeight,
                    forkMin,
                    forkMax,
                    armMinCount,
                    armMaxCount,
                    armMinRise,
                    armMaxRise,
                    armMinLength,
                    armMaxLength,
                    1.0,
                    armConesMin,
                    armConesMax,
                    pillarMinHeight,
                    pillarMaxHeight,
                    pillarCrownMin,
                    pillarCrownMax,
                    pillarConesMin,
                    pillarConesMax,
                    stigmariaCount);
        }

        /**
         * Holds fourteen of Config's fields only to split the codec, including pillar_chance,
         * which chooses between the two forms.
         */
        private record Arms(
                double pillarChance,
                int armMinHeight,
                int armMaxHeight,
                double forkMin,
                double forkMax,
                int armMinCount,
                int armMaxCount,
                double armMinRise,
                double armMaxRise,
                double armMinLength,
                double armMaxLength,
                double armConeChance,
                int armConesMin,
                int armConesMax) {
            /**
             * Every key is optional, and because this is a map codec the keys sit directly in the
             * Config object rather than in a nested one.
             */
            static final MapCodec<Arms> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
                    .group(
                            Codec.DOUBLE.optionalFieldOf("pillar_chance", 0.3D).forGetter(Arms::pillarChance),
                            Codec.INT.optionalFieldOf("arm_min_height", 16).forGetter(Arms::armMinHeight),
                            Codec.INT.optionalFieldOf("arm_max_height", 24).forGetter(Arms::armMaxHeight),
                            Codec.DOUBLE.optionalFieldOf("fork_min", 0.35D).forGetter(Arms::forkMin),
                            Codec.DOUBLE.optionalFieldOf("fork_max", 0.45D).forGetter(Arms::forkMax),
                            Codec.INT.optionalFieldOf("arm_min_count", 3).forGetter(Arms::armMinCount),
                            Codec.INT.optionalFieldOf("arm_max_count", 4).forGetter(Arms::armMaxCount),
                            Codec.DOUBLE.optionalFieldOf("arm_min_rise", 2.0D).forGetter(Arms::armMinRise),
                            Codec.DOUBLE.optionalFieldOf("arm_max_rise", 3.0D).forGetter(Arms::armMaxRise),
                            Codec.DOUBLE.optionalFieldOf("arm_min_length", 0.4D).forGetter(Arms::armMinLength),
                            Codec.DOUBLE.optionalFieldOf("arm_max_length", 0.55D).forGetter(Arms::armMaxLength),
                            Codec.DOUBLE.optionalFieldOf("arm_cone_chance", 0.6D).forGetter(Arms::armConeChance),
                            Codec.INT.optionalFieldOf("arm_cones_min", 2).forGetter(Arms::armConesMin),
                            Codec.INT.optionalFieldOf("arm_cones_max", 4).forGetter(Arms::armConesMax)
                    ).apply(instance, Arms::new));
        }

        /**
         * Holds the pillar form's fields plus stigmaria_count, which also applies to forked trees
         * because roots are placed before the shape is used.
         */
        private record Pillar(
                int pillarMinHeight,
                int pillarMaxHeight,
                int pillarCrownMin,
                int pillarCrownMax,
                int pillarConesMin,
                int pillarConesMax,
                int stigmariaCount) {
            static final MapCodec<Pillar> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
                    .group(
                            Codec.INT.optionalFieldOf("pillar_min_height", 16).forGetter(Pillar::pillarMinHeight),
                            Codec.INT.optionalFieldOf("pillar_max_height", 22).forGetter(Pillar::pillarMaxHeight),
                            Codec.INT.optionalFieldOf("pillar_crown_min", 6).forGetter(Pillar::pillarCrownMin),
                            Codec.INT.optionalFieldOf("pillar_crown_max", 8).forGetter(Pillar::pillarCrownMax),
                            Codec.INT.optionalFieldOf("pillar_cones_min", 3).forGetter(Pillar::pillarConesMin),
                            Codec.INT.optionalFieldOf("pillar_cones_max", 5).forGetter(Pillar::pillarConesMax),
                            Codec.INT.optionalFieldOf("stigmaria_count", 5).forGetter(Pillar::stigmariaCount)
                    ).apply(instance, Pillar::new));
        }
    }
}
