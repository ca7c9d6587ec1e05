/*
 * Holds one Mob latched onto one LivingEntity across ticks, for an owner that calls tick() each
 * tick until it returns false. The constructor stops the holder's pathing and plays the bite sound
 * at once. The optional dragAlong and noCrouchRelease settings return this so they can be chained
 * after construction. Each tick either pins the holder beside the target (follow) or pulls it
 * toward a set gap. It also turns the holder to face the target, applies the effect and bites on a
 * fixed interval. The latch ends through timeout, a lost or distant target, a player escaping, or
 * onHolderHurtBy; released() and knocked() then report how it ended.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 抓咬状态：黏住一个目标持续啃咬，跨多个 tick 保持，
 * 直到超时、目标失效、距离过远或被挣脱。
 */
public final class G1Latch {
    /** 与目标距离超过此值即松口。 */
    static final double BREAK_DISTANCE = 3.0;
    /** 拖拽时每 tick 向目标方向逼近的最大步长。 */
    static final double DRAG_MAX_PER_TICK = 0.4;

    private final Mob holder;
    private final LivingEntity target;
    /**
     * tick() increments first and releases once ticks exceeds this value, so maxTicks = 100 gives
     * exactly 100 holding ticks.
     */
    private final int maxTicks;
    /**
     * Bites land on ticks that are multiples of this value; for example 20 bites on ticks 20, 40,
     * 60. Zero or a negative value disables biting.
     */
    private final int biteInterval;
    /**
     * Zero or less skips the damage call and only adds the spore dose.
     */
    private final float biteDamage;
    /** 每次咬合叠加的孢子剂量。 */
    private final double biteDose;
    /**
     * A negative value disables the effect that is reapplied each tick.
     */
    private final int slowAmplifier;
    private final boolean follow;
    /** 为 true 时目标玩家潜行即挣脱。 */
    private boolean crouchRelease = true;
    /** 若 ≥ 0：抓着期间把 G1 水平拖近到与目标保持该间隙。 */
    private double dragGap = -1.0;

    /**
     * Counts only while the latch is held, because tick() returns before incrementing once
     * released.
     */
    private int ticks;
    private boolean released;
    private boolean knocked;

    public G1Latch(Mob holder, LivingEntity target, int maxTicks, int biteInterval,
                   float biteDamage, double biteDose, int slowAmplifier, boolean follow) {
        this.holder = holder;
        this.target = target;
        this.maxTicks = maxTicks;
        this.biteInterval = biteInterval;
        this.biteDamage = biteDamage;
        this.biteDose = biteDose;
        this.slowAmplifier = slowAmplifier;
        this.follow = follow;
        holder.m_21573_().m_26573_(); // 停掉自身寻路，别在抓着时继续逼近
        bite(); // 扑中出声
    }

    /** 服务端播放咬合音效。 */
    private void bite() {
        // Only the server plays the sound.
        if (holder.m_9236_().m_5776_()) return;
        holder.m_5496_(ModSounds.G1_LATCH_BITE.get(),
                0.8F, 0.9F + holder.m_217043_().m_188501_() * 0.2F);
    }

    /**
     * 抓住后持续把 G1 水平拖近到与目标保持 gap 的间隙(每 tick 步进有上限)。
     */
    public G1Latch dragAlong(double gap) {
        // Negative gaps are clamped to 0, so calling this always turns dragging on; the field's
        // default of -1 is the only "off" value.
        this.dragGap = Math.max(0.0, gap);
        return this;
    }

    /** 关闭"目标玩家潜行即挣脱"。 */
    public G1Latch noCrouchRelease() {
        this.crouchRelease = false;
        return this;
    }

    public LivingEntity target() {
        return target;
    }

    public int ticks() {
        return ticks;
    }

    /** 跟随型且尚未放开。 */
    public boolean holdsUp() {
        return follow && !released;
    }

    public boolean released() {
        return released;
    }

    /** 是否因被目标打中而击退松口(true)，而非正常超时/目标失效(false)。 */
    public boolean knocked() {
        return knocked;
    }

    /**
     * @return true 仍在抓；false 已放开。
     */
    public boolean tick() {
        if (released) return false;
        ticks++;
        // Compares squared distance against 3*3 = 9, which avoids a square root.
        boolean gone = !target.m_6084_() || target.m_213877_()
                || holder.m_20280_(target) > BREAK_DISTANCE * BREAK_DISTANCE;
        // 目标玩家潜行(未关闭 crouchRelease 时)或处于旁观模式即挣脱
        boolean escaped = target instanceof Player player
                && ((crouchRelease && player.m_6144_()) || player.m_5833_());
        // Releases with knocked = false, so the caller can tell a normal end from a hit.
        if (ticks > maxTicks || gone || escaped) {
            release(false);
            return false;
        }

        if (follow) {
            // 贴到目标身侧：按躯干朝向偏转后，距离取目标半宽加 G1 的部分宽度
            float rad = target.f_20883_ * ((float) Math.PI / 180F); // 用躯干朝向(yBodyRot)
            // Worked example: a target 0.6 wide and a holder 1.0 wide give 0.3 + 0.35 = 0.65
            // blocks from the target's centre.
            double gap = target.m_20205_() * 0.5 + holder.m_20205_() * 0.35;
            // The offset is the body angle rotated by 2.4 radians, so the holder stays on a fixed
            // side as the target turns.
            Vec3 side = target.m_20182_().m_82520_(-Mth.m_14031_(rad + 2.4f) * gap, 0,
                    Mth.m_14089_(rad + 2.4f) * gap);
            holder.m_6034_(side.f_82479_, side.f_82480_, side.f_82481_);
            holder.m_20256_(Vec3.f_82478_);
            holder.f_19789_ = 0f;
        } else if (dragGap >= 0) {
            // 水平朝目标逼近，直到两者间隙等于 dragGap；每 tick 步进有上限，走 SELF 以参与碰撞
            double dx = target.m_20185_() - holder.m_20185_();
            double dz = target.m_20189_() - holder.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Worked example: d = 3, widths 0.6 and 1.0, and a gap of 0.5 give 3 - (0.3 + 0.5 +
            // 0.5) = 1.7. The step is then capped at 0.4, so the gap closes over several ticks.
            double overlap = d - (target.m_20205_() * 0.5 + holder.m_20205_() * 0.5 + dragGap);
            // The d guard avoids dividing by near-zero when both are at the same spot.
            if (overlap > 0 && d > 1e-4) {
                double step = Math.min(overlap, DRAG_MAX_PER_TICK);
                holder.m_6478_(MoverType.SELF,
                        new Vec3(dx / d * step, 0, dz / d * step));
            }
        }
        holder.m_21573_().m_26573_(); // 抓着期间停掉自身寻路
        // 每 tick 朝向目标(头+躯干)
        holder.m_21563_().m_24960_(target, 60f, 60f);
        holder.m_21391_(target, 60f, 60f);
        holder.m_5618_(holder.m_146908_());

        if (slowAmplifier >= 0) {
            // The 12-tick duration is renewed every held tick, so the effect lapses within 12
            // ticks of release.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 12, slowAmplifier, false, false), holder);
        }
        if (biteInterval > 0 && ticks % biteInterval == 0) {
            if (biteDamage <= 0.0f) {
                // 无伤害：只叠加孢子剂量
                G1SporeDose.add(target, biteDose);
            } else if (target.m_6469_(holder.m_269291_().m_269333_(holder), biteDamage)) {
                // 咬中：出声并叠加孢子剂量
                bite();
                G1SporeDose.add(target, biteDose);
            }
        }
        return true;
    }

    /**
     * G1 被攻击时调用：攻击者是被抓的目标则松口并击退。
     */
    public void onHolderHurtBy(LivingEntity attacker) {
        // Identity check: only a hit from the latched target itself breaks the latch.
        if (attacker != target) return;
        release(true);
    }

    public void release(boolean knockedBack) {
        // Idempotent: the first call fixes the knocked flag, and later calls change nothing.
        if (released) return;
        released = true;
        this.knocked = knockedBack;
        if (knockedBack) {
            // The horizontal direction from target to holder; the Y component is zeroed.
            Vec3 away = holder.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
            // When they are at the same spot, the push falls back to +X so that normalising does
            // not divide by zero.
            if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
            // The push is 0.35 horizontally, with a fixed 0.25 upward.
            Vec3 kb = away.m_82541_().m_82490_(0.35);
            holder.m_20334_(kb.f_82479_, 0.25, kb.f_82481_);
            holder.f_19864_ = true;
        }
    }
}
