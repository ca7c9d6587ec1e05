/*
 * Keeps the client's copy of the per-chunk spore-dust levels and swept-cell masks sent by the
 * server, tied to the level they arrived in. accept merges each square payload grid into two maps
 * and rebuilds render sections around chunks whose values changed. Everything is cleared when the
 * level changes, on logout, or when more than 20,000 chunks hold dust. columnLevel blends the four
 * nearest chunk levels, and swept tests one 4x4 column cell in a mask. hasDustAt chains a chunk
 * check, the surface rules, a minimum level from DesignData and the unjittered sweep test.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.SporeDustPayload;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client spore-dust mirror: per-chunk dust levels and swept-column masks. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class ClientSporeDust {

    /**
     * Dust level per packed chunk key; zero levels are removed, so a missing key and level 0 read
     * the same through get.
     */
    private static final Long2ByteOpenHashMap LEVELS = new Long2ByteOpenHashMap();

    /** Per-chunk column mask: bit {@code (z >> 2) * 4 + (x >> 2)} — swept columns. */
    private static final Long2IntOpenHashMap MASKS = new Long2IntOpenHashMap();

    /**
     * Level the maps were filled for; accept resets the maps for any other level, and the queries
     * treat the data as absent.
     */
    private static ClientLevel lastLevel;

    private ClientSporeDust() {
    }

    public static void accept(SporeDustPayload payload) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A payload arriving in a different level discards all data kept for the previous one.
        if (level != lastLevel) {
            LEVELS.clear();
            MASKS.clear();
            lastLevel = level;
        }
        LongOpenHashSet dirty = new LongOpenHashSet();
        for (int dz = 0; dz < payload.size(); dz++) {
            for (int dx = 0; dx < payload.size(); dx++) {
                int cx = payload.minCx() + dx;
                int cz = payload.minCz() + dz;
                long key = ChunkPos.m_45589_(cx, cz);
                // The grid is row-major with z as the row: with size 3, dx 1 and dz 2 read index
                // 7.
                int i = dz * payload.size() + dx;
                byte dustLevel = payload.levels()[i];
                int mask = payload.masks()[i];
                // Only changed chunks are stored and re-meshed; zero values are removed so absence
                // keeps meaning zero.
                if (dustLevel != LEVELS.get(key) || mask != MASKS.get(key)) {
                    if (dustLevel == 0) LEVELS.remove(key);
                    else LEVELS.put(key, dustLevel);
                    if (mask == 0) MASKS.remove(key);
                    else MASKS.put(key, mask);
                    // The 3x3 neighbourhood is rebuilt because columnLevel blends neighbouring
                    // chunks and a jittered sweep test can cross a chunk edge.
                    for (int ndx = -1; ndx <= 1; ndx++) {
                        for (int ndz = -1; ndz <= 1; ndz++) {
                            dirty.add(ChunkPos.m_45589_(cx + ndx, cz + ndz));
                        }
                    }
                }
            }
        }
        if (level != null) {
            for (long l : dirty) {
                markDirty(level, ChunkPos.m_45592_(l), ChunkPos.m_45602_(l));
            }
        }
        // A hard cap: past 20,000 dust chunks the whole mirror is dropped rather than single
        // entries evicted.
        if (LEVELS.size() > 20_000) {
            LEVELS.clear();
            MASKS.clear();
        }
    }

    /** Re-meshes a chunk's sections spanning its surface heights. */
    private static void markDirty(ClientLevel level, int cx, int cz) {
        // Looks the chunk up with false as the last argument; when null comes back there is
        // nothing to re-mesh.
        var chunk = level.m_7726_().m_62227_(cx, cz, false);
        if (chunk == null) {
            return;
        }
        int minY;
        int maxY;
        // In this dimension the range comes from NetherSurface instead of the heightmap scan.
        if (level.m_46472_() == Level.f_46429_) {
            minY = NetherSurface.bottomY(level);
            maxY = NetherSurface.topY(level);
        } else {
            minY = Integer.MAX_VALUE;
            maxY = Integer.MIN_VALUE;
            // Scans all 256 columns, x from the low four bits of i and z from the high four.
            for (int i = 0; i < 256; i++) {
                int height = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, i & 15, i >> 4);
                minY = Math.min(minY, height);
                maxY = Math.max(maxY, height);
            }
        }
        // Pad the surface range by one block on each side.
        int first = (minY - 1) >> 4;
        // The arithmetic shift floors negative heights too; for heights 63 to 70 the sections run
        // from 62 >> 4 = 3 to 71 >> 4 = 4.
        int last = (maxY + 1) >> 4;
        for (int cy = first; cy <= last; cy++) {
            Minecraft.m_91087_().f_91060_.m_109770_(cx, cy, cz);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(
            ClientPlayerNetworkEvent.LoggingOut event) {
        LEVELS.clear();
        MASKS.clear();
        lastLevel = null;
    }

    /** True when dust data is held for this level. */
    static boolean current(Level level) {
        return !LEVELS.isEmpty() && level == lastLevel;
    }

    /** True when the chunk or any of its eight neighbors carries dust. */
    static boolean nearDust(int cx, int cz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (LEVELS.get(ChunkPos.m_45589_(cx + dx, cz + dz)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Bilinear sample of the chunk dust levels at a block column. */
    static float columnLevel(int bx, int bz) {
        // Chunk levels are treated as sampled at chunk centres, so px is in chunk units measured
        // from the centre of chunk 0; bx 0 gives px -0.46875, between the centres of chunks -1 and
        // 0.
        float px = (bx + 0.5F) / 16F - 0.5F;
        float pz = (bz + 0.5F) / 16F - 0.5F;
        int chunkX = Mth.m_14143_(px);
        int chunkZ = Mth.m_14143_(pz);
        float fx = px - chunkX;
        float fz = pz - chunkZ;
        // top blends along x in row chunkZ, bottom does the same in row chunkZ + 1, and the two
        // rows are then blended along z.
        float top = LEVELS.get(ChunkPos.m_45589_(chunkX, chunkZ)) * (1 - fx)
                + LEVELS.get(ChunkPos.m_45589_(chunkX + 1, chunkZ)) * fx;
        float bottom = LEVELS.get(ChunkPos.m_45589_(chunkX, chunkZ + 1)) * (1 - fx)
                + LEVELS.get(ChunkPos.m_45589_(chunkX + 1, chunkZ + 1)) * fx;
        return top * (1 - fz) + bottom * fz;
    }

    /**
     * Whether the column's 4x4 cell is swept clear. {@code jitter} shifts the sampled column by up to one block
     * in each direction.
     */
    static boolean swept(int bx, int bz, boolean jitter) {
        if (MASKS.isEmpty()) {
            return false;
        }
        if (jitter) {
            // Deterministic jitter: floorMod keeps each offset in -1..1 even for a negative hash,
            // x from the low bits and z from the hash shifted right by 8.
            int noise = hash(bx * 31 + 7, bz * 17 + 3);
            bx += Math.floorMod(noise, 3) - 1;
            bz += Math.floorMod(noise >>> 8, 3) - 1;
        }
        // Each chunk has 16 cells of 4x4 columns; for bx 37 and bz 22 the local coordinates 5 and
        // 6 both fall in cell column and row 1, so bit 5 is tested.
        int mask = MASKS.get(ChunkPos.m_45589_(bx >> 4, bz >> 4));
        return mask != 0 && (mask & 1 << (((bz & 15) >> 2) * 4 + ((bx & 15) >> 2))) != 0;
    }

    /** Surfaces that take dust: not corrupted, not covered by the overgrown layer, not under an overgrown-like biome. */
    static boolean dustSurface(Level level, LevelChunk chunk,
                                       BlockPos pos,
                                       BlockState state) {
        return !state.m_204336_(ModTags.CORRUPTED)
                && !OvergrownLayerData.isCovered(chunk, pos, state)
                && !ModBiomes.isOvergrownLike(
                        level.m_204166_(pos.m_7494_()));
    }

    /** Whether dust lies at the block, after the sweeping mask. */
    public static boolean hasDustAt(BlockPos pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The chunk-level check runs first, so surface and biome lookups happen only where the
        // block's own chunk holds dust.
        if (level == null || level != lastLevel
                || LEVELS.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) <= 0) {
            return false;
        }
        var chunk = level.m_46745_(pos);
        if (!dustSurface(level, chunk, pos, level.m_8055_(pos))) {
            return false;
        }
        // Uses the blended level, so a block near its chunk edge can fall below minPercent even
        // though its own chunk has dust.
        return columnLevel(pos.m_123341_(), pos.m_123343_())
                >= DesignData.atmosphere().dust().minPercent()
                && !swept(pos.m_123341_(), pos.m_123343_(), false);
    }

    /**
     * Integer mixing hash for the jitter; multiplication overflow wraps as Java int arithmetic
     * defines, so the same column always gets the same result.
     */
    static int hash(int x, int z) {
        int h = x * 0x27D4_EB2D ^ z * 0x1656_67B1;
        h = (h ^ h >>> 15) * 0x2C1B_3C6D;
        return h ^ h >>> 12;
    }
}
