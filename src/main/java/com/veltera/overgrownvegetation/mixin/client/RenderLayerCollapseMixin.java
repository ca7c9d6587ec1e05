/*
 * Makes the coloured copy model used by RenderLayer.coloredCutoutModelCopyLayerRender follow a
 * corpse's collapse. Right after setupAnim poses colorModel, parts are moved according to
 * ClientCorpseCollapse's record and CollapsePoser.progress. When the method returns, the saved
 * poses are put back. Both injections share one static map, so they rely on running in that order
 * on one thread without nesting.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.client.corpse.ClientCorpseCollapse;
import com.veltera.overgrownvegetation.client.corpse.CollapsePoser;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 尸体坍塌同步到 coloredCutoutModelCopyLayerRender 的 copy 模型：setupAnim 之后按
 * {@link ClientCorpseCollapse} 的坍塌状态摆部件，方法返回时还原。
 */
@Mixin(RenderLayer.class)
public abstract class RenderLayerCollapseMixin {

    /**
     * Non-null only between the two injections of one call. It holds the poses applyParts
     * returned, which are restored at RETURN.
     */
    @Unique private static Map<ModelPart, PartPose> overgrown_vegetation$saved;

    /**
     * Shift AFTER matters here: if this ran before setupAnim, the normal animation would overwrite
     * the collapse poses.
     */
    @Inject(method = "coloredCutoutModelCopyLayerRender", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V",
            shift = At.Shift.AFTER))
    private static <T extends LivingEntity> void overgrown_vegetation$collapseLayer(
            EntityModel<T> defaultModel, EntityModel<T> colorModel, ResourceLocation texture, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, float partialTick, float red, float green, float blue,
            CallbackInfo ci) {
        ClientCorpseCollapse.Collapse c = ClientCorpseCollapse.get(entity);
        // Entities without a collapse record render normally and leave the map null, so the RETURN
        // hook does nothing.
        if (c == null) return;
        overgrown_vegetation$saved = CollapsePoser.applyParts(colorModel, c, CollapsePoser.progress(entity, partialTick));
    }

    @Inject(method = "coloredCutoutModelCopyLayerRender", at = @At("RETURN"))
    private static <T extends LivingEntity> void overgrown_vegetation$restoreLayer(
            EntityModel<T> defaultModel, EntityModel<T> colorModel, ResourceLocation texture, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, float partialTick, float red, float green, float blue,
            CallbackInfo ci) {
        // Clearing the map after restore stops a later entity without a collapse from restoring
        // stale poses onto the shared model.
        if (overgrown_vegetation$saved != null) {
            CollapsePoser.restore(overgrown_vegetation$saved);
            overgrown_vegetation$saved = null;
        }
    }
}
