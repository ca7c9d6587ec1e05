/*
 * Renders corpse block items with GeckoLib and centres each species' model on its pose centre
 * before drawing.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.corpse.CorpsePoses;
import com.veltera.overgrownvegetation.corpse.CorpseSpecies;
import com.veltera.overgrownvegetation.item.GeoCorpseBlockItem;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class CorruptedCorpseItemRenderer extends GeoItemRenderer<GeoCorpseBlockItem> {

    public CorruptedCorpseItemRenderer() {
        super(new CorruptedCorpseItemModel());
        // Uses GeckoLib's alternate lighting when the item is drawn in inventory slots.
        this.useAlternateGuiLighting();
    }

    @Override
    public void preRender(PoseStack poseStack, GeoCorpseBlockItem animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        // Re-render passes return here, so the offset is applied only on the main pass.
        if (isReRender) {
            return;
        }
        // Shift the geo origin onto the species' pose center (in pixels).
        String species = CorpseSpecies.speciesOf(animatable.getBlock());
        // Blocks with no species, or species without a pose, are drawn unshifted.
        CorpsePoses.Pose pose = species == null ? null : CorpsePoses.get(species);
        if (pose != null) {
            // Pixels become blocks by dividing by 16, and the second centre value moves along
            // negative Z; a centre of {8, 4} translates by (0.5, 0, -0.25).
            poseStack.translate(pose.center()[0] / 16.0f, 0.0f, -pose.center()[1] / 16.0f);
        }
    }

}
