/*
 * Registers the /ov nest debug commands at permission level 2 and sends each subcommand to a
 * static handler. Handlers read the command source, call NestFormation, NestData, NestPods or
 * BuilderGroups, and report back through translatable or literal messages. The int each handler
 * returns becomes the command result: 0 for failure or no data, otherwise a count or 1. start and
 * pods need a player entity, list always reads the overworld's nest data, and simulate and
 * builders act on the source's own level.
 */
package com.veltera.overgrownvegetation.nest;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /ov nest 调试命令（需权限等级 2）：start 在玩家处立巢、list 列出所有巢、pods 查最近巢的储存荚、
 * simulate 输出建组模拟结果、builders 强制建组成形。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NestCommand {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("ov")
                        .then(Commands.literal("nest")
                                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("start").executes(NestCommand::start))
                                .then(Commands.literal("list").executes(NestCommand::list))
                                .then(Commands.literal("pods").executes(NestCommand::pods))
                                .then(Commands.literal("simulate").executes(NestCommand::simulate))
                                .then(Commands.literal("builders").executes(NestCommand::builders))));
    }

    private static int start(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Sources with no player entity, such as the server console, get a failure message and a 0
        // result.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("commands.overgrown_vegetation.nest.need_player"));
            return 0;
        }
        ServerLevel level = player.serverLevel();

        // 取玩家所在列的生成地表，找不到时退回玩家脚下
        BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, player.getBlockX(), player.getBlockZ());
        if (surface == null) {
            surface = player.blockPosition();
        }

        // When formation fails, a failure is sent and 0 returned, so nothing is reported as
        // started.
        if (!NestFormation.start(level, surface)) {
            source.sendFailure(Component.translatable("commands.overgrown_vegetation.nest.start_failed"));
            return 0;
        }
        // surface may be reassigned above, so it is not effectively final; this copy lets the
        // lambda capture it.
        BlockPos at = surface;
        // The true flag also broadcasts the success message to other operators.
        source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.nest.started",
                at.getX(), at.getY(), at.getZ()), true);
        return 1;
    }

    /** 逐行输出 BuilderGroups 的模拟结果。 */
    private static int simulate(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        java.util.List<String> lines = BuilderGroups.simulate(level);
        for (String line : lines) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // The result is the number of lines, so a simulation with no lines returns 0.
        return lines.size();
    }

    /** 强制建组成形并回报结果。 */
    private static int builders(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String result = BuilderGroups.forceForm(source.getLevel());
        source.sendSuccess(() -> Component.literal(result), true);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        // The nest list always comes from the overworld, whichever dimension the caller is in,
        // while pods looks up nests in the player's own level.
        ServerLevel overworld = ctx.getSource().getServer().overworld();
        java.util.List<NestData.Nest> nests = NestData.get(overworld).nests();
        if (nests.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    Component.translatable("commands.overgrown_vegetation.nest.list_empty"), false);
            return 0;
        }
        for (NestData.Nest nest : nests) {
            BlockPos o = nest.origin();
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.nest.list_entry",
                    o.getX(), o.getY(), o.getZ(), nest.chambers().size()), false);
        }
        // The result is the number of nests listed.
        return nests.size();
    }

    /** 列出最近巢的储存荚，各自的非空格数与合计。 */
    private static int pods(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("commands.overgrown_vegetation.nest.need_player"));
            return 0;
        }
        ServerLevel level = player.serverLevel();
        // nearest returns null when no nest is recorded, which is reported with the same
        // empty-list message that list uses.
        NestData.Nest nest = NestData.get(level).nearest(player.blockPosition());
        if (nest == null) {
            source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.nest.list_empty"), false);
            return 0;
        }
        java.util.List<BlockPos> pods = NestPods.find(level, nest);
        if (pods.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.nest.pods_none"), false);
            return 0;
        }
        int total = 0;
        for (BlockPos pos : pods) {
            int count = 0;
            // A position whose block entity is not a storage pod reports 0 slots, but it is still
            // listed and counted in pods.size().
            if (level.getBlockEntity(pos) instanceof com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity pod) {
                for (int i = 0; i < pod.getContainerSize(); i++) {
                    if (!pod.getItem(i).isEmpty()) count++;
                }
            }
            total += count;
            // count and total keep changing in the loops, so slots and sum are effectively final
            // copies for the message lambdas.
            int slots = count;
            source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.nest.pods_entry",
                    pos.getX(), pos.getY(), pos.getZ(), slots), false);
        }
        int sum = total;
        source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.nest.pods_total",
                pods.size(), sum), false);
        // The result is the number of pods found, not the total of non-empty slots.
        return pods.size();
    }

    private NestCommand() {
    }
}
