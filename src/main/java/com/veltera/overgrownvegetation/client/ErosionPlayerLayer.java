/*
 * A player render layer that reads the erosion fraction from ClientErosion and maps it through the
 * design ClimaxTable to a progress value. It draws nothing when the fraction or progress is zero
 * or below, or when the player is invisible. Otherwise it draws two passes in order. First, the
 * parent model is redrawn over the skin in a translucent tint. Then a separately baked, inflated
 * moss model, copied from the parent's pose, is drawn with a progress-staged texture. The static
 * tintColor and mossTexture helpers are also called by ErosionFirstPerson, so both views pick the
 * same colour and stage.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Erosion overlay for a player: a translucent tint over the skin, then a moss model in staged textures drawn on top,
 * both scaled by the erosion progress.
 */
public class ErosionPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Outward inflation of the moss model's boxes. */
    public static final float INFLATION = 0.32F;

    /**
     * Three stage textures per arm width, named default_1 to default_3 and slim_1 to slim_3.
     */
    private static final ResourceLocation[] WIDE = textures("default");
    private static final ResourceLocation[] SLIM = textures("slim");
    /**
     * Baked once from the erosion layer matching the arm width, and reposed from the parent model
     * every frame in renderMoss.
     */
    private final PlayerModel<AbstractClientPlayer> mossModel;
    private final boolean slim;

    public ErosionPlayerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                              EntityModelSet modelSet, boolean slim) {
        super(parent);
        this.slim = slim;
        this.mossModel = new PlayerModel<>(
                modelSet.bakeLayer(slim ? OvergrownVegetationModelLayers.EROSION_SLIM : OvergrownVegetationModelLayers.EROSION_DEFAULT),
                slim);
    }

    private static ResourceLocation[] textures(String name) {
        ResourceLocation[] result = new ResourceLocation[3];
        for (int stage = 0; stage < result.length; stage++) {
            result[stage] = OvergrownVegetation.id("textures/entity/erosion/" + name + "_" + (stage + 1) + ".png");
        }
        return result;
    }

    /**
     * The moss texture stage for a progress fraction.
     */
    public static ResourceLocation mossTexture(boolean slim, float progress) {
        ResourceLocation[] set = slim ? SLIM : WIDE;
        // The stage index is floor(progress × 3), clamped to 0..2. For example, 0.2 picks stage 1,
        // 0.5 picks stage 2, and 1.0 gives 3, which is clamped to stage 3's index 2. Values
        // outside 0..1 are clamped the same way.
        return set[Mth.clamp((int) (progress * set.length), 0, set.length - 1)];
    }

    /**
     * The tint colour: alpha = progress × the design's tint maximum.
     */
    public static int tintColor(ClimaxTable climax, float progress) {
        // The design's RGB is forced opaque first, but only its red, green and blue are kept. The
        // alpha is rebuilt from progress. For example, progress 0.5 with a maximum of 0.6 gives
        // 0.3 × 255, which truncates to 76.
        float alpha = progress * (float) climax.tintMaxAlpha();
        int color = 0xFF000000 | climax.tintColor();
        return FastColor.ARGB32.color(
                Mth.clamp((int) (alpha * 255.0F), 0, 255),
                FastColor.ARGB32.red(color),
                FastColor.ARGB32.green(color),
                FastColor.ARGB32.blue(color));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        float fraction = ClientErosion.percentOf(player);
        if (fraction <= 0.0F || player.isInvisible()) {
            return;
        }
        ClimaxTable climax = DesignData.climax();
        float progress = (float) climax.scale(fraction);
        if (progress <= 0.0F) {
            return;
        }
        renderTint(poseStack, buffer, packedLight, player, climax, progress);
        renderMoss(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch, progress);
    }

    private void renderTint(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                            ClimaxTable climax, float progress) {
        int tint = tintColor(climax, progress);
        // An alpha of 2 or less would barely show, so the extra translucent draw of the whole
        // model is skipped.
        if (FastColor.ARGB32.alpha(tint) <= 2) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
        getParentModel().renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, tint);
    }

    private void renderMoss(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                            float headPitch, float progress) {
        // Take over the parent model's properties, then pose the moss model with the same animation inputs.
        getParentModel().copyPropertiesTo(mossModel);
        // The frame's partial tick is passed here so the pose matches the body.
        mossModel.prepareMobModel(player, limbSwing, limbSwingAmount, partialTick);
        // prepareMobModel must run before setupAnim, matching the body's own order, so the moss
        // pose matches the body.
        mossModel.setupAnim(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(mossTexture(slim, progress)));
        // Opaque white leaves the moss texture's colours unchanged.
        mossModel.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
