/*
 * Builds the /ov corruption command tree and answers each branch. setSwitch and showAll read or
 * write the on/off state through CorruptionSwitch, and setSpeed and showStatus read or write the
 * speed multiplier in WorldDifficultyData. Every speed reply multiplies the config baseline from
 * baselineBlocksPerSecond by the multiplier to show the effective rate. Command results carry the
 * state: 1 or 0 for the switch, and the multiplier times 100 for speed.
 */
package com.veltera.overgrownvegetation.corruption;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /ov corruption ...}:
 *
 *   /ov corruption true|false
 *   /ov corruption
 *   /ov corruption speed [multiplier]
 *
 * The speed multiplier scales blocks converted per second relative to the config baseline and
 * is stored in {@link WorldDifficultyData} as {@code CORRUPTION_SPEED}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CorruptionSpeedCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check sits on the corruption node, so it guards every branch below it. The
        // multiplier argument bounds values to 0.01 through 100 before setSpeed runs. "speed" with
        // no number falls through to showStatus.
        event.getDispatcher().register(
                Commands.m_82127_("ov")
                        .then(Commands.m_82127_("corruption")
                                .requires(source -> source.m_6761_(2))
                                .executes(ctx -> showAll(ctx))
                                .then(Commands.m_82127_("speed")
                                        .executes(ctx -> showStatus(ctx))
                                        .then(Commands.m_82129_("multiplier", DoubleArgumentType.doubleArg(0.01, 100.0))
                                                .executes(ctx -> setSpeed(ctx))))
                                .then(Commands.m_82127_("true")
                                        .executes(ctx -> setSwitch(ctx, true)))
                                .then(Commands.m_82127_("false")
                                        .executes(ctx -> setSwitch(ctx, false))))
        );
    }

    /** {@code /ov corruption true|false}: turns the corruption process on or off. */
    private static int setSwitch(CommandContext<CommandSourceStack> ctx, boolean on) {
        CorruptionSwitch.set(ctx.getSource().m_81377_(), on);
        ctx.getSource().m_288197_(() -> Component.m_237115_(on
                ? "commands.overgrown_vegetation.corruption.switch.set_on"
                : "commands.overgrown_vegetation.corruption.switch.set_off"), true);
        // The result is 1 after switching on and 0 after switching off, so the command's result
        // reports the new state.
        return on ? 1 : 0;
    }

    /** {@code /ov corruption} with no subcommand: the switch, then the speed status. */
    private static int showAll(CommandContext<CommandSourceStack> ctx) {
        boolean on = CorruptionSwitch.enabled(ctx.getSource().m_81377_());
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.overgrown_vegetation.corruption.switch.status",
                Component.m_237115_(on
                        ? "commands.overgrown_vegetation.corruption.switch.on"
                        : "commands.overgrown_vegetation.corruption.switch.off")), false);
        // The result of showStatus is dropped here, and showAll returns the switch state instead.
        showStatus(ctx);
        return on ? 1 : 0;
    }

    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        double multiplier = WorldDifficultyData.corruptionSpeed(ctx.getSource().m_81377_());
        double base = baselineBlocksPerSecond();
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.overgrown_vegetation.corruption.speed.status",
                format(multiplier), format(base), format(base * multiplier)), false);
        // The result is the multiplier as a whole percentage: 1.5 gives 150 and the lower bound
        // 0.01 gives 1.
        return (int) Math.round(multiplier * 100);
    }

    private static int setSpeed(CommandContext<CommandSourceStack> ctx) {
        double multiplier = DoubleArgumentType.getDouble(ctx, "multiplier");
        // The multiplier is stored before the reply is built, and the reply uses the argument
        // value rather than reading the stored one back.
        WorldDifficultyData.get(ctx.getSource().m_81377_())
                .set(DifficultySetting.CORRUPTION_SPEED, multiplier);
        double base = baselineBlocksPerSecond();
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.overgrown_vegetation.corruption.speed.set",
                format(multiplier), format(base * multiplier)), true);
        return (int) Math.round(multiplier * 100);
    }

    /** The config baseline in blocks converted per second, i.e. the rate at multiplier 1.0. */
    private static double baselineBlocksPerSecond() {
        // The cast makes the division floating-point, so 8 blocks every 40 ticks gives 8 / 40 * 20
        // = 4.0 blocks per second instead of truncating to 0. The factor 20 converts ticks to
        // seconds.
        return (double) OvergrownVegetationConfig.COMMON.blocksPerCycle.get()
                / OvergrownVegetationConfig.COMMON.tickInterval.get() * 20.0;
    }

    private static String format(double v) {
        // Two decimals in the JVM's default locale, so the decimal mark can differ between
        // servers.
        return String.format("%.2f", v);
    }

    private CorruptionSpeedCommand() {}
}
