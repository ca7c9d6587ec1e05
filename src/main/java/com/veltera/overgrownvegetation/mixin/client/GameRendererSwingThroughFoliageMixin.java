package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.SwingThroughFoliage;
import com.veltera.overgrownvegetation.client.atmosphere.PassingShadow;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 原版 pick 选定目标之后，交给 {@link SwingThroughFoliage} 重新选取目标（穿叶挥击）。
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererSwingThroughFoliageMixin {

    /**
     * At TAIL the vanilla pick has already chosen its target, so retarget can override it; the
     * same partialTick is passed on.
     */
    @Inject(method = "pick(F)V", at = @At("TAIL"))
    private void overgrownvegetation$swingThroughFoliage(float partialTick, CallbackInfo ci) {
        SwingThroughFoliage.retarget(partialTick);
    }

    /** At the end of the hand render the hand gets the passing shadow's dimming of this frame. */
    @Inject(method = "renderItemInHand", at = @At("TAIL"))
    private void overgrownvegetation$passingShadowHand(CallbackInfo ci) {
        PassingShadow.renderHandDim();
    }
}
