// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.layers.RenderLayer (plain host stand-in, not the real class).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A layer drawn over an entity's model. The Mojang-named render calls the m_-named one. */
public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> renderer;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.renderer = renderer;
    }

    public M m_117386_() { return renderer.m_7200_(); }
    public M getParentModel() { return m_117386_(); }

    protected ResourceLocation m_117347_(T entity) { return renderer.m_5478_(entity); }
    protected ResourceLocation getTextureLocation(T entity) { return m_117347_(entity); }

    /**
     * Empty here, so a layer that does not override it draws nothing; Minecraft declares it
     * abstract, so every layer must supply it.
     */
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) { }

    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    /** Draws a copy of the parent model with another texture; drawing does nothing here. */
    protected static <T extends net.minecraft.world.entity.LivingEntity> void coloredCutoutModelCopyLayerRender(
            EntityModel<T> parentModel, EntityModel<T> model, ResourceLocation texture, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, float partialTick, float red, float green, float blue) { }
}
