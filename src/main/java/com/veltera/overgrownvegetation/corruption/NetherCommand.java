/*
 * Registers the operator-only /ov nether command tree when Forge fires command registration, and
 * routes each subcommand to a static handler. Every handler first passes through nether(), which
 * reports why and returns null unless the source stands in the ledger level with the system
 * active. Handlers then read NetherLedgerData or call NetherLedger to act, and report back through
 * say(). status prints NetherStageWorker's measurements and then resets them, so consecutive
 * status calls each show only what accumulated since the previous reset.
 */
package com.veltera.overgrownvegetation.corruption;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NetherSpreadTable;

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
 * /ov nether ... ネザーの根(NetherLedger／NetherStageWorker)の診断・検証コマンド。全て Level2 権限(op)・ネザーでのみ使える。
 *
 * サブコマンド:
 *  /ov nether status    … 根の全体状態(届いたチャンク・前線・過繁茂・天を支える樹の口・速さ)と当てはめの計測を読み出す(読んだら計測は0に戻す)
 *  /ov nether stage     … 今いるチャンクの海の判定・段階・地面の段階・湖の水面・管の樹の本数を一度に診断
 *  /ov nether advance N … 根の時計を N 日進める(1日=24000 ティック)
 *                          例: /ov nether advance 10
 *  /ov nether speed     … 根の速さを見る
 *  /ov nether speed N   … 根の速さを ×N に(これから決まる前線に効く)
 *  /ov nether seed      … 今いる場所から新しい根を生やす(到達済みのチャンクなら生やさない)
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NetherCommand {

    private NetherCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requirement sits on the nether node, so every subcommand below it inherits it,
        // including bare /ov nether. The argument bounds (days 0 to 30, multiplier 0.01 to 1000)
        // are enforced by Brigadier before any handler runs.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("nether")
                        .requires(src -> src.m_6761_(2))
                        // サブコマンドなし = status(/ov nether と叩けば根の状況が出る)
                        .executes(NetherCommand::status)
                        .then(Commands.m_82127_("status").executes(NetherCommand::status))
                        .then(Commands.m_82127_("stage").executes(NetherCommand::stage))
                        .then(Commands.m_82127_("advance")
                                .then(Commands.m_82129_("days", DoubleArgumentType.doubleArg(0.0, 30.0))
                                        .executes(NetherCommand::advance)))
                        .then(Commands.m_82127_("speed")
                                .executes(NetherCommand::showSpeed)
                                .then(Commands.m_82129_("multiplier", DoubleArgumentType.doubleArg(0.01, 1000.0))
                                        .executes(NetherCommand::setSpeed)))
                        .then(Commands.m_82127_("seed").executes(NetherCommand::seed))));
    }

    /** ネザーで、仕組みが動いているときだけレベルを返す。違えば理由を伝えて null。 */
    private static ServerLevel nether(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().m_81372_();
        // The level check comes first, so outside the nether the player gets the location message
        // rather than the disabled-system one.
        if (!NetherLedger.isLedgerLevel(world)) {
            ctx.getSource().m_81352_(Component.m_237113_("ネザーで使ってください"));
            return null;
        }
        if (!NetherLedger.active(world)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "新しいネザーの仕組みは止まっている(このワールドの実験的要素がオフ = /ov experimental on で動く。"
                            + "か nether_spread.json の enabled が false)"));
            return null;
        }
        return world;
    }

    /**
     * All success output goes through here; failures use the error path seen in nether() and
     * seed().
     */
    private static void say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
    }

    /** 根の全体状態と当てはめの計測(読んだら0に戻す)。戻り値は届いたチャンク数。 */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = nether(ctx);
        if (world == null) {
            return 0;
        }
        // The command result is the reached-chunk count, or 0 when the guard fails.
        NetherLedgerData ledger = NetherLedgerData.get(world);
        NetherSpreadTable spread = DesignData.netherSpread();
        say(ctx, String.format(
                "ネザーの根: %s・届いたチャンク %d・前線 %d・過繁茂(段階 3〜)%d・天を支える樹の口 %d・速さ ×%.2f",
                spread.enabled ? "動いている" : "止まっている(nether_spread.json enabled=false)",
                ledger.reachedCount(), ledger.frontierCount(), ledger.overgrownCount(), ledger.pillarCount(),
                ledger.speed()));
        // The line is read before the reset, so the reset does not erase what is about to be
        // shown.
        say(ctx, "当てはめ: " + NetherStageWorker.perfLine());
        NetherStageWorker.resetPerf();
        return ledger.reachedCount();
    }

    /** 今いるチャンクの状況を一度に診断: 海の判定・段階・地面の段階・湖・管の樹。 */
    private static int stage(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = nether(ctx);
        if (world == null) {
            return 0;
        }
        // The source position is rounded to a block and then reduced to its chunk; the ledger keys
        // chunks by the packed long below.
        ChunkPos pos = new ChunkPos(BlockPos.m_274446_(ctx.getSource().m_81371_()));
        long key = pos.m_45588_();
        NetherLedgerData ledger = NetherLedgerData.get(world);
        // This is the ledger's remembered answer, which is then compared against the two live
        // checks.
        boolean sea = NetherLedger.isSea(world, ledger, key);
        // 海の判定を3通り(覚え・読み込み済みチャンク・生成器)並べる。チャンクが読み込まれていなければ "-"
        LevelChunk lc = world.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        say(ctx, String.format("海の判定: 覚え %s・読み込んだチャンク %s・生成器 %s",
                sea,
                lc == null ? "-" : String.valueOf(NetherTerrain.isSeaLoaded(world, lc)),
                NetherTerrain.isSeaByGenerator(world, pos.f_45578_, pos.f_45579_)));
        // An unreached chunk returns 0, the same result as a reached chunk at stage 0.
        if (!ledger.isReached(key)) {
            say(ctx, String.format("チャンク %d, %d: まだ前線が届いていない(%s)", pos.f_45578_, pos.f_45579_,
                    sea ? "溶岩の海" : "陸"));
            return 0;
        }
        // Age is the level's tick count minus the arrival tick, shown in days: 36000 ticks prints
        // as 1.50.
        long ageTicks = world.m_46467_() - ledger.arrivalOf(key);
        int stage = NetherLedger.stageOf(world, key);
        say(ctx, String.format("チャンク %d, %d: 段階 %d(届いて %.2f 日)・地面は段階 %d まで・%s・湖の水面 %d マス",
                pos.f_45578_, pos.f_45579_, stage, ageTicks / 24000.0, ledger.appliedStage(key), sea ? "溶岩の海" : "陸",
                ledger.lakeCellsOf(key)));
        int tubes = ledger.tubesOf(key);
        // Density is tubes divided by tubeFullTrees, capped at 1: with a full count of 8, 4 trees
        // give 0.50 and 12 give 1.00.
        int full = DesignData.netherSpread().tubeFullTrees;
        // A chunk missing from the tubes map has not finished placing its trees, even if tubesOf
        // reports a count.
        say(ctx, String.format("管の樹 %d 本(多さ %.2f = %d 本で 1)%s", tubes, Math.min(1.0, tubes / (double) full), full,
                ledger.tubesCopy().containsKey(key) ? "" : "・まだ立て終えていない(胞子の場は熱さで見立てる)"));
        return stage;
    }

    /** 根の時計を進める(1日=24000 ティック)。戻り値は進めたティック数。 */
    private static int advance(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = nether(ctx);
        if (world == null) {
            return 0;
        }
        double days = DoubleArgumentType.getDouble(ctx, "days");
        // Days are rounded to whole ticks, so 0.5 becomes 12000. The 30-day upper bound gives at
        // most 720000, which the int cast at the return keeps intact.
        long ticks = Math.round(days * 24000.0);
        NetherLedger.advance(world, ticks);
        say(ctx, String.format("ネザーの根の時計を %.2f 日進めた(届いたチャンク %d)",
                days, NetherLedgerData.get(world).reachedCount()));
        return (int) ticks;
    }

    private static int showSpeed(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = nether(ctx);
        if (world == null) {
            return 0;
        }
        say(ctx, String.format("根の速さ ×%.2f", NetherLedgerData.get(world).speed()));
        return 1;
    }

    private static int setSpeed(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = nether(ctx);
        if (world == null) {
            return 0;
        }
        double mult = DoubleArgumentType.getDouble(ctx, "multiplier");
        // The message states that only fronts decided after this call use the new multiplier.
        NetherLedger.setSpeed(world, mult);
        say(ctx, String.format("根の速さを ×%.2f にした(これから決まる前線に効く)", mult));
        return 1;
    }

    /** 今いる場所から新しい根を生やす(NetherLedger.seedFromPortal)。 */
    private static int seed(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = nether(ctx);
        if (world == null) {
            return 0;
        }
        BlockPos origin = BlockPos.m_274446_(ctx.getSource().m_81371_());
        long key = new ChunkPos(origin).m_45588_();
        // Seeding is refused inside an already reached chunk, so a second root is never started
        // there.
        if (NetherLedgerData.get(world).isReached(key)) {
            ctx.getSource().m_81352_(Component.m_237113_("ここはもう森(前線が届いている)"));
            return 0;
        }
        // A null result means no lava sea was found near the origin; otherwise it names the sea
        // chunk the first root heads for.
        ChunkPos sea = NetherLedger.seedFromPortal(world, origin);
        say(ctx, sea == null ? "ここから森を始めた(近くに溶岩の海は無い)"
                : String.format("ここから森を始めた。最初の根はチャンク %d, %d の溶岩の海へ", sea.f_45578_, sea.f_45579_));
        return 1;
    }
}
