/*
 * Checks that the configured radius around the overworld spawn is forced to the jungle variant and
 * that points beyond it still resolve to some variant. Each test first registers the spawn with
 * the region map and reads the radius from config. Both tests pass immediately when the radius is
 * zero or less.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.OvergrowthRegionMap;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * ワールドスポーン周辺が設定の半径内で密林になることの検査。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class SpawnJungleGameTests {

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(SpawnJungleGameTests.class);
        }

        private Registration() {
        }
    }

    /** スポーン周辺の数点が、チャンク単位でもブロック単位でも密林であること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void spawnAreaIsAlwaysJungle(GameTestHelper helper) {
        // The overworld is queried directly, whatever level the test runs in, because the spawn
        // and seed come from it.
        ServerLevel overworld = helper.getLevel().getServer().overworld();
        // The spawn is registered with the region map before any variant lookup in both tests.
        OvergrowthRegionMap.rememberSpawn(overworld);
        int radius = OvergrownVegetationConfig.COMMON.spawnJungleRadius.get();
        if (radius <= 0) {
            helper.succeed(); // 半径 0 以下は機能オフなので検査することが無い
            return;
        }
        BlockPos spawn = overworld.getSharedSpawnPos();
        long seed = overworld.getSeed();
        // 中心と、半径の 0.7 倍以内の点を見る
        int inner = (int) (radius * 0.7D);
        int[][] offsets = { {0, 0}, {inner, 0}, {-inner, 0}, {0, inner}, {0, -inner},
                {inner / 2, inner / 2}, {-inner / 2, inner / 2}, {inner / 2, -inner / 2}, {-inner / 2, -inner / 2} };
        for (int[] offset : offsets) {
            int x = spawn.getX() + offset[0];
            int z = spawn.getZ() + offset[1];
            // The chunk-level lookup and the blended block-level lookup must both agree on jungle
            // at each point.
            OvergrowthVariant chunkLevel = OvergrowthRegionMap.variantAt(seed, x, z);
            if (chunkLevel != OvergrowthVariant.JUNGLE) {
                helper.fail("スポーンから (" + offset[0] + ", " + offset[1] + ") が密林でない(チャンク単位): " + chunkLevel);
                return;
            }
            OvergrowthVariant blockLevel = OvergrowthRegionMap.blendedVariantAt(seed, x, z, 1);
            if (blockLevel != OvergrowthVariant.JUNGLE) {
                helper.fail("スポーンから (" + offset[0] + ", " + offset[1] + ") が密林でない(ブロック単位): " + blockLevel);
                return;
            }
        }
        helper.succeed();
    }

    /** 半径の外でも環境が決まること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 100)
    public static void forcingStopsOutsideTheRadius(GameTestHelper helper) {
        ServerLevel overworld = helper.getLevel().getServer().overworld();
        OvergrowthRegionMap.rememberSpawn(overworld);
        int radius = OvergrownVegetationConfig.COMMON.spawnJungleRadius.get();
        if (radius <= 0) {
            helper.succeed();
            return;
        }
        BlockPos spawn = overworld.getSharedSpawnPos();
        // 半径の 1.5 倍先の点を見る
        int far = (int) (radius * 1.5D);
        OvergrowthVariant v = OvergrowthRegionMap.variantAt(overworld.getSeed(), spawn.getX() + far, spawn.getZ() + far);
        // Any non-null variant passes; this test only requires that the region outside the radius
        // gets a variant.
        if (v == null) {
            helper.fail("半径の外で環境が決まらなかった");
            return;
        }
        helper.succeed();
    }

    private SpawnJungleGameTests() {
    }
}
