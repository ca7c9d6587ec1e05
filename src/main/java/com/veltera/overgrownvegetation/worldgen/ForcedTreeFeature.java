/*
 * Generates one whole tree per call at the feature origin: a straight trunk one or two columns
 * wide, a stack of round leaf layers on top, roots or buttresses at the base, optional diagonal
 * branches with small crowns and side tufts, a possible hollow, and then vines, side growth and
 * hanging fruit. The entry method works in a fixed order, because later steps read the world and
 * two sets that earlier steps fill. The sets hold packed positions of the tree's logs and leaves.
 * Almost every write goes through setForced, which skips blocks the placement rules keep and spots
 * that structure fusion excludes.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.veltera.overgrownvegetation.block.BranchJointBlock;
import com.veltera.overgrownvegetation.block.CordaitesButtressBlock;
import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.block.MedullosaBlock;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.OvergrownLogBlock;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.block.StigmariaBlock;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.StructureSaplingTrees;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * 强制树生成特征。
 * <p>
 * 每次调用生成一棵完整的树：树干、可选的分支、树冠、根以及装饰。
 * 方块通过 {@link #setForced} 以标志 3 放置。
 */
public class ForcedTreeFeature extends Feature<ForcedTreeFeature.Config> {

    /** 分支与根的方向（水平面上的 XZ 增量） */
    private static final int[][] BRANCH_DIRECTIONS = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0},
            {1, 1}};
    /**
     * Mid-trunk tuft tuning: at most two tufts, on layers between 40% and 60% of trunk height,
     * each needing three clear layers above its centre.
     */
    static final int MID_TUFTS = 2;
    static final double MID_TUFT_LOW = 0.4;
    static final double MID_TUFT_HIGH = 0.6;
    static final int MID_TUFT_CLEARANCE = 3;
    public static final int MID_TUFT_SPAN = 1;
    /**
     * How far above and below the current height findGroundY scans for ground, in each direction.
     */
    private static final int ROOT_GROUND_SEARCH_RANGE = 4;
    /**
     * Squared horizontal distance of the crown core that crown shyness never trims: the centre
     * column plus its eight neighbours, since the corners give d2 = 2.
     */
    private static final double SHY_CORE_SQ = 2.0;

    /**
     * @param trunkState         树干原木方块状态
     * @param leavesState        树冠树叶方块状态
     * @param minTrunkHeight     最小树干高度
     * @param maxTrunkHeight     最大树干高度
     * @param foliageRadius      树冠半径
     * @param foliageHeight      树冠层数
     * @param trunkWidth         树干宽度（限制在 1~2）
     * @param branchCount        分支数量（0 无分支）
     * @param branchMinLength    分支最小长度
     * @param branchMaxLength    分支最大长度
     * @param branchZoneHeight   分支起点所在的顶部区域高度（从树顶向下的方块数）
     * @param rootMinCount       最小根数量
     * @param rootMaxCount       最大根数量
     * @param rootLength         根长度（水平延伸距离）
     * @param glowLichenChance   发光地衣生成概率（0=无）
     * @param glowLichenState    发光地衣方块状态
     */
    public record Config(BlockState trunkState, BlockState leavesState,
                         int minTrunkHeight, int maxTrunkHeight,
                         int foliageRadius, int foliageHeight, int trunkWidth, int branchCount,
                         int branchMinLength, int branchMaxLength, int branchZoneHeight,
                         int rootMinCount, int rootMaxCount, int rootLength,
                         double glowLichenChance, BlockState glowLichenState) implements FeatureConfiguration {
        /**
         * Only the two block states and the two trunk heights are required; every other field
         * falls back to the default shown. The glow lichen state defaults to the state given here,
         * and maybeAddGlowLichen places nothing when that state's block is not a MultifaceBlock.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockState.f_61039_.fieldOf("trunk_state").forGetter(Config::trunkState),
                BlockState.f_61039_.fieldOf("leaves_state").forGetter(Config::leavesState),
                Codec.INT.fieldOf("min_trunk_height").forGetter(Config::minTrunkHeight),
                Codec.INT.fieldOf("max_trunk_height").forGetter(Config::maxTrunkHeight),
                Codec.INT.optionalFieldOf("foliage_radius", 3).forGetter(Config::foliageRadius),
                Codec.INT.optionalFieldOf("foliage_height", 4).forGetter(Config::foliageHeight),
                Codec.INT.optionalFieldOf("trunk_width", 1).forGetter(Config::trunkWidth),
                Codec.INT.optionalFieldOf("branch_count", 0).forGetter(Config::branchCount),
                Codec.INT.optionalFieldOf("branch_min_length", 3).forGetter(Config::branchMinLength),
                Codec.INT.optionalFieldOf("branch_max_length", 5).forGetter(Config::branchMaxLength),
                Codec.INT.optionalFieldOf("branch_zone_height", 6).forGetter(Config::branchZoneHeight),
                Codec.INT.optionalFieldOf("root_min_count", 0).forGetter(Config::rootMinCount),
                Codec.INT.optionalFieldOf("root_max_count", 0).forGetter(Config::rootMaxCount),
                Codec.INT.optionalFieldOf("root_length", 3).forGetter(Config::rootLength),
                Codec.DOUBLE.optionalFieldOf("glow_lichen_chance", 0.0).forGetter(Config::glowLichenChance),
                BlockState.f_61039_.optionalFieldOf("glow_lichen_state", Blocks.f_50016_.m_49966_()).forGetter(Config::glowLichenState)
        ).apply(instance, Config::new));
    }

    public ForcedTreeFeature(Codec<Config> codec) {
        super(codec);
    }

    /**
     * Feature entry point. The order matters: the trunk must exist before the canopy skips it,
     * before branches start on it and before the hollow looks for a log. Decoration must come
     * last.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        Config config = context.m_159778_();
        BlockPos pos = context.m_159777_();

        // 若结构树苗逻辑处理了此位置，直接返回其结果
        Boolean grown = StructureSaplingTrees.tryGrow(level, pos, random);
        // A null result means the structure-sapling logic did not take this position. Any non-null
        // value, true or false, ends generation here.
        if (grown != null) return grown;

        int minTrunkHeight = Math.min(config.minTrunkHeight(), config.maxTrunkHeight());
        int maxTrunkHeight = Math.max(config.minTrunkHeight(), config.maxTrunkHeight());
        // Min and max are swapped if given backwards, and the height is drawn inclusively. With
        // min 5 and max 8 the result is 5 + nextInt(4), so 5 to 8.
        int trunkHeight = minTrunkHeight >= maxTrunkHeight
                ? minTrunkHeight
                : minTrunkHeight + random.m_188503_(maxTrunkHeight - minTrunkHeight + 1);
        // Widths above 2 become 2 and widths below 1 become 1. A width of 2 makes a 2×2 trunk
        // growing toward +X and +Z from the origin.
        int trunkWidth = Math.max(1, Math.min(2, config.trunkWidth()));

        // 高于 6 格的树不在封闭空间中生成
        if (trunkHeight > 6 && TreePlacementRules.isEnclosed(level, pos)) {
            return false;
        }

        // Packed positions of this tree's logs and leaves. They are used later for crown shyness,
        // vine connection, side growth and fruit.
        LongOpenHashSet trunkPositions = new LongOpenHashSet();
        LongOpenHashSet leafPositions = new LongOpenHashSet();

        // 树干：最底部 skirtSteps 层原木带 SKIRT 属性
        int skirtSteps = skirtSteps(config, random);
        // Every trunk log is recorded in trunkPositions even if setForced skipped it, and each log
        // gets its own glow lichen roll.
        for (int i = 0; i < trunkHeight; i++) {
            int y = pos.m_123342_() + i;
            // Only the lowest skirtSteps layers carry SKIRT, so with 2 skirt steps, offsets 0 and
            // 1 do and offset 2 and up do not.
            BlockState logState = i < skirtSteps
                    ? config.trunkState().m_61124_(OvergrownLogBlock.SKIRT, true)
                    : config.trunkState();
            for (int dx = 0; dx < trunkWidth; dx++)
                for (int dz = 0; dz < trunkWidth; dz++) {
                    BlockPos logPos = new BlockPos(pos.m_123341_() + dx, y, pos.m_123343_() + dz);
                    setForced(level, logPos, logState);
                    trunkPositions.add(logPos.m_121878_());
                    maybeAddGlowLichen(level, random, logPos, config);
                }
        }

        // 树冠
        BlockPos crownCenter = pos.m_6630_(trunkHeight);
        // The crown centre is one block above the top log, because logs span offsets 0 to
        // trunkHeight-1. The lower canopy layers therefore surround the top logs, and placeCanopy
        // leaves those logs alone.
        placeCanopy(level, random, crownCenter, trunkWidth, config, leafPositions);

        // Roots use only the trunk base and ground, not the log or leaf sets.
        placeRoots(level, random, pos, trunkWidth, config);

        // A negative branch count counts as zero. Mid tufts are only tried when branches are on
        // and the trunk block has a joint block.
        int branchCount = Math.max(0, config.branchCount());
        if (branchCount > 0) {
            placeBranches(level, random, pos, trunkHeight, trunkWidth,
                    branchCount, config, trunkPositions, leafPositions);
            // 树干有对应的关节方块时，在树干中段加侧向小叶簇
            if (jointStateFor(config.trunkState()) != null) {
                placeMidTufts(level, random, pos, trunkHeight, trunkWidth, config, leafPositions);
            }
        }

        // Runs after branches, so the chosen log must still be a vertical trunk log in the world
        // at that point.
        maybeHollow(level, random, pos, trunkHeight, trunkWidth, config);

        // Decoration runs after all placement so it sees the final trunk and leaf sets.
        // Vines write through the server level, so a generation region (not a ServerLevel) gets none.
        if (level instanceof ServerLevel server) TreeVineConnector.tryConnect(server, random, pos, trunkPositions);
        TreeSideGrowth.decorate(level, random, trunkPositions, leafPositions, false);

        // 在树叶位置尝试悬挂未发育的果实
        double fruitChance = OvergrownVegetationConfig.COMMON.undevelopedFruitChance.get();
        // The fruit chance comes from the common config, not from Config. A chance of 0 skips the
        // loop over leaves.
        if (fruitChance > 0.0) {
            BlockPos.MutableBlockPos fruitPos = new BlockPos.MutableBlockPos();
            // One mutable position is reused to unpack each leaf. Each attempt gets an immutable
            // copy, so tryHang never holds the changing cursor.
            for (long packed : leafPositions) {
                fruitPos.m_122178_(BlockPos.m_121983_(packed), BlockPos.m_122008_(packed), BlockPos.m_122015_(packed));
                UndevelopedFruitPlacement.tryHang(level, random, fruitPos.m_7949_(), fruitChance);
            }
        }
        // Returns true once the origin passed the checks above, even if setForced skipped some or
        // all blocks.
        return true;
    }

    /**
     * 从树干顶部区域斜向上生长的分支。
     * 每一步水平移动一格并上升一格，长度随机；
     * 分支末端上方放置一个小树冠。
     */
    private static void placeBranches(WorldGenLevel level, RandomSource random, BlockPos trunkBase,
                                      int trunkHeight, int trunkWidth,
                                      int branchCount, Config config,
                                      LongOpenHashSet trunkPositions, LongOpenHashSet leafPositions) {
        // Both lengths are ordered and clamped to at least 1. The zone is clamped to 1 up to
        // trunkHeight, so a branch never starts below the trunk base.
        int minLength = Math.max(1, Math.min(config.branchMinLength(), config.branchMaxLength()));
        int maxLength = Math.max(minLength, Math.max(config.branchMinLength(), config.branchMaxLength()));
        int zoneHeight = Math.max(1, Math.min(config.branchZoneHeight(), trunkHeight));

        // 收集所有放置的关节，最后统一重新连接
        List<BlockPos> allJoints = new ArrayList<>();
        for (int i = 0; i < branchCount; i++) {
            // The start is a log in the top zone. For trunkHeight 12 and zone 6, nextInt(6) gives
            // offsets 11 down to 6 above the base.
            int baseY = trunkBase.m_123342_() + trunkHeight - 1 - random.m_188503_(zoneHeight);
            int startX = trunkBase.m_123341_() + (trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0);
            int startZ = trunkBase.m_123343_() + (trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0);

            // Any of the eight horizontal directions, diagonals included. A diagonal branch moves
            // one block on both X and Z per step.
            int[] dir = BRANCH_DIRECTIONS[random.m_188503_(BRANCH_DIRECTIONS.length)];
            // The path has length+1 points: the trunk start plus one point per step. Each step
            // moves up one block and over one block, so a length-4 branch ends 4 blocks higher.
            int length = minLength + random.m_188503_(maxLength - minLength + 1);

            // 分支路径：起点在树干上，之后每步斜向上一格
            int cx = startX;
            int cy = baseY;
            int cz = startZ;
            List<BlockPos> path = new ArrayList<>(length + 1);
            path.add(new BlockPos(cx, cy, cz));
            for (int step = 0; step < length; step++) {
                cx += dir[0];
                cy += 1;
                cz += dir[1];
                path.add(new BlockPos(cx, cy, cz));
            }

            // 只有存在关节方块的树干才启用渐细和填充
            BlockState jointState = jointStateFor(config.trunkState());
            var common = OvergrownVegetationConfig.COMMON;
            // Taper and fill are turned on only when the trunk has a joint block and the matching
            // config toggle is set. The predicates read the world live, so blocks placed by
            // earlier branches affect later plans.
            BranchJoints.Plan plan = BranchJoints.plan(path,
                    jointState != null && common.branchJointTaper.get(),
                    jointState != null && common.branchJointFill.get(),
                    pos -> isFreeForJoint(level.m_8055_(pos), config),
                    pos -> BranchJointBlock.connectsTo(level.m_8055_(pos)));
            // Joints from every branch are gathered so they can all be reconnected in one pass at
            // the end. Connecting while placing would miss neighbours that later branches add.
            allJoints.addAll(BranchJoints.place(level, plan, config.trunkState(), jointState,
                    (pos, state) -> setForced(level, pos, state)));
            // Planned log positions are recorded even if setForced skipped them. The small crown
            // at the tip uses trunk width 1, so its radius is the plain foliage radius.
            for (BlockPos logPos : plan.logs()) trunkPositions.add(logPos.m_121878_());

            // 分支末端上方一格放置小树冠
            placeCanopy(level, random, new BlockPos(cx, cy + 1, cz), 1, config, leafPositions);
        }

        // 重新连接关节，并把不再是树干原木的位置从集合中移除
        BranchJoints.reconnect(level, allJoints);
        // After reconnection, a joint position whose block is not the trunk block is removed from
        // trunkPositions, so decoration treats it as non-trunk.
        for (BlockPos pos : allJoints) {
            if (!level.m_8055_(pos).m_60713_(config.trunkState().m_60734_())) {
                trunkPositions.remove(pos.m_121878_());
            }
        }
    }

    /**
     * 在树干 40%~60% 高度之间，向不同侧面伸出最多 {@link #MID_TUFTS} 个小枝叶簇；
     * 已用的层之间至少相隔 2 层。
     */
    private static void placeMidTufts(WorldGenLevel level, RandomSource random, BlockPos trunkBase,
                                      int trunkHeight, int trunkWidth, Config config,
                                      LongOpenHashSet leafPositions) {
        // For trunkHeight 10 this gives lo 4 and hi 6, so layers 4, 5 and 6. Heights of 3 or less
        // give lo below 2 and return at once; height 4 gives the single layer 2.
        int lo = (int) Math.round(trunkHeight * MID_TUFT_LOW);
        int hi = (int) Math.round(trunkHeight * MID_TUFT_HIGH);
        if (lo < 2 || hi < lo) return; // 树干太短

        // 层与侧面都随机排序
        List<Integer> layers = new ArrayList<>();
        for (int y = lo; y <= hi; y++) layers.add(y);
        // Shuffling layers and sides makes both the tuft heights and their faces random. Each side
        // is used at most once.
        shuffle(layers, random);
        List<Direction> sides = new ArrayList<>(List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
        shuffle(sides, random);

        List<Integer> usedLayers = new ArrayList<>();
        List<Direction> usedSides = new ArrayList<>();
        // 本树叶簇放置的树叶，间隙检测时忽略它们
        LongOpenHashSet tuftLeaves = new LongOpenHashSet();
        for (int y : layers) {
            if (usedLayers.size() >= MID_TUFTS) break;
            // Chosen layers must differ by at least 2, so among layers 4, 5 and 6 only 4 and 6 can
            // both hold tufts.
            if (usedLayers.stream().anyMatch(other -> Math.abs(other - y) < 2)) continue;
            for (Direction side : sides) {
                if (usedSides.contains(side)) continue;
                // 枝长 1 或 2 格，失败时尝试另一种长度
                int length = 1 + random.m_188503_(2);
                // The fallback is the other length: 1 falls back to 2 and 2 falls back to 1, so
                // both lengths are tried before moving to the next side.
                int fallback = 3 - length;
                // The tree's leaf set is passed in the slot named trunkPositions, and tuftLeaves
                // is passed as leafPositions. So freeness checks test against the tree's leaves,
                // and the clearance scan ignores only blocks from earlier tufts.
                if (tryMidTuft(level, random, trunkBase, trunkWidth, y, side, length,
                        config, leafPositions, tuftLeaves)
                        || tryMidTuft(level, random, trunkBase, trunkWidth, y, side, fallback,
                                config, leafPositions, tuftLeaves)) {
                    usedLayers.add(y);
                    usedSides.add(side);
                    break;
                }
            }
        }
    }

    /** 用长度为 {@code length} 的枝尝试放置一个叶簇；
     *  空间不足或附近已有其他树叶时返回 {@code false}。 */
    private static boolean tryMidTuft(WorldGenLevel level, RandomSource random, BlockPos trunkBase,
                                      int trunkWidth, int y, Direction side, int length, Config config,
                                      LongOpenHashSet trunkPositions, LongOpenHashSet leafPositions) {
        // The start is on the trunk face toward side. For a width-2 trunk facing EAST, x is base+1
        // and z is base+0 or base+1 at random.
        int along = trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0;
        int x = trunkBase.m_123341_() + (side == Direction.EAST ? trunkWidth - 1
                : side == Direction.WEST ? 0 : along);
        int z = trunkBase.m_123343_() + (side == Direction.SOUTH ? trunkWidth - 1
                : side == Direction.NORTH ? 0 : along);

        // 起点必须是树干原木
        BlockPos root = new BlockPos(x, trunkBase.m_123342_() + y, z);
        // The start must be a trunk log. A log skipped by setForced, or one already changed, makes
        // this attempt fail.
        if (!level.m_8055_(root).m_60713_(config.trunkState().m_60734_())) return false;

        List<BlockPos> path = new ArrayList<>(length);
        // The stub occupies blocks 1 to length away from the trunk, and the tuft centre is one
        // block past it. With length 2 the tip is 3 blocks out.
        for (int step = 1; step <= length; step++) path.add(root.m_5484_(side, step));
        BlockPos tip = root.m_5484_(side, length + 1);
        BlockPos above = tip.m_7494_();
        BlockPos below = tip.m_7495_();
        // 枝路径、叶簇中心及其上下都必须空闲
        for (BlockPos pos : path) if (!isFreeForTuft(level, pos, trunkPositions)) return false;
        if (!isFreeForTuft(level, tip, trunkPositions)
                || !isFreeForTuft(level, above, trunkPositions)
                || !isFreeForTuft(level, below, trunkPositions)) return false;
        // 叶簇上方不能有其他树叶（本次放置的叶簇除外）
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // Scans the 3×3 columns over the tip for three layers, 27 blocks in all. Any leaf not
        // placed by earlier tufts of this tree blocks the tuft.
        for (int dy = 1; dy <= MID_TUFT_CLEARANCE; dy++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockState scanned = level.m_8055_(scan.m_122178_(
                            tip.m_123341_() + dx, tip.m_123342_() + dy, tip.m_123343_() + dz));
                    if (!leafPositions.contains(scan.m_121878_())
                            && (scanned.m_60734_() instanceof OvergrownLeavesBlock
                                || scanned.m_204336_(BlockTags.f_13035_)))
                        return false;
                }

        // 放置枝（末端为细枝，除非长度为 1）和叶簇中心
        BlockState stubBase = ModBlocks.OVERGROWN_BRANCH.get().m_49966_();
        // THICK is false only on the last segment of a two-block stub. A one-block stub stays
        // thick.
        for (int step = 0; step < length; step++)
            setForced(level, path.get(step),
                    stubBase.m_61124_(BranchJointBlock.THICK, !(length > 1 && step == length - 1)));
        setForced(level, tip, config.leavesState());
        // 重新连接枝，并让最后一节朝叶簇方向连接
        BranchJoints.reconnect(level, path);
        // Reconnection decides links from neighbours. The last segment then has its direction
        // property toward the tip forced on, if the block has that property, so it visibly meets
        // the leaf.
        BlockPos last = path.get(length - 1);
        BlockState lastState = level.m_8055_(last);
        if (lastState.m_61138_(PipeBlock.f_55154_.get(side)))
            setForced(level, last, lastState.m_61124_(PipeBlock.f_55154_.get(side), true));
        // Because of how the sets were passed in, the tip goes into the tree's leaf set through
        // the trunkPositions slot. The fringe blocks go only into the tuft-local set used for
        // clearance.
        trunkPositions.add(tip.m_121878_());
        leafPositions.add(tip.m_121878_());
        leafPositions.add(above.m_121878_());
        leafPositions.add(below.m_121878_());
        BlockState tuft = ModBlocks.OVERGROWN_LEAVES_TUFT.get().m_49966_();
        setForced(level, above, tuft.m_61124_(SigillariaFringeBlock.FACING, Direction.DOWN));
        setForced(level, below, tuft.m_61124_(SigillariaFringeBlock.FACING, Direction.UP));
        // 叶簇中心的其余水平面挂上叶穗
        for (Direction face : Direction.Plane.HORIZONTAL) {
            // The trunk-facing side gets no fringe. The other three horizontal faces each get one
            // facing back toward the tip, but only where the spot is air or replaceable with no
            // fluid.
            if (face == side.m_122424_()) continue;       // 朝向树干的一面
            BlockPos facePos = tip.m_121945_(face);
            BlockState existing = level.m_8055_(facePos);
            if (existing.m_60795_() || (existing.m_247087_() && existing.m_60819_().m_76178_())) {
                setForced(level, facePos, tuft.m_61124_(SigillariaFringeBlock.FACING, face.m_122424_()));
                leafPositions.add(facePos.m_121878_());
            }
        }
        return true;
    }

    /**
     * A spot is free when it is not in the given set and is air, or replaceable with no fluid;
     * water-logged replaceables do not count.
     */
    private static boolean isFreeForTuft(WorldGenLevel level, BlockPos pos, LongOpenHashSet trunkPositions) {
        BlockState state = level.m_8055_(pos);
        return !trunkPositions.contains(pos.m_121878_())
                && (state.m_60795_() || (state.m_247087_() && state.m_60819_().m_76178_()));
    }

    /** 树干对应的关节方块状态；只有过度生长原木有关节，其他返回 null。 */
    private static BlockState jointStateFor(BlockState trunkState) {
        // Only the overgrown log has a joint block. That null result turns off taper, fill and mid
        // tufts for every other trunk.
        return trunkState.m_60713_(ModBlocks.OVERGROWN_LOG.get())
                ? ModBlocks.OVERGROWN_BRANCH.get().m_49966_()
                : null;
    }

    /** 关节可以放在空气、可替换方块或本树的树叶上。 */
    private static boolean isFreeForJoint(BlockState state, Config config) {
        // Branch joints may overwrite this tree's leaf block, so branches can pass through canopy
        // leaves placed earlier.
        return state.m_60795_() || state.m_247087_()
                || state.m_60713_(config.leavesState().m_60734_());
    }

    /**
     * 从树干基部向随机水平方向放置根，每一步都贴合附近的地面高度。
     * 过度生长原木改为放置板根。
     */
    private static void placeRoots(WorldGenLevel level, RandomSource random, BlockPos trunkBase,
                                    int trunkWidth, Config config) {
        // Overgrown log trunks always get buttresses instead of ordinary roots and never reach the
        // code below.
        if (config.trunkState().m_60713_(ModBlocks.OVERGROWN_LOG.get())) {
            placeButtresses(level, random, trunkBase, trunkWidth, config);
            return;
        }

        BlockState rootState = rootStateFor(config.trunkState());
        // The counts are ordered and floored at 0. If both are 0 (the codec default), roots are
        // skipped.
        int minRoots = Math.max(0, Math.min(config.rootMinCount(), config.rootMaxCount()));
        int maxRoots = Math.max(minRoots, Math.max(config.rootMinCount(), config.rootMaxCount()));
        if (maxRoots <= 0) return;

        // There can be at most 8 roots, one per direction, so a config asking for 10 still gets 8.
        int rootCount = Math.min(BRANCH_DIRECTIONS.length,
                minRoots >= maxRoots ? minRoots : minRoots + random.m_188503_(maxRoots - minRoots + 1));
        if (rootCount <= 0) return;

        int rootLength = Math.max(1, config.rootLength());

        // 打乱 8 个方向，每根取一个不同方向
        List<int[]> dirs = new ArrayList<>(BRANCH_DIRECTIONS.length);
        for (int[] dir : BRANCH_DIRECTIONS) dirs.add(dir);
        // An in-place Fisher-Yates shuffle over the eight directions. Taking the first rootCount
        // entries gives every root a distinct direction.
        for (int i = dirs.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int[] swap = dirs.get(i);
            dirs.set(i, dirs.get(j));
            dirs.set(j, swap);
        }

        for (int r = 0; r < rootCount; r++) {
            int[] dir = dirs.get(r);
            // The start column lies on the trunk face the root points away from.
            int startX = trunkBase.m_123341_() + (dir[0] > 0 ? trunkWidth - 1 : dir[0] < 0 ? 0
                    : (trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0));
            int startZ = trunkBase.m_123343_() + (dir[1] > 0 ? trunkWidth - 1 : dir[1] < 0 ? 0
                    : (trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0));

            // The root walk starts at trunk-base height and follows the terrain. Each step's
            // search is centred on the previous root height, so a root can climb or fall up to 4
            // blocks per step.
            int cx = startX;
            int cy = trunkBase.m_123342_();
            int cz = startZ;
            for (int step = 0; step < rootLength; step++) {
                cx += dir[0];
                cz += dir[1];
                cy = findGroundY(level, cx, cy, cz);
                // The root block is written at the found ground block's own height, so it takes
                // that block's place unless setForced skips it.
                setForced(level, new BlockPos(cx, cy, cz), rootState);
            }
        }
    }

    /**
     * 板根（Cordaites）：最多 4 个，各朝一个水平方向从树干基部伸出，
     * 沿地面逐格延伸，每格最多下降一格；找不到地面时停止。
     */
    private static void placeButtresses(WorldGenLevel level, RandomSource random, BlockPos trunkBase,
                                          int trunkWidth, Config config) {
        // Up to four buttresses, one per shuffled cardinal side. The min/max handling matches
        // placeRoots.
        int minRoots = Math.max(0, Math.min(config.rootMinCount(), config.rootMaxCount()));
        int maxRoots = Math.max(minRoots, Math.max(config.rootMinCount(), config.rootMaxCount()));
        int count = Math.min(4, minRoots >= maxRoots ? minRoots : minRoots + random.m_188503_(maxRoots - minRoots + 1));
        if (count <= 0) return;

        int rootLength = Math.max(1, config.rootLength());
        List<Direction> sides = new ArrayList<>(List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
        shuffle(sides, random);
        BlockState base = ModBlocks.CORDAITES_BUTTRESS.get().m_49966_();

        // Each buttress walks outward from the trunk face toward its facing. For a width-2 trunk
        // facing SOUTH, z starts at base+1 and x is base+0 or base+1.
        for (int n = 0; n < count; n++) {
            Direction facing = sides.get(n);
            // 起点位于树干朝向该方向的一侧
            int along = trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0;
            int perp = facing == Direction.EAST ? trunkWidth - 1
                    : (facing == Direction.WEST ? 0 : along);
            int rootX = trunkBase.m_123341_() + perp;
            int rootZ = trunkBase.m_123343_() + (facing == Direction.SOUTH ? trunkWidth - 1
                    : (facing == Direction.NORTH ? 0 : along));
            // Ground heights are tracked as the supporting block's y. The buttress body sits one
            // above it, at trunk-base height on flat ground.
            int trunkGroundY = trunkBase.m_123342_() - 1;       // 树干下方的地面高度
            int groundY = trunkGroundY;                         // 上一格的地面 Y
            for (int step = 0; step < rootLength; step++) {
                int x = rootX + facing.m_122429_() * (step + 1);
                int z = rootZ + facing.m_122431_() * (step + 1);
                // The walk ends on the first step with no usable ground. A buttress can go down by
                // one block per step but never up.
                int y = nextRootGround(level, x, groundY, z);
                if (y == Integer.MIN_VALUE) break;
                // 第一格必须与树干基部同高
                if (step == 0 && y != trunkGroundY) break;
                // Step 0 is never a drop, since its ground must equal trunkGroundY.
                boolean drops = y < groundY;         // 本格比上一格低一格
                groundY = y;
                // A step lower than the previous one becomes a DROP piece; otherwise the shape
                // comes from its step index. For length 4 on flat ground this gives BIG, MID, MID,
                // TIP.
                CordaitesButtressBlock.Part part = drops ? CordaitesButtressBlock.Part.DROP : buttressPart(step, rootLength);
                BlockPos bodyPos = new BlockPos(x, y + 1, z);
                setForced(level, bodyPos, base.m_61124_(CordaitesButtressBlock.FACING, facing).m_61124_(CordaitesButtressBlock.PART, part));
                // 第一格较高时，在其上方加攀爬部分
                if (step == 0) {
                    // Climb pieces stack above the first body block: BIG gets CLIMB and then
                    // CLIMB_TOP above it, NEAR gets only CLIMB_TOP. Both go only into air or
                    // fluid-free replaceable spots.
                    if (part == CordaitesButtressBlock.Part.BIG) {
                        placeClimb(level, bodyPos.m_7494_(), base.m_61124_(CordaitesButtressBlock.FACING, facing).m_61124_(CordaitesButtressBlock.PART, CordaitesButtressBlock.Part.CLIMB));
                        placeClimb(level, bodyPos.m_6630_(2), base.m_61124_(CordaitesButtressBlock.FACING, facing).m_61124_(CordaitesButtressBlock.PART, CordaitesButtressBlock.Part.CLIMB_TOP));
                    } else if (part == CordaitesButtressBlock.Part.NEAR) {
                        placeClimb(level, bodyPos.m_7494_(), base.m_61124_(CordaitesButtressBlock.FACING, facing).m_61124_(CordaitesButtressBlock.PART, CordaitesButtressBlock.Part.CLIMB_TOP));
                    }
                }
            }
        }
    }

    /** 供测试调用的入口。 */
    public static void placeButtressesForTests(WorldGenLevel level, RandomSource random,
                                                BlockPos trunkBase, int trunkWidth, Config config) {
        placeButtresses(level, random, trunkBase, trunkWidth, config);
    }

    /** 第 {@code step} 格（0=紧贴树干）板根的形状。 */
    static CordaitesButtressBlock.Part buttressPart(int step, int length) {
        // The last step is always TIP, so length 1 gives just TIP. Length 2 gives NEAR then TIP;
        // longer ones give BIG, then MID pieces, then TIP.
        if (step == length - 1) return CordaitesButtressBlock.Part.TIP;
        if (length == 2) return CordaitesButtressBlock.Part.NEAR;
        return step == 0 ? CordaitesButtressBlock.Part.BIG : CordaitesButtressBlock.Part.MID;
    }

    /** 仅在空气或无流体的可替换方块处放置攀爬部分。 */
    private static void placeClimb(WorldGenLevel level, BlockPos pos, BlockState state) {
        // Placement still goes through setForced, so kept blocks and fusion-excluded spots also
        // block the climb piece.
        BlockState existing = level.m_8055_(pos);
        if (existing.m_60795_() || (existing.m_247087_() && existing.m_60819_().m_76178_()))
            setForced(level, pos, state);
    }

    /** 在 ({@code x, z}) 处从高度 {@code y} 找下一格地面：同高或低一格；
     *  找不到时返回 {@link Integer#MIN_VALUE}。 */
    static int nextRootGround(WorldGenLevel level, int x, int y, int z) {
        // First the body spot at y+1 must be free. Then ground at y means level ground; if y is
        // free instead, ground at y-1 means a one-block drop. Any other case returns MIN_VALUE.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y + 1, z);
        if (!isRootFree(level.m_8055_(pos))) return Integer.MIN_VALUE;   // 板根本体位置被占

        pos.m_142448_(y);
        if (isRootGround(level, pos)) return y;                              // 同高的地面

        if (!isRootFree(level.m_8055_(pos))) return Integer.MIN_VALUE;   // 下方被占且不是地面
        pos.m_142448_(y - 1);
        return isRootGround(level, pos) ? y - 1 : Integer.MIN_VALUE;        // 低一格的地面
    }

    /**
     * Free means no fluid, air or replaceable, and not a block the tree placement rules keep.
     */
    private static boolean isRootFree(BlockState state) {
        return state.m_60819_().m_76178_()
                && (state.m_60795_() || state.m_247087_())
                && !TreePlacementRules.treeKeeps(state);
    }

    /** 判断该位置是否是可承载板根的坚实地面（不含树叶及各类树木方块）。 */
    private static boolean isRootGround(WorldGenLevel level, BlockPos pos) {
        // Ground must be a solid, fluid-free block with a sturdy top face. Leaves and the listed
        // plant and trunk blocks never count, so buttresses do not rest on other vegetation.
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && !state.m_247087_()
                && state.m_60819_().m_76178_()
                && state.m_60783_(level, pos, Direction.UP)
                && !state.m_204336_(BlockTags.f_13035_)
                && !(state.m_60734_() instanceof OvergrownLeavesBlock)
                && !(state.m_60734_() instanceof TreeFernTrunkBlock)
                && !(state.m_60734_() instanceof FallenLogBlock)
                && !(state.m_60734_() instanceof MedullosaBlock)
                && !(state.m_60734_() instanceof CordaitesButtressBlock)
                && !(state.m_60734_() instanceof StigmariaBlock);
    }

    /**
     * 树干 → 根方块：过度生长原木使用过度生长木头（保留轴向），
     * 其他树干直接使用树干方块本身。
     */
    private static BlockState rootStateFor(BlockState trunkState) {
        // An overgrown log root uses overgrown wood and copies the trunk's axis when both states
        // have that property. Any other trunk is used as-is for its roots.
        if (trunkState.m_60713_(ModBlocks.OVERGROWN_LOG.get())) {
            BlockState root = ModBlocks.OVERGROWN_WOOD.get().m_49966_();
            if (trunkState.m_61138_(RotatedPillarBlock.f_55923_)
                    && root.m_61138_(RotatedPillarBlock.f_55923_)) {
                root = root.m_61124_(RotatedPillarBlock.f_55923_,
                        trunkState.m_61143_(RotatedPillarBlock.f_55923_));
            }
            return root;
        }
        return trunkState;
    }

    /** 在 startY 上下 4 格内自上而下找第一个地面方块；找不到时返回 startY。 */
    private static int findGroundY(WorldGenLevel level, int x, int startY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int hi = startY + ROOT_GROUND_SEARCH_RANGE;
        int lo = startY - ROOT_GROUND_SEARCH_RANGE;
        // Searching from the top down finds the highest surface within the window. A window with
        // nothing solid leaves the root at the previous height, which may float.
        for (int y = hi; y >= lo; y--) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_()
                    && !state.m_247087_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !(state.m_60734_() instanceof OvergrownLeavesBlock)
                    && !(state.m_60734_() instanceof TreeFernTrunkBlock)) {
                return y;
            }
        }
        return startY;
    }

    /**
     * 从 {@code topLog} 向下逐层放置圆形树冠；顶层（以及层数大于 2 时的底层）半径减一，
     * 边缘一圈随机缺失。
     * <p>开启树冠羞避（crownShynessGap &gt; 0）时，不覆盖其他树的树叶，
     * 核心以外的位置若附近有其他树冠也跳过。
     */
    private static void placeCanopy(WorldGenLevel level, RandomSource random, BlockPos topLog,
                                    int trunkWidth, Config config, LongOpenHashSet leafPositions) {
        // Height is at least 1. The radius grows by one for a width-2 trunk, so radius 3 on a 2×2
        // trunk gives 4.
        int height = Math.max(1, config.foliageHeight());
        int topRadius = Math.max(1, config.foliageRadius()) + (trunkWidth - 1);
        int gap = OvergrownVegetationConfig.COMMON.crownShynessGap.get();
        int shyHeight = OvergrownVegetationConfig.COMMON.crownShynessHeight.get();

        for (int layer = 0; layer < height; layer++) {
            int y = topLog.m_123342_() - layer;
            int r = topRadius;
            // Radii are trimmed: height 1 gives r; height 2 gives r-1 then r; height 4 gives r-1,
            // r, r, r-1. Layer 0 is the highest, and later layers go down.
            if (height > 1 && layer == 0) {
                r = Math.max(1, topRadius - 1);
            } else if (height > 2 && layer == height - 1) {
                r = Math.max(1, topRadius - 1);
            }
            // A column is inside when d2 ≤ (r+0.5)², and is on the rim when it is also above
            // (r-0.5)². For r = 3, those limits are 12.25 and 6.25, so (3,0) at 9 and (2,2) at 8
            // are rim columns with a 1-in-5 chance to be skipped, while (3,2) at 13 is outside.
            double outer = (r + 0.5) * (r + 0.5);
            double inner = (r - 0.5) * (r - 0.5);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d2 = dx * dx + dz * dz;
                    if (d2 > outer) continue;
                    // 边缘一圈随机缺失
                    if (d2 > inner && random.m_188503_(5) == 0) continue;

                    BlockPos leafPos = new BlockPos(topLog.m_123341_() + dx, y, topLog.m_123343_() + dz);
                    // Existing leaves of any kind are overwritten unless crown shyness is on and
                    // they belong to another tree.
                    BlockState existing = level.m_8055_(leafPos);
                    // 不覆盖树干、封印木、树蕨干和分支关节
                    if (existing.m_60713_(config.trunkState().m_60734_())
                            || existing.m_60713_(ModBlocks.SIGILLARIA_LOG.get())
                            || existing.m_60713_(ModBlocks.SIGILLARIA_CONE.get())
                            || existing.m_60734_() instanceof TreeFernTrunkBlock
                            || existing.m_60734_() instanceof BranchJointBlock) {
                        continue;
                    }
                    // 树冠羞避：核心（d2 <= 2）以外的位置才检查附近的其他树冠
                    if (gap > 0
                            && (isOtherTreesLeaf(existing, leafPos, leafPositions)
                            || (d2 > SHY_CORE_SQ && nearOtherCrown(level, leafPos, gap, shyHeight, leafPositions)))) {
                        continue;
                    }

                    // Every placed leaf is recorded at once, so later layers and branch crowns of
                    // the same tree do not count it as another tree's leaf.
                    setForced(level, leafPos, config.leavesState());
                    leafPositions.add(leafPos.m_121878_());
                }
            }
        }
    }

    /**
     * 检查以 {@code leafPos} 为中心、水平 {@code gap}、竖直 {@code height} 范围内
     * 是否有其他树的树叶。
     */
    private static boolean nearOtherCrown(WorldGenLevel level, BlockPos leafPos, int gap, int height, LongOpenHashSet leafPositions) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // The probe box spans ±gap horizontally and ±height vertically. With gap 2 and height 1
        // that is 5·5·3 − 1 = 74 reads per non-core leaf.
        for (int dy = -height; dy <= height; dy++) {
            for (int dx = -gap; dx <= gap; dx++) {
                for (int dz = -gap; dz <= gap; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    probe.m_122178_(leafPos.m_123341_() + dx, leafPos.m_123342_() + dy, leafPos.m_123343_() + dz);
                    if (isOtherTreesLeaf(level.m_8055_(probe), probe, leafPositions)) return true;
                }
            }
        }
        return false;
    }

    /** 是树叶（过度生长树叶或 {@code #minecraft:leaves}）且不属于本树。 */
    private static boolean isOtherTreesLeaf(BlockState state, BlockPos pos, LongOpenHashSet leafPositions) {
        // Ownership is decided only by the leaf set of the tree being built now. Leaves of this
        // tree placed before being recorded would also count as foreign.
        return (state.m_60734_() instanceof OvergrownLeavesBlock || state.m_204336_(BlockTags.f_13035_))
                && !leafPositions.contains(pos.m_121878_());
    }

    /** 树干底部带 SKIRT 的层数，仅适用于竖直且有该属性的原木。 */
    private static int skirtSteps(Config config, RandomSource random) {
        // The skirt applies only when the trunk state has the SKIRT property and its axis is Y.
        if (!config.trunkState().m_61138_(OvergrownLogBlock.SKIRT)
                || config.trunkState().m_61143_(RotatedPillarBlock.f_55923_) != Direction.Axis.Y) {
            return 0;
        }
        CoverTable table = DesignData.cover();
        if (table.skirtHeight() <= 0) return 0;
        // With skirtHeight 2 and skirtTallChance 0.3, the result is 3 layers about 30% of the time
        // and 2 otherwise.
        return table.skirtHeight() + (random.m_188500_() < table.skirtTallChance() ? 1 : 0);
    }

    /** 按概率把树干某一格原木设为 {@link OvergrownLogBlock#HOLLOW} 树洞，
     *  开口朝向一个相邻为空气的随机水平方向。 */
    private static void maybeHollow(WorldGenLevel level, RandomSource random, BlockPos trunkBase,
                                    int trunkHeight, int trunkWidth, Config config) {
        CoverTable table = DesignData.cover();
        // Trunks without the HOLLOW property never hollow. Otherwise one random roll against
        // hollowChance gates the whole step.
        if (!config.trunkState().m_61138_(OvergrownLogBlock.HOLLOW)) return;
        if (random.m_188500_() >= table.hollowChance()) return;

        // The table's steps are 1-based heights turned into 0-based offsets, capped by the trunk.
        // For min 2, max 5 and trunk height 4, offsets 1 to 3 are possible.
        int minStep = table.hollowMinStep() - 1;
        int maxStep = Math.min(table.hollowMaxStep(), trunkHeight) - 1;
        if (maxStep < minStep) return;

        BlockPos logPos = trunkBase.m_7918_(trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0,
                minStep + random.m_188503_(maxStep - minStep + 1),
                trunkWidth > 1 ? random.m_188503_(trunkWidth) : 0);
        BlockState state = level.m_8055_(logPos);
        // The chosen log must still be a vertical trunk log. Otherwise nothing is hollowed and no
        // other log is tried.
        if (!state.m_60713_(config.trunkState().m_60734_())
                || state.m_61143_(RotatedPillarBlock.f_55923_) != Direction.Axis.Y) {
            return;
        }
        List<Direction> sides = new ArrayList<>(List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
        shuffle(sides, random);
        // The opening faces the first shuffled side with air next to it. If all four sides are
        // filled, no hollow is made.
        for (Direction side : sides) {
            if (level.m_8055_(logPos.m_121945_(side)).m_60795_()) {
                // This write skips setForced and uses flag 2 directly; it only changes the HOLLOW
                // value of an existing trunk log.
                level.m_7731_(logPos, state.m_61124_(OvergrownLogBlock.HOLLOW, OvergrownLogBlock.Hollow.of(side)), 2);
                return;
            }
        }
    }

    /** Fisher-Yates 洗牌。 */
    static <T> void shuffle(List<T> list, RandomSource random) {
        // The list's set returns the old value, so each pass swaps index i-1 with a random index
        // in [0, i) in a single statement.
        for (int i = list.size(); i > 1; i--) list.set(i - 1, list.set(random.m_188503_(i), list.get(i - 1)));
    }

    /**
     * 在 {@code pos} 以标志 3 放置 {@code state}；
     * 若原方块需被树木保留，或该位置被结构融合排除，则不放置。
     */
    private static void setForced(WorldGenLevel level, BlockPos pos, BlockState state) {
        // Both checks use the block currently at pos, so a kept block or excluded spot stays as it
        // is and the caller is not told.
        if (TreePlacementRules.treeKeeps(level.m_8055_(pos))) return;
        if (StructureFusion.keepsOut(level, pos)) return;
        level.m_7731_(pos, state, 3);
    }

    /** 随机给树干侧面放发光地衣 */
    private static void maybeAddGlowLichen(WorldGenLevel level, RandomSource random, BlockPos logPos, Config config) {
        // One roll per trunk log. A log gets at most one lichen, on one random horizontal side.
        double chance = config.glowLichenChance();
        BlockState lichenState = config.glowLichenState();
        
        if (chance <= 0) return;
        // A lichen state whose block is not a MultifaceBlock turns the feature off, whatever the
        // chance.
        if (!(lichenState.m_60734_() instanceof MultifaceBlock)) return;
        if (random.m_188500_() >= chance) return;

        // 随机选一个水平方向
        Direction side = Direction.Plane.HORIZONTAL.m_235690_(random);
        // Only plain air counts, so a neighbour holding leaves, a log or replaceable plants gets
        // no lichen.
        BlockPos sidePos = logPos.m_121945_(side);
        
        // 目标位置必须是空气
        BlockState sideState = level.m_8055_(sidePos);
        if (!sideState.m_60795_()) return;

        // 放置发光地衣，面向树干
        setForced(level, sidePos, lichenState.m_61124_(MultifaceBlock.m_153933_(side.m_122424_()), true));
    }
}
