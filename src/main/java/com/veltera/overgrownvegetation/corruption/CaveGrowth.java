package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Corrupted growth in caves and under overhangs: picks the cave life mode for a block
 * and builds ceiling arches and hanging root tips.
 */
public final class CaveGrowth {

    /** Salt for the blended variant lookup. */
    private static final int SALT_VARIANT = 6;

    /** How far below and above the start height a ceiling is searched for. */
    private static final int ARCH_CEILING_SEARCH = 4;

    /** How far below the surface {@code isCave} hunts the real roof. */
    private static final int ROOF_SCAN_LIMIT = 48;

    /** Cave life mode. */
    public enum Mode {
        NONE,
        JUNGLE,
        SWAMP
    }

    /** Build style of a ceiling arch. */
    public enum ArchStyle {
        ROOT,
        VINE
    }

    private CaveGrowth() {
    }

    /**
     * The life for a cave block, or {@link Mode#NONE} if none belongs here. Picks by
     * biome: a swamp-leaning blend wins swamp life, anything else jungle life.
     */
    public static Mode modeAt(ServerLevel level, BlockPos pos, BlockState state) {
        if (!OvergrownVegetationConfig.COMMON.caveGrowth.get()) {
            return Mode.NONE;
        }
        if (!isUnderground(level, pos, state)) {
            return Mode.NONE;
        }
        return OvergrowthRegionMap.blendedVariantAt(level, pos.m_123341_(), pos.m_123343_(), SALT_VARIANT).isSwamp()
                ? Mode.SWAMP
                : Mode.JUNGLE;
    }

    /**
     * Combines the roof tag with {@link #isCave}: a block tagged as not a cave roof never
     * counts as underground.
     */
    public static boolean isUnderground(ServerLevel level, BlockPos pos, BlockState state) {
        if (state != null && state.m_204336_(ModTags.NOT_CAVE_ROOF)) {
            return false;
        }
        return isCave(level, pos, OvergrownVegetationConfig.COMMON.caveDepthMargin.get());
    }

    /**
     * A block counts as underground when it lies more than {@code marginBlocks} below both
     * the surface heightmap and the real roof of its column.
     */
    public static boolean isCave(LevelReader level, BlockPos pos, int marginBlocks) {
        return isCave(level, pos, marginBlocks, ROOF_SCAN_LIMIT);
    }

    /**
     * {@link #isCave(LevelReader, BlockPos, int)} with an explicit roof scan reach: the roof
     * is only searched within {@code scanLimit} blocks below the surface.
     */
    public static boolean isCave(LevelReader level, BlockPos pos, int marginBlocks, int scanLimit) {
        // An unloaded column never counts as a cave, so growth stops at the chunk edge.
        if (!ChunkEdgeGuard.hasChunkAt(level, pos)) {
            return false;
        }
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // The block must sit more than the margin under the heightmap top: with surface 70 and
        // margin 5, y 64 passes but y 65 does not.
        if (pos.m_123342_() >= surface - marginBlocks) {
            return false;
        }
        int roof = realRoofY(level, pos, surface, scanLimit);
        // A column with no qualifying roof in range is not a cave, however deep the block is.
        return roof != Integer.MIN_VALUE && pos.m_123342_() < roof - marginBlocks;
    }

    /**
     * The real roof of a column — the {@code y} with solid terrain at {@code y - 1},
     * {@link Integer#MIN_VALUE} when nothing within {@code scanLimit} blocks below the
     * surface qualifies.
     */
    private static int realRoofY(LevelReader level, BlockPos pos, int scanTop, int scanLimit) {
        // The scan never goes below the block itself or more than scanLimit under the surface, and
        // the bottom row is exclusive: surface 80 and limit 48 scan y 79 down to 33.
        int bottom = Math.max(pos.m_123342_(), scanTop - scanLimit);
        // Only a ServerLevel with the chunk at hand gets the section walk; any other reader falls
        // back to the block-by-block loop below, and both give the same answer.
        LevelChunk chunk = level instanceof ServerLevel server
                ? server.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) : null;
        if (chunk != null) {
            return realRoofYBySection(chunk, pos.m_123341_(), pos.m_123343_(), scanTop, bottom);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = scanTop - 1; y > bottom; y--) {
            cursor.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            if (isRealRoof(level.m_8055_(cursor))) {
                // The roof is the cell just above the first qualifying block found going down.
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    // Walks the column section by section, skipping whole sections that are empty or
    // cannot hold a roof block.
    private static int realRoofYBySection(LevelChunk chunk, int x, int z, int scanTop, int bottom) {
        int lx = x & 15;
        int lz = z & 15;
        // No loop increment: every branch below moves y itself.
        for (int y = scanTop - 1; y > bottom; ) {
            int section = chunk.m_151564_(y);
            // Heights outside the chunk's sections are stepped over one block at a time.
            if (section < 0 || section >= chunk.m_151559_()) {
                y--;
                continue;
            }
            LevelChunkSection data = chunk.m_183278_(section);
            int sectionBottom = SectionPos.m_123223_(chunk.m_151568_(section));
            if (data.m_188008_() || !data.m_63002_(CaveGrowth::isRealRoof)) {
                // Jumping to one under the section bottom gives the same result as checking each
                // cell, since no cell in the section can qualify.
                y = sectionBottom - 1;
                continue;
            }
            // Stops at the section bottom or the scan bottom, whichever comes first; the outer
            // loop then picks up the next section.
            for (; y >= sectionBottom && y > bottom; y--) {
                // y & 15 gives the local row also for negative heights.
                if (isRealRoof(data.m_62982_(lx, y & 15, lz))) {
                    return y + 1;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean isRealRoof(BlockState state) {
        return !state.m_60795_()
                && !state.m_204336_(ModTags.NOT_CAVE_ROOF)
                && state.m_280555_();
    }

    /**
     * Rolls the cave structure chance and, for a ceiling block with open space below,
     * tries to build a ceiling arch.
     */
    public static void tryStructure(ServerLevel level, BlockPos pos, BlockState state, RandomSource random, Mode mode) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        double gate = config.caveStructureChance.get();
        // A chance of zero or less turns structures off without using a random roll.
        if (gate <= 0.0 || random.m_188500_() >= gate) {
            return;
        }
        // Blocks that only carry hanging growth get no structures.
        if (state.m_204336_(ModTags.GROWTH_HANGING_ONLY)) {
            return;
        }
        // Only a ceiling (open space below) can carry an arch.
        boolean ceiling = isAirLike(level, pos.m_7495_());
        boolean swamp = mode == Mode.SWAMP;
        // Jungle arches only when caveRootArchInJungle allows them.
        int weight = (ceiling && (swamp || config.caveRootArchInJungle.get()))
                ? Math.max(0, config.caveArchWeight.get()) : 0;
        if (weight <= 0) {
            return;
        }
        buildCeilingArch(level, pos, random, mode);
    }

    /**
     * A ceiling structure at {@code center}: with a 30% chance a hanging root tip,
     * otherwise a root arch.
     */
    public static boolean buildCeilingArch(ServerLevel level, BlockPos center, RandomSource random, Mode mode) {
        if (random.m_188500_() < 0.3) {
            return buildHangingRootTip(level, center, random, mode);
        }
        return buildCeilingArch(level, center, random, mode, ArchStyle.ROOT);
    }

    /**
     * A ceiling arch in the given style, spanning from {@code center} to a ceiling point
     * in a random horizontal direction. Vine arches use oriented wood and may carry leaves.
     */
    public static boolean buildCeilingArch(ServerLevel level, BlockPos center, RandomSource random, Mode mode,
            ArchStyle requestedStyle) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        ArchStyle style = requestedStyle;
        boolean vine = style == ArchStyle.VINE;
        // At least 2, because arches with fewer than 2 steps are refused. maxSpan is raised to
        // minSpan so the random bound is at least 1.
        int minSpan = Math.max(2, config.caveArchMinSpan.get());
        int maxSpan = Math.max(minSpan, config.caveArchMaxSpan.get());
        int span = minSpan + random.m_188503_(maxSpan - minSpan + 1);
        double angle = random.m_188500_() * Math.PI * 2.0;
        double dirX = Math.cos(angle);
        double dirZ = Math.sin(angle);

        int minThick = Math.max(0, config.caveArchMinThickness.get());
        int maxThick = Math.max(minThick, config.caveArchMaxThickness.get());
        // How far the middle of the arch sags below the straight line.
        double dip = span * Math.max(0.0,
                (vine ? config.caveVineArchDip : config.caveArchDip).get());
        // Leaf radius around vine arches; root arches get none.
        int foliageRadius = vine ? Math.max(0, config.caveVineArchLeafRadius.get()) : 0;

        int startX = center.m_123341_();
        int startY = center.m_123342_();
        int startZ = center.m_123343_();

        // Rounding can shorten the run: span 2 at 45 degrees gives 1 block in each axis, 1 step,
        // and the arch is refused.
        int endX = startX + (int) Math.round(dirX * span);
        int endZ = startZ + (int) Math.round(dirZ * span);
        int horizontalX = endX - startX;
        int horizontalZ = endZ - startZ;
        int steps = Math.max(Math.abs(horizontalX), Math.abs(horizontalZ));
        if (steps < 2) {
            // too short to form an arch
            return false;
        }

        // The far anchor sits on the ceiling near the start height.
        int ceilY = findCeilingY(level, endX, endZ, startY);
        if (ceilY == Integer.MIN_VALUE) {
            return false;
        }

        // The path must be open at sample points, and under the middle there must be room
        // for the thickest part plus foliage.
        for (double t : new double[]{0.15, 0.3, 0.5, 0.7, 0.85}) {
            int x = startX + (int) Math.round(horizontalX * t);
            int z = startZ + (int) Math.round(horizontalZ * t);
            int y = archY(t, startY, ceilY, dip);
            if (!isAirLike(level, new BlockPos(x, y, z))) {
                return false;
            }
        }
        int midX = startX + (int) Math.round(horizontalX * 0.5);
        int midZ = startZ + (int) Math.round(horizontalZ * 0.5);
        // Example: middle height 60, maxThick 2, foliage 1 means y 56 under the middle must be
        // air-like.
        if (!isAirLike(level, new BlockPos(midX, archY(0.5, startY, ceilY, dip) - maxThick - foliageRadius - 1, midZ))) {
            return false;
        }

        // Vine wood is laid along whichever horizontal axis the arch covers more; a tie goes to X.
        Direction.Axis dominant = Math.abs(horizontalX) >= Math.abs(horizontalZ)
                ? Direction.Axis.X
                : Direction.Axis.Z;
        BlockState roots = vine
                ? ModBlocks.OVERGROWN_WOOD.get().m_49966_().m_61124_(RotatedPillarBlock.f_55923_, dominant)
                : ModBlocks.ROOT_ARCH_LOG.get().m_49966_();

        List<BlockPos> shell = new ArrayList<>();
        int stepX = startX;
        int stepZ = startZ;
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            int x = startX + (int) Math.round(horizontalX * t);
            int z = startZ + (int) Math.round(horizontalZ * t);
            int y = archY(t, startY, ceilY, dip);
            // Thickest (maxThick) at both ends, thinnest (minThick) in the middle: min 0 and max 2
            // give radius 2 at the ends and 0 at t = 0.5.
            int radius = (int) Math.round(maxThick + (minThick - maxThick) * Math.sin(Math.PI * t));
            // A one-block-thick arch stepping diagonally gets its corner filled so the
            // blocks stay connected.
            if (radius == 0 && s > 0 && x != stepX && z != stepZ) {
                blob(level, x, y, stepZ, 0, roots, shell);
            }
            blob(level, x, y, z, radius, roots, shell);
            stepX = x;
            stepZ = z;
        }
        // If nothing could be placed, the anchors are left untouched and no decoration runs.
        if (shell.isEmpty()) {
            return false;
        }

        if (foliageRadius > 0) {
            BlockState leaves = ModBlocks.OVERGROWN_LEAVES.get().m_49966_();
            double leafChance = config.caveVineArchLeafChance.get();
            for (int s = 0; s <= steps; s++) {
                double t = s / (double) steps;
                int x = startX + (int) Math.round(horizontalX * t);
                int z = startZ + (int) Math.round(horizontalZ * t);
                int radius = (int) Math.round(maxThick + (minThick - maxThick) * Math.sin(Math.PI * t));
                // Leaves only fill air-like cells, so they never overwrite the wood. They join the
                // shell, so hanging plants can grow under them too.
                blob(level, x, archY(t, startY, ceilY, dip), z, radius + foliageRadius, leaves, shell,
                        random, leafChance);
            }
        }

        // Root both ends in the surrounding rock.
        replaceAnchor(level, center, roots);
        // The far anchor is the ceiling block found above, not the arch's first cell.
        replaceAnchor(level, new BlockPos(endX, ceilY, endZ), roots);
        decorateShell(level, shell, random);
        return true;
    }

    /**
     * A hanging root tip grown down from {@code center}, placed only if its whole path is
     * open.
     */
    public static boolean buildHangingRootTip(ServerLevel level, BlockPos center, RandomSource random, Mode mode) {
        CorruptionRootTip.Shape shape = CorruptionRootTip.rollHanging(random);
        List<CorruptionRootTip.Cell> path = CorruptionRootTip.plan(
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, shape);
        // The whole path is checked before anything is placed, so a blocked tip changes nothing.
        if (!CorruptionRootTip.pathIsOpen(path, pos -> isAirLike(level, pos))) {
            return false;
        }
        BlockState roots = ModBlocks.ROOT_ARCH_LOG.get().m_49966_();
        List<BlockPos> shell = new ArrayList<>();
        // If placing fails, the anchor is not replaced and no decoration runs.
        if (!CorruptionRootTip.place(level, path, roots, new LongOpenHashSet(), shell)) {
            return false;
        }
        replaceAnchor(level, center, roots);
        decorateShell(level, shell, random);
        return true;
    }

    /** Arch height at fraction {@code t}: a line from start to ceiling, one below it, sagged by a sine. */
    private static int archY(double t, int startY, int ceilY, double dip) {
        // Example: t = 0.5, startY 60, ceilY 62, dip 2 gives 61 - 1 - 2 = 58.
        return (int) Math.round(Mth.m_14139_(t, startY, ceilY) - 1.0 - dip * Math.sin(Math.PI * t));
    }

    /**
     * The lowest solid block with air-like space below it within 4 blocks of
     * {@code centerY}, or {@link Integer#MIN_VALUE}.
     */
    private static int findCeilingY(ServerLevel level, int x, int z, int centerY) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scanning upward means the lowest match wins.
        for (int y = centerY - 4; y <= centerY + 4; y++) {
            cursor.m_122178_(x, y, z);
            // The cursor is reused. isSolid reads row y before the cursor is moved to y - 1 for
            // the air check.
            if (isSolid(level, cursor) && isAirLike(level, cursor.m_122178_(x, y - 1, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Replaces a non-air, breakable anchor block with the arch's wood. */
    private static void replaceAnchor(ServerLevel level, BlockPos pos, BlockState roots) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return;
        }
        BlockState existing = level.m_8055_(pos);
        // Negative hardness marks unbreakable blocks, which are kept. Flag 35 is the usual 3 plus
        // the no-drops flag, so the replaced block drops nothing.
        if (!existing.m_60795_() && existing.m_60734_().m_155943_() >= 0.0F) {
            level.m_7731_(pos, roots, 35);
        }
    }

    private static void blob(ServerLevel level, int cx, int cy, int cz, int radius, BlockState state,
            List<BlockPos> placed) {
        blob(level, cx, cy, cz, radius, state, placed, null, 1.0);
    }

    /** Fills air-like cells of a sphere, each kept with {@code chance} when a random is given. */
    private static void blob(ServerLevel level, int cx, int cy, int cz, int radius, BlockState state,
            List<BlockPos> placed, RandomSource random, double chance) {
        // The +0.35 widens the sphere a little. Radius 0 gives one cell; radius 1 gives the centre
        // and its 6 face neighbours; radius 2 reaches offsets like (2,1,0).
        double limit = (radius + 0.35) * (radius + 0.35);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > limit) {
                        continue;
                    }
                    // A random roll is used only when a chance below 1 applies, and only for cells
                    // inside the sphere.
                    if (random != null && chance < 1.0 && random.m_188500_() >= chance) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(cx + dx, cy + dy, cz + dz);
                    // Up to the chunk edge only (isAirLike answers false for unloaded).
                    if (isAirLike(level, pos)) {
                        level.m_7731_(pos, state, 3);
                        placed.add(pos);
                    }
                }
            }
        }
    }

    private static void decorateShell(ServerLevel level, List<BlockPos> placed, RandomSource random) {
        double density = OvergrownVegetationConfig.COMMON.caveStructurePlantChance.get();
        if (density <= 0.0 || !OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            return;
        }
        for (BlockPos pos : placed) {
            // Each placed block gets its own independent roll at the configured density.
            if (random.m_188500_() >= density) {
                continue;
            }
            BlockPos below = pos.m_7495_();
            // Plants hang only into plain air under a loaded block.
            if (!ChunkEdgeGuard.isLoaded(level, below) || !level.m_8055_(below).m_60795_()) {
                continue;
            }
            BlockState plant = CorruptionGrowth.randomHanging(random);
            // The plant is set only where it can survive.
            if (plant.m_60710_(level, below)) {
                level.m_7731_(below, plant, 3);
            }
        }
    }

    /**
     * A cave plant at {@code pos} growing out of the face towards {@code exposed}: hanging growth
     * under a ceiling ({@code DOWN}), wall growth on a wall. Set only where it can survive.
     */
    public static void placePlant(ServerLevel level, BlockPos pos, Direction exposed, RandomSource random) {
        BlockState plant = exposed == Direction.DOWN
                ? CorruptionGrowth.randomHanging(random)
                : CorruptionGrowth.randomSide(random, exposed);
        if (plant.m_60710_(level, pos)) {
            level.m_7731_(pos, plant, 3);
        }
    }

    /** Air, or a replaceable block holding no fluid. */
    private static boolean isAirLike(ServerLevel level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        // && binds tighter than ||: air, or a replaceable block whose fluid state is empty.
        return state.m_60795_() || state.m_247087_() && state.m_60819_().m_76178_();
    }

    /** Solid enough for a root to take hold in. */
    private static boolean isSolid(ServerLevel level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        // Solid, and not a block that placement would replace.
        return state.m_280555_() && !state.m_247087_();
    }

}
