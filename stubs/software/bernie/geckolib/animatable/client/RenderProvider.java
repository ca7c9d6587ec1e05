// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.client.RenderProvider (plain host stand-in, not the real class).
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** The client renderers of a GeckoLib item, handed over by the item's createRenderer. */
public interface RenderProvider {
    /** The renderer for the item form; null means the game's own item rendering. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The model drawn for the worn piece; by default the model it would replace. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                   EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        return original;
    }
}
