/*
 * Game test checking that Takeover's face scan gives the same face count whether it runs in one
 * call or is spread across many, both directly and through its cache. It stacks blocks in the test
 * area and takes a one-call count as the reference. It then compares the split scan and the cached
 * scan against that count. Finally it clears the cache and removes the blocks.
 */
package com.veltera.overgrownvegetation.organ;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Takeover の面の走査を分けても結果が変わらないことを確かめるテスト。 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TakeoverFaceScanGameTests {

    /**
     * Subscribed on the mod bus so that the game-test registration event adds this class's tests.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void onTakeoverFaceScanGameTests(RegisterGameTestsEvent event) {
            event.register(TakeoverFaceScanGameTests.class);
        }

        private Registration() {}
    }

    private TakeoverFaceScanGameTests() {}

    /**
     * 面の走査を 1 回で済ませても、何回かに分けても、同じ数の面が見つかることを確かめる。
     */
    @GameTest(template = "gametest_empty7", batch = "takeover_face_scan", timeoutTicks = 40)
    public static void splitScanFindsSameFaces(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(3, 2, 3));

        List<BlockPos> rock = new ArrayList<>();
        try {
            // 16 段おきに 6 組、3 個ずつ縦に積む。ワールド最上段へは行かない
            for (int level_ = 0; level_ < 6; level_++) {
                for (int dx = 0; dx < 3; dx++) {
                    // Groups start 16 apart, at 0, 16, 32 and so on up to 80 above base, and each
                    // is three blocks tall.
                    BlockPos pos = base.m_6630_(level_ * 16 + dx);
                    // Positions near the build height limit are skipped and not recorded, so rock
                    // holds only the blocks actually placed.
                    if (pos.m_123342_() < level.m_151558_() - 1) {
                        level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
                        rock.add(pos);
                    }
                }
            }
            LevelChunk chunk = level.m_46745_(base);

            // 基準: 1 回で全部走査したときの面の数
            int[] saturated = new int[1];
            // Every scan uses the same seed, so all runs see the same random choices.
            Takeover.faces(level, chunk, new Random(1), 512, saturated);
            // At least one face per placed block is expected.
            helper.m_246336_(saturated[0] >= rock.size(),
                    "1 回で集めた面が少ない: " + saturated[0]);

            // 少しずつ、完了するまで
            Takeover.FaceScan scan = new Takeover.FaceScan(512);
            int tick = 0;
            while (!Takeover.scanSome(level, chunk, new Random(1), scan, 3)) {
                // Fails after 200 unfinished calls instead of looping forever.
                helper.m_246336_(++tick < 200, "なめ終わらない");
            }
            helper.m_246336_(tick >= 1, "分けてなめていない(1 回で終わった)");
            helper.m_246336_(scan.seen == saturated[0],
                    "分けて集めた面の数が違う: " + scan.seen + " / " + saturated[0]);

            // キャッシュ経由でも分けて走査し、1 回目はまだ終わらず null を返す
            Takeover.forgetFaces();
            // Clearing the cache first makes this call the start of a new scan, and it must not
            // finish in a single call.
            helper.m_246336_(Takeover.cachedFaces(level, chunk, new Random(1), false) == null,
                    "1 回目でなめ終わった(区画が足りない)");
            Takeover.FaceScan cached = null;
            tick = 0;
            while (tick < 200 && cached == null) {
                cached = Takeover.cachedFaces(level, chunk, new Random(1), false);
                tick++;
            }
            helper.m_246336_(cached != null && cached.seen == saturated[0],
                    "覚えた面の数が違う");
            // 走査済みなら同じ結果を使い回す
            helper.m_246336_(Takeover.cachedFaces(level, chunk, new Random(1), false) == cached,
                    "覚えた面を使っていない");
        } finally {
            // Cleanup runs even when an assertion throws, so neither the cache nor the blocks
            // carry over into other tests.
            Takeover.forgetFaces();
            for (BlockPos pos : rock) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        helper.m_177412_();
    }
}
