package com.veltera.overgrownvegetation.client.worldevent;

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
 * ワールドイベントの空のシェーダーを登録する。読み込めなかったものはnullのまま。
 *
 * <ul>
 *   <li>{@code aurora} — オーロラ。</li>
 *   <li>{@code halo} — 日暈。</li>
 *   <li>{@code eclipse} — 日食の地平線の帯。</li>
 * </ul>
 *
 * どれも画面全体の四角形に掛けるので、頂点は位置だけ。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WorldEventShaders {

    /**
     * Each field stays null until its shader registers, or if it failed to load, so callers must
     * check for null.
     */
    private static ShaderInstance aurora;
    private static ShaderInstance halo;
    private static ShaderInstance eclipse;

    public static ShaderInstance aurora() {
        return aurora;
    }

    public static ShaderInstance halo() {
        return halo;
    }

    public static ShaderInstance eclipse() {
        return eclipse;
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Each shader has its own try, so one failing file still leaves the others registered.
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "aurora"),
                            DefaultVertexFormat.f_85814_),
                    shader -> aurora = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "オーロラのシェーダーを読み込めなかったので、オーロラは描かない", e);
            aurora = null;
        }

        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "halo"),
                            DefaultVertexFormat.f_85814_),
                    shader -> halo = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "日暈のシェーダーを読み込めなかったので、日暈は描かない", e);
            halo = null;
        }

        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "eclipse"),
                            DefaultVertexFormat.f_85814_),
                    shader -> eclipse = shader);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "日食の帯のシェーダーを読み込めなかったので、地平線の帯は描かない", e);
            eclipse = null;
        }
    }

    private WorldEventShaders() {
    }
}
