/*
 * A regression game test that checks a planned shape is the same whether it is computed from live
 * terrain or from a `TakeoverSnapshot`. For each kind except `SPORE_GLAND` and both sizes, it
 * plans once through `TakeoverShapes.live(level)` and once from a capture around the face. It
 * requires zero out-of-capture reads and equal arrays, and at least 8 cases with a live plan. It
 * then plants a big `PHASE` organ and polls `OrganFusion.decideAsync` until it stops returning
 * `WAIT`, expecting `FUSED` and a `bulb.fusion` equal to the main-thread plan. Every organ is
 * removed in a `finally`, and the outer `finally` clears the box and the site.
 */
package com.veltera.overgrownvegetation.organ;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 写しからの形の計画がライブの地形からの計画と一致し、写しの外を読まないことの回帰。
 *  つづけて別スレッドでの形作りが主スレッドの計画と同じ設計図になることを確かめる。 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TakeoverSnapshotGameTests {

    private TakeoverSnapshotGameTests() {
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onTakeoverSnapshotGameTests(RegisterGameTestsEvent event) {
            event.register(TakeoverSnapshotGameTests.class);
        }

        private Registration() {
        }
    }

    @GameTest(template = "gametest_empty7", batch = "takeover_snapshot", timeoutTicks = 400)
    public static void snapshotPlanMatchesLivePlan(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        StructureFusionGameTests.Site site = StructureFusionGameTests.prepare(level, 6407600, 6400000);
        ForestOrgans organs = ForestOrgans.get(level);
        BoundingBox area = new BoundingBox(site.bx - 30, site.fy + 1, site.bz - 30,
                site.bx + 40, site.fy + 60, site.bz + 40);
        try {
            StructureFusionGameTests.register(site, BuiltinStructures.f_209864_, List.of(site.house));
            Takeover.Face ground = new Takeover.Face(site.bx, site.fy + 3, site.bz + 2, -1, 0, 0);
            Takeover.Face wall = new Takeover.Face(site.bx + 8, site.fy + 4, site.bz + 3, 1, 0, 0);
            Takeover.Face roof = new Takeover.Face(site.bx + 4, site.fy + 5, site.bz + 3, 0, 1, 0);

            int compared = 0;
            for (OrganKind kind : OrganKind.values()) {
                if (kind == OrganKind.SPORE_GLAND) continue; // no takeover organ
                for (boolean big : new boolean[]{false, true}) {
                    Takeover.Face face = kind == OrganKind.TOWER ? roof
                            : kind == OrganKind.SAC ? wall : ground;
                    String tag = kind.id + (big ? " 大" : " 小");
                    // The same planted organ is passed to both plans below, so the seed affects
                    // only the planting.
                    ForestOrgans.Organ organ = Takeover.plant(level, organs, face, big, kind, new Random(7));
                    try {
                        // ライブの地形からの計画
                        long[] livePlan = TakeoverShapes.plan(TakeoverShapes.live(level), organ);
                        // 写しからの計画
                        TakeoverSnapshot snap = TakeoverSnapshot.capture(
                                level, face.x(), face.y(), face.z(), 48, 48, 96);
                        long[] snapPlan = TakeoverShapes.plan(snap, organ);
                        helper.m_246336_(snap.totalMisses() == 0,
                                tag + ": 写しの外を読んだ " + snap.totalMisses());
                        // `Arrays.equals` is also true when both plans are null. A case with no
                        // plan on either side passes here but is not counted in `compared`.
                        helper.m_246336_(Arrays.equals(livePlan, snapPlan),
                                tag + ": 写しから作った形が違う("
                                        + (livePlan == null ? "null" : livePlan.length) + " / "
                                        + (snapPlan == null ? "null" : snapPlan.length) + ")");
                        if (livePlan != null) {
                            compared++;
                        }
                    } finally {
                        organs.remove(organ.id);
                    }
                }
            }
            // At least 8 of the size-and-kind cases must have produced a live plan. Otherwise the
            // equality checks could pass on null results alone.
            helper.m_246336_(compared >= 8, "比べられた形が少ない: " + compared);

            // 別スレッドでの形作りが主スレッドの計画と一致するか
            ForestOrgans.Organ bulb = Takeover.plant(level, organs, ground, true, OrganKind.PHASE, new Random(9));
            try {
                // The main-thread reference plan comes from the overload that takes the level
                // directly, not from the `live` wrapper.
                long[] livePlan = TakeoverShapes.plan(level, bulb);
                OrganFusion.Result result = OrganFusion.Result.WAIT;
                // At most 400 polls with a 5 ms sleep between them, about 2 seconds of sleeping.
                // The loop stops as soon as the result is anything other than `WAIT`.
                for (int i = 0; i < 400 && result == OrganFusion.Result.WAIT; i++) {
                    result = OrganFusion.decideAsync(level, bulb);
                    if (result == OrganFusion.Result.WAIT) {
                        try {
                            Thread.sleep(5); // 別スレッドが動く短い間だけ待つ
                        } catch (InterruptedException ignored) {
                            // The interrupt flag is set again and polling goes on. The loop ends
                            // only on a result other than `WAIT` or when the count runs out.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                helper.m_246336_(result == OrganFusion.Result.FUSED,
                        "別スレッドの形作りが終わらない・取りやめた: " + result);
                // After `FUSED`, `bulb.fusion` is expected to hold the blueprint built on the
                // other thread.
                helper.m_246336_(Arrays.equals(livePlan, bulb.fusion),
                        "別スレッドの設計図が主スレッドと違う");
            } finally {
                // The bulb is removed even when the checks above fail.
                organs.remove(bulb.id);
            }
        } finally {
            StructureFusionGameTests.clearBox(level, area);
            site.cleanup();
        }
        helper.m_177412_();
    }
}
