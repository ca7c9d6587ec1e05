/*
 * Registers the operator-only (level 2) /ov spread command, with a status report and a manual
 * single step of the ledger spread. Status reads the spread design table, the overworld phase data
 * and the server-wide ledger statistics together, then derives the period position, the frontier
 * tally and an expected mark count from them. Step runs one spread pass on the overworld and
 * returns the number of chunks it marked as the command result.
 */
package com.veltera.overgrownvegetation.corruption;

import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SpreadTable;
import com.veltera.overgrownvegetation.phase.PhaseData;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /ov spread — 台帳の広がりの状態表示(status)と、判定を 1 回ぶん手動で回す(step)コマンド。
 *
 * <p>どちらも権限レベル 2 が必要。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LedgerSpreadCommand {

    private LedgerSpreadCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("ov")
                .then(Commands.literal("spread")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("status")
                                .executes(LedgerSpreadCommand::status))
                        .then(Commands.literal("step")
                                .executes(LedgerSpreadCommand::step))));
    }

    private static int status(final CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getServer().overworld();
        SpreadTable table = DesignData.spread();
        PhaseData phase = PhaseData.get(level);
        LedgerSpreadData stats = LedgerSpreadData.get(source.getServer());

        long clock = phase.clock(source.getServer());
        int interval = table.intervalTicks();
        long currentPeriod = LedgerSpreadMath.periodOf(clock, interval);
        // Ticks left until the next period starts, taken as (period + 1) × interval − clock; with
        // interval 6000, period 2 and clock 15000 this gives 3000.
        long untilNext = (currentPeriod + 1L) * interval - clock;
        double[] chances = table.chanceByContacts();

        send(source, "§a[台帳の広がり]§r " + (table.enabled()
                ? "動作中" : "§c止めてある(spread.json の enabled)§r")
                + " / フェーズ " + phase.getPhase() + (phase.isFrozen() ? "(凍結中)" : ""));
        // Clock ticks are shown as days at 24000 ticks per day, and the interval lines below use
        // 1200 ticks per minute.
        send(source, "  汚染の暦 " + String.format("%.2f", clock / 24000.0) + " 日目(うち睡眠で飛ばした "
                + String.format("%.2f", phase.sleepSkippedTicks() / 24000.0) + " 日)");
        send(source, "  判定の間隔 " + String.format("%.1f", interval / 1200.0) + " 分(" + interval
                + " tick)/ 次の判定まで " + String.format("%.1f", untilNext / 1200.0) + " 分(" + untilNext + " tick)");
        send(source, "  確率: 1 面 " + pct(chances, 1) + " / 2 面 " + pct(chances, 2)
                + " / 3 面 " + pct(chances, 3) + " / 4 面 " + pct(chances, 4)
                + (table.includeLoadedChunks() ? "(読み込み範囲も対象)" : "(読み込み範囲は除く)"));
        if (!stats.started()) {
            send(source, "  回はまだ数えていない(フェーズ1 以降、次の tick にその回から数え始める)");
        } else {
            // A current period ahead of the pending one means judgements are behind, and the gap
            // is shown as the number of periods still to catch up.
            send(source, "  まだ判定していない回 " + stats.pendingPeriod()
                    + (currentPeriod > stats.pendingPeriod()
                    ? " §e(" + (currentPeriod - stats.pendingPeriod()) + " 回ぶん追いかけ中)§r" : "")
                    + " / 直近の判定で付けた印 " + stats.lastPeriodMarked());
        }
        Long2IntOpenHashMap frontier = LedgerSpread.frontier(phase);
        // Indexes 0 to 4 by contact count; counts above 4 are folded into slot 4, and slot 0 is
        // tallied but never printed.
        int[] byContacts = new int[5];
        double expected = 0;
        for (int k : frontier.values()) {
            byContacts[Math.min(4, k)]++;
            // Summing each frontier chunk's chance gives the expected number of marks, so ten
            // one-contact chunks at 0.1 each add up to about 1.
            expected += LedgerSpreadMath.chanceFor(Math.min(4, k), chances);
        }
        send(source, "  台帳の縁 " + frontier.size() + " チャンク(1 面 " + byContacts[1]
                + " / 2 面 " + byContacts[2] + " / 3 面 " + byContacts[3] + " / 4 面 " + byContacts[4]
                + ")→ 次の判定で約 " + String.format("%.0f", expected) + " チャンク(除去装置の範囲などは引いていない)");
        send(source, "  過繁茂 " + phase.getOvergrownChunks() + " チャンク / これまでに付けた印 "
                + stats.markedTotal() + " / 書き換え待ち " + stats.pendingCount()
                + "(うち読み込まれていて順番待ち " + LedgerSpread.queuedCatchUps() + ")");
        return 1;
    }

    private static int step(final CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getServer().overworld();
        // Each manual step gets a fresh seed from the level's random source, so repeated steps
        // make different picks.
        int marked = LedgerSpread.spreadOnce(level, DesignData.spread(), level.getRandom().nextLong());
        send(source, "§a[台帳の広がり]§r 判定を 1 回ぶん回した → 印を付けた " + marked + " チャンク");
        // The marked count becomes the command's integer result, so a step that marks nothing
        // returns 0.
        return marked;
    }

    private static String pct(final double[] chances, final int contacts) {
        // The chance for that contact count is shown as a whole percentage, so 0.125 prints as
        // 13%.
        return String.format("%.0f%%", LedgerSpreadMath.chanceFor(contacts, chances) * 100.0);
    }

    private static void send(final CommandSourceStack source, final String text) {
        // Passing false sends the line only to the caller and does not broadcast it to other
        // operators.
        source.sendSuccess(() -> Component.literal(text), false);
    }
}
