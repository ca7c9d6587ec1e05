/*
 * Game tests for how organs meet corruption. The first test checks that
 * CorruptionRegistry.canCorrupt accepts a stone state at an anchor but refuses every state of
 * eight organ blocks there. The second plants two hand-built organs in the level's ForestOrgans
 * store, places blocks for them and breaks one core. It then checks that the organ anchored at low
 * withers and the organ anchored at that core does not. The nested Registration class hands the
 * test class to RegisterGameTestsEvent on the mod bus.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 器官と汚染の関係を確かめるゲーム試験。
 *
 * 器官のブロックが汚染の対象にならないこと、芯を壊した器官だけが枯れることを試す。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class OrganCorruptionGameTests
{
    private OrganCorruptionGameTests()
    {
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration
    {
        private Registration()
        {
        }

        @SubscribeEvent
        public static void onOrganCorruptionGameTests(RegisterGameTestsEvent event)
        {
            // Registers the whole class, so both static @GameTest methods of the organ_corruption
            // batch come from this one call.
            event.register(OrganCorruptionGameTests.class);
        }
    }

    /**
     * 器官のブロックは、汚染権から一つ残らず除外されている。
     * 対象は全状態。
     */
    @GameTest(template = "gametest_empty7", batch = "organ_corruption", timeoutTicks = 40)
    public static void corruptionSkipsOrganBlocks(GameTestHelper helper)
    {
        ServerLevel level = helper.m_177100_();
        // Every check reuses this anchor, so the stone control and the organ checks differ only in
        // the block state passed.
        final BlockPos anchor = helper.m_177449_(new BlockPos(3, 2, 3));

        /* 足場の正の対照。器官と無関係な石は汚染できる */
        helper.m_246336_(CorruptionRegistry.canCorrupt(level, anchor,
                        Blocks.f_50069_.m_49966_()),
                "この場所では石も汚染できない(確かめにならない)");

        // Only these eight blocks are checked; an organ block left out of this list goes untested.
        final List<Block> organBlocks = List.of(
                OrganBlocks.ORGAN_CORE.get(),
                OrganBlocks.ORGAN_SAC.get(),
                OrganBlocks.ORGAN_STALK.get(),
                OrganBlocks.ORGAN_EGG_MASS.get(),
                OrganBlocks.ORGAN_VEIN.get(),
                OrganBlocks.ORGAN_VINE.get(),
                OrganBlocks.ROOT_CRYSTAL_BLOCK.get(),
                OrganBlocks.ROOT_CRYSTAL_CLUSTER.get());

        for (Block block : organBlocks)
        {
            // Walks every state the block's definition yields, not only its default, so no
            // property value can slip past the exclusion.
            for (BlockState state : block.m_49965_().m_61056_())
            {
                helper.m_246336_(!CorruptionRegistry.canCorrupt(level, anchor, state),
                        "器官のブロックを汚染できる: " + state);
            }
        }

        helper.m_177412_();
    }

    @GameTest(template = "gametest_empty7", batch = "organ_corruption", timeoutTicks = 40)
    public static void brokenCoreWithersItsOwnerOnly(GameTestHelper helper)
    {
        ServerLevel level = helper.m_177100_();
        // This store belongs to the level and outlives the test, which is why the finally block
        // below removes what is planted here.
        ForestOrgans forest = ForestOrgans.get(level);
        BlockPos low = helper.m_177449_(new BlockPos(1, 2, 3));

        // hit is anchored at low and gets two packed fusion entries; bystander is anchored three
        // steps along from low, at the same spot as hitCore.
        ForestOrgans.Organ hit = organ(level, forest, low, new long[]
                {
                        OrganBlueprint.pack(0, 0, 0, 5, 0),
                        OrganBlueprint.pack(3, 0, 0, 8, 0)
                });
        // The bystander is anchored at hitCore itself, so its ownership of the broken core must
        // come from hit's fusion entries, not from whichever organ is anchored there.
        ForestOrgans.Organ bystander = organ(level, forest, low.m_122030_(3), new long[]
                {
                        OrganBlueprint.pack(0, 2, 0, 8, 0)
                });

        BlockPos hitCore = low.m_122030_(3);
        // Top matches the bystander's only fusion entry, so the bystander keeps a core of its own
        // after hitCore is broken.
        BlockPos top = low.m_122030_(3).m_6630_(2);

        try
        {
            // The sac and both cores must exist before the break, so each organ has real blocks at
            // its positions.
            level.m_7731_(low, OrganBlocks.ORGAN_SAC.get().m_49966_(), 3);
            level.m_7731_(hitCore, OrganBlocks.ORGAN_CORE.get().m_49966_(), 3);
            level.m_7731_(top, OrganBlocks.ORGAN_CORE.get().m_49966_(), 3);

            /* 繋がりのある芯を一つ壊す */
            level.m_46961_(hitCore, false);

            // No tick passes between the break and these checks, so the test requires the state
            // change to happen during the break call itself.
            helper.m_246336_(hit.state == ForestOrgans.State.WITHERED,
                    "芯を壊した器官が枯れない");
            helper.m_246336_(bystander.state != ForestOrgans.State.WITHERED,
                    "芯を壊していない隣の器官が枯れた");
        }
        finally
        {
            // Runs even when a check fails, so a failed run leaves neither organ in the shared
            // store nor organ blocks at the three positions.
            forest.remove(hit.id);
            forest.remove(bystander.id);

            for (BlockPos pos : new BlockPos[]{low, hitCore, top})
            {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }

        helper.m_177412_();
    }

    /**
     * Plants a PHASE organ through forest.plant at low's column, then overwrites its fields:
     * height from low, the given fusion entries, a takeover array starting at low, fusionChecked
     * set and state ALIVE. Because takeover is non-null, OrganNotices would report it as a
     * takeover organ.
     */
    private static ForestOrgans.Organ organ(ServerLevel level, ForestOrgans forest,
                                            BlockPos low, long[] fusion)
    {
        ForestOrgans.Organ o = forest.plant(level, OrganKind.PHASE, true,
                0, 1, 0, low.m_123341_(), low.m_123343_());
        o.y = low.m_123342_();
        o.fusion = fusion;
        o.takeover = new int[]{low.m_123341_(), low.m_123342_(), low.m_123343_(), 0, 1, 0};
        o.fusionChecked = true;
        o.state = ForestOrgans.State.ALIVE;
        return o;
    }
}
