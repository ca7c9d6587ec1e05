/*
 * Registers /ov perf pushback behind a level-2 permission check, with two forms that report
 * push-back state around the caller's chunk. The plain form joins PhaseData ledger data,
 * LedgerShrink's ground corruption share, the burnt-land, stake-field and band checks, and the
 * AbsentWards details into one message. The grid form prints a square of per-chunk shares and also
 * writes it to the log. Both read the share only from chunks that m_7131_ returns and show -1 or
 * '-' for the rest.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.purify.BurntLand;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 押し返しの確認用コマンド：
 *   /ov perf pushback             — 今いるチャンクの押し返しの状態
 *   /ov perf pushback grid <半径> — 地面の汚染の％グリッド (* = 台帳に載っているチャンク)
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PushBackCommand {

    private PushBackCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // radius is limited to 0–6, so the grid is at most 13 × 13 chunks.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("pushback")
                                .executes(PushBackCommand::here)
                                .then(Commands.m_82127_("grid")
                                        .then(Commands.m_82129_("radius",
                                                        IntegerArgumentType.integer(0, 6))
                                                .executes(PushBackCommand::grid))))));
    }

    private static int here(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        BlockPos pos = BlockPos.m_274446_(ctx.getSource().m_81371_());
        ChunkPos cp = new ChunkPos(pos);
        PhaseData data = PhaseData.get(level);
        LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
        // -1 marks a chunk the chunk source did not return; the summary then prints -100%.
        double groundShare = chunk == null
                ? -1.0
                : LedgerShrink.groundShare(chunk, LedgerShrink.table().minColumns);
        long since = data.overgrownSinceTick(cp);
        // Age on the ledger in days at 24000 ticks per day: 36000 ticks since listing prints 1.50.
        String sinceTxt = since < 0 ? "載っていない"
                : String.format(Locale.ROOT, "載って %.2f 日",
                (data.clock(level.m_7654_()) - since) / 24000.0);
        String summary = String.format(Locale.ROOT,
                "押し返し: チャンク %d,%d・地面の汚染 %.0f%%(外すのは %.0f%% 未満)・台帳 %s・焼けた荒地 %s・杭の範囲 %s・帯の上 %s / 台帳 %d チャンク・外した数 %d・止めた数 %d",
                cp.f_45578_, cp.f_45579_, groundShare * 100.0,
                LedgerShrink.table().threshold * 100.0, sinceTxt,
                BurntLand.isBurnt(level, pos) ? "はい" : "いいえ",
                RingWards.inStakeField(level, pos) ? "の中" : "の外",
                RingWards.guardedFrom(level, null, pos) ? "守られている" : "-",
                data.overgrownLedgerSize(), LedgerShrink.forgottenCount,
                RingWards.blockedCount);
        String report = summary + "\n" + AbsentWards.describe(level, pos, false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(report), false);
        // 戻り値は地面の汚染の％（チャンクが読み込まれていなければ 0）
        return (int) Math.round(Math.max(0, groundShare) * 100.0);
    }

    private static int grid(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        ChunkPos center = new ChunkPos(BlockPos.m_274446_(ctx.getSource().m_81371_()));
        PhaseData data = PhaseData.get(level);
        StringBuilder sb = new StringBuilder(
                "地面の汚染 %(* = 台帳に載っている・北が上)\n");
        // Rows run dz from -radius to radius and columns dx the same way, so negative z (north) is
        // the top row and negative x the left column.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                ChunkPos cp = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
                double pct = chunk == null
                        ? -1.0
                        : LedgerShrink.groundShare(chunk, LedgerShrink.table().minColumns);
                // Each cell is 5 characters: the percentage right-aligned in 4, then '*' for a
                // ledger chunk or a space, such as '  12*' or '   - '.
                sb.append(String.format(Locale.ROOT, "%4s%s",
                        pct < 0 ? "-" : String.valueOf(Math.round(pct * 100.0)),
                        data.isOvergrownChunk(cp) ? "*" : " "));
            }
            sb.append('\n');
        }
        String grid = sb.toString();
        ctx.getSource().m_288197_(() -> Component.m_237113_(grid), false);
        OvergrownVegetation.LOGGER.info("[pushback grid]\n{}", grid);
        // Returns 1 whatever the grid holds, unlike here, which returns the percentage.
        return 1;
    }
}
