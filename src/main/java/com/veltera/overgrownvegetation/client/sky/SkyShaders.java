/*
 * Loads three shaders from this mod's namespace when the client mod bus fires
 * RegisterShadersEvent, and keeps each in a static field that its getter returns. Each
 * registration has its own try, so an IOException in one is logged and the others still load. The
 * fields are filled by the event's callbacks, so a getter returns null before registration or
 * after a failed load, and callers must check for null.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 空と雲のシェーダーを登録する。読み込めなかったものはnullのまま。
 *
 * <ul>
 *   <li>{@code voxel_clouds} — ボクセルの雲。</li>
 *   <li>{@code cirrus} — 巻雲。</li>
 *   <li>{@code sky_dome} — 空の色。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SkyShaders {

    /**
     * Only the registration callbacks and the catch blocks below write these.
     */
    private static ShaderInstance voxelClouds;
    private static ShaderInstance cirrus;
    private static ShaderInstance skyDome;

    public static ShaderInstance skyDome() {
        return skyDome;
    }

    public static ShaderInstance cirrus() {
        return cirrus;
    }

    public static ShaderInstance voxelClouds() {
        return voxelClouds;
    }

    /**
     * Only IOException is caught, so any other exception stops the shaders after it from
     * registering.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The ShaderInstance constructor reads the resources and may throw IOException. The
            // callback stores the instance once the event accepts it. Voxel clouds use f_85819_,
            // while cirrus and sky dome share f_85814_.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "voxel_clouds"),
                            DefaultVertexFormat.f_85819_),
                    shader -> voxelClouds = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "ボクセルの雲のシェーダーを読み込めなかったので、雲はバニラのまま", e);
            // Clearing the field also drops any instance kept from an earlier firing of the event.
            voxelClouds = null;
        }

        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "cirrus"),
                            DefaultVertexFormat.f_85814_),
                    shader -> cirrus = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "巻雲のシェーダーを読み込めなかったので、巻雲は描かない", e);
            cirrus = null;
        }

        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "sky_dome"),
                            DefaultVertexFormat.f_85814_),
                    shader -> skyDome = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "空の色のシェーダーを読み込めなかったので、空はバニラのまま", e);
            skyDome = null;
        }
    }

    private SkyShaders() {
    }
}
