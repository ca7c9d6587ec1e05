/*
 * Adds dynamic light to every entity by post-processing the packed light that the EntityRenderer
 * base returns from getPackedLightCoords. The entity and the partial tick come from that method's
 * own arguments.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.veltera.overgrownvegetation.client.light.DynamicLights;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 动态光对所有实体生效：在渲染基类的 {@code getPackedLightCoords} 返回值上并入
 * {@link DynamicLights#brighten}。
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererDynamicLightMixin {

    @ModifyReturnValue(method = "getPackedLightCoords", at = @At("RETURN"))
    private int overgrown_vegetation$dynamicLight(int packed, @Local(argsOnly = true) Entity entity,
                                                  @Local(argsOnly = true) float partialTicks) {
        // When DynamicLights.any() is false the vanilla value is returned, and neither
        // entity.m_7371_ nor brighten is called.
        if (!DynamicLights.any()) return packed;
        return DynamicLights.brighten(packed, entity.m_7371_(partialTicks));
    }
}
