package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.network.SporeExposurePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client half of spore exposure: a green haze creeping in from the screen edges once the
 * server-reported exposure {@code fraction} passes {@code faint}, reaching full strength at
 * {@code strong}; below {@code faint} nothing is drawn. Noise animates the edge, and the shown
 * intensity eases toward its target instead of jumping.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SporeExposureClient {
    private static final float R = 0.56F;
    private static final float G = 0.74F;
    private static final float B = 0.34F;
    /** Peak haze opacity at full exposure. */
    private static final float MAX_ALPHA = 0.62F;
    /** Intensity as soon as the haze begins. */
    private static final float FAINT_START = 0.30F;
    private static final int SEGMENTS = 16;

    private static float fraction;
    private static float faint = 0.50F;
    private static float strong = 0.80F;
    private static float shown;
    private static long lastNanos;

    /** Client entry point for {@link SporeExposurePayload}. */
    public static void accept(SporeExposurePayload payload) {
        fraction = payload.fraction();
        faint = payload.faint();
        // Keeps strong above faint, so the divisor in targetIntensity is never zero or negative.
        strong = Math.max(payload.faint() + 0.001F, payload.strong());
    }

    /** The haze's target intensity for a server {@code fraction}, against the given thresholds. */
    public static float targetIntensity(float fraction, float faint, float strong) {
        if (fraction <= faint) {
            return 0.0F;
        }
        // The haze jumps from 0 to FAINT_START just past faint. With faint 0.5, strong 0.8 and
        // fraction 0.65, the target is 0.30 + 0.70 * 0.5 = 0.65.
        return FAINT_START + (1.0F - FAINT_START)
                * Mth.m_14036_((fraction - faint) / (strong - faint), 0.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The thresholds keep the last server values and the frame clock keeps running. Only the
        // exposure and the shown intensity restart from zero.
        fraction = 0.0F;
        shown = 0.0F;
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        // The first frame eases by nothing. The 0.25 s cap stops a long stall from snapping the
        // haze to its target.
        float dt = lastNanos == 0L ? 0.0F : Math.min(0.25F, (now - lastNanos) / 1e9F);
        lastNanos = now;

        float target = mc.f_91074_ != null && !mc.f_91074_.m_5833_()
                ? targetIntensity(fraction, faint, strong) : 0.0F;
        // Ease toward the target at a frame-rate independent rate.
        shown += (target - shown) * Math.min(1.0F, dt * 1.5F);
        // This comes after the easing so shown keeps decaying while nothing is drawn, and it skips
        // all render-state changes.
        if (shown < 0.004F) {
            return;
        }

        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        // Game time in seconds, with the partial tick for smooth motion. Without a level, time
        // stays at 0.
        float time = ((mc.f_91073_ != null ? mc.f_91073_.m_46467_() + partialTick : 0.0F)) / 20.0F;
        float alpha = MAX_ALPHA * shown;
        // On a 1080-pixel short side at full intensity, reach is 0.26 * 1080, or about 281 pixels.
        float reach = Math.min(width, height) * (0.10F + 0.16F * shown);

        // Every state changed here is restored after the draw. Keep the two blocks paired.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Two wobbling bands per edge: a narrow inner one and a wider outer one.
        edges(buf, pose, width, height, reach * 0.45F, alpha * 0.55F, time, 0.0F);
        edges(buf, pose, width, height, reach, alpha * 0.60F, time * 0.7F, 3.1F);
        BufferBuilder.RenderedBuffer built = buf.m_231168_();
        if (built != null) {
            BufferUploader.m_231202_(built);
        }

        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    private static void edges(BufferBuilder buf, Matrix4f pose, int width, int height,
                              float reach, float alpha, float time, float seed) {
        // Edges 0 and 1 are the top and bottom and span the width. Edges 2 and 3 are the left and
        // right and span the height.
        for (int edge = 0; edge < 4; edge++) {
            boolean horizontal = edge < 2;
            float length = horizontal ? width : height;
            for (int i = 0; i < SEGMENTS; i++) {
                float a0 = length * i / SEGMENTS;
                float a1 = length * (i + 1) / SEGMENTS;
                float i0 = reach * wobble(edge, i, time, seed);
                float i1 = reach * wobble(edge, i + 1, time, seed);
                // wobble stays within 0.55..1, so each vertex keeps about 89% to 100% of the band
                // alpha.
                float al0 = alpha * (0.75F + 0.25F * wobble(edge, i, time * 1.3F, seed + 7.0F));
                float al1 = alpha * (0.75F + 0.25F * wobble(edge, i + 1, time * 1.3F, seed + 7.0F));
                // Each edge fades from opaque at the screen border to clear inward.
                switch (edge) {
                    case 0 -> quad(buf, pose, a0, 0, a1, 0, a1, i1, a0, i0, al0, al1);
                    case 1 -> quad(buf, pose, a1, height, a0, height, a0, height - i0, a1, height - i1, al1, al0);
                    case 2 -> quad(buf, pose, 0, a1, 0, a0, i0, a0, i1, a1, al1, al0);
                    default -> quad(buf, pose, width, a0, width, a1, width - i1, a1, width - i0, a0, al0, al1);
                }
            }
        }
    }

    /** One tapered quad: (wall0, wall1) opaque at (a0, a1), clear at (inner1, inner0). */
    private static void quad(BufferBuilder buf, Matrix4f pose, float w0x, float w0y, float w1x, float w1y,
                             float i1x, float i1y, float i0x, float i0y, float a0, float a1) {
        buf.m_252986_(pose, w0x, w0y, 0.0F).m_85950_(R, G, B, a0).m_5752_();
        buf.m_252986_(pose, i0x, i0y, 0.0F).m_85950_(R, G, B, 0.0F).m_5752_();
        buf.m_252986_(pose, i1x, i1y, 0.0F).m_85950_(R, G, B, 0.0F).m_5752_();
        buf.m_252986_(pose, w1x, w1y, 0.0F).m_85950_(R, G, B, a1).m_5752_();
    }

    private static float wobble(int edge, int i, float time, float seed) {
        float a = i * 0.9F + edge * 5.3F + seed;
        float n = 0.5F * Mth.m_14031_(a + time * 0.35F)
                + 0.3F * Mth.m_14031_(a * 2.3F - time * 0.22F + 1.7F)
                + 0.2F * Mth.m_14031_(a * 0.37F + time * 0.11F);
        // The weights 0.5, 0.3 and 0.2 sum to 1, so n stays within -1..1.
        return 0.775F + 0.225F * n; // 55..100% of reach
    }

    private SporeExposureClient() {
    }

    /** Mod-bus registration of the haze overlay, drawn above the vanilla portal overlay. */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Layers {
        @SubscribeEvent
        public static void onSporeExposureClientLayers(RegisterGuiOverlaysEvent event) {
            // Registered above the vanilla portal overlay, so the haze draws over it.
            event.registerAbove(VanillaGuiOverlay.PORTAL.id(), "spore_exposure_haze", SporeExposureClient::render);
        }

        private Layers() {
        }
    }
}
