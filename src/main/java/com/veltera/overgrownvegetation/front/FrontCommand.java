/*
 * Registers /ov perf front and /ov perf front list for sources with permission level 2. The first
 * prints one overworld status line from each front subsystem's describe, plus the hunt counters.
 * The second prints one line per front, with the number of virtual swarms assigned to it and their
 * summed size.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.horde.VirtualHordes;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ov perf front と /ov perf front list。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontCommand {
    private FrontCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission requirement sits on perf, so both subcommands inherit it. Each handler
        // returns 1 as its success count.
        event.getDispatcher().register(
                Commands.literal("ov")
                        .then(Commands.literal("perf")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("front")
                                        .executes(context -> show(context.getSource()))
                                        .then(Commands.literal("list")
                                                .executes(context -> list(context.getSource()))))));
    }

    private static int show(CommandSourceStack source) {
        ServerLevel level = source.getServer().overworld();
        // Each line is sent separately, with broadcasting to other operators turned off.
        source.sendSuccess(() -> Component.literal(FrontDirector.describe(level)), false);
        source.sendSuccess(() -> Component.literal(ForestUpkeep.describe(level)), false);
        source.sendSuccess(() -> Component.literal(FrontRaids.describe(level)), false);
        source.sendSuccess(() -> Component.literal(FrontTrees.describe(level)), false);
        source.sendSuccess(() -> Component.literal(ForeignInfection.describe(level)), false);
        source.sendSuccess(() -> Component.literal(FrontNurseries.describe(level)), false);
        source.sendSuccess(() -> Component.literal(FrontOutposts.describe(level)), false);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "狩り: 始めた %d 回・抜いた %d 体・終えた %d", FrontHunts.started, FrontHunts.pulled, FrontHunts.ended)), false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        source.getServer().overworld();
        VirtualHordes hordes = VirtualHordes.get(source.getServer());
        // For each front, scans every swarm and counts those whose front id matches, summing their
        // sizes.
        for (Fronts.Front front : Fronts.get(source.getServer()).fronts()) {
            int swarm = 0;
            int virtual = 0;
            for (VirtualHordes.Swarm s : hordes.swarms()) {
                if (s.front() == front.id()) {
                    swarm++;
                    virtual += s.size();
                }
            }
            // Copied into final locals because the message lambda cannot capture the counters that
            // the loop changes.
            final int count = swarm;
            final int size = virtual;
            // Fronts of kind TREE are labelled as a giant tree; any other kind is labelled as a
            // source.
            source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                    "#%d %s (%.0f, %.0f) 部隊 %d・仮想 %d 体・最近倒された値段 %.0f",
                    front.id(),
                    front.kind() == Fronts.Kind.TREE ? "巨大樹" : "発生源",
                    front.x(), front.z(), count, size, front.losses())), false);
        }
        return 1;
    }
}
