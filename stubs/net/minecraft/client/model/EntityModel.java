// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.EntityModel (plain host stand-in, not the real class).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

/**
 * A model for an entity. Fields read under both names are declared under both; each
 * Mojang-named method calls its m_-named twin.
 */
public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public float f_102608_;
    public boolean riding;
    public boolean f_102609_;
    public boolean young = true;
    public boolean f_102610_ = true;

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) { }
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
    }

    public abstract void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                                 float red, float green, float blue, float alpha);
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int argb) {
        m_7695_(poseStack, buffer, packedLight, packedOverlay, (argb >> 16 & 255) / 255.0F, (argb >> 8 & 255) / 255.0F,
                (argb & 255) / 255.0F, (argb >>> 24) / 255.0F);
    }

    public void m_102624_(EntityModel<T> other) {
        // Only this model's f_-named fields are read, so a value set only under the plain name
        // here is not carried over, though the target gets both names written.
        other.attackTime = other.f_102608_ = this.f_102608_;
        other.riding = other.f_102609_ = this.f_102609_;
        other.young = other.f_102610_ = this.f_102610_;
    }
    public void copyPropertiesTo(EntityModel<T> other) { m_102624_(other); }
}
