/*
 * Builds the `/ov difficulty` command tree from DifficultySetting.values(). Each setting gets a
 * literal that shows it, a reset literal and a typed value argument that sets it, and a top-level
 * reset clears every override. Each change goes through WorldDifficultyData.get(server) and is
 * followed by WorldDifficultySync.refresh(server). Chat lines are assembled by line, name and
 * advancementsNeeded. Changing or resetting QUAKE_DAY adds a grey note when the overworld phase is
 * already 1 or higher.
 */
package com.veltera.overgrownvegetation.difficulty;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * 難易度オーバーライドのコマンド: `/ov difficulty` で設定一覧をチャットに表示し、
 * `/ov difficulty <項目>` で値の確認、引数付きで変更、`reset` で既定値に戻す。
 *
 * 変更済みの項目は既定値も併記し、自力で元に戻せるようにする。地震の日を変えたとき、
 * すでにフェーズが進んだワールドではその旨を警告しておく。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldDifficultyCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 is checked once on this node, so it guards the listing, the reset-all
        // literal and every per-setting branch added below it.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("difficulty")
                .requires(src -> src.hasPermission(2))
                .executes(WorldDifficultyCommand::showAll)
                .then(Commands.literal("reset").executes(WorldDifficultyCommand::resetAll));

        // There is one branch per enum constant, so a new setting gets show, reset and set
        // commands with no further code, and each lambda captures its own setting.
        for (DifficultySetting setting : DifficultySetting.values()) {
            root.then(Commands.literal(setting.id())
                    .executes(ctx -> show(ctx, setting))
                    .then(Commands.literal("reset").executes(ctx -> reset(ctx, setting)))
                    .then(valueArgument(setting).executes(ctx -> set(ctx, setting, readValue(ctx, setting)))));
        }

        // このModのコマンドの親 `/ov` の下に登録する。
        event.getDispatcher().register(Commands.literal("ov").then(root));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> valueArgument(
            DifficultySetting setting) {
        // COUNT settings take an integer argument with min and max cast to int, and every other
        // kind takes a double. Brigadier rejects a value outside this range before set is reached.
        return setting.kind() == DifficultySetting.Kind.COUNT
                ? Commands.argument("value", IntegerArgumentType.integer((int) setting.min(), (int) setting.max()))
                : Commands.argument("value", DoubleArgumentType.doubleArg(setting.min(), setting.max()));
    }

    private static double readValue(CommandContext<CommandSourceStack> ctx, DifficultySetting setting) {
        // Widens a COUNT integer to double so set has one signature for both kinds. The getter
        // used here must match the argument type chosen in valueArgument, or reading "value"
        // fails.
        return setting.kind() == DifficultySetting.Kind.COUNT
                ? (double) IntegerArgumentType.getInteger(ctx, "value")
                : DoubleArgumentType.getDouble(ctx, "value");
    }

    private static int showAll(CommandContext<CommandSourceStack> ctx) {
        WorldDifficultyData data = WorldDifficultyData.get(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.overgrown_vegetation.difficulty.header")
                        .withStyle(ChatFormatting.GREEN),
                false);
        for (DifficultySetting setting : DifficultySetting.values()) {
            ctx.getSource().sendSuccess(() -> line(data, setting), false);
        }
        // The result is the number of settings listed, not 1.
        return DifficultySetting.values().length;
    }

    private static int show(CommandContext<CommandSourceStack> ctx, DifficultySetting setting) {
        WorldDifficultyData data = WorldDifficultyData.get(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> line(data, setting), false);
        // The description gets the current design's start-advancement count as its format
        // argument, so the text follows whatever design is loaded.
        ctx.getSource().sendSuccess(
                () -> Component.translatable(setting.descriptionKey(), advancementsNeeded())
                        .withStyle(ChatFormatting.GRAY),
                false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, DifficultySetting setting, double value) {
        MinecraftServer server = ctx.getSource().getServer();
        WorldDifficultyData.get(server).set(setting, value);
        WorldDifficultySync.refresh(server);
        // The message shows setting.clamp(value) rather than the raw argument.
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.overgrown_vegetation.difficulty.set",
                        name(setting), setting.format(setting.clamp(value))),
                true);
        // This runs after the success message, so the quake note, if any, appears below it.
        warnIfQuakeAlreadyPassed(ctx.getSource(), setting);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx, DifficultySetting setting) {
        MinecraftServer server = ctx.getSource().getServer();
        WorldDifficultyData.get(server).reset(setting);
        WorldDifficultySync.refresh(server);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.overgrown_vegetation.difficulty.reset",
                        name(setting), setting.format(setting.defaultValue())),
                true);
        warnIfQuakeAlreadyPassed(ctx.getSource(), setting);
        return 1;
    }

    private static int resetAll(CommandContext<CommandSourceStack> ctx) {
        // Passes an empty map to replaceAll. Unlike a single-setting reset, this sends no quake
        // note.
        WorldDifficultyData.get(ctx.getSource().getServer()).replaceAll(Map.of());
        WorldDifficultySync.refresh(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.overgrown_vegetation.difficulty.reset_all"), true);
        return 1;
    }

    /** 1行の表示: 項目名 現在値 [元の値/デフォルトの区別]。変更済みは値と既定値の両方を出して戻せるようにする。 */
    static MutableComponent line(WorldDifficultyData data, DifficultySetting setting) {
        boolean own = data.isOverridden(setting);
        // For example, an overridden setting prints its current value in yellow with the default
        // inside the world source text, while a setting left alone prints in white with the
        // default source label.
        Component source = own
                ? Component.translatable("commands.overgrown_vegetation.difficulty.source.world",
                        setting.format(setting.defaultValue()))
                : Component.translatable("commands.overgrown_vegetation.difficulty.source.default");
        return Component.translatable("commands.overgrown_vegetation.difficulty.line",
                        name(setting), setting.format(data.value(setting)), source)
                .withStyle(own ? ChatFormatting.YELLOW : ChatFormatting.WHITE);
    }

    static Component name(DifficultySetting setting) {
        return Component.translatable(setting.translationKey());
    }

    /**
     * Returned as Object because it is only used as a translation argument.
     */
    static Object advancementsNeeded() {
        // 説明文の具体値を現在の設計から出す。
        return DesignData.phases().startAdvancements();
    }

    /** 地震の日を変えても、すでにフェーズ1以上に進んだワールドでは過ぎている旨を足す。 */
    private static void warnIfQuakeAlreadyPassed(CommandSourceStack source, DifficultySetting setting) {
        // The phase is read from the overworld's PhaseData, and any phase of 1 or more triggers
        // the note, which is sent with false so it is not broadcast.
        if (setting == DifficultySetting.QUAKE_DAY
                && PhaseData.get(source.getServer().overworld()).getPhase() >= 1) {
            source.sendSuccess(
                    () -> Component.translatable("commands.overgrown_vegetation.difficulty.quake_passed")
                            .withStyle(ChatFormatting.GRAY),
                    false);
        }
    }

    private WorldDifficultyCommand() {
    }
}
