/*
 * Models wind as a slowly changing base breeze plus up to a few elliptical gust fronts that travel
 * across the world toward the player. tick advances the clock, eases the base strength and
 * direction, spawns and culls fronts, and stores now, which forceGust, describe and the getters
 * reuse, so tick must run before those are meaningful. strength and velocity sample the field at a
 * point by adding each front's contribution to the rippled base and capping the sum at
 * MAX_STRENGTH before applying the data-driven multiplier. setPrevailing, setWeather and
 * setSporeGale feed outside conditions into fields that tick, nextInterval and spawnGust read.
 * fillGusts packs the live fronts into a float array for a shader.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.data.AtmosphereTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 弱い基調風と、その上を横切る「突風」の前線からなる風のフィールド。
 *
 * <p>前線の中身(強さ・速さ・大きさ・間隔)は {@link AtmosphereTable.WindParams} が持つ。</p>
 */
public final class GustField implements Wind {
    /**
     * Shared instance with an unseeded Random, so gust timing differs each run.
     */
    public static final GustField INSTANCE = new GustField(new Random());

    public static final int MAX_GUSTS = 4;
    public static final double MAX_STRENGTH = 1.2;

    static final class Gust {
        /** 前線の進む向きの単位ベクトル。 */
        final double dirX, dirZ;
        /** 1刻あたりの移動量。 */
        final double speed;
        /**
         * Start point and birth tick; the centre is extrapolated from these rather than moved each
         * tick.
         */
        final double startX, startZ, born;
        final double strength;
        /**
         * Falloff lengths in front of, behind and to the side of the centre.
         */
        final double lenAhead, lenBehind, halfWidth;
        /** 胞子を運ぶ前線か。 */
        final boolean spore;
        Gust(double startX, double startZ, double dirX, double dirZ, double speed, double strength,
                double lenAhead, double lenBehind, double halfWidth, double born) {
            this(startX, startZ, dirX, dirZ, speed, strength, lenAhead, lenBehind, halfWidth, born, false);
        }
        Gust(double startX, double startZ, double dirX, double dirZ, double speed, double strength,
                double lenAhead, double lenBehind, double halfWidth, double born, boolean spore) {
            this.spore = spore;
            this.startX = startX; this.startZ = startZ;
            this.dirX = dirX; this.dirZ = dirZ; this.speed = speed; this.strength = strength;
            this.lenAhead = lenAhead; this.lenBehind = lenBehind; this.halfWidth = halfWidth;
            this.born = born;
        }

        double centerX(double t) { return startX + dirX * speed * (t - born); }
        double centerZ(double t) { return startZ + dirZ * speed * (t - born); }

        /** 60刻かけて滑らかに吹き上がる。 */
        double grownStrength(double t) {
            // Smoothstep on age: at 30 ticks g is 0.5 and the result is exactly half the strength.
            double g = Math.min(1.0, Math.max(0.0, (t - born) / 60.0));
            return strength * g * g * (3 - 2 * g);
        }

        /** 前線の近傍での寄与。前後で長さの違う楕円状に減衰する。 */
        double at(double x, double z, double now) {
            double rx = x - centerX(now), rz = z - centerZ(now);
            // 進行方向と、それに直交する方向への射影。
            double ahead = rx * dirX + rz * dirZ;
            double side = -rx * dirZ + rz * dirX;
            // Separate lengths ahead and behind give the front a sharp leading edge and a long
            // tail, or the reverse.
            double u = ahead / (ahead > 0 ? lenAhead : lenBehind);
            double w = side / halfWidth;
            double d2 = u * u + w * w;
            // 遠方は打ち切る。
            if (d2 > 12) return 0;
            // A point exactly lenAhead ahead on the axis has d2 = 1 and gets about 37% of the
            // grown strength.
            return grownStrength(now) * Math.exp(-d2);
        }
    }

    private final Random random;
    private final List<Gust> gusts = new ArrayList<>();
    /**
     * Starts from the table defaults until setParams replaces them.
     */
    private AtmosphereTable.WindParams params = AtmosphereTable.DEFAULT.wind();

    /** 卓越風の向き — NaN なら向きはドリフトに任せる。 */
    private double prevailingAngle = Double.NaN;
    /** 風向きのドリフト速度。 */
    private double baseAngleVel;
    /** 嵐の度合い(0..1)。 */
    private double storm;

    private double baseAngle;
    /** ゆったり変わる基調風の強さ。 */
    private double baseStrength = 0.12;
    private double baseTarget = 0.12;
    /**
     * Ticks until the base target is picked again.
     */
    private int baseRetargetIn = 400;

    private int nextGustIn = 600;
    private double now;

    /** 凪の日の度合い(0..1)。 */
    private double calmDay;
    /** 暴風の日の度合い(0..1)。 */
    private double galeDay;
    /** 凪の日に前線を間引く率(1で凪の間は前線が生まれない)。 */
    private double calmGustStop = 1.0;
    /** 凪の日に基調風に残る割合。 */
    private double calmBreath = 1.0;
    /** 暴風の日の突風間隔の係数(0で間髪を入れず吹き付ける)。 */
    private double galeInterval = 1.0;
    /** 暴風の日に前線の強さへ足す分。 */
    private double galeBonus = 0.0;
    /** 暴風の日の基調風の下限。 */
    private double galeBetween;
    /** 胞子を運ぶ前線の発生率と、その強さの加算分。 */
    private double sporeChance = 0.0;
    private double sporeBonus = 0.0;
    /** 現役の前線の寄与にかける倍率。 */
    private double gustScale = 1.0;

    GustField(Random random) {
        this.random = random;
        this.baseAngle = random.nextDouble() * Math.PI * 2;
    }

    /** データ駆動の調整値を注入する。 */
    public void setParams(AtmosphereTable.WindParams params) {
        this.params = params;
    }

    /**
     * 卓越風の向きと嵐の度合いを受け取る。{@code NaN} なら向きはドリフトに戻り、嵐も止む。
     */
    public void setPrevailing(double angle, double windStrength) {
        // On the first real angle the direction jumps there instead of easing from a random start.
        if (Double.isNaN(prevailingAngle) && !Double.isNaN(angle)) baseAngle = angle; // 最初の一回は向きをそのまま合わせる
        prevailingAngle = angle;
        // Storm rises from 0 at strength 2.2 to 1 at 3.0 through a smoothstep; at 2.6, s is 0.5
        // and storm is 0.5.
        double s = Double.isNaN(angle) ? 0 : Math.max(0, Math.min(1, (windStrength - 2.2) / 0.8));
        storm = s * s * (3 - 2 * s);
    }

    /**
     * 世界座標に固定されたフィールドを1刻進める。
     * @param now 現在の刻
     */
    public void tick(double now, double playerX, double playerZ) {
        this.now = now;
        AtmosphereTable.WindParams p = this.params;

        // 基調風の目標は時々選び直す。
        if (--baseRetargetIn <= 0) {
            // The target is uniform between calmMin and calmMax and is held for 400 to 899 ticks.
            baseTarget = p.calmMin() + random.nextDouble() * (p.calmMax() - p.calmMin());
            baseRetargetIn = 400 + random.nextInt(500);
        }
        // 嵐では目標を stormCalm へ寄せる。
        double t = baseTarget + (p.stormCalm() - baseTarget) * storm;
        // 凪の日は基調風を弱め、暴風の日は下限を上げる。
        double calm = Math.max(t * (1 - (1 - calmBreath) * calmDay) * (1 - storm) + t * storm,
                galeBetween * galeDay);
        // Moves 0.4% of the gap per tick, so base strength changes over hundreds of ticks.
        baseStrength += (calm - baseStrength) * 0.004;

        // 風向き: 卓越風があればそちらへ引っ張り、なければランダムにドリフトする。
        if (Double.isNaN(prevailingAngle)) {
            // Damped random walk on angular velocity keeps the drift smooth instead of jittering.
            baseAngleVel = baseAngleVel * 0.985 + random.nextGaussian() * 0.00025;
            baseAngle += baseAngleVel;
        } else {
            // IEEEremainder gives the signed shortest difference in -pi..pi, so the angle turns
            // the short way at 2% per tick.
            baseAngle += Math.IEEEremainder(prevailingAngle - baseAngle, Math.PI * 2) * 0.02;
            baseAngleVel = 0;
        }

        // 前線の発生。
        if (--nextGustIn <= 0) {
            // 凪の日の間引きは抽選する。
            if (random.nextDouble() >= calmGustStop * calmDay) spawnGust(playerX, playerZ, now);
            nextGustIn = nextInterval();
        }
        // 凪の日は現役の前線の寄与も絞る。
        gustScale += ((1 - calmGustStop * calmDay) - gustScale) * 0.01;
        // 暴風の日は前線の間隔を詰める。
        if (galeDay > 0.5) nextGustIn = Math.min(nextGustIn, (int) (p.gustIntervalMax() * 20 * galeInterval));

        // 抜けたものと古いものを落とす。
        Iterator<Gust> it = gusts.iterator();
        while (it.hasNext()) {
            Gust g = it.next();
            double rx = playerX - g.centerX(now), rz = playerZ - g.centerZ(now);
            // 前線の後ろへ十分離れたか — 進行方向への射影で測る。
            double ahead = rx * g.dirX + rz * g.dirZ;
            // Removes fronts that have passed more than three tail lengths plus 20 blocks beyond
            // the player, or are older than 2400 ticks.
            if (ahead < -(g.lenBehind * 3 + 20) || now - g.born > 2400) it.remove(); // 2分で霧散
        }
    }

    private int nextInterval() {
        AtmosphereTable.WindParams p = this.params;
        // Interval parameters are multiplied by 20 to get ticks.
        double base = (p.gustIntervalMin() + random.nextDouble() * (p.gustIntervalMax() - p.gustIntervalMin())) * 20;
        // 嵐と暴風の日は間隔を縮める。
        return (int) (base * (1 - (1 - p.stormIntervalScale()) * storm) * (1 - (1 - galeInterval) * galeDay));
    }

    /** 天候の調整値を受け取る。 */
    public void setWeather(double calm, double gale, double calmStop, double calmBreath,
            double galeInterval, double galeBonus, double galeBetween) {
        this.calmDay = Math.max(0, Math.min(1, calm));
        this.galeDay = Math.max(0, Math.min(1, gale));
        this.calmGustStop = calmStop;
        this.calmBreath = calmBreath;
        this.galeInterval = galeInterval;
        this.galeBonus = galeBonus;
        this.galeBetween = galeBetween;
    }

    /** 暴風の日の度合い(0..1)。 */
    public double galeDay() {
        return galeDay;
    }

    /** 胞子を運ぶ前線の発生率と加算分を受け取る。 */
    public void setSporeGale(double rate, double bonus) {
        this.sporeChance = rate;
        this.sporeBonus = bonus;
    }

    private double between(double lo, double hi) {
        return lo + random.nextDouble() * (hi - lo);
    }

    private void spawnGust(double playerX, double playerZ, double now) {
        // At the cap the spawn is dropped, and the caller still reschedules.
        if (gusts.size() >= MAX_GUSTS) return; // 常時4本までに抑える
        AtmosphereTable.WindParams p = this.params;
        // 基調風の向きの周りに散らす。
        double dir = baseAngle + (random.nextDouble() - 0.5) * 0.7;
        double dx = Math.cos(dir), dz = Math.sin(dir);
        // 風上の遠くで発生し、プレイヤーの方へ渡ってくる。
        double dist = between(p.spawnDistanceMin(), p.spawnDistanceMax());
        // Offsets the start up to 8 blocks either side so fronts do not all cross the player
        // head-on.
        double sideOff = (random.nextDouble() - 0.5) * 16; // 進行方向と直交に少しずらす
        boolean sporeFront = random.nextDouble() < sporeChance;
        gusts.add(new Gust(
                playerX - dx * dist - dz * sideOff,
                playerZ - dz * dist + dx * sideOff,
                dx, dz,
                between(p.frontSpeedMin(), p.frontSpeedMax()) / 20.0,
                between(p.gustStrengthMin(), p.gustStrengthMax()) + 0.2 * storm + galeBonus * galeDay
                        + (sporeFront ? sporeBonus : 0),
                between(p.frontAheadMin(), p.frontAheadMax()),
                between(p.frontBehindMin(), p.frontBehindMax()),
                between(p.frontHalfWidthMin(), p.frontHalfWidthMax()),
                now, sporeFront));
    }

    /** 確認用: 基調風の向きに沿って前線を寄せる。 */
    public void forceGust(double playerX, double playerZ) {
        forceGust(playerX, playerZ, false);
    }

    /** 確認用: 胞子を運ぶ前線も寄せられる。 */
    public void forceGust(double playerX, double playerZ, boolean spore) {
        AtmosphereTable.WindParams p = this.params;
        // 風上から基調風の向きに渡らせる。
        double dx = Math.cos(baseAngle), dz = Math.sin(baseAngle);
        double d = p.spawnDistanceMin();
        // Uses fixed speed and strength with the widest configured shape, independent of storm and
        // gale.
        gusts.add(new Gust(playerX - dx * d, playerZ - dz * d, dx, dz,
                0.225, 0.9 + (spore ? sporeBonus : 0), p.frontAheadMax(),
                p.frontBehindMax(), p.frontHalfWidthMax(), now, spore));
        while (gusts.size() > MAX_GUSTS) gusts.remove(0);
        // A forced spore front pushes the next natural front at least 600 ticks away.
        if (spore) nextGustIn = Math.max(nextGustIn, 20 * 30);
    }

    /** 描画用: 生きている前線と、現在の刻。 */
    List<Gust> gusts() { return gusts; }
    double now() { return now; }

    /** 前線を消し、次の前線までの間を長くする。 */
    public void calm() {
        gusts.clear();
        nextGustIn = 20 * 60;
    }

    /** 前線と卓越風・嵐をリセットする。 */
    public void reset() {
        gusts.clear();
        prevailingAngle = Double.NaN;
        storm = 0;
        nextGustIn = 400 + random.nextInt(800);
    }

    /**
     * 基調風に、場所と時刻によるゆらぎを重ねる。
     */
    private double calmAt(double x, double z, double now) {
        // Adds a moving ripple of up to plus or minus 25% that varies over space and time.
        return baseStrength * (1 + 0.25 * Math.sin(x * 0.13 + now * 0.031) * Math.sin(z * 0.11 - now * 0.027));
    }

    @Override
    public double strength(double x, double z, double now) {
        double s = calmAt(x, z, now);
        for (Gust g : gusts) s += g.at(x, z, now) * gustScale;
        // Caps the total before scaling, so params.strength() also scales MAX_STRENGTH.
        return Math.min(MAX_STRENGTH, s) * params.strength();
    }

    @Override
    public void velocity(double x, double z, double now, double[] out) {
        double s = calmAt(x, z, now);
        // The base wind blows along baseAngle, and each front pushes along its own heading.
        double vx = s * Math.cos(baseAngle), vz = s * Math.sin(baseAngle);
        for (Gust g : gusts) {
            double c = g.at(x, z, now) * gustScale;
            vx += c * g.dirX;
            vz += c * g.dirZ;
        }
        double len = Math.sqrt(vx * vx + vz * vz);
        // Caps the vector length rather than each component, keeping the direction unchanged.
        double scale = (len > MAX_STRENGTH ? MAX_STRENGTH / len : 1.0) * params.strength();
        out[0] = vx * scale;
        out[1] = vz * scale;
    }

    @Override
    public double dirX() {
        return Math.cos(baseAngle);
    }

    @Override
    public double dirZ() {
        return Math.sin(baseAngle);
    }

    public double maxStrength() {
        return MAX_STRENGTH * params.strength();
    }

    public double calmStrength() {
        return baseStrength * params.strength();
    }

    /** 嵐の度合い(0..1)。 */
    public double storm() {
        return storm;
    }

    public int gustCount() {
        return gusts.size();
    }

    /**
     * シェーダ用に前線を詰める(1前線8 float)。
     * カメラ相対の中心x,z、向きx,z、強さ(成長・倍率込み)、lenAhead、lenBehind、halfWidth。
     */
    public void fillGusts(double now, double camX, double camZ, float[] out) {
        // Zeroing first leaves unused slots with zero strength, so a shader reading all slots sees
        // nothing there.
        java.util.Arrays.fill(out, 0f);
        int i = 0;
        for (Gust g : gusts) {
            // Stops at MAX_GUSTS or when another 8 floats would not fit.
            if (i >= MAX_GUSTS || out.length < (i + 1) * 8) break;
            int j = i * 8;
            out[j] = (float) (g.centerX(now) - camX);
            out[j + 1] = (float) (g.centerZ(now) - camZ);
            out[j + 2] = (float) g.dirX;
            out[j + 3] = (float) g.dirZ;
            out[j + 4] = (float) (g.grownStrength(now) * params.strength() * gustScale);
            out[j + 5] = (float) g.lenAhead;
            out[j + 6] = (float) g.lenBehind;
            out[j + 7] = (float) g.halfWidth;
            i++;
        }
    }

    public String describe(double x, double z) {
        // The heading is rounded and wrapped into 0..359 degrees.
        return String.format("風 %.2f(凪 %.2f・突風 %d・嵐 %.2f)向き %.0f°", strength(x, z, now), calmStrength(),
                gusts.size(), storm, (double) Math.floorMod(Math.round(Math.toDegrees(baseAngle)), 360L));
    }
}
