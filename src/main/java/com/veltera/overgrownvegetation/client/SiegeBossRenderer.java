package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderLevelStageEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SiegeBossRenderer {

    /**
     * Shrunken models are placed at 45% of the far-plane depth.
     */
    private static final double DRAW_DISTANCE_FRACTION = 0.45;
    private static final double HAZE_FULL_DISTANCE = 2000.0;
    private static final float HAZE_MAX = 0.55F;
    private static final double IMPOSTOR_SWITCH_FRACTION = 0.8;

    private static final TitanicaImpostor IMPOSTOR = new TitanicaImpostor();
    private static TitanicaImpostorRenderer renderer;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (!ClientSiegeBoss.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().getPosition();
        Vec3 boss = ClientSiegeBoss.position(partial);

        if (!impostorDrawn(boss, camera)) return;

        Vec3 offset = boss.subtract(camera);
        // Despite its name, horizontal is the full 3D distance, including height.
        double horizontal = offset.length();
        if (horizontal < 1.0e-3) return;
        double shrink = impostorShrink(horizontal);
        Vec3 drawOffset = offset.scale(shrink);
        // The pose is scaled by the same factor as the offset, so the model keeps the angular size
        // it would have at its true distance.
        float drawScale = (float) (ClientSiegeBoss.scale() * shrink);
        if (drawScale <= 0) return;
        if (renderer == null) {
            renderer = new TitanicaImpostorRenderer(new DorgaArchelausTitanicaModel<>());
        }

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(drawOffset.x, drawOffset.y, drawOffset.z);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - ClientSiegeBoss.yaw(partial)));
        pose.mulPose(Axis.XP.rotationDegrees(-ClientSiegeBoss.pitch(partial)));
        pose.scale(drawScale, drawScale, drawScale);
        pose.translate(0.0F, -1.0625F, 0.0F);

        renderer.setColor(hazeColor(horizontal));

        // Flush the impostor with fog pushed out of range.
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        renderer.render(pose, IMPOSTOR, buffer, null, null, 0xF000F0, partial);
        // endBatch flushes every pending render type while fog is still overridden, then the saved
        // range is restored.
        buffer.endBatch();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);

        pose.popPose();
    }

    public static boolean impostorDrawn(Vec3 boss, Vec3 camera) {
        if (!ClientSiegeBoss.realEntityLoaded()) return true;
        Minecraft mc = Minecraft.getInstance();
        double draw = mc.options.getEffectiveRenderDistance() * 16.0;
        return boss.distanceTo(camera) > draw * IMPOSTOR_SWITCH_FRACTION;
    }

    // Factor that pulls a far-away point in towards the camera so it stays within the far plane.
    public static double impostorShrink(double horizontal) {
        double target = Minecraft.getInstance().gameRenderer.getDepthFar() * DRAW_DISTANCE_FRACTION;
        // Example: far depth 1024 gives target 460.8; a point 921.6 blocks away gets 0.5, and one
        // within 460.8 blocks keeps 1.0; near zero distance returns 1.0 to avoid dividing by zero.
        return horizontal <= 1.0e-6 ? 1.0 : Math.min(1.0, target / horizontal);
    }

    public static Vec3 toDrawSpace(Vec3 world, Vec3 camera, double shrink) {
        return camera.add(world.subtract(camera).scale(shrink));
    }

    public static int hazeColor(double horizontal) {
        // t grows linearly to HAZE_MAX at 2000 blocks; at 1000 blocks t is 0.275, so a fog channel
        // of 0.5 yields 1 - 0.275 * 0.5 = 0.8625, or 219, blended from white. Alpha is always
        // fully opaque.
        float t = (float) Mth.clamp(horizontal / HAZE_FULL_DISTANCE, 0.0, 1.0) * HAZE_MAX;
        float[] fogRgb = RenderSystem.getShaderFogColor();
        int r = (int) (Mth.lerp(t, 1.0F, fogRgb[0]) * 255.0F);
        int g = (int) (Mth.lerp(t, 1.0F, fogRgb[1]) * 255.0F);
        int b = (int) (Mth.lerp(t, 1.0F, fogRgb[2]) * 255.0F);
        return 0xFF000000 | (Mth.clamp(r, 0, 255) << 16) | (Mth.clamp(g, 0, 255) << 8) | Mth.clamp(b, 0, 255);
    }

    private SiegeBossRenderer() {}
}
