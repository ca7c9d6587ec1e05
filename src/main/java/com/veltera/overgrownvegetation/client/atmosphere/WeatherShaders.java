/*
 * Loads the calm haze layer and arcus cloud shaders when Forge fires RegisterShadersEvent on the
 * mod bus, on the client only. Each registration callback stores its instance in a static field
 * that the renderers read through the accessors. The two loads are tried separately, so one
 * failure leaves the other shader working. A failure is logged and leaves that field null, which
 * callers have to check.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 天気の見た目が使うシェーダー。{@link RegisterShadersEvent} で読み込み、読み込めなければ null のまま。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WeatherShaders {
    private WeatherShaders() {}

    /** 凪の霞の層のシェーダー。読み込めなければ null。 */
    private static ShaderInstance calmLayers;

    static ShaderInstance calmLayers() { return calmLayers; }

    /** アーク雲のシェーダー。読み込めなければ null。 */
    private static ShaderInstance arcus;

    static ShaderInstance arcus() { return arcus; }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The instance is built first; the callback stores it in the field once the event has
            // registered it.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "calm_layers"),
                    DefaultVertexFormat.f_85814_),
                    shader -> WeatherShaders.calmLayers = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("凪の霞の層のシェーダーを読み込めなかったので、層は掛けない", e);
            // Setting the field to null keeps a shader from an earlier successful load out of use
            // after a reload fails.
            calmLayers = null;
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "arcus"),
                    DefaultVertexFormat.f_85815_),
                    shader -> WeatherShaders.arcus = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("アーク雲のシェーダーを読み込めなかったので、アーク雲は描かない", e);
            // Setting the field to null here has the same effect for the arcus shader, so a failed
            // reload stops the arcus cloud from being drawn.
            arcus = null;
        }
    }
}
