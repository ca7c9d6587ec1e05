/*
 * Each level render, at the AFTER_SKY stage, writes the OvBump uniform on the shader that
 * GameRenderer.m_172640_ returns, so surface bumping follows daylight.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class SurfaceBump {

    private SurfaceBump() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ShaderInstance shader = GameRenderer.m_172640_();
        if (shader == null) {
            return;
        }
        AtmosphereEye.SurfaceBumpParams sb = DesignData.atmosphere().surfaceBump();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        float strength = 0.0F;
        // Strength is 0 unless a level exists, the configured strength is positive, VisualQuality
        // allows it, no shader pack is active and the f_223549_ flag is set; then half daylight
        // halves it.
        if (level != null && sb.strength() > 0.0F && VisualQuality.surfaceBump() && !ShaderPacks.active()
                && level.m_6042_().f_223549_()) {
            float partial = event.getPartialTick();
            strength = sb.strength() * SunLight.daylight(level, SunLight.sunDirection(level, partial), partial);
        }

        // Written on every call, 0 included, so a disabled effect is cleared.
        shader.m_173356_("OvBump").m_5805_(strength, sb.distance(), 0.0F, 0.0F);
    }
}
