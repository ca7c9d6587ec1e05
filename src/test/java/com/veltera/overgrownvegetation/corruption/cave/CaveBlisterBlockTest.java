package com.veltera.overgrownvegetation.corruption.cave;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.corruption.cliff.CliffSacFog;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A blister's cooldown holds in its own level: a burst in the Nether does not hold back one in the overworld. */
class CaveBlisterBlockTest {

    @Test
    void aBurstInTheNetherDoesNotHoldBackOneInTheOverworld() throws Exception {
        ServerLevel overworld = TestServer.overworld();
        ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        BlockPos pos = new BlockPos(5200, 20, 2200);
        int before = CliffSacFog.active(overworld);
        CaveBlisterBlock.burst(nether, pos);
        CaveBlisterBlock.burst(overworld, pos);
        assertEquals(before + 1, CliffSacFog.active(overworld), "the overworld's burst opened a cloud");
    }
}
