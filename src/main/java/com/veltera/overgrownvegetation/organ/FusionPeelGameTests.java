/*
 * A GameTest, registered through the MOD-bus Registration class into the fusion_peel batch, builds
 * a sac with a log, a block and a vine around it. It gives a withered organ a fusion plan over
 * those cells and calls OrganWorld.cleanFusion repeatedly. It asserts that only the sac and vine
 * disappear, then clears the cells and ends the test.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 器官の合体を剥がしたとき、器官が置いたブロックだけが消え、器官が置いていないブロックは残ることを確かめる。 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class FusionPeelGameTests {

	private FusionPeelGameTests() {}

	@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void onFusionPeelGameTests(final RegisterGameTestsEvent event) {
			event.register(FusionPeelGameTests.class);
		}

		private Registration() {}
	}

	/** 袋を中心に、東に巨大樹の幹、上に汚染のブロック、南に蔓を置いて枯れた器官を剥がす。 */
	@GameTest(template = "gametest_empty7", batch = "fusion_peel", timeoutTicks = 40)
	public static void peelKeepsBlocksTheOrganDidNotPlace(final GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		BlockPos bag = helper.m_177449_(new BlockPos(3, 2, 3));
		// The plan lists all four placed cells, including the log to the east and the block above.
		// So the test checks that cleanFusion keeps those two even though they appear in the plan.
		long[] plan = {
			OrganBlueprint.pack(0, 0, 0, 5, 0),
			OrganBlueprint.pack(1, 0, 0, 5, 0),
			OrganBlueprint.pack(0, 1, 0, 5, 0),
			OrganBlueprint.pack(0, 0, 1, 15, 0),
		};
		level.m_7731_(bag, OrganBlocks.ORGAN_SAC.get().m_49966_(), 3);
		level.m_7731_(bag.m_122029_(), ModBlocks.GIANT_OVERGROWN_LOG.get().m_49966_(), 3);
		level.m_7731_(bag.m_7494_(), ModBlocks.OVERGROWN_BLOCK.get().m_49966_(), 3);
		level.m_7731_(bag.m_122019_(), OrganBlocks.ORGAN_VINE.get().m_49966_(), 3);
		ForestOrgans.Organ organ = new ForestOrgans.Organ(-77, OrganKind.PHASE, true, 0, 1, 0,
			bag.m_123341_(), bag.m_123343_(), 0L);
		organ.y = bag.m_123342_();
		organ.fusion = plan;
		organ.takeover = new int[] {bag.m_123341_(), bag.m_123342_(), bag.m_123343_(), 1, 0, 0};
		organ.state = ForestOrgans.State.WITHERED;
		OrganBlueprint bp = OrganBlueprint.fromEntries(plan, 1);
		// Cleaning may need more than one call. The loop stops as soon as fusionCleaned is set and
		// gives up after 10 calls, which the next assertion then reports.
		for (int i = 0; i < 10 && !organ.fusionCleaned; i++) {
			OrganWorld.cleanFusion(level, organ, bp, 1);
		}
		helper.m_246336_(organ.fusionCleaned, "剥がし終わらなかった");
		// The sac and vine cells must be emptied; the log and the overgrown block must still be
		// their original blocks.
		helper.m_246336_(level.m_8055_(bag).m_60795_(), "器官の袋が残った: " + level.m_8055_(bag));
		helper.m_246336_(level.m_8055_(bag.m_122019_()).m_60795_(),
			"器官の蔓が残った: " + level.m_8055_(bag.m_122019_()));
		helper.m_246336_(level.m_8055_(bag.m_122029_()).m_60713_(ModBlocks.GIANT_OVERGROWN_LOG.get()),
			"巨大樹の幹を消した: " + level.m_8055_(bag.m_122029_()));
		helper.m_246336_(level.m_8055_(bag.m_7494_()).m_60713_(ModBlocks.OVERGROWN_BLOCK.get()),
			"汚染のブロックを消した: " + level.m_8055_(bag.m_7494_()));
		// 置いたブロックを片づける。
		for (BlockPos cell : new BlockPos[] {bag, bag.m_122029_(), bag.m_7494_(), bag.m_122019_()}) {
			level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
		}
		helper.m_177412_();
	}
}
