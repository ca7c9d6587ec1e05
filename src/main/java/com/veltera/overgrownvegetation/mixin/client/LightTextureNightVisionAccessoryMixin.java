package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veltera.overgrownvegetation.client.ArmorAccessoryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A worn night-vision accessory lights the light map as the night-vision effect does, at the
 * accessory's strength. With require = 0, a target that is not found is skipped.
 */
@Mixin(LightTexture.class)
public abstract class LightTextureNightVisionAccessoryMixin {

    /** With the accessory worn the light map takes its night-vision branch, effect or not. */
    @ModifyExpressionValue(method = "updateLightTexture", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
            ordinal = 0), require = 0)
    private boolean overgrown_vegetation$accessoryNightVision(boolean hasEffect) {
        return hasEffect || ArmorAccessoryClient.nightVisionScale(Minecraft.getInstance().player) > 0f;
    }

    /** The night-vision factor: the stronger of the effect's and the accessory's, the accessory's alone without the effect. */
    @WrapOperation(method = "updateLightTexture", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;getNightVisionScale(Lnet/minecraft/world/entity/LivingEntity;F)F"),
            require = 0)
    private float overgrown_vegetation$accessoryNightVisionScale(LivingEntity entity, float partialTick, Operation<Float> original) {
        float worn = ArmorAccessoryClient.nightVisionScale(entity);
        return entity.m_21023_(MobEffects.f_19611_) ? Math.max(original.call(entity, partialTick), worn) : worn;
    }
}
