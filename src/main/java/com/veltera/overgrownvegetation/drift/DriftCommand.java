/*
 * Registers the operator command tree under "ov perf drift". Each leaf calls into the drift
 * classes and sends one chat line back to the caller. The here, launch and grow leaves change the
 * world, while list, stats and reset only read or clear counters. The here leaf spawns through
 * DriftLaunches.spawnAt, so it skips the vegetation checks and payment. The launch leaf runs the
 * paid launch path but skips the timed trigger's interval, phase and chance gates.
 */
package com.veltera.overgrownvegetation.drift;

import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 丸太を出す・流す・育てる・数えるための窓口。
 *
 * <pre>
 * /ov perf drift here     視線の先の水面へ丸太を1体出す(支払い無し)
 * /ov perf drift launch   投下の決定を今この瞬間に回す
 * /ov perf drift grow     腫れた島から生やす
 * /ov perf drift list     腫れた島・帳面・海の上の数
 * /ov perf drift stats    数えを見る
 * /ov perf drift reset    数えを空にする
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DriftCommand {

    private DriftCommand() {}

    /**
     * The permission check sits on the "perf" node, so every drift leaf below it needs permission
     * level 2 on the command source.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf")
                        .requires(stack -> stack.m_6761_(2))
                        .then(Commands.m_82127_("drift")
                                .then(Commands.m_82127_("here").executes(DriftCommand::here))
                                .then(Commands.m_82127_("launch").executes(DriftCommand::launch))
                                .then(Commands.m_82127_("grow").executes(DriftCommand::grow))
                                .then(Commands.m_82127_("list").executes(DriftCommand::list))
                                .then(Commands.m_82127_("stats")
                                        .executes(cmd -> say(cmd, DriftStats.line())))
                                .then(Commands.m_82127_("reset").executes(cmd -> {
                                    DriftStats.reset();
                                    return say(cmd, "数えを空にした");
                                })))));
    }

    /**
     * Always returns 1, so every leaf reports success to the dispatcher, even when the message it
     * sends describes a failure.
     */
    private static int say(CommandContext<CommandSourceStack> cmd, String msg) {
        cmd.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * 視線の先16ブロックまでで最初に見つかった水面へ、1体出す。
     *
     * <p>手動なので、ここでは植生も支払いも問わない。
     */
    private static int here(CommandContext<CommandSourceStack> cmd) {
        ServerLevel level = cmd.getSource().m_81372_();
        Vec3 eye = cmd.getSource().m_81371_();

        // With no facing the step vector is zero, so all 17 forward steps probe the same spot
        // below the source position.
        Vec3 dir = cmd.getSource().m_81376_() == null
                ? Vec3.f_82478_ : Vec3.m_82503_(cmd.getSource().m_81376_());
        BlockPos at = null;
        // Walks forward one block at a time from the eye and, at each step, probes heights from 2
        // above down to 24 below. The first probe where DriftShore.waterSurfaceY finds water ends
        // both loops, so a nearer step always beats a deeper search further ahead.
        scan:
        for (int ahead = 0; ahead <= 16; ahead++) {
            Vec3 p = eye.m_82549_(dir.m_82490_(ahead));
            for (int below = 2; below >= -24; below--) {
                BlockPos col = BlockPos.m_274561_(p.f_82479_, p.f_82480_ + below, p.f_82481_);
                int wy = DriftShore.waterSurfaceY(level, col);
                if (wy != Integer.MIN_VALUE) {
                    // Keeps the probed column's x and z but takes the reported surface as y, so
                    // the log sits on the water top rather than at the probe height.
                    at = new BlockPos(col.m_123341_(), wy, col.m_123343_());
                    break scan;
                }
            }
        }
        if (at == null) return say(cmd, "近くに水面が無い");

        DriftMimicEntity made = DriftLaunches.spawnAt(level, at);
        return say(cmd, made == null
                ? "出せなかった"
                : "出した: " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
    }

    private static int launch(CommandContext<CommandSourceStack> cmd) {
        // Always uses the server's overworld, whatever level the caller is in, and does not look
        // at the selfThinking switch.
        ServerLevel level = cmd.getSource().m_81377_().m_129783_();
        int n = DriftLaunches.tryLaunch(level, level.m_213780_());
        return say(cmd, n > 0 ? "流した: " + n + " 体" : "流せなかった(汚染された岸・風下の陸・上限・払いのどれか)");
    }

    private static int grow(CommandContext<CommandSourceStack> cmd) {
        return say(cmd, "腫れた島を育てた: "
                + SwollenIslands.growAllNow(cmd.getSource().m_81372_()) + " マス");
    }

    private static int list(CommandContext<CommandSourceStack> cmd) {
        ServerLevel level = cmd.getSource().m_81372_();
        // The third figure comes from DriftLaunches.alive, which already adds the ledger count to
        // the live log entities.
        StringBuilder out = new StringBuilder(
                "腫れた島 " + SwollenIslands.islands(level).size() + " / 帳面の上 "
                        + DriftLedger.count(level) + " / 海の上 " + DriftLaunches.alive(level));
        for (SwollenIslands.Island isl : SwollenIslands.islands(level)) {
            // One line per island: centre x, water y, centre z, radius to one decimal (Locale.ROOT
            // keeps a dot separator), then cells placed out of planned.
            out.append("\n  ").append(isl.cx).append(' ').append(isl.wy)
                    .append(' ').append(isl.cz)
                    .append(" 半径 ").append(String.format(Locale.ROOT, "%.1f", isl.radius))
                    .append(" 置いた ").append(isl.done).append('/').append(isl.planned());
        }
        return say(cmd, out.toString());
    }
}
