/*
 * Computes the client's felt rain intensity each tick. The global intensity from RainIntensity is
 * multiplied by a local factor from the cloud layer above the camera, refreshed every 10 ticks,
 * and both the factor and the result ease toward their targets. Other code reads the intensity and
 * the scale, heaviness, volume and pitch values derived from it.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.sky.CloudSky;
import com.veltera.overgrownvegetation.sky.RainIntensity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * クライアントで感じる雨の強さ。全体の雨の強さにカメラ真上の雲の厚さを掛け、
 * ゆっくり追わせる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RainFeel {
    private RainFeel() {}

    private static float intensity;
    /** 真上の雲による倍率(いまの値と目標)。 */
    private static float local = 1f;
    private static float localTarget = 1f;
    private static int ticks;

    /** 真上の雲を調べ直す間隔(ティック)。 */
    private static final int LOCAL_PERIOD = 10;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level, the intensity drops straight to 0 and the factor to 1, so a newly
        // joined world starts out dry.
        if (level == null) {
            intensity = 0f;
            local = 1f;
            return;
        }
        try {
            boolean hasWeather = CloudSky.rawRain(level, 1f) > 0f;
            boolean thunder = CloudSky.rawThunder(level, 1f) > 0.2f;
            float global = RainIntensity.global(level, hasWeather, thunder, 0f);
            // Cloud lookups run only every tenth tick; between them, local keeps easing toward the
            // last target.
            if (++ticks % LOCAL_PERIOD == 0) {
                localTarget = localFactor(level, mc.f_91063_.m_109153_().m_90583_());
            }
            // Each tick closes 4% of the factor's gap and 3% of the intensity's gap, halving them
            // in about 17 and 23 ticks, so changes fade in over a second or more.
            local += (localTarget - local) * 0.04f;
            float target = Mth.m_14036_(global * local, 0f, 1f);
            intensity += (target - intensity) * 0.03f;
        } catch (RuntimeException e) {
            // 例外のときはいつもの雨の強さにする
            intensity = 0.6f;
        }
    }

    /** 嵐の真下の倍率。 */
    static final float UNDER_STORM = 1.35f;

    /** 雲が薄いとき・厚いとき・無いときの倍率。 */
    static final float FLOOR_THIN = 0.80f;
    static final float FLOOR_THICK = 1.05f;
    static final float NO_CLOUD = 0.55f;

    /** これ以上の雲の厚さで FLOOR_THICK になる。 */
    static final float FLOOR_FULL = 50f;

    private static float localFactor(ClientLevel level, Vec3 eye) {
        // Checked in priority order: a storm overhead, then the cloud layer's thickness, then no
        // cloud.
        if (CloudSky.underStorm(level, eye.f_82479_, eye.f_82480_, eye.f_82481_, 1f)) {
            return UNDER_STORM;
        }
        int[] floor = CloudSky.floorAt(level, eye.f_82479_, eye.f_82481_, 1f);
        // Thickness is floor[1] minus floor[0], divided by FLOOR_FULL; for example, 25 gives 0.5
        // and a factor of 0.925.
        if (floor != null && floor[1] > floor[0]) {
            float above = Mth.m_14036_((float) (floor[1] - floor[0]) / FLOOR_FULL, 0f, 1f);
            return Mth.m_14179_(above, FLOOR_THIN, FLOOR_THICK);
        }
        return NO_CLOUD;
    }

    /** 雨の強さ(0 … 1)。 */
    public static float intensity() {
        return intensity;
    }

    public static float rainScale() {
        // Starts at 0.35 when intensity is 0 and reaches 1 at an intensity of about 0.87.
        return Mth.m_14036_(0.35f + 0.75f * intensity, 0f, 1f);
    }

    /** 強い雨の度合い(0.6 から 0.95 にかけて 0 → 1)。 */
    public static float heavy() {
        float t = Mth.m_14036_((intensity - 0.6f) / 0.35f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** 雨音の音量(0.45 … 1.5)。 */
    public static float soundVolume() {
        return Mth.m_14179_(intensity, 0.45f, 1.5f);
    }

    /** 雨音のピッチ(強いほど低い)。 */
    public static float soundPitch() {
        return Mth.m_14179_(intensity, 1.12f, 0.88f);
    }

    public static String describe() {
        return String.format("雨の強さ %.2f(真上の雲 %.2f → %.2f)", intensity, localTarget, local);
    }
}
