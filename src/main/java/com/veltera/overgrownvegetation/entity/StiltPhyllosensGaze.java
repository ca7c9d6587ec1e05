/*
 * Holds the stilt creature's head point, look point, lean and blend weight. On the server, aim,
 * lean and glow record intentions, and serverTick moves the current values toward them at capped
 * per-tick rates. Points are stored relative to the body and read by the entity through headData,
 * lookData and packed for syncing. On the client, clientTick receives those values while keeping
 * the previous ones, so pose can interpolate by partial tick before StiltNeck solves the neck.
 * headWorld and eyeWorld fall back to the rest head when weight is zero, and otherwise go through
 * the solved pose.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.stilt.StiltLegIK;
import com.veltera.overgrownvegetation.entity.stilt.StiltNeck;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 茎叶高跷头颈注视：服务端按意图匀速趋近头点/视点/倾角/权重并打包同步；
 * 客户端接收后按 partial 插值，再求颈部姿态。
 */
public final class StiltPhyllosensGaze {
    /** 头点每 tick 最大移动距离。 */
    static final double HEAD_SPEED = 0.25;
    /** 视点每 tick 最大移动距离。 */
    static final double LOOK_SPEED = 0.6;
    /** 倾角每 tick 最大变化(度)。 */
    static final double LEAN_SPEED = 1.5;
    /** 权重每 tick 增减量。 */
    static final float WEIGHT_SPEED = 0.12f;

    /**
     * The neck shape used for every solve and coordinate conversion here.
     */
    public final StiltNeck.Shape shape = StiltNeck.PHYLLOSENS;
    public boolean devHold;

    // 服务端意图；wantHead=null 表示回到静息位(weight 递减)。
    @Nullable
    private Vec3 wantHead;
    @Nullable
    private Vec3 wantLook;
    private double wantLean;
    private boolean wantGlow;
    /**
     * Current points, stored relative to the body position rather than in world coordinates.
     */
    private Vec3 head = Vec3.f_82478_, look = Vec3.f_82478_;
    private double lean;
    /**
     * Blend weight from 0 to 1; it rises while a head target exists and falls back to 0 without
     * one.
     */
    private float weight;
    private boolean glow;
    private boolean init;
    // 客户端上一 tick 的值，用于插值。
    private Vec3 head0 = Vec3.f_82478_;
    private Vec3 look0 = Vec3.f_82478_;
    private double lean0;
    private float weight0;

    /** 设定注视目标(世界坐标)；null 表示取消。 */
    public void aim(@Nullable Vec3 headTarget, @Nullable Vec3 lookTarget) {
        this.wantHead = headTarget;
        this.wantLook = lookTarget;
    }

    /** 设定目标倾角(度)，仅在有头点目标时生效。 */
    public void lean(double leanDeg) {
        this.wantLean = leanDeg;
    }

    /** 设定是否发光。 */
    public void glow(boolean on) {
        this.wantGlow = on;
    }

    public boolean aiming() {
        return wantHead != null;
    }

    /** 服务端 tick：头点/视点(相对身体位置)与倾角、权重向意图匀速趋近。 */
    boolean serverTick(StiltPhyllosensEntity e) {
        Vec3 bodyPos = e.m_20182_();
        // The rest head is turned into a body-relative offset, matching how head and look are
        // stored.
        Vec3 rest = restHead(bodyPos, e.m_146908_()).m_82546_(bodyPos);
        // The first tick snaps to rest instead of sliding in from the zero vector.
        if (!init) {
            init = true;
            head = rest;
            look = rest.m_82520_(0, 2.0, 0);
        }
        Vec3 wh = wantHead == null ? rest : wantHead.m_82546_(bodyPos);
        // With no look target, the look point sits 2 above the head target.
        Vec3 wl = wantLook == null ? wh.m_82520_(0, 2.0, 0) : wantLook.m_82546_(bodyPos);
        head = approach(head, wh, HEAD_SPEED);
        look = approach(look, wl, LOOK_SPEED);
        double leanTarget = wantHead == null ? 0.0 : wantLean;
        // Moves at most 1.5° per tick. From 0 toward 10 it reads 9.0 after six ticks and reaches
        // 10 on the seventh.
        lean += Mth.m_14008_(leanTarget - lean, -LEAN_SPEED, LEAN_SPEED);
        // Goes up or down by 0.12 per tick, clamped to 0..1; a full rise takes 9 ticks (0.96 after
        // 8).
        weight = Mth.m_14036_(weight + (wantHead == null ? -WEIGHT_SPEED : WEIGHT_SPEED), 0f, 1f);
        this.glow = wantGlow;
        return true;
    }

    /** 匀速趋近：距离≤步长直达，否则沿向量走一步。 */
    private static Vec3 approach(Vec3 from, Vec3 to, double speedPerTick) {
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // A zero distance returns the target directly, which also avoids dividing by zero.
        return len <= speedPerTick ? to : from.m_82549_(d.m_82490_(speedPerTick / len));
    }

    /** 静息头点：身体局部 (0, 207, -1) 转到世界坐标。 */
    public Vec3 restHead(Vec3 bodyPos, float bodyYaw) {
        return StiltNeck.toWorld(shape, new double[]{0, 207, -1}, bodyPos, bodyYaw, 0);
    }

    Vector3f headData() {
        return new Vector3f((float) head.f_82479_, (float) head.f_82480_, (float) head.f_82481_);
    }

    Vector3f lookData() {
        return new Vector3f((float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_);
    }

    int packed() {
        // Lean is stored in tenths of a degree, clamped to ±900 and offset by 1000 (12 bits),
        // weight as a percentage in bits 12–19, and glow in bit 20. For example, lean −12.34 gives
        // 877 in the low bits, and weight 0.5 gives 50 shifted left by 12.
        return (Mth.m_14045_((int) Math.round(lean * 10.0), -900, 900) + 1000)
                | (Mth.m_14045_(Math.round(weight * 100f), 0, 100) << 12)
                | (glow ? 1 << 20 : 0);
    }

    /** 客户端 tick：保存上一值，再解包新值。 */
    void clientTick(Vector3f head, Vector3f look, int packed) {
        head0 = this.head;
        look0 = this.look;
        lean0 = this.lean;
        weight0 = weight;
        this.head = new Vec3(head.x(), head.y(), head.z());
        this.look = new Vec3(look.x(), look.y(), look.z());
        // Reverses the offset: 877 − 1000 = −123, which becomes −12.3°, so lean keeps 0.1°
        // precision.
        this.lean = (packed & 0xFFF) - 1000;
        this.lean /= 10.0;
        this.weight = ((packed >> 12) & 0xFF) / 100f;
        this.glow = (packed & (1 << 20)) != 0;
        // On the first client tick the previous values copy the new ones, so interpolation does
        // not start from zero.
        if (!init) {
            init = true;
            head0 = this.head;
            look0 = this.look;
            lean0 = this.lean;
            weight0 = this.weight;
        }
    }

    public float weight(float partial) {
        // Blends linearly from the previous tick's weight to the current one by partial.
        return Mth.m_14179_(partial, weight0, weight);
    }

    public double lean(float partial) {
        return Mth.m_14139_(partial, lean0, lean);
    }

    public boolean glowing() {
        return glow;
    }

    /**
     * 按 partial 插值头点/视点，转到身体系后求颈部姿态。
     */
    public StiltNeck.Pose pose(Vec3 bodyPos, float bodyYaw, float partial) {
        // The body-relative points are interpolated and then anchored at the body position passed
        // in.
        Vec3 headW = head0.m_165921_(head, partial).m_82549_(bodyPos);
        Vec3 lookW = look0.m_165921_(look, partial).m_82549_(bodyPos);
        double lean = lean(partial);
        return StiltNeck.solve(shape,
                StiltNeck.toBody(shape, headW, bodyPos, bodyYaw, lean),
                StiltNeck.toBody(shape, lookW, bodyPos, bodyYaw, lean));
    }

    /** partial 取 1 的当前姿态。 */
    public StiltNeck.Pose pose(StiltPhyllosensEntity e) {
        return pose(e.m_20182_(), e.m_146908_(), 1f);
    }

    /** 头部世界位置：权重为 0 时取静息头点。 */
    public Vec3 headWorld(StiltPhyllosensEntity e) {
        if (weight <= 0f) {
            return restHead(e.m_20182_(), e.m_146908_());
        }
        StiltNeck.Pose p = pose(e);
        // Uses the current lean, which matches pose(e), because that call interpolates at partial
        // 1.
        return StiltNeck.toWorld(shape, p.head(), e.m_20182_(), e.m_146908_(), lean);
    }

    /** 眼部世界位置：自头点沿视轴前移 7；权重为 0 时取静息头点上方 0.4。 */
    public Vec3 eyeWorld(StiltPhyllosensEntity e) {
        if (weight <= 0f) {
            return restHead(e.m_20182_(), e.m_146908_()).m_82520_(0, 0.4, 0);
        }
        StiltNeck.Pose p = pose(e);
        // p.q() is multiplied with itself twice more by matmul, then with headRot, and the result
        // is applied to shape.viewAxis.
        double[] axis = StiltLegIK.mul(StiltLegIK.matmul(StiltLegIK.matmul(
                        StiltLegIK.matmul(p.q(), p.q()), StiltLegIK.matmul(p.q(), p.q())), p.headRot()),
                shape.viewAxis());
        double[] eye = StiltLegIK.add(p.head(), new double[]{axis[0] * 7.0, axis[1] * 7.0, axis[2] * 7.0});
        return StiltNeck.toWorld(shape, eye, e.m_20182_(), e.m_146908_(), lean);
    }
}
