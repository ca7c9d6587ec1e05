/*
 * Icon renderer for plant armor. Before each render, it tells the shared model which stage the
 * stack is at, so the stage's assets are used. At stage 2 or higher, it shows all six armor bones;
 * below that, it uses the parent's choice.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.item.PlantArmorItem;

import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class PlantArmorItemRenderer extends GeoArmorIconRenderer<PlantArmorItem> {
    public PlantArmorItemRenderer() {
        super(new PlantArmorModel());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext transform, PoseStack poseStack,
                             MultiBufferSource bufferSource, int light, int overlay) {
        ((PlantArmorModel) getGeoModel()).setStage(PlantArmor.stageOf(stack).number);
        // The model instance is shared by every stack this renderer draws, so the stage must be
        // set before super renders.
        super.renderByItem(stack, transform, poseStack, bufferSource, light, overlay);
    }

    @Override
    protected Set<String> shownBones(ArmorItem.Type type, ItemStack stack) {
        /*
         * stage2以上は6パーツすべて描く。
         */
        if (PlantArmor.stageOf(stack).number >= 2) {
            // Set.of returns an immutable set naming the six armor bones.
            return Set.of("armorHead", "armorBody", "armorRightArm", "armorLeftArm", "armorRightLeg", "armorLeftLeg");
        }
        return super.shownBones(type, stack);
    }
}
