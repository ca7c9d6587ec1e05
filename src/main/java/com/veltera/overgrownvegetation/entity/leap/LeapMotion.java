package com.veltera.overgrownvegetation.entity.leap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A committed, predetermined jump: crouch, fly along a precomputed arc, land, recover. {@link #preMove} runs before
 * the mob moves and {@link #postMove} after it.
 */
public final class LeapMotion {

    /**
     * Phase values must stay below 8 to fit the three bits that encode uses.
     */
    public static final int NONE = 0;
    public static final int CROUCH = 1;
    public static final int AIR = 2;
    /** Falling after an aborted or interrupted jump, until the ground is reached. */
    public static final int FALL = 3;
    public static final int LAND = 4;

    /** How far off the target heading a crouching leaper accepts before springing. */
    public static final float ALIGN_DEG = 8f;

    /** Horizontal drift from the arc, or drop below it, beyond which a leap is aborted. */
    static final double ABORT_OFF = 0.3;
    /** Ticks a crouching leaper may spend off its heading before giving up. */
    static final int ALIGN_GIVE_UP = 60;
    public static final int CROUCH_GIVE_UP = 20;
    public static final int FALL_GIVE_UP = 200;

    private final LeapSpec spec;

    private int phase = NONE;
    private int counter;
    private int airTicks;
    private int stageAge;
    private @Nullable LeapPlan plan;
    private Vec3 expected = Vec3.f_82478_;
    private int leaps;
    private boolean lastAborted;
    private int crouchTicks;
    private int landTicks;
    private float alignDeg = ALIGN_DEG;

    public LeapMotion(LeapSpec spec) {
        this.spec = spec;
    }

    public LeapSpec spec() {
        return spec;
    }

    public int phase() {
        return phase;
    }

    public boolean active() {
        return phase != NONE;
    }

    public boolean airborne() {
        return phase == AIR || phase == FALL;
    }

    @Nullable
    public LeapPlan plan() {
        return plan;
    }

    public float yaw() {
        return plan == null ? 0f : plan.yaw();
    }

    public int leaps() {
        return leaps;
    }

    public boolean lastAborted() {
        return lastAborted;
    }

    public void start(Mob m, LeapPlan p) {
        start(m, p, spec.crouchTicks(), spec.landTicks(), ALIGN_DEG);
    }

    /** @param align how far off the leap heading, in degrees, the crouch still counts towards springing. */
    public void start(Mob m, LeapPlan p, int crouchTicks, int landTicks, float align) {
        plan = p;
        phase = CROUCH;
        counter = 0;
        airTicks = 0;
        stageAge = 0;
        this.crouchTicks = crouchTicks;
        this.landTicks = landTicks;
        alignDeg = align;
        landed = false;
        m.m_21573_().m_26573_();
    }

    /** Whether the leaper has landed since the last call; clears the flag. */
    public boolean consumeLanded() {
        boolean flag = landed;
        landed = false;
        return flag;
    }

    private boolean landed;

    /** Whether the crouch has started counting towards the spring. */
    public boolean crouchCounting() {
        return phase == CROUCH && counter > 0;
    }

    public void cancel() {
        if (phase == CROUCH || phase == LAND) {
            phase = NONE;
        } else if (phase == AIR) {
            // a leap in the air is not stopped outright: it drops instead
            fall();
        }
    }

    private void fall() {
        phase = FALL;
        stageAge = 0;
    }

    /** Advances the leap before the mob moves. */
    public void preMove(Mob m, float yaw) {
        if (phase == NONE) return;
        if (!m.m_6084_() || m.m_20159_()) {
            // dead or riding: drop the leap
            phase = NONE;
            return;
        }
        switch (phase) {
            case CROUCH -> {
                Vec3 v = m.m_20184_();
                m.m_20334_(0, v.f_82480_, 0);
                // overall time limit for the crouch
                if (++stageAge > Math.max(1, crouchTicks) + ALIGN_GIVE_UP + CROUCH_GIVE_UP) {
                    phase = NONE;
                    return;
                }
                // Aligned ticks add up even when misaligned ones come between them. While
                // crouching, airTicks counts the misaligned ticks and is reset at launch.
                if (Math.abs(Mth.m_14177_(yaw() - yaw)) <= alignDeg) {
                    counter++;
                } else if (++airTicks > ALIGN_GIVE_UP) {
                    // waited too long for the turn onto the leap heading
                    phase = NONE;
                    return;
                }
                // Springing needs both the counted ticks and ground contact. A crouch of 0 or
                // fewer ticks still waits for one aligned tick.
                if (counter >= Math.max(1, crouchTicks) && m.m_20096_()) {
                    // re-anchor the arc at the actual launch position
                    LeapPlan p = plan;
                    // k, ticks and yaw are kept, so the arc's shape was solved for the planned
                    // start, not this one.
                    plan = new LeapPlan(m.m_20182_(), p.to(), p.k(), p.ticks(), p.yaw());
                    phase = AIR;
                    airTicks = 0;
                    leaps++;
                    lastAborted = false;
                    m.m_21573_().m_26573_();
                    // The first flight step happens on the launch tick itself.
                    airStep(m);
                }
            }
            case AIR -> {
                airStep(m);
            }
            case FALL -> {
                m.f_19789_ = 0;
                // After FALL_GIVE_UP ticks the leaper lands even if still in the air.
                if (++stageAge > FALL_GIVE_UP) land(m);
            }
            case LAND -> {
                Vec3 v = m.m_20184_();
                // ABORT_OFF doubles as the landing brake: horizontal speed keeps 30% each tick.
                m.m_20334_(v.f_82479_ * ABORT_OFF, v.f_82480_, v.f_82481_ * ABORT_OFF);
                m.f_19789_ = 0;
            }
        }
    }

    private void airStep(Mob m) {
        airTicks++;
        // Example: with 10 flight ticks, the third step targets s = 0.3; later steps stay at s =
        // 1.
        double s = Math.min(1, (double) airTicks / plan.ticks());
        expected = plan.pos(s);
        // Velocity is exactly the gap to the arc point, so an unblocked move ends on the arc.
        m.m_20256_(expected.m_82546_(m.m_20182_()));
        m.f_19789_ = 0;
    }

    /** Checks the outcome of the move and changes phase accordingly. */
    public void postMove(Mob m) {
        switch (phase) {
            case AIR -> {
                m.f_19789_ = 0;
                // Not capped here, so s reaches 1 on the last planned tick.
                double s = (double) airTicks / plan.ticks();
                double drift = Math.sqrt(sq(m.m_20185_() - expected.f_82479_) + sq(m.m_20189_() - expected.f_82481_));
                // dropped well below the arc
                boolean plunging = m.m_20186_() < expected.f_82480_ - ABORT_OFF;
                // standing on something above the arc
                boolean climbing = m.m_20096_() && airTicks > 2 && m.m_20186_() > expected.f_82480_ + 0.05;
                // A touchdown before the end counts only after the first two flight ticks and past
                // 60% of the arc, so the launch ground is not taken for a landing.
                boolean landed = s >= 1
                        || (m.m_20096_() && airTicks > 2 && s > 0.6);
                // The m_20069_ and m_20077_ checks come first and turn even a finished arc into a
                // fall.
                if (m.m_20069_() || m.m_20077_()) {
                    fall();
                    lastAborted = true;
                } else if (landed) {
                    land(m);
                } else if (drift > ABORT_OFF || plunging || climbing) {
                    fall();
                    lastAborted = true;
                    // damp horizontal speed, keep only downward vertical speed
                    Vec3 v = m.m_20184_();
                    m.m_20334_(v.f_82479_ * 0.2, Math.min(0, v.f_82480_), v.f_82481_ * 0.2);
                }
            }
            case FALL -> {
                m.f_19789_ = 0;
                if (m.m_20096_() || m.m_20069_() || m.m_20077_()) {
                    land(m);
                }
            }
            case LAND -> {
                // With landTicks of 1 or less, the landing ends on its first postMove.
                if (++counter >= landTicks) {
                    phase = NONE;
                }
            }
        }
    }

    private void land(Mob m) {
        landed = true;
        phase = LAND;
        counter = 0;
        m.f_19789_ = 0;
        // stop horizontally, keep only downward vertical speed
        m.m_20334_(0, Math.min(0, m.m_20184_().f_82480_), 0);
    }

    /**
     * Example: LAND (4) with 12 flight ticks encodes 4 | 96 = 100; decodePhase gives 4 and
     * decodeTicks gives 12.
     */
    public int encode() {
        // phase in the low three bits, flight ticks (capped at 255) above them
        return phase | (plan == null ? 0 : Math.min(plan.ticks(), 255) << 3);
    }

    public static int decodePhase(int s) {
        return s & 0x7;
    }

    public static int decodeTicks(int s) {
        return s >>> 3;
    }

    private static double sq(double v) {
        return v * v;
    }
}
