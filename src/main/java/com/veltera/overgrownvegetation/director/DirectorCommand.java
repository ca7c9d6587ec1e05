/*
 * Registers the operator-only /ov perf g1 command tree and maps each literal path to a static
 * handler that reads or overrides the forest director's state. Handlers work on shared per-server
 * or per-level objects (ForestDirector, BaseMemory, KillMemory, Watchers, DirectorGates,
 * LargeRaids, ForestMoods, EconomySoak) and then report to the command source. Most handlers that
 * change something end by calling a describe-style handler, so the new state is printed right
 * after the change and that handler's return value becomes the command result. Several paths share
 * one handler through a flag or mode: watcherNearest takes 0, 1 or 2, watcherDebug takes on or
 * off, and stageSet and phaseSet take null to reset. Test overrides in DirectorGates and Watchers
 * are set through setters and removed by passing null from the reset or off subcommands.
 */
package com.veltera.overgrownvegetation.director;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.phase.PhaseStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DirectorCommand {

    /**
     * The constructor is private and nothing here calls it, so the class only serves as a holder
     * for static handlers.
     */
    private DirectorCommand() {}

    /**
     * Builds the whole /ov tree in one register call each time commands are registered. The
     * requires check sits on the perf node, so every node below it is gated by it. Literal nodes
     * without executes, such as g1, stage, debug, here, soak, budget and route, cannot be run
     * alone and need a further word. Numeric arguments carry ranges (phase 0 to 99, kills 1 to
     * 100, hoard days 0.01 to 10, hours 0 to 1000, absent days 0 to 100, amount 0 to 1e9, radius 1
     * to 64), and Brigadier rejects values outside them before any handler runs.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Two different reset words exist. "phase reset" calls phaseSet(null), which clears both
        // the phase and stage overrides. "phase stage reset" calls stageSet(null), which clears
        // only the stage override. The bare integer argument under phase sits beside these
        // literals, so "phase 3" sets a phase override.
        event.getDispatcher().register(
                Commands.m_82127_("ov")
                        // OP権限(レベル 2)が必要。
                        .then(Commands.m_82127_("perf")
                                .requires(stack -> stack.m_6761_(2))
                                .then(Commands.m_82127_("g1")
                                        .then(Commands.m_82127_("director")
                                                .executes(context -> describe(
                                                        context.getSource()))
                                                .then(Commands.m_82127_("phase")
                                                        .executes(context -> gates(
                                                                context.getSource()))
                                                        .then(Commands.m_82127_("reset")
                                                                .executes(context -> phaseSet(
                                                                        context.getSource(),
                                                                        null)))
                                                        .then(Commands.m_82127_("stage")
                                                                .then(Commands.m_82127_("intro")
                                                                        .executes(context -> stageSet(
                                                                                context.getSource(),
                                                                                PhaseStage.INTRO)))
                                                                .then(Commands
                                                                        .m_82127_("established")
                                                                        .executes(context -> stageSet(
                                                                                context.getSource(),
                                                                                PhaseStage.ESTABLISHED)))
                                                                .then(Commands.m_82127_("peak")
                                                                        .executes(context -> stageSet(
                                                                                context.getSource(),
                                                                                PhaseStage.PEAK)))
                                                                .then(Commands.m_82127_("reset")
                                                                        .executes(context -> stageSet(
                                                                                context.getSource(),
                                                                                null))))
                                                        .then(Commands.m_82129_("phase",
                                                                        IntegerArgumentType
                                                                                .integer(0, 99))
                                                                .executes(context -> phaseSet(
                                                                        context.getSource(),
                                                                        IntegerArgumentType
                                                                                .getInteger(
                                                                                        context,
                                                                                        "phase")))))
                                                .then(Commands.m_82127_("watcher")
                                                        .executes(context -> watcherDescribe(
                                                                context.getSource()))
                                                        .then(Commands.m_82127_("debug")
                                                                .then(Commands.m_82127_("on")
                                                                        .executes(context -> watcherDebug(
                                                                                context.getSource(),
                                                                                true)))
                                                                .then(Commands.m_82127_("off")
                                                                        .executes(context -> watcherDebug(
                                                                                context.getSource(),
                                                                                false))))
                                                        .then(Commands.m_82127_("plant")
                                                                .executes(context -> watcherPlant(
                                                                        context.getSource())))
                                                        .then(Commands.m_82127_("grown")
                                                                .executes(context -> watcherNearest(
                                                                        context.getSource(), 0)))
                                                        .then(Commands.m_82127_("cut")
                                                                .executes(context -> watcherNearest(
                                                                        context.getSource(), 1)))
                                                        .then(Commands.m_82127_("see")
                                                                .executes(context -> watcherNearest(
                                                                        context.getSource(), 2))))
                                                .then(Commands.m_82127_("raid")
                                                        .then(Commands.m_82127_("large")
                                                                .executes(context -> largeDescribe(
                                                                        context.getSource()))
                                                                // 今の大きな襲撃を終わらせる。
                                                                .then(Commands.m_82127_("stop")
                                                                        .executes(context -> {
                                                                            // The source is pulled into a local because the
                                                                            // block needs it twice: once to reach the server for
                                                                            // end and once for the status print.
                                                                            var source =
                                                                                    context.getSource();
                                                                            // Ends the current large raid on the m_129783_
                                                                            // level, passing today's day value from BaseMemory
                                                                            // and the string literal as the third argument.
                                                                            LargeRaids.end(source
                                                                                            .m_81377_()
                                                                                            .m_129783_(),
                                                                                    BaseMemory
                                                                                            .today(source
                                                                                                    .m_81377_()),
                                                                                    "コマンド");
                                                                            // The stop branch always returns largeDescribe's
                                                                            // result, which is 1, so it reports success even
                                                                            // when no raid was running.
                                                                            return largeDescribe(source);
                                                                        }))))
                                                .then(Commands.m_82127_("mood")
                                                        .executes(context -> moodDescribe(
                                                                context.getSource()))
                                                        // 森の気分を「貯める」に切り替える。
                                                        .then(Commands.m_82127_("hoard")
                                                                .then(Commands.m_82129_("days",
                                                                                DoubleArgumentType.doubleArg(
                                                                                        0.01, 10.0))
                                                                        .executes(context -> {
                                                                            // The days argument can't be zero because its range
                                                                            // starts at 0.01. A request for 0.5 days passes 0.5
                                                                            // straight to startHoard.
                                                                            var source = context.getSource();
                                                                            // startHoard is given the m_129783_ level, today and
                                                                            // the requested days. Its own conditions decide
                                                                            // whether the mood changes, and moodDescribe
                                                                            // afterwards shows the result, including the
                                                                            // remaining-days suffix only if the mood is now
                                                                            // HOARD.
                                                                            ForestMoods.startHoard(source
                                                                                    .m_81377_()
                                                                                    .m_129783_(),
                                                                                    BaseMemory
                                                                                            .today(source
                                                                                                    .m_81377_()),
                                                                                    DoubleArgumentType
                                                                                            .getDouble(
                                                                                                    context,
                                                                                                    "days"));
                                                                            // moodDescribe always returns 1, so the hoard
                                                                            // command reports success whether or not the mood
                                                                            // switched.
                                                                            return moodDescribe(source);
                                                                        })))
                                                        // 貯めた予算を使って一斉に進化させる。
                                                        .then(Commands.m_82127_("spend")
                                                                .executes(context -> {
                                                                    // Unlike hoard, spend takes no argument. It uses the
                                                                    // level's own random source (m_213780_) and passes
                                                                    // null as the last argument to spend.
                                                                    var source = context.getSource();
                                                                    var server = source.m_81377_();
                                                                    var world = server.m_129783_();
                                                                    // evolved is the count returned by spend. It is
                                                                    // captured by the message lambda below, so it must
                                                                    // stay effectively final.
                                                                    int evolved =
                                                                            ForestMoods.spend(world,
                                                                                    BaseMemory.today(server),
                                                                                    world.m_213780_(),
                                                                                    null);
                                                                    // The count is printed before the mood line, so for
                                                                    // 3 evolved monsters the output is "一斉に進化させた: 3 体"
                                                                    // followed by the moodDescribe line.
                                                                    source.m_288197_(() -> Component
                                                                            .m_237113_("一斉に進化させた: "
                                                                                    + evolved + " 体"), true);
                                                                    // The command result is moodDescribe's 1, not the
                                                                    // evolved count. A spend that evolves nothing still
                                                                    // returns 1.
                                                                    return moodDescribe(source);
                                                                })))
                                                // 倒された記録(KillMemory)を見る/足す/消すための口。
                                                .then(Commands.m_82127_("danger")
                                                        .executes(context -> dangerDescribe(
                                                                context.getSource()))
                                                        .then(Commands.m_82127_("here")
                                                                .then(Commands.m_82129_("kills",
                                                                                IntegerArgumentType
                                                                                        .integer(1, 100))
                                                                        .executes(context -> dangerHere(
                                                                                context.getSource(),
                                                                                IntegerArgumentType
                                                                                        .getInteger(
                                                                                                context,
                                                                                                "kills")))))
                                                        .then(Commands.m_82127_("forget")
                                                                .executes(context -> {
                                                                    // forget clears the whole KillMemory of the server.
                                                                    // No chunk or day filter is applied.
                                                                    var server = context.getSource()
                                                                            .m_81377_();
                                                                    // Unlike danger here, this branch does not call
                                                                    // dangerDescribe afterwards, so only the
                                                                    // confirmation line is printed.
                                                                    KillMemory.get(server).clear();
                                                                    context.getSource()
                                                                            .m_288197_(() -> Component
                                                                                    .m_237113_("倒された記録を全部消した"),
                                                                                    true);
                                                                    // A fixed 1 is returned, even when the memory was
                                                                    // already empty.
                                                                    return 1;
                                                                })))
                                                // 拠点の記憶(BaseMemory)を見る/動かすための口。
                                                .then(Commands.m_82127_("base")
                                                        .executes(context -> baseDescribe(
                                                                context.getSource()))
                                                        .then(Commands.m_82127_("sample")
                                                                .executes(context -> baseSample(
                                                                        context.getSource())))
                                                        .then(Commands.m_82127_("here")
                                                                .then(Commands.m_82129_("hours",
                                                                                DoubleArgumentType
                                                                                        .doubleArg(0, 1000))
                                                                        .executes(context -> baseHere(
                                                                                context.getSource(),
                                                                                DoubleArgumentType
                                                                                        .getDouble(context,
                                                                                                "hours")))))
                                                        .then(Commands.m_82127_("absent")
                                                                .then(Commands.m_82129_("days",
                                                                                DoubleArgumentType
                                                                                        .doubleArg(0, 100))
                                                                        .executes(context -> baseAbsent(
                                                                                context.getSource(),
                                                                                DoubleArgumentType
                                                                                        .getDouble(context,
                                                                                                "days")))))
                                                        .then(Commands.m_82127_("scout")
                                                                .executes(context -> baseScout(
                                                                        context.getSource())))
                                                        .then(Commands.m_82127_("defense")
                                                                .executes(context -> baseDefense(
                                                                        context.getSource())))
                                                        .then(Commands.m_82127_("stage")
                                                                .then(Commands.m_82127_("remembered")
                                                                        .executes(context -> baseStage(
                                                                                context.getSource(),
                                                                                BaseMemory.Stage.REMEMBERED)))
                                                                .then(Commands.m_82127_("scouted")
                                                                        .executes(context -> baseStage(
                                                                                context.getSource(),
                                                                                BaseMemory.Stage.SCOUTED)))
                                                                .then(Commands.m_82127_("recognized")
                                                                        .executes(context -> baseStage(
                                                                                context.getSource(),
                                                                                BaseMemory.Stage.RECOGNIZED))))
                                                        .then(Commands.m_82127_("forget")
                                                                .executes(context -> baseForget(
                                                                        context.getSource())))))
                                        // 経済の試運転(EconomySoak)の開始・停止・状態。
                                        .then(Commands.m_82127_("soak")
                                                .then(Commands.m_82127_("start")
                                                        .executes(context -> say(context.getSource(),
                                                                EconomySoak.start(context
                                                                        .getSource()
                                                                        .m_81377_()))))
                                                .then(Commands.m_82127_("stop")
                                                        .executes(context -> say(context.getSource(),
                                                                EconomySoak.stop())))
                                                .then(Commands.m_82127_("status")
                                                        .executes(context -> say(context.getSource(),
                                                                EconomySoak.status(context
                                                                        .getSource()
                                                                        .m_81372_())))))
                                        .then(Commands.m_82127_("budget")
                                                .then(Commands.m_82129_("amount",
                                                                DoubleArgumentType.doubleArg(0,
                                                                        1_000_000_000D))
                                                        .executes(context -> budget(
                                                                context.getSource(),
                                                                DoubleArgumentType.getDouble(
                                                                        context, "amount")))))
                                        .then(Commands.m_82127_("route")
                                                .then(Commands.m_82127_("evolve")
                                                        .executes(context -> forceEvolve(
                                                                context.getSource(), 16))
                                                        .then(Commands.m_82129_("radius",
                                                                        IntegerArgumentType
                                                                                .integer(1, 64))
                                                                .executes(context -> forceEvolve(
                                                                        context.getSource(),
                                                                        IntegerArgumentType
                                                                                .getInteger(context,
                                                                                        "radius"))))))))
        );
    }

    /**
     * 半径内にいて、生きていて運命(fate)を持つ寄生モンスターを集める。
     */
    private static List<AbstractParasitizedMonster> stageZero(
            CommandSourceStack stack, int radius) {
        // Collects matches into a new list, so callers can iterate it while changing the monsters'
        // state.
        List<AbstractParasitizedMonster> result = new ArrayList<>();
        // The box is built from the source position with radius * 2D for each of the three
        // extents, so radius 16 passes 32.0 each way. The double literal makes the product a
        // double before it is passed. An axis-aligned box is a cuboid, so monsters near its
        // corners can be farther than radius in a straight line and still match.
        for (AbstractParasitizedMonster pest
                : stack.m_81372_().m_45976_(AbstractParasitizedMonster.class,
                AABB.m_165882_(stack.m_81371_(), radius * 2D, radius * 2D, radius * 2D))) {
            // Both the liveness check and a non-null fate are required. This lets forceEvolve call
            // pest.fate() on every returned monster without its own null check.
            if (pest.m_6084_() && pest.fate() != null) {
                result.add(pest);
            }
        }
        return result;
    }

    /**
     * say always passes false as the second argument. The soak start and stop messages therefore
     * go out with the same flag as the read-only reports, while the other changing handlers here
     * pass true.
     */
    private static int say(CommandSourceStack stack, String message) {
        stack.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /**
     * Prints, in order, the director's own lines, one line on whether the block at the source
     * position is seen as forest and why, the scout search lines, and the thorn hedge summary. It
     * works on stack.m_81372_(), while the raid, mood and base handlers use server.m_129783_(). It
     * always returns 1.
     */
    private static int describe(CommandSourceStack stack) {
        ServerLevel level = stack.m_81372_();
        for (String line : ForestDirector.get(level).describe(level)) {
            stack.m_288197_(() -> Component.m_237113_(line), false);
        }
        // 足元が森に見えているか、見えているならその理由。
        stack.m_288197_(() -> Component.m_237113_("ここは森に "
                + (ForestVision.sees(level, BlockPos.m_274446_(stack.m_81371_()))
                        ? "見えている(" + ForestVision.why(level, BlockPos.m_274446_(stack.m_81371_())) + ")"
                        : "見えていない")),
                false);
        // ScoutSearch is looked up through the level's server (m_7654_) but is still given the
        // level to describe.
        for (String line : ScoutSearch.get(level.m_7654_()).describe(level)) {
            stack.m_288197_(() -> Component.m_237113_(line), false);
        }
        // ThornHedges.describe takes no level, and its single line is printed last.
        stack.m_288197_(() -> Component.m_237113_(
                ThornHedges.describe()), false);
        return 1;
    }

    /**
     * /ov perf g1 director watcher: 最寄り拠点の監視塔の本数・場所・刈られた数・見られた日・
     * 次に植えてよいまでの日数を一行で出す。
     */
    private static int watcherDescribe(CommandSourceStack stack) {
        // nearestBase has already sent the failure message, so returning 0 only sets the command
        // result. The later base handlers rely on the same arrangement.
        BaseMemory.Base base = nearestBase(stack);
        if (base == null) {
            return 0;
        }
        // today is read once and used both for the seen-age and for the remaining planting wait,
        // so the two figures refer to the same instant.
        double today = BaseMemory.today(stack.m_81377_());
        // Each site appends " (x, y, z)" followed by 育った or 芽, depending on grown(). For example,
        // a grown site at 10, 64, -5 adds " (10, 64, -5)育った". With no watchers, sites stays empty
        // and the count reads 0.
        StringBuilder sites = new StringBuilder();
        for (WatcherSite site : base.watchers()) {
            sites.append(String.format(Locale.ROOT, " (%d, %d, %d)%s",
                    site.pos().m_123341_(), site.pos().m_123342_(), site.pos().m_123343_(),
                    site.grown() ? "育った" : "芽"));
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale is. An infinite
        // watcherSeenDay prints まだ instead of an age. Otherwise the age is today minus that day,
        // e.g. today 12.0 and seen 10.75 prints 1.25 日前. The planting wait is clamped at 0, so
        // nextPlantDay 3.5 with today 4.0 prints 0.00 rather than -0.50.
        final String line = String.format(Locale.ROOT,
                "監視塔: 組み込み %s・拠点 #%d(%s)の監視塔 %d 本%s・刈られた 育つ前 %d / 後 %d・見られた %s・次に植えてよいまで %.2f 日",
                Watchers.active() ? "あり" : "なし(植えない・確定に印は要らない)",
                base.id(), base.stage().label, base.watchers().size(), sites,
                base.watchersCutYoung(), base.watchersCutGrown(),
                Double.isInfinite(base.watcherSeenDay()) ? "まだ"
                        : String.format(Locale.ROOT, "%.2f 日前", today - base.watcherSeenDay()),
                Math.max(0, base.nextPlantDay() - today));
        stack.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * /ov perf g1 director watcher debug on|off: 確かめ用の植え方(足元から 3 段の柱)を
     * 差し込む/外す。
     */
    private static int watcherDebug(CommandSourceStack stack, boolean on) {
        // With on, installs a planter lambda that sets Blocks.f_152544_ at pos.m_6630_(0), (1) and
        // (2), giving the three-block column, and returns true. With off, passes null to remove
        // the planter. The cut mode of watcherNearest removes exactly these blocks at the same
        // heights.
        Watchers.setPlanterForTests(on
                ? (world, pos, base) -> {
                    for (int y = 0; y < 3; y++) {
                        world.m_46597_(pos.m_6630_(y),
                                Blocks.f_152544_.m_49966_());
                    }
                    return true;
                }
                : null);
        // The message only echoes the flag; it does not check what the setter did with it.
        stack.m_288197_(() -> Component.m_237113_(
                on ? "確かめ用の監視塔(苔の柱)を植える口を差し込んだ" : "確かめ用の監視塔を外した"), true);
        return 1;
    }

    /** /ov perf g1 director watcher plant: 植える間隔を無視して一本植えてみる。 */
    private static int watcherPlant(CommandSourceStack stack) {
        // Works on the same nearest base that watcherDescribe reports, so the two commands agree
        // on which base is meant.
        BaseMemory.Base base = nearestBase(stack);
        if (base == null) {
            return 0;
        }
        var server = stack.m_81377_();
        // Setting nextPlantDay to 0 lets this attempt skip the planting interval. The old value is
        // not restored here, so whatever tryPlant leaves in the field stays.
        base.nextPlantDay = 0;
        // tryPlant gets the m_129783_ level, the server's BaseMemory, the base, today and the
        // level's random source. It returns the planted position, or null if nothing was planted.
        var at = Watchers.tryPlant(server.m_129783_(), BaseMemory.get(server), base,
                BaseMemory.today(server), server.m_129783_().m_213780_());
        stack.m_288197_(() -> Component.m_237113_(
                at == null ? "植えなかった(監視塔の組み込み・本数・予算・場所を見る)" : "植えた: " + at.m_123344_()), true);
        // The result is 1 only when a position came back. A null sets 0 after the message has
        // named what to check.
        return at == null ? 0 : 1;
    }

    /**
     * /ov perf g1 director watcher grown|cut|see: 最寄り拠点の最寄り監視塔に、
     * 育った(0)・刈られた(1)・見られた(2)を直接通す。
     */
    private static int watcherNearest(CommandSourceStack stack, int mode) {
        // mode 0 means grown, 1 means cut and 2 means seen. The command tree only ever passes
        // these three values.
        BaseMemory.Base base = nearestBase(stack);
        if (base == null) {
            return 0;
        }
        // A linear scan keeps the site with the smallest m_203193_ value against the source
        // position. Sites at values 9.0 and 4.0 pick the second. The comparison is strict, so a
        // tie keeps the earlier site.
        WatcherSite at = null;
        for (WatcherSite site : base.watchers()) {
            if (at == null || site.pos().m_203193_(stack.m_81371_())
                    < at.pos().m_203193_(stack.m_81371_())) {
                at = site;
            }
        }
        // at stays null only when the base has no watchers. That case is reported as an error
        // instead of falling through to the switch.
        if (at == null) {
            stack.m_81352_(Component.m_237113_("拠点 #" + base.id() + " に監視塔が無い"));
            return 0;
        }
        // Acts on server.m_129783_(), not on the source's own level, which matches the level that
        // watcherPlant plants into.
        ServerLevel level = stack.m_81377_().m_129783_();
        var pos = at.pos();
        // Any mode other than 0 or 1 falls to the default branch, so it is treated as seen.
        switch (mode) {
            case 0 -> Watchers.onGrown(level, pos);
            case 1 -> {
                Watchers.onCut(level, pos);
                // 確かめ用の柱が残っていれば取り除く。
                for (int y = 0; y < 3; y++) {
                    // Only blocks matching the debug column block are removed, one height at a
                    // time. Other blocks at those heights are left untouched here.
                    if (level.m_8055_(pos.m_6630_(y)).m_60713_(Blocks.f_152544_)) {
                        level.m_7471_(pos.m_6630_(y), false);
                    }
                }
            }
            default -> {
                // コマンドを打った者を見た相手として印を付ける。
                if (stack.m_81373_() instanceof LivingEntity eye) {
                    int pulled = Watchers.markSeen(level, pos, eye);
                    stack.m_288197_(() -> Component.m_237113_(
                            "視線の印を付けた: 呼び寄せた植物側の Mob " + pulled + " 体"), true);
                } else {
                    stack.m_81352_(Component.m_237113_("印を付ける相手(コマンドを打った人)がいない"));
                    return 0;
                }
            }
        }
        // Every successful mode ends in watcherDescribe. It looks the base up again through
        // nearestBase rather than reusing base, so the report reflects whatever the calls above
        // left.
        return watcherDescribe(stack);
    }

    /**
     * /ov perf g1 director raid large: 大きな襲撃の気分・的・上限・予算と、
     * 次に起こしてよいまでの日数を一行で出す。
     */
    private static int largeDescribe(CommandSourceStack stack) {
        var server = stack.m_81377_();
        var level = server.m_129783_();
        var director = ForestDirector.get(level);
        double today = BaseMemory.today(server);
        // target is null when LargeRaids has no target, and the line then prints なし instead of a
        // base id.
        var target = LargeRaids.target(level);
        // Both remaining-day figures are clamped at 0. The countdown to the main raid is added
        // only while the mood is LARGE_OMEN, e.g. moodUntil 8.5 and today 7.0 prints (本番まで 1.50
        // 日). DesignData.director().gates.largeRaid fills the F%d slot as the phase the format
        // labels "から".
        String line = String.format(Locale.ROOT,
                "大きな襲撃: 気分 %s%s・的 %s / 上限 %d・予算 %.1f / 上限 %.1f"
                        + "・次に起こしてよいのは %.2f 日後(F%d から・今の段 %s)",
                director.mood().label,
                director.mood() == ForestDirector.Mood.LARGE_OMEN
                        ? String.format(Locale.ROOT, "(本番まで %.2f 日)",
                                Math.max(0, director.moodUntil() - today))
                        : "",
                target == null ? "なし" : "拠点 #" + target.id(),
                LargeRaids.maxAlive(),
                director.available(level), ForestDirector.cap(level),
                Math.max(0, director.largeRaidCooldownUntil() - today),
                DesignData.director().gates.largeRaid,
                DirectorGates.stage(level).name());
        // Always returns 1. The command is read-only and changes no state.
        stack.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * /ov perf g1 director mood: 森の気分・予算と、次に貯め始めてよいまでの日数を一行で出す。
     */
    private static int moodDescribe(CommandSourceStack stack) {
        var server = stack.m_81377_();
        var level = server.m_129783_();
        var director = ForestDirector.get(level);
        double today = BaseMemory.today(server);
        // Follows the same layout as largeDescribe but is keyed to HOARD and hoardCooldownUntil.
        // The remaining hoard time appears only while the mood is HOARD, and both day figures are
        // clamped at 0.
        String line = String.format(Locale.ROOT,
                "森の気分: %s%s・予算 %.1f / 上限 %.1f"
                        + "・次に貯め始めてよいのは %.2f 日後(今の段 %s。導入では貯めない)",
                director.mood().label,
                director.mood() == ForestDirector.Mood.HOARD
                        ? String.format(Locale.ROOT, "(あと %.2f 日)",
                                Math.max(0, director.moodUntil() - today))
                        : "",
                director.available(level), ForestDirector.cap(level),
                Math.max(0, director.hoardCooldownUntil() - today),
                DirectorGates.stage(level).name());
        stack.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * /ov perf g1 director danger: 倒された記録を行ごとに出し、その行数を返す。
     */
    private static int dangerDescribe(CommandSourceStack stack) {
        var server = stack.m_81377_();
        // The describe lines are produced against today's day value, so any age shown in them is
        // relative to the moment the command runs.
        List<String> lines = KillMemory.get(server).describe(BaseMemory.today(server));
        for (String line : lines) {
            stack.m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the number of lines, so a memory that describes nothing gives result 0
        // even though the command ran.
        return lines.size();
    }

    /**
     * /ov perf g1 director danger here n: 今立っているチャンクで n 体倒されたことにする。
     */
    private static int dangerHere(CommandSourceStack stack, int kills) {
        var server = stack.m_81377_();
        BlockPos pos = BlockPos.m_274446_(stack.m_81371_());
        // A right shift by 4 turns block coordinates into chunk coordinates as floor division by
        // 16, which stays correct for negatives. For example, x -1 and z 35 give chunk -1, 2.
        // ChunkPos.m_45589_ then packs the pair into the single long key passed on.
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // The kill count is recorded against that chunk with today's day value, so later describes
        // age it from now.
        KillMemory.get(server).addForTests(chunk, kills, BaseMemory.today(server));
        stack.m_288197_(() -> Component.m_237113_(
                "この升で " + kills + " 体倒されたことにした"), true);
        // Ends by listing the whole memory, so the result is its line count rather than 1.
        return dangerDescribe(stack);
    }

    /**
     * /ov perf g1 director phase: 司令塔のゲートの状態を出す。
     */
    private static int gates(CommandSourceStack stack) {
        // Reads the gate status from the m_129783_ level and always returns 1. stageSet and
        // phaseSet both end here to show the effect of their override.
        String line = DirectorGates.describe(stack.m_81377_().m_129783_());
        stack.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * /ov perf g1 director phase stage intro|established|peak|reset: 司令塔が見る段だけを
     * 試験用に上書きする(null で元に戻す)。
     */
    private static int stageSet(CommandSourceStack stack, @Nullable PhaseStage stage) {
        // A null stage clears only the stage override. Any phase override set through phaseSet
        // stays in place.
        DirectorGates.setStageForTests(stage);
        stack.m_288197_(() -> Component.m_237113_(stage == null
                ? "司令塔が見る段を元に戻した"
                : "司令塔が見る段を " + stage.name() + " にした(司令塔だけ)"), true);
        return gates(stack);
    }

    /**
     * /ov perf g1 director phase n|reset: 司令塔が見るフェーズだけを試験用に上書きする。
     * reset では段の上書きも外す。
     */
    private static int phaseSet(CommandSourceStack stack, @Nullable Integer phase) {
        // The boxed Integer allows null for reset. A number from the argument, e.g. 3, is boxed
        // and shown as F3 in the message.
        DirectorGates.setPhaseForTests(phase);
        // reset also drops the stage override, so both overrides are cleared together. Setting a
        // number leaves any stage override as it was.
        if (phase == null) {
            DirectorGates.setStageForTests(null);
        }
        stack.m_288197_(() -> Component.m_237113_(phase == null
                ? "司令塔が見るフェーズを元に戻した"
                : "司令塔が見るフェーズを F" + phase + " にした(司令塔だけ)"), true);
        return gates(stack);
    }

    /**
     * /ov perf g1 director base: ゲートの状態と拠点の記憶を出し、記憶の行数を返す。
     */
    private static int baseDescribe(CommandSourceStack stack) {
        var server = stack.m_81377_();
        // The gate status is printed before the memory lines but is not counted in the result.
        String status = DirectorGates.describe(server.m_129783_());
        stack.m_288197_(() -> Component.m_237113_(status), false);
        List<String> lines = BaseMemory.get(server).describe(BaseMemory.today(server));
        for (String line : lines) {
            stack.m_288197_(() -> Component.m_237113_(line), false);
        }
        // The result is the memory line count, so it is 0 if describe returns no lines.
        return lines.size();
    }

    /**
     * /ov perf g1 director base sample: 今すぐ一度サンプリングしてから記憶を出す。
     */
    private static int baseSample(CommandSourceStack stack) {
        // Sampling runs before describe, so any effect it has is already in the printed lines.
        BaseWatch.sample(stack.m_81377_());
        return baseDescribe(stack);
    }

    /**
     * /ov perf g1 director base here h: 今立っているチャンクに h 時間いたことにして、記憶を更新する。
     */
    private static int baseHere(CommandSourceStack stack, double hours) {
        var server = stack.m_81377_();
        BlockPos pos = BlockPos.m_274446_(stack.m_81371_());
        // Uses the same shift-and-pack as dangerHere, so both commands address the same chunk from
        // the same standing position.
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        var memory = BaseMemory.get(server);
        double today = BaseMemory.today(server);
        // addPresence records the hours against the chunk with today's day value. update(today)
        // runs right after, so the printed memory already reflects the added hours. The failure
        // message in nearestBase suggests 20 hours as a way to create a base.
        memory.addPresence(chunk, hours, today);
        memory.update(today);
        stack.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "この升に %.1f 時間いたことにした", hours)), true);
        return baseDescribe(stack);
    }

    /**
     * /ov perf g1 director base absent d: d 日いなかったことにして、記憶を更新する。
     */
    private static int baseAbsent(CommandSourceStack stack, double days) {
        var server = stack.m_81377_();
        var memory = BaseMemory.get(server);
        // pretendAbsent receives the day count first. update then runs with the real current day,
        // in the same add-then-update order as baseHere.
        memory.pretendAbsent(days);
        memory.update(BaseMemory.today(server));
        stack.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "%.1f 日いなかったことにした", days)), true);
        return baseDescribe(stack);
    }

    /** 256 ブロック以内で最寄りの拠点を引く。無ければ失敗を知らせて null。 */
    @Nullable
    private static BaseMemory.Base nearestBase(CommandSourceStack stack) {
        // Only two components of the source position (f_82479_ and f_82481_) are passed with the
        // 256 limit, so the third component plays no part in the lookup.
        var base = BaseMemory.get(stack.m_81377_())
                .nearest(stack.m_81371_().f_82479_, stack.m_81371_().f_82481_, 256);
        // Sends the error itself, so every caller only needs to return 0 on null without printing
        // anything more.
        if (base == null) {
            stack.m_81352_(Component.m_237113_(
                    "近くに覚えている拠点が無い(/ov perf g1 director base here 20 で作れる)"));
        }
        return base;
    }

    /**
     * /ov perf g1 director base scout: 最寄り拠点のまわりの段階 0 を一体選び、
     * いなければ森の方角から湧かせて、偵察に出す。
     */
    private static int baseScout(CommandSourceStack stack) {
        BaseMemory.Base base = nearestBase(stack);
        if (base == null) {
            return 0;
        }
        var server = stack.m_81377_();
        var memory = BaseMemory.get(server);
        double today = BaseMemory.today(server);
        // First tries to pick an existing monster near the base with the director's base settings
        // and the level's random source. Only if that gives null does it try spawning one from the
        // direction of the forest.
        AbstractParasitizedMonster scout = BaseWatch.pickScout(server.m_129783_(), base,
                DesignData.director().base, server.m_129783_().m_213780_());
        if (scout == null) {
            scout = BaseWatch.spawnScoutFromForest(server.m_129783_(), base,
                    DesignData.director().base, server.m_129783_().m_213780_());
        }
        // Both attempts failed. The error quotes scoutFromMinBlocks and scoutSearchBlocks as the
        // searched distance band, e.g. "(16〜64 ブロック)" for values 16 and 64.
        if (scout == null) {
            stack.m_81352_(Component.m_237113_(String.format(Locale.ROOT,
                    "拠点 #%d のまわり(%.0f〜%.0f ブロック)に出せる段階 0 がいない。"
                            + "森の方角から湧かせる所も無い(森が見当たらない・予算が足りない・見通せる所だけ)",
                    base.id(), DesignData.director().base.scoutFromMinBlocks,
                    DesignData.director().base.scoutSearchBlocks)));
            return 0;
        }
        // The scout is started on the base first, and only then is the dispatch recorded in the
        // memory.
        scout.fate().scout().begin(base);
        // The last argument is true while the RECOGNIZE gate is closed, so scoutSent learns
        // whether recognition is currently blocked.
        memory.scoutSent(base, today, server.m_129783_().m_213780_(),
                !DirectorGates.open(server.m_129783_(), DirectorGates.Gate.RECOGNIZE));
        // scout is reassigned above, so it is not effectively final. It is copied into a final
        // local so the message lambda can capture it.
        final AbstractParasitizedMonster sent = scout;
        stack.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "%s(%.0f, %.0f, %.0f)を拠点 #%d の偵察に出した",
                sent.species().key(), sent.m_20185_(), sent.m_20186_(), sent.m_20189_(),
                base.id())), true);
        return 1;
    }

    /** 最寄り拠点の守りを測って記録し、いちばん弱い所と合わせて出す。 */
    private static int baseDefense(CommandSourceStack stack) {
        BaseMemory.Base base = nearestBase(stack);
        if (base == null) {
            return 0;
        }
        var server = stack.m_81377_();
        double today = BaseMemory.today(server);
        // Order matters here: measure builds the array, weakest reads that array to pick an index,
        // and setDefense stores both together with today on the base.
        double[] defense = BaseDefense.measure(server.m_129783_(), base, today);
        int weakest = BaseDefense.weakest(defense);
        base.setDefense(defense, weakest, today);
        // The printed text comes from the same array and index that were stored, so the output
        // matches what was recorded.
        stack.m_288197_(() -> Component.m_237113_("拠点 #" + base.id() + " の守り: "
                + BaseDefense.describe(defense, weakest)), true);
        return 1;
    }

    /** 最寄り拠点を指定の段に置き直す。 */
    private static int baseStage(CommandSourceStack stack, BaseMemory.Stage stage) {
        BaseMemory.Base base = nearestBase(stack);
        if (base == null) {
            return 0;
        }
        var server = stack.m_81377_();
        var memory = BaseMemory.get(server);
        // The stage change goes through the memory's setStage with today and the level's random
        // source, rather than being written on the base directly.
        memory.setStage(base, stage, BaseMemory.today(server),
                server.m_129783_().m_213780_());
        stack.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "拠点 #%d を「%s」にした", base.id(), stage.label)), true);
        // Returns the memory line count through baseDescribe, like the other base commands that
        // change state.
        return baseDescribe(stack);
    }

    /** 拠点の記憶を全部消す。 */
    private static int baseForget(CommandSourceStack stack) {
        // Clears the server's whole BaseMemory and returns 1 without describing it afterwards.
        BaseMemory.get(stack.m_81377_()).clear();
        stack.m_288197_(() -> Component.m_237113_("拠点の記憶を全部消した"), true);
        return 1;
    }

    private static int budget(CommandSourceStack stack, double amount) {
        ServerLevel level = stack.m_81372_();
        // The budget is set on the director of stack.m_81372_(), while the mood and raid reports
        // read the director of server.m_129783_().
        ForestDirector.get(level).setBudget(level, amount);
        // The message shows the requested amount next to ForestDirector.cap, not the value that
        // setBudget stored, so an amount above the cap is still printed as requested.
        stack.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "森の予算を %.1f にした(上限 %.1f)", amount, ForestDirector.cap(level))), true);
        return 1;
    }

    /**
     * /ov perf g1 route evolve [radius]: 半径内の段階 0 のうち、まだ経路が決まっておらず
     * 立ち上がり中でもない個体を、進化の前兆に入らせる。
     */
    private static int forceEvolve(CommandSourceStack stack, int radius) {
        ServerLevel level = stack.m_81372_();
        int count = 0;
        // Without a radius argument the tree passes 16, so the default search box has extents of
        // 32.
        for (AbstractParasitizedMonster pest : stageZero(stack, radius)) {
            // Only monsters whose route is NONE and that are not rising are changed. Each changed
            // monster is also logged to the director as an EVOLVE entry tagged with its species
            // key.
            if (pest.fate().route() == ForestDirector.Route.NONE && !pest.isRising()) {
                pest.fate().beginEvolve();
                ForestDirector.get(level).record(ForestDirector.Route.EVOLVE,
                        pest.species().key() + " → 進化(コマンド)");
                count++;
            }
        }
        // count is changed in the loop, so it is copied into a final local for the lambda. The
        // command result is the number of monsters changed, which is 0 when none qualify.
        final int result = count;
        stack.m_288197_(
                () -> Component.m_237113_("段階 0 を進化の前兆に入らせた: " + result + " 体"), true);
        return count;
    }

}
