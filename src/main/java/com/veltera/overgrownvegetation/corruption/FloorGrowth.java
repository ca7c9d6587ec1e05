package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.BracketFungusBlock;
import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.block.HorsetailBlock;
import com.veltera.overgrownvegetation.block.LycopsidPlantBlock;
import com.veltera.overgrownvegetation.block.MedullosaBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.ecosystem.life.EcoDens;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Jungle-variant floor growth on corrupted ground: lycopsid and Medullosa
 * undergrowth, seeded peat patches with pools, horsetail stands near water and
 * fallen logs with bracket fungi.
 */
public final class FloorGrowth {

    /**
     * Separate salts keep the peat, pool, log and horsetail hashes apart, so one seed and position
     * roll independently in each field.
     */
    private static final long PEAT_SALT = 0x2545F4914F6CDD1DL;
    private static final long POOL_SALT = 0x6A09E667F3BCC909L;
    /**
     * K1 to K3 spread coordinates across 64 bits before mixing. Each axis takes its own
     * multiplier.
     */
    private static final long K1 = 0x9E3779B97F4A7C15L;
    private static final long K2 = 0xC2B2AE3D27D4EB4FL;
    private static final long K3 = 0x165667B19E3779F9L;
    /** Peat only turns up within this many blocks above sea level (or next to water). */
    private static final int LOWLAND_ABOVE_SEA = 4;

    /** Salt of the per-chunk fallen log attempts (see {@link #isFallenLogStart}). */
    private static final long LOG_SALT = 0x510E527FADE682D1L;
    /** How close to water a reed spot has to be for horsetail to replace it. */
    private static final int WATERSIDE_RADIUS = 5;
    /** Share of peat floor rolls that grow peat sprouts… */
    private static final double PEAT_SPROUTS_SHARE = 0.30;
    /** …and the share that grows peat litter. */
    private static final double PEAT_LITTER_SHARE = 0.30;
    /** Salt of the per-chunk horsetail stand. */
    private static final long HORSETAIL_SALT = 0x1F83D9ABFB41BD6BL;

    private FloorGrowth() {
    }

    /**
     * Tries to grow a jungle floor plant into the air cell {@code floor}, given the
     * ground state {@code floorState}. Returns true if something was placed.
     */
    public static boolean tryGrowUp(ServerLevel level, BlockPos floor, RandomSource random, BlockState floorState) {
        if (!level.m_8055_(floor).m_60795_() || !isJungle(level, floor)) {
            return false;
        }
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;

        if (floorState.m_60713_(ModBlocks.PEAT.get())) {
            double r = random.m_188500_();
            if (r < PEAT_SPROUTS_SHARE) {
                return place(level, floor, ModBlocks.PEAT_SPROUTS.get().m_49966_());
            }
            // One roll split into bands: below 0.30 sprouts, 0.30 to 0.60 litter, and the
            // remaining 40% grows nothing. Peat never falls through to the other layers.
            if (r < PEAT_SPROUTS_SHARE + PEAT_LITTER_SHARE) {
                return place(level, floor, ModBlocks.PEAT_LITTER.get().m_49966_());
            }
            return false;
        }

        // Medullosa is rolled before the carpet and lycopsid ground layers.
        if (random.m_188500_() < config.floorMedullosaChance.get() && growMedullosa(level, floor, random)) {
            return true;
        }

        // The ground layer: a carpet (sometimes a carpet-form lycopsid plant),
        // else a lycopsid.
        if (random.m_188500_() < config.floorCarpetChance.get()) {
            BlockState carpet = random.m_188500_() < config.floorCarpetPlantChance.get()
                    ? lycopsidPlant(random).m_61124_(LycopsidPlantBlock.CARPET, true)
                    : ModBlocks.LYCOPSID_CARPET.get().m_49966_();
            // A carpet that cannot survive returns false without trying a lycopsid.
            return place(level, floor, carpet);
        }
        // Each layer rolls its own chance, so shares multiply: the lycopsid only sees cases that
        // missed the Medullosa and carpet rolls.
        return random.m_188500_() < config.floorLycopsidChance.get() && growLycopsid(level, floor, random);
    }

    /** Place only if the state would survive there. */
    private static boolean place(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_60710_(level, pos)) {
            return false;
        }
        level.m_7731_(pos, state, 3);
        return true;
    }

    /** 50/50 selaginella or clubmoss. */
    private static BlockState lycopsidPlant(RandomSource random) {
        return (random.m_188499_() ? ModBlocks.SELAGINELLA : ModBlocks.CLUBMOSS)
                .get().m_49966_();
    }

    /**
     * Grows a lycopsid at {@code floor}: on the configured share an upright
     * two-block plant if the cell above is loaded and free, otherwise a low
     * selaginella or clubmoss.
     */
    public static boolean growLycopsid(ServerLevel level, BlockPos floor, RandomSource random) {
        if (random.m_188500_() < OvergrownVegetationConfig.COMMON.floorUprightShare.get()) {
            BlockPos above = floor.m_7494_();
            BlockState upright = ModBlocks.LYCOPSID_UPRIGHT.get().m_49966_();
            if (ChunkEdgeGuard.isLoaded(level, above) && level.m_8055_(above).m_60795_()
                    && upright.m_60710_(level, floor)) {
                DoublePlantBlock.m_153173_(level, upright, floor, 3);
                return true;
            }
        }
        // Also the fallback when the upright roll hit but the cell above was unloaded or occupied,
        // or the plant could not survive.
        return place(level, floor, lycopsidPlant(random));
    }

    /**
     * Grows one Medullosa at {@code floor}: trunk height 2 or 3 (50/50). Every cell
     * from the floor up to one above the crown must be loaded air, and the crown
     * needs loaded, non-solid cells on all four sides.
     */
    public static boolean growMedullosa(ServerLevel level, BlockPos floor, RandomSource random) {
        // The height counts trunk plus crown. 2 is trunk and crown; 3 adds a second trunk block.
        int height = random.m_188499_() ? 3 : 2;
        BlockState trunk = ModBlocks.MEDULLOSA_TRUNK.get().m_49966_()
                .m_61124_(MedullosaBlock.FLAG, true);
        if (!trunk.m_60710_(level, floor)) {
            return false;
        }
        // Checks floor up to floor+height, one above the crown. E.g. height 3 checks four cells.
        for (int dy = 0; dy <= height; dy++) {
            BlockPos at = floor.m_6630_(dy);
            if (!ChunkEdgeGuard.isLoaded(level, at) || !level.m_8055_(at).m_60795_()) {
                return false;
            }
        }
        BlockPos crown = floor.m_6630_(height - 1);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = crown.m_121945_(side);
            if (!ChunkEdgeGuard.isLoaded(level, adjacent)
                    || level.m_8055_(adjacent).m_60804_(level, adjacent)) {
                return false;
            }
        }
        // Only the bottom trunk gets FLAG, and the crown only at height 3. The middle trunk keeps
        // the default state.
        level.m_7731_(floor, trunk, 3);
        if (height == 3) {
            level.m_7731_(floor.m_7494_(), ModBlocks.MEDULLOSA_TRUNK.get().m_49966_(), 3);
        }
        level.m_7731_(crown, ModBlocks.MEDULLOSA_CROWN.get().m_49966_()
                .m_61124_(MedullosaBlock.FLAG, height == 3), 3);
        return true;
    }

    // ── surface hook, before plants ──────────────────────────────────────────────

    /**
     * Runs on an overgrown grass or dirt surface block with an open cell above it,
     * in the jungle variant and not underground: turns it into peat (and tries to dig
     * pools) inside a lowland peat patch, and lays a fallen log where a log start
     * falls. Returns the block state now at {@code floor}.
     */
    public static BlockState beforePlants(ServerLevel level, BlockPos floor, BlockState state) {
        if (!state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                && !state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())) {
            return state;
        }
        BlockPos above = floor.m_7494_();
        if (!ChunkEdgeGuard.isLoaded(level, above)) {
            return state; // never read into an unloaded chunk
        }
        BlockState aboveState = level.m_8055_(above);
        // Open means air, or a replaceable, fluid-free block. Water above does not count.
        if (!aboveState.m_60795_() && (!aboveState.m_247087_()
                || !aboveState.m_60819_().m_76178_())) {
            return state; // the cell above is occupied
        }
        if (!isJungle(level, floor) || CaveGrowth.isUnderground(level, floor, state)) {
            return state;
        }
        // exit() runs in finally, so the suppressor is released even if a placement throws. Every
        // block write of this hook happens inside it.
        CorruptionDropSuppressor.enter();
        try {
            long seed = level.m_7328_();
            int patchSpacing = OvergrownVegetationConfig.COMMON.floorPeatPatches.get();
            if (patchSpacing > 0 && inPeatPatch(seed, floor.m_123341_(), floor.m_123343_(), patchSpacing)
                    && isLowland(level, floor)) {
                level.m_7731_(floor, ModBlocks.PEAT.get().m_49966_(), 3);
                // Peat goes down first because tryDigPool only acts on peat.
                tryDigPool(level, floor);
                // Neighbouring peat may now qualify for a pool as well.
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    tryDigPool(level, floor.m_121945_(side));
                }
            }
            if (isFallenLogStart(seed, floor.m_123341_(), floor.m_123343_())) {
                // Only the start position is keyed on the seed. Direction, length, roots and fungi
                // come from the level's random, so the log's shape is not reproducible.
                placeFallenLog(level, floor, level.f_46441_);
            }
        } finally {
            CorruptionDropSuppressor.exit();
        }
        // Re-read because peat, a pool, or a log sunk into the ground may now stand at floor.
        return level.m_8055_(floor);
    }

    // ── peat patches: seed-keyed fields ──────────────────────────────────────────

    /**
     * Whether (x,z) lies inside a peat patch: each 16×16 cell holds 1 to
     * {@code spacing} lumps at seeded spots, and a block belongs to a lump when its
     * squared distance, jittered by ±0.5, is within the lump's seeded size of
     * 1.2–2.8. Pure function of the seed.
     */
    public static boolean inPeatPatch(long seed, int x, int z, int spacing) {
        int cellX = x >> 4;
        int cellZ = z >> 4;
        // The 3×3 block of cells is scanned because a lump seeded near a cell edge reaches into
        // the next cell.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long hash = mix(seed ^ PEAT_SALT
                        ^ (cellX + dx) * K1 ^ (cellZ + dz) * K2);
                // Gives 1 to spacing lumps. spacing must be positive, since floorMod by zero
                // throws; beforePlants guards this with patchSpacing > 0.
                int lumps = 1 + (int) Math.floorMod(hash, (long) spacing);
                for (int l = 0; l < lumps; l++) {
                    // Each lump re-mixes the chain, so lumps in one cell get different spots. Bits
                    // 0–3 and 4–7 give the offset 0–15 inside the cell.
                    hash = mix(hash);
                    double lumpX = ((cellX + dx) << 4) + (int) (hash & 15);
                    double lumpZ = ((cellZ + dz) << 4) + (int) ((hash >>> 4) & 15);
                    double dxs = x - lumpX;
                    double dzs = z - lumpZ;
                    double dist2 = dxs * dxs + dzs * dzs;
                    // The jitter is at least -0.5 and the size at most 2.8, so no dist2 above 3.3
                    // can pass. 9 is a loose bound that only skips the hashing below. Any bound of
                    // at least 3.3 gives the same result.
                    if (dist2 > 9) {
                        continue; // beyond the largest lump size
                    }
                    double radius = 1.2 + unit(mix(hash ^ K3)) * 1.6;
                    // The size is compared with the squared distance, so no block farther than
                    // about 1.8 blocks (√3.3) from a lump spot is included. The per-block jitter
                    // hash on x and z roughens the edge. E.g. a diagonal neighbour (dist2 2) with
                    // jitter -0.3 is in when the size is at least 1.7.
                    if (dist2 + (unit(mix(hash ^ x * K1 ^ z * K2)) - 0.5) <= radius) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if the floor is at most {@link #LOWLAND_ABOVE_SEA} above sea level or has
     * water within 5 blocks horizontally, at its level or one above.
     */
    private static boolean isLowland(ServerLevel level, BlockPos floor) {
        // E.g. with sea level 62, floors up to y 66 count as lowland without the water scan.
        if (floor.m_123342_() <= level.m_5736_() + LOWLAND_ABOVE_SEA) {
            return true;
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // 11×11 columns at the floor and one above, 242 probes. Unloaded cells are skipped rather
        // than failing the check.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    probe.m_122178_(floor.m_123341_() + dx, floor.m_123342_() + dy, floor.m_123343_() + dz);
                    if (ChunkEdgeGuard.isLoaded(level, probe)
                            && level.m_6425_(probe).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns a peat block into a pool on a seeded chance: the cell above must be open
     * and every side peat or pool water, the block below solid. The pool is one deep
     * over a peat pool bottom, or two deep on some seeds where the ground below and
     * around allows it. A shallow pool may grow horsetail from its bottom.
     */
    private static void tryDigPool(ServerLevel level, BlockPos spot) {
        if (!ChunkEdgeGuard.isLoaded(level, spot)
                || !level.m_8055_(spot).m_60713_(ModBlocks.PEAT.get())) {
            return;
        }
        long seed = level.m_7328_();
        // Keyed on y as well as x and z, so one column rolls separately at each height.
        long hash = mix(seed ^ POOL_SALT ^ spot.m_123341_() * K1 ^ spot.m_123343_() * K2
                ^ spot.m_123342_() * K3);
        if (unit(hash) >= OvergrownVegetationConfig.COMMON.floorPeatPoolChance.get()) {
            return;
        }
        BlockPos top = spot.m_7494_();
        BlockState topState = level.m_8055_(top);
        if (!topState.m_60795_() && (!topState.m_247087_()
                || !topState.m_60819_().m_76178_())) {
            return; // the cell above is occupied
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos cell = spot.m_121945_(side);
            if (!ChunkEdgeGuard.isLoaded(level, cell)) {
                return;
            }
            BlockState state = level.m_8055_(cell);
            // A neighbour that is already pool water counts as enclosure, whether shallow over a
            // pool bottom or deep over water. Adjacent pools therefore join.
            boolean pool = state.m_60713_(Blocks.f_49990_)
                    && level.m_8055_(cell.m_7495_()).m_60713_(ModBlocks.PEAT_POOL_BOTTOM.get());
            boolean deepPool = state.m_60713_(Blocks.f_49990_)
                    && level.m_8055_(cell.m_7495_()).m_60713_(Blocks.f_49990_);
            if (!state.m_60713_(ModBlocks.PEAT.get()) && !pool && !deepPool) {
                return; // the pool would not be enclosed
            }
        }
        BlockPos bottom = spot.m_7495_();
        if (!level.m_8055_(bottom).m_60804_(level, bottom)) {
            return;
        }
        // Bit 8 lies below the 53 bits unit() reads, so the depth choice does not depend on the
        // chance roll that let this spot through.
        boolean deep = (hash & 256) != 0
                && level.m_8055_(bottom.m_7495_()).m_60804_(level, bottom.m_7495_());
        if (deep) {
            // A second water layer needs solid or water on every side.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos wall = bottom.m_121945_(side);
                BlockState wallState = level.m_8055_(wall);
                if (!wallState.m_60804_(level, wall) && !wallState.m_60713_(Blocks.f_49990_)) {
                    deep = false;
                    break;
                }
            }
        }
        // A replaceable block above is cleared first, so nothing is left standing in the new
        // water.
        if (!topState.m_60795_()) {
            level.m_7731_(top, Blocks.f_50016_.m_49966_(), 3);
        }
        BlockState water = Blocks.f_49990_.m_49966_();
        // Deep: the old bottom turns to water and the pool bottom moves one lower, which is why
        // the block two below had to be solid.
        if (deep) {
            level.m_7731_(bottom.m_7495_(), ModBlocks.PEAT_POOL_BOTTOM.get().m_49966_(), 3);
            level.m_7731_(bottom, water, 3);
        } else {
            level.m_7731_(bottom, ModBlocks.PEAT_POOL_BOTTOM.get().m_49966_(), 3);
        }
        level.m_7731_(spot, water, 3);
        // bottom is now the pool bottom and spot a water source, so tryHorsetail takes its
        // in-water branch. Deep pools get no horsetail.
        if (!deep) {
            tryHorsetail(level, bottom);
        }
    }

    // ── horsetail stands ─────────────────────────────────────────────────────────

    /**
     * The horsetail stand anchor of a chunk as {x, z}, or {@code null} if the chunk
     * has none. Pure function of (seed, chunk).
     */
    public static int[] horsetailAnchor(long seed, int chunkX, int chunkZ) {
        long hash = mix(seed ^ HORSETAIL_SALT ^ chunkX * K1 ^ chunkZ * K2);
        // unit() stays below 1, so with HORSETAIL_STAND_CHANCE at 1.0 every chunk has a stand and
        // null is never returned.
        if (unit(hash) >= HORSETAIL_STAND_CHANCE) {
            return null;
        }
        hash = mix(hash);
        int originX = chunkX << 4;
        int originZ = chunkZ << 4;
        // Inset by 4 blocks so the stand (radius 2) stays inside the chunk.
        int insetX = HORSETAIL_RADIUS_SQ;
        int insetZ = HORSETAIL_RADIUS_SQ;
        // With an inset of 4 the mask is 15 - 8 = 7, giving offsets 4 to 11, so a radius-2 stand
        // spans 2 to 13 inside the chunk. The mask only gives a contiguous range while 15 -
        // 2·inset is one less than a power of two. X takes bits 0–2, Z bits 3–5.
        return new int[] {
                originX + insetX + (int) (hash & (15 - 2 * insetX)),
                originZ + insetZ + (int) ((hash >>> 3) & (15 - 2 * insetZ))
        };
    }

    /** Chance that a chunk has a horsetail stand. */
    static final double HORSETAIL_STAND_CHANCE = 1.0;

    /** Squared distance from the anchor within which a plant may grow. */
    static final int HORSETAIL_RADIUS_SQ = 4;

    /** Share of cells within the stand that actually grow a plant. */
    static final double HORSETAIL_DENSITY = 0.75;

    /** How close to water a horsetail on dry ground must be. */
    static final int HORSETAIL_WATER_RADIUS = 2;

    /**
     * The plant height the stand would grow at (x,z), 2 to 4, or 0 outside the stand
     * or where it is thinned out. Pure function of the seed.
     */
    public static int horsetailHeightAt(long seed, int x, int z) {
        int[] anchor = horsetailAnchor(seed, x >> 4, z >> 4);
        if (anchor == null) {
            return 0;
        }
        int dx = x - anchor[0];
        int dz = z - anchor[1];
        // Radius 2 squared: the anchor plus 12 cells with dx² + dz² ≤ 4, 13 in all. About 75% of
        // them grow.
        if (dx * dx + dz * dz > HORSETAIL_RADIUS_SQ) {
            return 0;
        }
        long hash = mix(seed ^ HORSETAIL_SALT ^ x * K3 ^ z * K1);
        if (unit(hash) >= HORSETAIL_DENSITY) {
            return 0;
        }
        // floorMod keeps this non-negative for negative hashes, giving heights 2, 3 or 4.
        return 2 + (int) Math.floorMod(mix(hash), 3L);
    }

    /**
     * Grows a horsetail stem on {@code floor} if the spot is in its chunk's stand,
     * the floor is a sturdy jungle surface, and either the cell above is air with
     * water nearby, or it is a water source with air above (the stem then stands one
     * block taller, rising out of the water). Every cell the stem needs must be air.
     */
    public static boolean tryHorsetail(ServerLevel level, BlockPos floor) {
        int height = horsetailHeightAt(level.m_7328_(), floor.m_123341_(), floor.m_123343_());
        // This loaded check uses the height before any increment. On dry ground that is one cell
        // above the stem's top. In water it is the stem's top cell.
        if (height <= 0 || !ChunkEdgeGuard.isLoaded(level, floor.m_6630_(height + 1))
                || !isJungle(level, floor)) {
            return false;
        }
        BlockState floorState = level.m_8055_(floor);
        if (!floorState.m_60783_(level, floor, Direction.UP)
                || CaveGrowth.isUnderground(level, floor, floorState)) {
            return false;
        }
        BlockPos base = floor.m_7494_();
        BlockState baseState = level.m_8055_(base);
        int firstFree;
        if (baseState.m_60795_()) {
            if (!nearWater(level, floor, HORSETAIL_WATER_RADIUS)) {
                return false;
            }
            firstFree = 1;
        } else {
            if (!baseState.m_60713_(Blocks.f_49990_) || !baseState.m_60819_().m_76170_()
                    || !level.m_8055_(base.m_7494_()).m_60795_()) {
                return false;
            }
            height++; // the lowest stem cell stands in the water
            firstFree = 2;
        }
        // Dry ground, height 3: the stem fills floor+1 to floor+3, and the loop checks floor+2 and
        // floor+3. In water, height 3 becomes 4: floor+1 is the water, floor+2 was checked above,
        // and the loop checks floor+3 and floor+4.
        for (int dy = firstFree; dy < height; dy++) {
            if (!level.m_8055_(floor.m_6630_(dy + 1)).m_60795_()) {
                return false;
            }
        }
        HorsetailBlock.placeStem(level, base, height, ModBlocks.HORSETAIL.get().m_49966_());
        return true;
    }

    /** Whether horsetail replaces a reed at {@code pos}: jungle, with water nearby. */
    public static boolean replacesReedAt(ServerLevel level, BlockPos pos) {
        // Looks around the block below the reed, so the band runs from two below the reed up to
        // its own level.
        return isJungle(level, pos) && nearWater(level, pos.m_7495_(), WATERSIDE_RADIUS);
    }

    /** Whether loaded water lies within {@code radius} horizontally and one block vertically. */
    static boolean nearWater(ServerLevel level, BlockPos pos, int radius) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // (2r+1)² columns over three heights: radius 5 gives 363 probes, radius 2 gives 75.
        // Unloaded cells are skipped.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    probe.m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
                    if (ChunkEdgeGuard.isLoaded(level, probe)
                            && level.m_6425_(probe).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ── fallen logs: roots, steps and bracket fungi ──────────────────────────────

    /**
     * Whether (x,z) is the start of one of its chunk's two fallen log attempts. Each
     * attempt rolls its own chance and position; pure function of the world seed.
     */
    static boolean isFallenLogStart(long seed, int x, int z) {
        // A changed chance turns attempts on or off but never moves their spots.
        double chance = OvergrownVegetationConfig.COMMON.floorFallenLogChance.get();
        int cx = x >> 4;
        int cz = z >> 4;
        for (int attempt = 0; attempt < 2; attempt++) {
            // Two attempts per chunk, each with its own chance and spot, so a chunk has zero, one
            // or two starts. Both can fall on the same column.
            long hash = mix(seed ^ LOG_SALT ^ cx * K1 ^ cz * K2 ^ attempt * K3);
            if (unit(hash) >= chance) {
                continue;
            }
            hash = mix(hash);
            // Bits 0–3 and 4–7 pick the local x and z. x & 15 matches x >> 4 for negative
            // coordinates too.
            if ((x & 15) == (int) (hash & 15) && (z & 15) == (int) ((hash >>> 4) & 15)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays a fallen log of length 4-9 from {@code site} in a random horizontal
     * direction over corrupted ground, sometimes sunk into the ground, sometimes with
     * a one-block gap after which it re-settles on the ground. On a roll it gets an
     * upright root end with a root hole behind it; bracket fungi grow beside it.
     * Needs at least three log blocks to be placed at all.
     */
    public static boolean placeFallenLog(ServerLevel level, BlockPos site, RandomSource random) {
        Direction toward = Direction.Plane.HORIZONTAL.m_235690_(random);

        int length = 4 + random.m_188503_(6);
        boolean deathDowned = random.m_188501_() < 0.35F;
        boolean tookRoot = random.m_188501_() < 0.35F;

        // A gap is rolled only for logs of 7 or more. It falls at index 3 to length-4, e.g. 3 for
        // length 7 and 3 to 5 for length 9, so three cells precede it and at least three follow.
        int rampStart = length >= 7 && random.m_188501_() < 0.3F ? 3 + random.m_188503_(length - 6) : -1;
        List<BlockPos> run = new ArrayList<>();
        // A downed log sits at ground level, replacing soil. Otherwise it lies one block above the
        // ground.
        int groundY = site.m_123342_() + (deathDowned ? 0 : 1);
        boolean nextStep = false;
        for (int i = 0; i < length; i++) {
            if (i == rampStart) {
                nextStep = true;
                continue;
            }
            int logX = site.m_123341_() + toward.m_122429_() * i;
            int logZ = site.m_123343_() + toward.m_122431_() * i;
            int floorY = groundTop(level, logX, logZ, groundY + 2, groundY - 3);

            if (floorY == Integer.MIN_VALUE
                    || !isCorruptedGround(level, logX, floorY, logZ)) {
                // Every failure ends the run, so the run is the unbroken stretch from site,
                // bridged once across the gap.
                break;
            }
            if (nextStep) {
                // After the gap the log re-settles on the ground here…
                groundY = deathDowned ? floorY : floorY + 1;
                nextStep = false;

                // …but never more than one block off its start height.
                if (Math.abs(groundY - (site.m_123342_() + (deathDowned ? 0 : 1))) > 1) {
                    break;
                }
            }
            int drop = groundY - floorY;

            // The log may hang at most two blocks over the ground. At drop 0 it sinks into the
            // soil, and canTake then demands soil.
            if (drop < 0 || drop > 2) {
                break; // ground rises into the log or falls away too far
            }
            BlockPos trunk = new BlockPos(logX, groundY, logZ);
            if (!canTake(level, trunk, drop == 0)) {
                break;
            }
            run.add(trunk);
        }
        // Nothing is written until the whole run is known, so a log shorter than three leaves the
        // world untouched.
        if (run.size() < 3) {
            return false;
        }
        BlockState state = ModBlocks.FALLEN_LOG.get().m_49966_()
                .m_61124_(FallenLogBlock.AXIS, toward.m_122434_());
        for (BlockPos trunk : run) {
            level.m_7731_(trunk, state, 3);
        }

        EcoDens.onFallenLogPlaced(level, run);
        if (tookRoot) {
            // The root stands one cell behind the first log, opposite the direction of fall.
            BlockPos rootBase = run.get(0).m_121945_(toward.m_122424_());
            boolean rooted = true;

            // All three cells are checked before any is written. The lowest must be soil, the two
            // above open.
            for (int dy = -1; dy <= 1 && rooted; dy++) {
                rooted = canTake(level, rootBase.m_6630_(dy), dy == -1);
            }
            if (rooted) {
                for (int dy = -1; dy <= 1; dy++) {
                    level.m_7731_(rootBase.m_6630_(dy), state.m_61124_(FallenLogBlock.ROOT, true), 3);
                }
                digRootHole(level, rootBase.m_121945_(toward.m_122424_()));
            }
        }

        // 2 to 4 fungi, with at most four tries each (8 to 16 tries in all). Fungi that find no
        // spot are simply left out.
        int fungi = 2 + random.m_188503_(3);
        Block fungusBlock = ModBlocks.BRACKET_FUNGUS.get();
        int placed = 0;

        for (int attempt = 0; attempt < fungi * 4 && placed < fungi; attempt++) {
            BlockPos trunk = run.get(random.m_188503_(run.size()));
            Direction side = random.m_188499_()
                    ? toward.m_122427_() : toward.m_122428_();
            BlockPos adjacent = trunk.m_121945_(side);
            BlockState spot = level.m_8055_(adjacent);
            // Only air or a replaceable, fluid-free block beside the log.
            if (!spot.m_60795_() && (!spot.m_247087_() || !spot.m_60819_().m_76178_())) {
                continue;
            }
            int floorY = groundTop(level, adjacent.m_123341_(), adjacent.m_123343_(), adjacent.m_123342_(),
                    adjacent.m_123342_() - 3);
            if (floorY == Integer.MIN_VALUE
                    || !isCorruptedGround(level, adjacent.m_123341_(), floorY, adjacent.m_123343_())) {
                continue; // needs corrupted ground below within three blocks
            }
            BlockState mushroom = BracketFungusBlock.forWall(fungusBlock, side, adjacent);
            if (mushroom.m_60710_(level, adjacent)) {
                level.m_7731_(adjacent, mushroom, 3);
                placed++;
            }
        }
        // True once the log is down, even if no root or fungus fits.
        return true;
    }

    /**
     * Scanning down from {@code yTop} to {@code yBottom}, the y of the first solid,
     * non-replaceable, fluid-free block if its top face is sturdy;
     * {@link Integer#MIN_VALUE} otherwise, if none is found or a cell is unloaded.
     */
    private static int groundTop(ServerLevel level, int logX, int logZ, int yTop, int yBottom) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = yTop; y >= yBottom; y--) {
            pos.m_122178_(logX, y, logZ);
            if (!ChunkEdgeGuard.isLoaded(level, pos)) {
                return Integer.MIN_VALUE; // never read unloaded ground
            }
            BlockState state = level.m_8055_(pos);
            // The first solid, non-replaceable, fluid-free block decides. If its top is not
            // sturdy, the scan ends with MIN_VALUE instead of looking further down.
            if (!state.m_60795_() && !state.m_247087_() && state.m_60819_().m_76178_()) {
                return state.m_60783_(level, pos, Direction.UP) ? y : Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Whether the block at (x, y, z) carries the corrupted tag. */
    private static boolean isCorruptedGround(ServerLevel level, int logX, int floorY, int logZ) {
        return level.m_8055_(new BlockPos(logX, floorY, logZ)).m_204336_(ModTags.CORRUPTED);
    }

    /**
     * May a fallen log overwrite {@code pos}? With {@code soil} only overgrown grass,
     * overgrown dirt or peat; otherwise air or a replaceable, fluid-free block.
     */
    private static boolean canTake(ServerLevel level, BlockPos pos, boolean soil) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) {
            return false; // never write into an unloaded chunk
        }
        BlockState state = level.m_8055_(pos);
        if (soil) {
            return state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                    || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
                    || state.m_60713_(ModBlocks.PEAT.get());
        }
        return state.m_60795_() || (state.m_247087_() && state.m_60819_().m_76178_());
    }

    /**
     * Turns the ground behind a root end into a one-block water hole over a peat pool
     * bottom, if the ground is soil enclosed by solid blocks below and on all sides.
     */
    private static void digRootHole(ServerLevel level, BlockPos anchor) {
        int y = groundTop(level, anchor.m_123341_(), anchor.m_123343_(), anchor.m_123342_() + 1,
                anchor.m_123342_() - 2);

        if (y == Integer.MIN_VALUE) {
            return;
        }
        BlockPos hole = new BlockPos(anchor.m_123341_(), y, anchor.m_123343_());
        // The hole itself must be overgrown grass, overgrown dirt or peat.
        if (!canTake(level, hole, true)) {
            return;
        }
        BlockState below = level.m_8055_(hole.m_7495_());

        if (!below.m_60804_(level, hole.m_7495_())) {
            return;
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos wall = hole.m_121945_(side);
            if (!ChunkEdgeGuard.isLoaded(level, wall)
                    || !level.m_8055_(wall).m_60804_(level, wall)) {
                return;
            }
        }
        BlockState above = level.m_8055_(hole.m_7494_());
        if (!above.m_60795_()) {
            if (!above.m_247087_() || !above.m_60819_().m_76178_()) {
                return;
            }
            level.m_7731_(hole.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
        // The pool bottom is placed first, then the water.
        level.m_7731_(hole.m_7495_(), ModBlocks.PEAT_POOL_BOTTOM.get().m_49966_(), 3);
        level.m_7731_(hole, Blocks.f_49990_.m_49966_(), 3);
    }

    // ── test support ─────────────────────────────────────────────────────────────

    /** Test override for {@link #isJungle}; null outside {@link #runAsJungle}. */
    @Nullable
    private static Boolean jungleForTests;

    public static void runAsJungle(boolean jungle, Runnable action) {
        // Reset to null in finally even if the action throws. Calls do not nest: an inner call
        // resets to null, not to the outer value.
        jungleForTests = jungle;
        try {
            action.run();
        } finally {
            jungleForTests = null;
        }
    }

    /** Jungle-forced variant of {@link #runAsJungle(boolean, Runnable)}. */
    public static void runAsJungle(Runnable action) {
        runAsJungle(true, action);
    }

    static boolean isJungle(ServerLevel level, BlockPos pos) {
        if (jungleForTests != null) {
            return jungleForTests;
        }
        // A missing variant counts as jungle.
        OvergrowthVariant variant = OvergrowthRegionMap.blendedVariantAt(level, pos.m_123341_(), pos.m_123343_(), 1);
        return variant == null || variant == OvergrowthVariant.JUNGLE;
    }

    private static long mix(long z) {
        // A pure function of its input, so every seeded field here follows from the world seed and
        // coordinates alone.
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales by 2^-53, so the result lies in [0, 1) and never
        // reaches 1. E.g. all bits set gives 1 - 2^-53.
        return (value >>> 11) * 0x1.0p-53;
    }
}
