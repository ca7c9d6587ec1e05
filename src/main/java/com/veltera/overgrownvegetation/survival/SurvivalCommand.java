/*
 * Registers a server command that reports and overrides a player's fatigue. The read path prints
 * the HUD bar text and a breakdown of each fatigue effect. The set path writes through
 * FatigueTracker.set, pushes a HUD update through SurvivalSync.send, and then reuses the read path
 * to echo the result. Both paths need the command source to be a Player; otherwise they reply with
 * an error and return 0.
 */
package com.veltera.overgrownvegetation.survival;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.FatigueSpec;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 疲労の確認・設定用コマンド(権限レベル2)。
 *
 * <ul>
 *   <li>{@code /ov perf spore fatigue}=バーの中身と疲労の効きの内訳を表示</li>
 *   <li>{@code /ov perf spore fatigue set <0-100>}=疲労の値を直接設定</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SurvivalCommand {

    private SurvivalCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the perf node, so every node below it, including set, needs
        // level 2.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("spore")
                                .then(Commands.m_82127_("fatigue").executes(SurvivalCommand::show)
                                        .then(Commands.m_82127_("set").then(Commands
                                                .m_82129_("percent", DoubleArgumentType.doubleArg(0.0, 100.0))
                                                .executes(context -> {
                                                    if (context.getSource().m_81373_() instanceof Player player) {
                                                        FatigueTracker.set(player,
                                                                DoubleArgumentType.getDouble(context, "percent"));
                                                        // Sent straight after set so the HUD shows the new
                                                        // value at once; SurvivalSync skips the packet if
                                                        // the quantized key has not changed.
                                                        SurvivalSync.send(player);
                                                        return show(context);
                                                    }
                                                    context.getSource().m_81352_(
                                                            Component.m_237113_("プレイヤーとして実行して"));
                                                    return 0;
                                                })))))));
    }

    private static int show(CommandContext<CommandSourceStack> context) {
        if (context.getSource().m_81373_() instanceof Player player) {
            FatigueSpec spec = FatigueTracker.spec();
            int stage = SporeInfectionEffects.stageOf(player);
            double value = FatigueTracker.value(player);
            // With a stage above 0, the bar shows stage progress, scaled from 0–1 to a percent.
            // Otherwise it shows exposure as a percent together with the raw dose.
            String bar = stage > 0
                    ? String.format("感染%d・次の段階まで %.0f%%", stage,
                            SurvivalSync.stageProgress(player) * 100.0f)
                    : String.format("暴露量 %.0f%%(%.0f %%秒)",
                            SporeExposureTracker.fraction(player) * 100.0,
                            SporeExposureTracker.dose(player));
            context.getSource().m_288197_(() -> Component.m_237113_("バー: " + bar), false);
            // The slowdown figures come straight from the spec and value, without the on(),
            // m_7500_ or m_5833_ checks that syncModifiers applies. The two multipliers go through
            // FatigueTracker and read 1 when on() is false. For example, moveSlow 0.3 at strength
            // 0.5 prints 移動 −15%.
            double strength = spec.effectStrength(value);
            context.getSource().m_288197_(() -> Component.m_237113_(
                    String.format("疲労 %.1f%%(効き目 %.0f%%: 移動 −%.0f%%・採掘 −%.0f%%・攻撃速度 −%.0f%%・暴露の半減期 ×%.2f・感染の進み ×%.2f)%s",
                            value,
                            strength * 100.0,
                            spec.moveSlow() * strength * 100.0,
                            spec.mineSlow() * strength * 100.0,
                            spec.attackSpeedSlow() * strength * 100.0,
                            FatigueTracker.exposureHalfLifeMultiplier(player),
                            FatigueTracker.infectionMultiplier(player),
                            spec.enabled() ? "" : " ※ 疲労は切ってある")), false);
            return 1;
        }
        context.getSource().m_81352_(Component.m_237113_("プレイヤーとして実行して"));
        return 0;
    }
}
