/*
 * Runs a parasitized mob's melee attack one tick at a time. While no strike is running, it turns
 * the mob toward the target and then does one of three things: starts a strike, holds position, or
 * paths toward the target. A strike is a six-tick sequence counted by t. Hit checks happen only on
 * ticks 1 to 3, at most one hit lands, and a random gap of 18 to 20 ticks must pass before the
 * next strike. A tracking swing follows the target, while a lunge keeps the yaw fixed from its
 * start. If chasing keeps failing to find a path, the mob drops the target and has G1TargetGoal
 * ignore it for a while.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.corruption.cliff.RootClimb;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

public class G1StrikeGoal extends Goal {
    /**
     * These values match the literals written out below: 3 hit ticks, 6 strike ticks, a gap of 18
     * plus 0 to 2, and the 100-tick path limit.
     */
    public static final int STRIKE = 3;
    public static final int SWING_TICKS = 6;
    public static final int INTERVAL_MIN = 18;
    public static final int INTERVAL_MAX = 20;
    static final double REACH_SLACK = 0.5;
    static final float HIT_CONE_DEG = 60.0f;
    static final int GIVE_UP_NO_PATH_TICKS = 100;
    private final AbstractParasitizedMonster mob;
    /**
     * t is the current strike tick from 1 to 6, or 0 when no strike runs. gap counts down to the
     * next allowed strike. repath counts down to the next path request. noPath sums the ticks
     * spent without a usable path.
     */
    private int t;
    private int gap;
    private int repath;
    private int noPath;
    private boolean landed;
    private boolean lunging;
    private float lockedYaw;

    public G1StrikeGoal(AbstractParasitizedMonster mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.mob.m_5448_();
        return target != null && target.m_6084_() && this.mob.m_6779_(target);
    }

    @Override
    public boolean m_8045_() {
        // Unlike the otherwise identical check above, a strike in progress keeps the goal running
        // even after the target is lost, so tickStrike can play the swing out.
        if (this.t > 0) {
            return true;
        }
        LivingEntity target = this.mob.m_5448_();
        return target != null && target.m_6084_() && this.mob.m_6779_(target);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // gap is not reset here, so a cooldown from an earlier strike still applies after the goal
        // restarts.
        this.t = 0;
        this.repath = 0;
        this.noPath = 0;
        this.mob.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        this.t = 0;
        int action = this.mob.action();
        // Only action values 1 to 3 are cleared, so an action set by other code stays in place.
        if (action == 1 || action == 2 || action == 3) {
            this.mob.setAction(0);
        }
        this.mob.m_21561_(false);
        this.mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // gap counts down on every tick, strike ticks included. beginStrike sets it after this
        // decrement, so the next strike can start 18 to 20 ticks after this one began at the
        // earliest.
        if (this.gap > 0) {
            --this.gap;
        }
        LivingEntity target = this.mob.m_5448_();
        if (this.t > 0) {
            this.tickStrike(target);
            return;
        }
        if (target == null) {
            return;
        }
        if (this.mob.busy()) {
            return;
        }
        this.mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
        // All four conditions must hold to strike: the gap is spent, the mob's readiness and range
        // checks pass, and the m_148306_ check on the target passes. Failing that, a mob that
        // holds distance stops while in range instead of closing in.
        if (this.gap <= 0 && this.mob.strikeReady() && this.mob.strikeInRange(target) && this.mob.m_21574_().m_148306_(target)) {
            this.beginStrike(target);
        } else if (this.mob.strikeHoldsDistance() && this.mob.strikeInRange(target) && this.mob.m_21574_().m_148306_(target)) {
            this.mob.m_21573_().m_26573_();
        } else {
            this.chase(target);
        }
    }

    private void chase(LivingEntity target) {
        PathNavigation nav = this.mob.m_21573_();
        // Paths are requested only when repath runs out, which happens every 4 to 10 ticks. Five
        // ticks are added when d exceeds 256 and ten when it exceeds 1024, so d = 500 gives a wait
        // of 9 to 15 ticks.
        if (--this.repath <= 0) {
            this.repath = 4 + this.mob.m_217043_().m_188503_(7);
            double d = this.mob.m_20280_(target);
            if (d > 1024.0) {
                this.repath += 10;
            } else if (d > 256.0) {
                this.repath += 5;
            }
            Path path = nav.m_6570_(target, 0);
            // While the mob both touches a root climb and is plant side, noPath is left as is.
            // Otherwise, a null path, or one whose m_77403_ check fails with an m_77398_ of at
            // most 1, adds the wait just chosen to noPath. Any other path zeroes it.
            if (!RootClimb.touching(this.mob) || !PlantSideRules.isPlantSide(this.mob)) {
                this.noPath = path == null || !path.m_77403_() && path.m_77398_() <= 1 ? (this.noPath += this.repath) : 0;
            }
            nav.m_26536_(path, 1.0);
        }
        // Once more than 100 ticks have accumulated, for example eleven failed requests of 10
        // ticks each, the target goes on G1TargetGoal's ignore list and is dropped.
        if (this.noPath > 100) {
            G1TargetGoal.ignore(this.mob, target);
            this.mob.m_6710_(null);
            this.noPath = 0;
        }
    }

    private void beginStrike(LivingEntity target) {
        // The first strike tick runs immediately at the end of this method, so the swing covers
        // this call and the next five.
        this.t = 1;
        this.landed = false;
        this.lockedYaw = this.yawTo(target);
        // A lunge is chosen when the mob's range test on the target fails. During a lunge the mob
        // stops moving and keeps facing lockedYaw for the whole hit window.
        this.lunging = !this.mob.m_217066_(target);
        if (this.lunging) {
            this.mob.m_21573_().m_26573_();
            this.faceLocked();
        }
        this.mob.setAction(2);
        this.gap = 18 + this.mob.m_217043_().m_188503_(3);
        this.tickStrike(target);
    }

    private void tickStrike(LivingEntity target) {
        // live is null once the target is missing or dead. The strike still counts up to tick 6,
        // but nothing is hit or followed.
        LivingEntity live = target != null && target.m_6084_() ? target : null;
        // Facing and hit checks happen only on ticks 1 to 3. Ticks 4 to 6 only move the mob and
        // advance t.
        if (this.t <= 3) {
            if (this.lunging) {
                this.mob.m_21573_().m_26573_();
                this.faceLocked();
            } else if (live != null) {
                this.lockedYaw = this.yawTo(target);
                this.mob.m_21563_().m_24960_(target, 60.0f, 30.0f);
            }
            this.mob.onStrikeTick(this.t, this.lockedYaw, live);
            // landed limits each strike to one hit. If landing the hit changed the action away
            // from 2, the strike ends at once and leaves that new action alone.
            if (!this.landed && live != null && this.canHit(target)) {
                this.landed = true;
                G1StrikeGoal.land(this.mob, target);
                if (this.mob.action() != 2) {
                    this.finish(false);
                    return;
                }
            }
        }
        // Outside a lunge, the mob keeps moving throughout the swing, using the same hold-or-chase
        // choice as when idle.
        if (!this.lunging && live != null && !this.mob.busy()) {
            if (this.mob.strikeHoldsDistance() && this.mob.strikeInRange(live)) {
                this.mob.m_21573_().m_26573_();
            } else {
                this.chase(live);
            }
        }
        if (this.t >= 6) {
            this.finish(true);
        } else {
            ++this.t;
        }
    }

    private void finish(boolean playedOut) {
        // repath is zeroed so the next chase requests a path immediately. Only a strike that
        // played out clears action 2.
        this.t = 0;
        this.lunging = false;
        if (playedOut && this.mob.action() == 2) {
            this.mob.setAction(0);
        }
        this.repath = 0;
        this.mob.onStrikeEnd(this.gap);
    }

    private void faceLocked() {
        // Writes the same yaw through two calls and the f_20885_ field, so no part of the mob
        // turns while the yaw is locked.
        this.mob.m_146922_(this.lockedYaw);
        this.mob.m_5618_(this.lockedYaw);
        this.mob.f_20885_ = this.lockedYaw;
    }

    private float yawTo(LivingEntity target) {
        double dx = target.m_20185_() - this.mob.m_20185_();
        double dz = target.m_20189_() - this.mob.m_20189_();
        // Takes the angle of the horizontal offset, converts it to degrees and subtracts 90,
        // giving a value in the same frame as lockedYaw.
        return (float)(Mth.m_14136_(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
    }

    private boolean canHit(LivingEntity target) {
        // The attack box is widened by REACH_SLACK on x and z only, then tested against the
        // target's box.
        if (!this.mob.getAttackBoundingBoxForG1().m_82377_(REACH_SLACK, 0.0, REACH_SLACK).m_82381_(target.m_20191_())) {
            return false;
        }
        if (!this.lunging) {
            return true;
        }
        double dx = target.m_20185_() - this.mob.m_20185_();
        double dz = target.m_20189_() - this.mob.m_20189_();
        // Within half a block horizontally (0.25 squared), the bearing to the target is unstable,
        // so a lunge hits without the cone test. Otherwise the target must be within 60 degrees of
        // the locked yaw, so a target 70 degrees off is missed.
        if (dx * dx + dz * dz < 0.25) {
            return true;
        }
        return Math.abs(Mth.m_14177_(this.yawTo(target) - this.lockedYaw)) <= HIT_CONE_DEG;
    }

    public static boolean land(AbstractParasitizedMonster mob, LivingEntity target) {
        mob.m_6674_(InteractionHand.MAIN_HAND);
        // The shield check runs before the attack call, and onStrikeBlocked fires only if that
        // attack then fails.
        boolean shielded = target.m_21275_(mob.m_269291_().m_269333_((LivingEntity)mob));
        if (mob.m_7327_(target)) {
            mob.onStrikeHit(target);
            return true;
        }
        if (shielded) {
            mob.onStrikeBlocked(target);
        }
        return false;
    }
}
