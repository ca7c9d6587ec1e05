/*
 * Holds ten animation channels, for chest, hip, neck, two look angles and five tail segments, as
 * this-tick and previous-tick values advanced by tick and read interpolated through get. The body
 * bend eases toward a target from diagonal leg offsets, and each tick's bend enters a 16-slot ring
 * buffer so tail segments replay older bends, larger and reversed. A look weight eases in while
 * paused and drives a head lift and a slow side-to-side scan.
 */
package com.veltera.overgrownvegetation.entity.lizard;

import net.minecraft.util.Mth;

/**
 * トカゲの脊椎スカラー波＋顔の動き（lizard_rig用）。クライアント側でのみ進める。
 * 胴の曲がり≈(対角の脚の前後ずれの差)/2×GAIN で、尾は少し遅れて大きく追う。
 */
public final class SpineWave {

    /** 胴の曲がりの上限。 */
    public static final double MAX = 13.0;
    /** 脚のずれから胴の曲がりへの係数。 */
    public static final double GAIN = 11.0;
    /** ↑目標への追従係数。*/
    static final double FOLLOW = 0.45;
    /** 尾の節ごとの遅れ（tick）と大きくなる割合。 */
    static final int TAIL_DELAY = 2;
    static final double TAIL_GROW = 0.3;
    /** 首は胴と逆に曲げて頭の向きを保つ割合。 */
    static final double NECK_CANCEL = 0.85;
    /** 停止中の顔の上げ幅と左右の見回し幅。 */
    public static final double LOOK_LIFT = 14.0;
    public static final double LOOK_SCAN = 28.0;
    /** 見回しの周期（tick）と追従係数。 */
    static final int LOOK_PERIOD = 46;
    static final double LOOK_FOLLOW = 0.18;

    /** 尾の節の数。 */
    public static final int TAILS = 5;
    private static final int HIST = 16;

    public static final int CHEST = 0;
    public static final int HIP = 1;
    public static final int NECK = 2;
    /** ピッチ＝停止中に顔を上げる。 */
    public static final int LOOK_PITCH = 3;
    /** ヨー＝停止中に左右を見る。 */
    public static final int LOOK_YAW = 4;
    public static final int TAIL0 = 5;

    private static final int N = 10;
    private final double[] now = new double[N];
    private final double[] prev = new double[N];
    private final double[] hist = new double[16];

    private int head;
    private double bend;
    private double look;

    public void tick(double[] fwd, double speed, boolean paused, int tick) {
        System.arraycopy(this.now, 0, this.prev, 0, N);
        double bendTarget = 0.0;
        // Example: offsets {0.2, -0.1, -0.2, 0.1} give (0.3 + 0.3) × 0.5 × 11 = 3.3; null offsets
        // or speed at or below 0.01 ease the bend back to zero.
        if (fwd != null && speed > 0.01) {
            bendTarget = Mth.m_14008_(
                ((fwd[0] - fwd[1]) + (fwd[3] - fwd[2]))
                    * 0.5
                    * GAIN,
                -MAX,
                MAX);
        }
        this.bend += (bendTarget - this.bend) * FOLLOW;
        this.head = (this.head + 1) % 16;
        this.hist[this.head] = this.bend;

        this.now[0] = -this.bend;
        this.now[1] = -this.bend;
        this.now[2] = this.bend * 0.85;
        for (int i = 0; i < TAILS; i++) {
            // Segment i reads the bend 2(i+1) ticks old, scaled from 1.3 up to 2.5.
            this.now[5 + i] = -this.past((i + 1) * 2) * (1.0 + 0.3 * (i + 1));
        }
        this.look += ((paused ? 1.0 : 0.0) - this.look) * 0.18;
        this.now[LOOK_PITCH] = 14.0 * this.look;
        this.now[LOOK_YAW] = 28.0 * this.look * Math.sin(tick * Math.PI * 2.0 / 46.0);
    }

    private double past(int delay) {
        // floorMod keeps the index in 0..15 when head is smaller than delay; capping delay at 15
        // reaches at most the oldest slot.
        return this.hist[Math.floorMod(this.head - Math.min(delay, 15), 16)];
    }

    /** 補間済みの値。 */
    public double get(int channel, float partTick) {
        return Mth.m_14139_(partTick, this.prev[channel], this.now[channel]);
    }
}
