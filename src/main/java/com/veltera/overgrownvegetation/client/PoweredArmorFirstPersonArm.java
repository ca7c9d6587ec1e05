/*
 * Replaces the first-person arm when the player wears a PoweredArmorItem chest piece. It draws the
 * plain skin arm, then the armor on top through a lazily created renderer that is shared across
 * frames. The model's pose flags are reset before drawing. All parts except the chosen arm are
 * hidden for the armor pass, and all are made visible again at the end.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.item.PoweredArmorItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderArmEvent;

/**
 * 電動パワードスーツを着た状態の自分自身の一人称アームを描く。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PoweredArmorFirstPersonArm {
    private static PoweredArmorRenderer renderer;

    private PoweredArmorFirstPersonArm() {
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!(chest.getItem() instanceof PoweredArmorItem)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        // Cancelling happens only after both checks pass, so any other case keeps the vanilla arm.
        event.setCanceled(true);
        PoseStack poseStack = event.getPoseStack();
        int light = event.getPackedLight();

        HumanoidModel<AbstractClientPlayer> model = playerRenderer.getModel();
        ModelPart arm = event.getArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        model.setAllVisible(true);
        model.young = false;
        model.riding = false;
        model.attackTime = 0.0f;
        model.crouching = false;
        model.swimAmount = 0.0f;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        // Resetting child, riding, attack, crouch, swim and arm poses before setupAnim with zero
        // inputs stops the arm from inheriting a third-person pose.
        model.setupAnim(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        arm.xRot = 0.0f;
        arm.render(poseStack, event.getMultiBufferSource().getBuffer(RenderType.entitySolid(player.getSkin().texture())),
                light, OverlayTexture.NO_OVERLAY);

        model.setAllVisible(false);
        // Only the chosen arm stays visible on the model handed to prepForRender.
        arm.visible = true;
        if (renderer == null) {
            // Built on first use and then reused on every later arm render.
            renderer = new PoweredArmorRenderer();
        }
        renderer.prepForRender(player, chest, EquipmentSlot.CHEST, model, event.getMultiBufferSource(),
                minecraft.getTimer().getGameTimeDeltaPartialTick(true), 0.0f, 0.0f, 0.0f, 0.0f);
        renderer.renderToBuffer(poseStack, null, light, OverlayTexture.NO_OVERLAY, -1);
        // Restores visibility so later rendering of the player model sees every part.
        model.setAllVisible(true);
    }
}
