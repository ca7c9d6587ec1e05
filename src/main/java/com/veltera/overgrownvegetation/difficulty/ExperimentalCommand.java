/*
 * Registers the /ov experimental command tree for viewing and switching the experimental features.
 * With no argument it lists every feature, and on/off switches all of them. Each Feature id adds a
 * subcommand that shows that one feature or switches it with on/off. Reads ask
 * ExperimentalFeatures.enabled against the source's server. Writes go through
 * ExperimentalFeatures.set or setAll, which store the flag as 1.0 or 0.0 and broadcast the new
 * mask to players. Each handler replies with a translated message under KEY and returns 1, 0 or a
 * count as the command result.
 */
package com.veltera.overgrownvegetation.difficulty;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /ov experimental — op level 2. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExperimentalCommand {
    /**
     * Prefix of every reply's translation key; the suffixes used are header, line, status, set,
     * set_all_on, set_all_off, on and off.
     */
    private static final String KEY = "commands.overgrown_vegetation.experimental.";

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("experimental")
                .requires(s -> s.m_6761_(2))
                .executes(ExperimentalCommand::showAll)
                .then(Commands.m_82127_("on").executes(c -> setAll(c, true)))
                .then(Commands.m_82127_("off").executes(c -> setAll(c, false)));
        // Example: WORLD_EVENTS, whose id is "events", yields /ov experimental events, plus
        // "events on" and "events off".
        for (ExperimentalFeatures.Feature feature : ExperimentalFeatures.Feature.values())
            root.then(Commands.m_82127_(feature.id())
                    .executes(c -> show(c, feature))
                    .then(Commands.m_82127_("on").executes(c -> set(c, feature, true)))
                    .then(Commands.m_82127_("off").executes(c -> set(c, feature, false))));
        event.getDispatcher().register(Commands.m_82127_("ov").then(root));
    }

    /**
     * Feature labels reuse the translation key of the feature's difficulty setting.
     */
    private static Component name(ExperimentalFeatures.Feature feature) { return Component.m_237115_(feature.setting().translationKey()); }
    private static Component onOff(boolean on) { return Component.m_237115_(KEY + (on ? "on" : "off")); }

    /**
     * The result is the number of features currently enabled, for example 2 when two of five are
     * on.
     */
    private static int showAll(CommandContext<CommandSourceStack> c) {
        int live = 0;
        c.getSource().m_288197_(() -> Component.m_237115_(KEY + "header"), false);
        for (ExperimentalFeatures.Feature feature : ExperimentalFeatures.Feature.values()) {
            boolean on = ExperimentalFeatures.enabled(c.getSource().m_81377_(), feature);
            if (on) live++;
            // on and feature are fresh in each iteration, so each supplied message captures that
            // iteration's values.
            c.getSource().m_288197_(() -> Component.m_237110_(KEY + "line", name(feature), onOff(on), feature.id()), false);
        }
        return live;
    }

    private static int show(CommandContext<CommandSourceStack> c, ExperimentalFeatures.Feature feature) {
        boolean on = ExperimentalFeatures.enabled(c.getSource().m_81377_(), feature);
        c.getSource().m_288197_(() -> Component.m_237110_(KEY + "status", name(feature), onOff(on)), false);
        return on ? 1 : 0;
    }

    /**
     * The result reflects the requested state, 1 for on and 0 for off, whether or not the flag was
     * already in that state.
     */
    private static int set(CommandContext<CommandSourceStack> c, ExperimentalFeatures.Feature feature, boolean on) {
        ExperimentalFeatures.set(c.getSource().m_81377_(), feature, on);
        c.getSource().m_288197_(() -> Component.m_237110_(KEY + "set", name(feature), onOff(on)), true);
        return on ? 1 : 0;
    }

    /**
     * Writes every feature explicitly, so none of them stays unset, the state that counts as on
     * for a GameTest server.
     */
    private static int setAll(CommandContext<CommandSourceStack> c, boolean on) {
        ExperimentalFeatures.setAll(c.getSource().m_81377_(), on);
        c.getSource().m_288197_(() -> Component.m_237115_(KEY + (on ? "set_all_on" : "set_all_off")), true);
        return on ? 1 : 0;
    }

    private ExperimentalCommand() {}
}
