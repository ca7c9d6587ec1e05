/*
 * Simulates and draws a client-only spore effect: glowing motes that drift upward from the ground
 * in overgrown-like biomes while the aurora shows, and tall pillars of light drawn on the sky. The
 * tick handler spawns, ages and removes motes in the shared MOTES list. The render handler draws
 * the pillars at the after-sky stage and the motes as camera-facing quads at the after-particles
 * stage. Any runtime exception while drawing sets broken, which stops all further drawing;
 * describe() reports the mote count, the pillar count from the last sky pass and that flag.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.PortStageView;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CloudHaze;
import com.veltera.overgrownvegetation.client.atmosphere.DenseFog;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class SporeRise {
    private SporeRise() {
    }

    /**
     * One rising mote in world coordinates; age and life use the same unit, and age grows by 0.05
     * per tick, while phase offsets its sway and flicker and size is the half-extent of its core
     * quad.
     */
    private static final class Mote {
        double x, y, z;
        float age;
        float life;
        float phase;
        float size;
    }

    /**
     * Written only by the tick and logout handlers, read by drawMotes and describe.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    private static final Random RANDOM = new Random();

    // Set once rendering has thrown; nothing is drawn for the rest of the session.
    private static boolean broken;

    /**
     * Number of pillars that passed the grow check in the latest drawPillars call, kept for
     * describe.
     */
    private static int pillarsDrawn;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Dropping motes when there is no level keeps motes from a previous world from showing in
        // the next one.
        if (level == null) {
            MOTES.clear();
            return;
        }
        if (minecraft.m_91104_()) {
            return;
        }
        WorldEventLooks.SporeRise c = DesignData.sky().events.sporeRise;
        // Walks backwards so removing index i never skips the next mote.
        for (int i = MOTES.size() - 1; i >= 0; i--) {
            Mote m = MOTES.get(i);
            m.age += 0.05F;
            m.y += c.speed * 0.05;
            if (m.age >= m.life) {
                MOTES.remove(i);
            }
        }
        // Aging runs before these checks, so existing motes keep rising and expire even after
        // spawning stops.
        if (WorldEventSky.auroraShown() < 0.25F) {
            return;
        }
        if (c.strength <= 0.0F) {
            return;
        }
        // The cap is checked once per tick, and up to two motes are added after it, so the list
        // can exceed count by one.
        if (MOTES.size() >= c.count) {
            return;
        }
        Vec3 cam = minecraft.f_91063_.m_109153_().m_90583_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Two spawn attempts per tick; an attempt is simply dropped if its column fails a check.
        for (int i = 0; i < 2; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area rather than bunching them
            // near the camera.
            double dist = Math.sqrt(RANDOM.nextDouble()) * c.range;
            int blockX = Mth.m_14107_(cam.f_82479_ + Math.cos(angle) * dist);
            int blockZ = Mth.m_14107_(cam.f_82481_ + Math.sin(angle) * dist);
            // The camera's height is used only for the biome lookup; the spawn height comes from
            // the heightmap below.
            pos.m_122178_(blockX, Mth.m_14107_(cam.f_82480_), blockZ);
            if (!level.m_46805_(pos) || !ModBiomes.isOvergrownLike(level.m_204166_(pos))) {
                continue;
            }
            int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
            // Skips columns whose heightmap top is at or below the level's minimum height.
            if (groundY <= level.m_141937_()) {
                continue;
            }
            Mote m = new Mote();
            m.x = blockX + RANDOM.nextDouble();
            m.y = groundY + 0.5 + RANDOM.nextDouble() * 2.0;
            m.z = blockZ + RANDOM.nextDouble();
            // The mote rises speed*life, which is height times 0.7 to 1.0; e.g. height 10, speed
            // 0.5 gives life 14 to 20, i.e. 280 to 400 ticks.
            m.life = c.height / Math.max(0.05F, c.speed) * (0.7F + 0.3F * RANDOM.nextFloat());
            m.phase = RANDOM.nextFloat() * 6.2832F;
            m.size = c.size * (0.7F + 0.6F * RANDOM.nextFloat());
            MOTES.add(m);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MOTES.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (broken) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        if (ShaderPacks.active()) {
            return;
        }
        if (!VisualQuality.effects()) {
            return;
        }
        // Motes and pillars are skipped whenever the camera reports any fog type other than NONE.
        if (event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        // Stage decides which part draws, so each frame's event reaches at most one of the two
        // methods.
        try {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                drawPillars(event, level);
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                drawMotes(event);
            }
        } catch (RuntimeException e) {
            broken = true;
            OvergrownVegetation.LOGGER.error("昇る胞子・胞子の柱で例外が出たので、このセッションでは描かない", e);
        }
    }

    private static void drawMotes(RenderLevelStageEvent event) {
        if (MOTES.isEmpty()) {
            return;
        }
        WorldEventLooks.SporeRise c = DesignData.sky().events.sporeRise;
        // Fades in over aurora values 0.15 to 0.5, below the 0.25 spawn threshold so motes fade
        // instead of vanishing; e.g. aurora 0.325 with strength 1 gives 0.5.
        float shown = Mth.m_14036_((WorldEventSky.auroraShown() - 0.15F) / 0.35F, 0.0F, 1.0F) * c.strength;
        if (shown <= 0.01F) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        Vector3f left = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();
        float pt = event.getPartialTick();
        float er = WorldEventSky.rgb(c.color, 0);
        float eg = WorldEventSky.rgb(c.color, 1);
        float eb = WorldEventSky.rgb(c.color, 2);
        boolean restoreModel = EventLight.drawToMainTarget();
        MultiBufferSource.BufferSource buf = EventLight.buffers();
        VertexConsumer vc = buf.m_6299_(EventLight.renderType());
        for (Mote m : MOTES) {
            // Adds the fraction of the current tick so age moves smoothly between ticks.
            float partialAge = m.age + pt * 0.05F;
            // born ramps from 0 to 1 over the first 12% of life while fade falls linearly to 0 at
            // the end, and flicker swings between 0.5 and 1.0.
            float born = SunLight.smooth(Mth.m_14036_(partialAge / m.life / 0.12F, 0.0F, 1.0F));
            float fade = 1.0F - partialAge / m.life;
            float flicker = 0.75F + 0.25F * Mth.m_14031_(partialAge * 2.3F + m.phase);
            float alpha = born * fade * flicker;
            float lx = (float) (m.x - cam.f_82479_) + Mth.m_14031_(partialAge * 0.6F + m.phase) * 0.7F;
            // Interpolates the rise with the same 0.05*speed step the tick handler adds per tick.
            float ly = (float) (m.y - cam.f_82480_) + pt * 0.05F * c.speed;
            float lz = (float) (m.z - cam.f_82481_) + Mth.m_14089_(partialAge * 0.47F + m.phase * 1.7F) * 0.7F;
            float mdist = Mth.m_14116_(lx * lx + ly * ly + lz * lz);
            alpha *= shown * EventLight.fogKeep(mdist);
            if (alpha <= 0.01F) {
                continue;
            }
            // Far motes are scaled up so they stay visible.
            float s = m.size * Math.max(1.0F, mdist / 40.0F);
            // A faint halo 2.6 times wider at 22% alpha, then the core with its color moved 40%
            // toward white.
            quad(vc, lx, ly, lz, left, up, s * 2.6F, er, eg, eb, alpha * 0.22F);
            quad(vc, lx, ly, lz, left, up, s, er * 0.6F + 0.4F, eg * 0.6F + 0.4F, eb * 0.6F + 0.4F, alpha);
        }
        // The view is pushed only around the batch flush, after all vertices are written.
        boolean pushedView = PortStageView.push(event);
        buf.m_109912_(EventLight.renderType());
        PortStageView.pop(pushedView);
        EventLight.restoreTarget(restoreModel);
    }

    /**
     * Emits four corners at offsets of -left-up, +left-up, +left+up, -left+up scaled by s, so the
     * quad is 2s wide and always faces the camera.
     */
    private static void quad(VertexConsumer vc, float x, float y, float z,
                             Vector3f left, Vector3f up, float s,
                             float r, float g, float b, float a) {
        vc.m_5483_(x - left.x() * s - up.x() * s, y - left.y() * s - up.y() * s, z - left.z() * s - up.z() * s)
                .m_85950_(r, g, b, a).m_5752_();
        vc.m_5483_(x + left.x() * s - up.x() * s, y + left.y() * s - up.y() * s, z + left.z() * s - up.z() * s)
                .m_85950_(r, g, b, a).m_5752_();
        vc.m_5483_(x + left.x() * s + up.x() * s, y + left.y() * s + up.y() * s, z + left.z() * s + up.z() * s)
                .m_85950_(r, g, b, a).m_5752_();
        vc.m_5483_(x - left.x() * s + up.x() * s, y - left.y() * s + up.y() * s, z - left.z() * s + up.z() * s)
                .m_85950_(r, g, b, a).m_5752_();
    }

    // Integer hash mapped to [0, 1).
    private static float hash(int n) {
        // Deterministic: the same n always yields the same value, which keeps each pillar's shape
        // identical from frame to frame.
        n = (n << 13) ^ n;
        return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / (float) 0x7fffffff;
    }

    // Smoothstep-interpolated 1D value noise; n selects the channel.
    private static float noise(float x, int n) {
        // Lattice points i and i+1 are hashed with n*131 added, so each n gives an independent
        // curve over the same x.
        int i = Mth.m_14143_(x);
        float f = x - i;
        f = f * f * (3 - 2 * f);
        return Mth.m_14179_(f, hash(i * 57 + n * 131), hash((i + 1) * 57 + n * 131));
    }

    private static void drawPillars(RenderLevelStageEvent event, ClientLevel level) {
        // Reset first so describe reports zero whenever the method returns early.
        pillarsDrawn = 0;
        float pt = event.getPartialTick();
        float elapsed = WorldEventCues.pillarsElapsed(pt);
        WorldEventLooks.Pillars c = DesignData.sky().events.pillars;
        if (elapsed < 0.0F) {
            return;
        }
        if (c.strength <= 0.0F) {
            return;
        }
        if (!level.m_6042_().f_223549_()) {
            return;
        }
        // Every factor multiplies, so any one of them at zero blanks the pillars; e.g. strength 1
        // and full fade and night with a factor of 0.5 and no fog, underground or haze give 0.5.
        float dimming = c.strength * WorldEventCues.pillarsFade(pt) * SunLight.night(level, pt)
                * (1.0F - level.m_46722_(pt)) * (1.0F - DenseFog.skyFillPublic())
                * (1.0F - ForestPresence.underground())
                * (1.0F - 0.8F * CloudHaze.wall());
        if (dimming <= 0.01F) {
            return;
        }
        float r = WorldEventSky.rgb(c.color, 0);
        float g = WorldEventSky.rgb(c.color, 1);
        float b = WorldEventSky.rgb(c.color, 2);
        double centerAngle = Math.atan2(WorldEventCues.dirZ(), WorldEventCues.dirX());
        // Tick count wrapped every 1728000 ticks and divided by 20, keeping the float small enough
        // for smooth noise animation.
        float drift = (level.m_46467_() % 1728000L + pt) / 20.0F;
        // Clamped to 1 to 16, which also keeps the division by count later from being zero.
        int count = Mth.m_14045_(c.count, 1, 16);
        float spreadRad = (float) Math.toRadians(c.spreadDeg);
        float baseRadius = 100.0F;
        int segments = 20;

        WorldEventSky.pushSkyView(event);

        // The vertices below carry only position and color, so this shader and the buffer format
        // must match that layout.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Color is added onto what is already drawn, and destination alpha is left unchanged.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (int i = 0; i < count; i++) {
            // Pillar i starts growing when elapsed reaches i*160 and is full 600 later; e.g.
            // elapsed 400 gives pillar 0 a raw value of 0.667 and pillar 2 nothing.
            float grow = SunLight.smooth(Mth.m_14036_((elapsed - i * 160.0F) / 600.0F, 0.0F, 1.0F));
            if (grow <= 0.001F) {
                continue;
            }
            pillarsDrawn++;
            // Pillars alternate left and right of the center direction.
            float frac = (i + 1) / 2 * (i % 2 == 0 ? 1 : -1) / Math.max(1.0F, count / 2.0F);
            // With integer division frac for i = 0,1,2,3 and count 4 is 0, -0.5, 0.5, -1, so
            // pillars spread outward alternately to at most half the spread, then get a small
            // hashed jitter.
            double angle = centerAngle + frac * spreadRad * 0.5
                    + (hash(i * 7 + 3) - 0.5) * spreadRad / count * 0.7;
            // Length in radians of elevation, between 60% and 100% of heightDeg, scaled by grow so
            // new pillars rise from the horizon.
            float len = (float) Math.toRadians(c.heightDeg) * (0.6F + 0.4F * hash(i * 13 + 1)) * grow;
            float w = (float) Math.toRadians(c.widthDeg) * (0.7F + 0.6F * hash(i * 17 + 5));
            // Hash minus 0.3 biases the lean to one side: the factor ranges from -0.075 to 0.175.
            float lean = (hash(i * 23 + 9) - 0.3F) * 0.25F;
            float brightness = 0.6F + 0.4F * hash(i * 29 + 11);

            int seg = 20;
            float[] bend = new float[seg + 1];
            float[] y = new float[seg + 1];
            float[] half = new float[seg + 1];
            float[] alpha = new float[seg + 1];
            // Builds the pillar profile at 21 points from base to tip, shared by the quads below.
            for (int s = 0; s <= seg; s++) {
                float f = s / (float) seg;
                bend[s] = (lean * f * f + (noise(f * 3.0F - drift * 0.02F, i) - 0.5F) * 0.12F * f) * len;
                // The base starts 0.012 radians above the horizon.
                y[s] = 0.012F + f * len;
                half[s] = w * (0.6F + 1.6F * f);
                float flicker = 0.55F + 0.45F * noise(f * 7.0F - drift * 0.12F, i + 40);
                // Alpha ramps in over the first 10% of height, decays as (1-f)^0.9 to zero at the
                // tip, and is modulated by noise-driven flicker.
                alpha[s] = SunLight.smooth(Mth.m_14036_(f / 0.1F, 0.0F, 1.0F)) * (float) Math.pow(1.0F - f, 0.9) * flicker
                        * brightness * dimming * 0.75F;
            }
            // Each segment is two quads fading from the bright spine out to transparent edges.
            for (int s = 0; s < seg; s++) {
                // For side -1 and +1 the quad runs from the spine at full alpha to the edge at
                // zero alpha, so the glow fades sideways.
                for (int side = -1; side <= 1; side += 2) {
                    vertex(buf, angle, bend[s], y[s], baseRadius, r, g, b, alpha[s]);
                    vertex(buf, angle, bend[s] + side * half[s], y[s], baseRadius, r, g, b, 0.0F);
                    vertex(buf, angle, bend[s + 1] + side * half[s + 1], y[s + 1], baseRadius, r, g, b, 0.0F);
                    vertex(buf, angle, bend[s + 1], y[s + 1], baseRadius, r, g, b, alpha[s + 1]);
                }
            }
        }

        // The mesh is uploaded only when one is returned.
        BufferBuilder.RenderedBuffer mesh = buf.m_231168_();
        if (mesh != null) {
            BufferUploader.m_231202_(mesh);
        }
        // Restores the defaults this method changed, before popping the sky view.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        WorldEventSky.popSkyView();
    }

    /**
     * Places a point on a sphere of radius baseRadius: angle+bend is the direction around the
     * horizon and elevation the height angle.
     */
    private static void vertex(BufferBuilder buf, double angle, float bend, float elevation, float baseRadius,
                               float r, float g, float b, float a) {
        double a0 = angle + bend;
        float ce = Mth.m_14089_(elevation);
        buf.m_5483_((float) Math.cos(a0) * ce * baseRadius, Mth.m_14031_(elevation) * baseRadius,
                (float) Math.sin(a0) * ce * baseRadius)
                .m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Status text listing the mote count, the pillar count and whether drawing stopped after an
     * exception.
     */
    public static String describe() {
        return "昇る胞子 " + MOTES.size() + " 粒"
                + "・胞子の柱 " + pillarsDrawn + " 本" + (broken ? "・例外で止めた" : "");
    }

}
