package com.veltera.overgrownvegetation.gear;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Conduit ore, generated only near ley lines. When conduit ore turns into
 * overgrown conduit ore, {@link #onConverted} grows Small Root Crystal buds
 * into adjacent air or water, capped by {@code GearTierTable.Conduit#budMax}.
 */
public final class ConduitOre {

    private ConduitOre() {}

    /**
     * Read on each call, like the other gear tables.
     */
    private static GearTierTable.Conduit conduit() {
        return DesignData.gearTiers().conduit;
    }

    /** True if the generation position sits within a ley line's reach. */
    public static boolean nearLey(long seed, int x, int z) {
        // Inclusive: a distance exactly equal to leyReach counts as near.
        return LeyLines.distanceToLine(seed, x, z) <= conduit().leyReach;
    }

    /** The ore block a replaceable stone state becomes in a vein, or null. */
    public static Block oreFor(BlockState state) {
        // A state in neither tag yields null, which vein treats as not replaceable.
        if (state.m_204336_(BlockTags.f_144266_)) return ModGear.CONDUIT_ORE.get();
        if (state.m_204336_(BlockTags.f_144267_)) return ModGear.DEEPSLATE_CONDUIT_ORE.get();
        return null;
    }

    /** Place a vein at {@code start}, confined to the generating chunk. */
    public static int vein(LevelAccessor level, BlockPos start, RandomSource rng,
                           int size, int chunkX, int chunkZ) {
        int placed = 0;
        BlockPos cursor = start;
        // Capped at size * 4 steps, so a walk that keeps missing stone or leaving the chunk still
        // ends. The vein can come out smaller than size, or empty.
        for (int step = 0; step < size * 4 && placed < size; step++) {
            // Shifting by 4 gives the chunk index, also for negatives (-1 >> 4 is -1). Positions
            // outside the chunk are walked through but never set.
            if ((cursor.m_123341_() >> 4) == chunkX && (cursor.m_123343_() >> 4) == chunkZ) {
                Block ore = oreFor(level.m_8055_(cursor));
                // Counted only when the set succeeds; flag 2 updates clients without notifying
                // neighbors.
                if (ore != null && level.m_7731_(cursor, ore.m_49966_(), 2)) placed++;
            }
            cursor = cursor.m_121945_(Direction.m_235672_(rng));
            // Once the cursor drifts more than 3 from start it jumps back, keeping the vein
            // clustered.
            if (cursor.m_123333_(start) > 3) cursor = start;
        }
        return placed;
    }

    /** The generator: veins in stone, gated to ley proximity and chunk-local. */
    public static final class Placer extends Feature<NoneFeatureConfiguration> {
        public Placer(Codec<NoneFeatureConfiguration> codec) {
            super(codec);
        }

        @Override
        public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
            WorldGenLevel level = ctx.m_159774_();
            RandomSource rng = ctx.m_225041_();
            BlockPos anchor = ctx.m_159777_();
            // Every vein origin is drawn inside the anchor's chunk.
            int chunkX = anchor.m_123341_() >> 4;
            int chunkZ = anchor.m_123343_() >> 4;
            GearTierTable.Conduit c = conduit();

            // The configured band is clipped to the level's height; if nothing is left, nothing is
            // placed.
            int yMin = Math.max(c.minY, level.m_141937_());
            int yMax = Math.min(c.maxY, level.m_151558_() - 1);
            if (yMax < yMin) return false;

            long seed = level.m_7328_();
            boolean placed = false;
            // x, z and y are drawn before the ley check, so each attempt consumes the same random
            // draws whether or not it is near a ley line.
            for (int i = 0; i < c.veinsPerChunk; i++) {
                int x = (chunkX << 4) + rng.m_188503_(16);
                int z = (chunkZ << 4) + rng.m_188503_(16);
                // The + 1 makes both ends reachable: a band of -60 to 16 gives 77 possible
                // heights.
                int y = yMin + rng.m_188503_(yMax - yMin + 1);
                if (!nearLey(seed, x, z)) continue;
                placed |= vein(level, new BlockPos(x, y, z), rng,
                        Math.max(1, c.veinSize), chunkX, chunkZ) > 0;
            }
            // True if any vein placed at least one block.
            return placed;
        }
    }

    // ==================================================================
    // Overgrowth conversion bonus
    // ==================================================================

    /** True for the overgrown conduit ore blocks. */
    public static boolean isOvergrownOre(BlockState state) {
        return state.m_60713_(ModGear.OVERGROWN_CONDUIT_ORE.get())
                || state.m_60713_(ModGear.OVERGROWN_DEEPSLATE_CONDUIT_ORE.get());
    }

    /**
     * When a conduit ore has just become overgrown conduit ore, sprouts small
     * buds into adjacent air/water. Returns the number of buds placed.
     */
    public static int onConverted(ServerLevel level, BlockPos pos,
                                  BlockState oldState, BlockState newState) {
        // Only a change from plain ore to overgrown ore counts; every other transition places
        // nothing.
        if (!(oldState.m_60713_(ModGear.CONDUIT_ORE.get())
                || oldState.m_60713_(ModGear.DEEPSLATE_CONDUIT_ORE.get()))) return 0;
        if (!isOvergrownOre(newState)) return 0;
        return growBuds(level, pos, level.f_46441_);
    }

    /** Grow budding crystals into free faces around {@code pos}, capped. */
    public static int growBuds(LevelAccessor level, BlockPos pos, RandomSource rng) {
        GearTierTable.Conduit c = conduit();
        int existing = 0;
        List<Direction> free = new ArrayList<>();
        for (Direction dir : Direction.values()) {
            BlockState neighbor = level.m_8055_(pos.m_121945_(dir));
            // A bud on this face that already points this way counts toward budMax and leaves the
            // face taken.
            if (neighbor.m_60713_(ModGear.SMALL_ROOT_CRYSTAL.get())
                    && neighbor.m_61143_(AmethystClusterBlock.f_152006_) == dir) {
                existing++;
            } else if (neighbor.m_60795_() || neighbor.m_60713_(Blocks.f_49990_)) {
                free.add(dir);
            }
        }
        int placed = 0;
        // Shuffled with a Random seeded from rng, so which faces get buds follows rng, not the
        // fixed direction order.
        Collections.shuffle(free, new Random(rng.m_188505_()));
        for (Direction dir : free) {
            // Existing buds use the cap first: with budMax 2 and one bud present, at most one more
            // grows.
            if (existing + placed >= c.budMax) break;
            // Each free face rolls on its own; a budChance of 1.0 or more always passes, and 0
            // never does.
            if (rng.m_188500_() >= c.budChance) continue;
            // A bud grown into water is waterlogged, so the water stays.
            BlockState bud = ModGear.SMALL_ROOT_CRYSTAL.get().m_49966_()
                    .m_61124_(AmethystClusterBlock.f_152006_, dir)
                    .m_61124_(BlockStateProperties.f_61362_, level.m_8055_(pos.m_121945_(dir)).m_60713_(Blocks.f_49990_));
            // Flag 3 also notifies neighbors; only successful sets count.
            if (level.m_7731_(pos.m_121945_(dir), bud, 3)) placed++;
        }
        return placed;
    }
}
