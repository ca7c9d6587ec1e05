package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.AerialRootBlock;
import com.veltera.overgrownvegetation.block.BeardLichenBlock;
import com.veltera.overgrownvegetation.block.SporeSacBlock;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.util.ChunkCachedReader;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Hangs decoration from an already-placed tree: aerial roots, spore sacs and beard
 * lichen, all placed into air below trunk or leaf undersides.
 */
public final class TreeSideGrowth {

    private static final Direction[] SIDES = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    /** Giant trees get a much fuller canopy; everything on them scales with it. */
    private static final int GIANT_SCALE = 4;

    /** Chance that a tree may grow pillar roots that reach the ground. */
    private static final double PILLAR_CHANCE = 0.4;

    /** Longest an air root can drop before it stops trying to root and just hangs. */
    private static final int PILLAR_MAX_DROP = 14;

    /**
     * @param trunk      every trunk block of the tree
     * @param extraSpots additional positions whose undersides may be decorated;
     *                   {@code null} to scan for leaves around the trunk instead
     */
    public static void decorate(final LevelAccessor level, final RandomSource random,
                                final LongCollection trunk, @Nullable final LongCollection extraSpots,
                                final boolean giant) {
        // With no trunk, lowest would stay at Integer.MAX_VALUE and lowest + 3 would overflow
        // below.
        if (trunk.isEmpty()) {
            return;
        }

        // ── structure ──────────────────────────────────────────────────────────────
        // Collect the trunk's columns and its lowest layer.
        final Long2IntOpenHashMap outline = new Long2IntOpenHashMap();
        int lowest = Integer.MAX_VALUE;
        final LongIterator positions = trunk.iterator();
        while (positions.hasNext()) {
            final long pos = positions.nextLong();
            lowest = Math.min(lowest, BlockPos.m_122008_(pos));
            outline.addTo(column(BlockPos.m_121983_(pos), BlockPos.m_122015_(pos)), 1);
        }
        // Columns that hold trunk at the lowest layer and three above it count as the
        // main trunk; their undersides are not decorated.
        final List<long[]> columns = new ArrayList<>();
        for (final Long2IntMap.Entry column : outline.long2IntEntrySet()) {
            // This unpacks column(): x is the high half, and casting to int restores z with its
            // sign. For example, key 0xFFFFFFFF00000005 gives x = -1, z = 5.
            final int cx = (int) (column.getLongKey() >> 32);
            final int cz = (int) column.getLongKey();
            // Only these two layers are tested, so a column with trunk at lowest and lowest + 3
            // but a gap between them still counts.
            if (trunk.contains(BlockPos.m_121882_(cx, lowest, cz))
                    && trunk.contains(BlockPos.m_121882_(cx, lowest + 3, cz))) {
                columns.add(new long[]{cx, cz});
            }
        }
        final LongOpenHashSet trunkColumns = new LongOpenHashSet();
        for (final long[] column : columns) {
            trunkColumns.add(column((int) column[0], (int) column[1]));
        }

        // On a real level, block reads go through a chunk cache; otherwise they use
        // the accessor directly.
        final ChunkCachedReader air = level instanceof net.minecraft.world.level.Level serverLevel
                ? new ChunkCachedReader(serverLevel)
                : null;

        final List<BlockPos> canopy = new ArrayList<>();
        final List<BlockPos> rootSpots = new ArrayList<>();
        final LongIterator branches = trunk.iterator();
        while (branches.hasNext()) {
            final long pos = branches.nextLong();
            // Every block in a main-trunk column is skipped at any height, so only blocks outside
            // those columns reach addUnderside.
            if (trunkColumns.contains(column(BlockPos.m_121983_(pos), BlockPos.m_122015_(pos)))) {
                continue;
            }
            addUnderside(level, air, BlockPos.m_122022_(pos), canopy, rootSpots);
        }
        // Undersides of the extra spots, or of the leaves found around the trunk.
        final List<BlockPos> leafUndersides = new ArrayList<>();
        // Extra spots and leaves go to leafUndersides, so they are dressed after trunk undersides; both
        // still feed the shared rootSpots list.
        if (extraSpots != null) {
            final LongIterator more = extraSpots.iterator();
            while (more.hasNext()) {
                addUnderside(level, air, BlockPos.m_122022_(more.nextLong()), leafUndersides, rootSpots);
            }
        } else {
            scanLeaves(level, air, trunk, leafUndersides, rootSpots);
        }

        final int scale = giant ? GIANT_SCALE : 1;
        // Collections.shuffle needs a java.util.Random; seeding it from the RandomSource keeps the
        // order reproducible for the same seed.
        final Random shuffler = new Random(random.m_188505_());
        Collections.shuffle(rootSpots, shuffler);
        // This gives 1 to 3 roots, or 4 to 12 on giant trees.
        int roots = scale * (1 + random.m_188503_(3));
        int pillarBudget = random.m_188500_() < PILLAR_CHANCE ? scale : 0;
        for (final BlockPos under : rootSpots) {
            if (roots <= 0) {
                break;
            }
            // A third of the roots are single rootlets, the rest bundles.
            final AerialRootBlock.Kind kind = random.m_188503_(3) == 0
                    ? AerialRootBlock.Kind.SINGLE : AerialRootBlock.Kind.BUNDLE;
            // The root starts in the air below the underside and asks for 2 to 6 blocks. A spot
            // that already holds a root returns 0, because its rim is no longer air.
            final int grown = hangRoot(level, under.m_7495_(), 2 + random.m_188503_(5),
                    pillarBudget > 0, kind);
            // Only roots that actually grew spend the budget, so the loop keeps trying further
            // root spots.
            if (grown > 0) {
                roots--;
                // The last grown block sits grown blocks below under. Pillar budget is spent only
                // when a pillar really formed, since canPillar alone does not guarantee one.
                if (level.m_8055_(under.m_6625_(grown)).m_60713_(ModBlocks.AERIAL_ROOT_PILLAR.get())) {
                    pillarBudget--;
                }
            }
        }

        // ── dressing ───────────────────────────────────────────────────────────────
        // Trunk undersides first, then the leaf undersides, each in random order.
        final List<BlockPos> dressed = new ArrayList<>(canopy);
        // The two lists are shuffled separately, so every trunk spot is tried before any leaf
        // spot.
        Collections.shuffle(dressed, new Random(random.m_188505_()));
        final List<BlockPos> leafDressed = new ArrayList<>(leafUndersides);
        Collections.shuffle(leafDressed, new Random(random.m_188505_()));
        dressed.addAll(leafDressed);
        // Lichen count doubles near water.
        int lichen = scale * (2 + random.m_188503_(3))
                * (isWet(level, columns, lowest) ? 2 : 1);
        // 60% of trees get no sacs, 25% one and 15% two, scaled for giants.
        final double sacRoll = random.m_188500_();
        // This gives 0, 1 or 2 sacs; giants get 0, 4 or 8.
        int sacs = (sacRoll < 0.60 ? 0 : sacRoll < 0.85 ? 1 : 2) * scale;
        outer:
        for (final BlockPos under : dressed) {
            final BlockPos spot = under.m_7495_();
            // Spots already filled by roots or earlier dressing are skipped.
            if (!level.m_8055_(spot).m_60795_()) {
                continue;
            }
            // While sacs remain, a spot where the sac cannot survive is left empty rather than
            // given lichen.
            if (sacs > 0) {
                if (placeSac(level, spot, random.m_188499_()
                        ? SporeSacBlock.Stage.SMALL : SporeSacBlock.Stage.LARGE)) {
                    sacs--;
                }
            } else if (lichen > 0) {
                // About 30% of lichen placements ask for the two-block length.
                if (placeLichen(level, spot,
                        random.m_188499_() ? BeardLichenBlock.Kind.FINE : BeardLichenBlock.Kind.TUFT,
                        random.m_188500_() < 0.30)) {
                    lichen--;
                }
            } else {
                break outer;
            }
        }
    }

    private static long column(final int x, final int z) {
        // z is masked so its sign bits don't overwrite x in the high half; for example, column(1,
        // -1) = 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Records a block with air below it in {@code canopy}; if one of its sides is
     *  also air, it is added to {@code rootSpots} as well. */
    private static void addUnderside(final LevelAccessor level, final @Nullable ChunkCachedReader air,
                                     final BlockPos under, final List<BlockPos> canopy,
                                     final List<BlockPos> rootSpots) {
        // under is the decorated block itself; nothing is recorded unless the block below it is
        // air.
        if (!state(level, air, under.m_7495_()).m_60795_()) {
            return;
        }
        canopy.add(under);
        // The four neighbours tested are those of under, not of the air below; under enters rootSpots
        // at most once per call.
        for (final Direction side : SIDES) {
            if (state(level, air, under.m_121945_(side)).m_60795_()) {
                rootSpots.add(under);
                return;
            }
        }
    }

    private static net.minecraft.world.level.block.state.BlockState state(
            final LevelAccessor level, final @Nullable ChunkCachedReader air, final BlockPos pos) {
        return air != null
                ? air.getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                : level.m_8055_(pos);
    }

    /**
     * Finds leaves in the trunk's bounding box, padded by four blocks sideways and
     * upward and starting two blocks above its base, and records their undersides.
     */
    private static void scanLeaves(final LevelAccessor level, final @Nullable ChunkCachedReader air,
                                   final LongCollection trunk, final List<BlockPos> canopy,
                                   final List<BlockPos> rootSpots) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        final LongIterator positions = trunk.iterator();
        while (positions.hasNext()) {
            final long pos = positions.nextLong();
            x0 = Math.min(x0, BlockPos.m_121983_(pos));
            y0 = Math.min(y0, BlockPos.m_122008_(pos));
            z0 = Math.min(z0, BlockPos.m_122015_(pos));
            x1 = Math.max(x1, BlockPos.m_121983_(pos));
            y1 = Math.max(y1, BlockPos.m_122008_(pos));
            z1 = Math.max(z1, BlockPos.m_122015_(pos));
        }
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int x = x0 - 4; x <= x1 + 4; x++) {
            for (int z = z0 - 4; z <= z1 + 4; z++) {
                // Scanning starts two blocks above the base. A single 10-tall trunk column gives 9
                // × 9 columns by 12 layers, which is 972 reads.
                for (int y = y0 + 2; y <= y1 + 4; y++) {
                    if (isLeafLike(state(level, air, probe.m_122178_(x, y, z)))) {
                        // probe is mutable and reused while addUnderside keeps the position in
                        // lists, so an immutable copy is passed.
                        addUnderside(level, air, probe.m_7949_(), canopy, rootSpots);
                    }
                }
            }
        }
    }

    private static boolean isLeafLike(final net.minecraft.world.level.block.state.BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(ModTags.OVERGROWN_LEAVES)
                || state.m_60713_(ModBlocks.SIGILLARIA_LEAVES.get())
                || state.m_60713_(ModBlocks.SIGILLARIA_LEAVES_FRINGE.get());
    }

    /** Whether there is water within six blocks of the first trunk column, near the
     *  trunk's base. */
    private static boolean isWet(final LevelAccessor level, final List<long[]> columns, final int lowest) {
        // With no main-trunk column the tree counts as dry. Otherwise only the first column is
        // tested, in hash map iteration order.
        if (columns.isEmpty()) {
            return false;
        }
        final int cx = (int) columns.get(0)[0];
        final int cz = (int) columns.get(0)[1];
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Only every second block is sampled, giving 7 × 7 columns over 4 layers (196 reads), so
        // water between samples can go unseen.
        for (int dx = -6; dx <= 6; dx += 2) {
            for (int dz = -6; dz <= 6; dz += 2) {
                for (int dy = -2; dy <= 1; dy++) {
                    if (level.m_6425_(probe.m_122178_(cx + dx, lowest + dy, cz + dz))
                            .m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Grows an air root down from {@code rim}, which must be air below a block that is
     * sturdy on its underside. If pillars are allowed and the ground is reached within
     * {@link #PILLAR_MAX_DROP} blocks, the root runs all the way down and ends in a
     * pillar block; otherwise it hangs up to {@code desired} blocks, always leaving one
     * block of air below its tip. Returns blocks grown.
     */
    public static int hangRoot(final LevelAccessor level, final BlockPos rim,
                               final int desired, final boolean canPillar, final AerialRootBlock.Kind kind) {
        final BlockPos support = rim.m_7494_();
        if (!level.m_8055_(rim).m_60795_()
                || !level.m_8055_(support).m_60783_(level, support, Direction.DOWN)) {
            return 0;
        }
        // Measure the air drop below the rim.
        int drop = 0;
        final BlockPos.MutableBlockPos probe = rim.m_122032_();
        // This counts air from rim downward and stops at the first non-air block or after 15
        // blocks. Since rim is air, drop is 1 to 15.
        while (drop <= PILLAR_MAX_DROP && level.m_8055_(probe).m_60795_()) {
            drop++;
            probe.m_122173_(Direction.DOWN);
        }
        // A drop of 15 means no floor was found in range. A pillar also needs the floor to be
        // sturdy on its top face.
        final boolean rooted = canPillar && drop <= PILLAR_MAX_DROP
                && level.m_8055_(probe).m_60783_(level, probe, Direction.UP);
        // A hanging root stops one short of the floor: drop 4 with desired 6 gives 3 blocks. A
        // one-block drop grows nothing.
        final int len = rooted ? drop : Math.min(desired, drop - 1);
        if (len <= 0) {
            return 0;
        }
        final net.minecraft.world.level.block.state.BlockState hang = ModBlocks.AERIAL_ROOT.get()
                .m_49966_().m_61124_(AerialRootBlock.KIND, kind);
        for (int i = 0; i < len; i++) {
            final BlockPos pos = rim.m_6625_(i);
            // Flag 2 sends the change to clients without neighbour updates. A rooted root ends in
            // a pillar; a hanging one marks its last block as the tip.
            if (rooted && i == len - 1) {
                level.m_7731_(pos, ModBlocks.AERIAL_ROOT_PILLAR.get().m_49966_()
                        .m_61124_(AerialRootBlock.KIND, kind), 2);
            } else {
                level.m_7731_(pos, hang.m_61124_(AerialRootBlock.TIP, !rooted && i == len - 1),
                        2);
            }
        }
        return len;
    }

    /** Places beard lichen at {@code under} if it can survive there. When {@code tall}
     *  is set and the block below is air, it grows two blocks long. */
    public static boolean placeLichen(final LevelAccessor level, final BlockPos under,
                                         final BeardLichenBlock.Kind kind, final boolean tall) {
        final net.minecraft.world.level.block.state.BlockState lower = ModBlocks.BEARD_LICHEN.get()
                .m_49966_().m_61124_(BeardLichenBlock.KIND, kind);
        if (!lower.m_60710_(level, under)) {
            return false;
        }
        // The second block is added only over air, and its own survival is not tested.
        final boolean stalk = tall && level.m_8055_(under.m_7495_()).m_60795_();
        level.m_7731_(under, lower.m_61124_(BeardLichenBlock.PART,
                stalk ? BeardLichenBlock.Part.TOP : BeardLichenBlock.Part.SHORT), 2);
        if (stalk) {
            level.m_7731_(under.m_7495_(), lower.m_61124_(BeardLichenBlock.PART,
                    BeardLichenBlock.Part.TIP), 2);
        }
        return true;
    }

    /** Places a hanging spore sac at {@code under} if it can survive there. */
    public static boolean placeSac(final LevelAccessor level, final BlockPos under,
                                      final SporeSacBlock.Stage stage) {
        final net.minecraft.world.level.block.state.BlockState state = ModBlocks.HANGING_SPORE_SAC.get()
                .m_49966_().m_61124_(SporeSacBlock.STAGE, stage);
        if (!state.m_60710_(level, under)) {
            return false;
        }
        level.m_7731_(under, state, 2);
        return true;
    }

    public static boolean isTrunk(final net.minecraft.world.level.block.state.BlockState state) {
        return state.m_60713_(ModBlocks.OVERGROWN_LOG.get())
                || state.m_60713_(ModBlocks.SIGILLARIA_LOG.get())
                || state.m_60713_(ModBlocks.GIANT_OVERGROWN_LOG.get())
                || state.m_60713_(ModBlocks.ROOT_ARCH_LOG.get());
    }

    private TreeSideGrowth() {}
}
