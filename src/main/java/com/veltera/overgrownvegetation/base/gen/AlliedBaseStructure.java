package com.veltera.overgrownvegetation.base.gen;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.base.build.BaseNoise;
import com.veltera.overgrownvegetation.base.plan.BasePlanner;
import com.veltera.overgrownvegetation.base.plan.BaseTerrain;
import com.veltera.overgrownvegetation.base.plan.BaseType;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * The allied base's worldgen structure. A chunk is accepted when its
 * biome is valid, no village or woodland mansion could start nearby, the
 * core terrain has no water and not too much relief, and no earlier
 * accepted candidate of the base cadence grid is too close.
 */
public final class AlliedBaseStructure extends Structure {
    public static final MapCodec<AlliedBaseStructure> CODEC = simpleCodec(AlliedBaseStructure::new);
    private static final int CROWD_MARGIN = 4;
    public static final int CORE_SAMPLE_RADIUS = 58;

    public AlliedBaseStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (!ExperimentalFeatures.worldgenEnabled()) {
            return Optional.empty();
        }
        RandomSpreadStructurePlacement cadence = dataPlacement(context);
        Rolled rolled = roll(context);
        // Crowding is tested only after an OK roll, because it re-rolls neighbouring cells. A null
        // cadence disables the crowding test.
        return (rolled.verdict() == Verdict.OK
                && (cadence == null || !crowded(context, cadence, rolled.level())))
                ? Optional.of(new GenerationStub(rolled.center(),
                        builder -> builder.addPiece(piece(context, rolled))))
                : Optional.empty();
    }

    /** The piece an accepted roll produces, with terrain sampled from its noise. */
    private static AlliedBasePiece piece(GenerationContext context, Rolled rolled) {
        BaseTerrain scan = BaseTerrain.sample(rolled.noise());
        return new AlliedBasePiece(rolled.center(), rolled.rotation(), rolled.seed(),
                rolled.level(), rolled.type(), 10,
                scan.samples(), scan.surfaceSamples(), context.heightAccessor());
    }

    /** The random-spread placement of the data-side structure set, or null. */
    @Nullable
    public static RandomSpreadStructurePlacement dataPlacement(GenerationContext context) {
        StructureSet set =
                context.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
                        .get(BaseStructures.ALLIED_BASE_SET);
        // Returns null when the set is absent or its placement is not a random spread.
        return set != null && set.placement() instanceof RandomSpreadStructurePlacement cadence
                ? cadence : null;
    }

    @Override
    public StructureType<?> type() {
        return BaseStructures.ALLIED_BASE.get();
    }

    /** Outcome of one roll at a chunk. */
    public enum Verdict { OK, BIOME, NEIGHBOUR, WATER, STEEP, CROWDED }

    /** Clearance radius in blocks for a base of the given level. */
    public static int reach(int level) {
        return level <= 1 ? 55 : 119;
    }

    /** A roll's verdict and, when accepted, the piece it produces. */
    public record Candidate(Verdict verdict, @Nullable AlliedBasePiece piece) {}

    public Candidate evaluate(GenerationContext context) {
        return evaluate(context, dataPlacement(context));
    }

    public Candidate evaluate(GenerationContext context, @Nullable RandomSpreadStructurePlacement cadence) {
        Rolled rolled = roll(context);
        if (rolled.verdict() != Verdict.OK) {
            return new Candidate(rolled.verdict(), null);
        }
        if (cadence != null && crowded(context, cadence, rolled.level())) {
            return new Candidate(Verdict.CROWDED, null);
        }
        return new Candidate(Verdict.OK, piece(context, rolled));
    }

    /**
     * Whether a candidate of the cadence grid in an earlier cell (lower x
     * cell, or same x cell and lower z cell) rolls OK and lies within the
     * two bases' combined reach plus margin.
     */
    private boolean crowded(GenerationContext context, RandomSpreadStructurePlacement cadence, int myLevel) {
        ChunkPos me = context.chunkPos();
        int spacing = cadence.spacing();
        int cx = Math.floorDiv(me.x, spacing);
        int cz = Math.floorDiv(me.z, spacing);
        // Uses the largest reach, 119, because the neighbour's level is unknown until it is
        // rolled.
        int maxReach = reach(5);
        // Search window covers this base's reach plus the largest possible neighbour's.
        int window = reach(myLevel) + maxReach + CROWD_MARGIN;
        // Worked example at spacing 32: level 5 gives a window of 119+119+4 = 242, a radius of 16
        // chunks and a step of 1, so 3×3 cells are scanned. Level 1 gives 178 and a radius of 12.
        int radius = (window / 16 + 1);   // in chunks
        int step = radius / spacing + 1; // cells to scan
        for (int dx = -step; dx <= step; dx++) {
            for (int dz = -step; dz <= step; dz++) {
                int ncx = cx + dx, ncz = cz + dz;
                // Only cells ordered before this one are compared.
                if (!(ncx < cx || (ncx == cx && ncz < cz))) {
                    continue;
                }
                ChunkPos potential = cadence.getPotentialStructureChunk(
                        context.seed(), ncx * spacing, ncz * spacing);
                // Cheap chunk-distance filter before the neighbour's roll.
                if (Math.max(Math.abs(potential.x - me.x), Math.abs(potential.z - me.z)) > radius) {
                    continue;
                }
                // A fresh context at the neighbour's chunk seeds its random from that chunk, so
                // this reproduces the roll the neighbour makes itself.
                Rolled neighbour = roll(new GenerationContext(
                        context.registryAccess(), context.chunkGenerator(), context.biomeSource(),
                        context.randomState(), context.structureTemplateManager(),
                        context.seed(), potential, context.heightAccessor(), context.validBiome()));
                // Compares chunk middles by Chebyshev distance. The test is strict, so exactly
                // touching the limit is allowed.
                if (neighbour.verdict() == Verdict.OK
                        && Math.max(Math.abs(potential.getMiddleBlockX() - me.getMiddleBlockX()),
                                Math.abs(potential.getMiddleBlockZ() - me.getMiddleBlockZ()))
                                < reach(myLevel) + reach(neighbour.level()) + CROWD_MARGIN) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One seed-deterministic roll at a chunk: center, rotation, seed, type,
     *  level and the terrain sampler. */
    private record Rolled(Verdict verdict, @Nullable BlockPos center, int rotation, long seed,
                          @Nullable BaseType type, int level, @Nullable BaseTerrain.Sampler noise) {
        static Rolled no(Verdict verdict) {
            return new Rolled(verdict, null, 0, 0L, null, 0, null);
        }
    }

    private Rolled roll(GenerationContext context) {
        DefenseTable params = DesignData.defense();
        ChunkPos chunkPos = context.chunkPos();
        int x = chunkPos.getMiddleBlockX();
        int z = chunkPos.getMiddleBlockZ();
        ChunkGenerator generator = context.chunkGenerator();
        int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        if (!context.validBiome().test(biomeAt(context, x, y, z))) {
            return Rolled.no(Verdict.BIOME);
        }
        // Biome and neighbour checks draw no random values, so rejecting here does not shift later
        // draws.
        if (near(context, BuiltinStructureSets.VILLAGES, params.baseWorldgenAvoidVillageChunks())
                || near(context, BuiltinStructureSets.WOODLAND_MANSIONS, params.baseWorldgenAvoidMansionChunks())) {
            return Rolled.no(Verdict.NEIGHBOUR);
        }
        RandomSource random = context.random();
        // Draw order is rotation, seed, type, level. Changing it changes every rolled base and
        // every crowding re-roll.
        int rotation = random.nextInt(4);
        long seed = random.nextLong();
        BaseType baseType = rollType(random, params);
        int level = rollLevel(random, params);
        BlockPos center = new BlockPos(x, y, z);
        // The same sampler serves the core check and, on accept, the piece's terrain.
        BaseTerrain.Sampler noise = BaseNoise.sampler(generator, context.randomState(),
                context.heightAccessor(), center, rotation);
        // 1 means water and 2 means too much relief. Any other value passes.
        int verdict = coreVerdict(noise, params.baseWorldgenCoreMaxRelief());
        if (verdict == 1) {
            return Rolled.no(Verdict.WATER);
        }
        if (verdict == 2) {
            return Rolled.no(Verdict.STEEP);
        }
        return new Rolled(Verdict.OK, center, rotation, seed, baseType, level, noise);
    }

    /** Coarse water probe points, checked before the full core scan. */
    private static final List<int[]> WATER_COARSE = BasePlanner.coreWaterPoints(16);
    /** Grid points of the core sample. */
    private static final List<int[]> CORE_POINTS =
            BaseNoise.gridPoints(CORE_SAMPLE_RADIUS);

    /**
     * Core test: the coarse water probe first, then the core relief check.
     * Returns 0 = pass, 1 = water, 2 = relief.
     */
    public static int coreVerdict(BaseTerrain.Sampler noise, int maxRelief) {
        BaseNoise.warm(noise, WATER_COARSE);
        // The coarse 16-spaced water probe runs before the full core sample.
        if (BasePlanner.anyWater(noise, WATER_COARSE)) {
            return 1;
        }
        BaseNoise.warm(noise, CORE_POINTS);
        return BasePlanner.coreCheck(
                BaseNoise.sampleCore(noise, CORE_SAMPLE_RADIUS), maxRelief);
    }

    private static Holder<Biome> biomeAt(GenerationContext context, int x, int y, int z) {
        return context.biomeSource().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                QuartPos.fromBlock(z), context.randomState().sampler());
    }

    /** Whether a structure of the given set could start within chunkRadius
     *  chunks, in a biome one of its structures accepts. */
    static boolean near(GenerationContext context,
                        ResourceKey<StructureSet> set,
                        int chunkRadius) {
        // A radius of zero or less disables the avoidance.
        if (chunkRadius <= 0) {
            return false;
        }
        var holder = context.registryAccess()
                .registryOrThrow(Registries.STRUCTURE_SET)
                .getHolder(set);
        if (holder.isEmpty() || !(holder.get().value().placement() instanceof RandomSpreadStructurePlacement placement)) {
            return false;
        }
        ChunkPos me = context.chunkPos();
        int s = placement.spacing();
        // floorDiv gives the correct cell for negative chunk coordinates. The range covers every
        // cell whose start chunk could fall within chunkRadius.
        for (int cx = Math.floorDiv(me.x - chunkRadius, s); cx <= Math.floorDiv(me.x + chunkRadius, s); cx++) {
            for (int cz = Math.floorDiv(me.z - chunkRadius, s); cz <= Math.floorDiv(me.z + chunkRadius, s); cz++) {
                ChunkPos potential = placement.getPotentialStructureChunk(context.seed(), cx * s, cz * s);
                if (Math.abs(potential.x - me.x) > chunkRadius || Math.abs(potential.z - me.z) > chunkRadius) {
                    continue;
                }
                int mx = potential.getMiddleBlockX(), mz = potential.getMiddleBlockZ();
                // The biome is taken at the surface height of the candidate chunk's middle.
                var biome = biomeAt(context, mx, context.chunkGenerator().getBaseHeight(
                        mx, mz, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
                        context.randomState()), mz);
                for (var entry : holder.get().value().structures()) {
                    if (entry.structure().value().biomes().contains(biome)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Weighted draw of a base type. */
    public static BaseType rollType(RandomSource random, DefenseTable params) {
        // Example: weights 3 and 1 give a total of 4. Rolls 0–2 pick the first type and roll 3
        // picks the second.
        int total = 0;
        for (BaseType type : BaseType.values()) {
            total += params.baseWorldgenTypeWeight(type.id);
        }
        // When every weight is zero, the result is always DEFENSE.
        if (total <= 0) {
            return BaseType.DEFENSE;
        }
        int roll = random.nextInt(total);
        for (BaseType type : BaseType.values()) {
            roll -= params.baseWorldgenTypeWeight(type.id);
            if (roll < 0) {
                return type;
            }
        }
        // Reached only if some weight is negative.
        return BaseType.DEFENSE;
    }

    /** Weighted draw of a level from 1 to 5. */
    public static int rollLevel(RandomSource random, DefenseTable params) {
        int total = 0;
        for (int level = 1; level <= 5; level++) {
            total += params.baseWorldgenLevelWeight(level);
        }
        if (total <= 0) {
            // With no positive total, the level is uniform over 1..5.
            return 1 + random.nextInt(5);
        }
        int roll = random.nextInt(total);
        for (int level = 1; level <= 5; level++) {
            roll -= params.baseWorldgenLevelWeight(level);
            if (roll < 0) {
                return level;
            }
        }
        return 5;
    }
}
