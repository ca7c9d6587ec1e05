package com.veltera.overgrownvegetation.client.light;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CanopyLift;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * 우거진 숲의 밤에 생물의 하늘광을 어둡힌다.
 *
 * <p>어둡히는 정도는 밤 세기·숲 비율·지상 여부와 달의 위상으로 정해지고,
 * 하늘 비트만 더 어두운 하늘광 단계로 다시 매핑한다.
 */
public final class MobNightDim {

    /** 하늘광 단계별 재매핑 테이블 — 캐노피 상승값·계수가 바뀔 때만 다시 만든다. */
    private static final int[] REMAP = new int[16];
    /**
     * NaN never equals any value, so the first call to dim() always rebuilds REMAP.
     */
    private static float cachedLift = Float.NaN;
    private static float cachedDim = Float.NaN;

    /** 게임 시간의 1/4틱 단위 키 — 같은 키면 캐시된 계수를 돌려준다. */
    private static long cachedFrame = Long.MIN_VALUE;
    private static float cachedFactor = 1f;

    private MobNightDim() {}

    /** 이번 프레임의 밤 디밍 계수 — 월드가 없거나 캐노피 조명이 꺼져 있으면 1. */
    public static float factor() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return 1f;
        if (!VisualQuality.canopyLight()) return 1f;
        // The key is four steps per game tick. Time 100 with partial tick 0.6 gives 400 + 2 = 402,
        // so the factor is recomputed at most four times per tick.
        long frame = level.m_46467_() * 4L + (long) (mc.getPartialTick() * 4f);
        if (frame == cachedFrame) return cachedFactor;
        cachedFrame = frame;

        AtmosphereTable table = DesignData.atmosphere();
        // 밤·숲·지상 가중치로 1과 달 위상별 계수 사이를 보간한다.
        float keep = Mth.m_14179_(
                SunLight.night(level, 1f) * ForestPresence.overgrownShare()
                        * (1f - ForestPresence.underground()),
                1f, Mth.m_14179_(level.m_46940_(),
                        table.mobNightNew(), table.mobNightFull()));
        cachedFactor = keep;
        return keep;
    }

    /**
     * 패킹된 광 word를 어둡힌 word로 — 변화 없으면 입력 그대로.
     * 어둡히는 건 하늘 비트뿐이다.
     */
    public static int dim(int packed) {
        float f = factor();
        // Factors this close to 1 count as no dimming, so the remap is skipped.
        if (f >= 0.999f) return packed;
        int sky = LightTexture.m_109894_(packed);
        if (sky <= 0) return packed;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return packed;
        float lift = CanopyLift.skyLift();
        // REMAP is shared static state. It stays valid only while both the lift and the factor
        // match the ones it was built with.
        if (lift != cachedLift || f != cachedDim) rebuild(level.m_6042_(), lift, f);
        // Bits 20–23 hold the sky light. REMAP[sky] is never above sky, so this can only darken.
        return packed & ~0xF00000 | REMAP[sky] << 20;
    }

    /** 하늘광 단계마다 (밝기 × 계수)에 가장 가까운 단계를 고른다. */
    private static void rebuild(DimensionType dimType, float lift, float f) {
        cachedLift = lift;
        cachedDim = f;
        float[] top = new float[16];
        for (int i = 0; i < 16; i++) {
            top[i] = lift > 0.001f
                    ? CanopyLift.liftedSkyBrightness(dimType, i, lift)
                    : LightTexture.m_234316_(dimType, i);
        }
        // j stops at i, so each level maps to itself or a lower one. The strict '<' keeps the
        // lowest level on a tie.
        for (int i = 0; i < 16; i++) {
            float want = top[i] * f;
            int best = i;
            float bestDiff = Float.MAX_VALUE;
            for (int j = 0; j <= i; j++) { // 어둡히는 쪽으로만
                float diff = Math.abs(top[j] - want);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = j;
                }
            }
            REMAP[i] = best;
        }
    }
}
