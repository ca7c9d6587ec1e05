/*
 * Each client tick measures how deep the camera is in cloud, eases a smoothed density toward that
 * target and caches a packed fog colour. The two fog event handlers then read that density,
 * blended between ticks, to pull the fog distances in and tint the fog colour. The target comes
 * from depth, which averages five column probes and takes the larger of that and stormDepth when
 * storms are nearby. The static state is shared by the tick and fog handlers and is reset whenever
 * the client level changes.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudSky;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 云层视野效果：摄像机处在云内时，按云柱与气泡带量出浓度，把雾距收近并把雾色混向云色。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CloudInterior {

    /** 云内雾的最远距离。 */
    public static final float FOG = 32.0F;
    /** 周围探针相对摄像机的水平偏移（格）。 */
    static final float DEPTH = 6.0F;
    /** 云边以外仍计入浓度的距离。 */
    static final float OUTSIDE = 2.0F;
    /** 在气泡带内达到满浓度所需的深度。 */
    static final float STORM_DEPTH = 14.0F;
    /** 浓度追赶的时间常数（秒）。 */
    static final float SECONDS = 0.35F;
    /** 摄像机本身落在云柱内时浓度的下限。 */
    static final float CENTER_MIN = 0.6F;
    /** 云色与粗糙云色的逐分量染色系数，{@link #fogColor} 按粗糙度在两者间插值。 */
    static final float[] TINT = {0.9F, 0.92F, 0.96F};
    static final float[] ROUGH = {0.4F, 0.48F, 0.58F};
    /**
     * Smoothed density in 0..1, eased toward the tick's target.
     */
    private static float amount;
    /** 上一 Tick 的浓度，{@link #amount}(float) 用它在两 Tick 之间插值。 */
    private static float prev;
    /**
     * Level seen on the previous tick; any change, including to or from null, zeroes both
     * densities so a new level never starts inside the old fog.
     */
    private static ClientLevel lastLevel;

    /**
     * Volatile because the tick writes it and fogPacked() reads it. It starts as white and is only
     * rewritten while amount is positive, so it keeps its last colour after the fog fades.
     */
    private static volatile int fogPacked = 0xFFFFFF;

    public static int fogPacked() {
        return fogPacked;
    }

    public static float amount(float partialTicks) {
        return Mth.m_14179_(partialTicks, prev, amount);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Saved before updating so amount(float) blends from last tick's value; the early return
        // on pause or with no level leaves prev equal to amount, which freezes the blend.
        prev = amount;
        if (level != lastLevel) {
            lastLevel = level;
            amount = 0;
            prev = 0;
        }
        if (level == null || mc.m_91104_()) return;
        float target = 0;
        if (VoxelClouds.isActive() && level.m_6042_().f_223549_()) {
            Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
            // Only camera heights strictly between 278 and 1000 are measured; elsewhere the target
            // stays 0 and the density decays.
            if (eye.f_82480_ > 278.0D && eye.f_82480_ < 1000.0D) {
                target = depth(level, eye);
            }
        }
        // 按 SECONDS 的时间常数每 Tick 追赶目标浓度。
        float alpha = 1.0F - (float) Math.exp(-1.0F / (SECONDS * 20.0F));
        amount += (target - amount) * alpha;
        // 目标为零且浓度已接近零时直接归零。
        if (amount < 0.002F && target == 0) {
            amount = 0;
        }
        if (amount > 0) {
            // 在 Tick 里预先算好打包的雾色，供其他地方读取。
            float[] rgb = fogColor(level, 1.0F);
            // Packs the channels as red in bits 16–23, green in 8–15 and blue in 0–7.
            fogPacked = Math.round(Mth.m_14036_(rgb[0], 0.0F, 1.0F) * 255) << 16
                | Math.round(Mth.m_14036_(rgb[1], 0.0F, 1.0F) * 255) << 8
                | Math.round(Mth.m_14036_(rgb[2], 0.0F, 1.0F) * 255);
        }
    }

    /**
     * 摄像机所在处的云浓度：在中心和四周共五根探针上采样渲染用的云柱，取平均；气泡带另量一次取较大值。
     */
    static float depth(ClientLevel level, Vec3 eye) {
        long time = level.m_46467_();
        float coverage = CloudSky.coverage(level, 1.0F);
        if (coverage <= 0) return 0;
        int style = CloudSky.style();
        float threshold = CloudField.threshold(coverage);
        // Storms within 64 blocks are fetched once and reused for every probe and for stormDepth.
        List<CloudField.Storm> nearby = CloudSky.stormsNear(level, eye.f_82479_, eye.f_82481_, 1.0F, 64.0D);
        // Column bottoms are lowered by this drop so the measurement matches where the cloud is
        // drawn.
        float subtract = VoxelClouds.baseDrop(level, 1.0F);
        double[][] probes = {{0, 0}, {DEPTH, 0}, {-DEPTH, 0}, {0, DEPTH}, {0, -DEPTH}};
        float measured = 0;
        boolean center = false;
        for (double[] probe : probes) {
            CloudField.Column column = CloudSky.columnRendered(
                CloudField.fieldX(eye.f_82479_ + probe[0], time, 1.0F), CloudField.fieldZ(eye.f_82481_ + probe[1], time, 1.0F), threshold, coverage, style, nearby);
            if (column.present()) {
                // 到云底和云顶的较近距离，为正时在云柱内部。
                float dy = (float) Math.min(eye.f_82480_ - (column.bottom() - subtract), column.top() - eye.f_82480_);
                if (probe[0] == 0 && probe[1] == 0 && dy >= 0) center = true;
                // Each present column adds (dy + 2) / 8 limited to 0..1: 2 blocks outside gives 0,
                // 6 inside gives 1; missing columns add 0.
                measured += Mth.m_14036_((dy + OUTSIDE) / 8.0F, 0.0F, 1.0F);
            }
        }
        // With only the centre column present at dy = 0, this gives 0.25 / 5 = 0.05, which the
        // centre floor then raises to 0.6.
        float fromTrack = measured / probes.length;
        float value = center ? Math.max(fromTrack, CENTER_MIN) : fromTrack;
        return nearby.isEmpty() ? value : Math.max(value, stormDepth(nearby, eye, time));
    }

    /**
     * 气泡带内的浓度：取摄像机在各气泡里的最大深度，深度到 {@link #STORM_DEPTH} 即为满浓度。
     */
    static float stormDepth(List<CloudField.Storm> nearby, Vec3 eye, long time) {
        double fx = CloudField.fieldX(eye.f_82479_, time, 1.0F);
        double fz = CloudField.fieldZ(eye.f_82481_, time, 1.0F);
        // Starting at -OUTSIDE makes the result 0 when no puff reaches the camera.
        double deepest = -OUTSIDE;
        for (CloudField.Storm storm : nearby) {
            double reach = storm.reach();
            // A square bound on reach and a 40-block cap above the storm top skip storms that
            // cannot contain the camera.
            if (Math.abs(fx - storm.x()) > reach || Math.abs(fz - storm.z()) > reach) continue;
            if (eye.f_82480_ > storm.topY() + 40.0D) continue;
            for (CloudField.Puff puff : CloudField.puffs(storm, VoxelClouds.peakLevel())) {
                double radius = puff.r();
                if (Math.abs(fx - puff.x()) > radius * 1.1 || Math.abs(fz - puff.z()) > radius * 1.1) continue;
                double vertical = radius * puff.squash();
                double nx = (fx - puff.x()) / radius;
                // The vertical axis is scaled by squash, so each puff is an ellipsoid and distance
                // is 1 on its surface.
                double ny = (eye.f_82480_ - puff.y()) / vertical;
                double nz = (fz - puff.z()) / radius;
                double distance = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Depth in blocks inside the surface, measured along the smaller semi-axis; it is
                // negative outside.
                double value = (1.0D - distance) * Math.min(radius, vertical);
                // A finite floor cuts the puff flat, so depth is also limited by the camera's
                // height above it.
                if (puff.floor() > Double.NEGATIVE_INFINITY) value = Math.min(value, eye.f_82480_ - puff.floor());
                if (value > deepest) {
                    deepest = value;
                    if (deepest >= STORM_DEPTH) return 1.0F;
                }
            }
        }
        // Maps -2..14 onto 0..1: a depth of 6 blocks gives (6 + 2) / 16 = 0.5.
        return Mth.m_14036_((float) ((deepest + OUTSIDE) / (STORM_DEPTH + OUTSIDE)), 0.0F, 1.0F);
    }

    /** 不带气泡带列表的云柱读取。 */
    static CloudField.Column column(double fx, double fz, float threshold, float coverage, int style) {
        return CloudSky.columnRendered(fx, fz, threshold, coverage, style);
    }

    /**
     * 云内雾色：按粗糙度在染色后的云色和染色后的晴天云色之间插值。
     */
    public static float[] fogColor(ClientLevel level, float partialTicks) {
        Vec3 struck = VoxelClouds.cloudColor(level, partialTicks, level.m_104808_(partialTicks));
        float[] floor = VoxelClouds.clearCloudColor(level, partialTicks);
        float roughness = VoxelClouds.roughness(level, partialTicks);
        float[] out = new float[3];
        double[] struckRgb = {struck.f_82479_, struck.f_82480_, struck.f_82481_};
        for (int i = 0; i < 3; i++) {
            // Roughness 0 gives the tinted cloud colour and 1 gives the rough-tinted clear colour;
            // for red at 0.5 the result is 0.5 * 0.9 * struck + 0.5 * 0.4 * clear.
            out[i] = Mth.m_14179_(roughness, (float) struckRgb[i] * TINT[i], floor[i] * ROUGH[i]);
        }
        return out;
    }

    /**
     * 在 LOWEST 优先级改写雾距，并取消事件使改动生效；摄像机在流体等特殊雾里时不处理。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        float strength = amount((float) event.getPartialTick());
        // The 0.002 cutoff matches the tick's snap to zero; fluid and other special fog types keep
        // their own distances.
        if (strength <= 0.002F || event.getType() != FogType.NONE) return;
        // Far plane moves toward at most 32 blocks: strength 0.5 with a far plane of 192 gives 192
        // + 0.5 * (32 - 192) = 112.
        float far = Mth.m_14179_(strength, event.getFarPlaneDistance(), Math.min(FOG, event.getFarPlaneDistance()));
        float near = Mth.m_14179_(strength, event.getNearPlaneDistance(), Math.min(0.0F, event.getNearPlaneDistance()));
        event.setFarPlaneDistance(far);
        // Keeps the near plane at no more than half the far plane, so it stays in front of the
        // shortened far plane.
        event.setNearPlaneDistance(Math.min(near, far * 0.5F));
        event.setCanceled(true);
    }

    /**
     * 在 LOWEST 优先级把雾色按浓度混向云内雾色；摄像机在流体等特殊雾里时不处理。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        float partial = (float) event.getPartialTick();
        float strength = amount(partial);
        // Checks the camera's fog type, the same condition onRenderFog reads from its event.
        if (level == null || strength <= 0.002F || event.getCamera().m_167685_() != FogType.NONE) return;
        float[] rgb = fogColor(level, partial);
        event.setRed(Mth.m_14179_(strength, event.getRed(), rgb[0]));
        event.setGreen(Mth.m_14179_(strength, event.getGreen(), rgb[1]));
        event.setBlue(Mth.m_14179_(strength, event.getBlue(), rgb[2]));
    }

    private CloudInterior() {
    }
}
