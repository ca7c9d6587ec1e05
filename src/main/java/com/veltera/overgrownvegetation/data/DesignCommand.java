/*
 * Adds the `/ov design reload` command for sources with permission level 2. It calls
 * DesignData.reload, then, when the source has a server, passes that server to
 * ResearchLogic.syncAll and SiegeData.onDesignReload before reporting success.
 */
package com.veltera.overgrownvegetation.data;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.research.ResearchLogic;
import com.veltera.overgrownvegetation.siege.SiegeData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/** `/ov design` のサブコマンドを登録する(権限レベル2=管理コマンド以上)。現状は再読み込みのみ。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DesignCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("ov")
                        .then(Commands.literal("design")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.literal("reload").executes(DesignCommand::reload))));
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        DesignData.reload();
        // The two follow-up calls need the server, so they are skipped when the source has none,
        // while the reload itself and the success message still happen.
        if (ctx.getSource().getServer() != null) {
            ResearchLogic.syncAll(ctx.getSource().getServer());
            SiegeData.onDesignReload(ctx.getSource().getServer());
        }
        // Passing true also sends this feedback to other operators and the server log.
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.overgrown_vegetation.design.reloaded"), true);
        // 1 is the Brigadier success count for a single reload.
        return 1;
    }

    private DesignCommand() {
    }
}
