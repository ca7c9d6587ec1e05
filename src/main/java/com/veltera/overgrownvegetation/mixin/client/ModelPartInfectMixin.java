package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.infect.InfectRender;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Around each model part's render: {@link InfectRender} gets the part's pose, softens its tint and
 * hears when the part is done.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartInfectMixin {

    /**
     * The pose handed on is the one the part draws its own cubes at; its children pose themselves
     * afterwards, each through this same wrapper.
     */
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V")
    private void overgrown_vegetation$infectPart(PoseStack poses, VertexConsumer buffer, int light, int overlay,
                                                 float red, float green, float blue, float alpha, Operation<Void> original) {
        ModelPart self = (ModelPart) (Object) this;
        if (self.f_104207_) {
            poses.m_85836_();
            self.m_104299_(poses);
            InfectRender.onPartPose(self, poses);
            poses.m_85849_();
        }
        int argb = (int) (alpha * 255F) << 24 | (int) (red * 255F) << 16 | (int) (green * 255F) << 8 | (int) (blue * 255F);
        int tint = InfectRender.softenTint(argb);
        try {
            if (tint == argb) {
                original.call(poses, buffer, light, overlay, red, green, blue, alpha);
            } else {
                original.call(poses, buffer, light, overlay, (tint >> 16 & 255) / 255F, (tint >> 8 & 255) / 255F,
                        (tint & 255) / 255F, alpha);
            }
        } finally {
            InfectRender.onPartDone();
        }
    }
}
