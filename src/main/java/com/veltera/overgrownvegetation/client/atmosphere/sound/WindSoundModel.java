/*
 * Turns a Wind field into sound parameters around a listener: compute samples wind strength at the
 * center and on three 12-point rings in the XZ plane at the same y, then writes near and far mix
 * values, levels and a far direction into public fields that the caller reads after each call.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.client.atmosphere.Wind;

public final class WindSoundModel {

    public static final double INNER = 8.0;
    public static final double MID = 16.0;
    public static final double OUTER = 30.0;

    /** 遠くの音量に掛ける倍率 */
    private static final double FAR_GAIN = 0.6;

    private static final int DIRS = 12;
    private static final double[] COS = new double[DIRS];
    private static final double[] SIN = new double[DIRS];

    static {
        for (int i = 0; i < DIRS; i++) {
            COS[i] = Math.cos(i * Math.PI * 2.0 / DIRS);
            SIN[i] = Math.sin(i * Math.PI * 2.0 / DIRS);
        }
    }

    private final double calm;

    public double nearW;
    public double nearLevel;

    public double farW;
    public double farLevel;
    public double dirX;
    public double dirZ;

    public WindSoundModel(double calm) {
        this.calm = calm;
    }

    public void compute(Wind wind, double x, double y, double z) {
        double center = wind.strength(x, y, z);
        double ring = 0;
        for (int i = 0; i < DIRS; i++) {
            ring += wind.strength(x + COS[i] * INNER, y, z + SIN[i] * INNER);
        }
        // The near mix weights the center and the mean of the 8-block ring equally.
        nearW = 0.5 * center + 0.5 * (ring / DIRS);
        nearLevel = amplitude(nearW);

        // 外側 2 つの輪で、振幅の 2 乗を重みに音量と方向を集める
        double wSum = 0;
        double sx = 0;
        double sz = 0;
        double aW = 0;
        for (int ring2 = 0; ring2 < 2; ring2++) {
            double radius = ring2 == 0 ? MID : OUTER;
            double falloff = ring2 == 0 ? 1.0 : 0.45;
            for (int i = 0; i < DIRS; i++) {
                double s = wind.strength(x + COS[i] * radius, y, z + SIN[i] * radius);
                double a = amplitude(s);
                // Squared amplitude weighting lets strong spots dominate; the 30-block ring counts
                // 0.45 as much.
                double w = a * a * falloff;
                wSum += w;
                sx += w * COS[i];
                sz += w * SIN[i];
                aW += w * s;
            }
        }

        // 重みの最大和（12 + 12 × 0.45）で正規化
        double meanLevel = wSum / 17.4;
        double dirAmp = Math.sqrt(sx * sx + sz * sz);
        // coherence runs from 0 to 1; equal amplitude all round cancels sx and sz, giving 0 and a
        // silent far layer.
        double coherence = wSum > 1e-9 ? dirAmp / wSum : 0;
        // With one point at radius 16, angle 0, amplitude 1: meanLevel ≈ 0.0575, coherence 1,
        // farLevel ≈ 0.6 × 0.240 = 0.144, direction (1, 0).
        farLevel = FAR_GAIN * Math.sqrt(meanLevel * Math.min(1.0, coherence * 1.5));
        farW = wSum > 1e-9 ? aW / wSum : 0;
        if (dirAmp > 1e-9) {
            dirX = sx / dirAmp;
            dirZ = sz / dirAmp;
        } else {
            dirX = 0;
            dirZ = 0;
        }
    }

    public double amplitude(double s) {
        // Strength at or below calm gives 0; it is rescaled so 1.1 reaches 1, then curved by 1.1:
        // calm 0.3 and s 0.7 give 0.5^1.1 ≈ 0.466.
        return Math.min(1.0, Math.pow(Math.max(0, s - calm) / (1.1 - calm), 1.1));
    }
}
