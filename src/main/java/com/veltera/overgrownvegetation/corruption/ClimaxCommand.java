/*
 * Registers an operator-only command under "ov age" that moves the corruption calendar forward by
 * a number of days and then reports on climax promotion. The handler turns days into ticks and
 * skips the calendar in PhaseData. It counts chunks that pass the age gate, the neighbour gate and
 * both, runs one promotion pass, and explains in chat why nothing moved when the count is zero.
 */
package com.veltera.overgrownvegetation.corruption;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/** コマンド {@code /ov age <日数>}。汚染の暦を日単位で進め、極相昇格を 1 回試す。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClimaxCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 gates the subcommand, and the lower bound of 0.0 makes Brigadier
        // reject negative days.
        event.getDispatcher().register(Commands.literal("ov")
                .then(Commands.literal("age")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("days", DoubleArgumentType.doubleArg(0.0))
                                .executes(ClimaxCommand::age))));
    }

    private static int age(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        PhaseData data = PhaseData.get(level);
        ClimaxTable table = DesignData.climax();
        double days = DoubleArgumentType.getDouble(context, "days");

        // At 24000 ticks per day, 1.5 days gives 36000 ticks; the cast drops any fraction of a
        // tick.
        data.skipCalendar((long) (days * 24000.0));
        long clock = data.clock(level.getServer());
        long ageTicks = ClimaxTicker.effectiveMinAgeTicks(level, table);
        send(source, "§a[極相]§r 汚染の暦を " + String.format("%.1f", days) + " 日ぶん進めた → "
                + String.format("%.2f", clock / 24000.0)
                + " 日(gameTime と画面の「何日目」は動かしていない)");

        // The counts are taken after the skip, so they use the new clock: index 0 meets the age,
        // index 1 has full neighbours, index 2 has both.
        int[] gates = data.climaxGateCounts(table.neighborRadiusChunks(), ageTicks, clock);
        send(source, "  必要な齢 " + String.format("%.2f", ageTicks / 24000.0)
                + " 日 → 齢を満たす " + gates[0] + " / 周囲が埋まっている " + gates[1] + " / §a両方 " + gates[2] + "§r");

        int promoted = ClimaxTicker.promoteNow(level);
        // With nothing promoted and no chunk old enough, a required age of 48000 and an oldest
        // chunk at 36000 report 0.50 more days; otherwise the neighbours are blamed.
        send(source, "  続けて 1 回昇格を回した → " + promoted + " チャンク" + (promoted > 0
                ? "(1 回の上限。残りは " + table.checkIntervalTicks() + " tick ごとに勝手に続く)"
                : gates[0] == 0
                        ? " §e齢がまだ足りない(いちばん古いチャンクで "
                                + String.format("%.2f", data.oldestOvergrownAge(clock) / 24000.0)
                                + " 日)。あと "
                                + String.format("%.2f",
                                        (ageTicks - data.oldestOvergrownAge(clock)) / 24000.0)
                                + " 日ぶん進める§r"
                        : " §e周囲 " + table.neighborRadiusChunks() + " チャンクがまだ埋まっていない"
                                + "(暦を進めても汚染が広がるのを待つ必要がある)§r"));
        // The promoted count becomes the command's result value.
        return promoted;
    }

    private static void send(CommandSourceStack source, String message) {
        // False keeps the feedback from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(message), false);
    }

    private ClimaxCommand() {}
}
