/*
 * Before each player render, hides the outer skin layers that powered armor covers: the hat for a
 * head piece, the jacket and sleeves for a chest piece, and the pants for a leg piece. The checks
 * are independent for each slot, so any mix of pieces hides the matching layers. This handler only
 * ever sets visibility to false.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.PoweredArmorItem;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderPlayerEvent;

/**
 * バニラのプレイヤー皮（ポリゴン）レイヤーを隠す。
 * プレイヤーモデルの皮の立体はどんな鎧の上からでも描かれるので、パワードスーツでは
 * 外に飛び出す部分を全て隠して機械の装甲だけを見せる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PoweredArmorSkinLayers {
    private PoweredArmorSkinLayers() {
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        PlayerModel<?> model = event.getRenderer().getModel();
        if (worn(player, EquipmentSlot.HEAD)) {
            model.hat.visible = false;
        }
        if (worn(player, EquipmentSlot.CHEST)) {
            model.jacket.visible = false;
            model.leftSleeve.visible = false;
            model.rightSleeve.visible = false;
        }
        if (worn(player, EquipmentSlot.LEGS)) {
            model.leftPants.visible = false;
            model.rightPants.visible = false;
        }
    }

    private static boolean worn(Player player, EquipmentSlot slot) {
        // Checks the item type alone, so any stack of a PoweredArmorItem counts.
        return player.getItemBySlot(slot).getItem() instanceof PoweredArmorItem;
    }
}
