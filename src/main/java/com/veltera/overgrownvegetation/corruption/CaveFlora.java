package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.CaveMyceliumBlock;
import com.veltera.overgrownvegetation.block.CaveSheetBlock;
import com.veltera.overgrownvegetation.block.FoxfireBlock;
import com.veltera.overgrownvegetation.block.LeyRootBlock;
import com.veltera.overgrownvegetation.block.OvergrownGlowVines;
import com.veltera.overgrownvegetation.block.TreeFernTrunkBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Cave props: ceiling nets with tassels and undergrowth, root curtains, ley-root
 * runs, foxfire, cave mycelium, spore pools and prototaxites pillars. Every
 * block read is guarded by {@code ChunkEdgeGuard.isLoaded}, and repeat checks
 * are answered from the chunk's {@code LevelChunkSection}s where possible.
 */
public final class CaveFlora {

    /** Only hang a ceiling net where there is this much headroom below. */
    public static final int BIG_CAVE_HEIGHT = 12;
    /** Ceiling: chance per eligible spot of a single net. */
    static final double CEILING_LIGHT_CHANCE = 0.04;
    /** Net radius range (blocks). */
    static final double NET_RADIUS_MIN = 2.5;
    static final double NET_RADIUS_MAX = 3.5;
    /** Tassels per net. */
    static final int TASSELS_MIN = 1;
    static final int TASSELS_MAX = 3;
    /** Tassel length range (the tip is the last block). */
    static final int TASSEL_LEN_MIN = 2;
    static final int TASSEL_LEN_MAX = 5;
    /** Glow vines scattered around the net. */
    static final int EXTRA_VINES_MIN = 2;
    static final int EXTRA_VINES_MAX = 4;
    static final double EXTRA_VINES_NEAR = 4.0;
    static final double EXTRA_VINES_FAR = 8.0;
    /** Underfoot undergrowth disc radius. */
    static final int UNDER_RADIUS = 6;
    /** Per-cell fill chance of the undergrowth disc. */
    static final double UNDER_SHARE = 0.35;
    /** Horsetail only where water is this close. */
    static final int HORSETAIL_WATER_REACH = 2;

    /** Ley-root glow distances. */
    public static final double LEY_NEAR = 6.0;
    public static final double LEY_FAR = 18.0;
    /** Per-side chances of a ley-root run, by glow tier. */
    static final double LEY_CHANCE_NEAR = 0.12;
    static final double LEY_CHANCE_FAR = 0.035;
    static final double LEY_CHANCE_NONE = 0.01;
    /** Root-run length range (blocks). */
    static final int LEY_RUN_MIN = 2;
    static final int LEY_RUN_MAX = 4;

    /** Foxfire chance per decorated cell. */
    static final double FOXFIRE_CHANCE = 0.02;
    /** At most this many per chunk within the counted span. */
    public static final int FOXFIRE_MAX = 3;
    /** Vertical half-height of the foxfire count. */
    static final int FOXFIRE_SPAN = 8;

    static final double FOXFIRE_WOOD_SHARE = 0.4;

    /** Cave mycelium chance per decorated cell. */
    public static final double MYCELIUM_CHANCE = 0.2;
    /** Chance that each further face of a new mycelium cell is also covered. */
    static final double MYCELIUM_BUNDLE = 0.8;

    /** Root curtains. */
    static final double CURTAIN_CHANCE = 0.04;
    /** A trunk within this many blocks up makes a tree site. */
    public static final int CURTAIN_TREE_REACH = 30;
    /** Horizontal offset of the side columns searched for a trunk. */
    static final int CURTAIN_TREE_SIDE = 2;
    /** Strands per curtain site. */
    static final int CURTAIN_STRANDS_MIN = 5;
    static final int CURTAIN_STRANDS_MAX = 12;
    /** Curtain strand length range. */
    static final int CURTAIN_LEN_MIN = 2;
    static final int CURTAIN_LEN_MAX = 6;
    /** Tree-site curtain radius. */
    static final int CURTAIN_RADIUS_TREE = 2;
    /** Mouth-site curtain radius. */
    static final int CURTAIN_RADIUS_MOUTH = 3;

    /** The mouth skylight band, inclusive. */
    public static final int MOUTH_SKY_MIN = 9;
    public static final int MOUTH_SKY_MAX = 14;

    /** Spore pool chance per decorated floor cell. */
    static final double POOL_CHANCE = 0.03;
    /** Search reach (blocks) for the pit's rim. */
    static final int POOL_REACH = 6;
    /** Rim directions a pit needs out of eight. */
    static final int POOL_RIM_DIRS = 7;
    public static final int POOL_MIN_WIDTH = 3;

    /** Prototaxites pillars. */
    static final double PILLAR_CHANCE = 0.01;
    /** Minimum open clearance a host spot needs. */
    public static final int PILLAR_MIN_SPAN = Math.max(10, 12);
    /** Stem height range (blocks). */
    static final int PILLAR_HEIGHT_MIN = 8;
    static final int PILLAR_HEIGHT_MAX = 15;
    /** Chance of a 2x2 bundle instead of a single stem. */
    static final double PILLAR_WIDE_SHARE = 0.7;
    /** Cap instead of knob odds for a column with room. */
    static final double PILLAR_CAP_SHARE = 0.3;

    private CaveFlora() {}

    // --- orchestration ------------------------------------------------------

    /**
     * The cave-props hook: ceiling props when the cell below is open, floor
     * props when the cell above is open, then ley roots, foxfire and mycelium.
     */
    public static void decorate(ServerLevel level, BlockPos pos, BlockState state, RandomSource rng) {
        // Every roll below draws from rng in a fixed order. Adding, removing or reordering one
        // shifts all later outcomes for the same seed.
        if (isAir(level, pos.m_7495_())) {
            // The roll comes first, so the height scan of up to 64 cells runs only on the 4% that
            // pass.
            if (rng.m_188500_() < CURTAIN_CHANCE && caveHeightBelow(level, pos) >= BIG_CAVE_HEIGHT) {
                placeCeilingLight(level, pos, rng);
            }
            // A separate roll, so one cell can get both a net and a curtain.
            if (rng.m_188500_() < CURTAIN_CHANCE) {
                placeRootCurtain(level, pos, rng);
            }
        }
        if (isAir(level, pos.m_7494_())) {
            if (rng.m_188500_() < PILLAR_CHANCE) {
                placePrototaxites(level, pos, rng);
            }
            if (rng.m_188500_() < POOL_CHANCE) {
                placeSporePool(level, pos);
            }
        }
        // Ley-root runs on the horizontal sides, more likely near a ley line.
        LeyRootBlock.Glow glow = leyGlowAt(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
        // One roll per horizontal side. At 12% each, at least one run is tried about 40% of the
        // time; at 3.5% each, about 13%.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (rng.m_188500_() < leyChance(glow)) {
                placeLeyRoots(level, pos, d, glow, rng);
            }
        }
        // No foxfire close to a ley line.
        if (glow != LeyRootBlock.Glow.NEAR && rng.m_188500_() < FOXFIRE_CHANCE) {
            placeFoxfire(level, pos, rng);
        }
        if (rng.m_188500_() < MYCELIUM_CHANCE) {
            placeMycelium(level, pos, state, rng);
        }
    }

    /** Open cells below {@code pos} before the floor, capped at 64 (the headroom test). */
    public static int caveHeightBelow(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos p = pos.m_122032_();
        int height;
        // Unloaded cells count as closed, so the height stops at a chunk edge; a result of 64
        // means at least 64.
        for (height = 0; height < 64; height++) {
            p.m_122173_(Direction.DOWN);
            if (!isAir(level, p)) {
                break;
            }
        }
        return height;
    }

    // --- ceiling nets -------------------------------------------------------

    /**
     * A ceiling net at a ceiling air cell {@code pos}: a patchy disc of net
     * blocks, a few tassels hanging near the centre, some glow vines around
     * it, and undergrowth on the floor below.
     */
    public static boolean placeCeilingLight(ServerLevel level, BlockPos pos, RandomSource rng) {
        BlockState pad = ModBlocks.CEILING_ROOT_NET.get().m_49966_()
                .m_61124_(CaveSheetBlock.FACING, Direction.UP);
        // One net per nearby section range.
        if (sectionsMayHave(level, pos, 1, state -> state.m_60713_(ModBlocks.CEILING_ROOT_NET.get()))) {
            // Any net already in the three nearby sections of this chunk, or an unloaded position,
            // stops a new one.
            return false;
        }

        // The radius falls in [2.5, 3.5), so span is 3 or 4; the distance test trims the square to
        // a disc.
        double radius = NET_RADIUS_MIN + rng.m_188500_() * (NET_RADIUS_MAX - NET_RADIUS_MIN);
        int span = (int) Math.ceil(radius);
        List<BlockPos> canopy = new ArrayList<>();
        for (int dz = -span; dz <= span; dz++) {
            for (int dx = -span; dx <= span; dx++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > radius) {
                    continue;
                }
                // Cells in the outer one-block band are dropped 30% of the time; with radius 3.0
                // that band is 2 < dist ≤ 3.
                if (dist > radius - 1.0 && rng.m_188501_() < 0.3f) {
                    continue;                       // ragged rim
                }
                // Each disc cell searches three cells up and down for its own ceiling, so the net
                // follows an uneven roof.
                BlockPos cell = ceilingCell(level, pos.m_123341_() + dx, pos.m_123342_(), pos.m_123343_() + dz, 3);
                if (cell == null || !pad.m_60710_(level, cell)) {
                    continue;
                }
                level.m_7731_(cell, pad, 3);
                canopy.add(cell);
            }
        }
        if (canopy.isEmpty()) {
            return false;
        }

        // Tassels hang from cells near the centre.
        List<BlockPos> inner = new ArrayList<>();
        for (BlockPos c : canopy) {
            // A squared distance of at most 2 keeps the centre and its eight neighbours.
            if (sq(c.m_123341_() - pos.m_123341_()) + sq(c.m_123343_() - pos.m_123343_()) <= 2) {
                inner.add(c);
            }
        }
        if (inner.isEmpty()) {
            // With no inner cell, the first placed net cell takes the tassels.
            inner.add(canopy.get(0));
        }
        int droppers = TASSELS_MIN + rng.m_188503_(TASSELS_MAX - TASSELS_MIN + 1);
        for (int i = 0; i < droppers && !inner.isEmpty(); i++) {
            // Removing the chosen cell keeps two tassels off one cell, and fewer inner cells means
            // fewer tassels. The 2..5 length is only a cap that hangTassel may shorten.
            hangTassel(level, inner.remove(rng.m_188503_(inner.size())), TASSEL_LEN_MIN + rng.m_188503_(TASSEL_LEN_MAX - TASSEL_LEN_MIN + 1));
        }

        // Glow vines scattered in a ring around the net.
        int vines = EXTRA_VINES_MIN + rng.m_188503_(EXTRA_VINES_MAX - EXTRA_VINES_MIN + 1);
        for (int i = 0; i < vines; i++) {
            double angle = rng.m_188500_() * Math.PI * 2.0;
            // Vines land 4 to 8 blocks out, beyond the disc's reach, and each snaps to a ceiling
            // within four cells.
            double reach = EXTRA_VINES_NEAR + rng.m_188500_() * (EXTRA_VINES_FAR - EXTRA_VINES_NEAR);
            BlockPos cell = ceilingCell(level,
                    pos.m_123341_() + (int) Math.round(Math.cos(angle) * reach), pos.m_123342_(),
                    pos.m_123343_() + (int) Math.round(Math.sin(angle) * reach), 4);
            if (cell == null) {
                continue;
            }
            BlockState vine = ModBlocks.OVERGROWN_GLOW_VINES.get().m_49966_()
                    .m_61124_(OvergrownGlowVines.BERRIES, true);
            if (vine.m_60710_(level, cell)) {
                level.m_7731_(cell, vine, 3);
            }
        }

        // Reached only when at least one net cell was placed.
        placeUndergrowth(level, pos, rng);
        return true;
    }

    /** One tassel below {@code bottom}: up to {@code maxLen} blocks ending in
     *  the tip, keeping one open cell below it. */
    static void hangTassel(ServerLevel level, BlockPos bottom, int maxLen) {
        int len = 0;
        // Each step also needs the next cell down open, so one open cell always stays under the
        // tip. Example: cells 1..4 below open and 5 closed give len 3.
        while (len < maxLen && isAir(level, bottom.m_6625_(len + 1)) && isAir(level, bottom.m_6625_(len + 2))) {
            len++;
        }
        if (len == 0) {
            return;
        }
        // Body blocks fill 1..len-1 and the tip goes at len; the cell at bottom itself is
        // untouched.
        for (int k = 1; k < len; k++) {
            level.m_7731_(bottom.m_6625_(k), ModBlocks.GLOW_TASSEL.get().m_49966_(), 3);
        }
        level.m_7731_(bottom.m_6625_(len), ModBlocks.GLOW_TASSEL_TIP.get().m_49966_(), 3);
    }

    /**
     * Undergrowth on the cave floor under a net: finds the floor straight
     * below, then fills a disc of {@value #UNDER_RADIUS} blocks by chance.
     */
    static void placeUndergrowth(ServerLevel level, BlockPos pos, RandomSource rng) {
        BlockPos.MutableBlockPos gp = pos.m_122032_();
        int floorY = Integer.MIN_VALUE;
        // The floor is the first non-air cell below that passes the m_280555_ test. An unloaded
        // cell, or 64 cells without one, aborts the whole disc.
        for (int d = 0; d < 64; d++) {
            gp.m_122173_(Direction.DOWN);
            if (!ChunkEdgeGuard.isLoaded(level, gp)) {
                return;
            }
            BlockState s = level.m_8055_(gp);
            if (!s.m_60795_() && s.m_280555_()) {
                floorY = gp.m_123342_();
                break;
            }
        }
        if (floorY == Integer.MIN_VALUE) {
            return;
        }
        for (int dz = -UNDER_RADIUS; dz <= UNDER_RADIUS; dz++) {
            for (int dx = -UNDER_RADIUS; dx <= UNDER_RADIUS; dx++) {
                // A radius of 6 keeps 113 cells, so about 40 pass the share roll.
                if (dx * dx + dz * dz > UNDER_RADIUS * UNDER_RADIUS) {
                    continue;
                }
                // The roll comes before floorCell, so rejected cells cost no block reads.
                if (rng.m_188500_() >= UNDER_SHARE) {
                    continue;
                }
                // Each cell snaps to its own floor within three cells of floorY + 1, letting the
                // disc follow a sloped floor.
                BlockPos floor = floorCell(level, pos.m_123341_() + dx, floorY, pos.m_123343_() + dz, 3);
                if (floor == null) {
                    continue;
                }
                BlockState under = undergrowth(level, floor, rng);
                if (under.m_60710_(level, floor)) {
                    level.m_7731_(floor, under, 3);
                }
            }
        }
    }

    private static BlockState undergrowth(ServerLevel level, BlockPos floor, RandomSource rng) {
        // The coin is drawn only when water is near, so water changes the random sequence that
        // follows.
        if (nearWater(level, floor) && rng.m_188499_()) {
            return ModBlocks.CAVE_HORSETAIL.get().m_49966_();
        }
        return switch (rng.m_188503_(3)) {
            case 0 -> ModBlocks.PALE_CAVE_FERN.get().m_49966_();
            case 1 -> ModBlocks.PALE_CAVE_CAPS.get().m_49966_();
            default -> ModBlocks.PALE_CAVE_MOSS.get().m_49966_();
        };
    }

    /** Any water within {@value #HORSETAIL_WATER_REACH} blocks horizontally,
     *  at this level or one below. */
    static boolean nearWater(ServerLevel level, BlockPos floor) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 0; dy++) {
            for (int dz = -HORSETAIL_WATER_REACH; dz <= HORSETAIL_WATER_REACH; dz++) {
                for (int dx = -HORSETAIL_WATER_REACH; dx <= HORSETAIL_WATER_REACH; dx++) {
                    p.m_122178_(floor.m_123341_() + dx, floor.m_123342_() + dy, floor.m_123343_() + dz);
                    // Unloaded cells are skipped rather than failing; the box is 5x5 on two
                    // layers, 50 cells.
                    if (!ChunkEdgeGuard.isLoaded(level, p)) {
                        continue;
                    }
                    if (level.m_6425_(p).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // --- ley-root runs ------------------------------------------------------

    /** The distance \u2192 glow-tier policy. */
    public static LeyRootBlock.Glow glowForDistance(double blocks) {
        // Both bounds are inclusive: 6.0 is NEAR, 6.01 and 18.0 are FAR, above 18 is NONE.
        return blocks <= LEY_NEAR ? LeyRootBlock.Glow.NEAR
                : blocks <= LEY_FAR ? LeyRootBlock.Glow.FAR : LeyRootBlock.Glow.NONE;
    }

    /** A column's glow tier from its distance to the nearest ley line. */
    public static LeyRootBlock.Glow leyGlowAt(long levelSeed, int x, int z) {
        return glowForDistance(LeyLines.distanceToLine(levelSeed, x, z));
    }

    /** The tier's placement chance. */
    private static double leyChance(LeyRootBlock.Glow glow) {
        return switch (glow) {
            case NEAR -> LEY_CHANCE_NEAR;
            case FAR -> LEY_CHANCE_FAR;
            case NONE -> LEY_CHANCE_NONE;
        };
    }

    /**
     * A root run on the {@code side} of {@code base}, growing down: 2-4 ley
     * roots facing back toward the wall. Returns how many were placed.
     */
    public static int placeLeyRoots(ServerLevel level, BlockPos base, Direction side, LeyRootBlock.Glow glow, RandomSource rng) {
        BlockState hanger = ModBlocks.LEY_ROOT.get().m_49966_()
                .m_61124_(CaveSheetBlock.FACING, side.m_122424_())
                .m_61124_(LeyRootBlock.GLOW, glow);
        int len = LEY_RUN_MIN + rng.m_188503_(LEY_RUN_MAX - LEY_RUN_MIN + 1);
        int placed = 0;
        for (int k = 0; k < len; k++) {
            // The run starts beside base at its height and goes down one cell per step; the facing
            // is opposite to side, pointing back at base.
            BlockPos p = base.m_121945_(side).m_6625_(k);
            if (!isAir(level, p) || !hanger.m_60710_(level, p)) {
                break;                              // the run ends at the first broken link
            }
            level.m_7731_(p, hanger, 3);
            placed++;
        }
        return placed;
    }

    // --- foxfire ------------------------------------------------------------

    /**
     * A foxfire block in the free cell above {@code pos}, within the per-chunk
     * cap. Returns whether one was placed.
     */
    public static boolean placeFoxfire(ServerLevel level, BlockPos pos, RandomSource rng) {
        BlockPos above = pos.m_7494_();
        if (!isAir(level, above)) {
            return false;
        }
        // The wood roll is drawn before the survival and cap checks, so it uses a draw even when
        // nothing is placed.
        BlockState foxfire = ModBlocks.FOXFIRE.get().m_49966_()
                .m_61124_(FoxfireBlock.WOOD, rng.m_188500_() < FOXFIRE_WOOD_SHARE);
        // Placing happens only while the span holds 0 to 2, so this method never pushes the count
        // above 3.
        if (!foxfire.m_60710_(level, above) || countFoxfire(level, above) >= FOXFIRE_MAX) {
            return false;
        }
        level.m_7731_(above, foxfire, 3);
        return true;
    }

    /** Foxfire count in {@code pos}'s chunk within \u00B1{@value #FOXFIRE_SPAN} blocks of its height. */
    public static int countFoxfire(ServerLevel level, BlockPos pos) {
        // Sections that cannot hold foxfire skip the walk outright.
        if (!sectionsMayHave(level, pos, 1, state -> state.m_60713_(ModBlocks.FOXFIRE.get()))) {
            // The ±8 window always lies within the three sections checked: y in section s gives
            // y-8 ≥ 16(s-1) and y+8 < 16(s+2).
            return 0;
        }
        LevelChunk chunk = level.m_46745_(pos);
        int baseX = SectionPos.m_123223_(chunk.m_7697_().f_45578_);
        int baseZ = SectionPos.m_123223_(chunk.m_7697_().f_45579_);
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        int n = 0;
        // 17 layers of 16x16, up to 4352 reads, all in this chunk; foxfire in neighbouring chunks
        // is not counted.
        for (int y = pos.m_123342_() - FOXFIRE_SPAN; y <= pos.m_123342_() + FOXFIRE_SPAN; y++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int dx = 0; dx < 16; dx++) {
                    if (chunk.m_8055_(q.m_122178_(baseX + dx, y, baseZ + dz)).m_60713_(ModBlocks.FOXFIRE.get())) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    // --- cave mycelium ------------------------------------------------------

    /**
     * Cave mycelium on one random cave face of {@code floor}: the open cell in
     * front of that face gets (or extends) a mycelium sheet attached back to
     * it, and by chance to its other sturdy neighbours. Returns whether one
     * was placed.
     */
    public static boolean placeMycelium(ServerLevel level, BlockPos floor, BlockState floorState, RandomSource rng) {
        int faces = CaveCover.caveFaces(level, floor);
        if (faces == 0) {
            return false;
        }
        List<Direction> caveFaces = new ArrayList<>();
        for (Direction d : Direction.values()) {
            // caveFaces is read as a bitmask with one bit per Direction ordinal.
            if ((faces & (1 << d.ordinal())) != 0) {
                caveFaces.add(d);
            }
        }
        Direction caveFace = caveFaces.get(rng.m_188503_(caveFaces.size()));
        BlockPos site = floor.m_121945_(caveFace);
        BlockState occupant = level.m_8055_(site);
        CaveMyceliumBlock cap = (CaveMyceliumBlock) ModBlocks.CAVE_MYCELIUM.get();
        // Only air or existing mycelium can take a new face.
        if (!occupant.m_60795_() && !occupant.m_60713_(cap)) {
            return false;
        }
        Direction expose = caveFace.m_122424_();
        // The floor face must take a multiface attachment, and the open column through the site
        // must be under 12 cells.
        if (!MultifaceBlock.m_153829_(level, expose, floor, floorState)
                || openSpan(level, site) >= 12) {
            return false;
        }

        // Existing mycelium keeps its faces and ground and only gains faces; a new sheet takes its
        // ground from the floor state.
        BlockState skin = occupant.m_60713_(cap)
                ? occupant
                : cap.m_49966_().m_61124_(CaveMyceliumBlock.GROUND, CaveMyceliumBlock.groundOf(floorState));
        BlockState placed = skin.m_61124_(MultifaceBlock.m_153933_(expose), true);
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            // The exposed face is skipped before the roll, so five rolls are drawn, each even when
            // the neighbour turns out unloaded.
            if (d == expose || rng.m_188500_() >= MYCELIUM_BUNDLE) {
                continue;
            }
            neighbor.m_122159_(site, d);
            if (!ChunkEdgeGuard.isLoaded(level, neighbor)) {
                continue;
            }
            BlockState cell = level.m_8055_(neighbor);
            if (MultifaceBlock.m_153829_(level, d, neighbor, cell)) {
                placed = placed.m_61124_(MultifaceBlock.m_153933_(d), true);
            }
        }
        level.m_7731_(site, placed, 3);
        return true;
    }

    /** Contiguous open cells through {@code pos} up and down, counted to 12 then stopped. */
    public static int openSpan(ServerLevel level, BlockPos pos) {
        // The site counts as 1 without being checked, and both walks share the cap of 12, so 12
        // means at least 12.
        int n = 1;
        BlockPos.MutableBlockPos p = pos.m_122032_();
        while (n < 12 && open(level, p.m_122173_(Direction.UP))) {
            n++;
        }
        p.m_122190_(pos);
        while (n < 12 && open(level, p.m_122173_(Direction.DOWN))) {
            n++;
        }
        return n;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return false;
        }
        BlockState s = level.m_8055_(pos);
        // Open means air, or a cell failing the m_280555_ test with no fluid; unloaded cells count
        // as closed.
        return s.m_60795_() || (!s.m_280555_() && s.m_60819_().m_76178_());
    }

    // --- root curtains ------------------------------------------------------

    /** Where a root curtain hangs. */
    public enum CurtainSite {
        /** No curtain. */
        NONE,
        /** A trunk stands above. */
        TREE,
        /** A skylit cave mouth. */
        MOUTH
    }

    /** Classify {@code pos}'s curtain site: under a tree, else a lit mouth, else none. */
    public static CurtainSite curtainSite(ServerLevel level, BlockPos pos) {
        // A tree site wins even under a skylit mouth; the sky test uses the cell below pos.
        if (underTree(level, pos)) {
            return CurtainSite.TREE;
        }
        return mouthSky(level, pos.m_7495_()) ? CurtainSite.MOUTH : CurtainSite.NONE;
    }

    /** A trunk within {@value #CURTAIN_TREE_REACH} blocks up, in the column
     *  or two blocks to either side. */
    static boolean underTree(ServerLevel level, BlockPos pos) {
        // A plus shape: the column and the four columns two blocks out along each axis, no
        // diagonals.
        int[][] cols = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Heights are the outer loop, so the lowest trunk across all five columns is found first;
        // up to 150 reads.
        for (int dy = 1; dy <= CURTAIN_TREE_REACH; dy++) {
            for (int[] c : cols) {
                p.m_122178_(pos.m_123341_() + c[0], pos.m_123342_() + dy, pos.m_123343_() + c[1]);
                if (!ChunkEdgeGuard.isLoaded(level, p)) {
                    continue;
                }
                if (isTrunk(level.m_8055_(p))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isTrunk(BlockState s) {
        return s.m_204336_(ModTags.GIANT_WOOD)
                || s.m_60713_(ModBlocks.OVERGROWN_LOG.get())
                || s.m_60713_(ModBlocks.CORDAITES_BUTTRESS.get());
    }

    /** The skylight mouth: sky light between {@value #MOUTH_SKY_MIN} and
     *  {@value #MOUTH_SKY_MAX}, inclusive. */
    static boolean mouthSky(ServerLevel level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return false;
        }
        int sky = level.m_45517_(LightLayer.SKY, pos);
        // Full sky light 15 is outside the band, so cells open straight to the sky are not mouths.
        return sky >= MOUTH_SKY_MIN && sky <= MOUTH_SKY_MAX;
    }

    /** A curtain under the roof at {@code pos}, unless the section below may
     *  already hold dangling roots. */
    public static int placeRootCurtain(ServerLevel level, BlockPos pos, RandomSource rng) {
        // Radius 0 looks only at the section holding the cell below pos, in this chunk.
        if (sectionsMayHave(level, pos.m_7495_(), 0,
                state -> state.m_60713_(ModBlocks.DANGLING_ROOTS.get()))) {
            return 0;
        }
        return placeRootCurtain(level, pos, curtainSite(level, pos), rng);
    }

    /** A skylit mouth roof face grows a curtain by {@value #CURTAIN_CHANCE}
     *  chance. */
    public static int decorateMouth(ServerLevel level, BlockPos pos, BlockState state, RandomSource rng) {
        // The roll comes first and is drawn on every call; the section scan runs last.
        if (rng.m_188500_() >= CURTAIN_CHANCE || state.m_204336_(ModTags.NOT_CAVE_ROOF)
                || !isAir(level, pos.m_7495_()) || !state.m_60783_(level, pos, Direction.DOWN)
                || !mouthSky(level, pos.m_7495_())) {
            return 0;
        }
        if (sectionsMayHave(level, pos.m_7495_(), 0,
                state2 -> state2.m_60713_(ModBlocks.DANGLING_ROOTS.get()))) {
            return 0;
        }
        return placeRootCurtain(level, pos, CurtainSite.MOUTH, rng);
    }

    // --- forest roots -------------------------------------------------------

    /** Roots hanging from a cave roof under a forest: chance-gated, spaced
     *  and only where {@link #forestAbove} holds. */
    public static int decorateForestRoots(ServerLevel level, BlockPos pos, BlockState state, RandomSource rng) {
        SporeFieldTable t = DesignData.sporeField();
        // When the table disables forest roots, no draw is taken.
        if (!t.forestRootsEnabled() || rng.m_188500_() >= t.forestRootsChance()) {
            return 0;
        }
        if (state.m_204336_(ModTags.NOT_CAVE_ROOF) || !isAir(level, pos.m_7495_())
                || !state.m_60783_(level, pos, Direction.DOWN)
                || !forestAbove(level, pos)) {
            return 0;
        }
        // Spacing: roots already hanging nearby spend this roll.
        if (rootsNear(level, pos.m_7495_(), t.forestRootsSpacing())) {
            return 0;
        }
        return placeForestRoots(level, pos, rng);
    }

    /** Climbs at most the table's roof thickness of rock above {@code pos}; at
     *  the first non-rock cell (which must hold no fluid, and sit over a
     *  corrupted cell or in an overgrown biome) looks for a trunk around it. */
    public static boolean forestAbove(ServerLevel level, BlockPos pos) {
        SporeFieldTable t = DesignData.sporeField();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = pos.m_123341_(), z = pos.m_123343_(), y = pos.m_123342_();
        int traversed = 0;
        // The walk reads pos and then up to forestRoofMax cells above it; if all are rock, there
        // is no forest.
        do {
            p.m_122178_(x, y, z);
            if (!ChunkEdgeGuard.isLoaded(level, p)) {
                return false;
            }
            BlockState step = level.m_8055_(p);
            if (!isRoofRock(step)) {
                if (!step.m_60819_().m_76178_()) {
                    return false;
                }
                BlockPos under = new BlockPos(x, y - 1, z);
                if (!OvergrownLayerData.isCorruptedCell(level, under, level.m_8055_(under))
                        && !ModBiomes.isOvergrownLike(level.m_204166_(p.m_122178_(x, y, z)))) {
                    return false;
                }
                int side = t.forestTreeSide();
                // The trunk scan runs from one below that cell to forestTreeReach - 1 above, over
                // a square of side 2 * forestTreeSide + 1.
                for (int dy = -1; dy < t.forestTreeReach(); dy++) {
                    for (int dz = -side; dz <= side; dz++) {
                        for (int dx = -side; dx <= side; dx++) {
                            p.m_122178_(x + dx, y + dy, z + dz);
                            if (ChunkEdgeGuard.isLoaded(level, p) && isForestTrunk(level.m_8055_(p))) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            traversed++;
            y++;
        } while (traversed <= t.forestRoofMax());
        return false;
    }

    /** Solid, dry roof rock that is not tagged off and not part of a tree. */
    private static boolean isRoofRock(BlockState state) {
        return !state.m_60795_() && state.m_280555_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(ModTags.NOT_CAVE_ROOF)
                && !TreeCanopyGroundFinder.isTreePart(state);
    }

    static boolean isForestTrunk(BlockState s) {
        return s.m_204336_(BlockTags.f_13106_) || isTrunk(s) || s.m_60734_() instanceof TreeFernTrunkBlock;
    }

    private static boolean rootsNear(ServerLevel level, BlockPos base, int reach) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // One y level, a square of side 2 * reach + 1. The vanilla block placed by
        // placeForestRoots also counts, and unloaded cells are skipped.
        for (int dz = -reach; dz <= reach; dz++) {
            for (int dx = -reach; dx <= reach; dx++) {
                p.m_122178_(base.m_123341_() + dx, base.m_123342_(), base.m_123343_() + dz);
                if (!ChunkEdgeGuard.isLoaded(level, p)) {
                    continue;
                }
                BlockState s = level.m_8055_(p);
                if (s.m_60713_(ModBlocks.DANGLING_ROOTS.get()) || s.m_60713_(ModBlocks.DANGLING_ROOTS_PLANT.get())
                        || s.m_60713_(Blocks.f_152548_)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hangs the table's number of strands under the roof around {@code pos}:
     * a share of them are the vanilla block, the rest dangling-root strands.
     * Returns how many were placed.
     */
    public static int placeForestRoots(ServerLevel level, BlockPos pos, RandomSource rng) {
        SporeFieldTable t = DesignData.sporeField();
        int side = t.forestRootsRadius();
        int target = t.forestStrandsMin()
                + rng.m_188503_(t.forestStrandsMax() - t.forestStrandsMin() + 1);
        int placed = 0;
        // Tries are capped at four per wanted strand, so the loop ends even where little fits;
        // target 6 stops after 24 tries.
        for (int rolls = 0; rolls < target * 4 && placed < target; rolls++) {
            // With radius 0 no offset draws are taken, which shifts the draws that follow.
            int dx = side == 0 ? 0 : rng.m_188503_(side * 2 + 1) - side;
            int dz = side == 0 ? 0 : rng.m_188503_(side * 2 + 1) - side;
            // Reach 1 checks y - 1, y - 2 and y in that order.
            BlockPos mouth = ceilingCell(level, pos.m_123341_() + dx, pos.m_123342_() - 1, pos.m_123343_() + dz, 1);
            // The mouth must be plain air; isAir would also accept cave mycelium.
            if (mouth == null || !level.m_8055_(mouth).m_60795_()) {
                continue;
            }
            // A vanilla strand that fails survival still spends the try.
            if (rng.m_188500_() < t.forestRootsVanillaShare()) {
                BlockState r = Blocks.f_152548_.m_49966_();
                if (r.m_60710_(level, mouth)) {
                    level.m_7731_(mouth, r, 3);
                    placed++;
                }
            } else if (hangRoots(level, mouth, t.forestRootLenMin()
                    + rng.m_188503_(t.forestRootLenMax() - t.forestRootLenMin() + 1))) {
                placed++;
            }
        }
        return placed;
    }

    private static int placeRootCurtain(ServerLevel level, BlockPos pos, CurtainSite site, RandomSource rng) {
        if (site == CurtainSite.NONE) {
            return 0;
        }
        // Mouth sites spread over a 7x7 square, tree sites over 5x5.
        int side = site == CurtainSite.MOUTH ? CURTAIN_RADIUS_MOUTH : CURTAIN_RADIUS_TREE;
        int target = CURTAIN_STRANDS_MIN + rng.m_188503_(CURTAIN_STRANDS_MAX - CURTAIN_STRANDS_MIN + 1);
        int placed = 0;
        for (int rolls = 0; rolls < target * 4 && placed < target; rolls++) {
            int dx = rng.m_188503_(side * 2 + 1) - side;
            int dz = rng.m_188503_(side * 2 + 1) - side;
            BlockPos mouth = ceilingCell(level, pos.m_123341_() + dx, pos.m_123342_() - 1, pos.m_123343_() + dz, 2);
            if (mouth == null) {
                continue;
            }
            // Mouth strands only hang where the sky light is in the mouth band.
            if (site == CurtainSite.MOUTH && !mouthSky(level, mouth)) {
                continue;
            }
            if (hangRoots(level, mouth, CURTAIN_LEN_MIN + rng.m_188503_(CURTAIN_LEN_MAX - CURTAIN_LEN_MIN + 1))) {
                placed++;
            }
        }
        return placed;
    }

    /**
     * Hangs up to {@code body} blocks of roots from {@code mouth} downward,
     * keeping one open cell below the tip. Returns whether any was placed.
     */
    public static boolean hangRoots(ServerLevel level, BlockPos mouth, int body) {
        BlockState bodyState = ModBlocks.DANGLING_ROOTS_PLANT.get().m_49966_();
        int len = 0;
        // This starts at mouth itself. Example: body 3 with cells 0..3 open gives body blocks at 0
        // and 1, the end block at 2, and leaves 3 open.
        while (len < body && isAir(level, mouth.m_6625_(len)) && isAir(level, mouth.m_6625_(len + 1))) {
            len++;
        }
        if (len == 0) {
            return false;
        }
        for (int k = 0; k < len - 1; k++) {
            level.m_7731_(mouth.m_6625_(k), bodyState, 3);
        }
        level.m_7731_(mouth.m_6625_(len - 1), ModBlocks.DANGLING_ROOTS.get().m_49966_(), 3);
        return true;
    }

    // --- spore pools --------------------------------------------------------

    /**
     * A spore pool in the open cell above {@code floor}, if the section holds
     * none yet and the cell sits in a pit. Returns whether one was placed.
     */
    public static boolean placeSporePool(ServerLevel level, BlockPos floor) {
        BlockPos mud = floor.m_7494_();
        // The cell must be plain air, so mycelium blocks a pool. Radius 0 allows one pool per
        // section of this chunk.
        if (!ChunkEdgeGuard.isLoaded(level, mud) || !level.m_8055_(mud).m_60795_()
                || sectionsMayHave(level, mud, 0,
                state -> state.m_60713_(ModBlocks.CAVE_SPORE_POOL.get()))) {
            return false;
        }
        BlockState pool = ModBlocks.CAVE_SPORE_POOL.get().m_49966_();
        // Survival is tested before the pit walk, which reads up to 48 cells.
        if (!pool.m_60710_(level, mud) || !isPit(level, mud)) {
            return false;
        }
        level.m_7731_(mud, pool, 3);
        return true;
    }

    /** The pit test: walking up to {@value #POOL_REACH} blocks in eight
     *  directions over pit floor, at least {@value #POOL_RIM_DIRS} must end at
     *  a rim, and the floor must be at least {@value #POOL_MIN_WIDTH} wide
     *  along both axes through {@code mud}. Any unloaded cell fails the test. */
    public static boolean isPit(ServerLevel level, BlockPos mud) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        int openDirs = 0;
        int[] run = new int[4];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int d = 0; d < dirs.length; d++) {
            int open = 0;
            boolean sealed = false;
            // A direction counts as sealed only if the first non-floor cell within six steps is a
            // rim; floor running on for all six steps does not count.
            for (int k = 1; k <= POOL_REACH; k++) {
                p.m_122178_(mud.m_123341_() + dirs[d][0] * k, mud.m_123342_(), mud.m_123343_() + dirs[d][1] * k);
                if (!ChunkEdgeGuard.isLoaded(level, p)) {
                    // One unloaded cell fails the whole test, even after enough rims were found.
                    return false;
                }
                if (!pitFloor(level, p)) {
                    sealed = isRim(level, p);
                    break;
                }
                open = k;
            }
            if (sealed) {
                openDirs++;
            }
            if (d < 4) {
                run[d] = open;                  // the four axis directions
            }
        }
        // At most one direction may lack a rim. For width, one floor cell each side along an axis
        // gives 1 + 1 + 1 = 3, just enough.
        if (openDirs < POOL_RIM_DIRS) {
            return false;
        }
        // Opposite runs plus the centre cell give the width along each axis.
        return run[0] + run[1] + 1 >= POOL_MIN_WIDTH
                && run[2] + run[3] + 1 >= POOL_MIN_WIDTH;
    }

    /** A pit cell: open, without fluid, on a floor sturdy on top. */
    private static boolean pitFloor(ServerLevel level, BlockPos pos) {
        if (open(level, pos) && level.m_6425_(pos).m_76178_()) {
            BlockPos below = pos.m_7495_();
            return level.m_8055_(below).m_60783_(level, below, Direction.UP);
        }
        return false;
    }

    /** Whether a spore pool lies within 6 blocks horizontally and up to 2
     *  below {@code pos}, with {@code pos}'s own column being pit floor at
     *  that pool's depth. */
    public static boolean inSporePool(ServerLevel level, BlockPos pos) {
        Predicate<BlockState> is = s -> s.m_60713_(ModBlocks.CAVE_SPORE_POOL.get());
        boolean near = false;
        // The probes sit at the corners ±6 across, one below, so the section check reaches every
        // chunk the 13x13 scan can touch.
        for (int dz = -1; dz <= 1 && !near; dz += 2) {
            for (int dx = -1; dx <= 1 && !near; dx += 2) {
                near = sectionsMayHave(level, pos.m_7918_(dx * 6, -1, dz * 6), 1, is);
            }
        }
        if (!near) {
            return false;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int depth = 0; depth <= 2; depth++) {
            for (int dz = -6; dz <= 6; dz++) {
                for (int dx = -6; dx <= 6; dx++) {
                    p.m_122178_(pos.m_123341_() + dx, pos.m_123342_() - depth, pos.m_123343_() + dz);
                    if (ChunkEdgeGuard.isLoaded(level, p)
                            && level.m_8055_(p).m_60713_(ModBlocks.CAVE_SPORE_POOL.get())) {
                        // The first pool found, from depth 0 down, decides. The pit test is on
                        // pos's own column at that depth, not on the pool's cell.
                        return pitFloor(level, p.m_122178_(pos.m_123341_(), pos.m_123342_() - depth, pos.m_123343_()));
                    }
                }
            }
        }
        return false;
    }

    /** A rim: this cell and the one above closed, with open space two or
     *  three blocks up. */
    private static boolean isRim(ServerLevel level, BlockPos pos) {
        // A rim is a step two or three blocks tall. A one-block step does not count, nor does a
        // wall closed four blocks up.
        if (!open(level, pos) && !open(level, pos.m_7494_())) {
            return open(level, pos.m_6630_(2)) || open(level, pos.m_6630_(3));
        }
        return false;
    }

    // --- prototaxites -------------------------------------------------------

    /** Open cells above {@code pos} before the ceiling, capped at 64. */
    public static int caveHeightAbove(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos p = pos.m_122032_();
        int height;
        for (height = 0; height < 64; height++) {
            p.m_122173_(Direction.UP);
            if (!isAir(level, p)) {
                break;
            }
        }
        return height;
    }

    /** A prototaxites pillar with random shape and cap choice. */
    public static boolean placePrototaxites(ServerLevel level, BlockPos pos, RandomSource rng) {
        return placePrototaxites(level, pos, rng, -1, -1);
    }

    /**
     * A prototaxites pillar on the floor cell {@code pos}: a single stem or a
     * 2x2 bundle of uneven stems, each topped with a knob or a cap.
     * {@code forceCols} and {@code forceCap} force the bundle and cap choice
     * (1 yes, 0 no); negative values roll them. Nothing is placed unless every
     * column has a sturdy floor and open room.
     */
    public static boolean placePrototaxites(ServerLevel level, BlockPos pos, RandomSource rng, int forceCols, int forceCap) {
        BlockPos base = pos.m_7494_();
        if (!isAir(level, base) || sectionsMayHave(level, base, 1,
                state -> state.m_60713_(ModBlocks.PROTOTAXITES_STEM.get()))) {
            return false;
        }
        int h = caveHeightAbove(level, pos);
        // h counts open cells in the base column only; the bundle's other columns are checked in
        // the loop below.
        if (h < PILLAR_MIN_SPAN) {
            return false;
        }
        // The top piece sits at base + stem, so capping stem at h - 2 keeps at least one open cell
        // between it and the ceiling.
        int stem = Math.min(PILLAR_HEIGHT_MIN + rng.m_188503_(PILLAR_HEIGHT_MAX - PILLAR_HEIGHT_MIN + 1), h - 2);
        if (stem < PILLAR_HEIGHT_MIN) {
            return false;
        }
        List<BlockPos> cols = new ArrayList<>();
        cols.add(base);
        if (forceCols < 0 ? rng.m_188500_() < PILLAR_WIDE_SHARE : forceCols == 1) {
            cols.add(base.m_122029_());
            cols.add(base.m_122019_());
            cols.add(base.m_122019_().m_122029_());
        }
        for (BlockPos c : cols) {                     // refuse before touching anything
            BlockPos below = c.m_7495_();
            if (!ChunkEdgeGuard.isLoaded(level, below)
                    || !level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                return false;
            }
            // k runs to stem inclusive, so the cell that takes the knob or cap is checked too.
            for (int k = 0; k <= stem; k++) {
                if (!isAir(level, c.m_6630_(k))) {
                    return false;
                }
            }
        }
        // Each bundle column gets its own height.
        int[] tips = cols.size() == 4 ? unevenHeights(stem, rng) : new int[] {stem};
        BlockState log = ModBlocks.PROTOTAXITES_STEM.get().m_49966_();
        for (int i = 0; i < cols.size(); i++) {
            for (int k = 0; k < tips[i]; k++) {
                level.m_7731_(cols.get(i).m_6630_(k), log, 3);
            }
        }
        for (int i = 0; i < cols.size(); i++) {
            // A bundle gets at most one cap, on a strictly tallest column. Draws {0,1,1,0} tie
            // columns 0 and 3 at the top, so all four get knobs. When forceCap is negative, the
            // cap roll is drawn for every column before the other tests.
            Block cap = (forceCap < 0 ? rng.m_188500_() < PILLAR_CAP_SHARE : forceCap == 1)
                    && h - tips[i] >= 3 && highestOrOnly(tips, i) && capRoom(level, cols.get(i).m_6630_(tips[i]))
                    ? ModBlocks.PROTOTAXITES_CAP.get()
                    : ModBlocks.PROTOTAXITES_KNOB.get();
            level.m_7731_(cols.get(i).m_6630_(tips[i]), cap.m_49966_(), 3);
        }
        return true;
    }

    /** Heights for a 2x2 bundle: {@code base} minus a draw of 0..3 per column,
     *  redrawn until the four columns' adjacent pairs all differ; after 64
     *  tries a fixed pattern is used. */
    static int[] unevenHeights(int base, RandomSource rng) {
        // These are the four edge-adjacent pairs of the 2x2, indexed as in the cols list. Columns
        // 0 and 3 sit diagonally, as do 1 and 2, and diagonal columns may tie.
        int[][] pairs = {{0, 1}, {0, 2}, {1, 3}, {2, 3}};
        for (int attempt = 0; attempt < 64; attempt++) {
            int[] d = new int[4];
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                d[i] = rng.m_188503_(4);
                min = Math.min(min, d[i]);
            }
            boolean distinct = true;
            for (int[] p : pairs) {
                distinct &= d[p[0]] != d[p[1]];
            }
            if (distinct) {
                int[] out = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Subtracting the smallest draw makes the tallest column exactly base, so
                    // heights stay within base-3..base. Example: draws {2,0,1,3} give {base-2,
                    // base, base-1, base-3}.
                    out[i] = base - (d[i] - min);
                }
                return out;
            }
        }
        // This fixed pattern also keeps every adjacent pair different.
        return new int[] {base, base - 2, base - 1, base - 3};
    }

    /** Whether column {@code i} is strictly taller than every other column. */
    private static boolean highestOrOnly(int[] tips, int i) {
        for (int j = 0; j < tips.length; j++) {
            if (j != i && tips[j] >= tips[i]) {
                return false;
            }
        }
        return true;
    }

    /** The 3x3 layer at {@code top} must be open for a cap. */
    static boolean capRoom(ServerLevel level, BlockPos top) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (!isAir(level, top.m_7918_(dx, 0, dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when some non-empty section within {@code radius} sections of
     *  {@code pos}'s column may hold a block matching {@code test}. An
     *  unloaded position answers true. */
    static boolean sectionsMayHave(ServerLevel level, BlockPos pos, int radius,
                                   Predicate<BlockState> test) {
        // An unloaded position reports a possible match. Callers using this as a veto then refuse
        // to place, and countFoxfire falls through to its full walk.
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return true;
        }
        LevelChunkSection[] secs = level.m_46745_(pos).m_7103_();
        // Radius 1 covers three sections of this chunk column only. Example: y = 37 is in section
        // 2, so sections 1..3 (y 16 to 63) are checked. Neighbouring chunks are never consulted.
        int center = SectionPos.m_123171_(pos.m_123342_());
        for (int sy = center - radius; sy <= center + radius; sy++) {
            int idx = level.m_151566_(sy);
            // Section indices outside the chunk's array are skipped.
            if (idx < 0 || idx >= secs.length) {
                continue;
            }
            LevelChunkSection sec = secs[idx];
            if (sec == null || sec.m_188008_()) {
                continue;
            }
            // Callers treat true as "possibly present" and use false to skip work.
            if (sec.m_63002_(test)) {
                return true;
            }
        }
        return false;
    }

    // --- shared scan helpers ------------------------------------------------

    /** Searches up to {@code reach} cells up and down from ({@code x},
     *  {@code startY}, {@code z}), nearest first, for an open cell under a
     *  ceiling sturdy on its underside; null when none is found or an
     *  unloaded cell is reached. */
    static BlockPos ceilingCell(ServerLevel level, int x, int startY, int z, int reach) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int k = 0; k <= reach * 2; k++) {
            // Offsets go 0, -1, +1, -2, +2 and so on, and the first match wins. The search gives
            // up at the first unloaded cell, even if a later offset would be loaded.
            p.m_122178_(x, startY + ((k & 1) == 0 ? k / 2 : -((k + 1) / 2)), z);
            if (!ChunkEdgeGuard.isLoaded(level, p)) {
                return null;
            }
            if (isAir(level, p) && level.m_8055_(p.m_7494_()).m_60783_(level, p.m_7494_(), Direction.DOWN)) {
                return p.m_7949_();
            }
        }
        return null;
    }

    /** Mirror of {@link #ceilingCell}: nearest open cell around
     *  {@code startY + 1} that stands on a floor sturdy on top. */
    static BlockPos floorCell(ServerLevel level, int x, int startY, int z, int reach) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int k = 0; k <= reach * 2; k++) {
            // Same alternating order, but centred one above startY, on the cell resting on a floor
            // at startY.
            p.m_122178_(x, startY + 1 + ((k & 1) == 0 ? k / 2 : -((k + 1) / 2)), z);
            if (!ChunkEdgeGuard.isLoaded(level, p)) {
                return null;
            }
            if (isAir(level, p) && level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) {
                return p.m_7949_();
            }
        }
        return null;
    }

    /** Air or cave mycelium, loaded-guarded. */
    private static boolean isAir(ServerLevel level, BlockPos pos) {
        // Unloaded cells read as closed, so every scan built on this stops at chunk edges. Since
        // mycelium counts as open, hanging blocks can replace it.
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return false;
        }
        BlockState s = level.m_8055_(pos);
        // Cave mycelium counts as open space for the decorators.
        return s.m_60795_() || s.m_60713_(ModBlocks.CAVE_MYCELIUM.get());
    }

    private static int sq(int v) {
        return v * v;
    }
}
