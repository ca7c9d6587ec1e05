package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.FastColor;

/**
 * First-person erosion overlay: tints the rendered arm and sleeve, then draws the moss arm over it in the real
 * arm's pose.
 */
public final class ErosionFirstPerson {
    /**
     * The moss models are rebuilt only when the client's entity model set instance changes.
     * Otherwise the baked models are reused across frames.
     */
    private static EntityModelSet cachedModels;
    private static PlayerModel<AbstractClientPlayer> wideModel;
    private static PlayerModel<AbstractClientPlayer> slimModel;

    /**
     * Renders the erosion tint and moss limb over an already-rendered hand arm. No-op outside erosion or for
     * invisible players.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                              AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, boolean rightArm) {
        float fraction = ClientErosion.percentOf(player);
        // Zero erosion or an invisible player draws nothing, matching the third-person layer.
        if (fraction <= 0.0F || player.isInvisible()) {
            return;
        }
        ClimaxTable climax = DesignData.climax();
        // The raw fraction is remapped by the design table. A non-positive result also draws
        // nothing.
        float progress = (float) climax.scale(fraction);
        if (progress <= 0.0F) {
            return;
        }
        int tint = ErosionPlayerLayer.tintColor(climax, progress);
        // A tint with alpha of 2/255 or less is skipped as effectively invisible, using the same
        // threshold as ErosionPlayerLayer.renderTint.
        if (FastColor.ARGB32.alpha(tint) > 2) {
            // Re-render the arm and sleeve with the skin texture, tinted.
            VertexConsumer skinBuffer = buffer.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
            arm.render(poseStack, skinBuffer, packedLight, OverlayTexture.NO_OVERLAY, tint);
            sleeve.render(poseStack, skinBuffer, packedLight, OverlayTexture.NO_OVERLAY, tint);
        }

        // The skin's slim flag selects both the moss model and its texture set.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        PlayerModel<AbstractClientPlayer> model = model(slim);
        // This is null only while no entity model set has been available to bake from.
        if (model == null) {
            return;
        }
        ModelPart target = rightArm ? model.rightArm : model.leftArm;
        // Copy the real arm's pose onto the moss arm, then render it with the moss texture.
        target.copyFrom(arm);
        VertexConsumer mossBuffer = buffer.getBuffer(RenderType.entityCutoutNoCull(ErosionPlayerLayer.mossTexture(slim, progress)));
        target.render(poseStack, mossBuffer, packedLight, OverlayTexture.NO_OVERLAY);
    }

    private static PlayerModel<AbstractClientPlayer> model(boolean slim) {
        EntityModelSet models = Minecraft.getInstance().getEntityModels();
        if (models != cachedModels) {
            cachedModels = models;
            wideModel = new PlayerModel<>(models.bakeLayer(OvergrownVegetationModelLayers.EROSION_DEFAULT), false);
            slimModel = new PlayerModel<>(models.bakeLayer(OvergrownVegetationModelLayers.EROSION_SLIM), true);
        }
        return slim ? slimModel : wideModel;
    }

    private ErosionFirstPerson() {
    }
}
