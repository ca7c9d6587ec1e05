/*
 * Adds the /ov perf cave debug subcommands, which either report cave state or build samples on
 * demand. Each handler reads the level and block position from the command source. It then either
 * prints counters kept by CaveDecor, CaveBreathing and FissureLook, or gathers FissureLook cells,
 * hands them to FissureLook.enqueue and calls FissureLook.drainAll in the same command. The sample
 * is therefore placed during the call itself, and the count that drainAll returns is the number
 * shown in chat.
 */
package com.veltera.overgrownvegetation.corruption.cave;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.corruption.fissure.FissureLook;
import com.veltera.overgrownvegetation.corruption.fissure.FissureTable;
import com.veltera.overgrownvegetation.corruption.fissure.FissureWorld;
import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /ov perf cave …(運用補助の表/デモのみ)。/ov perf cliff に対する兄弟。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveCommand {

    private CaveCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // CliffCommand also registers the ov and perf literals. Brigadier merges child nodes that
        // have the same literal name, so both command trees hang off one root, and the requirement
        // on perf also applies to every cave subcommand.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("cave")
                                .then(Commands.m_82127_("info").executes(CaveCommand::info))
                                .then(Commands.m_82127_("here").executes(CaveCommand::here))
                                .then(Commands.m_82127_("demo").executes(CaveCommand::demo))
                                .then(Commands.m_82127_("demomouth").executes(CaveCommand::demoMouth)))));
    }

    /** /ov perf cave demomouth: 自分の向きに合わせて入口 B の見本を地表へ 1 回置く。 */
    private static int demoMouth(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        BlockPos at = BlockPos.m_274446_(ctx.getSource().m_81371_());
        // The rotation value is shifted by 90 degrees and then converted to radians. The same yaw
        // feeds both the mound and every arm, so they all point the same way.
        double yaw = Math.toRadians(ctx.getSource().m_81376_().f_82471_ + 90.0);
        // The mound cells go into a new ArrayList because arm cells are appended to it below.
        List<FissureLook.Cell> cells = new ArrayList<>(FissureLook.mouthMound(at, yaw, 11));
        // Each arm index a, from 0 to arms-1, asks armPath for its own array of x/z offsets from
        // the player's block.
        int arms = DesignData.fissure().mouth.arms;
        for (int a = 0; a < arms; a++) {
            int[][] path = FissureLook.armPath(a, arms, yaw, 11);
            for (int i = 0; i < path.length; i++) {
                int px = at.m_123341_() + path[i][0], pz = at.m_123343_() + path[i][1];
                // px >> 4 and pz >> 4 give the chunk coordinates. A null chunk skips only that one
                // point, and the rest of the arm is still added.
                LevelChunk ch = level.m_7726_().m_7131_(px >> 4, pz >> 4);
                if (ch == null) continue;
                // px & 15 and pz & 15 give the column inside the chunk; for example, px = -3 gives
                // chunk -1, column 13. Each cell takes the heightmap height, so the arm follows
                // the terrain.
                int ty = ch.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px & 15, pz & 15);
                BlockPos foot = new BlockPos(px, ty, pz);
                cells.add(new FissureLook.Cell(foot, FissureLook.Part.SPILL));
                // Only the first two points of each path (i = 0 and 1) get an extra PUT cell one
                // block higher.
                if (i < 2) cells.add(new FissureLook.Cell(foot.m_7494_(), FissureLook.Part.SPILL, FissureLook.Mode.PUT));
            }
        }
        FissureLook.enqueue(level, cells, null);
        // The queue is drained right away instead of over later ticks, and its return value is the
        // count reported below.
        int n = FissureLook.drainAll();
        ctx.getSource().m_288197_(() -> Component
                .m_237113_("入口 B の見本を置いた(" + n + " マス)"), false);
        return 1;
    }

    /** /ov perf cave demo: 見本の部屋を足元に 1 回組む。 */
    private static int demo(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        BlockPos at = BlockPos.m_274446_(ctx.getSource().m_81371_());
        // 箱: 石で埋めてから足元から 12 段の空洞をくり抜く(x >= 9 の 6〜7 段目は棚として残す)。
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        // The loops cover a 33 x 33 area from y -7 to 13 relative to the player. The result has
        // walls two blocks thick, a floor seven thick and a ceiling two thick. For example, x =
        // 10, y = 6 stays stone as part of the shelf, while x = 10, y = 5 and x = 8, y = 6 become
        // air.
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                for (int y = -7; y <= 13; y++) {
                    boolean s = !(Math.abs(x) <= 14 && Math.abs(z) <= 14 && y >= 0 && y <= 11
                            && (x < 9 || y < 6 || y > 7));
                    // 2 = クライアントへ知らせる
                    level.m_7731_(at.m_7918_(x, y, z), s ? stone : air, 2);
                }
        // 石の地肌: 空気に面した石を腐らせる。
        RandomSource rand = RandomSource.m_216335_(7L);
        // This pass runs only after the whole box is set, so the air test sees the finished
        // cavity. Its range reaches one block past the air (x and z ±15, y -1 and 12), which
        // covers the inner skin of the walls, floor and ceiling plus the shelf faces.
        for (int x = -15; x <= 15; x++)
            for (int z = -15; z <= 15; z++)
                for (int y = -1; y <= 12; y++) {
                    BlockPos p = at.m_7918_(x, y, z);
                    BlockState st = level.m_8055_(p);
                    // Air is skipped, and a solid block is passed on only if at least one of its
                    // six neighbours is air.
                    if (st.m_60795_()) continue;
                    boolean open = false;
                    for (Direction d : Direction.values())
                        if (level.m_8055_(p.m_121945_(d)).m_60795_()) { open = true; break; }
                    if (!open) continue;
                    FissureWorld.corruptOne(level, p, st, rand, 0.0);
                }
        // 柱 1 本と、床・天井の水ぶくれを 1 つずつ。
        ArrayList<FissureLook.Cell> cells = new ArrayList<>();
        CaveDecor.Run r;
        // Each Run takes x and z offsets from the player and uses the player's y. The value 12
        // matches the 12 open rows (y 0 to 11) of the main room.
        r = new CaveDecor.Run(at.m_123341_() - 7, at.m_123343_() - 7, at.m_123342_(), 12, true, true);
        CaveDecor.pillar(cells, r);
        r = new CaveDecor.Run(at.m_123341_() + 5, at.m_123343_() - 9, at.m_123342_(), 12, true, true);
        CaveDecor.blister(cells, r, false, 3);
        r = new CaveDecor.Run(at.m_123341_() - 8, at.m_123343_() + 6, at.m_123342_(), 12, true, true);
        CaveDecor.blister(cells, r, true, 4);
        // 縦穴の縄。
        r = new CaveDecor.Run(at.m_123341_() - 14, at.m_123343_() - 1, at.m_123342_(), 12, true, true);
        // x = -14 is the last open column before the wall at -15, so WEST faces stone.
        CaveDecor.shaftRope(cells, r, Direction.WEST, 5);
        // 宙の縄 2 本(2 本目は途中まで)。
        r = new CaveDecor.Run(at.m_123341_() + 9, at.m_123343_() - 3, at.m_123342_(), 6, true, true);
        // These ropes sit at x = +9, under the shelf, where only rows 0 to 5 are open; that is why
        // these runs pass 6 instead of 12.
        CaveDecor.hangingRope(cells, r, Direction.WEST, false, 6);
        r = new CaveDecor.Run(at.m_123341_() + 9, at.m_123343_() + 1, at.m_123342_(), 6, true, true);
        CaveDecor.hangingRope(cells, r, Direction.WEST, true, 7);
        // The decor cells are queued ahead of the nest and borer, and drainAll below flushes the
        // queue.
        FissureLook.enqueue(level, cells, null);
        // 巣と根株を核ごと置く。
        FissureTable.Nest n = DesignData.fissure().nest;
        // Both placements share one core list.
        LongArrayList cores = new LongArrayList();
        // The nest is 3 blocks toward -z and the borer 8 blocks toward +z, both on the X axis, and
        // each gets its own constant value (8L, 9L).
        FissureLook.placeWithCore(level,
                FissureLook.NEST.build(at.m_7918_(0, 0, -3), Direction.Axis.X,
                        RandomSource.m_216335_(8L), n), cores);
        FissureLook.placeWithCore(level,
                FissureLook.BORER.build(at.m_7918_(0, 0, 8), Direction.Axis.X,
                        RandomSource.m_216335_(9L), n), cores);
        // drained is the queue count that the message reports.
        int drained = FissureLook.drainAll();
        ctx.getSource().m_288197_(() -> Component
                .m_237113_("見本の部屋を組んだ(" + drained + " マス)。柱 -7,-7・水ぶくれ 床 +5,-9 / 天井 -8,+6・縦穴の縄 -14,-1・宙の縄 +9,-3 / +9,+1(途中まで)・巣 0,-3・根株 0,+8"),
                false);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        // Unlike the other handlers, this one gets the level through the server object rather than
        // from the source.
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        ctx.getSource().m_288197_(() -> Component
                .m_237113_("洞窟の飾り: 飾ったチャンク " + CaveDecor.Data.get(level).size()
                        + "・置く列の残り " + FissureLook.queued() + "・直近 " + CaveDecor.last),
                false);
        ctx.getSource().m_288197_(() -> Component
                .m_237113_("洞窟の呼吸: 覚えた口 " + CaveBreathing.Data.get(level).mouthCount()
                        + "・直近 " + CaveBreathing.last),
                false);
        return 1;
    }

    /** /ov perf cave here: いま歩いているチャンクを押印済みでも構わず今すぐ飾る(検証用)。 */
    private static int here(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        BlockPos at = BlockPos.m_274446_(ctx.getSource().m_81371_());
        // The chunk coordinates are the block x and z shifted right by 4.
        LevelChunk chunk = level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4);
        // A missing chunk and a false result from CaveDecor.ready both end with an error and
        // result 0, before anything is changed.
        if (chunk == null || !CaveDecor.ready(level, at.m_123341_() >> 4, at.m_123343_() >> 4)) {
            ctx.getSource().m_81352_(Component.m_237113_("まわりが読み込まれていない"));
            return 0;
        }
        // This on-demand run passes Options(1.0, 1.0, 99) and does not check whether the chunk was
        // already marked.
        CaveDecor.Result r = CaveDecor.decorateChunk(level, chunk, level.m_213780_(),
                new CaveDecor.Options(1.0, 1.0, 99));
        // The chunk is marked after decorating, so it is recorded in CaveDecor.Data even if it was
        // already decorated.
        CaveDecor.Data.get(level).mark(chunk.m_7697_().m_45588_());
        String msg = r.describe(chunk.m_7697_());
        // The message is stored in CaveDecor.last so that a later info call shows it as the latest
        // result.
        CaveDecor.last = msg;
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }
}
