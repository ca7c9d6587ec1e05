/*
 * Computes how much extra sky light to add under forest cover, and tints colours green as if light
 * bounced off leaves. skyLift weights DesignData atmosphere values by the overgrown share, then by
 * moon phase and the night factor, and scales the result by open cover. liftedSkyBrightness
 * brightens one sampled sky level using a lift amount and the skyLiftDark floor. While
 * VisualQuality.canopyLight() is off, skyLift returns 0 and greenBounce returns its input.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

// 林冠下的天空光抬升，以及叶墙上的绿色反射。
//   · skyLift     按覆顶比例、昼夜与月相插值出天空光抬升量，再乘开阔覆盖度。
//   · greenBounce 按亮度给颜色加一点绿、减一点红蓝。
public final class CanopyLift {

    public static float skyLift() {
        if (!VisualQuality.canopyLight()) {
            return 0;
        }
        var atmosphere = DesignData.atmosphere();
        float overgrown = ForestPresence.overgrownShare();
        // 夜里在新月与满月两档之间按月相插值，白天用日间一档。
        float full = Mth.m_14179_(overgrown, atmosphere.skyLiftNightFullOpen(), atmosphere.skyLiftNightFull());
        // Each of full, neu and day is a lerp weighted by overgrown share: 0 takes the Open
        // variant and 1 the covered one.
        float neu = Mth.m_14179_(overgrown, atmosphere.skyLiftNightNewOpen(), atmosphere.skyLiftNightNew());
        float day = Mth.m_14179_(overgrown, atmosphere.skyLiftOpen(), atmosphere.skyLift());
        // For example, night 1 with moonPhase 0.5 gives the midpoint of neu and full, and night 0
        // gives day whatever the moon is.
        return Mth.m_14179_(night(), day, Mth.m_14179_(moonPhase(), neu, full))
                * ForestPresence.openCover();
    }

    // 暗处的抬升下限，按昼夜在白天与夜里两档之间插值。
    static float skyLiftDark() {
        var atmosphere = DesignData.atmosphere();
        // liftedSkyBrightness uses this value as the fill weight at its darkest samples.
        return Mth.m_14179_(night(), atmosphere.skyLiftDark(), atmosphere.skyLiftDarkNight());
    }

    private static float night() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, night counts as 0, so the day values apply.
        return level == null ? 0 : SunLight.night(level, 1);
    }

    private static float moonPhase() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A missing level gives 1, which picks the full-moon value in skyLift.
        return level == null ? 1 : level.m_46940_();
    }

    // 按采样点的天空光补亮：天空光越低，补上的比例越接近 skyLiftDark。
    public static float liftedSkyBrightness(DimensionType dimensionType, int effectiveSky, float lift) {
        // With lift 0 the scale is effectiveSky / 15, and effectiveSky 15 gives 1 at any lift
        // value. The curve then maps scale 0.5 to 0.5 / 2.5 = 0.2 and keeps 1 at 1.
        float scale = (effectiveSky
                + lift * Mth.m_14179_(SunLight.smooth(Mth.m_14036_(effectiveSky / 7.0F, 0, 1)), skyLiftDark(), 1)
                        * (15 - effectiveSky))
                / 15.0F;
        // 亮度曲线，并按维度的环境光向 1 插值。
        return Mth.m_14179_(dimensionType.f_63838_(), scale / (4 - 3 * scale), 1);
    }

    // 颜色按位：低 8 位为 R，其次 G，再次 B，高 8 位保留不动。
    public static int greenBounce(int argb) {
        if (!VisualQuality.canopyLight()) {
            return argb;
        }
        float amount = DesignData.atmosphere().greenBounce() * ForestPresence.openOvergrown();
        // A near-zero amount returns the input untouched, which skips the rounding below.
        if (amount <= 0.001F) {
            return argb;
        }

        int r = argb & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = (argb >> 16) & 0xff;
        // Uses Rec.601 luma weights, so lum falls between 0 and 1.
        float lum = (0.299F * r + 0.587F * g + 0.114F * b) / 255.0F;
        // 抛物线权重：中等亮度处最大，全黑与全白处为 0。
        float w = 4.0F * lum * (1.0F - lum) * amount * 255.0F;

        // 绿加一份，红蓝各退四成。
        int nr = Mth.m_14045_(Math.round(r - 0.4F * w), 0, 255);
        // Example: grey 128,128,128 gives lum about 0.502 and a weight near 1, so amount 0.1 makes
        // w about 25.5, green 154 and red and blue 118.
        int ng = Mth.m_14045_(Math.round(g + w), 0, 255);
        int nb = Mth.m_14045_(Math.round(b - 0.4F * w), 0, 255);
        // Each channel is clamped to 0..255, so no channel spills into its neighbour, and the top
        // byte is kept as is.
        return (argb & 0xff000000) | (nb << 16) | (ng << 8) | nr;
    }

    /**
     * Static helpers only; no instances.
     */
    private CanopyLift() {}
}
