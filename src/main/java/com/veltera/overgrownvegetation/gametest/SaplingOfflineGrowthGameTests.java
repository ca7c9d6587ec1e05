/*
 * Places an overgrown sapling on overgrown grass and checks that the chunk's SAPLING_PLANTED
 * attachment records the sapling's absolute position. It then replaces the sapling with air and
 * accepts either a missing attachment or one without that position. All checks run in the same
 * tick, right after each setBlock call.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.worldgen.SaplingRecords;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 苗木を置くとチャンクに植え付け記録が付き、壊すと記録が消えることを確かめる。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class SaplingOfflineGrowthGameTests {

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(SaplingOfflineGrowthGameTests.class);
        }
    }

    /**
     * Only the template is given, so batch and timeout keep the annotation defaults.
     */
    @GameTest(template = "gametest_empty7")
    public static void saplingPlantTimeIsRecordedAndForgotten(GameTestHelper helper) {
        BlockPos ground = new BlockPos(3, 1, 3);
        BlockPos rel = ground.above();
        // The ground block is set before the sapling above it.
        helper.setBlock(ground, ModBlocks.OVERGROWN_GRASS_BLOCK.get());
        helper.setBlock(rel, ModBlocks.OVERGROWN_SAPLING.get());
        // Records are checked by absolute position, so the template-relative spot is converted
        // first.
        BlockPos abs = helper.absolutePos(rel);
        LevelChunk chunk = helper.getLevel().getChunkAt(abs);

        // Checked right after setBlock, so the record must be written during placement itself.
        helper.assertTrue(OvAttach.hasData(chunk, ModAttachments.SAPLING_PLANTED),
                "no sapling record attachment after placing");
        SaplingRecords records = OvAttach.getData(chunk, ModAttachments.SAPLING_PLANTED);
        helper.assertTrue(records.contains(abs), "sapling position not recorded");

        // 苗木を壊すと記録が消える
        helper.setBlock(rel, Blocks.AIR);
        // Passes whether breaking removes the whole attachment or only this position.
        helper.assertTrue(!OvAttach.hasData(chunk, ModAttachments.SAPLING_PLANTED)
                        || !OvAttach.getData(chunk, ModAttachments.SAPLING_PLANTED).contains(abs),
                "sapling record not forgotten after breaking");
        helper.succeed();
    }

    /**
     * Private constructor: the class holds only static members.
     */
    private SaplingOfflineGrowthGameTests() {
    }
}
