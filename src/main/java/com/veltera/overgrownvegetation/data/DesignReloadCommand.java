/*
 * Registers a development-only command tree whose reload branch re-reads DesignData and then
 * ItemTable and replies to the sender, with the reply also sent to other operators; in production
 * builds nothing is registered at all.
 */
package com.veltera.overgrownvegetation.data;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DesignReloadCommand {

    private DesignReloadCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        if (FMLEnvironment.production) return; // dev 限定(プロダクションには登録しない)
        // The permission check sits on the design node, so under Brigadier's rules it also governs
        // the reload child beneath it.
        event.getDispatcher().register(Commands.m_82127_("ov")
            .then(Commands.m_82127_("design")
                .requires(src -> src.m_6761_(2)) // OP レベル2+ のみ使えるように
                .then(Commands.m_82127_("reload").executes(ctx -> {
                    // Only these two tables are reloaded here; the reply text tells the user which
                    // other data takes effect later and how.
                    DesignData.reload();
                    ItemTable.reload(); // アイテム台帳も読み直す
                    ctx.getSource().m_288197_(
                            () -> Component.m_237113_("設計データを読み直しました(Mob の属性と当たり判定は再起動、タブの並びはワールドに入り直す、ドロップとレシピは /reload)"), true);
                    // Brigadier reads this integer as the command's result count.
                    return 1;
                }))));
    }
}
