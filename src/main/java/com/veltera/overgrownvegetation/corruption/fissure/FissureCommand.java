/*
 * Registers an operator command tree under ov perf fissure whose leaves inspect and drive the
 * fissures kept in FissureData for the level that overworld returns. Each handler loads that
 * FissureData and, where an id is given, looks the fissure up with byId. It then calls into
 * FissureWorld, FissurePlanner or FissureLedger and reports a formatted message. The timing
 * figures that list prints are static fields on FissureWorld, and shift zeroes most of them, so
 * the two commands share that state. Handlers that can fail return 0, and successful ones return
 * 1, except list, which returns a count.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /ov perf fissure …。裂が育つ過程をその場で見る(OP)。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FissureCommand {

    /**
     * Holds only static handlers, so the class is never instantiated.
     */
    private FissureCommand() {
    }

    /**
     * Builds the whole tree in one register call when the event fires. Brigadier rejects an id
     * below 1 and an hours value outside 0 to 720 before any handler runs. Plain tp goes to the
     * floor, tp mouth goes to the mouth, and tp borer goes to the first formed borer core.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("ov").then(
                        Commands.m_82127_("perf").requires(src -> src.m_6761_(2))
                                .then(Commands.m_82127_("fissure")
                                        .then(Commands.m_82127_("list").executes(FissureCommand::list))
                                        .then(Commands.m_82127_("plan").executes(FissureCommand::plan))
                                        .then(Commands.m_82127_("here").executes(FissureCommand::here))
                                        .then(Commands.m_82127_("grow")
                                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                                        .then(Commands.m_82129_("hours", DoubleArgumentType.doubleArg(0, 720))
                                                                .executes(FissureCommand::grow))))
                                        .then(Commands.m_82127_("pend").executes(FissureCommand::pend))
                                        .then(Commands.m_82127_("shift")
                                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                                        .then(Commands.m_82129_("hours", DoubleArgumentType.doubleArg(0, 720))
                                                                .executes(FissureCommand::shift))))
                                        .then(Commands.m_82127_("tp")
                                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> tp(ctx, false))
                                                        .then(Commands.m_82127_("mouth").executes(ctx -> tp(ctx, true)))
                                                        .then(Commands.m_82127_("borer").executes(FissureCommand::tpBorer))))
                                        .then(Commands.m_82127_("kill")
                                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                                        .executes(FissureCommand::kill)))
                                        .then(Commands.m_82127_("remove")
                                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                                        .executes(FissureCommand::remove)))
                                )
                )
        );
    }

    private static ServerLevel overworld(CommandContext<CommandSourceStack> ctx) {
        // 誰がどこから撃っても Overworld を触る。
        return ctx.getSource().m_81377_().m_129783_();
    }

    /**
     * Prints a header, one describe line per fissure, then two lines of timings. Nanosecond
     * counters are divided by 1.0e6 to give milliseconds. The average divides the tick sum by
     * statTicks and shows 0.0 when statTicks is 0, avoiding a division by zero. For example,
     * 30,000,000 ns over 12 ticks shows as 2.500 ms.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        FissureData data = FissureData.get(overworld(ctx));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                String.format(Locale.ROOT, "亀裂 %d 個(生きている %d)・覚えた汲み上げ器 %d",
                        data.fissures().size(), data.aliveCount(), data.pumps().size())), false);
        // Each lambda captures its own loop variable, which is effectively final per iteration.
        for (FissureData.Fissure f : data.fissures()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(f.describe()), false);
        }
        // 重さ(FissureWorld の計り)
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "重さ: 働いた tick %d・平均 %.3f ms・最大 %.2f ms"
                        + "・洞窟探し 最後 %.1f ms・最大 %.1f ms(床を集める %.1f ms"
                        + "・道を探す 1 回 %.1f ms・巣を置く %.1f ms)",
                FissureWorld.statTicks,
                FissureWorld.statTicks == 0 ? 0.0
                        : FissureWorld.statTickSumNs / 1.0e6 / FissureWorld.statTicks,
                FissureWorld.statTickMaxNs / 1.0e6,
                FissureWorld.statResolveLastNs / 1.0e6,
                FissureWorld.statResolveMaxNs / 1.0e6,
                FissureWorld.statScanMaxNs / 1.0e6,
                FissureWorld.statSearchMaxNs / 1.0e6,
                FissureWorld.statOpenNs / 1.0e6)), false);
        // 台帳の大きさと計り
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "台帳: マス %d・見立て %d・前線の計算 最大 %.2f ms"
                        + "・測る 最大 %.2f ms(1 ms 超 %d 回・10 ms 超 %d 回)・追いつき 最大 %.2f ms",
                data.ledger().size(), data.knownCount(),
                FissureWorld.statUpdateMaxNs / 1.0e6,
                FissureWorld.statMeasureMaxNs / 1.0e6,
                FissureWorld.statMeasureOver1, FissureWorld.statMeasureOver10,
                FissureWorld.statApplyMaxNs / 1.0e6)), false);
        // Returns the full list size, so dead fissures count as well as alive ones.
        return data.fissures().size();
    }

    /**
     * A null reply from tryPlan is shown as a declined message, and any other string is shown as
     * it is. The command returns 1 either way.
     */
    private static int plan(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        String why = FissurePlanner.tryPlan(level, level.m_213780_(), 99, true);
        ctx.getSource().m_288197_(() -> Component.m_237113_(why == null ? "見送った" : why), false);
        return 1;
    }

    private static int here(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        // The fissure is centred on the chunk containing the source position.
        BlockPos pos = BlockPos.m_274446_(ctx.getSource().m_81371_());
        FissureData data = FissureData.get(level);
        // 今いるチャンクから外へ輪を広げて(9x9 チャンクまで)洞窟の床を探す。
        // 口に届く道がある床を選び、無ければ最初に見つかった床を使う。
        BlockPos mouth = null;
        BlockPos nearestFloor = null;
        // Arithmetic shift by 4 floors toward negative infinity, so block x of -1 maps to chunk -1
        // and x of 17 maps to chunk 1.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        // The label lets the first route that reaches a mouth leave all three loops at once.
        search:
        for (int ring = 0; ring <= 4; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the border cells of each square ring, so ring 0 visits 1 chunk,
                    // ring 1 visits 8 and ring 2 visits 16. Rings 0 to 4 cover at most 81 chunks.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    // 周りのチャンクが読めていなければ飛ばす
                    if (!FissureWorld.neighbourhoodReady(level, cx + dx, cz + dz)) {
                        continue;
                    }
                    // Each candidate chunk gets a newly drawn value from the call on the next
                    // line.
                    BlockPos c = FissureWorld.findCaveFloor(
                            level, cx + dx, cz + dz, level.m_213780_().m_188502_());
                    if (c == null) {
                        continue;
                    }
                    // This is the first floor found in ring order, which is not necessarily the
                    // closest in blocks.
                    if (nearestFloor == null) {
                        nearestFloor = c;
                    }
                    // 試しに道を引いて、口に届くか確かめる
                    FissureData.Fissure probe = new FissureData.Fissure(0, c.m_123341_(), c.m_123343_(), 0, 0);
                    probe.floor = c;
                    FissureWorld.buildRoute(level, probe);
                    if (probe.routeHitsMouth) {
                        mouth = c;
                        break search;
                    }
                }
            }
        }
        // Falls back to the first floor found when no route reached a mouth.
        if (mouth == null) {
            mouth = nearestFloor;
        }
        // No floor in any ready chunk, so the command reports the distance to the ley line instead
        // and adds nothing.
        if (mouth == null) {
            double legDist = LeyLines.distanceToLine(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
            ctx.getSource().m_81352_(Component.m_237113_(String.format(Locale.ROOT,
                    "このチャンクに開ける洞窟が無い(地脈の線まで %.0f。/ov perf ley near で線の近くへ)",
                    legDist)));
            return 0;
        }
        // The fissure must be added to data first, because open takes both data and the new
        // record.
        FissureData.Fissure f = data.add(mouth.m_123341_(), mouth.m_123343_(),
                level.m_213780_().m_188502_(), PhaseData.clockNow(level), 0);
        FissureWorld.open(level, data, f, mouth);
        ctx.getSource().m_288197_(() -> Component.m_237113_("開いた: " + f.describe()), false);
        return 1;
    }

    /**
     * Works only on an OPEN fissure. The fissure is first moved back by hours times 1000 and then
     * grown in rounds until a round does no work. For example, hours 1.5 shifts by 1500, and the
     * long cast drops anything below one thousandth, so 0.0004 shifts by 0.
     */
    private static int grow(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        FissureData data = FissureData.get(level);
        FissureData.Fissure f = data.byId(IntegerArgumentType.getInteger(ctx, "id"));
        if (f == null || f.state != FissureData.State.OPEN) {
            ctx.getSource().m_81352_(Component.m_237113_("開いている亀裂ではない"));
            return 0;
        }
        data.shiftBack(f, (long) (DoubleArgumentType.getDouble(ctx, "hours") * 1000.0));
        long now = PhaseData.clockNow(level);
        int total = 0;
        // The cap of 400 rounds bounds the work one command can do, even if every round keeps
        // reporting progress.
        for (int i = 0; i < 400; i++) {
            // 育ちと台帳の同期を合わせて数える
            int n = FissureWorld.grow(level, data, f, now, 64)
                    + FissureLedger.update(level, data, f, now);
            // Overflow runs only once the fissure has reached its mouth, and it is added to the
            // round's work so that it also keeps the loop going.
            int o = f.reachedMouth() ? FissureWorld.overflow(level, data, f, now, 64) : 0;
            total += n + o;
            if (n + o == 0) {
                break;
            }
        }
        // Called once after all rounds rather than once per round.
        data.changed();
        // total is reassigned inside the loop, so the lambda needs this effectively final copy.
        int shown = total;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "進めた(" + shown + "): " + f.describe()), false);
        return 1;
    }

    /**
     * Adds a fissure at the source's block x and z with no cave search. Unlike here, it never
     * calls FissureWorld.open.
     */
    private static int pend(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        BlockPos pos = BlockPos.m_274446_(ctx.getSource().m_81371_());
        FissureData data = FissureData.get(level);
        FissureData.Fissure f = data.add(pos.m_123341_(), pos.m_123343_(),
                level.m_213780_().m_188502_(), PhaseData.clockNow(level), 0);
        ctx.getSource().m_288197_(() -> Component.m_237113_("洞窟待ち: " + f.describe()), false);
        return 1;
    }

    /**
     * Moves any fissure back in time regardless of state and without growing it. It then zeroes
     * the timing counters so the next list shows fresh figures. A missing id returns 0 without a
     * message.
     */
    private static int shift(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        FissureData data = FissureData.get(level);
        FissureData.Fissure f = data.byId(IntegerArgumentType.getInteger(ctx, "id"));
        if (f == null) {
            return 0;
        }
        data.shiftBack(f, (long) (DoubleArgumentType.getDouble(ctx, "hours") * 1000.0));
        // 計りを打ち消す(/ov perf fissure list で見る)
        FissureWorld.statTickMaxNs = FissureWorld.statTickSumNs = FissureWorld.statTicks = 0;
        FissureWorld.statResolveMaxNs = FissureWorld.statScanMaxNs = 0;
        // 台帳の計りも打ち消す
        FissureWorld.statUpdateMaxNs = FissureWorld.statMeasureMaxNs = FissureWorld.statApplyMaxNs = 0;
        FissureWorld.statMeasureOver10 = FissureWorld.statMeasureOver1 = 0;
        data.changed();
        ctx.getSource().m_288197_(() -> Component.m_237113_("ずらした: " + f.describe()), false);
        return 1;
    }

    /**
     * The target is f.mouth() or the f.floor field and is null when the fissure is missing or that
     * position is unset. Both that case and a source that is not a ServerPlayer get the same error
     * message.
     */
    private static int tp(CommandContext<CommandSourceStack> ctx, boolean mouth) {
        ServerLevel level = overworld(ctx);
        FissureData.Fissure f = FissureData.get(level).byId(
                IntegerArgumentType.getInteger(ctx, "id"));
        BlockPos target = f == null ? null : (mouth ? f.mouth() : f.floor);
        if (target == null || !(ctx.getSource().m_81373_() instanceof ServerPlayer p)) {
            ctx.getSource().m_81352_(Component.m_237113_("行き先が無い"));
            return 0;
        }
        // Adding 0.5 to x and z centres the player on the block. The mouth target adds 1.0 to y so
        // the player stands above it, while the floor target uses y unchanged.
        p.m_8999_(level, target.m_123341_() + 0.5, target.m_123342_() + (mouth ? 1.0 : 0.0),
                target.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        return 1;
    }

    /**
     * Goes to the first borer in list order whose core is set and reports whether it is dead or
     * done. A missing fissure or a non-player source returns 0 with no message.
     */
    private static int tpBorer(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        FissureData.Fissure f = FissureData.get(level).byId(
                IntegerArgumentType.getInteger(ctx, "id"));
        if (f == null || !(ctx.getSource().m_81373_() instanceof ServerPlayer p)) {
            return 0;
        }
        for (FissureData.Borer b : f.borers) {
            // Borers without a core are passed over, so the error message below appears only when
            // no borer has one.
            if (b.core == null) {
                continue;
            }
            // Places the player 3.5 blocks off the core on x and z and 3 blocks above it, with
            // fixed angles of 135 and 35.
            p.m_8999_(level, b.core.m_123341_() + 3.5, b.core.m_123342_() + 3.0, b.core.m_123343_() + 3.5,
                    135.0F, 35.0F);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "送り込む器官の芯 " + b.core.m_123344_()
                            + (b.alive ? "" : "(枯れた)")
                            + (b.done ? "(役目を終えた)" : "")), false);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("形になった送り込む器官が無い"));
        return 0;
    }

    /**
     * Passes the literal reason コマンド to FissureWorld.kill, and the same record is still described
     * afterwards.
     */
    private static int kill(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = overworld(ctx);
        FissureData data = FissureData.get(level);
        FissureData.Fissure f = data.byId(IntegerArgumentType.getInteger(ctx, "id"));
        if (f == null) {
            return 0;
        }
        FissureWorld.kill(level, data, f, "コマンド");
        ctx.getSource().m_288197_(() -> Component.m_237113_("枯らした: " + f.describe()), false);
        return 1;
    }

    /**
     * The result of FissureData.remove decides both the message and the return value of 1 or 0.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx) {
        boolean ok = FissureData.get(overworld(ctx)).remove(IntegerArgumentType.getInteger(ctx, "id"));
        ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "消した" : "無い"), false);
        return ok ? 1 : 0;
    }
}
