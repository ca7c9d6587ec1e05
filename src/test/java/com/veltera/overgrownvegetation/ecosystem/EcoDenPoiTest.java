/*
 * Places eco dens in the shared overworld and checks two things. A den placed near spawn is found
 * by the ov perf eco den command. A den stocked with a pig and then overwritten with stone stays
 * stone. The second test clears its block and any pigs near it afterwards.
 */
package com.veltera.overgrownvegetation.ecosystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.ecosystem.life.EcoBlocks;
import com.veltera.overgrownvegetation.ecosystem.life.EcoDenBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A den placed in the level becomes a point of interest, so the den command finds it. */
class EcoDenPoiTest {

    @Test
    void aPlacedDenIsFoundByTheDenCommand() throws Exception {
        ServerLevel level = TestServer.overworld();
        // Placed three blocks east of the shared spawn with flags 3, which both updates neighbours
        // and sends the change to clients.
        level.setBlock(level.getSharedSpawnPos().east(3), EcoBlocks.DEN.get().defaultBlockState(), 3);
        // performPrefixedCommand returns the command's result. With the den just placed, that
        // result is expected to be 1.
        assertEquals(1, level.getServer().getCommands().performPrefixedCommand(level.getServer().createCommandSourceStack(), "ov perf eco den"));
    }

    @Test
    void anOccupiedDenReplacedByAnotherBlockStaysReplaced() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos pos = new BlockPos(7010, -58, 2010);
        try {
            level.setBlock(pos, EcoBlocks.DEN.get().defaultBlockState(), 3);
            ((EcoDenBlockEntity) level.getBlockEntity(pos)).stock(EntityType.PIG, 1, level.getGameTime());
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            // Checked right after setBlock returns, so nothing triggered by removing the occupied
            // den may have put a den back.
            assertTrue(level.getBlockState(pos).is(Blocks.STONE));
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            // Discards every pig within 8 blocks, so no pig tied to the den stays in the shared
            // level.
            level.getEntitiesOfClass(Pig.class, new AABB(pos).inflate(8, 8, 8), p -> true).forEach(Pig::discard);
        }
    }
}
