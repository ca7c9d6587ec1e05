/*
 * Registers the ov fx voice command when Forge fires RegisterCommandsEvent and routes every
 * executing node to run with a small flag and a strength. run requires a player sender and places
 * the sound four look-vector lengths ahead. It plays the sound through the ResourceLocation
 * overload of CrushedVoice at volume 1, then echoes the chosen settings back.
 */
package com.veltera.overgrownvegetation.voice;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.synchronization.SuggestionProviders;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 任意のサウンドを、加工段階・帯域・強さを指定して CrushedVoice で鳴らす確認用コマンド。
 * 実行したプレイヤーの 4 ブロック前で鳴らす。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoiceCommand {

    private VoiceCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The m_6761_(2) predicate sits on the fx node, so it gates everything below it. Giving
        // the mode alone, or the mode plus mid, runs with small false and strength 1. The small
        // node switches the flag, and a given strength is read from its argument, limited to 0-2.
        // The mode argument type limits it to 0-3.
        event.getDispatcher().register(
                Commands.m_82127_("ov")
                        .then(Commands.m_82127_("fx")
                                .requires(stack -> stack.m_6761_(2))
                                .then(Commands.m_82127_("voice")
                                        .then(Commands.m_82129_("sound", ResourceLocationArgument.m_106984_())
                                                .suggests(SuggestionProviders.f_121643_)
                                                // /ov fx voice <sound> <mode> [mid|small [strength]]。mode=加工段階(0-3)・strength=強さ(0-2)。
                                                .then(Commands.m_82129_("mode", IntegerArgumentType.integer(0, 3))
                                                        .executes(ctx -> run(ctx, false, 1.0f))
                                                        .then(Commands.m_82127_("mid")
                                                                .executes(ctx -> run(ctx, false, 1.0f))
                                                                .then(Commands.m_82129_("strength",
                                                                        FloatArgumentType.floatArg(0f, 2f))
                                                                        .executes(ctx -> run(ctx, false,
                                                                                FloatArgumentType.getFloat(ctx, "strength")))))
                                                        .then(Commands.m_82127_("small")
                                                                .executes(ctx -> run(ctx, true, 1.0f))
                                                                .then(Commands.m_82129_("strength",
                                                                        FloatArgumentType.floatArg(0f, 2f))
                                                                        .executes(ctx -> run(ctx, true,
                                                                                FloatArgumentType.getFloat(ctx, "strength"))))))))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, boolean small, float strength) {
        CommandSourceStack src = ctx.getSource();
        // A null result means no player sent the command. In that case a message is sent and 0 is
        // returned without playing anything.
        ServerPlayer sender = src.m_230896_();
        if (sender == null) {
            src.m_81352_(Component.m_237113_("プレイヤーとして実行してください(自分の 4 ブロック前で鳴らす)"));
            return 0;
        }
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "sound");
        int mode = IntegerArgumentType.getInteger(ctx, "mode");

        Vec3 look = sender.m_20154_();
        // The offset is four times the m_20154_ vector, added to m_146892_. With a look vector of
        // (0, 0, 1), the sound lands 4 blocks along +z.
        Vec3 origin = sender.m_146892_().m_82520_(look.f_82479_ * 4, look.f_82480_ * 4, look.f_82481_ * 4);
        // DRY plays at pitch 1, while modes 1-3 use 0.92, the same factor as G1Voice.PITCH.
        float pitch = (mode == CrushedVoice.DRY) ? 1.0f : 0.92f;

        // Volume 1 makes the range 16 in this overload, and no single player is targeted.
        CrushedVoice.play(sender.m_284548_(), null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                id, SoundSource.HOSTILE, 1.0f, pitch, mode, small, strength);

        // Indexed by mode. The 0-3 bound on the argument keeps names[mode] in range.
        String[] names = {"加工なし", "かすれ", "つぶれ", "つぶれ + 途切れ"};
        // The feedback is built lazily from a supplier and reports the sound id, mode number and
        // name, band and strength.
        src.m_288197_(() -> Component.m_237113_(
                "声: " + id + "・版 " + mode + "(" + names[mode] + ")・" + (small ? "小型の帯" : "中型の帯")
                        + "・強さ " + strength), false);
        return 1;
    }
}
