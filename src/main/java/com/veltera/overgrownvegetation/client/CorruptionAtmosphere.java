/*
 * Drives client-side fog and sky darkening from the biome at the player's block. Each fog colour
 * event picks targets for fog strength, far distance and climax degree, then eases the shared
 * static state toward them by elapsed time and tints the colour. The terrain fog event then reads
 * that state to pull the fog planes in, and it records the far plane it applied. The public static
 * methods expose that recorded far plane and a helper that darkens the sky by the climax degree.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ViewportEvent;

/**
 * 群生ビオームで立ちこめるもや(fog)と、山場のビオームで暗くなる空をまとめて扱います。
 *
 * <p>もやの強さ・距離・山場の度合いは、ビオームから決まる目標値へ経過時間に応じて少しずつ
 * 近づけるので、境目をまたいでも値が急に飛びません。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CorruptionAtmosphere {

    /** 山場でない群生ビオームでのもやの遠端の距離。 */
    private static final float MAX_FOG_DISTANCE = 96f;

    /** 山場のビオームでのもやの遠端の距離。 */
    private static final float CLIMAX_FOG_DISTANCE = 48f;

    /** もやの近端を「遠端の何割で始めるか」。 */
    private static final float FOG_NEAR_FRACTION = .3f;

    /** もやの色をこれより暗くしない下限 (RGB)。 */
    private static final float FLOOR_R = 0.09f;
    private static final float FLOOR_G = 0.13f;
    private static final float FLOOR_B = 0.14f;

    /** もやの強さがこれ未満なら、もやの遠端での描画の省略はしない。 */
    private static final float CULL_MIN_FOG_FACTOR = 0.05f;

    /** 現在のもやの強さ (0..1)。 */
    private static float fogFactor;

    /** 空を暗くする山場の度合い (0..1)。 */
    private static float climaxFactor;

    /**
     * 現在のもやの遠端の距離。目標の距離へ少しずつ近づく。
     */
    private static float fogDistance = MAX_FOG_DISTANCE;

    /**
     * Time of the previous advance in milliseconds. A value of 0 means there has been no advance
     * yet, so the first advance uses a zero step instead of the whole uptime.
     */
    private static long lastMillis;

    /**
     * 直前に地形へかけたもやの遠端の距離。{@code onRenderFog}で書き出し、もやをかけていなければ -1。
     */
    private static volatile float appliedTerrainFogFar = -1f;


    // ---------------------------------------------------------------- もや

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        // Without a player or level nothing advances, but lastMillis keeps its old value. The
        // first advance after that sees a long gap and usually reaches its targets at once.
        if (player == null || level == null) return;

        Holder<Biome> biome = level.getBiome(player.blockPosition());

        // Non-overgrown biomes target 0, so the fog fades out. Swamp-like overgrown biomes use the
        // configured strength, and other overgrown biomes use full strength.
        float targetFactor = 0f;
        if (ModBiomes.isOvergrownLike(biome)) {
            targetFactor = ModBiomes.isSwampLike(biome)
                    ? OvergrownVegetationConfig.COMMON.swampFogFactor.get().floatValue() : 1f;
        }
        float targetDistance;
        float targetClimax = 0f;
        // Climax is checked on its own, apart from isOvergrownLike. A climax biome halves the far
        // target from 96 to 48 and targets full sky darkening.
        if (ModBiomes.isClimax(biome)) {
            targetDistance = CLIMAX_FOG_DISTANCE;
            targetClimax = 1f;
        } else {
            targetDistance = MAX_FOG_DISTANCE;
        }

        // Fog state advances only here, so onRenderFog and climaxSkyDarken work from the values
        // left by the latest colour event.
        advanceFactor(targetFactor, targetDistance, targetClimax);
        // Below 0.001 the fog counts as off and the colour is left as the event gave it. The same
        // threshold gates onRenderFog and climaxSkyDarken.
        if (fogFactor <= 0.001f) return;

        event.setRed(liftToFloor(event.getRed(), FLOOR_R, fogFactor));
        event.setGreen(liftToFloor(event.getGreen(), FLOOR_G, fogFactor));
        event.setBlue(liftToFloor(event.getBlue(), FLOOR_B, fogFactor));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // 地形のもやだけを変える
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;

        // もやを立たせない
        Minecraft minecraft = Minecraft.getInstance();
        // Recording -1 tells terrainFogFar and terrainFogCullFarPlane that no fog was applied on
        // this pass.
        if (minecraft.player == null || minecraft.level == null || fogFactor <= 0.001f) {
            appliedTerrainFogFar = -1f;
            return;
        }

        float near = event.getNearPlaneDistance();
        float far = event.getFarPlaneDistance();
        // Example: far 192, fogDistance 96, near 176, fogFactor 0.5. effectiveFar is 96 and
        // effectiveNear is min(176, 28.8) = 28.8. The new far is 144 and the new near is 102.4.
        float effectiveFar = Math.min(far, fogDistance);
        float effectiveNear = Math.min(near, effectiveFar * FOG_NEAR_FRACTION);

        float newFar = net.minecraft.util.Mth.lerp(fogFactor, far, effectiveFar);
        event.setNearPlaneDistance(net.minecraft.util.Mth.lerp(fogFactor, near, effectiveNear));
        event.setFarPlaneDistance(newFar);
        // Cancelling is what makes Forge use the changed plane distances.
        event.setCanceled(true);
        appliedTerrainFogFar = newFar;
    }

    /**
     * もやの遠端より先の描画を省略してよい距離。省略しない場合は -1。
     */
    public static float terrainFogCullFarPlane() {
        // Returns -1 in three cases: when culling is disabled, when the fog is thinner than 0.05,
        // or when the last terrain fog event applied none.
        if (!OvergrownVegetationConfig.COMMON.fogCullEnabled.get()) return -1f;
        // もやが薄いうちは遠くまで見えるので省略しない
        if (fogFactor < CULL_MIN_FOG_FACTOR) return -1f;
        return appliedTerrainFogFar;
    }

    /** 直前に地形へかけたもやの遠端の距離。もやをかけていなければ -1。 */
    public static float terrainFogFar() {
        return appliedTerrainFogFar;
    }


    // ---------------------------------------------------------------- 空

    /**
     * 山場の度合いに応じて、空の明るさを設計データの昼の明るさまで落とす。
     */
    public static float climaxSkyDarken(float skyBrightness) {
        if (climaxFactor <= 0.001f) {
            return skyBrightness;
        }
        // The min keeps this from ever brightening the sky. For example, climaxFactor 0.5,
        // brightness 1.0 and a design brightness of 0.4 give 0.7.
        float target = Math.min(skyBrightness, DesignData.climax().daylightBrightness());
        return net.minecraft.util.Mth.lerp(climaxFactor, skyBrightness, target);
    }

    /**
     * 経過時間に応じてもやの強さを目標へ近づけ、距離と山場の度合いも同じ割合で追わせる。
     * フェード時間が 0 以下なら即座に目標へ合わせる。
     */
    private static void advanceFactor(float target, float targetDistance, float targetClimax) {
        long now = Util.getMillis();
        // Elapsed time since the last advance; the first call counts as zero.
        float deltaMs = lastMillis == 0 ? 0 : (float) (now - lastMillis);
        lastMillis = now;

        float fade = fadeMillis();
        // The fraction is the share of a full 0-to-1 fade covered this frame. With 2 seconds
        // configured and 50 ms elapsed it is 0.025, so the strength changes linearly and needs 40
        // such frames to go from 0 to 1. A fade time of zero or less gives 1, so the strength
        // jumps straight to the target.
        float fraction = fade > 0 ? deltaMs / fade : 1f;
        if (fogFactor < target) {
            fogFactor = Math.min(target, fogFactor + fraction);
        } else if (fogFactor > target) {
            fogFactor = Math.max(target, fogFactor - fraction);
        }

        // Distance and climax instead move that share of the remaining gap, which gives an eased
        // approach. At 0.025, a distance of 96 heading for 48 becomes 94.8. Clamping to 1 stops
        // overshoot when a frame is long.
        float distanceStep = Math.min(1f, fraction);
        fogDistance = net.minecraft.util.Mth.lerp(distanceStep, fogDistance, targetDistance);
        climaxFactor = net.minecraft.util.Mth.lerp(distanceStep, climaxFactor, targetClimax);
    }

    private static float fadeMillis() {
        // 設定は秒単位
        return (float) (OvergrownVegetationConfig.COMMON.fogFadeSeconds.get() * 1000.0);
    }

    /**
     * 色の成分を、強さに応じて下限まで持ち上げる。下限より明るい成分はそのまま。
     */
    private static float liftToFloor(float channel, float floor, float fraction) {
        // Lerps toward max(channel, floor), so a channel above the floor stays where it is. A
        // channel below the floor rises by the given fraction of the gap: 0.02 toward 0.09 at 0.5
        // gives 0.055.
        return net.minecraft.util.Mth.lerp(fraction, channel, Math.max(channel, floor));
    }

    private CorruptionAtmosphere() {}
}
