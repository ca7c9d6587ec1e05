package com.veltera.overgrownvegetation.entity.flyer;

/**
 * 通用飞行「躯干」：转向/爬升/速度动力学 + 机身姿态。无 MC 依赖，
 * 实体只把自己的量经 {@link Params} 喂进来、管碰撞与走位。
 * <p>{@link #bankDeg(double, double)} 按速度与转向率算滚转角。
 * <p>坐标约定：航向 0=南(+Z)；前进方向 = (-sin(heading), cos(heading))。
 * <p>推进速度 {@link #speed} 方块/刻，不低于 minSpeed×0.5。
 * <p>平流风经 {@code (windX,windZ)} 馈入：{@link #step} 把按 windFactor 缩放的水平风加到合速上，宿主不用叠。
 */
public final class FlightBody {
    /** {@link #bankDeg} 的等效重力加速度(方块/刻²)：滚转≈atan(v·Δheading/G)。 */
    public static final double BANK_G = 0.07;
    /** {@link #bankDeg} 的滚转角上限(度)。 */
    public static final double BANK_MAX = 55.0;

    // =================== 参数 ===================
    /** 可调参数集合。 */
    public static final class Params {
        // -- 巡航 --
        /** 巡航推进(方块/刻) */
        public double cruise = 0.7;
        /** 最低推进(方块/刻) */
        public double minSpeed = 0.25;
        /** 最高推进(方块/刻) */
        public double maxSpeed = 0.95;
        /** 提速(方块/刻²) */
        public double accel = 0.015;
        /** 减速(方块/刻²) */
        public double decel = 0.025;

        // -- 转向 / 倾斜 --
        /** 参考每刻最大转向(度)：速度低于 cruise×0.75 时按反比放大 */
        public double maxTurnDeg = 4.0;
        /** 转向硬上限(度/刻) */
        public double maxTurnCapDeg = 9.0;
        /** 转向加速度(度/刻²) */
        public double turnAccelDeg = 0.6;
        /** 转向增益(1/刻)：期望转向率=航向误差×此值 */
        public double turnGain = 0.12;
        /** 爬升速率上限(方块/刻) */
        public double climbMax = 0.15;
        /** 下沉速率上限(方块/刻，正数) */
        public double sinkMax = 0.1;
        /** 爬升/下沉速率加速度(方块/刻²) */
        public double vyAccel = 0.012;
        /** 爬升信号到竖直速度的系数 */
        public double climbGain = 0.08;
        /** 失速速损系数：转向率超过 maxTurn 一半后，按比例扣减目标速度(满转时扣 cruise×stallLoss) */
        public double stallLoss = 0.06;
        /** 爬升阻力：上升时每刻扣减 vy×此值的推进 */
        public double climbCost = 0.04;
        /** 平流风比例。0=不吹、1=全风 */
        public double windFactor = 1.0;
        /** 随机抖头角(度)，0=不抖。 */
        public double flutterDeg = 0;
        /** 随机抖高(方块)，0=不抖。 */
        public double flutterBob = 0;
        /** 抖动周期(刻)。 */
        public double flutterPeriod = 30.0;
    }

    // =================== 躯干动力学状态(实体持有并每刻驱动) ===================
    /** 航向(度,0=南) */
    public double heading;
    /** 当前推进(方块/刻) */
    public double speed;
    /** 当前爬升速率(方块/刻，正升负沉) */
    public double vy;
    /** 转向率(度/刻，有符号) */
    public double turnRate;
    /** 本刻水平合速(方块/刻，含风)·由 {@link #step} 算；宿主以此 move */
    public double vx, vz;

    // =================== step ===================

    /** 当前速度下的每刻最大转向(度)：速度越低转得越快，以 maxTurnCapDeg 封顶。 */
    public double maxTurn(Params p) {
        // With the defaults, turning is 4°/tick at or above 0.525 speed. It grows inversely below
        // that, reaching 8.4° at 0.25, and never exceeds 9°.
        double speedNorm = Math.max(Math.min(speed, p.cruise * 0.75), p.minSpeed);
        return Math.min(p.maxTurnCapDeg, p.maxTurnDeg * p.cruise * 0.75 / speedNorm);
    }

    /**
     * 步一刻运动：按 {@code targetHeading} 在最大转向内转向；竖直速度向爬升信号渐变；
     * 速度向 {@code targetSpeed} 靠拢，受加速/减速、失速速损与爬升阻力影响；最后叠加平流风。
     */
    public void step(Params p, double targetHeading, double targetSpeed, double targetClimb, double wx, double wz) {
        double maxT = maxTurn(p);
        // 期望转向率 = 航向误差×增益，限在最大转向内
        double err = wrapDeg(targetHeading - heading);
        double desired = clamp(err * p.turnGain, -maxT, maxT);
        // The turn rate changes by at most turnAccelDeg per tick.
        turnRate += clamp(desired - turnRate, -p.turnAccelDeg, p.turnAccelDeg);
        // Clamped again so the turn rate stays within this tick's maxT.
        turnRate = clamp(turnRate, -maxT, maxT);
        heading = wrapDeg(heading + turnRate);

        // 爬升率 —— 渐变到 targetClimb 对应的竖直速度
        double vyTarget = clamp(targetClimb * p.climbGain, -p.sinkMax, p.climbMax);
        vy += clamp(vyTarget - vy, -p.vyAccel, p.vyAccel);

        // 推进向 targetSpeed 靠拢；急转时扣减目标速度
        double stall = clamp(targetSpeed, p.minSpeed, p.maxSpeed);
        double f = Math.abs(turnRate) / maxT;
        if (f > 0.5) {
            stall -= p.cruise * p.stallLoss * (f - 0.5) * 2;   // f=0.5 时 0,f=1 时 -cruise·stallLoss
        }
        double ds = stall - speed;
        speed += ds > 0 ? Math.min(ds, p.accel) : Math.max(ds, -p.decel);
        // 爬升阻力
        if (vy > 0) speed -= vy * p.climbCost;
        // The floor is half of minSpeed, so stall loss and climb cost can push speed below
        // minSpeed.
        speed = clamp(speed, p.minSpeed * 0.5, p.maxSpeed);

        // 沿航向前进并叠加平流风
        double rad = Math.toRadians(heading);
        // Heading 0 moves along +Z, and heading 90 moves along −X.
        vx = -Math.sin(rad) * speed + wx * p.windFactor;
        vz = Math.cos(rad) * speed + wz * p.windFactor;
    }

    // =================== 机身姿态 ===================
    /**
     * 滚转角(度)：atan(speed·Δheading/BANK_G)，限在 ±BANK_MAX 内。
     */
    public static double bankDeg(double speed, double dHeadingDeg) {
        // For example, speed 0.7 turning 4°/tick gives atan(0.7·0.0698/0.07) ≈ 35°.
        return clamp(Math.toDegrees(Math.atan(speed * Math.toRadians(dHeadingDeg) / BANK_G)),
                -BANK_MAX, BANK_MAX);
    }

    /** 前进方向→yaw 角(度)：方向 (-sin(yaw), cos(yaw))。 */
    public static double yawOf(double moveX, double moveZ) {
        // Inverse of the forward convention, so yawOf(-sin h, cos h) returns h.
        return Math.toDegrees(Math.atan2(-moveX, moveZ));
    }

    // =================== 工具 ===================
    /** 归一化角到 [-180,180)。 */
    public static double wrapDeg(double d) {
        // Java's % keeps the dividend's sign, so values in (−360,360) are folded once. For
        // example, −190 becomes 170 and 540 becomes −180.
        d %= 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    static double clamp(double v, double lo, double hi) {
        // NaN fails both comparisons and is returned unchanged.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
