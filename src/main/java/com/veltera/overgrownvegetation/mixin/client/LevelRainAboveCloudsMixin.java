/*
 * Changes how much rain the client renders while leaving the weather state alone. getRainLevel is
 * scaled and then faded by high-sky clarity, but only for a ClientLevel on the render thread with
 * effects on. isRaining and isThundering on a ClientLevel are evaluated inside
 * CloudSky.withRawWeather. getRainLevel returns the vanilla value whenever
 * CloudSky.readingRawWeather() reports true.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.RainFeel;
import com.veltera.overgrownvegetation.client.sky.HighSky;
import com.veltera.overgrownvegetation.sky.CloudSky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 客户端渲染线程上改写雨量：乘上 {@link RainFeel#rainScale()}，再按 {@link HighSky#clarity()} 压低
 * （云上不下雨）。isRaining/isThundering 在客户端改为经 {@link CloudSky#withRawWeather} 读真实天气。
 */
@Mixin(Level.class)
public abstract class LevelRainAboveCloudsMixin {

    @ModifyReturnValue(method = "getRainLevel", at = @At("RETURN"))
    private float overgrown_vegetation$noRainAboveClouds(float rain) {
        // Zero or negative rain, and any level that is not a ClientLevel, are returned unchanged,
        // so the scaling can never turn no rain into rain.
        if (rain <= 0.0F || !((Object) this instanceof ClientLevel)) return rain;   // 服务端不碰
        // 只在渲染线程上改
        if (!RenderSystem.isOnRenderThread()) return rain;
        // 读取原始天气期间放行
        if (CloudSky.readingRawWeather()) return rain;
        if (!VisualQuality.effects()) return rain;   // 关闭特效时用真实雨量
        // 雨量乘上 RainFeel 系数，高空晴朗度明显时再按它压低
        float scaled = rain * RainFeel.rainScale();
        float clarity = HighSky.clarity();
        // Clarity at or below 0.001 counts as none. Example: rain 0.8 with rainScale 1.25 gives
        // 1.0, and clarity 0.4 then yields 1.0 × 0.6 = 0.6.
        return clarity > 0.001F ? scaled * (1.0F - clarity) : scaled;
    }

    /** 客户端的 isRaining 在原始天气下求值。 */
    @WrapMethod(method = "isRaining", require = 0)
    private boolean overgrown_vegetation$rainingByRealWeather(Operation<Boolean> original) {
        if (!((Object) this instanceof ClientLevel)) return original.call();
        return CloudSky.withRawWeather(original::call);
    }

    /** 客户端的 isThundering 在原始天气下求值。 */
    @WrapMethod(method = "isThundering", require = 0)
    private boolean overgrown_vegetation$thunderingByRealWeather(Operation<Boolean> original) {
        if (!((Object) this instanceof ClientLevel)) return original.call();
        return CloudSky.withRawWeather(original::call);
    }
}
