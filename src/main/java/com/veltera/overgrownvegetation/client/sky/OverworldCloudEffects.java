/*
 * Replaces the overworld's special effects on the client: renderClouds hands cloud drawing to the
 * currently selected cloud renderer, and renderSky skips the vanilla sky once the camera is deep
 * enough inside cloud. Returning true from either method tells Forge to skip the matching vanilla
 * pass.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * オーバーワールドの雲を自前の描画に差し替え、雲の中ではバニラの空を描かない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OverworldCloudEffects extends DimensionSpecialEffects.OverworldEffects {

    /** 雲の中にいる度合いがこれを超えるとバニラの空を描かない */
    static final float HIDE_SKY = 0.7f;

    @SubscribeEvent
    public static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        // Registered once on the mod bus when effects are registered; the instance keeps no state
        // of its own.
        event.register(BuiltinDimensionTypes.f_223542_, new OverworldCloudEffects());
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float pt, PoseStack pose,
                                double camX, double camY, double camZ, Matrix4f projection) {
        // The pose's current matrix is copied into a new JOML matrix, so the renderer can change
        // it without touching the pose stack. The renderer's result decides whether vanilla clouds
        // are skipped.
        return CloudRenderers.current().render(level, pt,
                new Matrix4f(pose.m_85850_().m_252922_()), projection, camX, camY, camZ);
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float pt, PoseStack pose, Camera camera,
                             Matrix4f projection, boolean isFoggy, Runnable setupFog) {
        // SkyColors fades its own sky colour by amount / HIDE_SKY, so it reaches zero at the same
        // threshold where this method starts hiding the vanilla sky.
        return CloudInterior.amount(pt) > HIDE_SKY;
    }
}
