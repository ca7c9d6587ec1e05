/*
 * A regression game test that plants and builds every `OrganKind` except `SPORE_GLAND`, in both
 * sizes, on a prepared site with a registered house. It then checks the real blocks in the level
 * at each of the organ's fusion entries. The face depends on the kind: towers use the roof, sacs
 * use the wall, and all other kinds use the ground face. For each organ, the test records where
 * core, stalk, egg-mass and sac blocks actually stand, asserts the shared rules, then asserts one
 * rule specific to the kind. An inner `finally` removes each organ's blocks, tentacles and
 * registry entry before the next one is built. An outer `finally` clears the whole box and the
 * site.
 */
package com.veltera.overgrownvegetation.organ;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 5種×大小の形の回帰。どの形も建ち、芯が置かれて外の空気に触れること、塔は屋根から伸び、
 *  袋の芯は吊り元以下で床より上、ley は根が地面まで届き、nursery は卵塊を、phase は襞の塊を持つこと。 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TakeoverShapesGameTests {

    private TakeoverShapesGameTests() {
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onTakeoverShapesGameTests(RegisterGameTestsEvent event) {
            event.register(TakeoverShapesGameTests.class);
        }

        private Registration() {
        }
    }

    @GameTest(template = "gametest_empty7", batch = "takeover_shapes", timeoutTicks = 400)
    public static void fiveKindsBuildWithReachableCore(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        StructureFusionGameTests.Site site = StructureFusionGameTests.prepare(level, 6407200, 6400000);
        ForestOrgans organs = ForestOrgans.get(level);
        // The box spans x and z from 30 below to 40 above `bx`/`bz`, and y from `fy+1` to `fy+60`.
        // It is used to find tentacle entities after each organ and to clear everything in the
        // outer `finally`.
        BoundingBox area = new BoundingBox(site.bx - 30, site.fy + 1, site.bz - 30,
                site.bx + 40, site.fy + 60, site.bz + 40);
        try {
            // The house is registered with the site before any planting, so every organ is planted
            // next to a registered structure.
            StructureFusionGameTests.register(site, BuiltinStructures.f_209864_, List.of(site.house));
            // The ground face points toward -x at `fy+3`. The wall face points toward +x at
            // `bx+8`, `fy+4`. The roof face points up at `fy+5`.
            Takeover.Face ground = new Takeover.Face(site.bx, site.fy + 3, site.bz + 2, -1, 0, 0);
            Takeover.Face wall = new Takeover.Face(site.bx + 8, site.fy + 4, site.bz + 3, 1, 0, 0);
            Takeover.Face roof = new Takeover.Face(site.bx + 4, site.fy + 5, site.bz + 3, 0, 1, 0);
            for (OrganKind kind : OrganKind.values()) {
                if (kind == OrganKind.SPORE_GLAND) continue; // no takeover organ
                for (boolean big : new boolean[]{false, true}) {
                    Takeover.Face face = kind == OrganKind.TOWER ? roof
                            : kind == OrganKind.SAC ? wall : ground;
                    String tag = kind.id + (big ? " 大" : " 小");
                    // A fixed `Random(5)` for each organ keeps every shape the same from run to
                    // run.
                    ForestOrgans.Organ organ = Takeover.plant(level, organs, face, big, kind, new Random(5));
                    // The id is saved before the `try` so that the `finally` can remove the organ
                    // even if building fails.
                    int id = organ.id;
                    try {
                        int placed = OrganWorld.buildNow(level, organs, organ);
                        // A null `fusion` means the organ produced no blueprint. The loop below
                        // needs a non-null `fusion`, so this check must come first.
                        helper.m_246336_(placed > 0 && organ.fusion != null, tag + ": 建たない");
                        BlockPos anchor = organ.anchor();
                        boolean coreExposed = false, stalkToGround = false, coreSeen = false;
                        int maxStalkY = Integer.MIN_VALUE, coreMinY = Integer.MAX_VALUE,
                                coreMaxY = Integer.MIN_VALUE;
                        boolean hasEggSac = false, hasSac = false;
                        // Each entry packs a material code and an offset from the anchor. A
                        // position counts only if the level still holds the block that matches
                        // that material, so entries overwritten or never placed are ignored.
                        for (long e : organ.fusion) {
                            int mat = OrganBlueprint.material(e);
                            BlockPos p = anchor.m_7918_(OrganBlueprint.dx(e),
                                    OrganBlueprint.dy(e), OrganBlueprint.dz(e));
                            if (mat == 8 && level.m_8055_(p).m_60713_(OrganBlocks.ORGAN_CORE.get())) {
                                coreSeen = true;
                                coreMaxY = Math.max(coreMaxY, p.m_123342_());
                                coreMinY = Math.min(coreMinY, p.m_123342_());
                                // The core counts as exposed if any one of its six neighbours is
                                // air.
                                for (Direction d : Direction.values()) {
                                    if (level.m_8055_(p.m_121945_(d)).m_60795_()) {
                                        coreExposed = true;
                                    }
                                }
                            }
                            if (mat == 17 && level.m_8055_(p).m_60713_(OrganBlocks.ORGAN_STALK.get())) {
                                maxStalkY = Math.max(maxStalkY, p.m_123342_());
                                // `fy+1` is the first layer above the floor. A stalk block at
                                // exactly that height counts as the root reaching the ground.
                                if (p.m_123342_() == site.fy + 1) {
                                    stalkToGround = true; // 根が地表まで届いた
                                }
                            }
                            if (mat == 13 && level.m_8055_(p).m_60713_(OrganBlocks.ORGAN_EGG_MASS.get())) {
                                hasEggSac = true;
                            }
                            if (mat == 5 && level.m_8055_(p).m_60713_(OrganBlocks.ORGAN_SAC.get())) {
                                hasSac = true;
                            }
                        }
                        helper.m_246336_(coreSeen, tag + ": 芯が置かれていない");
                        helper.m_246336_(coreExposed, tag + ": 芯が外の空気に触れない(壊せない)");
                        switch (kind) {
                            case TOWER:
                                // The topmost stalk must stand at least 4 blocks above the roof
                                // face for small towers and 12 for big ones. For example, with the
                                // roof at `fy+5`, a big tower needs a stalk at `fy+17` or higher.
                                helper.m_246336_(maxStalkY >= face.y() + (big ? 12 : 4),
                                        tag + ": 角笛が屋根から伸びていない(いちばん上 "
                                                + (maxStalkY - face.y()) + ")");
                                break;
                            case SAC:
                                // The lowest core block must be at or below the wall face and
                                // strictly above the floor. With the wall at `fy+4`, `coreMinY`
                                // must fall in `fy+1..fy+4`.
                                helper.m_246336_(coreMinY <= face.y() && coreMinY > site.fy,
                                        tag + ": 芯が吊り元より上か床の下にある(垂れる袋は底、下に空きが無ければ座った袋の横腹。"
                                                + coreMinY + "〜" + coreMaxY + ")");
                                break;
                            case LEY:
                                helper.m_246336_(stalkToGround,
                                        tag + ": 根が地面まで届いていない");
                                break;
                            case NURSERY:
                                helper.m_246336_(hasEggSac, tag + ": 莢(卵塊)が無い");
                                break;
                            case PHASE:
                                helper.m_246336_(hasSac, tag + ": 襞の塊(嚢)が無い");
                                break;
                            default:
                                break;
                        }
                    } finally {
                        // This cleanup runs even when a check above failed. With a null `fusion`
                        // there are no positions to clear.
                        if (organ.fusion != null) {
                            BlockPos anchor = organ.anchor();
                            for (long e : organ.fusion) { // この mod のブロックだけを消す
                                BlockPos p = anchor.m_7918_(OrganBlueprint.dx(e),
                                        OrganBlueprint.dy(e), OrganBlueprint.dz(e));
                                // Only blocks whose registry namespace is `overgrown_vegetation`
                                // are replaced with air, so house blocks at the same offsets stay
                                // in place for the next kind.
                                if ("overgrown_vegetation".equals(BuiltInRegistries.f_256975_.m_7981_(
                                        level.m_8055_(p).m_60734_()).m_135827_())) {
                                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                                }
                            }
                        }
                        // Tentacle entities anywhere in the box are discarded, so they cannot
                        // affect the next organ's checks.
                        for (OrganTentacle t : level.m_45976_(OrganTentacle.class,
                                AABB.m_82321_(area))) {
                            t.m_146870_();
                        }
                        // The organ is removed by the saved id, so the registry does not collect
                        // one entry per kind and size.
                        organs.remove(id);
                    }
                }
            }
        } finally {
            // This runs after every organ, or after the first error that escapes, and leaves the
            // box and the site empty.
            StructureFusionGameTests.clearBox(level, area);
            site.cleanup();
        }
        helper.m_177412_();
    }
}
