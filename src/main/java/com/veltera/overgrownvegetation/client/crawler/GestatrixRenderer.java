/*
 * Gestatrix renderer that adds two glow layers, one fed by eyeGlow and one by sacGlow. Before each
 * render it shows or hides bones by the entity's state: only as many sac bones as the entity has
 * sacs, and the sprout and hatch bones only while it is rooted.
 */
package com.veltera.overgrownvegetation.client.crawler;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.MaskGlowLayer;
import com.veltera.overgrownvegetation.entity.GestatrixEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class GestatrixRenderer extends SmallCrawlerRenderer<GestatrixEntity> {
    private static final String[] SACS = {"sac_0", "sac_1", "sac_2", "sac_3"};

    public GestatrixRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GestatrixModel(), 1f, 1.4f);
        addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("gestatrix_glowmask"), GestatrixEntity::eyeGlow));
        addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("gestatrix_glow_sac"), GestatrixEntity::sacGlow));
    }

    @Override
    public void preRender(PoseStack poseStack, GestatrixEntity animatable, BakedGeoModel model,
                          @javax.annotation.Nullable MultiBufferSource bufferSource,
                          @javax.annotation.Nullable VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        int sacs = animatable.sacs();
        // 残りの袋の数だけ見せる。減ったぶんは sac_0 側から隠す
        for (int i = 0; i < SACS.length; i++) {
            // Example: with 2 sacs, 4 - 2 = 2, so sac_0 and sac_1 are hidden and sac_2 and sac_3
            // show; 0 sacs hides all four, and 4 or more hides none.
            boolean hidden = i < SACS.length - sacs;
            // Bones missing from the geo are skipped by ifPresent instead of failing.
            model.getBone(SACS[i]).ifPresent(b -> b.setHidden(hidden));
        }
        // 芽は根付いているときだけ出す
        boolean rooted = animatable.rooted();
        for (int i = 1; i <= 5; i++) {
            model.getBone("sprout_" + i).ifPresent(b -> b.setHidden(!rooted));
        }
        // hatch も根付いているときだけ出す
        for (int i = 1; i <= 2; i++) {
            model.getBone("hatch_" + i).ifPresent(b -> b.setHidden(!rooted));
        }
        // Every flag is rewritten, hidden or shown, on each call before super.preRender, so no
        // visibility left by an earlier render carries over.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
