package com.veltera.overgrownvegetation.covered;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * Dims the light emission of blocks that sit under the overgrown layer.
 */
public final class CoveredLight
{
    private CoveredLight()
    {
    }

    /** Fraction of light a light-emitting source keeps while covered. */
    public static final float KEEP = 0.4F;

    /** Emission after {@link #KEEP}; dark sources stay dark. */
    public static int dim(int emission)
    {
        // The result is rounded to the nearest level. For example, 15 → 6, 14 → 6 (5.6), 2 → 1
        // (0.8), and 1 → 0 (0.4), so a level-1 source goes dark.
        return emission <= 0 ? 0 : Math.round(emission * KEEP);
    }

    /**
     * Returns the dimmed emission when the position is in its chunk's overgrown-layer set and the state
     * can be covered; otherwise, and whenever the chunk cannot be resolved or a lookup fails, the
     * emission is returned unchanged.
     */
    public static int emission(BlockState state, BlockGetter level, BlockPos pos, int emission)
    {
        // This can be queried from any block getter. Any lookup that throws leaves the vanilla
        // emission in place.
        try
        {
            LevelChunk chunk = chunkOf(level, pos);
            if (chunk == null)
            {
                return emission;
            }
            // getExistingData does not create the attachment, so a chunk without overgrowth data
            // gets none attached by this query.
            LongOpenHashSet covered = OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
            // Positions are stored as packed BlockPos longs.
            if (covered == null || covered.isEmpty() || !covered.contains(pos.asLong()))
            {
                return emission;
            }
            return OvergrownLayerData.canCover(state) ? dim(emission) : emission;
        }
        catch (RuntimeException exception)
        {
            return emission;
        }
    }

    @Nullable
    private static LevelChunk chunkOf(BlockGetter level, BlockPos pos)
    {
        // The shift floors toward negative infinity. For example, x = -1 gives chunk -1, not 0.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        if (level instanceof LevelChunk chunk)
        {
            // A chunk used as a getter only answers for its own positions. Any other position
            // yields null and the emission stays unchanged.
            return chunk.getPos().x == chunkX && chunk.getPos().z == chunkZ ? chunk : null;
        }
        if (level instanceof ImposterProtoChunk imposter)
        {
            return imposter.getWrapped();
        }
        if (level instanceof ServerLevel serverLevel)
        {
            // The lighting chunk may be null, a LevelChunk or a wrapper. unwrap turns anything
            // other than a full chunk into null.
            return unwrap(serverLevel.getChunkSource().getChunkForLighting(chunkX, chunkZ));
        }
        if (level instanceof Level world && world.isClientSide)
        {
            // The false flag means the chunk is neither loaded nor generated. Only chunks already
            // at FULL status count.
            ChunkAccess chunk = world.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
            return chunk instanceof LevelChunk full ? full : null;
        }
        return null;
    }

    @Nullable
    private static LevelChunk unwrap(@Nullable LightChunk chunk)
    {
        if (chunk instanceof LevelChunk full)
        {
            return full;
        }
        if (chunk instanceof ImposterProtoChunk imposter)
        {
            return imposter.getWrapped();
        }
        return null;
    }
}
