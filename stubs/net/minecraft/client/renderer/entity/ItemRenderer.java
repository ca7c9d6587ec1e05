// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ItemRenderer (plain host stand-in, not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws item stacks; drawing does nothing here. */
public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** The model an item stack is drawn with: the item's model, or the missing model. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return modelManager.m_119409_();
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) { }
}
