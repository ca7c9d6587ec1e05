/*
 * Wraps the per-entity EntityRenderer.render call inside EntityRenderDispatcher.render so that
 * InfectRender can swap the buffer source and clean up afterwards. Control goes begin, then the
 * vanilla render with the returned buffer, then end. The CrowdRenderDev flags are checked first,
 * and for GeckoLib entities whose model is a LodGeoModel they bypass that path. require = 0 lets
 * the game start even if the wrapped call is not found.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.client.LodGeoModel;
import com.veltera.overgrownvegetation.client.crowd.CrowdRenderDev;
import com.veltera.overgrownvegetation.client.infect.InfectRender;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 受染渲染注入点：逐实体渲染时把 buffer 换成 {@link InfectRender#begin} 返回的包装，
 * 结束（含异常）时调用 {@link InfectRender#end}。
 *
 * <p>{@link CrowdRenderDev#skipDraw} 或 {@link CrowdRenderDev#sink} 开启时，使用 {@link LodGeoModel}
 * 的 GeckoLib 实体不走受染路径：skipDraw 时直接跳过，否则画进 {@link CrowdRenderDev#SINK}。
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherInfectMixin {

    @WrapOperation(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"), require = 0)
    private void overgrown_vegetation$infectScope(EntityRenderer<?> renderer, Entity entity, float yaw, float partialTick,
                                                  PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                                  Operation<Void> original,
                                                  @Local(argsOnly = true, ordinal = 0) double cameraX,
                                                  @Local(argsOnly = true, ordinal = 1) double cameraY,
                                                  @Local(argsOnly = true, ordinal = 2) double cameraZ) {
        // 合批开发旗标下，LOD GeckoLib 实体不走受染路径：skipDraw 直接跳过，否则画进 SINK
        if (CrowdRenderDev.skipDraw || CrowdRenderDev.sink) {
            // Only GeoEntityRenderer instances whose getGeoModel() is a LodGeoModel are diverted;
            // every other renderer goes on to the infect path even while a flag is on.
            if (renderer instanceof GeoEntityRenderer<?> geoRenderer
                    && geoRenderer.getGeoModel() instanceof LodGeoModel) {
                // skipDraw wins over sink: with both true nothing is drawn, and with only sink
                // true the vanilla render writes into CrowdRenderDev.SINK instead of the
                // dispatcher's buffer. Either way begin and end are never called for this entity.
                if (!CrowdRenderDev.skipDraw) original.call(renderer, entity, yaw, partialTick, poseStack, CrowdRenderDev.SINK, packedLight);
                return;
            }
        }
        // 受染包装 buffer；结束时（含异常）收尾
        MultiBufferSource out = InfectRender.begin(entity, cameraX, cameraY, cameraZ, partialTick, poseStack, buffer);
        // end sits in finally so that whatever begin set up is closed even when the renderer
        // throws. The cameraX/Y/Z ordinals pick the first three double arguments of the outer
        // render method.
        try {
            original.call(renderer, entity, yaw, partialTick, poseStack, out, packedLight);
        } finally {
            InfectRender.end(entity, poseStack, packedLight);
        }
    }
}
