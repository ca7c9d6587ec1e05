/*
 * Grows a tree fern at a feature origin, either as a two-stem clump or as a single stem when the
 * clump roll fails or the clump does not fit. Building has two phases. buildSingle or buildClump
 * only record relative cells into a Tree, which rotates them about the origin and keeps trunk
 * cells, canopy cells, crown centres and each stem's base cell. place then writes trunk blocks,
 * canopy leaves, face fringes and diagonal corner fringes, in that order. Fringe orientation reads
 * the canopy cells that were actually placed and the stem bases, so all recording must finish
 * before place runs.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.block.BranchJointBlock;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.SigillariaConeBlock;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.organ.StructureSaplingTrees;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

// 树蕨地物：主干加叶冠，叶冠外贴一圈带朝向的边叶。
public class TreeFernFeature extends Feature<TreeFernFeature.Config> {
    // 四个水平方向。
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    public TreeFernFeature(Codec<Config> codec) {
        super(codec);
    }

    /**
     * A non-null result from StructureSaplingTrees.tryGrow is returned as is and skips the fern
     * entirely; otherwise true means fern blocks were written.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        Config config = context.m_159778_();
        BlockPos origin = context.m_159777_();

        Boolean sapling = StructureSaplingTrees.tryGrow(level, origin, random);
        if (sapling != null) {
            return sapling;
        }

        // 封闭（有顶）的位置不生成。
        if (TreePlacementRules.isEnclosed(level, origin)) {
            return false;
        }

        Tree tree = new Tree(level, config, origin);
        // The clump is tried only when the random draw falls under clumpChance (default 1/3).
        // Because of short-circuiting, buildClump never runs when the roll fails.
        if (!(random.m_188500_() < config.clumpChance()) || !buildClump(tree, random)) {
            // 丛生不成时清空已记下的轮廓，改长单株。
            tree.reset();
            // The single layout is the last resort: if it cannot fit either, nothing is placed.
            if (!buildSingle(tree, random)) {
                return false;
            }
        }
        // Reached only after one layout succeeded, so the recorded sets describe exactly one
        // complete fern.
        tree.place(random);
        return true;
    }

    // 单株：一根主干，根部四向加粗，顶上三乘三叶冠，冠下一层随机向四方伸枝。
    private static boolean buildSingle(Tree tree, RandomSource random) {
        Config config = tree.config;
        // fit caps the drawn height (default 10 to 13) by the free space above the origin. With
        // want 12 and 9 free cells, canopyY becomes 7 and passes. With 7 free cells it becomes 5
        // and is rejected by the default minHeight of 6.
        int canopyY = tree.fit(0, 0, between(random, config.singleMinHeight(), config.singleMaxHeight()));
        if (canopyY < config.minHeight()) {
            return false;
        }
        // The trunk fills y 0 to canopyY-1, so the 3x3 canopy at canopyY sits directly on top of
        // it.
        tree.trunk(0, 0, canopyY);
        for (Direction side : SIDES) {
            // Ground-level flare, one step out on each side; flare silently drops cells that are
            // taken or not free.
            tree.flare(side.m_122429_(), 0, side.m_122431_());
        }

        // 随机一对相邻方向的根部再加高一格。
        int baseChance = random.m_188503_(4);
        // across is a random side and along is one of its two perpendicular neighbours, so the
        // raised pair is always adjacent, for example north with east or with west.
        Direction across = SIDES[baseChance];
        Direction along = random.m_188499_() ? across.m_122427_() : across.m_122428_();
        for (Direction side : new Direction[] {across, along}) {
            tree.flare(side.m_122429_(), 1, side.m_122431_());
        }

        // 冠顶三乘三叶冠。
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // true marks these as canopy-layer cells; with cornersTopOnly, only such cells
                // later seed corner fringes.
                tree.core(dx, canopyY, dz, true);
            }
        }
        // 各方向按概率在冠下一层、离干两格处伸出一枝。
        for (Direction side : SIDES) {
            if (random.m_188500_() < config.armChance()) {
                // Arms sit two cells out and one below the canopy, touching it only diagonally.
                // They are marked false, so with cornersTopOnly they get face fringes but no
                // corners.
                tree.core(side.m_122429_() * 2, canopyY - 1, side.m_122431_() * 2, false);
            }
        }
        // The crown centre lets the cell above it take a downward fringe, which place never skips.
        tree.apex(0, canopyY, 0);
        return true;
    }

    // 丛生：一高一矮两株，共用加宽的根部，各自顶着十字叶冠。
    private static boolean buildClump(Tree tree, RandomSource random) {
        Config config = tree.config;
        // The rotation is chosen before fit, so the free-space checks probe the rotated columns.
        tree.rotation = random.m_188503_(4);
        int tallCrown = tree.fit(0, 0, between(random, config.clumpTallMinHeight(), config.clumpTallMaxHeight()));
        int shortCrown = tree.fit(2, 1, between(random, config.clumpShortMinHeight(), config.clumpShortMaxHeight()));
        // Rejects when the short stem is too low or fewer than two cells under the tall one. For
        // example short 10 with tall 12 passes, while tall 11 fails. Default ranges (tall 12 to
        // 13, short 8 to 10) always satisfy the gap when fit does not cut them.
        if (shortCrown < config.minHeight() || tallCrown < shortCrown + 2) {
            return false;
        }

        // 高株在原点，矮株偏开 (2, 1)。
        tree.trunk(0, 0, tallCrown);
        tree.trunk(2, 1, shortCrown);

        // 根部铺满两干周围的矩形，去掉四角。
        for (int dx = -1; dx <= 3; dx++) {
            for (int dz = -1; dz <= 2; dz++) {
                if ((dx == -1 || dx == 3) && (dz == -1 || dz == 2)) {
                    continue;
                }
                tree.flare(dx, 0, dz);
            }
        }
        // 两干之间的根部再加高。
        tree.flare(1, 1, 0);
        tree.flare(1, 1, 1);
        tree.flare(0, 1, 1);
        tree.flare(2, 1, 0);
        // (1, 2, 1) stacks on (1, 1, 1), giving a two-high hump between the stems.
        tree.flare(1, 2, 1);

        // 两株各一个十字叶冠。
        tree.crossCrown(0, tallCrown, 0);
        tree.crossCrown(2, shortCrown, 1);
        // 每株在冠下一层向外伸两枝。
        tree.core(-2, tallCrown - 1, 0, false);
        tree.core(0, tallCrown - 1, -2, false);
        tree.core(4, shortCrown - 1, 1, false);
        tree.core(2, shortCrown - 1, 3, false);

        tree.apex(0, tallCrown, 0);
        tree.apex(2, shortCrown, 1);
        return true;
    }

    /**
     * Orders the bounds, so either argument order works, and adds a bounded draw of size
     * high-low+1 to low. For example (13, 10) yields 10 through 13 inclusive.
     */
    private static int between(RandomSource random, int a, int b) {
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        return low + random.m_188503_(high - low + 1);
    }

    /**
     * Records one layout attempt as world positions packed into long keys, so the placement phase
     * can look up neighbours by key.
     */
    private static final class Tree {
        final WorldGenLevel level;
        final Config config;
        final BlockPos origin;
        final Long2BooleanOpenHashMap trunk = new Long2BooleanOpenHashMap(); // 值为是否基干底段
        final Long2BooleanOpenHashMap core = new Long2BooleanOpenHashMap(); // 值为是否冠层叶，cornersTopOnly 时只从这些叶生角格
        final LongOpenHashSet apex = new LongOpenHashSet(); // 冠顶中心
        final List<BlockPos> columns = new ArrayList<>(); // 基干底格，边叶按离干的远近定朝向
        /**
         * Number of quarter turns (0 to 3) that at applies to every offset.
         */
        int rotation;

        Tree(WorldGenLevel level, Config config, BlockPos origin) {
            this.level = level;
            this.config = config;
            this.origin = origin;
        }

        /**
         * Also zeroes rotation, so a single stem built after a failed clump is not turned by the
         * clump's rotation.
         */
        void reset() {
            rotation = 0;
            trunk.clear();
            core.clear();
            apex.clear();
            columns.clear();
        }

        // 相对原点的坐标，按 rotation 绕原点转若干个直角。
        BlockPos at(int dx, int dy, int dz) {
            // Each turn maps (x, z) to (-z, x). For example, rotation 1 turns the clump offset (2,
            // 1) into (-1, 2); rotation 0 leaves offsets unchanged.
            int x = dx;
            int z = dz;
            for (int turn = 0; turn < rotation; turn++) {
                int swap = x;
                x = -z;
                z = swap;
            }
            return origin.m_7918_(x, dy, z);
        }

        // 向上数空闲格并留出两格余量，返回能长的高度（不超过 want）。
        int fit(int dx, int dz, int want) {
            // Scans at most want+2 cells upward, so returning want itself needs want+2 free cells,
            // for example 14 for want 12. Fewer than two free cells gives a negative result, which
            // callers reject through minHeight.
            int y = 0;
            while (y < want + 2 && free(at(dx, y, dz))) {
                y++;
            }
            return Math.min(want, y - 2);
        }

        // 空气或可替换方块，且不是需保留的方块。
        boolean free(BlockPos pos) {
            BlockState state = level.m_8055_(pos);
            return (state.m_60795_() || state.m_247087_()) && !TreePlacementRules.treeKeeps(state);
        }

        // 记下一根主干，底部 baseHeight 格标为基段。
        void trunk(int dx, int dz, int height) {
            // Unlike flare, trunk cells are recorded without a free check; only the fit done
            // beforehand keeps them in open space. With baseHeight 3, y 0 to 2 carry the base
            // flag.
            for (int y = 0; y < height; y++) {
                trunk.put(at(dx, y, dz).m_121878_(), y < config.baseHeight());
            }
            // Only the bottom cell is kept; trunkDistSq measures horizontal distance, so it stands
            // for the whole stem.
            columns.add(at(dx, 0, dz));
        }

        void flare(int dx, int dy, int dz) {
            BlockPos pos = at(dx, dy, dz);
            // An existing trunk entry keeps its flag, and flares are always flagged base. Flares
            // never displace terrain, because non-free cells are skipped.
            if (!trunk.containsKey(pos.m_121878_()) && free(pos)) {
                trunk.put(pos.m_121878_(), true);
            }
        }

        // 记下一格叶冠，已是树干的位置跳过。
        void core(int dx, int dy, int dz, boolean ring) {
            // This skip only works because builders record trunks before canopy cells. A repeated
            // key overwrites the earlier canopy-layer flag.
            long key = at(dx, dy, dz).m_121878_();
            if (!trunk.containsKey(key)) {
                core.put(key, ring);
            }
        }

        // 中心加四向的十字叶冠。
        void crossCrown(int dx, int dy, int dz) {
            core(dx, dy, dz, true);
            for (Direction side : SIDES) {
                core(dx + side.m_122429_(), dy, dz + side.m_122431_(), true);
            }
        }

        void apex(int dx, int dy, int dz) {
            apex.add(at(dx, dy, dz).m_121878_());
        }

        /**
         * The canopy must be placed before fringes, because fringes attach only to leaves that
         * actually landed.
         */
        void place(RandomSource random) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState base = config.trunkState();

            ObjectIterator<Long2BooleanMap.Entry> trunkEntries = trunk.long2BooleanEntrySet().iterator();
            while (trunkEntries.hasNext()) {
                Long2BooleanMap.Entry entry = trunkEntries.next();
                pos.m_122188_(entry.getLongKey());
                BlockState state = base;
                // The base flag and the vertical axis are applied only when the configured state
                // has those properties, so a plain block also works as trunk.
                if (base.m_61138_(TreeFernTrunkBlock.BASE)) {
                    state = base.m_61124_(TreeFernTrunkBlock.BASE, entry.getBooleanValue());
                }
                if (state.m_61138_(RotatedPillarBlock.f_55923_)) {
                    state = state.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
                }
                // A cell vetoed by StructureFusion is skipped on its own; the rest of the trunk is
                // still written.
                if (StructureFusion.keepsOut(level, pos)) {
                    continue;
                }
                level.m_7731_(pos, state, 3);
            }

            // 放叶冠，记下放成功的格。
            LongOpenHashSet placed = new LongOpenHashSet();
            LongIterator canopy = core.keySet().iterator();
            while (canopy.hasNext()) {
                long key = canopy.next();
                pos.m_122188_(key);
                // The canopy may replace solid blocks, but leaf still refuses protected ones. Only
                // successes go into placed.
                if (leaf(pos, config.leavesState(), true)) {
                    placed.add(key);
                }
            }

            // 叶冠外露的面贴一圈边叶。
            LongOpenHashSet fringes = new LongOpenHashSet();
            LongIterator stems = placed.iterator();
            while (stems.hasNext()) {
                BlockPos stem = BlockPos.m_122022_(stems.next());
                for (Direction side : Direction.values()) {
                    long adjacent = stem.m_121945_(side).m_121878_();
                    // Checks against all recorded canopy cells, not just placed ones, so a leaf
                    // that failed to place is not replaced by a fringe. The set removes duplicates
                    // where several leaves share a neighbour.
                    if (!core.containsKey(adjacent) && !trunk.containsKey(adjacent)) {
                        fringes.add(adjacent);
                    }
                }
            }
            LongIterator frondCells = fringes.iterator();
            while (frondCells.hasNext()) {
                pos.m_122188_(frondCells.next());
                Direction facing = fringeFacing(pos, placed);
                // Downward fringes bypass the skip roll; others are dropped with probability
                // fringeSkip (default 0.1). A cell above an ordinary canopy leaf usually gets a
                // null facing, so on top only the crown centre carries a fringe.
                if (facing != null && (facing == Direction.DOWN || !(random.m_188500_() < config.fringeSkip()))) {
                    leaf(pos, frondState(facing, false), false);
                }
            }

            // 叶冠水平斜角外的角格。
            LongOpenHashSet shoulders = new LongOpenHashSet();
            LongIterator caps = placed.iterator();
            while (caps.hasNext()) {
                long key = caps.next();
                // core.get returns the canopy-layer flag, so with cornersTopOnly, arm leaves seed
                // no corners.
                if (config.cornersTopOnly() && !core.get(key)) {
                    continue;
                }
                BlockPos cap = BlockPos.m_122022_(key);
                for (Direction side : SIDES) {
                    // Stepping to a side and then to a perpendicular neighbour reaches a
                    // horizontal diagonal; the four sides cover all four diagonals.
                    long corner = cap.m_121945_(side).m_121945_(side.m_122427_()).m_121878_();
                    // Excludes every fringe candidate, including ones skipped or refused above, so
                    // faces and corners never compete for a cell.
                    if (!core.containsKey(corner) && !trunk.containsKey(corner) && !fringes.contains(corner)) {
                        shoulders.add(corner);
                    }
                }
            }

            LongIterator skirts = shoulders.iterator();
            while (skirts.hasNext()) {
                long skirt = skirts.next();
                // Corners take the skip roll unconditionally, before any facing is computed.
                if (random.m_188500_() < config.fringeSkip()) {
                    continue;
                }
                pos.m_122188_(skirt);
                Direction facing = cornerFacing(pos, placed);
                if (facing != null) {
                    leaf(pos, frondState(facing, true), false);
                }
            }
        }

        // 边叶状态；方块支持朝向时写入朝向和是否角格。
        private BlockState frondState(Direction facing, boolean corner) {
            BlockState base = config.frondState();
            // Configured states without the fringe properties are placed unchanged, with no
            // orientation.
            if (!base.m_61138_(SigillariaFringeBlock.FACING)) {
                return base;
            }
            return base.m_61124_(SigillariaFringeBlock.FACING, facing)
                    .m_61124_(SigillariaFringeBlock.CORNER, corner);
        }

        // 叶在正上方时朝上；正下方是冠顶叶时朝下；否则朝离主干最近的水平相邻叶。
        private Direction fringeFacing(BlockPos pos, LongOpenHashSet cells) {
            // Checks run in priority order: a leaf above wins over an apex below, and both win
            // over horizontal neighbours.
            if (cells.contains(pos.m_7494_().m_121878_())) {
                return Direction.UP;
            }
            if (apex.contains(pos.m_7495_().m_121878_()) && cells.contains(pos.m_7495_().m_121878_())) {
                return Direction.DOWN;
            }
            Direction best = null;
            double nearest = Double.MAX_VALUE;
            for (Direction side : SIDES) {
                BlockPos neighbour = pos.m_121945_(side);
                if (!cells.contains(neighbour.m_121878_())) {
                    continue;
                }
                double distance = trunkDistSq(neighbour);
                // Strict less-than keeps the earliest side in SIDES order (north, south, west,
                // east) on ties.
                if (distance < nearest) {
                    nearest = distance;
                    best = side;
                }
            }
            return best;
        }

        // 角格朝向斜对角中离主干最近的那片叶。
        private Direction cornerFacing(BlockPos corner, LongOpenHashSet cells) {
            Direction best = null;
            double nearest = Double.MAX_VALUE;
            for (Direction side : SIDES) {
                // Steps opposite to the way corners were generated, so the leaf that seeded a
                // corner is found from it. The returned side is the first step toward that leaf.
                BlockPos neighbour = corner.m_121945_(side).m_121945_(side.m_122428_());
                if (!cells.contains(neighbour.m_121878_())) {
                    continue;
                }
                double distance = trunkDistSq(neighbour);
                if (distance < nearest) {
                    nearest = distance;
                    best = side;
                }
            }
            return best;
        }

        /**
         * Takes the minimum squared horizontal distance to any stem base and ignores height. For
         * example, a leaf at (2, 1) relative to a base at (0, 0) scores 5.
         */
        private double trunkDistSq(BlockPos pos) {
            double nearest = Double.MAX_VALUE;
            for (BlockPos column : columns) {
                double dx = pos.m_123341_() - column.m_123341_();
                double dz = pos.m_123343_() - column.m_123343_();
                nearest = Math.min(nearest, dx * dx + dz * dz);
            }
            return nearest;
        }

        // 不覆盖木头、树叶及本树相关方块；非强制时只放在空气或可替换方块上。
        private boolean leaf(BlockPos pos, BlockState state, boolean replaceSolid) {
            BlockState existing = level.m_8055_(pos);
            // Existing trees, this mod's fern parts and protected blocks are never overwritten,
            // whether or not replaceSolid is set.
            if (TreePlacementRules.treeKeeps(existing)
                    || existing.m_204336_(BlockTags.f_13106_)
                    || existing.m_60734_() instanceof TreeFernTrunkBlock
                    || existing.m_60734_() instanceof OvergrownLeavesBlock
                    || existing.m_204336_(BlockTags.f_13035_)
                    || existing.m_60734_() instanceof SigillariaConeBlock
                    || existing.m_60734_() instanceof BranchJointBlock) {
                return false;
            }
            // Fringes and corners pass false, so they only fill air or replaceable cells.
            if (!replaceSolid && !existing.m_60795_() && !existing.m_247087_()) {
                return false;
            }
            // The structure veto is checked last, after the cheaper block-state tests.
            if (StructureFusion.keepsOut(level, pos)) {
                return false;
            }
            level.m_7731_(pos, state, 3);
            return true;
        }
    }

    /**
     * Every field except the three block states is optional in CODEC, with the defaults shown
     * there.
     */
    public record Config(BlockState trunkState, BlockState leavesState, BlockState frondState,
                         double clumpChance,
                         int singleMinHeight, int singleMaxHeight,
                         int clumpTallMinHeight, int clumpTallMaxHeight,
                         int clumpShortMinHeight, int clumpShortMaxHeight,
                         int minHeight, int baseHeight,
                         double armChance, double fringeSkip,
                         boolean cornersTopOnly) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockState.f_61039_.fieldOf("trunk_state").forGetter(Config::trunkState),
                BlockState.f_61039_.fieldOf("leaves_state").forGetter(Config::leavesState),
                BlockState.f_61039_.fieldOf("frond_state").forGetter(Config::frondState),
                Codec.DOUBLE.optionalFieldOf("clump_chance", 1.0 / 3.0).forGetter(Config::clumpChance),
                Codec.INT.optionalFieldOf("single_min_height", 10).forGetter(Config::singleMinHeight),
                Codec.INT.optionalFieldOf("single_max_height", 13).forGetter(Config::singleMaxHeight),
                Codec.INT.optionalFieldOf("clump_tall_min_height", 12).forGetter(Config::clumpTallMinHeight),
                Codec.INT.optionalFieldOf("clump_tall_max_height", 13).forGetter(Config::clumpTallMaxHeight),
                Codec.INT.optionalFieldOf("clump_short_min_height", 8).forGetter(Config::clumpShortMinHeight),
                Codec.INT.optionalFieldOf("clump_short_max_height", 10).forGetter(Config::clumpShortMaxHeight),
                Codec.INT.optionalFieldOf("min_height", 6).forGetter(Config::minHeight),
                Codec.INT.optionalFieldOf("base_height", 3).forGetter(Config::baseHeight),
                Codec.DOUBLE.optionalFieldOf("arm_chance", 0.85).forGetter(Config::armChance),
                Codec.DOUBLE.optionalFieldOf("fringe_skip", 0.1).forGetter(Config::fringeSkip),
                Codec.BOOL.optionalFieldOf("corners_top_only", true).forGetter(Config::cornersTopOnly)
        ).apply(instance, Config::new));

        // 固定是否丛生与 cornersTopOnly 的变体，其余参数不变。
        public Config fixed(boolean clump, boolean cornersTopOnly) {
            // true gives clumpChance 1.0, so a clump is tried every time, though it can still fall
            // back to a single stem. false gives 0.0, which a non-negative draw never undercuts,
            // so no clump is tried.
            return new Config(trunkState, leavesState, frondState, clump ? 1.0 : 0.0,
                    singleMinHeight, singleMaxHeight, clumpTallMinHeight, clumpTallMaxHeight,
                    clumpShortMinHeight, clumpShortMaxHeight, minHeight, baseHeight,
                    armChance, fringeSkip, cornersTopOnly);
        }
    }
}
