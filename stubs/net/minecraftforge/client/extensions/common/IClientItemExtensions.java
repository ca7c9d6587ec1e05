// Stand-in for Forge 1.20.1's net.minecraftforge.client.extensions.common.IClientItemExtensions (plain host stand-in, not the real class).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side extras of an item: its custom item renderer and armor model. */
public interface IClientItemExtensions {
    /** The renderer for the item; null means the game's own item rendering. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The model drawn for the item worn as armor; by default the model the game would use. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
            HumanoidModel<?> original) {
        return original;
    }
}
