/*
 * Moves a flyer in straight dashes between chosen points and then holds it in place at an anchor.
 * The entity owns an instance and calls step once per tick with its position, wind and blocked
 * flag. holdAt and dartTo switch phase and reset the tick counter. In DART, velocity is rebuilt
 * each tick from a braking-distance speed cap. In HOLD, velocity is first braked below
 * holdMaxSpeed and then steered back to the anchor with a bounded change per tick. pickSpot is
 * separate and stateless: it samples candidate destinations using the supplied random source and
 * Space queries, then keeps the highest-scoring one that passes every filter.
 */
package com.veltera.overgrownvegetation.entity.flyer;

import java.util.function.DoubleSupplier;

/**
 * 「点到点停靠」速度模型：直线高速蹿到目标点，提前刹车、到位后原地悬停，
 * 保持不动直至下次换位。本类只管把机身从 A 推到附近的 B 并停住，并负责选一个停靠位。
 *
 * <p>机制：
 * <ul>
 *   <li>{@code DART} 直线巡航：每刻至多加速 {@link Params#dartAccel} 到 {@link Params#dartMax}，
 *       按 {@link Params#dartBrake} 提前刹车，刚好停在到位点。巡航时按 {@link Params#windFactor} 顺风。</li>
 *   <li>{@code HOLD} 悬停锚定：慢速向锚回归；仍有余速时先逐刻刹停。</li>
 *   <li>换位：{@link #pickSpot} 随机采样候选位并打分（轻量 RNG，无寻路）。</li>
 * </ul>
 */
public final class DartHover {

    // =================== 参数 ===================
    /** 可调参数集合。 */
    public static final class Params {
        /** 巡航最高速(方块/刻) */
        public double dartMax = 1.0;
        /** 巡航加速(方块/刻²)：每刻沿直线把速度蹬向巡航 */
        public double dartAccel = 0.2;
        /** 巡航刹车率(方块/刻²)：接近目标时按至多此减速率减速 */
        public double dartBrake = 0.22;
        /** 悬停时的刹车率(恒减速、不反扑) */
        public double stopDecel = 0.3;
        /** 悬停锚定增益(1/刻)：目标速=偏差×此值,再封顶 holdMaxSpeed */
        public double holdGain = 0.4;
        /** 悬停允许的最高漂速(方块/刻) */
        public double holdMaxSpeed = 0.15;
        /** 到位半径：巡航进入此距 -> 改悬停锚 */
        public double arrive = 0.08;
        /** 巡航保险超时(刻)：到不了就改悬停锚 */
        public int dartGiveUp = 60;
        /** 巡航时把平流风按此比例顺推进。0=纯硬蹿不随风、1=全风 */
        public double windFactor = 0.5;
    }

    /** 世界查询接口（由实体用真实碰撞盒实现）。点用中心坐标。 */
    public interface Space {
        /** 中心放在 (x,y,z) 是否可站。 */
        boolean fits(double x, double y, double z);
        /** 从 (sx,sy,sz) 到 (ex,ey,ez) 的直线途中是否无阻挡。 */
        boolean clearPath(double sx, double sy, double sz, double ex, double ey, double ez);
        /** (x,y,z) 处的可见性检查（选位时加分用）。 */
        boolean canSee(double x, double y, double z);
        /** (x,z) 处地面高度；返回 NaN=无地面。 */
        double floorAt(double x, double z);
    }

    // =================== 状态（实体持有并每刻驱动） ===================
    public enum Phase { HOLD, DART }

    /**
     * Starts in HOLD with the anchor NaN; the first step anchors at the entity's own position.
     */
    public Phase phase = Phase.HOLD;
    /** 悬停锚点（NaN=未初始化）+ 巡航目标点 */
    public double ax = Double.NaN, ay, az, tx, ty, tz;
    /** 当前速度(方块/刻) */
    public double vx, vy, vz;
    /** 当前阶段已跑 tick 数(巡航超时用) */
    public int phaseTicks;

    /** 在 (x,y,z) 处悬停：以此为锚 */
    public void holdAt(double x, double y, double z) {
        this.ax = x;
        this.ay = y;
        this.az = z;
        phase = Phase.HOLD;
        phaseTicks = 0;
    }

    /** 发起巡航到 (x,y,z) */
    public void dartTo(double x, double y, double z) {
        tx = x;
        ty = y;
        tz = z;
        phase = Phase.DART;
        phaseTicks = 0;
    }

    public boolean holding() { return phase == Phase.HOLD; }

    /** 是否已停稳：悬停锚 + 速度为 0 */
    public boolean settled() {
        return phase == Phase.HOLD && vx == 0 && vy == 0 && vz == 0;
    }

    /** 当前水平+竖向合速(方块/刻) */
    public double speed() {
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    /**
     * 步进一刻：当前位 (x,y,z)、顺推平流风 (windX,windZ)、blocked=被阻挡。
     * 更新 {@link #vx}/{@link #vy}/{@link #vz}。
     */
    public void step(Params p, double x, double y, double z, double windX, double windZ, boolean blocked) {
        phaseTicks++;
        // Lazy anchor set-up, so an instance that was never placed holds where it first steps.
        if (Double.isNaN(ax)) holdAt(x, y, z);

        if (phase == Phase.DART) {
            // A blocked flag only aborts a dash after more than 2 ticks. The timeout also ends it
            // once phaseTicks exceeds dartGiveUp, and the anchor is then taken at the current
            // position.
            boolean giveUp = phaseTicks > p.dartGiveUp || (blocked && phaseTicks > 2);
            if (giveUp) holdAt(x, y, z);
        }

        if (phase == Phase.DART) {
            double dx = tx - x, dy = ty - y, dz = tz - z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // On arrival the anchor snaps to the target point, not the current position, so HOLD
            // pulls the last few hundredths of a block in.
            if (dist < p.arrive) { holdAt(tx, ty, tz); }
            else {
                double ux = dx / dist, uy = dy / dist, uz = dz / dist;
                double ah = vx * ux + vy * uy + vz * uz;   // 当前速度在目标方向上的分量
                // vStop is the speed from which constant deceleration dartBrake stops exactly
                // after dist. For dist=2 and brake 0.22 it is √0.88≈0.94, under dartMax 1.0.
                double vStop = Math.sqrt(2 * p.dartBrake * dist);
                double vCap = Math.min(p.dartMax, vStop);
                // Below the cap, speed rises by dartAccel from max(0, ah), which drops any
                // backward component. Above the cap, it falls by at most dartBrake per tick but
                // not below vCap.
                double vs = ah < vCap ? Math.min(vCap, Math.max(0, ah) + p.dartAccel)
                        : Math.max(vCap, ah - p.dartBrake);
                vs = Math.min(vs, dist);                   // 绝不冲过目标
                // Wind influence fades as the dash slows. At vs=0.5 with the defaults, windShare
                // is 0.5×0.5=0.25.
                double windShare = p.windFactor * Math.min(1.0, vs / p.dartMax);
                // Velocity is replaced, not blended, so any sideways leftover from earlier ticks
                // is discarded; wind is horizontal only.
                vx = ux * vs + windX * windShare;
                vy = uy * vs;
                vz = uz * vs + windZ * windShare;
                return;
            }
        }

        // HOLD 悬停锚定
        double sp = speed();
        if (sp > p.holdMaxSpeed) {
            // 余速过大：恒减 stopDecel 刹车，锚点跟到下一位置
            double s = Math.max(0, sp - p.stopDecel) / sp;
            vx *= s; vy *= s; vz *= s;
            // The anchor follows to the next position, so once braked the flyer holds where it
            // stopped instead of being pulled back.
            ax = x + vx; ay = y + vy; az = z + vz;
            return;
        }
        double dx = ax - x, dy = ay - y, dz = az - z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Snapping velocity to exactly zero here is what lets settled() return true.
        if (dist < p.arrive * 0.5 && sp <= p.stopDecel) { vx = 0; vy = 0; vz = 0; return; }
        // The return speed is proportional to the gap and capped. A gap of 1 gives 0.15, and a gap
        // of 0.2 gives 0.08.
        double cap = Math.min(p.holdMaxSpeed, dist * p.holdGain);
        double tvx = dist > 1e-9 ? dx / dist * cap : 0;
        double tvy = dist > 1e-9 ? dy / dist * cap : 0;
        double tvz = dist > 1e-9 ? dz / dist * cap : 0;
        // If the capped speed would cover the whole gap in one tick, the exact offset is used so
        // the anchor is reached without overshoot.
        if (cap >= dist) { tvx = dx; tvy = dy; tvz = dz; }
        double mx = tvx - vx, my = tvy - vy, mz = tvz - vz, mm = Math.sqrt(mx * mx + my * my + mz * mz);
        // Limits the change vector's length, not each axis, so the direction of correction is
        // preserved.
        double lim = mm > p.stopDecel ? p.stopDecel / mm : 1.0;   // 速度变化每刻至多 stopDecel
        vx += mx * lim; vy += my * lim; vz += mz * lim;
    }

    // =================== 选位（静态工具 + SpotRules） ===================
    /** 选位参数。 */
    public static final class SpotRules {
        public double aboveMin = 8, aboveMax = 20,     // 有目标时高出目标的范围
                radiusMin = 5, radiusMax = 14,         // 绕目标的半径
                hopMin = 4, hopMax = 14,               // 每次蹿的距离
                reuseGap = 4,                          // 与最近落位的最小间距
                idleRadius = 16,                       // 无目标时绕 home 的半径
                idleAboveMin = 3, idleAboveMax = 8;    // 无目标时离地高度
        /**
         * Number of samples per call. If every sample is rejected, pickSpot returns null.
         */
        public int tries = 16;
    }

    /**
     * 选落位：返回 {@code [x,y,z,seen]} 或 null。
     * 三种模式：
     * <ul>
     *   <li>{@code hasTarget} 且远距({@code |目标-实体|>radiusMax+hopMax}) → 朝目标方向跳一段。</li>
     *   <li>{@code hasTarget} 且近距 → 绕目标 radiusMin~radiusMax 找位。</li>
     *   <li>无目标 → 在 home 周围随机取点，离地 idleAboveMin~idleAboveMax。</li>
     * </ul>
     * 评分：{@code Space.canSee} 通过 +100(仅有目标时) − |跳距 − hop中| − 0.5×|高出目标 − above中|(仅有目标时)。
     * {@code (entX,entY,entZ)} 实体当前中心；{@code recentSpots} 按每 3 个一组存最近落位。
     */
    public static double[] pickSpot(SpotRules sr, Space sp, DoubleSupplier r,
            double entX, double entY, double entZ, boolean hasTarget,
            double targetX, double targetY, double targetZ, double homeRestX, double homeRestZ,
            double[] recentSpots, int recentCount) {
        double[] best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Horizontal distance only. It is computed even without a target, but only used when
        // hasTarget is true.
        double dEnt = Math.sqrt((targetX - entX) * (targetX - entX) + (targetZ - entZ) * (targetZ - entZ));
        // 目标太远：朝目标方向跳，而非绕目标找位
        boolean hopping = hasTarget && dEnt > sr.radiusMax + sr.hopMax;

        for (int trial = 0; trial < sr.tries; trial++) {
            double cx, cz, cy;
            if (hopping) {
                // 朝目标方向 ±35° 跳半个到一个 hopMax
                double toward = Math.atan2(targetZ - entZ, targetX - entX)
                        + (r.getAsDouble() * 2 - 1) * Math.toRadians(35);
                // Hop length is drawn from the upper half of [hopMin, hopMax], which is 9–14 with
                // the defaults.
                double hop = lerp(r.getAsDouble(), sr.hopMin + (sr.hopMax - sr.hopMin) * 0.5, sr.hopMax);
                cx = entX + Math.cos(toward) * hop;
                cz = entZ + Math.sin(toward) * hop;
                cy = targetY + lerp(r.getAsDouble(), sr.aboveMin, sr.aboveMax);
            } else if (hasTarget) {
                double theta = r.getAsDouble() * Math.PI * 2;
                double rad = lerp(r.getAsDouble(), sr.radiusMin, sr.radiusMax);
                cx = targetX + Math.cos(theta) * rad;
                cz = targetZ + Math.sin(theta) * rad;
                cy = targetY + lerp(r.getAsDouble(), sr.aboveMin, sr.aboveMax);
            } else {
                double theta = r.getAsDouble() * Math.PI * 2;
                // The square root of the random value spreads points evenly over the disc's area
                // rather than bunching them at the centre.
                double rad = Math.sqrt(r.getAsDouble()) * sr.idleRadius;
                cx = homeRestX + Math.cos(theta) * rad;
                cz = homeRestZ + Math.sin(theta) * rad;
                double gy = sp.floorAt(cx, cz);   // NaN=无地面
                // A sample with no floor still uses up one of the tries.
                if (Double.isNaN(gy)) continue;
                cy = gy + lerp(r.getAsDouble(), sr.idleAboveMin, sr.idleAboveMax);
            }

            // 长段(>hopMax)按比例截回而不丢弃；太近的丢弃
            double ddx = cx - entX, ddy = cy - entY, ddz = cz - entZ;
            double dCand = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
            // Over-long candidates are pulled back along the same line. A candidate 20 blocks away
            // is scaled by 14/20=0.7.
            if (dCand > sr.hopMax) {
                double k = sr.hopMax / dCand;
                cx = entX + ddx * k; cy = entY + ddy * k; cz = entZ + ddz * k;
                dCand = sr.hopMax;
            }
            // Candidates shorter than half of hopMin are rejected, which is under 2 blocks with
            // the defaults.
            if (dCand < sr.hopMin * 0.5) continue;
            if (near(cx, cy, cz, recentSpots, recentCount, sr.reuseGap)) continue;
            if (!sp.fits(cx, cy, cz)) continue;
            if (!sp.clearPath(entX, entY, entZ, cx, cy, cz)) continue;   // 直线途中无阻挡
            boolean seen = hasTarget && sp.canSee(cx, cy, cz);

            // 打分：可见性主导 + 跳距适中 +(有目标时)高度适中
            double score = (seen ? 100 : 0) - Math.abs(dCand - (sr.hopMin + sr.hopMax) * 0.5);
            if (hasTarget) score -= Math.abs(cy - targetY - (sr.aboveMin + sr.aboveMax) * 0.5) * 0.5;
            if (score > bestScore) {
                bestScore = score;
                // Element 3 carries the visibility result as 1.0 or 0.0.
                best = new double[]{cx, cy, cz, seen ? 1.0 : 0.0};
            }
        }
        return best;
    }

    /** (x,y,z) 是否离 {@code spots} 前 {@code count} 个点(每 3 个一组)中任一点小于 {@code gap}。 */
    static boolean near(double x, double y, double z, double[] spots, int count, double gap) {
        // Compares squared distances so no square root is needed. count is a number of points, so
        // spots must hold at least 3×count values.
        double gap2 = gap * gap;
        for (int i = 0; i < count; i++) {
            double dx = spots[i * 3] - x;
            double dy = spots[i * 3 + 1] - y;
            double dz = spots[i * 3 + 2] - z;
            if (dx * dx + dy * dy + dz * dz < gap2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a at t=0 and b at t=1, with no clamping of t.
     */
    static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }
}
