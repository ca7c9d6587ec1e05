/*
 * Adds the /ov perf cliff debug subcommands, which inspect or push cliff corruption. info prints
 * the stage and done-mark of the caller's chunk, the fog state and the last patrol result. mobs
 * and target scan nearby Mobs that PlantSideRules accepts. grow decorates a square of chunks at
 * once through CliffShapes, ORs the work done into CliffCorruption.Data and sums the per-chunk
 * results into one line.
 */
package com.veltera.overgrownvegetation.corruption.cliff;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /ov perf cliff …(運用補助)。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CliffCommand {

    private CliffCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // This tree shares the ov and perf literals with CaveCommand, and Brigadier merges equal
        // literal names into one tree.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("cliff")
                        .then(Commands.m_82127_("info").executes(CliffCommand::info))
                        .then(Commands.m_82127_("mobs")
                                .executes(CliffCommand::mobs))
                        .then(Commands.m_82127_("target")
                                .executes(CliffCommand::target))
                        // 中心チャンクから半径 radius を今すぐ一斉に飾る。
                        // 「ropes」で縄だけ、「sacs」で嚢だけ。
                        .then(Commands.m_82127_("grow")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 8))
                                        .executes(c -> grow(c, "both"))
                                        .then(Commands.m_82129_("what", StringArgumentType.word())
                                                .executes(c -> grow(c, StringArgumentType.getString(c, "what")))))))));
    }

    /** /ov perf cliff mobs: 近くの植物側 Mob の状態を 1 体ずつ出す(地面・相手・経路・縄)。 */
    private static int mobs(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // n counts only plant-side mobs and is also the command's result.
        int n = 0;
        // The search box is the caller's block grown by 24 in every direction.
        for (Mob m : level.m_45976_(Mob.class,
                new AABB(BlockPos.m_274446_(src.m_81371_())).m_82400_(24.0))) {
            if (!PlantSideRules.isPlantSide(m)) continue;
            LivingEntity target = m.m_5448_();
            Path path = m.m_21573_().m_26570_();
            // Each mob gets one line with its type, position, ground flag, target and that
            // target's height above the mob, path state and the RootClimbAssist/RootClimb flags.
            // The next node is shown only while a path exists and is not finished.
            String line = m.m_6095_().m_147048_()
                    + " " + m.m_20183_().m_123344_() + " 地面 " + m.m_20096_()
                    + " 相手 " + (target == null ? "なし"
                    : target.m_6095_().m_147048_()
                    + String.format(" %.1f 上", target.m_20186_() - m.m_20186_()))
                    + " 経路 " + (path == null ? "なし"
                    : (path.m_77392_() ? "終わり" : path.m_77398_() + " 節")
                            + (path.m_77403_() ? " 届く" : " 届かない"))
                    + " 縄の上で相手を保つ " + RootClimbAssist.holding(m)
                    + " 触れる " + RootClimb.touching(m)
                    + " 次の節 " + (path == null || path.m_77392_() ? "なし"
                    : path.m_77400_().m_123344_());
            src.m_288197_(() -> Component.m_237113_(line), false);
            n++;
        }
        // n is copied to a final local because the lambda cannot capture a variable the loop
        // changes.
        final int fn = n;
        src.m_288197_(() -> Component
                .m_237113_("植物側の Mob " + fn), false);
        return n;
    }

    /** /ov perf cliff target: 周り 32 ブロックの植物側 Mob に自分を相手として決めさせる。 */
    private static int target(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // If the source is not a living entity, for example the console, nothing is done and the
        // command returns 0.
        if (!(src.m_81373_() instanceof LivingEntity self)) return 0;
        ServerLevel level = src.m_81372_();
        int n = 0;
        for (Mob m : level.m_45976_(Mob.class,
                self.m_20191_().m_82400_(32.0))) {
            if (!PlantSideRules.isPlantSide(m)) continue;
            m.m_6710_(self);
            n++;
        }
        final int fn = n;
        src.m_288197_(() -> Component
                .m_237113_("相手を決めた植物側の Mob " + fn), false);
        return n;
    }

    /** what: "both" / "ropes"(縄だけ)/ "sacs"(嚢だけ)。 */
    private static int grow(CommandContext<CommandSourceStack> ctx, String what) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Any word other than "ropes" or "sacs" sets both flags, the same as the default "both".
        // "ropes" clears sacs, and "sacs" clears ropes.
        final boolean ropes = !"sacs".equals(what);
        final boolean sacs = !"ropes".equals(what);
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        ChunkPos center = new ChunkPos(BlockPos.m_274446_(src.m_81371_()));
        CliffCorruption.Data data = CliffCorruption.Data.get(level);
        CliffShapes.Result total = new CliffShapes.Result();
        int done = 0, skipped = 0;
        // The loops cover (2*radius+1)^2 chunks. The argument limits radius to 0..8, so at most 17
        // x 17 = 289 chunks are covered.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                // 近傍が読み込まれていなければ飛ばす。
                if (!LoadedChunks.neighbourhoodLoaded(level, pos.f_45578_, pos.f_45579_)) { skipped++; continue; }
                // Only chunks whose neighbourhood is loaded get here; a skipped chunk is neither
                // decorated nor marked.
                CliffShapes.Result r = CliffShapes.decorateChunk(level, pos, ropes, sacs);
                byte mark = data.get(pos);
                // The bits are ORed into the existing mark and never cleared. For example, a chunk
                // marked 1 (ropes) that then gets sacs becomes 1 | 2 = 3.
                data.mark(pos, (byte) (mark | (ropes ? 1 : 0) | (sacs ? 2 : 0)));
                add(total, r);
                done++;
            }
        }
        String msg = "崖の汚染: " + done + " チャンク(読み込み待ちで飛ばした " + skipped
                + ")/ " + total;
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return done;
    }

    /**
     * Sums the nine counters field by field; any Result counter not listed here is left out of the
     * total.
     */
    private static void add(CliffShapes.Result t, CliffShapes.Result r) {
        t.cliffEdges += r.cliffEdges; t.slopeEdges += r.slopeEdges; t.ropes += r.ropes; t.thin += r.thin;
        t.cracks += r.cracks; t.roots += r.roots; t.sacs += r.sacs; t.flesh += r.flesh; t.nanos += r.nanos;
    }

    /** いるチャンクの段と済みの印、霧、巡回の直近の結果を出す。 */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ChunkPos pos = new ChunkPos(BlockPos.m_274446_(src.m_81371_()));
        // The stage and mark are read for the caller's chunk only, and the mark uses the same bits
        // grow sets (1 for ropes, 2 for sacs).
        int stage = CliffCorruption.stage(level, pos);
        byte mark = CliffCorruption.Data.get(level).get(pos);
        // If last is null, まだ is printed instead.
        CliffShapes.Result last = CliffCorruption.last;
        String msg = "崖の汚染: このチャンクの段 " + stage + " / 済みの印 " + mark
                + "(1 = 縄・2 = 嚢)/ 霧 " + CliffSacFog.active(level)
                + " / 巡回の直近: " + (last == null ? "まだ" : last.toString());
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }
}
