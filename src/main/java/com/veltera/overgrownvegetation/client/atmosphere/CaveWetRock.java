/*
 * Pushes the cave wet-rock settings into a shader uniform once per frame, at the stage after the
 * sky, and skips the frame when GameRenderer returns no shader.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class CaveWetRock {

    private CaveWetRock() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ShaderInstance shader = GameRenderer.m_172640_();
        if (shader == null) {
            return;
        }
        AtmosphereEye.CaveWetParams p = DesignData.atmosphere().caveWet();
        // Strength is sent as 0 unless the effect is enabled, cave light quality allows it and no
        // shader pack is active; shininess is sent either way.
        boolean on = p.enabled() && VisualQuality.caveLight() && !ShaderPacks.active();
        shader.m_173356_("OvCaveWet").m_5805_(on ? p.strength() : 0.0f,
                p.shininess(), 0.0f, 0.0f);
    }
}
