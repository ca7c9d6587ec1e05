/*
 * Registers a permission-gated debug command tree under "ov fx" when the command registration
 * event fires. Every subcommand except phasecue calls send with a fixed kind and param pair and an
 * optional reply. phasecue instead builds its payload through PhaseCues.payloadFor from the chosen
 * phase and the saved phase data, sends it, and reports the forest direction. Only the player who
 * runs the command receives a packet.
 */
package com.veltera.overgrownvegetation.sky;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.veltera.overgrownvegetation.network.AtmosphereFxPayload;
import com.veltera.overgrownvegetation.phase.PhaseCues;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** クライアントの大気演出を確かめるデバッグ用コマンド(権限レベル 2)。
 * 実行したプレイヤー自身にパケットを送るだけ。
 *
 *   /ov fx gale                                胞子の風を起こす
 *   /ov fx glownight {on|off|auto}             光る胞子の夜を起こす/起こさない/自然に任せる
 *   /ov fx phasecue <1-10>                     フェーズの合図を流す
 *   /ov fx shadow                              林冠の影を通す
 *   /ov fx figure                              霧の影を 1 体出す
 *   /ov fx farsound                            遠くの音を 1 回鳴らす
 *   /ov fx status                              状態の問い合わせ(メッセージなし)
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AtmosphereFxCommand {

    private AtmosphereFxCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Kind and param pairs: gale 0/0, glownight 1 with param 1 for on, 2 for off and 0 for
        // auto, status 2/0, shadow 3/0, figure 4/0, farsound 5/0. AtmosphereFxPayload carries
        // these numbers as given, so changing one changes which effect is requested.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("fx")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("gale").executes(ctx ->
                                send(ctx.getSource(), 0, 0,
                                        "胞子の風を風上に起こした(約 10 秒後に届く)")))
                        .then(Commands.m_82127_("glownight")
                                .then(Commands.m_82127_("on").executes(ctx ->
                                        send(ctx.getSource(), 1, 1,
                                                "光る胞子の夜: 夜なら起こす(雲の切れ目が無ければ月の柱は出ない)")))
                                .then(Commands.m_82127_("off").executes(ctx ->
                                        send(ctx.getSource(), 1, 2,
                                                "光る胞子の夜: 起こさない")))
                                .then(Commands.m_82127_("auto").executes(ctx ->
                                        send(ctx.getSource(), 1, 0,
                                                "光る胞子の夜: 自然に任せる"))))
                        .then(Commands.m_82127_("phasecue")
                                .then(Commands.m_82129_("phase", IntegerArgumentType.integer(1, 10))
                                        .executes(ctx -> {
                                            // The source may have no player, so the null check
                                            // below must run before the player is used.
                                            var p = ctx.getSource().m_230896_();
                                            if (p == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("プレイヤーとして実行してください"));
                                                return 0;
                                            }
                                            int phase = IntegerArgumentType.getInteger(ctx, "phase");
                                            // The cue depends on the player, the phase data
                                            // obtained from the server's level, and the chosen
                                            // phase.
                                            var cue = PhaseCues.payloadFor(p,
                                                    PhaseData.get(ctx.getSource().m_81377_().m_129783_()), phase, false);
                                            PacketDistributor.sendToPlayer(p, cue);
                                            // The forest direction is printed with two decimals,
                                            // for example "0.71, -0.71", or as "なし" when the cue
                                            // has no forest.
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("フェーズ "
                                                    + phase + " の合図を流した(森の方角: "
                                                    + (cue.hasForest() ? String.format("%.2f, %.2f",
                                                    cue.dirX(), cue.dirZ()) : "なし") + ")"), false);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("shadow").executes(ctx ->
                                send(ctx.getSource(), 3, 0,
                                        "林冠の影を通す(約 6 秒後に真上あたりを通る。昼・雲を描く設定のときだけ見える)")))
                        .then(Commands.m_82127_("figure").executes(ctx ->
                                send(ctx.getSource(), 4, 0,
                                        "霧の影を 1 体、見ている向きの霧の縁に出す(濃霧は /ov weather fog 1)")))
                        .then(Commands.m_82127_("farsound").executes(ctx ->
                                send(ctx.getSource(), 5, 0,
                                        "遠くの音を 1 回鳴らす(見ていない向きから)")))
                        .then(Commands.m_82127_("status").executes(ctx ->
                                send(ctx.getSource(), 2, 0, null)))));
    }

    /** 実行したプレイヤーへ 1 パケット送る。msg が null なら返答しない。 */
    private static int send(CommandSourceStack src, int kind, int param, String msg) {
        // Returns 0 when the command fails and 1 when it succeeds, so the result reports whether a
        // packet was sent.
        var p = src.m_230896_();
        if (p == null) {
            src.m_81352_(Component.m_237113_("プレイヤーとして実行してください(見た目はそのプレイヤーのクライアントで決まる)"));
            return 0;
        }
        PacketDistributor.sendToPlayer(p, new AtmosphereFxPayload(kind, param));
        // status passes a null msg, so it sends its packet without any reply text.
        if (msg != null) src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }
}
