/*
 * Runs every packed light value returned by EntityRenderer.getPackedLightCoords through
 * MobNightDim.dim. This mixin checks no condition of its own, so dim alone decides whether and how
 * much to darken.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.veltera.overgrownvegetation.client.light.MobNightDim;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 实体夜间压暗：在 {@code getPackedLightCoords} 返回值上套 {@link MobNightDim#dim}。
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererNightDimMixin {

    @ModifyReturnValue(method = "getPackedLightCoords", at = @At("RETURN"))
    private int overgrown_vegetation$nightDim(int packed) {
        return MobNightDim.dim(packed);
    }
}
