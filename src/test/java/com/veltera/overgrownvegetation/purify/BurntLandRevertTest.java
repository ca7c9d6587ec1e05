/*
 * Records the biome at the middle of chunk (0, 0) and burns the chunk. It then ages burnt land by
 * the revert time, schedules what is due and drains one job. The chunk's biome must match the one
 * it had before.
 */
package com.veltera.overgrownvegetation.purify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

/** Burnt land that falls due gets back the biome its chunk had before the fire. */
class BurntLandRevertTest {

    @Test
    void aBurntChunkFallenDueGetsItsBiomeBack() throws Exception {
        ServerLevel level = TestServer.overworld();
        LevelChunk chunk = level.getChunk(0, 0);
        // The middle column is sampled at the lowest build height.
        BlockPos middle = chunk.getPos().getMiddleBlockPosition(level.getMinBuildHeight());
        Holder<Biome> before = level.getBiome(middle);
        // flip must report that the chunk became burnt land.
        assertTrue(BurntLand.flip(level, chunk));
        // Ageing by exactly the revert time makes this chunk due.
        BurntLand.age(level.getServer(), BurntLand.REVERT_TICKS);
        BurntLand.scheduleDue(level.getServer());
        // A limit of 2 still gives 1, so only this chunk was waiting.
        assertEquals(1, BurntLand.drain(level, 2));
        // Noise biomes are stored per 4-block cell, so block coordinates are shifted right by 2.
        // For example, block x 8 becomes cell 2.
        Holder<Biome> after = chunk.getNoiseBiome(middle.getX() >> 2, middle.getY() >> 2, middle.getZ() >> 2);
        assertEquals(before, after, "the chunk's biome after the revert");
    }
}
