package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.drift.DriftShore;
import com.veltera.overgrownvegetation.nest.NestGrowthQueue;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModCrawlers;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModRunners;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The start binds the tags of the mod's data files (data/overgrown_vegetation/tags/...) to the registries. */
class TagsTest {

    @Test
    void theModsTagsAnswerThroughItsCode() throws Exception {
        TestServer.overworld();
        assertEquals(MobGroup.GROUP_1, MobGroup.of(ModG1.PARASITIZED_ZOMBIE.get()));
        assertEquals(MobGroup.GROUP_3, MobGroup.of(ModRunners.CLIPEIMNES.get()));
        assertTrue(NestGrowthQueue.isDiggable(ModBlocks.OVERGROWN_DIRT.get().defaultBlockState()));
    }

    @Test
    void aTagNamedInsideAnotherIsResolved() throws Exception {
        TestServer.overworld();
        // peaceful_allowed holds #overgrown_vegetation:group_2, which holds the protophasma.
        assertTrue(Peaceful.isEnemy(ModG1.PARASITIZED_ZOMBIE.get()));
        assertFalse(Peaceful.isEnemy(ModCrawlers.PROTOPHASMA.get()));
    }

    @Test
    void aPondIsWaterToTheDrift() throws Exception {
        ServerLevel level = TestServer.overworld();
        // A pond two deep dug into the ground; the mod asks for water by the fluid tag's runtime name.
        BlockPos top = level.getSharedSpawnPos().offset(-20, 0, -28);
        while (!level.isEmptyBlock(top)) top = top.above();
        top = top.below();
        level.setBlock(top, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(top.below(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(top.getY(), DriftShore.waterSurfaceY(level, top.below()));
    }

    @Test
    void vanillaLeavesTakeTheLeavesRule() throws Exception {
        TestServer.overworld();
        // Seed 0 draws 0.73 first, above the random-block chance, so the block's own rule decides.
        assertEquals(ModBlocks.OVERGROWN_LEAVES.get(),
                CorruptionRegistry.corrupt(Blocks.OAK_LEAVES.defaultBlockState(), RandomSource.create(0)).getBlock());
    }
}
