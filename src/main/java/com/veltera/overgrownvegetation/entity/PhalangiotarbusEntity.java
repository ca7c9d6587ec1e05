package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;
import com.veltera.overgrownvegetation.entity.leap.LeapMotion;
import com.veltera.overgrownvegetation.entity.leap.LeapPlan;
import com.veltera.overgrownvegetation.entity.leap.LeapPlanner;
import com.veltera.overgrownvegetation.entity.leap.LeapSpec;

import com.veltera.overgrownvegetation.ModTags;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A crawler that walks, runs and leaps. Leaps are driven by {@link LeapMotion}
 * using the {@link LeapSpec} below.
 */
public class PhalangiotarbusEntity extends CrawlerCritter {

    public static final String ID = "phalangiotarbus";

    public static final double WALK_REF = 0.07;
    public static final double RUN_REF  = 0.25;
    static final float TURN_PER_TICK    = 14f;    // slow turner
    static final double STROLL_SPEED    = 0.55;

    public static final LeapSpec LEAP = new LeapSpec(
        2.0, 6.0,
        2.0, 6.0,
        0.8,
        3.0,
        0.75, 1.55,
        0.4, 0.08,
        9, 6);

    // Stuck detection, leap cooldown and hop rhythm.
    static final int STUCK_TICKS   = 40;
    static final int LEAP_COOLDOWN = 40;
    static final double STUCK_MOVE = 0.3;

    public static final int HOP_EVERY = 200;     // the random hop, now and then
    static final double HOP_MIN = 3.0, HOP_MAX = 5.5;

    /**
     * Holds leap.encode() each server tick, so clients can pick the leap animation from
     * LeapMotion.decodePhase without running the leap themselves.
     */
    private static final EntityDataAccessor<Integer> DATA_LEAP =
            SynchedEntityData.m_135353_(PhalangiotarbusEntity.class, EntityDataSerializers.f_135028_);

    private static final RawAnimation LEAP_WINDUP = RawAnimation.begin().thenPlayAndHold("leap_windup");
    private static final RawAnimation POUNCE = RawAnimation.begin().thenPlayAndHold("pounce");
    private static final RawAnimation LEAP_LAND = RawAnimation.begin().thenPlayAndHold("leap_land");

    /** The leap state; driven on the server and synced through {@link #DATA_LEAP}. */
    private final LeapMotion leap = new LeapMotion(LEAP);

    public PhalangiotarbusEntity(EntityType<? extends PhalangiotarbusEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 8);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    // --- locomotion: CrawlerCritter wiring -------------------------------

    @Override protected double walkRef() { return WALK_REF; }
    @Override protected double runRef() { return RUN_REF; }
    @Override protected double[] runRange() { return new double[] {0.6, 1.3, 0.17, 0.15}; }
    @Override protected float turnPerTick() { return TURN_PER_TICK; }
    @Override protected double strollSpeed() { return STROLL_SPEED; }
    @Override protected double bodyHalfLength() { return 1.0; }

    // --- synched state ---------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEAP, 0);
        this.f_19804_.m_135372_(DATA_CLING, (byte) Direction.NORTH.m_122411_());
    }

    // --- ambush, latch and leap state (PhalangiotarbusAmbush/Latch/LeapGoal) ---

    /** Wall cling, synced for the renderer: bits 0-2 the climb facing (3D data value), bit 3 wall-locked. */
    private static final EntityDataAccessor<Byte> DATA_CLING =
            SynchedEntityData.m_135353_(PhalangiotarbusEntity.class, EntityDataSerializers.f_135027_);
    private static final int CLING_LOCKED = 8;
    /** Ticks after a latch ends before it ambushes again. */
    static final int COMBAT_COOLDOWN = 100;
    /** Dead wood this close (blocks) makes an environment it blends into; the perch search radius plus two. */
    static final int MIMICRY_RADIUS = PhalangiotarbusAmbushGoal.PERCH_SEARCH_RADIUS + 2;
    /** Ticks the mimicry answer is kept before the surroundings are scanned again. */
    static final int MIMICRY_RECHECK = 20;

    private int actionState;
    @Nullable private LivingEntity latchTarget;
    private int combatCooldownUntil;
    private boolean mimicry;
    private int mimicryCheckedAt = -MIMICRY_RECHECK;
    private float climbAmount, climbAmountO;

    public int getActionState() { return this.actionState; }
    public void setActionState(int state) { this.actionState = state; }

    @Nullable
    public LivingEntity getLatchTarget() { return this.latchTarget; }

    /** Sets the latched victim; clearing a latch starts the combat cooldown. */
    public void setLatchTarget(@Nullable LivingEntity target) {
        if (target == null && this.latchTarget != null) this.combatCooldownUntil = this.f_19797_ + COMBAT_COOLDOWN;
        this.latchTarget = target;
    }

    public boolean isInCombatCooldown() { return this.f_19797_ < this.combatCooldownUntil; }

    /** Leaping or in a goal's action. */
    public boolean isBusy() { return this.leap.active() || this.actionState != 0; }

    private byte clingBits() { return this.f_19804_.m_135370_(DATA_CLING); }

    public boolean isWallLocked() { return (clingBits() & CLING_LOCKED) != 0; }

    public void setWallLocked(boolean locked) {
        byte bits = clingBits();
        this.f_19804_.m_135381_(DATA_CLING, (byte) (locked ? bits | CLING_LOCKED : bits & ~CLING_LOCKED));
    }

    /** On a wall: the only cling it has is the wall lock of the ambush. */
    public boolean isClimbing() { return isWallLocked(); }

    /** It never hangs from a ceiling. */
    public boolean isOnCeiling() { return false; }

    /** The face of the perch wall it climbs, from the mob toward the wood. */
    public Direction getClimbFacing() { return Direction.m_122376_(clingBits() & 7); }

    private void setClimbFacing(Direction face) {
        this.f_19804_.m_135381_(DATA_CLING, (byte) ((clingBits() & CLING_LOCKED) | face.m_122411_()));
    }

    /** 0..1 wall-cling amount, eased for the model. */
    public float getClimbAmount(float partialTick) { return Mth.m_14179_(partialTick, this.climbAmountO, this.climbAmount); }

    /** 0..1 ceiling amount for the model; always 0, as it never hangs from a ceiling. */
    public float getCeilingAmount(float partialTick) { return 0.0F; }

    /** Prey it hunts: a living other mob that its prey list names. */
    public boolean isHuntable(LivingEntity e) {
        return e != this && e.m_6084_() && Predation.isPredatorOf(this, e);
    }

    /**
     * Whether its box touches a perch (dead wood) block beside its feet or body, facing first. With
     * {@code updateFacing} the touched wall's side becomes the climb facing.
     */
    public boolean isAgainstAnyPerchWall(boolean updateFacing) {
        AABB touch = this.m_20191_().m_82377_(0.1, 0.0, 0.1);
        Direction facing = this.getDirection();
        List<Direction> order = new ArrayList<>(List.of(facing));
        for (Direction d : Direction.Plane.HORIZONTAL) if (d != facing) order.add(d);
        BlockPos feet = this.m_20183_();
        for (Direction d : order) {
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos probe = feet.m_6630_(dy).m_121945_(d);
                if (this.m_9236_().m_8055_(probe).m_204336_(ModTags.PHALANGIOTARBUS_PERCH) && touch.m_82381_(new AABB(probe))) {
                    if (updateFacing) setClimbFacing(d);
                    return true;
                }
            }
        }
        return false;
    }

    /** The nearest perch block within the search radius that has an open side to climb from; null if none. */
    @Nullable
    public BlockPos findPerchLog() {
        int r = PhalangiotarbusAmbushGoal.PERCH_SEARCH_RADIUS;
        BlockPos origin = this.m_20183_();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-r, -3, -r), origin.m_7918_(r, 3, r))) {
            double sq = p.m_123331_(origin);
            if (sq >= bestSq || !this.m_9236_().m_8055_(p).m_204336_(ModTags.PHALANGIOTARBUS_PERCH)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos side = p.m_121945_(d);
                if (!this.m_9236_().m_8055_(side).m_280555_() && this.m_9236_().m_6425_(side).m_76178_()
                        && !this.m_9236_().m_8055_(side.m_7494_()).m_280555_()) {
                    best = p.m_7949_();
                    bestSq = sq;
                    break;
                }
            }
        }
        return best;
    }

    /** Out of water with dead wood near: where its mimicry hides it. Rescanned every {@link #MIMICRY_RECHECK} ticks. */
    public boolean isMimicryEnvironment() {
        if (this.m_20069_()) return false;
        if (this.f_19797_ - this.mimicryCheckedAt >= MIMICRY_RECHECK) {
            this.mimicryCheckedAt = this.f_19797_;
            this.mimicry = BlockPos.m_121921_(this.m_20191_().m_82377_(MIMICRY_RADIUS, 3.0, MIMICRY_RADIUS))
                    .anyMatch(p -> this.m_9236_().m_8055_(p).m_204336_(ModTags.PHALANGIOTARBUS_PERCH));
        }
        return this.mimicry;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Fixed-step ease toward the synced wall lock, for rendering: 0 to 1 in 5 ticks.
        this.climbAmountO = this.climbAmount;
        this.climbAmount = Mth.approach(this.climbAmount, isClimbing() ? 1.0F : 0.0F, 0.2F);
    }

    // --- goals: adds the random hop and the leap over obstacles -----------

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Only active for mobs named "hop".
        this.f_21345_.m_25352_(2, new HopGoal());
        this.f_21345_.m_25352_(4, new LeapOverGoal());
    }

    // --- movement --------------------------------------------------------

    @Override
    public void m_8107_() {
        // The leap is only driven on the server. Clients only read the synced value.
        boolean server = !this.m_9236_().m_5776_();
        if (server) {
            // The order matters. preMove runs before the regular movement step so it can set up
            // this tick's motion, and postMove runs after it to see the result. The sync comes
            // last so clients get the phase as it stands at the end of the tick.
            this.leap.preMove(this, this.m_146908_());

            // During the windup, turn toward the leap heading.
            if (this.leap.phase() == 1) {
                // The turn is capped at TURN_PER_TICK degrees per tick. A 90 degree turn toward
                // the leap heading takes about 7 ticks of windup.
                float yaw = Mth.m_14148_(this.m_146908_(), this.leap.yaw(),
                        TURN_PER_TICK);
                this.m_146922_(yaw);
                // Body and head yaw are set to the same value so they don't lag behind the body's
                // facing.
                this.f_20883_ = yaw;
                this.f_20885_ = yaw;
            }
            // During a leap the navigation is stopped.
            if (this.leap.active()) {
                // Stopping the navigation keeps path following from steering the mob in mid-leap.
                this.m_21573_().m_26573_();
            }
        }
        super.m_8107_();
        if (server) {
            this.leap.postMove(this);
            this.f_19804_.m_135381_(DATA_LEAP, this.leap.encode());
        }
    }

    @Override
    public void m_7023_(Vec3 input) {
        // While leaping, the movement input is replaced with zero so walking input doesn't add to
        // the leap's own motion.
        super.m_7023_(this.leap.active() ? Vec3.f_82478_ : input);
    }

    // --- no fall damage while leaping ------------------------------------

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        if (this.leap.active()) return false;
        return super.m_142535_(dist, mult, src);
    }

    public LeapMotion leapMotion() { return this.leap; }

    /** Launch a leap toward {@code target}. Returns false if already leaping,
     *  not on the ground, or no leap could be planned. */
    public boolean leapToward(Vec3 target) {
        if (this.leap.active()) return false;
        if (!this.m_20096_()) return false;
        LeapPlan plan = LeapPlanner.plan(this, target, LEAP);
        if (plan == null) return false;
        this.leap.start(this, plan);
        return true;
    }

    // --- animation -------------------------------------------------------

    @Override
    @Nullable
    protected RawAnimation specialAnimation() {
        // Phases 2 and 3 share the pounce animation. Any other phase plays no special animation.
        return switch (LeapMotion.decodePhase(this.f_19804_.m_135370_(DATA_LEAP))) {
            case 1 -> LEAP_WINDUP;
            case 2, 3 -> POUNCE;
            case 4 -> LEAP_LAND;
            default -> null;
        };
    }

    @Override
    protected int specialTransition() {
        // Only entering the windup blends over 3 ticks. All other special animations switch with
        // no blend.
        return LeapMotion.decodePhase(this.f_19804_.m_135370_(DATA_LEAP))
                == 1 ? 3 : 0;
    }

    // --- the dev seam ----------------------------------------------------

    private String devName() {
        // An unnamed mob yields "", which never equals "hop" and never starts with "nostroll".
        // Both dev goals therefore act as on/off switches keyed to the custom name.
        return this.m_8077_() ? this.m_7770_().getString() : "";
    }

    // --- AI goals --------------------------------------------------------

    /** The random hop, now and then, with no target. */
    final class HopGoal extends Goal {
        /**
         * The first hop comes after 40 ticks, and later hops every HOP_EVERY (200) ticks.
         */
        private int wait = HOP_EVERY / 5;

        HopGoal() { this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean m_8036_() {
            return devName().equals("hop");
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            PhalangiotarbusEntity me = PhalangiotarbusEntity.this;
            // The countdown is skipped while a leap is active, so the wait resumes only after
            // landing.
            if (me.leap.active() || --this.wait > 0) return;
            this.wait = HOP_EVERY;

            // Random heading within 90 degrees either side of facing, random distance.
            for (int i = 0; i < 8; i++) {
                // The heading is the facing plus or minus up to 90 degrees, converted to radians.
                // The distance is drawn from 3.0 to 5.5 blocks. The offset (-sin, cos) points
                // straight ahead when the random part is zero.
                float yaw = (me.m_146908_() + (me.m_217043_().m_188501_() * 2f - 1f) * 90f)
                        * Mth.DEG_TO_RAD;
                double dist = HOP_MIN + me.m_217043_().m_188500_() * (HOP_MAX - HOP_MIN);
                Vec3 target = me.m_20182_().m_82520_(
                        -Mth.m_14031_(yaw) * dist, 0.0, Mth.m_14089_(yaw) * dist);
                if (me.leapToward(target)) return;
            }
            // After 8 failed headings the goal retries in 20 ticks instead of waiting the full
            // 200.
            this.wait = 20; // no direction worked: try again shortly
        }
    }

    /**
     * Leaps along the current path when the path cannot be completed or the
     * mob has barely moved over the last {@link #STUCK_TICKS} ticks.
     */
    final class LeapOverGoal extends Goal {
        private int cooldown;
        private int check;
        private Vec3 last = Vec3.f_82478_;

        @Override
        public boolean m_8036_() {
            if (PhalangiotarbusEntity.this.m_21573_().m_26571_()) return false;
            // Naming the mob "nostroll..." turns this goal off.
            return !PhalangiotarbusEntity.this.devName().startsWith("nostroll");
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            // This resets the stuck baseline, so movement is measured from the moment the goal
            // starts.
            this.last = PhalangiotarbusEntity.this.m_20182_();
            this.check = 0;
        }

        @Override
        public void m_8037_() {
            PhalangiotarbusEntity me = PhalangiotarbusEntity.this;
            // The cooldown counts down every tick. The stuck counter only advances while the mob
            // is on the ground, not leaping, off cooldown and has a path.
            if (this.cooldown > 0) this.cooldown--;
            if (me.leap.active() || this.cooldown > 0 || !me.m_20096_()) return;

            Path path = me.m_21573_().m_26570_();
            if (path == null) return;

            boolean stuck = !path.m_77403_();
            // Every STUCK_TICKS (40) ticks, moving less than 0.3 blocks since the previous check
            // counts as stuck.
            if (++this.check >= STUCK_TICKS) {
                this.check = 0;
                stuck |= me.m_20182_().m_82554_(this.last) < STUCK_MOVE;
                this.last = me.m_20182_();
            }
            if (!stuck) return;

            // Horizontal direction toward the path's end node.
            Vec3 node = Vec3.m_82539_(path.m_77406_());
            // The distance is measured horizontally only. The leap target takes the node's height
            // separately.
            Vec3 ahead = new Vec3(node.f_82479_ - me.m_20185_(), 0.0,
                    node.f_82481_ - me.m_20189_());
            double distance = ahead.m_82553_();
            if (distance < LEAP.minDist()) return; // too close to leap
            Vec3 dir = ahead.m_82490_(1.0 / distance);

            // The cooldown is set before any attempt, so a stuck state where every attempt fails
            // still waits 40 ticks before retrying.
            this.cooldown = LEAP_COOLDOWN;
            // The attempts go from long to short, and any length past the node is skipped so the
            // leap never overshoots it. Example: with a distance of 3.0, the first length is
            // min(3.0, maxDist - 0.5), 4.0 is skipped, and 2.5 is tried if it is not below
            // minDist.
            double[] attempts = {Math.min(distance, LEAP.maxDist() - 0.5), 4.0, 2.5};
            for (double len : attempts) {
                if (len < LEAP.minDist() || len > distance) continue;
                if (me.leapToward(new Vec3(me.m_20185_() + dir.f_82479_ * len,
                        node.f_82480_, me.m_20189_() + dir.f_82481_ * len))) return;
            }
        }
    }
}
