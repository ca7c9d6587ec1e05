/*
 * Computes where a drifting balloon is pushed by wind that changes with height, which height to
 * float at, and how its velocity eases toward that wind. The wind at a height comes from the world
 * wind vector, turned by a seeded angle that changes smoothly with height and time, then scaled up
 * with altitude. Every value is derived from seed, time and height alone, so no wind field is
 * stored. The height band is set from time of day through warmth, bandLow and bandHigh.
 * chooseHeight samples that band, and step moves a State toward the wind it is given.
 */
package com.veltera.overgrownvegetation.entity.flyer;

import com.veltera.overgrownvegetation.spore.field.PrevailingWind;

/**
 * 气球的「漂流」逻辑：顺着所在高度的逐层平流风漂。
 * <p>
 * {@link #layerWind} 按高度取平流：世界风向 × 逐层相位偏转（随时间、高度平滑流动）× 高度增益，
 * 只凭 {@code (seed,time,y)} 求得，不需要额外状态。
 * 选漂流高度是在高度带内挑最顺目标方向的一层（{@link #chooseHeight}）。
 */
public final class BalloonDrift {
    private BalloonDrift() {}

    /** 逐层方向偏转：各层角度摆动幅度(度)与高度方向的波长(方块)。 */
    public static final double LAYER_AMP_DEG = 70.0;
    public static final double LAYER_WAVE = 60.0;
    /** 逐层流动的时间周期(天)：相位随时间漂移。 */
    public static final double LAYER_PHASE_DAYS = 2.5;
    /** 逐层风速增益：基准高度 + 每格高度的增幅与封顶(高层更强)。 */
    public static final double BASE_Y = 64.0;
    public static final double GAIN_PER_BLOCK = 0.008;
    public static final double GAIN_MAX = 1.8;

    /** 正午/午夜的目标高度带(方块)。 */
    public static final double DAY_LOW = 55.0, DAY_HIGH = 80.0;
    public static final double NIGHT_LOW = 40.0, NIGHT_HIGH = 55.0;

    /** 一次服务器漂流状态：当前速度(水平 EMA 跟风、竖直跟馈给的爬升信号)。 */
    public static final class State {
        public double vx, vy, vz;
    }

    /** 取 (time, y) 处的逐层平流风，写入 {@code out[0..1]}（覆盖）。 */
    public static void layerWind(long seed, long time, double y, double wx, double wz, double[] out) {
        double angle = layerAngle(seed, time, y);
        double c = Math.cos(angle), s = Math.sin(angle);
        // Gain grows linearly above BASE_Y and is clamped to [1, GAIN_MAX]. At y=100 it is
        // 1+36×0.008=1.288, and it reaches the 1.8 cap at y=164. Heights below 64 stay at 1.0 and
        // are never weakened.
        double gain = FlightBody.clamp(1.0 + (y - BASE_Y) * GAIN_PER_BLOCK, 1.0, GAIN_MAX);
        // Standard 2D rotation of (wx,wz) by angle, so the wind's direction changes but its length
        // only scales by gain.
        out[0] = (wx * c - wz * s) * gain;
        out[1] = (wx * s + wz * c) * gain;
    }

    /** (time, y) 处逐层偏转角(弧度)：随时间、高度平滑流动。凭 (seed,time,y) 求。 */
    public static double layerAngle(long seed, long time, double y) {
        // The seeded hash gives each world a fixed phase offset. Time is counted in 24000-tick
        // units and divided by LAYER_PHASE_DAYS, so the layer pattern completes one full cycle
        // every 60000 ticks.
        double tPhase = Math.PI * 2 * (PrevailingWind.unit(PrevailingWind.hash(seed, 0xBA11L))
                + (time / 24000.0) / LAYER_PHASE_DAYS);
        // The sine over height has a 60-block wavelength and ±70° swing. For example, at tPhase=0
        // the height y=79 is a quarter wave above BASE_Y and gets the full +70°.
        return Math.toRadians(LAYER_AMP_DEG) * Math.sin(Math.PI * 2 * (y - BASE_Y) / LAYER_WAVE + tPhase);
    }

    /** 白昼"加热度"∈[0,1]：按一天里的正弦放大后截断。 */
    public static double warmth(long time) {
        // Because the sine is scaled by 1.5 and offset by 0.5, the result saturates. It is 1
        // wherever sin ≥ 1/3, 0 wherever sin ≤ −1/3, and 0.5 at tick 0 of the cycle.
        return FlightBody.clamp(0.5 + 1.5 * Math.sin(Math.PI * 2 * Math.floorMod(time, 24000L) / 24000.0), 0.0, 1.0);
    }

    /** 本刻漂流带下界：加热度 0 → 40，1 → 55。 */
    public static double bandLow(double warmth) { return NIGHT_LOW + (DAY_LOW - NIGHT_LOW) * warmth; }

    /** 本刻漂流带上界：加热度 0 → 55，1 → 80。 */
    public static double bandHigh(double warmth) { return NIGHT_HIGH + (DAY_HIGH - NIGHT_HIGH) * warmth; }

    /**
     * 在高度带 [loY,hiY] 里挑最顺目标方向的高度：均分扫描 {@link #CANDIDATES} 层，取顺风分量最大者。
     * <ul>
     *   <li>目标方向为零：{@code currentY} 仍在带内就保留它，否则取带中点。</li>
     *   <li>{@code currentY} 给定且仍落在带内：只有它比最优层差 {@link #SWITCH_GAIN} 以上时才换——
     *       防在相近层间来回抖。</li>
     * </ul>
     */
    public static double chooseHeight(long seed, long time, double wx, double wz, double loY, double hiY,
                                      double currentY, double targetX, double targetZ) {
        // NaN for currentY means there is no current height to keep.
        boolean sticky = !Double.isNaN(currentY) && currentY >= loY && currentY <= hiY;
        double dx = targetX, dz = targetZ;
        if (dx == 0 && dz == 0) {
            return sticky ? currentY : (loY + hiY) * 0.5;
        }
        // Starting bestG at the lowest double makes the first candidate always win, so bestY is
        // never left NaN.
        double bestY = Double.NaN, bestG = -Double.MAX_VALUE;
        double[] tmp = new double[2];
        for (int i = 0; i < CANDIDATES; i++) {
            // i=0 gives loY and i=8 gives hiY. For the 55–80 band the samples are 3.125 blocks
            // apart.
            double y = loY + (hiY - loY) * i / (CANDIDATES - 1.0);
            layerWind(seed, time, y, wx, wz, tmp);
            // The dot product with the unnormalised target vector means both g and the SWITCH_GAIN
            // margin scale with the target's length.
            double g = tmp[0] * dx + tmp[1] * dz;
            if (g > bestG) { bestG = g; bestY = y; }
        }
        if (sticky) {
            layerWind(seed, time, currentY, wx, wz, tmp);
            // Hysteresis: the current height is kept while its tailwind is within SWITCH_GAIN of
            // the best sample.
            if (tmp[0] * dx + tmp[1] * dz >= bestG - SWITCH_GAIN) {
                return currentY;
            }
        }
        return bestY;
    }

    /** 重挑漂流高度时扫描的层数(均分带宽)。 */
    public static final int CANDIDATES = 9;
    /** 现用高度的顺风分量至少比最优低这么多才换层 */
    public static final double SWITCH_GAIN = 0.004;

    /**
     * 服务器端步进一个漂流气球。{@code (wx,wz)} 是该高度逐层平流风。
     * 先把水平实际速度 EMA 跟平流风流速，再按馈给的爬升信号渐变竖直速度。
     */
    public static void step(FlightBody.Params p, State st, double wx, double wz, double climbApplied) {
        // EMA: each tick closes 4% of the gap to the scaled wind, so about half the gap remains
        // after 17 ticks (0.96^17≈0.50).
        st.vx += (wx * p.windFactor - st.vx) * H_FOLLOW;
        st.vz += (wz * p.windFactor - st.vz) * H_FOLLOW;
        double vyTarget = FlightBody.clamp(climbApplied * p.climbGain, -p.sinkMax, p.climbMax);
        // Vertical speed moves toward the clamped climb target by at most vyAccel per tick.
        st.vy += FlightBody.clamp(vyTarget - st.vy, -p.vyAccel, p.vyAccel);
    }

    /** 水平实际速度跟流速的松弛率(EMA)：每刻追上差值的比例。0=永不到、1=瞬时。 */
    public static final double H_FOLLOW = 0.04;
}
