/*
 * Hooks the end of the player renderer's arm drawing in first person. Once vanilla has drawn an
 * arm and its sleeve layer, the same pose stack, buffers, light level, player and model parts are
 * handed to ErosionFirstPerson.render, along with a flag saying which arm this call is for.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.client.ErosionFirstPerson;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the erosion overlay on your own arms in first person — vanilla renders the local player's
 * hands with {@code renderRightHand/LeftHand}, which ends in {@code renderHand}.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererHandMixin {

    /**
     * TAIL makes the overlay call run after vanilla has finished the arm, so it is drawn later in
     * the same pass.
     */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void overgrown_vegetation$erosionHand(PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, AbstractClientPlayer player, ModelPart arm, ModelPart armwear,
            CallbackInfo ci) {
        PlayerModel<AbstractClientPlayer> model =
                ((PlayerRenderer) (Object) this).getModel();
        // The flag is a reference comparison with the renderer model's right-arm part, so it is
        // true only when vanilla passed that exact part and false for the left arm.
        ErosionFirstPerson.render(poseStack, buffers, packedLight, player, arm, armwear,
                arm == model.rightArm);
    }
}
