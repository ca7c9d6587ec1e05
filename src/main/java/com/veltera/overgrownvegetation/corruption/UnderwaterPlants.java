package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.CharaBlock;
import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.block.WaterRootsBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;

/**
 * Grows underwater plants next to a block's water-source faces. Above the water, surface films (or, at
 * sea, a spore band) form on the column top; at sea, kelp stands on a fixed candidate grid; elsewhere the
 * bed gets sunken logs, leaf litter, chara or twigs. Bank blocks also hang water roots into the water.
 * Placement fields are deterministic hashes and value noise of the block coordinates.
 */
public final class UnderwaterPlants {
    /** Noise level above which a film patch forms on the water surface. */
    static final double FILM_THRESHOLD = 0.72;
    /** Noise level above which a film patch is spore film instead of algae film. */
    static final double SPORE_FILM_THRESHOLD = 0.67;
    /** Chance of a scattered film fleck on a surface column outside the patches. */
    static final double FILM_SCATTER_CHANCE = 0.25;
    /** Deepest water column that still gets scattered film. */
    static final int FILM_SCATTER_MAX_DEPTH = 10;
    /** Half-width of the sea spore band around the noise midline. */
    static final double BAND_HALF_WIDTH = 0.04;
    /** Columns within this distance of the midline join the band at {@link #BAND_SCATTER_CHANCE}. */
    static final double BAND_SCATTER_WIDTH = 0.065;
    static final double BAND_SCATTER_CHANCE = 0.25;
    /** Noise level where chara meadows begin. */
    static final double CHARA_MEADOW = 0.36;
    /** Noise levels for 2- and 3-tall chara stacks. */
    static final double CHARA_TALL2 = 0.48;
    static final double CHARA_TALL3 = 0.6;
    /** Noise level above which chara grows as kind B. */
    static final double CHARA_B = 0.61;
    /** Chances of water roots hanging from a bank's bottom face and from its side faces. */
    static final double ROOT_DOWN_CHANCE = 0.6;
    static final double ROOT_SIDE_CHANCE = 0.3;
    /** Hanging-root length range. */
    static final int ROOT_MIN = 2;
    static final int ROOT_MAX = 5;
    /** Grid spacing (blocks) of kelp candidate points: one candidate per cell. */
    static final int KELP_GRID = 4;
    /** Chance of a side frond below the summit. */
    static final double KELP_SIDE_FROND = 0.9;
    /** Summit fronds on all four sides span the top N blocks. */
    static final int KELP_CROSS_TOP = 3;
    /** Kelp height range. */
    static final int KELP_MIN = 12;
    static final int KELP_MAX = 18;
    /** Below this standing height no kelp is grown. */
    static final int KELP_MIN_STANDING = 8;
    /** Water blocks kept clear above the kelp top. */
    static final int KELP_HEADROOM = 2;
    /** Max column span probed for the surface. */
    static final int SURFACE_SCAN = 48;
    /** Chance of a sunken log on a bed column. */
    static final double SUNKEN_LOG_CHANCE = 0.015;
    /** Sunken log length range. */
    static final int SUNKEN_LOG_MIN = 3;
    static final int SUNKEN_LOG_MAX = 5;
    /** Shallowest water column that can sink a log. */
    static final int SUNKEN_LOG_DEPTH = 2;
    /** Noise level above which sunken leaf litter covers the bed. */
    static final double LITTER_PATCH = 0.56;
    /** Deepest water column that gets leaf litter. */
    static final int LITTER_MAX_DEPTH = 6;
    /** Chance of sunken twigs on bed columns with no other cover. */
    static final double TWIG_CHANCE = 0.06;

    private UnderwaterPlants() {}

    /** Overgrown oceans and the vanilla ocean tags count as sea. */
    public static boolean isSea(Holder<Biome> biome) {
        return ModBiomes.isOvergrownOcean(biome)
                || biome.m_203656_(BiomeTags.f_207603_)
                || biome.m_203656_(BiomeTags.f_207602_);
    }

    /**
     * Grows plants into the water-source blocks beside {@code pos}. Hanging-only blocks grow downward
     * only; bank blocks may also hang water roots.
     */
    public static void grow(ServerLevel level, BlockPos pos, BlockState self) {
        if (self.m_60795_() || self.m_60713_(Blocks.f_49990_)) {
            return; // nothing grows off air or water itself
        }
        if (!OvergrownVegetationConfig.COMMON.spawnUnderwaterPlants.get()) return;
        RandomSource random = level.f_46441_;
        // Hanging-only blocks skip every face except DOWN below.
        boolean rooted = self.m_204336_(ModTags.GROWTH_HANGING_ONLY);
        boolean rootBank = isBank(self);
        for (Direction face : Direction.values()) {
            if (rooted && face != Direction.DOWN) continue;
            BlockPos target = pos.m_121945_(face);
            // The loaded check comes first, so the state read never reaches into an unloaded
            // chunk.
            if (!ChunkEdgeGuard.isLoaded(level, target) || !isWaterSource(level.m_8055_(target))) continue;
            switch (face) {
                case UP -> growUp(level, target, random);
                case DOWN -> {
                    if (rootBank && random.m_188500_() < ROOT_DOWN_CHANCE) hangRoots(level, target, random);
                }
                default -> {
                    // Side roots only where the water above the target is not water.
                    if (rootBank && !level.m_6425_(target.m_7494_()).m_192917_(Fluids.f_76193_)) {
                        if (random.m_188500_() < ROOT_SIDE_CHANCE) hangRoots(level, target, random);
                    }
                }
            }
        }
    }

    /** Blocks that hang water roots: logs, tree fern trunks and overgrown soil. */
    static boolean isBank(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(ModBlocks.TREE_FERN_TRUNK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get());
    }

    static boolean isWaterSource(BlockState state) {
        // Flowing water is the same block but not a source, so it is rejected here.
        return state.m_60713_(Blocks.f_49990_) && state.m_60819_().m_76170_();
    }

    private static void growUp(ServerLevel level, BlockPos water, RandomSource random) {
        Holder<Biome> biome = level.m_204166_(water);
        boolean sea = isSea(biome);
        // This may be null; the bed below still grows, and only surface cover is skipped.
        BlockPos top = findSurface(level, water);
        if (top != null) {
            if (sea) {
                floatBand(level, top);
            } else if (!floatFilm(level, top) && top.m_123342_() - water.m_123342_() <= FILM_SCATTER_MAX_DEPTH) {
                // Outside the film patches, shallow columns still get the odd scattered fleck.
                scatterFilm(level, top);
            }
        }
        if (sea) {
            if (isKelpPoint(water.m_123341_(), water.m_123343_())) {
                growKelp(level, water, random);
            }
        } else {
            growBottom(level, water, top, random);
        }
    }

    /**
     * What sits on a non-sea water column's bed, in priority order: a sunken log, leaf litter in shallow
     * water, chara meadows, then scattered twigs.
     */
    static void growBottom(ServerLevel level, BlockPos floor, BlockPos top, RandomSource random) {
        int x = floor.m_123341_();
        int z = floor.m_123343_();
        // With no surface found, the depth counts as unlimited: a log can still sink, but leaf
        // litter never forms.
        int depth = top == null ? Integer.MAX_VALUE : top.m_123342_() - floor.m_123342_();
        // sinkLog runs, and draws from random, only on the rare hash hit. When it fails to fit,
        // the column falls through to the other covers.
        if (depth >= SUNKEN_LOG_DEPTH && hash01(x, z, 53441L) < SUNKEN_LOG_CHANCE
                && sinkLog(level, floor, random)) {
            return;
        }
        boolean carpet = depth <= LITTER_MAX_DEPTH
                && noise(7855L, x / 4.0, z / 4.0) >= LITTER_PATCH;
        if (carpet) {
            placeSunken(level, floor, ModBlocks.SUNKEN_LEAF_LITTER.get().m_49966_());
        } else if (noise(23066L, x / 5.0, z / 5.0) >= CHARA_MEADOW) {
            if (random.m_188500_() < OvergrownVegetationConfig.COMMON.underwaterGrowthChance.get()) {
                growChara(level, floor, random);
            }
        } else if (hash01(x, z, 28694L) < TWIG_CHANCE) {
            placeSunken(level, floor, ModBlocks.SUNKEN_TWIGS.get().m_49966_());
        }
    }

    /** Places only into source water the state can survive in. */
    private static boolean placeSunken(ServerLevel level, BlockPos floor, BlockState state) {
        if (!isWaterSource(level.m_8055_(floor)) || !state.m_60710_(level, floor)) return false;
        level.m_7731_(floor, state, 3);
        return true;
    }

    /**
     * Lays a run of three to five fallen logs along a random horizontal direction, over source water or
     * sunken cover resting on a sturdy bed. True if a run of at least the minimum length was placed.
     */
    public static boolean sinkLog(ServerLevel level, BlockPos floor, RandomSource random) {
        Direction axis = Direction.Plane.HORIZONTAL.m_235690_(random);
        // 3 + nextInt(3) gives 3–5.
        int width = SUNKEN_LOG_MIN + random.m_188503_(SUNKEN_LOG_MAX - SUNKEN_LOG_MIN + 1);
        List<BlockPos> spots = new ArrayList<>(width);
        for (int i = 0; i < width; i++) {
            BlockPos pos = floor.m_5484_(axis, i);
            BlockPos support = pos.m_7495_();
            // An unloaded spot counts as no footprint, so the run stops before its support is
            // read.
            BlockState existing = ChunkEdgeGuard.isLoaded(level, pos) ? level.m_8055_(pos) : null;
            boolean footprint = existing != null && (isWaterSource(existing)
                    || existing.m_60713_(ModBlocks.SUNKEN_LEAF_LITTER.get())
                    || existing.m_60713_(ModBlocks.SUNKEN_TWIGS.get())
                    || existing.m_60713_(ModBlocks.CHARA.get()));
            // The run ends at the first unsuitable spot; only the contiguous part starting at
            // floor counts.
            if (!footprint || !level.m_8055_(support).m_60783_(level, support, Direction.UP)) break;
            spots.add(pos);
        }
        // Nothing is placed unless at least three spots qualify, so a short run leaves the bed
        // untouched.
        if (spots.size() < SUNKEN_LOG_MIN) return false;
        BlockState becoming = ModBlocks.FALLEN_LOG.get().m_49966_()
                .m_61124_(FallenLogBlock.AXIS, axis.m_122434_());
        for (BlockPos spot : spots) {
            level.m_7731_(spot, becoming, 3);
        }
        return true;
    }

    /**
     * The air block right above the water column over {@code water}, or null when the column ends in
     * anything else, is not topped by a source block, reaches an unloaded chunk or runs past the scan range.
     */
    static BlockPos findSurface(ServerLevel level, BlockPos water) {
        BlockPos.MutableBlockPos cursor = water.m_122032_();
        // The bound is inclusive, so up to 49 blocks above are probed.
        for (int i = 0; i <= SURFACE_SCAN; i++) {
            cursor.m_122173_(Direction.UP);
            if (!ChunkEdgeGuard.isLoaded(level, cursor)) return null;
            BlockState state = level.m_8055_(cursor);
            // Blocks holding water keep the climb going; the first other block decides the result.
            if (state.m_60819_().m_192917_(Fluids.f_76193_)) continue;
            // The block under the air must hold a source, so a column topped by flowing water
            // yields null.
            return state.m_60795_() && level.m_6425_(cursor.m_7495_()).m_76170_()
                    ? cursor.m_7949_() : null;
        }
        return null;
    }

    /**
     * Grows a chara stack on {@code floor}. Height 1–3 follows the meadow noise, sometimes nudged by one;
     * the kind follows a second noise field. Shorter stacks are tried when the wanted one doesn't fit.
     */
    static void growChara(ServerLevel level, BlockPos floor, RandomSource random) {
        int x = floor.m_123341_();
        int z = floor.m_123343_();
        double field = noise(23066L, x / 5.0, z / 5.0);
        if (field < CHARA_MEADOW) return; // between meadows
        // A field of 0.4 wants 1 block, 0.5 wants 2 and 0.65 wants 3.
        int want = field >= CHARA_TALL3 ? 3 : field >= CHARA_TALL2 ? 2 : 1;
        if (random.m_188500_() < 0.3) {
            // A 30% nudge by ±1, clamped, so 1 can become 2 but never 0, and 3 never becomes 4.
            want = Mth.m_14045_(want + (random.m_188499_() ? 1 : -1), 1, 3);
        }
        CharaBlock.Kind kind = noise(2827L, x / 4.0, z / 4.0) >= CHARA_B
                ? CharaBlock.Kind.B : CharaBlock.Kind.A;
        Block chara = ModBlocks.CHARA.get();
        // Falls back to shorter stacks. If even a single block won't fit, nothing is placed.
        for (int h = want; h >= 1; h--) {
            if (CharaBlock.placeStack(level, floor, h, kind, chara)) return;
        }
    }

    /** Places algae or spore film on the surface where the film noise is high; true if placed. */
    static boolean floatFilm(ServerLevel level, BlockPos top) {
        int x = top.m_123341_();
        int z = top.m_123343_();
        if (noise(61722L, x / 6.0, z / 6.0) < FILM_THRESHOLD) return false;
        // The kind follows a separate, coarser field than the one deciding where film forms.
        boolean spores = noise(23310L, x / 10.0, z / 10.0) >= SPORE_FILM_THRESHOLD;
        return place(level, top, (spores ? ModBlocks.SPORE_FILM.get() : ModBlocks.ALGAE_FILM.get()).m_49966_());
    }

    /** Isolated film flecks on surface columns, picked by white-noise hashes. */
    static void scatterFilm(ServerLevel level, BlockPos top) {
        int x = top.m_123341_();
        int z = top.m_123343_();
        if (hash01(x, z, 23713L) >= FILM_SCATTER_CHANCE) return;
        // A second, independent hash reuses the 0.25 chance, so about a quarter of flecks are
        // spore film.
        boolean pale = hash01(x, z, 23311L) < FILM_SCATTER_CHANCE;
        place(level, top, (pale ? ModBlocks.SPORE_FILM.get() : ModBlocks.ALGAE_FILM.get()).m_49966_());
    }

    /**
     * Hangs water roots from {@code anchor} down through source water, {@link #ROOT_MIN}–{@link #ROOT_MAX}
     * blocks long; the lowest block is the tip.
     */
    public static void hangRoots(ServerLevel level, BlockPos anchor, RandomSource random) {
        Block block = ModBlocks.WATER_ROOTS.get();
        if (!WaterRootsBlock.isSupported(level, anchor, block)) return;
        // Inclusive bounds, so 2 to 5.
        int length = Mth.m_216271_(random, ROOT_MIN, ROOT_MAX);
        int depth = 0;
        BlockPos.MutableBlockPos cursor = anchor.m_122032_();
        // Counts source blocks straight down from the anchor; roots end early where the water or
        // the loaded area ends.
        while (depth < length && ChunkEdgeGuard.isLoaded(level, cursor)
                && isWaterSource(level.m_8055_(cursor))) {
            depth++;
            cursor.m_122173_(Direction.DOWN);
        }
        if (depth == 0) return;
        for (int i = 0; i < depth; i++) {
            level.m_7731_(anchor.m_6625_(i),
                    block.m_49966_().m_61124_(WaterRootsBlock.TIP, i == depth - 1), 3);
        }
    }

    /** Sea spore band on the surface along the midline of a large-scale noise field. */
    static void floatBand(ServerLevel level, BlockPos top) {
        int x = top.m_123341_();
        int z = top.m_123343_();
        // Distance from the noise midline decides band membership.
        double off = Math.abs(noise(47693L, x / 16.0, z / 16.0) - 0.5);
        boolean inBand = off < BAND_HALF_WIDTH
                || (off < BAND_SCATTER_WIDTH && hash01(x, z, 23719L) < BAND_SCATTER_CHANCE);
        if (inBand) place(level, top, ModBlocks.SEA_SPORE_BAND.get().m_49966_());
    }

    /** Deterministic candidate grid: one kelp spot per 4-block cell, jittered away from the cell edges. */
    static boolean isKelpPoint(int x, int z) {
        int cellX = Math.floorDiv(x, KELP_GRID);
        int cellZ = Math.floorDiv(z, KELP_GRID);
        // Cell coordinates are widened to long before scaling, so large cells don't wrap as int.
        long h = mix(cellX * 341873128712L + cellZ * 132897987541L + 28187L);
        // KELP_GRID − 2 = 2, so the jitter is 1 or 2. Kelp never stands on a cell's outer rows,
        // and kelps in neighbouring cells are at least 3 blocks apart along that axis.
        int jitterX = 1 + Math.floorMod(h, KELP_GRID - 2);
        // The shift by 8 takes the Z jitter from different hash bits than the X jitter.
        int jitterZ = 1 + Math.floorMod(h >>> 8, KELP_GRID - 2);
        return x == cellX * KELP_GRID + jitterX && z == cellZ * KELP_GRID + jitterZ;
    }

    /**
     * Grows one spore kelp: a stalk, two side arms and fronds, optionally standing on a small mound of the
     * ground block below. False if the water column is too low for it.
     */
    public static boolean growKelp(ServerLevel level, BlockPos floor, RandomSource random) {
        // Source water above the floor, capped at the scan range.
        int headroom = 0;
        // Counting starts at the floor block itself and goes upward.
        while (headroom < SURFACE_SCAN && ChunkEdgeGuard.isLoaded(level, floor.m_6630_(headroom))
                && isWaterSource(level.m_8055_(floor.m_6630_(headroom)))) headroom++;
        // A solid-rendering ground block without a block entity can be raised into a mound.
        BlockPos groundCursor = floor.m_7495_();
        BlockState groundState = level.m_8055_(groundCursor);
        boolean hasKnoll = groundState.m_60838_(level, groundCursor) && !groundState.m_155947_();
        int knollRise = hasKnoll ? 1 + random.m_188503_(2) : 0; // 1–2
        // A headroom of 20 with a 2-block mound caps the height at 16, leaving 2 water blocks
        // above the top.
        int height = Math.min(Mth.m_216271_(random, KELP_MIN, KELP_MAX),
                headroom - knollRise - KELP_HEADROOM);
        // This is checked before the mound is raised, so a kelp that doesn't fit changes nothing.
        if (height < KELP_MIN_STANDING) return false;
        if (hasKnoll) {
            // The cover is read from the ground before blocks are placed over it.
            buildMound(level, floor, groundState, OvergrownLayerData.isCovered(level, groundCursor), knollRise);
        }
        BlockPos base = floor.m_6630_(knollRise);
        BlockState stalk = ModBlocks.SPORE_KELP_STALK.get().m_49966_();
        for (int i = 0; i < height; i++) {
            // No water check here; the height cap keeps the stalk inside the water counted above.
            level.m_7731_(base.m_6630_(i), stalk, 3);
        }
        // Two arms at staggered fractional heights.
        Direction axis = Direction.Plane.HORIZONTAL.m_235690_(random);
        // The second arm points opposite or clockwise, never the same way as the first.
        Direction other = random.m_188499_() ? axis.m_122424_() : axis.m_122427_();
        // A height of 12 puts the arms at 5 and 9.
        placeArm(level, base.m_6630_(Math.round(height * 0.45f)), axis, random);
        placeArm(level, base.m_6630_(Math.round(height * 0.75f)), other, random);
        // Summit blocks get fronds on all four sides; lower blocks on one axis, alternating by height.
        for (int y = KELP_CROSS_TOP - 1; y < height; y++) {
            BlockPos node = base.m_6630_(y);
            // The top three blocks form the summit.
            boolean summit = y >= height - 3;
            for (Direction fronding : Direction.Plane.HORIZONTAL) {
                // X-facing fronds grow on even heights and Z-facing ones on odd heights, each kept
                // with a 90% chance.
                boolean alternating = (fronding.m_122434_() == Direction.Axis.X) == (y % 2 == 0);
                if (!summit && (!alternating || random.m_188500_() >= KELP_SIDE_FROND)) continue;
                // Each frond faces back toward the stalk; summit fronds are flagged with CORNER.
                frond(level, node.m_121945_(fronding), fronding.m_122424_(), summit);
            }
        }
        return true;
    }

    private static void placeArm(ServerLevel level, BlockPos at, Direction toward, RandomSource random) {
        BlockPos armTip = at.m_121945_(toward);
        if (!isWaterSource(level.m_8055_(armTip))) return;
        level.m_7731_(armTip, ModBlocks.SPORE_KELP_STALK.get().m_49966_(), 3);
        frond(level, armTip.m_121945_(toward), toward.m_122424_(), false);
        // Hangs one or two fronds below the arm tip.
        int depth = 1 + random.m_188503_(2);
        for (int i = 1; i <= depth; i++) {
            // Stops at the first blocked spot, so hanging fronds stay contiguous under the arm.
            if (!frond(level, armTip.m_6625_(i), Direction.UP, false)) break;
        }
    }

    /** Places one kelp frond into loaded source water; true if placed. */
    private static boolean frond(ServerLevel level, BlockPos pos, Direction side, boolean overhang) {
        if (!ChunkEdgeGuard.isLoaded(level, pos) || !isWaterSource(level.m_8055_(pos))) return false;
        level.m_7731_(pos, ModBlocks.SPORE_KELP_FROND.get().m_49966_()
                .m_61124_(SigillariaFringeBlock.FACING, side)
                .m_61124_(SigillariaFringeBlock.CORNER, overhang), 3);
        return true;
    }

    /**
     * Raises a mound of {@code with} under a kelp: a plus shape on the first course, single blocks above,
     * each placed into source water on a sturdy face; copies the overgrown cover when the ground had it.
     */
    private static void buildMound(ServerLevel level, BlockPos column, BlockState with, boolean covered, int rise) {
        for (int y = 0; y < rise; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // Course 0 is a plus of five blocks and higher courses only the centre. Each
                    // block needs a sturdy top below it, so upper courses rest on the course
                    // beneath.
                    if (Math.abs(x) + Math.abs(z) > (y == 0 ? 1 : 0)) continue; // diamond, widest low
                    BlockPos spot = column.m_7918_(x, y, z);
                    BlockPos resting = spot.m_7495_();
                    if (!isWaterSource(level.m_8055_(spot))
                            || !level.m_8055_(resting).m_60783_(level, resting, Direction.UP)) {
                        continue;
                    }
                    level.m_7731_(spot, with, 3);
                    if (covered) OvergrownLayerData.cover(level, spot);
                }
            }
        }
    }

    /** Places only into air the state can survive in. */
    private static boolean place(ServerLevel level, BlockPos pos, BlockState state) {
        // Only air is replaced, so an existing film or other surface block is left alone.
        if (!level.m_8055_(pos).m_60795_() || !state.m_60710_(level, pos)) return false;
        level.m_7731_(pos, state, 3);
        return true;
    }

    /** Smooth seeded value noise: smoothstep-interpolated grid hashes. */
    static double noise(long seed, double blockX, double blockZ) {
        // Floor rather than truncation, so negative coordinates map to the correct grid cell.
        int ix = Mth.m_14107_(blockX);
        int iz = Mth.m_14107_(blockZ);
        // Smoothstep gives zero slope at grid points, and t = 0.5 stays 0.5.
        double tx = smooth(blockX - ix);
        double tz = smooth(blockZ - iz);
        double lo = Mth.m_14139_(tx, hash01(ix, iz, seed), hash01(ix + 1, iz, seed));
        double hi = Mth.m_14139_(tx, hash01(ix, iz + 1, seed), hash01(ix + 1, iz + 1, seed));
        // A bilinear blend of [0, 1) hashes, so the result stays in [0, 1).
        return Mth.m_14139_(tz, lo, hi);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    static double hash01(int x, int z, long seed) {
        // Each coordinate is widened and scaled before the XOR with the seed.
        long hash = mix(x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ seed);
        return (hash >>> 11) * (1.0 / (1L << 53));
    }

    private static long mix(long z) {
        // Xor-shift and multiplication by an odd constant are both invertible, so distinct inputs
        // never collide. This mixer differs from the one in TreeSpacing; swapping either moves
        // every placement.
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }
}
