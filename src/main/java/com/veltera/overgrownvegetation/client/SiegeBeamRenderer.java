/*
 * Draws the siege boss's translucent attack beams once per frame at the after-particles stage: the
 * flower beam while its phase is 2 or 3, each live shot of the current tentacle volley, and each
 * flak shot held by ClientSiegeBarrage. onRenderLevel reads boss state from ClientSiegeBoss and
 * borrows impostorDrawn, impostorShrink and toDrawSpace from SiegeBossRenderer, so beam origins
 * line up with a shrunken impostor model. All beams go into one entityTranslucent buffer. Each
 * beam is built from three nested cones by beam. The buffer is flushed once at the end with fog
 * pushed out of range.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.network.SiegeBossStatePayload;
import com.veltera.overgrownvegetation.siege.SiegeData;
import com.veltera.overgrownvegetation.siege.TitanicaKinematics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SiegeBeamRenderer {

    /**
     * Colours are RGBA, and index 3 is passed separately as the cone alpha; CORE is the innermost
     * and most opaque layer, RIM the widest and faintest.
     */
    private static final float[] CORE = {0.72F, 1.0F, 0.62F, 0.92F};
    private static final float[] SHELL = {0.16F, 0.55F, 0.18F, 0.75F};
    private static final float[] RIM = {0.03F, 0.16F, 0.05F, 0.40F};
    /**
     * FLASH tints the impact disc drawn at the flower beam's target, only while its phase is 2.
     */
    private static final float[] FLASH = {0.40F, 0.90F, 0.35F, 0.55F};

    private SiegeBeamRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!ClientSiegeBoss.isActive()) return;

        SiegeBossStatePayload.BeamState flower = ClientSiegeBoss.flower();
        SiegeBossStatePayload.BeamState tentacle = ClientSiegeBoss.tentacle();
        // Phase 2 is the firing beam, phase 3 its fade-out.
        boolean flowerBeam = flower.phase() == 2 || flower.phase() == 3;
        boolean tentacleBeam = tentacle.phase() == 2;
        boolean flakBarrage = !ClientSiegeBarrage.shots().isEmpty();
        // Returning here leaves the buffer and the fog state untouched on frames with nothing to
        // draw.
        if (!flowerBeam && !tentacleBeam && !flakBarrage) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().getPosition();

        Vec3 boss = ClientSiegeBoss.position(partial);
        float yaw = ClientSiegeBoss.yaw(partial);
        double scale = ClientSiegeBoss.scale();
        // shrink is 1.0 while the real entity is drawn, otherwise the same factor the impostor
        // uses, so beam starts sit on the visible shrunken model.
        double shrink = SiegeBossRenderer.impostorDrawn(boss, camera)
                ? SiegeBossRenderer.impostorShrink(boss.distanceTo(camera)) : 1.0;
        float time = (float) ClientSiegeBoss.elapsed(partial);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();

        Matrix4f matrix = pose.last().pose();
        var source = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityTranslucent(BeamGeometry.TEXTURE);
        VertexConsumer vc = source.getBuffer(type);

        if (flowerBeam) {
            Vec3 root = ClientSiegeBoss.flowerPosition(partial);
            // Only the start is moved into draw space; impact stays at its true world position, so
            // the beam spans from the shrunken boss to the real target.
            Vec3 a = SiegeBossRenderer.toDrawSpace(root, camera, shrink).subtract(camera);
            Vec3 impact = flower.target().subtract(camera);
            int overshoot = OvergrownVegetationConfig.COMMON.siegeBeamOvershoot.get();
            Vec3 dir = impact.subtract(a).normalize();
            // b continues past the target along the same direction; with overshoot 8 the beam ends
            // 8 blocks beyond impact.
            Vec3 b = impact.add(dir.scale(overshoot));
            float front = ClientSiegeBoss.flowerProgress(partial);
            // length is measured between true world points rather than draw-space ones, so endR is
            // the radius at the beam's real far end.
            double length = root.distanceTo(flower.target()) + overshoot;
            // Only the start radius is scaled by shrink, keeping the origin in proportion to the
            // impostor while the far end keeps its true width.
            float startR = (float) (SiegeData.flowerBeamRadiusAt(0.0) * shrink);
            float endR = SiegeData.flowerBeamRadiusAt(length);
            float targetR = SiegeData.flowerBeamRadiusAt(root.distanceTo(flower.target()));
            drawFlowerBeam(vc, matrix, a, b, impact, flower.phase(), front, startR, endR, targetR, time);
        }
        if (tentacleBeam) {
            SiegeBossStatePayload.TentacleVolley volley = ClientSiegeBoss.volley();
            OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
            double elapsed = ClientSiegeBoss.tentacleElapsed(partial);
            // Both settings are floored at 1, so a zero setting can neither stack every shot on
            // one tick nor divide by zero below.
            int interval = Math.max(1, cfg.siegeTentacleBeamShotIntervalTicks.get());
            float tipFireTicks = Math.max(1.0F, cfg.siegeTentacleBeamFireTicks.get());
            float tipR = (float) (cfg.siegeTentacleBeamRadius.get() * 0.6);
            // Shots in a volley fire one after another, each fading over its fire window.
            for (int i = 0; i < volley.size(); i++) {
                // Example with interval 10, fire ticks 8 and elapsed 13: shot 0 starts at 13 and
                // is skipped as finished, shot 1 at 3 gives life 1 - 3/8 = 0.625, and shot 2 at -7
                // has not fired yet.
                float shotStart = (float) (elapsed - (double) i * interval);
                if (shotStart < 0 || shotStart >= tipFireTicks) continue;
                float life = 1.0F - shotStart / tipFireTicks;
                Vec3 a = SiegeBossRenderer.toDrawSpace(
                        TitanicaKinematics.tentacleTip(boss, yaw, scale, volley.indices()[i]),
                        camera, shrink).subtract(camera);
                Vec3 b = volley.targets()[i].subtract(camera);
                float r = tipR * life;
                beam(vc, matrix, a, b, r, r, time);
            }
        }
        if (flakBarrage) {
            drawBarrage(vc, matrix, camera, shrink, partial, time);
        }

        // Flush the beams with fog pushed out of range.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        source.endBatch(type);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);

        pose.popPose();
    }

    private static void drawBarrage(VertexConsumer vc, Matrix4f matrix, Vec3 camera, double shrink,
                                    float partial, float time) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long gameTime = mc.level.getGameTime();
        // fade is in ticks: age 3.5 gives life 0.5, and from about 6.86 ticks life is 0.02 or less
        // and the shot is skipped.
        float fade = 7;
        float baseR = (float) (OvergrownVegetationConfig.COMMON.siegeBarrageRadius.get() * 0.6);
        for (ClientSiegeBarrage.Shot shot : ClientSiegeBarrage.shots()) {
            float age = gameTime - shot.startGameTime() + partial;
            float life = 1.0F - Mth.clamp(age / fade, 0.0F, 1.0F);
            if (life <= 0.02F) continue;
            Vec3 a = SiegeBossRenderer.toDrawSpace(shot.from(), camera, shrink).subtract(camera);
            Vec3 b = shot.to().subtract(camera);
            float r = baseR * life;
            // As with the flower beam, only the start radius is shrunk, because from is moved into
            // draw space while to stays at its true position.
            beam(vc, matrix, a, b, r * (float) shrink, r, time);
        }
    }

    private static void drawFlowerBeam(VertexConsumer vc, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 impact,
                                       int phase, float front, float startR, float endR, float targetR, float time) {
        if (phase == 2) {
            // The beam widens to full size once front reaches 1/6; front 0.1 gives t = 0.6.
            float t = Mth.clamp(front * 6.0F, 0.0F, 1.0F);
            beam(vc, matrix, a, b, startR * t, endR * t, time);
            // flash falls from 1 at front 0 to 0 at front 0.5, so the disc shrinks from 3.2 to 1.2
            // times targetR and its alpha drops from 0.85 to 0.35.
            float flash = 1.0F - Mth.clamp(front * 2.0F, 0.0F, 1.0F);
            disc(vc, matrix, impact.add(0, 0.2, 0), targetR * (1.2F + 2.0F * flash), FLASH, 0.35F + 0.5F * flash, time);
        } else if (phase == 3) {
            // During phase 3 the beam narrows as front goes to 1, with the tip trimmed to 85%, and
            // is no longer drawn once t is 0.02 or less.
            float t = 1.0F - front;
            if (t > 0.02F) beam(vc, matrix, a, b, startR * t, endR * t * 0.85F, time);
        }
    }

    private static void beam(VertexConsumer vc, Matrix4f matrix, Vec3 a, Vec3 b, float baseRadius, float tipRadius, float time) {
        // A zero or negative tip radius skips all three layers, even when baseRadius is positive.
        if (tipRadius <= 0) return;
        // Each layer gets its own brightness and a time-scaled seed, and the shell's seed runs in
        // the opposite sign.
        cone(vc, matrix, a, b, baseRadius * 0.42F, tipRadius * 0.42F, CORE, CORE[3], time, 1.0F, time * 0.030F);
        cone(vc, matrix, a, b, baseRadius, tipRadius, SHELL, SHELL[3], time, 0.7F, -time * 0.018F);
        cone(vc, matrix, a, b, baseRadius * 1.12F, tipRadius * 1.12F, RIM, RIM[3], time, 0.45F, time * 0.010F);
    }

    private static void cone(VertexConsumer vc, Matrix4f matrix, Vec3 a, Vec3 b, float baseRadius, float tipRadius,
                             float[] rgb, float alpha, float time, float brightness, float seed) {
        BeamGeometry.cone(vc, matrix, a, b, baseRadius, tipRadius, rgb, alpha, time, brightness, seed);
    }

    private static void disc(VertexConsumer vc, Matrix4f matrix, Vec3 center, float radius, float[] rgb, float alpha, float time) {
        BeamGeometry.disc(vc, matrix, center, radius, rgb, alpha, time);
    }
}
