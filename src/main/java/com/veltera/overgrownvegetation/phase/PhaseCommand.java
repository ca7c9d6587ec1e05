/*
 * Builds the /ov phase command tree when commands are registered, and sends each branch to a
 * handler that reads or changes the PhaseData of the level taken from the command source's server.
 * Handlers that only read (status, stage) print translated lines with false as the feedback flag.
 * Handlers that change state call PhaseData first, then send feedback with true. Each handler
 * fetches PhaseData anew, and its int return becomes the command result: the phase, a stage
 * ordinal, a freeze flag or the requested target.
 */
package com.veltera.overgrownvegetation.phase;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin handle over the phase: view status and adjust it.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhaseCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every branch under phase shares the one requires predicate, including status, set,
        // true/false and stage. The integer argument type bounds the set value to 0..10, so
        // setPhase only ever receives a number in that range.
        event.getDispatcher().register(Commands.m_82127_("ov")
            .then(Commands.m_82127_("phase")
                .requires(stack -> stack.m_6761_(2))
                .executes(PhaseCommand::showStatus)
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("phase", IntegerArgumentType.integer(0, 10))
                        .executes(PhaseCommand::setPhase)))
                // /ov phase true|false — "true" releases the freeze, "false" freezes the phase.
                .then(Commands.m_82127_("true").executes(ctx -> setFreeze(ctx, false)))
                .then(Commands.m_82127_("false").executes(ctx -> setFreeze(ctx, true)))
                // /ov phase stage [intro|established|peak] — view / jump stages within the current phase.
                .then(Commands.m_82127_("stage")
                    .executes(PhaseCommand::showStage)
                    .then(Commands.m_82127_(PhaseStage.INTRO.key())
                        .executes(ctx -> setStage(ctx, PhaseStage.INTRO)))
                    .then(Commands.m_82127_(PhaseStage.ESTABLISHED.key())
                        .executes(ctx -> setStage(ctx, PhaseStage.ESTABLISHED)))
                    .then(Commands.m_82127_(PhaseStage.PEAK.key())
                        .executes(ctx -> setStage(ctx, PhaseStage.PEAK))))));
    }

    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        PhaseData data = PhaseData.get(level);
        // Lines are sent in a fixed order: the status line, the next-phase requirement, the stage
        // line, and last the frozen notice, which appears only while the phase is frozen.
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            "commands.overgrown_vegetation.phase.status",
            data.getPhase(), data.getPoints(),
            data.getOvergrownChunks(), data.getCorruptedBlocks()), false);
        // How much more is needed to advance.
        ctx.getSource().m_288197_(() -> nextPhaseRequirement(level, data), false);
        // Stage within the phase (intro / established / peak).
        ctx.getSource().m_288197_(() -> stageLine(data), false);
        if (data.isFrozen()) {
            ctx.getSource().m_288197_(() -> Component
                .m_237115_("commands.overgrown_vegetation.phase.freeze.status_frozen"), false);
        }
        return data.getPhase();
    }

    /** The stage line: current stage, progress, multiplier and the start points of the later stages. */
    private static Component stageLine(PhaseData data) {
        int phase = data.getPhase();
        // Before phase 1 there is no stage, so the table is not consulted and the plain "none"
        // line is returned.
        if (phase < 1) {
            return Component.m_237115_("commands.overgrown_vegetation.phase.stage.none");
        }
        PhaseTable table = DesignData.phases();
        // Passing the current phase as both the current and the queried phase selects the current
        // stage's multiplier. Because phase is at least 1 here, strength never reaches its zero
        // branch.
        double mult = PhaseStages.strength(table, phase, data.getStage(), phase);
        double prog = table.stageProgress(phase, data.getPoints());
        // For example, a multiplier of 1.25 prints as "1.25" and a progress of 0.4567 prints as
        // "45.7". Locale.ROOT keeps the decimal separator a dot whatever the server locale.
        String mStr = String.format(Locale.ROOT, "%.2f", mult);
        // A negative progress from the table is treated as "no span", so the shorter variant
        // without percentage and stage start points is used.
        if (prog < 0.0) {
            return Component.m_237110_("commands.overgrown_vegetation.phase.stage.status_nospan",
                phase, data.getStage().displayName(), mStr);
        }
        return Component.m_237110_("commands.overgrown_vegetation.phase.stage.status",
            phase, data.getStage().displayName(),
            String.format(Locale.ROOT, "%.1f", prog * 100.0), mStr,
            table.stageStartPoints(phase, PhaseStage.ESTABLISHED),
            table.stageStartPoints(phase, PhaseStage.PEAK),
            table.stageSpanPoints(phase));
    }

    private static int showStage(CommandContext<CommandSourceStack> ctx) {
        var data = PhaseData.get(ctx.getSource().m_81377_().m_129783_());
        ctx.getSource().m_288197_(() -> stageLine(data), false);
        // The result is the stage ordinal: 0 for intro, 1 for established, 2 for peak.
        return data.getStage().ordinal();
    }

    /** Jumps to the given stage within the current phase. */
    private static int setStage(CommandContext<CommandSourceStack> ctx, PhaseStage stage) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        PhaseData data = PhaseData.get(level);
        // Below phase 1 the jump is refused with an error and result 0, so PhaseData.setStage runs
        // only while a phase is active.
        if (data.getPhase() < 1) {
            ctx.getSource().m_81352_(
                Component.m_237115_("commands.overgrown_vegetation.phase.stage.none"));
            return 0;
        }
        long pts = data.setStage(level, stage);
        // A non-negative return from PhaseData.setStage is shown as a point count. A negative one
        // selects the variant without points, matching the no-span case in stageLine.
        ctx.getSource().m_288197_(() -> pts >= 0
            ? Component.m_237110_("commands.overgrown_vegetation.phase.stage.set",
                stage.displayName(), pts)
            : Component.m_237110_("commands.overgrown_vegetation.phase.stage.set_nospan",
                stage.displayName()),
            true);
        ctx.getSource().m_288197_(() -> stageLine(data), false);
        // The result is offset by one so a successful jump is never 0, the value of the refused
        // case: intro gives 1 and peak gives 3.
        return stage.ordinal() + 1;
    }

    private static Component nextPhaseRequirement(ServerLevel level, PhaseData data) {
        int phase = data.getPhase();
        int next = phase + 1;
        PhaseTable table = DesignData.phases();
        // Before phase 1 there are no points; the requirement is game time plus advancements.
        if (phase < 1) {
            return Component.m_237110_("commands.overgrown_vegetation.phase.requirement.phase1",
                level.m_46467_(), WorldDifficultyData.phase1StartTicks(level.m_7654_()),
                data.getStartAdvancementCount(),
                WorldDifficultyData.phase1Advancements(level.m_7654_()));
        }
        // The table is asked about the phase after the current one. A value of Long.MAX_VALUE is
        // treated as meaning there is nothing further to reach, which selects the "none" line.
        long need = table.pointsToAdvance(next);
        if (need == Long.MAX_VALUE) {
            // Reached the final phase — no more advancement.
            return Component.m_237110_(
                "commands.overgrown_vegetation.phase.requirement.none", phase);
        }
        return Component.m_237110_(
            "commands.overgrown_vegetation.phase.requirement.points", next, need);
    }

    private static int setFreeze(CommandContext<CommandSourceStack> ctx, boolean frozen) {
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        PhaseData data = PhaseData.get(level);
        data.setFrozen(level, frozen);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
            frozen ? "commands.overgrown_vegetation.phase.freeze.on"
                   : "commands.overgrown_vegetation.phase.freeze.off",
            data.getPhase()), true);
        // The result is 1 when the command froze the phase and 0 when it released it.
        return frozen ? 1 : 0;
    }

    private static int setPhase(CommandContext<CommandSourceStack> ctx) {
        int target = IntegerArgumentType.getInteger(ctx, "phase");
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        PhaseData.get(level).setPhase(level, target);
        ctx.getSource().m_288197_(
            () -> Component.m_237110_("commands.overgrown_vegetation.phase.set", target), true);
        return target;
    }

    private PhaseCommand() {}
}
