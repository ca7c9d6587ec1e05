/*
 * Places a forced tree with a fixed config and random seed 1 on the surface of a far column. It
 * then counts oak logs around the 2x2 trunk, from one block below the base to eight above. All 24
 * root logs must be one block below the base, and none may be at or above it.
 */
package com.veltera.overgrownvegetation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModFeatures;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** The roots of a 2-wide trunk follow the ground beside it. */
class ForcedTreeFeatureTest {

    @Test
    void rootsOfAWideTrunkStayOnTheGround() throws Exception {
        ServerLevel level = TestServer.overworld();
        int x = 24008, z = 3208;
        // Loads the 3x3 chunks around the column: 24008 >> 4 is 1500 and 3208 >> 4 is 200, so
        // chunks 1499 to 1501 by 199 to 201.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) level.getChunk((x >> 4) + cx, (z >> 4) + cz);
        try {
            // The WORLD_SURFACE height is the first block above the surface at (x, z), so base
            // sits on the ground.
            BlockPos base = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
            var config = new ForcedTreeFeature.Config(Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState(),
                    6, 6, 3, 4, 2, 0, 3, 5, 6, 8, 8, 3, 0.0, Blocks.AIR.defaultBlockState());
            assertTrue(ModFeatures.FORCED_TREE.get().place(config, level, null, RandomSource.create(1L), base));
            int onGround = 0, above = 0;
            // Offsets from -4 to 5 cover a 10x10 square: four blocks past each side of the trunk
            // at 0 and 1.
            for (int dx = -4; dx <= 5; dx++) for (int dz = -4; dz <= 5; dz++) {
                if (dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1) continue; // the trunk
                for (int dy = -1; dy <= 8; dy++) {
                    if (!level.getBlockState(base.offset(dx, dy, dz)).is(Blocks.OAK_LOG)) continue;
                    // dy ranges from -1 to 8, so dy < 0 means exactly one block below the base.
                    if (dy < 0) onGround++;
                    else above++;
                }
            }
            assertEquals(24, onGround, "8 roots of 3 cells in the ground");
            assertEquals(0, above, "root cells above the ground");
        } finally {
            // In finally the shared server runs delay + 1 ticks, the same count the chunk-load
            // test uses, whether or not the placement passed.
            for (int i = 0; i <= DesignData.sporeField().mouthLoadDelayTicks(); i++) level.getServer().tickServer(() -> true);
        }
    }
}
