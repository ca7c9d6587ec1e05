/*
 * Registers the "/ov biomass" command on the Forge event bus. With no argument it reports the
 * forest's stored biomass, the per-minute income measured in the overworld, and the invasion
 * outlook. With a numeric amount it shifts the stored biomass instead. The report reads stored
 * biomass from EcosystemData, the start threshold from DesignData.td(), and the live invasion from
 * TdData, then branches on whether an invasion is absent, announced or running.
 */
package com.veltera.overgrownvegetation.ecosystem;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.td.TdData;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTicker;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * 生態系のデバッグ入口。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EcosystemCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission-level-2 requirement sits on the "biomass" node, so it gates both the
        // report and the "amount" child. The argument accepts any double, including negative
        // values.
        event.getDispatcher().register(Commands.literal("ov")
                .then(Commands.literal("biomass")
                        .requires(source -> source.hasPermission(2))
                        .executes(EcosystemCommand::biomass)
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                .executes(EcosystemCommand::addBiomass))));
    }

    /**
     * 森のバイオマス残量と収入、侵攻までの見込みを表示する。
     *
     * <p>収入の計算は常にオーバーワールドで行う。
     */
    private static int biomass(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        ServerLevel level = server.overworld();
        TdTable table = DesignData.td();
        double amount = EcosystemData.get(server).biomass();
        double perMinute = Ecosystem.incomePerMinute(level);

        send(source, "§a[バイオマス]§r 森のバイオマス " + TdTicker.biomassText(amount)
                + "(収入 +" + String.format("%,.1f", perMinute) + " /分)");

        // 侵攻の状態で分岐する。
        TdData.Event event = TdData.get(server).live();

        // A null live event means no invasion is announced or running, so the report shows how far
        // the stored amount is from the start threshold.
        if (event == null) {
            // 侵攻が起きる量までの残り
            double gap = table.startBiomass() - amount;

            String eta;

            // A gap of zero or less means the stored amount already meets the threshold. The
            // message points elsewhere for the other start conditions.
            if (gap <= 0.0) {
                eta = "§c届いている§r(ほかの条件は /ov td)";
            } else if (perMinute > 0.0) {
                // The ETA divides the gap by the current income: a gap of 250 at 10 per minute
                // gives 25 minutes. The gap is rounded up for display, so 12.3 shows as 13.
                eta = "あと " + TdTicker.biomassText(Math.ceil(gap))
                        + "(今の収入で約 " + minutes(gap / perMinute) + ")";
            } else {
                // Zero or negative income gives no ETA, which also keeps the division out of this
                // branch.
                eta = "あと " + TdTicker.biomassText(Math.ceil(gap)) + "(いま収入が無い)";
            }

            send(source, "  侵攻(TD)が起きる量 " + TdTicker.biomassText(table.startBiomass()) + " 以上: " + eta);
        } else if (event.state() == TdData.State.WARNING) {
            // 予告中は始まった瞬間の残量がそのまま攻めてくる。
            send(source, "  §c侵攻の予告中§r: 始まった瞬間の森のバイオマスが全部攻めてくる"
                    + "(いまなら " + TdTicker.biomassText(amount) + ")");
        } else {
            // Remaining and coming counts are taken in the event's own dimension. If that level is
            // not available, the overworld is used instead.
            ServerLevel tdLevel = server.getLevel(event.dimension());

            if (tdLevel == null) {
                tdLevel = level;
            }

            double coming = TdTicker.comingBiomass(tdLevel, event);
            String remaining = TdTicker.biomassText(TdTicker.remainingBiomass(tdLevel, event));
            String initial = TdTicker.biomassText(event.initialTotal());
            send(source, "  §c侵攻中§r: 残り " + remaining + " / " + initial + " バイオマス"
                    + "(これから出てくる " + TdTicker.biomassText(coming)
                    + "・いま戦っている攻め手 " + event.alive() + " 体 "
                    + TdTicker.biomassText(event.aliveCost()) + ")");
        }

        return 1;
    }

    /** 分→読みやすい時間。60分以上は「時間 分」。 */
    private static String minutes(double value) {
        // Fractional minutes round up, so 59.5 becomes 60 and prints as "1 時間 0 分", and 125.2
        // becomes 126 and prints as "2 時間 6 分".
        long total = (long) Math.ceil(value);

        if (total < 60) {
            return total + " 分";
        }

        long h = total / 60L;
        long mm = total % 60L;
        return h + " 時間 " + mm + " 分";
    }

    private static int addBiomass(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        double delta = DoubleArgumentType.getDouble(context, "amount");
        EcosystemData data = EcosystemData.get(source.getServer());
        // The total is clamped at zero: with 300 stored, a delta of -500 leaves 0. The message
        // still shows the requested delta, not the change actually applied.
        double now = Math.max(0.0, data.biomass() + delta);
        data.setBiomass(now);
        send(source, "§a[生態系]§r バイオマスに " + String.format("%,+.0f", delta)
                + " → " + String.format("%,.0f", now));
        return 1;
    }

    private static void send(CommandSourceStack source, String text) {
        // Passing false sends the feedback only to the command's source rather than also
        // broadcasting it to other operators.
        source.sendSuccess(() -> Component.literal(text), false);
    }

    private static String pct(double value) {
        return String.format("%.1f%%", value * 100.0);
    }

    private static String percents(double[] values) {
        StringBuilder text = new StringBuilder();

        for (double value : values) {
            if (text.length() > 0) {
                text.append(" / ");
            }

            text.append(String.format("%.0f%%", value * 100.0));
        }

        return text.toString();
    }

    private static String trim(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private EcosystemCommand() {
    }
}
