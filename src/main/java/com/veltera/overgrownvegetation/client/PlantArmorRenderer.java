package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.item.PlantArmorItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * 着ている植物甲のレンダラー。成長ステージごとの {@link PlantArmorModel} に切り替えて描く。
 */
public class PlantArmorRenderer extends GeoArmorRenderer<PlantArmorItem> {
    public PlantArmorRenderer() {
        super(new PlantArmorModel());
    }

    @Override
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        // The model is shared by every wearer, so the stage is set from this stack before each
        // render picks the assets.
        ((PlantArmorModel) getGeoModel()).setStage(PlantArmor.stageOf(stack).number);
        super.prepForRender(entity, stack, slot, baseModel);
    }
}
