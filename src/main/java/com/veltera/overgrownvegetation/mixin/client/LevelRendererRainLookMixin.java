/*
 * Restyles rain inside LevelRenderer.renderSnowAndRain through four hooks that all defer to
 * RainLook. At method start, prepare gets the partial tick and camera x and z. Inside the method,
 * each setShader call may get the rainWhite shader, each setShaderTexture call reports its texture
 * first, and each vertex call has its x and z shifted. The three wraps have require = 0, so a
 * missing call site leaves that part vanilla.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.atmosphere.RainLook;
import com.veltera.overgrownvegetation.client.shader.ModShaders;

import java.util.function.Supplier;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 雨的外观：在 renderSnowAndRain 里按 {@link RainLook} 换 shader、记录贴图、平移顶点。
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererRainLookMixin {

    /** 每次渲染雨雪前交给 RainLook 准备状态。 */
    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void overgrown_vegetation$rainPrepare(LightTexture lightTexture,
                                                  float partialTicks, double cameraX, double cameraY, double cameraZ,
                                                  CallbackInfo ci) {
        // This runs at HEAD, before any of the wrapped calls in the same invocation, so whatever
        // prepare stores is in place before active(), shiftX and shiftZ are consulted.
        RainLook.prepare(partialTicks, cameraX, cameraZ);
    }

    /** RainLook 启用且 rainWhite shader 可用时替换雨的 shader。 */
    @WrapOperation(method = "renderSnowAndRain",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShader(Ljava/util/function/Supplier;)V"),
        require = 0)
    private void overgrown_vegetation$rainShader(Supplier<ShaderInstance> supplier, Operation<Void> original) {
        // rw is fetched before the check and captured by the lambda. When RainLook is inactive or
        // rainWhite() is null, the original supplier passes through untouched. The swap applies to
        // every setShader call in renderSnowAndRain.
        ShaderInstance rw = ModShaders.rainWhite();
        if (RainLook.active() && rw != null) original.call((Supplier<ShaderInstance>) () -> rw);
        else original.call(supplier);
    }

    /** 记录当前绑定的雨雪贴图。 */
    @WrapOperation(method = "renderSnowAndRain",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V"),
        require = 0)
    private void overgrown_vegetation$rainTexture(int unit, ResourceLocation location, Operation<Void> original) {
        // noteTexture sees each location before the original bind runs with the same unit and
        // location.
        RainLook.noteTexture(location);
        original.call(unit, location);
    }

    /** 每个顶点的 x/z 按 RainLook 平移，y 不变。 */
    @WrapOperation(method = "renderSnowAndRain",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferBuilder;vertex(DDD)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
        require = 0)
    private VertexConsumer overgrown_vegetation$rainVertex(BufferBuilder buffer, double x, double y, double z,
                                                            Operation<VertexConsumer> original) {
        float fx = (float) x, fy = (float) y, fz = (float) z;
        // Both shifts take the unshifted coordinates narrowed to float, so the z shift never sees
        // the new x. y is passed on as the original double.
        return original.call(buffer, (double) RainLook.shiftX(fx, fy, fz), y, (double) RainLook.shiftZ(fx, fy, fz));
    }
}
