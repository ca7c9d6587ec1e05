package com.veltera.overgrownvegetation.base.gen;

import com.veltera.overgrownvegetation.base.build.BasePlacer;
import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.plan.BaseTerrain;
import com.veltera.overgrownvegetation.base.plan.BaseType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Single piece of a world-gen allied base. Its bounding box spans the whole
 * sampled terrain around the center, and {@link #postProcess} hands the
 * base's emission to {@link BasePlacer} for each chunk being generated.
 *
 * <p>The terrain samples are stored in NBT together with the roll
 * (center, rotation, seed, level, type, version).
 */
public final class AlliedBasePiece extends StructurePiece {

    private final BlockPos center;
    private final int rotation;
    private final long seed;
    private final int level;
    private final BaseType type;
    private final int version;
    /** Terrain sampler output — see {@link BaseTerrain#samples}. */
    private final short[] samples;
    /** Surface samples — see {@link BaseTerrain#surfaceSamples}. */
    private final short[] surface;
    /** Lazily built once; null until first use. */
    private volatile BaseSite emission;

    /** Build-time constructor: wraps the sampled terrain grid. */
    public AlliedBasePiece(BlockPos center, int rotation, long seed,
                           int level, BaseType type, int version,
                           short[] samples, short[] surface,
                           LevelHeightAccessor heights) {
        super(BaseStructures.ALLIED_BASE_PIECE.get(), 0,
                box(center, samples, surface, heights));
        this.center = center.immutable();
        this.rotation = rotation;
        this.seed = seed;
        this.level = level;
        this.type = type;
        this.version = version;
        this.samples = samples;
        this.surface = surface;
        // A null orientation leaves the base StructurePiece with no rotation or mirror. The rolled
        // rotation is applied only through BaseSite, which receives the rotation field.
        setOrientation(null);
    }

    /** Load-time constructor: everything comes from NBT. */
    public AlliedBasePiece(CompoundTag tag) {
        super(BaseStructures.ALLIED_BASE_PIECE.get(), tag);
        this.center = new BlockPos(tag.getInt("cx"), tag.getInt("cy"), tag.getInt("cz"));
        this.rotation = tag.getInt("rot");
        this.seed = tag.getLong("seed");
        // Level is clamped to 1..5 on load. A tag without "level" reads as 0 and becomes 1.
        this.level = Math.max(1, Math.min(5, tag.getInt("level")));
        this.type = BaseType.byId(tag.getString("type"));
        this.version = tag.getInt("ver");
        // NBT holds these as int[]. Casting back to short is lossless for anything written by
        // widen, but larger values would wrap.
        this.samples = narrow(tag.getIntArray("samples"));
        this.surface = narrow(tag.getIntArray("surface"));
        setOrientation(null);
    }

    private static BoundingBox box(BlockPos center, short[] samples, short[] surface,
                                   LevelHeightAccessor heights) {
        // Vertical extent comes from the samples: 16 blocks below the lowest
        // sample, 64 above the highest of samples and surface, clamped to the
        // build height. Horizontally the box spans 126 blocks each way.
        int floorY = Integer.MAX_VALUE;
        int ceilY = Integer.MIN_VALUE;
        for (int k = 0; k < samples.length; k++) {
            floorY = Math.min(floorY, samples[k]);
            // surface is indexed by samples' length, so it must be at least as long as samples.
            ceilY = Math.max(ceilY, Math.max(samples[k], surface[k]));
        }
        // Keeps one block above the build floor. For example, a lowest sample of 70 gives a bottom
        // of 54, and a highest of 90 gives a top of 154.
        int bottom = Math.max(heights.getMinBuildHeight() + 1, floorY - 16);
        int top = Math.min(heights.getMaxBuildHeight() - 1, ceilY + 64);
        // The box runs from center-126 to center+126 inclusive, so it is 253 blocks wide on each
        // horizontal axis.
        int half = 126;
        // Near the build ceiling, bottom can exceed top, so the pair is ordered to keep the box
        // valid.
        return new BoundingBox(center.getX() - half, Math.min(bottom, top),
                center.getZ() - half, center.getX() + half,
                Math.max(bottom, top), center.getZ() + half);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("cx", center.getX());
        tag.putInt("cy", center.getY());
        tag.putInt("cz", center.getZ());
        tag.putInt("rot", rotation);
        tag.putLong("seed", seed);
        tag.putInt("level", level);
        tag.putString("type", type.id);
        tag.putInt("ver", version);
        tag.putIntArray("samples", widen(samples));
        tag.putIntArray("surface", widen(surface));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Called once per chunk the box touches. Every call shares the same emission, and
        // BasePlacer places only the part for chunkPos.
        BasePlacer.placeGenerated(level, emission(level.getLevel().dimension()), chunkPos);
    }

    /**
     * The emission for this piece, built on first use and cached
     * (double-checked locking).
     */
    public BaseSite emission(ResourceKey<Level> dimension) {
        // The volatile field is read once into a local. Publishing through a volatile lets other
        // worldgen threads see a fully built site. Only the first call's dimension is used; later
        // calls get the cached site whatever they pass.
        BaseSite built = emission;
        if (built == null) {
            synchronized (this) {
                built = emission;
                if (built == null) {
                    built = BaseSite.forEmission(dimension, center, rotation, seed,
                            level, samples, surface, version, type);
                    emission = built;
                }
            }
        }
        return built;
    }

    /** Already-built emission, or null — never forces a build. */
    @Nullable
    BaseSite emissionIfBuilt() {
        return emission;
    }

    /**
     * A worldgen request carrying this piece's data (with copies of the
     * sample arrays) plus whatever emission is already built.
     */
    public BaseWorldgen.Request request(ResourceKey<Level> dimension) {
        // The request receives cloned arrays, so changes on its side cannot alter this piece's
        // saved samples. The emission may be null.
        return new BaseWorldgen.Request(dimension, center, rotation, seed,
                level, type, version, samples.clone(), surface.clone(),
                emissionIfBuilt());
    }

    public BlockPos center() { return center; }
    /** Terrain view of the stored samples. */
    public BaseTerrain terrain() { return BaseTerrain.fromSamples(samples, surface); }
    public int rotation() { return rotation; }
    public long seed() { return seed; }
    public int level() { return level; }
    public BaseType baseType() { return type; }
    public int version() { return version; }

    /** The grid arrays are shorts; NBT stores them as int[]. */
    private static int[] widen(short[] values) {
        int[] out = new int[values.length];
        for (int k = 0; k < values.length; k++) out[k] = values[k];
        return out;
    }

    private static short[] narrow(int[] values) {
        short[] out = new short[values.length];
        for (int k = 0; k < values.length; k++) out[k] = (short) values[k];
        return out;
    }
}
