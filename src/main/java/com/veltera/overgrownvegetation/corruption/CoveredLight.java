package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;

/**
 * Dims the light emitted by covered blocks.
 */
public final class CoveredLight {

    private CoveredLight() {}

    /** Scales the light by the configured keep factor, rounded to the nearest level. */
    public static int dim(final int level) {
        // Math.round rounds halves up: with keep 0.5, 15 gives 8, 7 gives 4 and 1 gives 1. Zero
        // and negative input give 0.
        return level <= 0 ? 0 : (int) Math.round(level * DesignData.cover().lightKeep());
    }

    /**
     * Returns the dimmed emission for covered blocks and the unchanged emission otherwise,
     * including when the chunk cannot be resolved or anything fails.
     */
    public static int emission(final BlockState state, final BlockGetter level, final BlockPos pos, final int emission) {
        // Any RuntimeException falls back to the unchanged emission, so a failed lookup never
        // breaks a light query.
        try {
            final LevelChunk chunk = chunkOf(level, pos);
            if (chunk == null) return emission;
            // Only reads existing data; never creates the attachment here.
            final LongOpenHashSet covers =
                    OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
            if (covers == null || covers.isEmpty()) return emission;
            // Positions are matched in the packed-long form from m_121878_.
            if (!covers.contains(pos.m_121878_())) return emission;
            // Only blocks that can still carry a cover are dimmed.
            return OvergrownLayerData.canCover(state) ? dim(emission) : emission;
        } catch (RuntimeException e) {
            return emission;
        }
    }

    /** The chunk holding {@code pos}; {@code null} means "don't dim". */
    @Nullable
    private static LevelChunk chunkOf(final BlockGetter level, final BlockPos pos) {
        final int x = pos.m_123341_() >> 4;
        final int z = pos.m_123343_() >> 4;
        if (level instanceof LevelChunk chunk) {
            // A chunk used as the getter answers only for its own positions; a position elsewhere
            // gives null and stays undimmed.
            return chunk.m_7697_().f_45578_ == x && chunk.m_7697_().f_45579_ == z ? chunk : null;
        }
        if (level instanceof ImposterProtoChunk imposter) return imposter.m_62768_();
        if (level instanceof ServerLevel server) {
            // Only a LevelChunk, or the chunk an ImposterProtoChunk wraps, is used; any other
            // chunk type is not dimmed.
            return unwrap(server.m_7726_().m_6196_(x, z));
        }
        if (level instanceof Level clientLevel && clientLevel.f_46443_) {
            return clientLevel.m_6522_(x, z, ChunkStatus.f_62326_, false) instanceof LevelChunk lc ? lc : null;
        }
        return null;
    }

    @Nullable
    private static LevelChunk unwrap(@Nullable final LightChunk chunk) {
        if (chunk instanceof LevelChunk lc) return lc;
        if (chunk instanceof ImposterProtoChunk imposter) return imposter.m_62768_();
        return null;
    }
}
