/*
 * Registers the ov perf organ command tree on each command-registration event and implements its
 * handlers, most of which fetch the ForestOrgans store of the server's level and read or edit its
 * organs. Each handler reports to the command source and returns a count or an organ id as the
 * result, or 0 for an unknown id, a bad kind or a refused plan. plantNode and planNode build twin
 * subtrees, so the big and small forms differ only in the boolean they pass to plant and plan. The
 * list, build and tp handlers also draw on LeyBuffs, OrganPlanner, OrganWorld and OrganNotices.
 */
package com.veltera.overgrownvegetation.organ;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /ov perf organ ─ 器官系の手動操作。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OrganCommand {

    /**
     * Only static members are used, so no instances are made.
     */
    private OrganCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The id arguments start at 1, so the -1 that "tp latest" passes to tp cannot collide with
        // a typed id. The same holds for "plant" without a variant, which passes -1 while a typed
        // variant is 0 to 3. Scatter bounds its big count, small count and radius here, so the
        // handler never sees a radius below 16.
        var organ = Commands.m_82127_("organ")
                .then(Commands.m_82127_("list")
                        .executes(OrganCommand::list))
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82127_("latest")
                                .executes(ctx -> tp(ctx, -1)))
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> tp(ctx, IntegerArgumentType.getInteger(ctx, "id")))))
                .then(Commands.m_82127_("notify")
                        .executes(OrganCommand::notifyStatus)
                        .then(Commands.m_82127_("on").executes(ctx -> setNotify(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> setNotify(ctx, false))))
                .then(plantNode("plant", false))
                .then(plantNode("plantsmall", true))
                .then(Commands.m_82127_("build")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(OrganCommand::build)))
                .then(Commands.m_82127_("wither")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(OrganCommand::wither)))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(OrganCommand::remove)))
                .then(planNode("plan", false))
                .then(planNode("plansmall", true))
                .then(Commands.m_82127_("scatter")
                        .then(Commands.m_82129_("big", IntegerArgumentType.integer(0, 200))
                                .then(Commands.m_82129_("small", IntegerArgumentType.integer(0, 1000))
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 4000))
                                                .executes(OrganCommand::scatter)))))
                .then(Commands.m_82127_("age")
                        .then(Commands.m_82129_("percent", IntegerArgumentType.integer(0, 100))
                                .executes(OrganCommand::age)))
                .then(Commands.m_82127_("stats")
                        .executes(ctx -> {
                            // Prints the summary first, then one indented line per slow entry; the
                            // result is always 1, however many lines are printed.
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_(OrganMeter.summary()), false);
                            for (String line : OrganMeter.slowLines()) {
                                ctx.getSource().m_288197_(
                                        () -> Component.m_237113_("  遅い: " + line), false);
                            }
                            return 1;
                        })
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> {
                                    OrganMeter.reset();
                                    ctx.getSource().m_288197_(() ->
                                            Component.m_237113_("器官の処理の物差しを空にした"), false);
                                    return 1;
                                })));
        // The requirement sits on perf, and organ hangs beneath it, so every organ subcommand
        // inherits the check without repeating it.
        var perf = Commands.m_82127_("perf")
                .requires(s -> s.m_6761_(2))
                .then(organ);

        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(perf));
    }

    /**
     * Kinds are only suggested, never enforced by the parser, so plant looks the kind up again;
     * omitting the variant passes -1 to ask for a random one.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> plantNode(String name, boolean small) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("kind", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            for (OrganKind k : OrganKind.values()) b.suggest(k.id);
                            return b.buildFuture();
                        })
                        .executes(ctx -> plant(ctx, -1, small))
                        .then(Commands.m_82129_("variant", IntegerArgumentType.integer(0, 3))
                                .executes(ctx -> plant(ctx, IntegerArgumentType.getInteger(ctx, "variant"), small))));
    }

    /**
     * The bare form passes a null kind straight to the planner, while a named kind that fails
     * lookup is rejected here before any planning.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> planNode(String name, boolean small) {
        return Commands.m_82127_(name)
                .executes(ctx -> plan(ctx, null, small))
                .then(Commands.m_82129_("kind", StringArgumentType.word())
                        .executes(ctx -> {
                            OrganKind kind = OrganKind.byId(StringArgumentType.getString(ctx, "kind"));
                            if (kind == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("種類は phase / tower / sac / nursery / ley"));
                                return 0;
                            }
                            return plan(ctx, kind, small);
                        }));
    }

    /**
     * Returns the number of recorded organs, counting withered ones too, since it uses
     * organs().size().
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        ForestOrgans organs = ForestOrgans.get(level);
        long now = PhaseData.clockNow(level);
        double[] b = LeyBuffs.totals(level);
        StringBuilder buf = new StringBuilder();
        for (LeyBuffs.Stat s : LeyBuffs.Stat.values()) {
            // Only stats with a positive total appear, each as "label +value" with two decimals,
            // indexed by the stat's ordinal.
            if (b[s.ordinal()] > 0) buf.append(String.format(Locale.ROOT, " %s +%.2f", s.label, b[s.ordinal()]));
        }
        // When no stat is positive, the buffer stays empty and the fixed fallback text is shown
        // instead.
        String boost = buf.length() == 0 ? " なし" : buf.toString();
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "森の器官 %d(生きている・育っている 大 %d・小 %d)・値段 大 %.0f・小 %.0f・嚢で上限 +ハイヴノード %.1f 個分・根のステータス%s",
                organs.organs().size(), organs.livingCount(false), organs.livingCount(true),
                OrganPlanner.price(level, false), OrganPlanner.price(level, true),
                OrganWorld.sacHiveEquivalent(level), boost)), false);
        for (ForestOrgans.Organ o : organs.organs()) {
            // Only LEY organs look up the stat they raise; the other kinds get null and no suffix.
            LeyBuffs.Stat stat = o.kind == OrganKind.LEY ? LeyBuffs.statOf(level, o) : null;
            ctx.getSource().m_288197_(() -> Component.m_237113_(o.describe(now)
                    + (stat != null ? " 上げる: " + stat.label : "")), false);
        }
        return organs.organs().size();
    }

    /** 足元に器官を手で植える。 */
    private static int plant(CommandContext<CommandSourceStack> ctx, int variant, boolean small) {
        // A kind lookup that fails returns 0 before any random draws or planting take place.
        OrganKind kind = OrganKind.byId(StringArgumentType.getString(ctx, "kind"));
        if (kind == null) {
            ctx.getSource().m_81352_(Component.m_237113_("種類は phase / tower / sac / nursery / ley"));
            return 0;
        }
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        // Small organs always offer 2 shapes, while big ones take their count from OrganShapes for
        // the kind.
        int max = small ? 2 : OrganShapes.variants(kind);
        // A typed variant is clamped to the last valid index, so variant 3 with max 2 yields 1.
        int v = variant < 0 ? level.m_213780_().m_188503_(max) : Math.min(variant, max - 1);
        // The organ is planted at the block under the source's position, given only as x and z.
        BlockPos at = BlockPos.m_274446_(ctx.getSource().m_81371_());
        ForestOrgans.Organ organ = ForestOrgans.get(level).plant(level, kind, small, v,
                level.m_213780_().m_188502_(), level.m_213780_().m_188503_(4), at.m_123341_(), at.m_123343_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("芽吹かせた: " + organ.describe(PhaseData.clockNow(level))), true);
        // The new organ's id becomes the command result.
        return organ.id;
    }

    /** 器官を1つその場で造り、育ち途中なら生きている状態にする。 */
    private static int build(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        ForestOrgans organs = ForestOrgans.get(level);
        ForestOrgans.Organ organ = organs.byId(IntegerArgumentType.getInteger(ctx, "id"));
        if (organ == null) return missing(ctx);
        // The timing covers buildNow and the state change only, and it is reported in whole
        // milliseconds.
        long t = System.nanoTime();
        int placed = OrganWorld.buildNow(level, organs, organ);
        // Only a GROWING organ becomes ALIVE; other states are left as they are after the blocks
        // are placed.
        if (organ.state == ForestOrgans.State.GROWING) {
            organ.state = ForestOrgans.State.ALIVE;
            organ.roleAt = PhaseData.clockNow(level);
            // Cleared because an organ just went live, which changes what OrganWorld's cached
            // views would report.
            OrganWorld.invalidateCaches();
        }
        long ms = (System.nanoTime() - t) / 1_000_000L;
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "置いた %d(%d ms): %s", placed, ms, organ.describe(PhaseData.clockNow(level)))), true);
        // The number of placed blocks is the result, so a build that places nothing returns 0.
        return placed;
    }

    /** 枯らして、課したペナルティを示す。 */
    private static int wither(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        ForestOrgans organs = ForestOrgans.get(level);
        ForestOrgans.Organ organ = organs.byId(IntegerArgumentType.getInteger(ctx, "id"));
        if (organ == null) return missing(ctx);
        // The penalty's points and budget come back from wither and are echoed in the message.
        ForestOrgans.Penalty penalty = organs.wither(level, organ, "コマンド");
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "枯らした(ポイント −%d・予算 −%.0f): %s", penalty.points(), penalty.budget(),
                organ.describe(PhaseData.clockNow(level)))), true);
        return 1;
    }

    /**
     * Drops only the record; the blocks stay in the world, as the reply says.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx) {
        boolean removed = ForestOrgans.get(ctx.getSource().m_81377_().m_129783_())
                .remove(IntegerArgumentType.getInteger(ctx, "id"));
        if (!removed) return missing(ctx);
        ctx.getSource().m_288197_(() -> Component.m_237113_("記録から消した(ブロックは残る)"), true);
        return 1;
    }

    private static int plan(CommandContext<CommandSourceStack> ctx, OrganKind kind, boolean small) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        String result = OrganPlanner.tryPlan(level, level.m_213780_(), kind, small);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                result == null ? "建てない(フェーズが早い・数が上限・ピースフル)" : result), true);
        // A null result from tryPlan means nothing was built, so the command returns 0.
        return result == null ? 0 : 1;
    }

    /** 見本の森を撒く(大・小ごとの間隔を空けて)。 */
    private static int scatter(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        int big = IntegerArgumentType.getInteger(ctx, "big");
        int small = IntegerArgumentType.getInteger(ctx, "small");
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        BlockPos center = BlockPos.m_274446_(ctx.getSource().m_81371_());
        RandomSource random = level.m_213780_();
        ForestOrgans organs = ForestOrgans.get(level);
        // Each entry holds x, z and 1 for a small organ or 0 for a big one, which the spacing
        // check reads back.
        List<long[]> placed = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < big + small; i++) {
            // Bigs come first because indices below big are big, so they claim space before the
            // smalls.
            boolean s = i >= big;
            int gap = s ? 24 : 96;
            for (int attempt = 0; attempt < 200; attempt++) {
                double angle = random.m_188500_() * Math.PI * 2;
                // Taking the square root spreads points evenly over the disc rather than bunching
                // them at the centre. For example, radius 100 and a draw of 0.25 give r = 50.
                double r = Math.sqrt(random.m_188500_()) * radius;
                int x = center.m_123341_() + (int) (Math.cos(angle) * r);
                int z = center.m_123343_() + (int) (Math.sin(angle) * r);
                boolean ok = true;
                for (long[] p : placed) {
                    double dx = p[0] - x, dz = p[1] - z;
                    // A pair must sit apart by the larger of the two gaps. Two smalls need 24
                    // blocks, but a small beside a big needs 96.
                    double need = Math.max(gap, p[2] == 1 ? 24 : 96);
                    if (dx * dx + dz * dz < need * need) { ok = false; break; }
                }
                // After 200 rejected spots, that organ is skipped, so the count can end below big
                // + small.
                if (!ok) continue;
                // The spore gland (last) is no takeover organ and is never picked here.
                OrganKind kind = OrganKind.values()[random.m_188503_(OrganKind.SPORE_GLAND.ordinal())];
                // Small organs choose from 2 variants, as plant does, while big ones use the
                // kind's own shape count.
                organs.plant(level, kind, s, random.m_188503_(s ? 2 : OrganShapes.variants(kind)),
                        random.m_188502_(), random.m_188503_(4), x, z);
                placed.add(new long[]{x, z, s ? 1 : 0});
                count++;
                break;
            }
        }
        // The count is copied into a final local so the message lambda can capture it.
        final int done = count;
        ctx.getSource().m_288197_(() -> Component.m_237113_("芽吹かせた " + done), true);
        return done;
    }

    /** 枯れていない器官の育ち具合を一括で指定の割合にする。 */
    private static int age(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        long now = PhaseData.clockNow(level);
        int count = 0;
        for (ForestOrgans.Organ o : ForestOrgans.get(level).organs()) {
            if (o.state == ForestOrgans.State.WITHERED) continue;
            // This converts grow days to ticks at 24000 per day and then scales by the percent.
            // For example, 5 days at 40% gives 48000.
            long growDays = (long) (DesignData.organs().growDays(o.small) * 24000.0 * percent / 100.0);
            // Backdating plantedAt makes each organ look that far into growth without touching its
            // state.
            o.plantedAt = now - growDays;
            count++;
        }
        // Called once after the loop, covering all the edited organs together.
        ForestOrgans.get(level).changed();
        final int done = count;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "育ち具合を " + percent + "% にした: " + done), true);
        return done;
    }

    /** ID が最大の器官。無ければ null。 */
    static ForestOrgans.Organ latest(ForestOrgans organs) {
        // An empty store yields null, and the strict comparison keeps the first organ found if ids
        // ever tie.
        ForestOrgans.Organ best = null;
        for (ForestOrgans.Organ o : organs.organs()) {
            if (best == null || o.id > best.id) best = o;
        }
        return best;
    }

    /** 器官のところへ飛ぶ。 */
    private static int tp(CommandContext<CommandSourceStack> ctx, int id) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        ForestOrgans organs = ForestOrgans.get(level);
        // A negative id means "latest"; the organ lookup runs before the player check, so a
        // missing organ is reported first.
        ForestOrgans.Organ organ = id < 0 ? latest(organs) : organs.byId(id);
        if (organ == null) return missing(ctx);
        // Only a player can be moved, so other sources get an error and a result of 0.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237115_(
                    "commands.overgrown_vegetation.organ_notice.not_player"));
            return 0;
        }
        OrganNotices.tp(level, player, organ);
        // The y coordinate is shown as "?" until the organ is resolved.
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.overgrown_vegetation.organ_notice.tp", organ.id,
                Component.m_237115_("commands.overgrown_vegetation.forest.kind." + organ.kind.id),
                organ.x, organ.resolved() ? Integer.toString(organ.y) : "?", organ.z), false);
        return organ.id;
    }

    private static int notifyStatus(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component.m_237115_(
                "commands.overgrown_vegetation.organ_notice."
                        + (OrganNotices.enabled() ? "status_on" : "status_off")), false);
        // The result mirrors the flag: 1 when notices are on, 0 when they are off.
        return OrganNotices.enabled() ? 1 : 0;
    }

    private static int setNotify(CommandContext<CommandSourceStack> ctx, boolean on) {
        OrganNotices.setEnabled(on);
        // Sets the flag, then reuses the status reply so the caller sees the new state.
        return notifyStatus(ctx);
    }

    /**
     * Shared by every id-based handler, so all unknown ids give the same error and a result of 0.
     */
    private static int missing(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_81352_(Component.m_237113_("その番号の器官は無い"));
        return 0;
    }
}
