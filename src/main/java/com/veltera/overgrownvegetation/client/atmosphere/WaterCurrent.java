/*
 * Keeps a smoothed surface current velocity, moved each tick toward a target built from the
 * prevailing wind angle plus two slow sine meanders, with a speed growing with wind strength.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * 水面の流れ。卓越風の向きに蛇行を足し、風の強さに応じた速さの目標へゆっくり寄せる。
 */
public final class WaterCurrent {

    /** 風が無くても流れる速さ(ブロック/tick)。 */
    static final double BASE = 0.004;
    /** 風の強さ 1 あたりに足す速さ(ブロック/tick)。 */
    static final double PER_WIND = 0.003;
    /** これより強い風は同じに扱う。 */
    static final double MAX_WIND = 3.0;
    /** 向きの蛇行の幅(ラジアン)。 */
    static final double MEANDER = 0.5;

    /**
     * Current velocity in blocks per tick, read through x() and z().
     */
    private static float x, z;

    private WaterCurrent() {}

    static void tick(ClientLevel level) {
        double t = level.m_46467_() / 20.0;
        double ang = PrevailingWindClient.angle(level);
        double wind = PrevailingWindClient.strength(level);
        if (Double.isNaN(ang)) { // 風が分からないときは時間でゆっくり向きを回す
            ang = t / 900.0;
            wind = 0.5;
        }
        double directed =
                ang + (Math.sin(t / 47.0) * MEANDER * 0.6 + Math.sin(t / 113.0 + 1.3) * MEANDER * 0.4);
        // Wind 1 gives 0.007, and wind 5 is capped at 3, giving 0.013.
        double speed = BASE + PER_WIND * Math.min(wind, MAX_WIND);
        float targetX = (float) (Math.cos(directed) * speed), targetZ = (float) (Math.sin(directed) * speed);
        // Moves 2 percent toward the target per tick, so half the gap closes in about 35 ticks.
        x += (targetX - x) * 0.02f;
        z += (targetZ - z) * 0.02f;
    }

    public static float x() {
        return x;
    }

    public static float z() {
        return z;
    }

    /** 流れの強さを最大の速さで割って 0..1 にしたもの。 */
    static float strength01() {
        // Divides by the top speed 0.013, so a current at full capped wind reads 1.
        return (float) Mth.m_14008_(Math.sqrt(x * x + z
                        * z)
                / (BASE + PER_WIND * MAX_WIND),
                0,
                1);
    }
}
