/*
 * Registers the `/ov quake` command tree when Forge fires command registration. `start` optionally
 * computes a forced centre from the executor's position and passes it to
 * `EarthquakeEvent.trigger`. `stop` asks the overworld's `EarthquakeData` to halt quakes and
 * reports the count.
 */
package com.veltera.overgrownvegetation.quake;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * 地震の手動操作。どれもオーバーワールドに対して働き、権限レベル 2 が要る。
 *
 * <ul>
 *   <li>{@code /ov quake start}        — {@link EarthquakeEvent#trigger} で地震を起こす</li>
 *   <li>{@code /ov quake start near}   — 実行者から X と Z に 40 ブロックずらした海面の高さに芯を置いて起こす</li>
 *   <li>{@code /ov quake stop}         — すべての地震を止め、止めた数を返す</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EarthquakeCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the `quake` node, so it gates `start`, `near` and `stop`,
        // while the bare `ov` literal has none.
        event.getDispatcher().register(
            Commands.literal("ov")
                .then(Commands.literal("quake")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("start")
                        .executes(ctx -> start(ctx, false))
                        .then(Commands.literal("near")
                            .executes(ctx -> start(ctx, true))))
                    .then(Commands.literal("stop")
                        .executes(EarthquakeCommand::stop))));
    }

    private static int start(CommandContext<CommandSourceStack> ctx, boolean near) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel overworld = source.getServer().overworld();
        // Null means no forced centre, so `trigger` picks its own.
        BlockPos forced = null;
        // With no entity source, such as the server console, `near` silently falls back to a plain
        // start. Example: an executor at (100, 70, -20) with sea level 63 gives a centre of (140,
        // 63, 20).
        if (near && source.getEntity() != null) {
            BlockPos p = source.getEntity().blockPosition();
            // 実行者から X と Z に 40 ずつずらし、高さは海面に合わせる
            forced = new BlockPos(p.getX() + 40, overworld.getSeaLevel(), p.getZ() + 40);
        }
        boolean ok = EarthquakeEvent.trigger(overworld, forced);
        if (ok) {
            source.sendSuccess(() -> Component.translatable("commands.overgrown_vegetation.quake.started"), true);
            // Brigadier treats this as the command's result count: 1 on success, 0 when the
            // trigger refused.
            return 1;
        }
        source.sendFailure(Component.translatable("commands.overgrown_vegetation.quake.start_failed"));
        return 0;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        ServerLevel overworld = ctx.getSource().getServer().overworld();
        // The count can be 0, which still yields a success message and a result of 0.
        int n = EarthquakeData.get(overworld).stopAll(overworld);
        ctx.getSource().sendSuccess(() ->
            Component.translatable("commands.overgrown_vegetation.quake.stopped", n), true);
        return n;
    }

    private EarthquakeCommand() {}
}
