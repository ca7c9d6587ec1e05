/*
 * Runs a three-phase ranged technique on top of G1TechniqueGoal, handing the superclass the
 * windup, shoot and recover moves with their LENGTHS. ready() admits a start only when the target
 * passes the liveness, m_6779_ and sight checks and sits inside the distance band for the current
 * stance. Each tick onTick strafes around the target while unanchored, plays two windup sounds and
 * fires once in the shoot phase. The bolt flies along the superclass's lockedYaw, taking only
 * horizontal distance and height difference from the target. Anchoring swaps in a wider band, a
 * faster bolt, tighter spread, a slower turn and standing still.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 弓射 — 目标处在射程内且看得见时拉弓，射出一支孢子箭 {@link G1SporeBolt}。
 *
 * <p>未扎根时边拉弓边绕目标平移；扎根后站定不动，射程更远、箭更快更准。
 */
public class G1BowShotGoal extends G1TechniqueGoal {

    /** 进入有效区间的下限/上限（格）。 */
    public static final double MIN_RANGE = 3.0D;
    /**
     * The band is closed at both ends: exactly 3 or 16 passes, 2.9 or 16.1 does not. strafe() also
     * reads these, closing in beyond 0.75 × RANGE = 12 and backing off inside MIN_RANGE + 1 = 4.
     */
    public static final double RANGE = 16.0D;
    /** 扎根时的射程区间。 */
    static final double ANCHORED_MIN_RANGE = 1.5D;
    /**
     * Read by ready() only while mob.anchored() is true; inBowRange() always checks the unanchored
     * band.
     */
    public static final double ANCHORED_RANGE = 24.0D;
    /** 箭速、散布、伤害、剂量。 */
    public static final float SPEED = 0.9f;
    /** 扎根时的箭速。 */
    public static final float ANCHORED_SPEED = 1.4F;
    static final float SPREAD = 4.0f;
    static final float ANCHORED_SPREAD = 2.0F;
    public static final float DAMAGE = 2.0f;
    public static final double DOSE = 500.0;

    /** 两次出箭之间的间隔(tick)，带抖动。 */
    static final int INTERVAL = 60;
    static final int INTERVAL_JITTER = 20;
    /** 拉弓 20 / 出箭 2 / 硬直 16。 */
    static final int DRAW = 20;
    static final int AIM_UNTIL = 21;
    /** 平移：隔多久可能换一次方向、换向的概率、平移速度。 */
    static final int STRAFE_FLIP_EVERY = 20;
    static final float STRAFE_FLIP_CHANCE = 0.3f;
    static final float STRAFE_SPEED = 0.5f;
    /** 扎根后不动了，拉弓改成慢慢转身跟着目标。 */
    public static final float ANCHORED_TURN = 6.0F;

    /**
     * Lengths in the same order as the moves passed to the superclass: 20 windup, 2 shoot, 16
     * recover, 38 ticks in all. cooldown() repeats this sum as DRAW + 2 + 16, so the two must
     * change together.
     */
    private static final int[] LENGTHS = {DRAW, 2, 16};

    /** 这一次平移是顺时针还是逆时针。 */
    private boolean clockwise;

    public G1BowShotGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[]{G1Move.SHOOT_WINDUP, G1Move.SHOOT, G1Move.SHOOT_RECOVER},
                LENGTHS);
    }

    /** 目标是否处在弓射程内且可见。 */
    public static boolean inBowRange(DevelopedParasitized mob, LivingEntity target) {
        double d = mob.m_20270_(target);
        return d >= MIN_RANGE && d <= RANGE && mob.m_21574_().m_148306_(target);
    }

    @Override
    protected boolean canStartFrom(int current) {
        // Starts from action 0, or from the anchored idle move, but only while the mob is still
        // anchored.
        return current == 0
                || (current == G1Move.ANCHORED_IDLE.id() && mob.anchored());
    }

    /** 进入区间：射程和视线都得对。 */
    @Override
    protected boolean ready() {
        if (target == null || !target.m_6084_() || !mob.m_6779_(target)
                || !mob.m_21574_().m_148306_(target)) {
            return false;
        }
        double d = mob.m_20270_(target);
        // The band follows the stance at this moment: at d = 2 an anchored mob qualifies (1.5 to
        // 24) while an unanchored one does not (3 to 16).
        return mob.anchored()
                ? d >= ANCHORED_MIN_RANGE && d <= ANCHORED_RANGE
                : d >= MIN_RANGE && d <= RANGE;
    }

    @Override
    protected int aimUntil() {
        return AIM_UNTIL;
    }

    /** 扎根后转身慢。 */
    @Override
    protected float turnRate() {
        return mob.anchored()
                ? ANCHORED_TURN
                : 18.0F;
    }

    /** 扎根后站定不动。 */
    @Override
    protected boolean holdStill() {
        return mob.anchored();
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        // The strafe direction is drawn at random each time the goal starts; strafe() may flip it
        // later.
        clockwise = mob.m_217043_().m_188499_();
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        mob.m_21570_(0.0F);
        mob.m_21564_(0.0F);
    }

    @Override
    protected int cooldown() {
        // INTERVAL is spacing from shot to shot, so the 38 ticks the technique itself takes are
        // subtracted: a random draw of 0 gives 60 - 38 = 22 ticks. Math.max keeps the result at 0
        // or above if the constants change.
        return Math.max(0, INTERVAL + mob.m_217043_().m_188503_(INTERVAL_JITTER + 1)
                - (DRAW + 2 + 16));
    }

    @Override
    protected void onTick(int phase, int sub) {
        // Strafing, sounds and the shot happen only on a server level; on any other level the tick
        // does nothing.
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Anchored mobs do not strafe; holdStill() keeps them in place instead.
        if (!mob.anchored()) {
            strafe(phase, sub);
        }
        if (phase == 0 && sub == 7) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.2D, mob.m_20189_(),
                    ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.8f, 0.6f);
        } else if (phase == 0 && sub == 13) {
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.2D, mob.m_20189_(),
                    SoundEvents.f_11842_, SoundSource.HOSTILE, 0.7f, 0.6f);
        } else if (phase == 1 && sub == 1) {
            shoot(level);
        }
    }

    /**
     * 拉弓的同时绕目标平移；离得太远就往前靠，太近就往后撤。
     */
    private void strafe(int phase, int sub) {
        mob.m_21573_().m_26573_();
        // A flip is considered only when sub is a multiple of STRAFE_FLIP_EVERY, and then happens
        // with 30% chance.
        if (sub % STRAFE_FLIP_EVERY == 0 && mob.m_217043_().m_188501_() < STRAFE_FLIP_CHANCE) {
            clockwise = !clockwise;
        }
        // The forward term is 0 in the 4-to-12 zone; at d = 13 it is +0.5 to close in, at d = 3.5
        // it is -0.5 to back off. With no live target it stays 0 and the mob only circles.
        float strafe = 0.0F;
        if (target != null && target.m_6084_()) {
            double d = mob.m_20270_(target);
            if (d > RANGE * 0.75D) {
                strafe = STRAFE_SPEED;
            } else if (d < MIN_RANGE + 1D) {
                strafe = -STRAFE_SPEED;
            }
        }
        mob.m_21566_().m_24988_(strafe, clockwise ? STRAFE_SPEED : -STRAFE_SPEED);
    }

    private void shoot(ServerLevel level) {
        boolean anchored = mob.anchored();
        // Direction comes from the yaw locked by the superclass at zero pitch, so sideways
        // movement of the target after the lock does not change it.
        Vec3 dir = Vec3.m_82498_(0f, lockedYaw);
        Vec3 muzzle = mob.m_20182_().m_82520_(
                dir.f_82479_ * 0.5D, mob.m_20206_() * 0.72D, dir.f_82481_ * 0.5D);

        // 沿锁定的朝向瞄准，水平距离和高差取自目标。
        double horizontal = 8D;
        double dy = 0D;
        if (target != null && target.m_6084_()) {
            double dx = target.m_20185_() - muzzle.f_82479_;
            double dz = target.m_20189_() - muzzle.f_82481_;
            // Example: a target 3 blocks east and 4 north of the muzzle gives horizontal 5. The
            // floor of 1 keeps the aim point off the muzzle when the target is right above it;
            // without a live target the aim point is 8 blocks ahead at muzzle height.
            horizontal = Math.max(1.0D, Math.sqrt(dx * dx + dz * dz));
            dy = (target.m_20186_() + target.m_20206_() * 0.5D) - muzzle.f_82480_;
        }
        float velocity = anchored ? ANCHORED_SPEED : SPEED;
        Vec3 launch = G1SporeBolt.launch(muzzle,
                muzzle.m_82520_(dir.f_82479_ * horizontal, dy, dir.f_82481_ * horizontal),
                velocity);

        G1SporeBolt bolt = new G1SporeBolt(level, mob).setLoad(DOSE, DAMAGE);
        bolt.m_146884_(muzzle);
        // The bolt gets the launch vector with the same velocity and the stance's spread, 2 when
        // anchored, 4 otherwise.
        bolt.m_6686_(launch.f_82479_, launch.f_82480_, launch.f_82481_,
                velocity, anchored ? ANCHORED_SPREAD : SPREAD);
        level.m_7967_(bolt);
        mob.countBoltShot(bolt);

        level.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                SoundEvents.f_12382_, SoundSource.HOSTILE, 1.0f, 0.6f);
        level.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.6f, 0.9f);
    }
}
