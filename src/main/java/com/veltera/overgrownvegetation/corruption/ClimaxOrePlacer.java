/*
 * Adds ore veins to a chunk after its climax conversion: phloemite when any chunk within a square
 * radius holds a ley vein, and thylakite only when the chunk's sampled biome is the engulfed
 * crystal biome. Each ore's random stream is seeded from the world seed, the ore's own salt and
 * the chunk key, so a chunk gets the same vein paths for the same world. Veins are short random
 * walks that replace only blocks in the two replaceable tags, and place returns how many blocks of
 * each ore were set.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * 極相化したチャンクに鉱床を後から置く。
 * <p>
 * 乱数はワールドシードに専用の値を混ぜ、チャンク座標から引く。
 */
public final class ClimaxOrePlacer {

    /**
     * Separate salts give the two ores independent random streams for the same chunk.
     */
    private static final long PHLOEMITE_SALT = 0x5f10e4171a2bL;
    private static final long THYLAKITE_SALT = 0x7a1c0e2b9d33L;

    private ClimaxOrePlacer() {
    }

    /**
     * チャンクへ鉱床を置く。
     */
    public static Result place(ServerLevel level, ChunkPos chunk) {
        ClimaxTable tbl = DesignData.climax();
        long seed = level.getSeed();
        int phloemite = 0;
        int thylakite = 0;

        // 鉱脈の近くのチャンクだけ
        if (nearVein(seed, chunk, tbl.phloemiteChunkRadius())) {
            phloemite = placeVeins(level, chunk, tbl.phloemiteOre(),
                    ModBlocks.PHLOEMITE_ORE.get(), ModBlocks.DEEPSLATE_PHLOEMITE_ORE.get(),
                    seed ^ PHLOEMITE_SALT);
        }

        // 水晶系: エングルフド・クリスタルのバイオームのみ
        if (isCrystalBiome(level, chunk)) {
            thylakite = placeVeins(level, chunk, tbl.thylakiteOre(),
                    ModBlocks.THYLAKITE_ORE.get(), ModBlocks.DEEPSLATE_THYLAKITE_ORE.get(),
                    seed ^ THYLAKITE_SALT);
        }
        return new Result(phloemite, thylakite);
    }

    /**
     * 半径内(正方形)のチャンクに鉱脈があるか。
     */
    public static boolean nearVein(long seed, ChunkPos chunk, int radius) {
        // Scans (2r+1)^2 chunks, for example 25 for radius 2, and stops at the first hit. Radius 0
        // checks only the chunk itself, and a negative radius checks none and returns false.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (LeyVeinField.hasVeinInChunk(seed, chunk.x + dx, chunk.z + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCrystalBiome(ServerLevel level, ChunkPos chunk) {
        // Samples a single biome at the chunk's middle column, at the minimum build height.
        Holder<Biome> biome = level.getBiome(chunk.getMiddleBlockPosition(level.getMinBuildHeight()));
        return biome.is(ModBiomes.ENGULFED_CRYSTAL);
    }

    private static int placeVeins(ServerLevel level, ChunkPos chunk, ClimaxTable.Ore spec,
                                  Block oreBlock, Block deepOreBlock, long salt) {
        // A vein count or vein size of zero or less places nothing.
        if (spec.veinsPerChunk() <= 0 || spec.veinSize() <= 0) {
            return 0;
        }
        // Multiplication binds before ^, so the chunk key is scaled first and then mixed with the
        // salted seed.
        RandomSource rand = RandomSource.create(salt ^ chunk.toLong() * 0x9E3779B97F4A7C15L);
        LevelChunk data = level.getChunk(chunk.x, chunk.z);
        BlockState ore = oreBlock.defaultBlockState();
        BlockState deepOre = deepOreBlock.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        int placed = 0;

        for (int v = 0; v < spec.veinsPerChunk(); v++) {
            int x = rand.nextInt(16);
            int z = rand.nextInt(16);
            // Each vein starts at a random column inside the chunk, at a height drawn from the
            // triangular distribution around peakY.
            int y = triangular(rand, spec.minY(), spec.maxY(), spec.peakY());

            for (int i = 0; i < spec.veinSize(); i++) {
                // Steps outside the build height are skipped, but the walk continues, so a vein
                // can leave the valid range and come back into it.
                if (y >= minY && y < maxY) {
                    pos.set(chunk.getMinBlockX() + x, y, chunk.getMinBlockZ() + z);
                    BlockState at = data.getBlockState(pos);
                    // Ordinary replaceable blocks get the normal ore and deepslate-tagged blocks
                    // get the deepslate ore; anything else is left alone and not counted.
                    BlockState put = at.is(ModTags.CLIMAX_ORE_REPLACEABLE) ? ore
                            : at.is(ModTags.CLIMAX_DEEPSLATE_ORE_REPLACEABLE) ? deepOre : null;
                    if (put != null) {
                        level.setBlock(pos, put, Block.UPDATE_CLIENTS);
                        placed++;
                    }
                }
                // ランダムウォーク: 1歩ごとに6方向のどれかへ進む (x/z はチャンク内に留める)
                switch (rand.nextInt(6)) {
                    case 0 -> x = Math.min(15, x + 1);
                    case 1 -> x = Math.max(0, x - 1);
                    case 2 -> z = Math.min(15, z + 1);
                    case 3 -> z = Math.max(0, z - 1);
                    case 4 -> y++;
                    default -> y--;
                }
            }
        }
        return placed;
    }

    /** min-max 間の三角分布(peak 側に寄る)。 */
    public static int triangular(RandomSource rand, int min, int max, double peak) {
        // An empty or inverted range returns min without drawing a random number.
        if (max <= min) {
            return min;
        }
        double a = min;
        // Sampling uses the continuous range [min, max+1) with the mode at peak+0.5, clamped into
        // that range. The result is then floored, so every integer from min to max gets a full
        // unit of width.
        double b = max + 1.0;
        double c = Math.max(a, Math.min(b, peak + 0.5));
        double u = rand.nextDouble();
        double span = b - a;
        // This is the inverse CDF of the triangular distribution. Example: min 0, max 9, peak 4
        // give a 0, b 10 and c 4.5. Then u 0.2 yields sqrt(0.2*10*4.5) = 3, and u 0.45 yields 10 -
        // sqrt(0.55*10*5.5) = 4.5, which floors to 4.
        double value = u < (c - a) / span
                ? a + Math.sqrt(u * span * (c - a))
                : b - Math.sqrt((1.0 - u) * span * (b - c));
        // The floored value is clamped into the range min to max.
        return Math.max(min, Math.min(max, (int) Math.floor(value)));
    }

    public record Result(int phloemite, int thylakite) {
    }
}
