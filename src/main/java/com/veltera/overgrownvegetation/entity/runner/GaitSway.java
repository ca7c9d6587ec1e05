/*
 * Turns per-tick leg data into smoothed body-motion values for a running creature. tick reduces
 * the legs to lift, yaw and roll targets, scales them by the eased moving factor and hands them to
 * drive. drive steps three damped springs, derives lagged front, neck and tail values into cur,
 * and keeps the previous tick in old so get can blend between ticks. Call tick or drive once per
 * tick before reading get.
 */
package com.veltera.overgrownvegetation.entity.runner;

/** 走行中の体の動き。走っている時だけ見せる。 */
public final class GaitSway {

    // 体の大きさとばね（物理）
    public double legLen = 2, bobGain = 1.1, raise = 0.47, yawSpan = 2, yawMax = 5, rollMax = 2;
    /**
     * The turn springs damp with 2*springTurn, so they settle without overshoot; lift uses the
     * dampLift ratio 0.75 and can overshoot slightly.
     */
    public double springLift = 0.55, dampLift = 0.75, springTurn = 0.5;
    // 見かけのなめらかさ（前・尾・鎖の追従の遅れ）
    public double lagFront = 0.3, lagTail = 0.22, lagYaw = 0.25;
    // 向き
    public double frontPitchPer = 38, tailPitchPer = 55, headHold = 0.7;
    public double neckLen = 2.5, hipsToNeck = 1.7, tailWhip = 1.6;

    // 状態
    private double lift, vLift, yaw, vYaw, roll, vRoll, moving, lagF, lagT1, lagT2, raiseNow;
    private final double[] yawChain = new double[5];
    private double yawHead;
    /**
     * Both arrays are indexed by the constants below and hold OUT (12) values.
     */
    private final double[] cur = new double[12], old = new double[12];

    // cur[] の並び
    public static final int LIFT = 0, YAW = 1, ROLL = 2, FRONT_PITCH = 3, NECK_PITCH = 4,
            FRONT_YAW = 5, TAIL_YAW0 = 6, TAIL_YAW1 = 7, TAIL_YAW2 = 8, TAIL_YAW3 = 9,
            TAIL_PITCH0 = 10, TAIL_PITCH2 = 11, OUT = 12;

    /** off=中線からのずれ，plant=接地中か，g=遊脚の進み，side=左右の符号，m=走っているか。 */
    public void tick(double[] off, boolean[] plant, float[] g, int[] side, boolean m) {
        // Eases 18% of the way per tick, so one running tick from rest gives 0.18 and the sway
        // fades in and out instead of snapping.
        moving += ((m ? 1 : 0) - moving) * 0.18;
        double below = 0, yaw = 0, roll = 0;
        boolean any = false;
        for (int i = 0; i < off.length; i++) {
            if (plant[i]) {
                // Capping h at 0.95*legLen keeps the square root positive; for legLen 2 and h 1
                // the hip drops 2 - sqrt(3) ≈ 0.27, and the deepest planted foot wins.
                double h = Math.min(Math.abs(off[i]), legLen * 0.95);
                below = Math.max(below, legLen - Math.sqrt(legLen * legLen - h * h));
                any = true;
            } else {
                // Only swinging legs add roll, peaking mid-swing where g = 0.5 gives sin = 1.
                roll += side[i] * Math.sin(Math.PI * g[i]);
            }
            yaw += side[i] * off[i];
        }

        // With no planted foot there is no bob; a yaw sum of 3 over yawSpan 2 clamps to 1 and
        // targets -yawMax.
        drive((any ? -bobGain * below : 0) * moving, (-yawMax * clamp(yaw / yawSpan, -1, 1)) * moving,
                (-rollMax * clamp(roll, -1, 1)) * moving, raise * moving);
    }

    /** 1 tick 分の更新（ばねを4回に分けて細かく追う）。目標を直接いじる時もここを通す。 */
    public void drive(double targetLift, double targetYaw, double targetRoll, double targetRaise) {
        // Copies before updating so get interpolates from last tick's output.
        System.arraycopy(cur, 0, old, 0, 12);
        raiseNow += (targetRaise - raiseNow) * 0.2;
        double dt = 1.0 / 4;
        // Four Euler substeps of 0.25 keep the spring integration steady at these gains.
        for (int i = 0; i < 4; i++) {
            vLift += (springLift * springLift * (targetLift - lift) - 2 * dampLift * springLift * vLift) * dt;
            lift += vLift * dt;
            vYaw += (springTurn * springTurn * (targetYaw - yaw) - 2 * springTurn * vYaw) * dt;
            yaw += vYaw * dt;
            vRoll += (springTurn * springTurn * (targetRoll - roll) - 2 * springTurn * vRoll) * dt;
            roll += vRoll * dt;
        }
        lagF += (lift - lagF) * lagFront;
        lagT1 += (lift - lagT1) * lagTail;
        // lagT2 chases lagT1, not lift, giving the tail a second, slower stage.
        lagT2 += (lagT1 - lagT2) * lagTail;

        // Front pitch is proportional to how far the lagged lift trails the current lift, so it is
        // zero once lift holds still.
        double front = frontPitchPer * (lagF - lift);
        // The head counters a headHold share of both the body-lift angle over the neck and the
        // front pitch.
        double head = -headHold * Math.toDegrees((lift + Math.toRadians(front) * hipsToNeck) / neckLen)
                - headHold * front;
        yawHead += (yaw - yawHead) * 0.6;
        yawChain[0] = yaw;
        // Each link moves 25% toward the one before it, so a yaw change travels down the chain
        // over several ticks.
        for (int i = 1; i < 5; i++) yawChain[i] += (yawChain[i - 1] - yawChain[i]) * lagYaw;

        cur[LIFT] = lift + raiseNow;
        cur[YAW] = yaw;
        cur[ROLL] = roll;
        cur[FRONT_PITCH] = front;
        cur[NECK_PITCH] = head;
        cur[FRONT_YAW] = -headHold * yawHead;
        // Tail yaw is the neighbour difference times tailWhip: zero when the chain has settled,
        // swinging while yaw changes.
        for (int i = 0; i < 4; i++) cur[TAIL_YAW0 + i] = tailWhip * (yawChain[i + 1] - yawChain[i]);
        cur[TAIL_PITCH0] = tailPitchPer * (lagT1 - lift);
        cur[TAIL_PITCH2] = tailPitchPer * (lagT2 - lagT1);
    }

    public double get(int i, float partial) {
        // partial 0 returns last tick's value and 1 the current one.
        return old[i] + (cur[i] - old[i]) * partial;
    }

    public double moving() {
        return moving;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
