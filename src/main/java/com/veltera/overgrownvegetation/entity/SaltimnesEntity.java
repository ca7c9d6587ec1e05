/*
 * Implements a mob that travels between ambush spots, leaps, pounces on targets and holds them as
 * a passenger. Server logic and client visuals share two synced integers. On the server, each
 * movement step wraps the parent movement between the leap controller's pre- and post-move hooks,
 * then publishes the leap state in DATA_LEAP. setAct writes the current act into DATA_ACT. Clients
 * read both values every tick, note the tick at which each changes, and derive animation, glow,
 * body pitch and ground fitting from the time since that change. Pinning makes the target ride the
 * mob, and the event handlers refuse dismounts during the pin act unless releasePin itself is
 * ejecting.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.leap.AmbushSpots;
import com.veltera.overgrownvegetation.entity.leap.GroundFit;
import com.veltera.overgrownvegetation.entity.leap.LeapMotion;
import com.veltera.overgrownvegetation.entity.leap.LeapPlan;
import com.veltera.overgrownvegetation.entity.leap.LeapPlanner;
import com.veltera.overgrownvegetation.entity.leap.LeapSpec;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;
import com.veltera.overgrownvegetation.network.CaptorPayload;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Saltimnes: a leaping ambush predator that pins its prey as a passenger.
 */
public class SaltimnesEntity extends LongBodyRunner implements GeoEntity, ParasitizedMob, CaptorMount {

    /**
     * Key for every MobStats lookup here, both the experience reward and the attribute set.
     */
    public static final String ID = "saltimnes";
    public static final float RENDER_SCALE = 2.5F;
    static final double PX = 0.15625;
    /**
     * One spec feeds the motion controller, the planner, ambush-spot search, ground fitting and
     * frontReach, so changing a value here changes all of them together.
     */
    public static final LeapSpec LEAP = new LeapSpec(3.0, 10.0, 3.0, 10.0, 2.5, 5.5, 3.265625, 3.96875, 0.6, 0.08, 10,
            8);
    /**
     * Default turn limit per tick; the zigzag acts use ZIG_TURN instead (see maxTurnPerTick).
     */
    static final float TURN_PER_TICK = 4.0F;
    static final float MOVE_OFF = 60.0F;
    static final double STROLL_SPEED = 0.72;
    /**
     * Returned by longBodyWeights for the node evaluator.
     */
    static final OvergrownNodeEvaluator.LongBody LONG_BODY = new OvergrownNodeEvaluator.LongBody(1.8F, 0.8F, 0.35F,
            1.3F);
    /**
     * Forward speed per unit of scale at which the walk loop plays at rate 1.0; mainState clamps
     * the resulting rate to LOOP_SPEED_MIN..LOOP_SPEED_MAX.
     */
    public static final double WALK_REF = 0.03;
    static final double LOOP_SPEED_MIN = 0.3;
    static final double LOOP_SPEED_MAX = 2.5;
    static final double WALK_MIN_SPEED = 0.005;
    /**
     * Transition ticks: BLEND is the default set on each animation pass, and BLEND_STOP is used
     * only when switching from walk to idle.
     */
    static final int BLEND = 3;
    static final int BLEND_STOP = 8;
    /**
     * RISE_TICKS bounds how long the rise pose may be shown after take-off, and FALL_TICKS (plus
     * BLEND) is how early before the leap's tick count the fall pose starts. FALL_POSE_GROUND is
     * the height above ground below which phase 3 shows the fall pose.
     */
    static final int RISE_TICKS = 6;
    static final int FALL_TICKS = 6;
    static final double FALL_POSE_GROUND = 1.5;
    /**
     * Hide duration is drawn inclusively: HIDE_MIN + nextInt(2401) gives 1200..3600 ticks.
     */
    public static final int HIDE_MIN = 1200;
    public static final int HIDE_MAX = 3600;
    /**
     * Debug hop goal: ticks between successful hops and the range of hop distances.
     */
    public static final int HOP_EVERY = 200;
    static final double HOP_MIN = 5.0;
    static final double HOP_MAX = 9.0;

    /**
     * Holds LeapMotion's encoded state; clients decode the phase and tick count from it.
     */
    private static final EntityDataAccessor<Integer> DATA_LEAP =
            SynchedEntityData.m_135353_(SaltimnesEntity.class, EntityDataSerializers.f_135028_);

    private static final RawAnimation IDLE         = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK         = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation LEAP_WINDUP  = RawAnimation.begin().thenPlayAndHold("leap_windup");
    private static final RawAnimation LEAP_RISE    = RawAnimation.begin().thenPlayAndHold("leap_rise");
    private static final RawAnimation LEAP_AIR     = RawAnimation.begin().thenLoop("leap_air");
    private static final RawAnimation LEAP_FALL    = RawAnimation.begin().thenPlayAndHold("leap_fall");
    private static final RawAnimation LEAP_RECOVER = RawAnimation.begin().thenPlayAndHold("leap_recover");

    /**
     * Client-side copy of the last leap phase seen and the tick it changed on; animation ages are
     * measured from clientLeapStart.
     */
    private int clientLeapPhase = 0;
    private int clientLeapStart;
    private final GroundFit groundFit = new GroundFit();
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final LeapMotion leap = new LeapMotion(LEAP);
    /**
     * Null until the goals are registered, so every use checks for null.
     */
    private @Nullable AmbushGoal ambush;

    public SaltimnesEntity(EntityType<? extends SaltimnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 30);
        // FEET is a static array, so it is already set when the constructor configures ground
        // fitting.
        this.groundFit.configure(LEAP.bodyFront(), LEAP.bodyBack(), FEET);
    }

    /**
     * Four offset pairs handed to the ground fitter in the constructor.
     */
    public static final double[][] FEET = {{-2.109375, 0.40625}, {2.109375, 0.40625}, {-1.640625, 1.40625},
            {1.640625, 1.40625}};

    static final double AIR_PITCH_GAIN = 0.5;

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only on the client.
        if (m_9236_().m_5776_()) {
            int phase = LeapMotion.decodePhase(f_19804_.m_135370_(DATA_LEAP));
            // A phase change restarts the age counter, so each phase's animation starts at zero.
            if (phase != clientLeapPhase) {
                clientLeapPhase = phase;
                clientLeapStart = f_19797_;
            }
            // Only phases 2 and 3 count as airborne for ground fitting and body pitch.
            boolean airborne = phase == 2 || phase == 3;
            tickClientAct();
            // Ground fitting stops while airborne, dead, in water or pinning, so the body is not
            // pressed onto terrain in those states.
            groundFit.tick(this, !airborne && !m_21224_() && !m_20069_() && clientAct != ACT_PIN);
            // Tilt the body along the flight path while airborne, easing back to level otherwise.
            airPitchO = airPitch;
            double target = 0.0;
            if (airborne) {
                // Horizontal distance moved since the previous tick, taken from the last-tick
                // position fields.
                double horiz = Math.sqrt((m_20185_() - f_19854_) * (m_20185_() - f_19854_)
                        + (m_20189_() - f_19856_) * (m_20189_() - f_19856_));
                // Flight angle is atan2(rise, horizontal) with horizontal floored at 0.05.
                // Example: rise 0.5 over 0.5 gives 0.785 rad, times 0.5 is about 0.39 rad (22.5°),
                // which is under the 25° cap.
                target = Mth.m_14008_(Math.atan2(m_20186_() - f_19855_, Math.max(horiz, 0.05)) * AIR_PITCH_GAIN,
                        -AIR_PITCH_MAX, AIR_PITCH_MAX);
            }
            // Closes half of the remaining gap each tick. Example: target 0.4 from 0 gives 0.2,
            // then 0.3, then 0.35.
            airPitch += (target - airPitch) * 0.5;
        }
    }

    static final double AIR_PITCH_MAX = Math.toRadians(25.0);
    private double airPitch;
    private double airPitchO;

    /**
     * Blends the previous and current pitch by the partial tick for smooth rendering.
     */
    public double airPitch(float pt) {
        return Mth.m_14139_(pt, airPitchO, airPitch);
    }

    public GroundFit groundFit() {
        return groundFit;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    /**
     * Shared by every instance through the hooks below, so writing into one of these arrays would
     * change it for all of them.
     */
    private static final double[] NO_LEG = {0.0};
    private static final int[] NO_GROUP = {0};
    private static final double[] NO_BEND = {0.5, 1.0, 1.5, 2.0};
    static final float ZIG_TURN = 15.0F;

    /**
     * Act codes occupy the low byte of DATA_ACT. Glow, turn rate, ground fitting and animation all
     * switch on them.
     */
    public static final int ACT_NONE       = 0;
    public static final int ACT_POUNCE     = 1;
    public static final int ACT_PIN        = 2;
    public static final int ACT_PIN_RECOVER = 3;
    public static final int ACT_POUNCE_RECOVER = 4;
    public static final int ACT_KICK_WINDUP    = 5;
    public static final int ACT_KICK           = 6;
    public static final int ACT_KICK_RECOVER   = 7;
    public static final int ACT_ZIG_WINDUP     = 8;
    public static final int ACT_ZIG_AIR        = 9;
    public static final int ACT_ZIG_TOUCH      = 10;
    public static final int ACT_ZIG_POUNCE     = 11;

    @Override protected double[] legHomeLeft() { return NO_LEG; }
    @Override protected double[] legHomeFwd()  { return NO_LEG; }
    @Override protected int[] legGroups()      { return NO_GROUP; }
    @Override protected double[] bendFront()   { return NO_BEND; }
    @Override protected double[] bendBack()    { return NO_BEND; }

    @Override
    protected OvergrownNodeEvaluator.LongBody longBodyWeights() {
        return LONG_BODY;
    }

    @Override
    protected float maxTurnPerTick() {
        // The zigzag acts turn 15 per tick instead of 4.
        int a = act();
        return a == ACT_ZIG_WINDUP || a == ACT_ZIG_AIR || a == ACT_ZIG_TOUCH || a == ACT_ZIG_POUNCE
                ? ZIG_TURN : TURN_PER_TICK;
    }

    @Override
    protected float maxMoveOff() {
        return MOVE_OFF;
    }

    @Override
    protected double strollSpeed() {
        return STROLL_SPEED;
    }

    @Override
    protected double cullingRadius() {
        // The culling radius grows with the mob's scale.
        return 4.5 * m_6134_();
    }

    @Override
    protected boolean legsFree() {
        return false;
    }

    @Override
    public boolean isActing() {
        // hunt is null before goals are registered, so only the leap can report activity then.
        return leap.active() || (hunt != null && hunt.act() != ACT_NONE);
    }

    @Override
    protected void m_8097_() {
        // Both entries start at 0; for DATA_ACT that is ACT_NONE with sequence 0.
        super.m_8097_();
        f_19804_.m_135372_(DATA_LEAP, 0);
        f_19804_.m_135372_(DATA_ACT, 0);
    }

    @Override
    protected void m_8099_() {
        // Hop (4) and ambush (5) claim the same MOVE, LOOK and JUMP flags, so a running hop
        // outranks ambush. The target selector prefers retaliation, then players, then non-player
        // foes chosen by PlantFoes.
        f_21345_.m_25352_(0, new FloatGoal(this));
        hunt = new SaltimnesHuntGoal(this);
        f_21345_.m_25352_(3, hunt);
        f_21345_.m_25352_(4, new HopGoal());
        ambush = new AmbushGoal();
        f_21345_.m_25352_(5, ambush);
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new SeekGoal<>(this, Player.class, p -> true));
        f_21346_.m_25352_(3, new SeekGoal<>(this, LivingEntity.class,
                e -> !(e instanceof Player) && PlantFoes.isFoe(this, e)));
    }

    static final class SeekGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {
        SeekGoal(SaltimnesEntity m, Class<T> type, Predicate<LivingEntity> filter) {
            // Arguments are a random check interval of 10 and a must-see requirement.
            super(m, type, 10, true, false, filter);
        }

        @Override
        public boolean m_8036_() {
            // Mobs with debug names starting "nostroll", or named "hop", never pick targets.
            String dev = DevNames.of(f_26135_);
            if (dev.startsWith("nostroll") || dev.equals("hop")) return false;
            return super.m_8036_();
        }
    }

    @Override
    public void m_8107_() {
        // Leap control and syncing run only on the server.
        boolean server = !m_9236_().m_5776_();
        if (server) {
            // The leap hook runs before the parent movement. During phase 1 the body is turned
            // toward the planned leap yaw.
            leap.preMove(this, m_146908_());
            if (leap.phase() == 1) wantFacing(leap.yaw(), 3);
        }
        super.m_8107_();
        if (server) {
            // postMove runs after the parent movement so it sees this tick's result. The synced
            // value is written afterwards, so clients get the state left after the move.
            leap.postMove(this);
            f_19804_.m_135381_(DATA_LEAP, leapSyncValue());
            CaptorMount.releaseStray(this, act() == ACT_PIN, this::releasePin);
        }
    }

    // Drops the low tick bits while the crouch has not started counting down.
    private int leapSyncValue() {
        int v = leap.encode();
        if (leap.phase() == 1 && !leap.crouchCounting()) {
            v &= ~7;
        }
        return v;
    }

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        // No fall damage while any leap is active.
        return leap.active() ? false : super.m_142535_(dist, mult, src);
    }

    public LeapMotion leapMotion() {
        return leap;
    }

    public boolean leapToward(Vec3 pos) {
        // Refuses while already leaping or off the ground. The planner may find no plan, so
        // callers try other targets on false.
        if (leap.active() || !m_20096_()) return false;
        LeapPlan plan = LeapPlanner.plan(this, pos, LEAP);
        if (plan == null) return false;
        leap.start(this, plan);
        return true;
    }

    public boolean isHidden() {
        // Counts as hidden only once the body has turned to the spot's yaw, not merely on reaching
        // it.
        return ambush != null && ambush.state == AmbushGoal.HIDE && ambush.aligned;
    }

    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.m_135353_(SaltimnesEntity.class, EntityDataSerializers.f_135028_);

    @Nullable private SaltimnesHuntGoal hunt;
    /**
     * A 16-bit counter, wrapped by the mask in setAct.
     */
    private int actSeq;
    private boolean releasing;

    // Low byte is the act; the sequence above it makes a repeated act still look new to clients.
    void setAct(int act) {
        // Example: act 2 with sequence 5 packs to 2 | (5 << 8) = 1282, and act() masks that back
        // to 2. Because clients compare the whole value, re-sending act 2 with sequence 6 still
        // restarts their act timer.
        actSeq = (actSeq + 1) & 0xFFFF;
        f_19804_.m_135381_(DATA_ACT, act | (actSeq << 8));
    }

    public int act() {
        return f_19804_.m_135370_(DATA_ACT) & 0xFF;
    }

    /**
     * The front reach of the body, scaled with the mob.
     */
    double frontReach() {
        return LEAP.bodyFront() * m_6134_();
    }

    /**
     * Any state other than PICK falls back to PICK after 60 ticks, so being hit abandons travel or
     * hiding.
     */
    void breakCover() {
        if (ambush != null && ambush.state != AmbushGoal.PICK) {
            ambush.state = AmbushGoal.PICK;
            ambush.pickWait = 60;
        }
    }

    boolean pin(LivingEntity target) {
        // Refuses bosses, targets wider than 2 or taller than 3, targets carrying or riding
        // something, and any attempt while already holding a passenger.
        if (target.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || target.m_20205_() > 2.0f || target.m_20206_() > 3.0f
                || target.m_20160_() || target.m_20159_() || !m_20197_().isEmpty()) return false;
        // Forced riding; if it still fails, nothing else changes.
        if (!target.m_7998_(this, true)) return false;
        // Players are forced into the swimming pose and sent payload kind 0 with this mob's id.
        if (target instanceof ServerPlayer sp) {
            sp.setForcedPose(Pose.SWIMMING);
            PacketDistributor.sendToPlayer(sp, new CaptorPayload((byte) 0, m_19879_()));
        }
        // Horizontal velocity is zeroed while vertical velocity is kept, so a mid-air catch still
        // falls.
        m_20334_(0.0, m_20184_().f_82480_, 0.0);
        return true;
    }

    public @Nullable LivingEntity pinned() {
        // Only the first passenger counts, and only if it is a living entity.
        return m_146895_() instanceof LivingEntity le ? le : null;
    }

    public boolean isPinning() {
        return act() == ACT_PIN && pinned() != null;
    }

    /**
     * releasing is set only around the eject, so the dismount handler lets this dismount through
     * during the pin act.
     */
    void releasePin() {
        Entity prey = m_146895_();
        releasing = true;
        m_20153_();
        releasing = false;
        if (prey != null) {
            float r = m_146908_() * Mth.DEG_TO_RAD;
            // The prey is flung along the facing. Example: yaw 0 gives (0, 0.3, 0.4), i.e. toward
            // +Z and slightly up.
            prey.m_20334_(-Mth.m_14031_(r) * 0.4, 0.3, Mth.m_14089_(r) * 0.4);
            // Marks the prey so the new velocity is sent out.
            prey.f_19864_ = true;
        }
    }

    void bite(LivingEntity target, float damage) {
        // Payload kind 1 is sent before the damage, whether or not the damage lands.
        if (target instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new CaptorPayload((byte) 1, m_19879_()));
        }
        // The follow-up call and sound use this mob as the damage source; the follow-up runs only
        // when the damage is accepted.
        if (target.m_6469_(m_269291_().m_269333_(this), damage)) {
            m_21335_(target);
        }
        m_5496_(SoundEvents.f_11865_, 0.6f, 1.3f);
    }

    void kickBehind(double gap, double reach, double side, double kb, double up) {
        // f is the forward unit vector for the yaw and s is the side vector. At yaw 0, f = (0, 1)
        // and s = (-1, 0).
        float r = m_146908_() * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        double sx = -Mth.m_14089_(r), sz = -Mth.m_14031_(r);
        double s = m_6134_();
        // Search box: reach scaled plus 1 sideways, 2 vertically; the exact hit zone is filtered
        // below.
        AABB box = m_20191_().m_82377_(reach * s + 1.0, 2.0, reach * s + 1.0);
        float dmg = (float) m_21133_(Attributes.f_22281_);
        // Skips itself, dead entities and other ParasitizedMob instances.
        for (LivingEntity t : m_9236_().m_6443_(LivingEntity.class, box, e ->
                e != this && e.m_6084_() && !(e instanceof ParasitizedMob))) {
            double dx = t.m_20185_() - m_20185_(), dz = t.m_20189_() - m_20189_();
            // Distance behind the body along the facing. Only targets between gap and reach, both
            // scaled, are hit.
            double back = -(dx * fx + dz * fz);
            // Example: yaw 0, target 3 blocks toward -Z gives back = 3; with gap 1, reach 4 and
            // scale 1 it is inside the band.
            if (back < gap * s || back > reach * s) continue;
            // Lateral offset must also be within side × scale.
            if (Math.abs(dx * sx + dz * sz) > side * s) continue;
            if (Math.abs(t.m_20186_() - m_20186_()) > 2.0) continue;
            // Creative and spectator players are never hit.
            if (t instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            // Non-players are hit only if they are the current target; any player in the zone is
            // hit. Targets that reject the damage get no knockback.
            if ((t != m_5448_() && !(t instanceof Player)) || !t.m_6469_(m_269291_().m_269333_(this), dmg)) continue;
            m_21335_(t);
            // Knockback is scaled by 1 minus knockback resistance, floored at 0. Example:
            // resistance 0.4 leaves 60%, and 1.0 or more leaves none.
            double x = Math.max(0.0, 1.0 - t.m_21133_(Attributes.f_22278_));
            // The push points opposite the facing, i.e. further behind the mob, plus the upward
            // part.
            t.m_20256_(t.m_20184_().m_82520_(-fx * kb * x, up * x, -fz * kb * x));
            t.f_19864_ = true;
        }
        m_5496_(SoundEvents.f_12314_, 1.0f, 0.6f);
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Damage taken while pinning accumulates on the hunt goal, and any accepted hit breaks
        // cover.
        boolean hit = super.m_6469_(src, amount);
        if (hit && hunt != null && act() == ACT_PIN) hunt.pinDamage += amount;
        if (hit) breakCover();
        return hit;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction fn) {
        // Non-passengers are ignored.
        if (!m_20363_(passenger)) return;
        // Rotating (0, 0, 2.2 × scale) by the yaw puts the passenger ahead of the mob along its
        // facing (yaw 0 → +Z), at the mob's own height.
        Vec3 off = new Vec3(0, 0, 2.2 * m_6134_()).m_82524_(-m_146908_() * Mth.DEG_TO_RAD);
        fn.m_20372_(passenger, m_20185_() + off.f_82479_, m_20186_() + off.f_82480_, m_20189_() + off.f_82481_);
    }

    @Override
    public Vec3 m_7688_(LivingEntity riding) {
        // The rider is dropped straight down to the mob's height if the box for its current pose
        // fits there; otherwise the default exit is used.
        Vec3 up = new Vec3(riding.m_20185_(), m_20186_(), riding.m_20189_());
        if (m_9236_().m_45756_(riding, riding.m_6972_(riding.m_20089_()).m_20393_(up))) return up;
        return super.m_7688_(riding);
    }

    /**
     * No controlling passenger, so a pinned player has no steering control.
     */
    public @Nullable LivingEntity m_6688_() {
        return null;
    }

    @Override public boolean canRiderInteract() { return true; }
    @Override public boolean shouldRiderSit() { return false; }

    /**
     * Only one passenger at a time.
     */
    protected boolean m_7310_(Entity passenger) {
        return m_20197_().isEmpty();
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onMount(EntityMountEvent ev) {
            // Handled only on the server.
            if (ev.getLevel().m_5776_()) return;
            if (ev.isDismounting()) {
                // While this mob is alive, present and in the pin act, dismounting is cancelled
                // unless releasePin set releasing.
                if (ev.getEntityBeingMounted() instanceof SaltimnesEntity s
                        && s.m_6084_() && !s.m_213877_() && !s.releasing && s.act() == ACT_PIN) {
                    ev.setCanceled(true);
                }
                // For any dismount that goes through, a player rider gets the forced pose cleared
                // and payload kind 2.
                if (!ev.isCanceled() && ev.getEntityBeingMounted() instanceof SaltimnesEntity s
                        && ev.getEntityMounting() instanceof ServerPlayer sp) {
                    sp.setForcedPose(null);
                    PacketDistributor.sendToPlayer(sp, new CaptorPayload((byte) 2, s.m_19879_()));
                }
            } else if (ev.isMounting()) {
                // A rider held by a pinning mob cannot mount any other entity.
                Entity vehicle = ev.getEntityMounting().m_20202_();
                if (vehicle instanceof SaltimnesEntity s && vehicle != ev.getEntityBeingMounted()
                        && s.m_6084_() && !s.m_213877_() && s.act() == ACT_PIN) {
                    ev.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent ev) {
            // A player logging out while riding one of these mobs is released through releasePin,
            // so the dismount is not cancelled.
            if (ev.getEntity().m_20202_() instanceof SaltimnesEntity s && !s.m_9236_().m_5776_()) {
                s.releasePin();
            }
        }
    }

    /**
     * Client-side act state. clientActKey keeps the full synced value, sequence included;
     * clientAct is just its low byte.
     */
    private int clientAct = ACT_NONE;
    private int clientActKey = -1;
    private int clientActStart;

    private void tickClientAct() {
        // The full value is compared, so a repeated act with a new sequence still restarts
        // clientActStart.
        int key = f_19804_.m_135370_(DATA_ACT);
        if (key != clientActKey) {
            clientActKey = key;
            clientAct = key & 0xFF;
            clientActStart = f_19797_;
        }
    }

    /**
     * Ticks since the last act change, plus the partial tick.
     */
    public float clientActTicks(float pt) {
        return (f_19797_ - clientActStart) + pt;
    }

    /**
     * Emissive strength in 0..1 per act. Example: during a pounce windup (phase 1), t = 9 gives (9
     * − 3) / 12 = 0.5, and it is full from t = 15. Recoveries fade over 16 ticks (pounce) and 10
     * ticks (pin).
     */
    public float glow(float pt) {
        float t = clientActTicks(pt);
        return switch (clientAct) {
            case ACT_ZIG_WINDUP -> zigPulse(t - 3.0f);
            case ACT_POUNCE -> clientLeapPhase == 1
                    ? Mth.m_14036_((t - 3) / 12.0f, 0.0f, 1.0f) : 1.0f;
            case ACT_POUNCE_RECOVER -> Mth.m_14036_(1.0f - t / 16.0f, 0.0f, 1.0f);
            case ACT_ZIG_TOUCH -> 1.0f;
            case ACT_PIN_RECOVER -> Mth.m_14036_(1.0f - t / 10.0f, 0.0f, 1.0f);
            case ACT_PIN, ACT_ZIG_AIR, ACT_ZIG_POUNCE -> 1.0f;
            default -> 0.0f;
        };
    }

    /**
     * Ramps 0→1 over 4 ticks, then pulses between 1 and 0.3 with an 8-tick period until t = 16 (t
     * = 6 gives 0.65, t = 8 gives 0.3, t = 12 gives 1), then ramps from 0.3 to a steady 1 at t =
     * 20. The zig windup calls it 3 ticks late.
     */
    static float zigPulse(float t) {
        if (t <= 0) return 0;
        if (t >= 20.0f) return 1;
        if (t < 4.0f) return t / 4.0f;
        if (t > 16.0f) {
            return 0.3f + 0.7f * (t - 16.0f) / 4.0f;
        }
        float wt = t % 8.0f;
        return wt <= 4.0f ? 0.3f + 0.7f * wt / 4.0f
                : 1.0f - 0.7f * (wt - 4.0f) / 4.0f;
    }

    /**
     * Puts the mob straight into a full-length, already-aligned hide at its current position,
     * skipping the turn.
     */
    public void hideHereForTests(float yaw) {
        if (ambush == null) return;
        ambush.spot = new AmbushSpots.Spot(m_20182_(), yaw, 0.0);
        ambush.state = AmbushGoal.HIDE;
        ambush.aligned = true;
        ambush.hideLeft = HIDE_MAX;
    }

    /**
     * Sets a flag on the hunt goal; it does nothing if goals are not registered.
     */
    public void forceZigForTests() {
        if (hunt != null) {
            hunt.forceZig = true;
        }
    }

    public void setAmbushSpotForTests(Vec3 pos, float yaw) {
        if (ambush != null) {
            // Starts travel to the given spot as if it had been picked.
            ambush.goTo(new AmbushSpots.Spot(pos, yaw, 0.0));
        }
    }

    private String devName() {
        return DevNames.of(this);
    }

    /** Debug behaviour for entities named "hop": leaps to a random nearby spot now and then. */
    final class HopGoal extends Goal {
        /**
         * Countdown to the next hop attempt; the first try comes 40 ticks after the goal starts.
         */
        private int wait = 40;

        HopGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            // Runs only for the debug name "hop", which the seek and ambush goals both refuse.
            return SaltimnesEntity.this.devName().equals("hop");
        }

        /**
         * Ticks on every game tick so the countdowns run at full rate.
         */
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            SaltimnesEntity mob = SaltimnesEntity.this;
            // The countdown pauses while a leap is in flight.
            if (mob.leap.active() || --wait > 0) return;
            wait = HOP_EVERY;
            for (int i = 0; i < 8; i++) {
                // Up to 8 random targets, each within ±90° of the facing and 5..9 blocks away. The
                // first plannable one resets the wait to 200; if all fail, the next try is in 20
                // ticks.
                float yaw = mob.m_146908_() + (mob.m_217043_().m_188501_() * 2.0F - 1.0F) * 90.0F;
                double dist = HOP_MIN + mob.m_217043_().m_188500_() * (HOP_MAX - HOP_MIN);
                float r = yaw * Mth.DEG_TO_RAD;
                if (mob.leapToward(mob.m_20182_().m_82520_(-Mth.m_14031_(r) * dist, 0.0, Mth.m_14089_(r) * dist))) {
                    return;
                }
            }
            wait = 20;
        }
    }

    final class AmbushGoal extends Goal {

        /**
         * The three ambush states: searching for a spot, travelling to it, and hiding there.
         */
        static final int PICK = 0;
        static final int GO   = 1;
        static final int HIDE = 2;
        /**
         * ARRIVE is the horizontal arrival radius. The stuck test looks for 0.6 blocks of movement
         * per 60 ticks, travel gives up after 1200 ticks, and a path longer than twice the
         * straight distance plus 8 counts as a detour.
         */
        static final double ARRIVE = 2.0;
        static final double STUCK_MOVE = 0.6;
        static final int STUCK_TICKS = 20 * 3;
        static final int GO_GIVE_UP = 20 * 60;
        static final double DETOUR_RATIO = 2.0;

        int state = PICK;
        @Nullable AmbushSpots.Spot spot;
        /**
         * Delay before searching. It is set to 40 at start, 100 after an empty search, 60 by
         * breakCover, 20 after giving up and 1 after a hide ends.
         */
        int pickWait = 40;
        int goTicks;
        int hideLeft;
        /**
         * Leap attempts that found no plan in the current GO leg; three of them make the goal give
         * up.
         */
        int failedLeaps;
        /**
         * Best candidate carried across search ticks; searchTried counts candidates requested, not
         * found.
         */
        @Nullable AmbushSpots.Spot searchBest;
        int searchTried;
        /**
         * Four candidates per tick over 6 ticks, so 24 are requested before a spot is chosen.
         */
        static final int PICK_PER_TICK = 4;
        /**
         * Set once the body faces the spot's yaw within 3°; cleared on each new GO and HIDE.
         */
        boolean aligned;
        private Vec3 checkPos = Vec3.f_82478_;
        private int checkTick;
        private boolean pathChecked;

        AmbushGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            String dev = DevNames.of(SaltimnesEntity.this);
            if (dev.startsWith("nostroll") || dev.equals("hop")) return false;
            // Starts only with a player within 64; once past PICK it keeps running even without
            // one.
            return SaltimnesEntity.this.playerWithin(64)
                    || state != PICK;
        }

        @Override public boolean m_183429_() { return true; }

        /**
         * Resets every per-leg counter and the stuck baseline, then paths at stroll speed. The
         * path is checked again on the next GO tick.
         */
        void goTo(AmbushSpots.Spot s) {
            spot = s;
            state = GO;
            goTicks = 0;
            aligned = false;
            failedLeaps = 0;
            pathChecked = false;
            checkPos = SaltimnesEntity.this.m_20182_();
            checkTick = 0;
            m_21573_().m_26519_(s.feet().f_82479_, s.feet().f_82480_, s.feet().f_82481_, STROLL_SPEED);
        }

        @Override
        public void m_8037_() {
            SaltimnesEntity mob = SaltimnesEntity.this;
            // Pauses during a leap and forces a fresh path check after landing.
            if (mob.leap.active()) {
                pathChecked = false;
                return;
            }
            switch (state) {
                case PICK -> {
                    // The search begins on the tick pickWait reaches 0.
                    if (--pickWait > 0) return;
                    // Spot candidates are spread over several ticks.
                    searchBest = AmbushSpots.findSome(mob, LEAP, PICK_PER_TICK, searchBest);
                    searchTried += PICK_PER_TICK;
                    // Keeps returning until 24 candidates have been requested.
                    if (searchTried < PICK_PER_TICK * 6) return;
                    AmbushSpots.Spot s = searchBest;
                    searchBest = null;
                    searchTried = 0;
                    // With no candidate found, searching waits 100 ticks before retrying.
                    if (s == null) {
                        pickWait = 100;
                        return;
                    }
                    goTo(s);
                }
                case GO -> tickGo(mob);
                case HIDE -> {
                    // The hide timer runs whether or not the turn has finished.
                    if (!aligned) {
                        mob.wantFacing(spot.yaw(), 1);
                        aligned = Math.abs(Mth.m_14177_(spot.yaw() - mob.m_146908_())) < 3;
                    }
                    if (--hideLeft <= 0) {
                        state = PICK;
                        // With pickWait 1, the next tick's decrement reaches 0 and a new search
                        // starts at once.
                        pickWait = 1;
                    }
                }
                default -> {}
            }
        }

        private void tickGo(SaltimnesEntity mob) {
            AmbushSpots.Spot s = spot;
            goTicks++;
            double dx = s.feet().f_82479_ - mob.m_20185_(), dz = s.feet().f_82481_ - mob.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Arrival needs a horizontal distance under 2 and a height difference under 1.5; the
            // hide then lasts 1200..3600 ticks.
            if (d < ARRIVE && Math.abs(s.feet().f_82480_ - mob.m_20186_()) < 1.5) {
                mob.m_21573_().m_26573_();
                state = HIDE;
                aligned = false;
                hideLeft = HIDE_MIN + mob.m_217043_().m_188503_(HIDE_MAX - HIDE_MIN + 1);
                return;
            }
            if (goTicks > GO_GIVE_UP || failedLeaps >= 3) {
                giveUp(mob);
                return;
            }
            // The path is checked once per leg, again after each leap or failed leap.
            if (!pathChecked) {
                pathChecked = true;
                Path p = mob.m_21573_().m_26570_();
                // A missing or finished path is recomputed before it is judged.
                if (p == null || p.m_77392_()) {
                    mob.m_21573_().m_26519_(s.feet().f_82479_, s.feet().f_82480_, s.feet().f_82481_, STROLL_SPEED);
                    p = mob.m_21573_().m_26570_();
                }
                // Leap instead when there is no full path or it detours too far.
                if (p == null || !p.m_77403_() || pathLength(mob, p) > d * DETOUR_RATIO + 8) {
                    tryLeap(mob, s, d);
                    return;
                }
            }
            // Every 60 ticks, moving less than 0.6 blocks or finishing navigation away from the
            // spot triggers a leap.
            if (++checkTick >= STUCK_TICKS) {
                checkTick = 0;
                boolean stuck = mob.m_20182_().m_82554_(checkPos) < STUCK_MOVE;
                checkPos = mob.m_20182_();
                if (stuck || mob.m_21573_().m_26571_()) {
                    tryLeap(mob, s, d);
                }
            }
        }

        private void tryLeap(SaltimnesEntity mob, AmbushSpots.Spot s, double d) {
            Vec3 from = mob.m_20182_();
            Vec3 dir = new Vec3(s.feet().f_82479_ - from.f_82479_, 0, s.feet().f_82481_ - from.f_82481_).m_82541_();
            // Within the maximum leap distance, one leap goes straight to the spot. Beyond it,
            // hops of 90%, 70% and 50% of the maximum are tried along the straight line, at the
            // spot's height.
            for (double hop : d <= LEAP.maxDist()
                    ? new double[]{ d }
                    : new double[]{ LEAP.maxDist() * 0.9, LEAP.maxDist() * 0.7, LEAP.maxDist() * 0.5 }) {
                // The exact comparison holds because d itself is the array's only element in the
                // short case.
                Vec3 to = hop == d ? s.feet()
                        : new Vec3(from.f_82479_ + dir.f_82479_ * hop, s.feet().f_82480_, from.f_82481_ + dir.f_82481_ * hop);
                if (mob.leapToward(to)) return;
            }
            // When no hop could be planned, the failure is counted and walking resumes with a
            // fresh path.
            failedLeaps++;
            pathChecked = false;
            mob.m_21573_().m_26519_(s.feet().f_82479_, s.feet().f_82480_, s.feet().f_82481_, STROLL_SPEED);
        }

        private void giveUp(SaltimnesEntity mob) {
            mob.m_21573_().m_26573_();
            state = PICK;
            pickWait = 20;
        }

        /**
         * Sums horizontal segment lengths from the mob's position through the node block centres
         * from the next node to the end, ignoring height.
         */
        private double pathLength(SaltimnesEntity mob, Path p) {
            double len = 0;
            Vec3 last = mob.m_20182_();
            for (int i = p.m_77399_(); i < p.m_77398_(); i++) {
                Vec3 n = Vec3.m_82539_(p.m_77396_(i));
                len += Math.sqrt((n.f_82479_ - last.f_82479_) * (n.f_82479_ - last.f_82479_)
                        + (n.f_82481_ - last.f_82481_) * (n.f_82481_ - last.f_82481_));
                last = n;
            }
            return len;
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller with a 3-tick default transition, driven by mainState.
        registrar.add(new PhaseKeepingAnimationController<>(this, "main", 3, this::mainState));
    }

    private static final RawAnimation POUNCE_WINDUP = RawAnimation.begin().thenPlayAndHold("pounce_windup");
    private static final RawAnimation POUNCE_AIR    = RawAnimation.begin().thenPlayAndHold("pounce");
    private static final RawAnimation POUNCE_FALL   = RawAnimation.begin().thenPlayAndHold("pounce_fall");
    private static final RawAnimation PIN_ANIM      = RawAnimation.begin().thenPlayAndHold("pin");
    private static final RawAnimation PIN_RECOVER_ANIM = RawAnimation.begin().thenPlayAndHold("pin_recover");
    private static final RawAnimation POUNCE_RECOVER_ANIM = RawAnimation.begin().thenPlayAndHold("pounce_recover");
    private static final RawAnimation KICK_WINDUP_ANIM = RawAnimation.begin().thenPlayAndHold("kick_windup");
    private static final RawAnimation KICK_ANIM       = RawAnimation.begin().thenPlayAndHold("kick");
    private static final RawAnimation KICK_RECOVER_ANIM = RawAnimation.begin().thenPlayAndHold("kick_recover");
    private static final RawAnimation ZIG_WINDUP_ANIM = RawAnimation.begin().thenPlayAndHold("zigzag_windup");
    private static final RawAnimation ZIG_TOUCH_ANIM  = RawAnimation.begin().thenPlayAndHold("zigzag_touch");

    /**
     * Returns null to let mainState fall back to the generic leap or walk logic; the zig pounce
     * windup falls back this way to LEAP_WINDUP.
     */
    private @Nullable PlayState actState(AnimationState<SaltimnesEntity> s,
                                         AnimationController<SaltimnesEntity> ctrl, int phase, int ticks) {
        // Age since the last leap phase change. Example: 20 leap ticks switch to the fall pose at
        // age ≥ 20 − 6 − 3 = 11.
        int age = f_19797_ - clientLeapStart;
        return switch (clientAct) {
            case ACT_POUNCE, ACT_ZIG_POUNCE -> {
                boolean zig = clientAct == ACT_ZIG_POUNCE;
                yield switch (phase) {
                    case 1 -> zig ? null : s.setAndContinue(POUNCE_WINDUP);
                    case 2 -> {
                        if (age < RISE_TICKS && age < ticks - FALL_TICKS - BLEND) {
                            ctrl.transitionLength(0);
                            yield s.setAndContinue(POUNCE_AIR);
                        }
                        yield s.setAndContinue(age >= ticks - FALL_TICKS - BLEND ? POUNCE_FALL : POUNCE_AIR);
                    }
                    case 3 -> {
                        // In phase 3 the fall pose shows only within 1.5 blocks above the ground
                        // below.
                        boolean nearGround = m_20186_() - GroundFit.groundBelow(this) <= FALL_POSE_GROUND;
                        yield s.setAndContinue(nearGround ? POUNCE_FALL : POUNCE_AIR);
                    }
                    case 4 -> s.setAndContinue(POUNCE_FALL);
                    default -> null;
                };
            }
            case ACT_PIN -> {
                ctrl.transitionLength(0);
                yield s.setAndContinue(PIN_ANIM);
            }
            case ACT_PIN_RECOVER -> {
                ctrl.transitionLength(0);
                yield s.setAndContinue(PIN_RECOVER_ANIM);
            }
            case ACT_POUNCE_RECOVER -> {
                ctrl.transitionLength(0);
                yield s.setAndContinue(POUNCE_RECOVER_ANIM);
            }
            case ACT_KICK_WINDUP -> s.setAndContinue(KICK_WINDUP_ANIM);
            case ACT_KICK -> {
                ctrl.transitionLength(0);
                yield s.setAndContinue(KICK_ANIM);
            }
            case ACT_KICK_RECOVER -> {
                ctrl.transitionLength(0);
                yield s.setAndContinue(KICK_RECOVER_ANIM);
            }
            case ACT_ZIG_WINDUP -> s.setAndContinue(ZIG_WINDUP_ANIM);
            case ACT_ZIG_TOUCH -> {
                ctrl.transitionLength(0);
                yield s.setAndContinue(ZIG_TOUCH_ANIM);
            }
            default -> null;
        };
    }

    /**
     * Priority order: act animation, then leap phase, then walk, then idle. Rate and transition
     * length are reset on every call before any branch changes them.
     */
    private PlayState mainState(AnimationState<SaltimnesEntity> s) {
        var ctrl = s.getController();
        ctrl.setAnimationSpeed(1.0);
        ctrl.transitionLength(BLEND);

        int leap = f_19804_.m_135370_(DATA_LEAP);
        int phase = LeapMotion.decodePhase(leap);
        // A dead mob skips both act and leap animations.
        if (clientAct != ACT_NONE && !m_21224_()) {
            var r = actState(s, ctrl, phase, Math.max(1, LeapMotion.decodeTicks(leap)));
            if (r != null) return r;
        }
        if (phase != 0 && !m_21224_()) {
            int ticks = Math.max(1, LeapMotion.decodeTicks(leap));
            int age = f_19797_ - clientLeapStart;
            return switch (phase) {
                case 1 -> s.setAndContinue(LEAP_WINDUP);
                case 2 -> {
                    if (age < RISE_TICKS && age < ticks - FALL_TICKS - BLEND) {
                        ctrl.transitionLength(0);
                        yield s.setAndContinue(LEAP_RISE);
                    }
                    yield s.setAndContinue(age >= ticks - FALL_TICKS - BLEND ? LEAP_FALL : LEAP_AIR);
                }
                case 3 ->
                        s.setAndContinue(m_20186_() - GroundFit.groundBelow(this) <= FALL_POSE_GROUND ? LEAP_FALL : LEAP_AIR);
                // Phases above 3 show the recovery pose with no blend.
                default -> {
                    ctrl.transitionLength(0);
                    yield s.setAndContinue(LEAP_RECOVER);
                }
            };
        }
        double speed = clientForwardSpeed();
        if (!m_21224_() && speed >= WALK_MIN_SPEED) {
            // Example: speed 0.06 at scale 2 gives 0.06 / 0.06 = 1.0; speed 0.2 at scale 1 would
            // clamp to 2.5.
            ctrl.setAnimationSpeed(Mth.m_14008_(speed / (WALK_REF * m_6134_()), LOOP_SPEED_MIN, LOOP_SPEED_MAX));
            return s.setAndContinue(WALK);
        }
        // Leaving the walk loop blends over 8 ticks instead of 3.
        if (ctrl.getCurrentRawAnimation() == WALK) ctrl.transitionLength(BLEND_STOP);
        return s.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
