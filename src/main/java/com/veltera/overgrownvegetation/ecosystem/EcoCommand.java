/*
 * Adds commands under /ov perf eco that read and change the shared EcoLedger. The bare eco command
 * prints overall health, the income factor, the number of stored cells and the kill totals, then
 * the head counts in the caller's cell and whether its chunk is inside a den. kill records one or
 * more kills of prey or hunters at the caller's chunk through EcoLedger.kill, which also raises
 * the kill totals that eco shows. reset empties the ledger. Each handler gets the ledger from the
 * server and the time from EcoLedger.now, so its numbers use the same clock as the rest of the
 * ecosystem code.
 */
package com.veltera.overgrownvegetation.ecosystem;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.ecosystem.life.EcoDens;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 多様性の帳簿を数字で確かめるコマンド。/ov perf eco の下に、表示・kill・reset を並べる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EcoCommand {

    private EcoCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check sits on perf, so it covers eco, kill and reset alike; the kind
        // numbers 0 and 1 given to killBranch are the prey and hunter kinds EcoLedger expects.
        event.getDispatcher().register(
                Commands.m_82127_("ov").then(Commands.m_82127_("perf").requires(stack -> stack.m_6761_(2))
                        .then(Commands.m_82127_("eco")
                                .executes(ctx -> show(ctx.getSource()))
                                .then(Commands.m_82127_("kill")
                                        .then(killBranch("prey", 0))
                                        .then(killBranch("hunter", 1)))
                                .then(Commands.m_82127_("reset").executes(ctx -> reset(ctx.getSource())))
                        )));
    }

    private static int show(CommandSourceStack source) {
        // The ledger is one per server, so the level here only supplies the server and the clock;
        // the position comes from the command source.
        ServerLevel level = source.m_81377_().m_129783_();
        EcoLedger ledger = EcoLedger.get(level);
        long now = EcoLedger.now(level);

        double x = source.m_81371_().f_82479_;
        double z = source.m_81371_().f_82481_;
        // Flooring before the shift keeps negative positions in the right chunk: x = -0.5 floors
        // to -1 and shifts to chunk -1, while a plain cast would give 0.
        int chunkX = (int) Math.floor(x) >> 4;
        int chunkZ = (int) Math.floor(z) >> 4;

        EcoTable eco = DesignData.ecosystem();
        // Health is read before damagedCells because a recount it triggers drops fully recovered
        // cells, which then no longer count as damaged.
        double health = ledger.health(now);
        String summary = String.format(Locale.ROOT,
                "多様性 %.1f%%・予算の倍率 %.2f・減った升 %d・これまでに数えた殺し 獲物 %d・狩る側 %d",
                health * 100.0, Ecosystem.incomeFactor(level), ledger.damagedCells(),
                ledger.kills(0), ledger.kills(1));
        String here = String.format(Locale.ROOT,
                "今いる升(%d×%d チャンク): 獲物 %.1f / %d・狩る側 %.1f / %d・内側 %s",
                eco.cellChunks(), eco.cellChunks(),
                ledger.heads(0, chunkX, chunkZ, now), eco.fullPrey,
                ledger.heads(1, chunkX, chunkZ, now), eco.fullHunter,
                EcoDens.insideChunk(PhaseData.get(level), chunkX, chunkZ) ? "はい" : "いいえ");
        source.m_288197_(() -> Component.m_237113_(summary), false);
        source.m_288197_(() -> Component.m_237113_(here), false);
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> killBranch(String name, int kind) {
        // Without a count one kill is recorded; the argument type limits count to 1..1000, so kill
        // never runs with zero or a negative count.
        return Commands.m_82127_(name)
                .executes(ctx -> kill(ctx.getSource(), kind, 1))
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 1000))
                        .executes(ctx -> kill(ctx.getSource(), kind, IntegerArgumentType.getInteger(ctx, "count"))));
    }

    private static int kill(CommandSourceStack source, int kind, int count) {
        ServerLevel level = source.m_81377_().m_129783_();
        double x = source.m_81371_().f_82479_;
        double z = source.m_81371_().f_82481_;

        EcoLedger ledger = EcoLedger.get(level);
        long now = EcoLedger.now(level);
        // Kills are applied one at a time, so each adds one head of lack on top of the cell's
        // recovered value and moves the cached health by its own weighted difference.
        for (int i = 0; i < count; i++) {
            ledger.kill(kind, (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4, now);
        }

        double health = ledger.health(now);
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "%s を %d 体倒したことにした。多様性 %.1f%%",
                kind == 1 ? "狩る側" : "獲物", count, health * 100.0)), false);
        // The command result is the number of kills recorded.
        return count;
    }

    private static int reset(CommandSourceStack source) {
        // reset clears the cells but keeps the kill totals, so eco afterwards shows full health
        // next to the old totals.
        EcoLedger.get(source.m_81377_()).reset();
        source.m_288197_(() -> Component.m_237113_("全部の升を満員に戻した"), false);
        return 1;
    }
}
