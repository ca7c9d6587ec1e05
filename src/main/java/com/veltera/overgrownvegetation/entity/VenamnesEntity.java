/*
 * Runs the Venamnes as a small state machine over acts stored in one synced integer. The hunt goal
 * calls startSkill, which either nips at once or, through begin, records the move's table entry
 * and target and sets the first act. tickRunner then advances that act each tick: bite wind-up to
 * strike to recovery, pounce crouch to leap to recovery, or sprint to closing leap to the same
 * recovery. endAct clears the shared move state. The client tick derives gait sway and water sink,
 * the animation controller and glow methods read the act, and only the picker's cooldowns are
 * saved.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.action.ActionDef;
import com.veltera.overgrownvegetation.entity.action.ActionPicker;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.runner.GaitSway;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Venamnes: a two-legged runner that stalks wary players (prowling, or holding still while
 * watched), then bites, pounces, nips at the legs on the run, or runs a fleeing target down in a
 * hunting sprint that ends in a leap. Its moves and their numbers come from the "venamnes" entry
 * of the action table; {@link VenamnesHuntGoal} chooses them.
 */
public class VenamnesEntity extends LongBodyRunner implements GeoEntity, ParasitizedMob {

    /**
     * Key for both the stats lookup and the action table, so it must match the "venamnes" entries
     * there.
     */
    public static final String ID = "venamnes";

    /**
     * Act codes share DATA_ACT with a sequence counter in the bits above them, so each code must
     * stay below 256 for act() to read it back.
     */
    public static final int ACT_NONE = 0;
    public static final int ACT_BITE_WINDUP = 1;
    public static final int ACT_BITE = 2;
    public static final int ACT_BITE_RECOVER = 3;
    public static final int ACT_POUNCE_WINDUP = 4;
    public static final int ACT_POUNCE = 5;
    public static final int ACT_POUNCE_RECOVER = 6;
    /** The hunting sprint runs without blocking the hunt goal's steering. */
    public static final int ACT_HUNT = 7;
    /**
     * The sprint's closing leap reuses the pounce's airborne handling and recovers through
     * ACT_POUNCE_RECOVER.
     */
    public static final int ACT_HUNT_LEAP = 8;

    /** Bite timeline: wind-up, strike tick, recovery end. */
    static final int BITE_WINDUP = 6;
    /**
     * Each phase counts from its own start, since setAct resets actTicks: six wind-up ticks, one
     * strike tick, then ten recovery ticks, seventeen in all.
     */
    static final int BITE_RECOVER = 10;
    /** Pounce timeline: crouch, longest flight, recovery. */
    static final int POUNCE_WINDUP = 6;
    /**
     * A leap that never touches ground still passes to recovery after this many ticks.
     */
    static final int POUNCE_FLIGHT_MAX = 30;
    static final int POUNCE_RECOVER = 10;
    /** Ticks the nip animation shows; no second nip starts meanwhile. */
    static final int NIP_TICKS = 10;
    /** Nip zone beside the legs, in units of scale: forward band and side reach. */
    static final double NIP_BACK = -1.0;
    static final double NIP_FRONT = 3.0;
    static final double NIP_SIDE = 1.8;
    /** The hunting sprint leaps once the target is this many bite reaches away. */
    static final double HUNT_LEAP_REACH = 1.5;
    /** Bite reach at scale 1, before half the target's width is added. */
    static final double BITE_REACH = 3.9;
    /**
     * Half-angle in degrees: a bite or a hunt leap needs the target within this of straight ahead,
     * as measured by offFront.
     */
    static final float BITE_CONE = 35.0F;
    /**
     * Used only by leapAt to estimate the arc; they do not drive the mob's actual motion.
     */
    static final double GRAVITY = 0.08;
    static final double AIR_DRAG = 0.91;

    static final float TURN_PER_TICK = 8.0F;
    static final float MOVE_OFF = 70.0F;
    static final double STROLL_SPEED = 0.6;
    static final OvergrownNodeEvaluator.LongBody LONG_BODY = new OvergrownNodeEvaluator.LongBody(1.2F, 0.6F, 0.3F,
            1.2F);
    /**
     * Animation speed is forward speed over WALK_REF times m_6134_(), clamped to 0.3..2.5; below
     * WALK_MIN_SPEED the idle loop plays instead.
     */
    static final double WALK_REF = 0.05;
    static final double WALK_MIN_SPEED = 0.005;

    /**
     * Two legs, half a unit to either side with no forward offset, each in its own gait group;
     * front and back share one bend table.
     */
    private static final double[] LEG_LEFT = {0.5, -0.5};
    private static final double[] LEG_FWD = {0.0, 0.0};
    private static final int[] LEG_GROUPS = {0, 1};
    private static final double[] BEND = {0.5, 1.0, 1.5, 2.0};

    /**
     * Three synced ints: the act with its sequence, the prowl mode, and the ticks left of the nip
     * animation.
     */
    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.m_135353_(VenamnesEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PROWL =
            SynchedEntityData.m_135353_(VenamnesEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_NIP =
            SynchedEntityData.m_135353_(VenamnesEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final ActionPicker picker = new ActionPicker();
    private final GaitSway sway = new GaitSway();

    /**
     * Wraps at 16 bits, so the sequence shifted above the act stays within a positive int.
     */
    private int actSeq;
    /**
     * Ticks since the last setAct, so each phase times itself from zero.
     */
    private int actTicks;
    @Nullable private ActionDef actDef;
    @Nullable private LivingEntity actTarget;
    /**
     * Set on the first contact of a leap so one leap strikes at most once.
     */
    private boolean actHit;
    private int sprintLeft;
    /**
     * Counted down in tickRunner and mirrored to DATA_NIP for clients.
     */
    private int nipLeft;
    /**
     * While set, currentSpeedModifier returns steerSpeed instead of the base runner's value.
     */
    private boolean steering;
    private double steerSpeed = 1.0;

    /**
     * Previous and current water sink, kept as a pair so swimSink can blend between ticks.
     */
    private float sink;
    private float sinkO;

    public VenamnesEntity(EntityType<? extends VenamnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 30);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    // --- action table --------------------------------------------------------------------------

    public static ActionDef def(String id) {
        // Looks up one move of this mob's table entry by its id.
        return DesignData.actions().def(ID, id);
    }

    /** The picker's candidates: every move of the table except the personality entry. */
    public static List<ActionDef> normalDefs() {
        // A fresh list each call, in the table map's iteration order.
        List<ActionDef> out = new ArrayList<>();
        for (Map.Entry<String, ActionDef> e : DesignData.actions().actions(ID).entrySet()) {
            if (!e.getKey().equals("personality")) out.add(e.getValue());
        }
        return out;
    }

    /** A personality value from the table. */
    public static double pv(String key, double fallback) {
        // Reads a key of the "personality" entry, with the caller's fallback when the key is
        // absent.
        return def("personality").get(key, fallback);
    }

    public ActionPicker picker() {
        return picker;
    }

    // --- runner shape -------------------------------------------------------------------------

    @Override protected double[] legHomeLeft() { return LEG_LEFT; }
    @Override protected double[] legHomeFwd()  { return LEG_FWD; }
    @Override protected int[] legGroups()      { return LEG_GROUPS; }
    @Override protected double[] bendFront()   { return BEND; }
    @Override protected double[] bendBack()    { return BEND; }

    @Override
    protected OvergrownNodeEvaluator.LongBody longBodyWeights() {
        return LONG_BODY;
    }

    @Override
    protected float maxTurnPerTick() {
        return TURN_PER_TICK;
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
        // Grows with m_6134_(): at 1 the radius is 3.5.
        return 3.5 * m_6134_();
    }

    @Override
    protected double gaitBoost() {
        // Only while a sprint has ticks left; the table's speedMult, 1.18 when absent, scales the
        // gait.
        return isHuntSprinting() ? def("hunt").get("speedMult", 1.18) : 1.0;
    }

    @Override
    protected double currentSpeedModifier() {
        // Lets the hunt goal's straight-line steering choose the speed while it drives the body.
        return steering ? steerSpeed : super.currentSpeedModifier();
    }

    // --- goals ---------------------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // All start at 0: no act, chasing, no nip showing.
        f_19804_.m_135372_(DATA_ACT, 0);
        f_19804_.m_135372_(DATA_PROWL, 0);
        f_19804_.m_135372_(DATA_NIP, 0);
    }

    @Override
    protected void m_8099_() {
        // The hunt goal at 3 outranks strolling and looking around; for targets, revenge comes
        // first, then players, then other living foes, with players excluded there since priority
        // 2 already covers them.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(3, new VenamnesHuntGoal(this));
        f_21345_.m_25352_(6, new StrollGoal(this, strollSpeed()));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> !(e instanceof Player) && PlantFoes.isFoe(this, e)));
    }

    // --- state for the hunt goal ---------------------------------------------------------------

    // Low byte is the act; the sequence above it makes a repeated act look new to clients.
    private void setAct(int act) {
        // The counter makes a repeated act a new value: act 2 with actSeq 3 is written as 2 |
        // 0x300 = 0x302, so clients notice even the same act again.
        actSeq = (actSeq + 1) & 0xFFFF;
        // Resetting here restarts each phase's timing and lets a new leap strike again.
        actTicks = 0;
        actHit = false;
        f_19804_.m_135381_(DATA_ACT, act | (actSeq << 8));
    }

    public int act() {
        // Drops the sequence bits and keeps only the act code.
        return f_19804_.m_135370_(DATA_ACT) & 0xFF;
    }

    /** A move that holds the body (bite, pounce, the sprint's closing leap) is running. */
    @Override
    public boolean isActing() {
        int a = act();
        // The sprint is left out so the hunt goal keeps steering while it runs.
        return a != ACT_NONE && a != ACT_HUNT;
    }

    public boolean isHuntSprinting() {
        return act() == ACT_HUNT && sprintLeft > 0;
    }

    /** 0 chasing, 1 prowling, 2 holding still while watched. */
    public void setProwlMode(int mode) {
        // Writes only on change, so calling this every tick does not resend the same value.
        if (f_19804_.m_135370_(DATA_PROWL) != mode) f_19804_.m_135381_(DATA_PROWL, mode);
    }

    public int prowlMode() {
        return f_19804_.m_135370_(DATA_PROWL);
    }

    /** Straight-line steering by the hunt goal instead of a path. */
    public void setSteering(boolean steering) {
        this.steering = steering;
    }

    public boolean isSteering() {
        return steering;
    }

    public void setSteerSpeed(double speed) {
        this.steerSpeed = speed;
    }

    /** Ticks left of the nip animation; 0 when none shows. */
    public int getNip() {
        return f_19804_.m_135370_(DATA_NIP);
    }

    /** The target stands beside the legs, where a nip on the run reaches. */
    public boolean inNipZone(LivingEntity target) {
        // At m_6134_() of 1 the target must be from 1 behind to 3 ahead, within 1.8 to either
        // side, and less than 1.5 apart in height.
        double[] rel = relative(target);
        double s = m_6134_();
        return rel[0] >= NIP_BACK * s && rel[0] <= NIP_FRONT * s && Math.abs(rel[1]) <= NIP_SIDE * s
                && Math.abs(target.m_20186_() - m_20186_()) < 1.5;
    }

    /** Yaw from this mob toward the entity. */
    public float yawTo(Entity other) {
        return (float) (Mth.m_14136_(other.m_20189_() - m_20189_(), other.m_20185_() - m_20185_()) * Mth.RAD_TO_DEG)
                - 90.0F;
    }

    /** The entity's offset from straight ahead, in degrees (-180..180). */
    public float offFront(Entity other) {
        return Mth.m_14177_(yawTo(other) - m_146908_());
    }

    /** The entity's position in this mob's frame: {forward, right}. */
    public double[] relative(Entity other) {
        // Projects the horizontal offset onto the facing direction and its perpendicular; the
        // result is a new array each call.
        float r = m_146908_() * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
        return new double[]{dx * fx + dz * fz, dx * -fz + dz * fx};
    }

    /** Wariness toward players, 0..1: a wounded Venamnes stalks less and commits sooner. */
    public double wary() {
        // The ratio m_21223_() / m_21233_(), clamped: 10 out of 40 gives 0.25.
        return Mth.m_14008_(m_21223_() / m_21233_(), 0.0, 1.0);
    }

    public boolean devTrace() {
        return DevNames.has(this, "trace");
    }

    public boolean devPlainChase() {
        return DevNames.has(this, "plain");
    }

    /** Starts a move the hunt goal picked. The nip happens at once and leaves the goal running. */
    public void startSkill(ActionDef def, LivingEntity target) {
        // The picker records the use before the switch, so an id with no case below still counts
        // as used while starting nothing.
        picker.used(def);
        switch (def.id()) {
            case "nip" -> nip(def, target);
            case "bite" -> begin(ACT_BITE_WINDUP, def, target);
            case "pounce" -> begin(ACT_POUNCE_WINDUP, def, target);
            case "hunt" -> {
                begin(ACT_HUNT, def, target);
                // Set after begin, since setAct leaves sprintLeft alone; 80 ticks when the table
                // gives no sprintTicks.
                sprintLeft = (int) def.get("sprintTicks", 80);
            }
            default -> { }
        }
    }

    private void begin(int act, ActionDef def, LivingEntity target) {
        actDef = def;
        actTarget = target;
        setAct(act);
        // Navigation stops for every act except the sprint, which keeps moving under the hunt
        // goal.
        if (act != ACT_HUNT) m_21573_().m_26573_();
    }

    private void endAct() {
        // Also drops steering, so the hunt goal must turn it on again for its next move.
        actDef = null;
        actTarget = null;
        sprintLeft = 0;
        steering = false;
        setAct(ACT_NONE);
    }

    private void nip(ActionDef def, LivingEntity target) {
        // The nip leaves the act alone and does not check the nip zone; the caller decides when it
        // applies.
        nipLeft = NIP_TICKS;
        f_19804_.m_135381_(DATA_NIP, nipLeft);
        // The effect is applied only when the damage call succeeds, for slowTicks and slowAmp
        // ticks and level, 60 and 1 when absent; the sound plays either way.
        if (target.m_6469_(m_269291_().m_269333_(this), (float) def.damage())) {
            m_21335_(target);
            int ticks = (int) def.get("slowTicks", 60);
            int amp = (int) def.get("slowAmp", 1);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, amp));
        }
        m_5496_(SoundEvents.f_11865_, 0.6F, 1.4F);
    }

    // --- ticking -------------------------------------------------------------------------------

    @Override
    protected void tickRunner() {
        // The picker ticks even with no act running, so cooldowns keep running down.
        picker.tick();
        // Each decremented value is written, including the final 0, so clients see the nip end.
        if (nipLeft > 0 && --nipLeft >= 0) f_19804_.m_135381_(DATA_NIP, nipLeft);
        int a = act();
        if (a == ACT_NONE) return;
        actTicks++;
        LivingEntity t = actTarget;
        // A target failing m_6084_() or passing m_213877_() becomes null: a bite then plays out
        // and misses, a pounce wind-up aborts, a sprint ends.
        if (t != null && (!t.m_6084_() || t.m_213877_())) t = null;
        switch (a) {
            case ACT_BITE_WINDUP -> {
                if (t != null) wantFacing(yawTo(t), TURN_ACTION);
                if (actTicks >= BITE_WINDUP) setAct(ACT_BITE);
            }
            case ACT_BITE -> {
                // The strike tick lasts one tick and moves to recovery whether or not the bite
                // lands.
                if (t != null && inBiteReach(t)) {
                    strike(t, (float) m_21133_(Attributes.f_22281_));
                }
                setAct(ACT_BITE_RECOVER);
            }
            case ACT_BITE_RECOVER, ACT_POUNCE_RECOVER -> {
                if (actTicks >= (a == ACT_BITE_RECOVER ? BITE_RECOVER : POUNCE_RECOVER)) endAct();
            }
            case ACT_POUNCE_WINDUP -> {
                if (t == null) {
                    endAct();
                    return;
                }
                wantFacing(yawTo(t), TURN_ACTION);
                if (actTicks >= POUNCE_WINDUP) {
                    // Lift comes from the move's table entry, 0.42 when absent or when no entry is
                    // held.
                    leapAt(t, actDef != null ? actDef.get("lift", 0.42) : 0.42);
                    setAct(ACT_POUNCE);
                }
            }
            case ACT_POUNCE, ACT_HUNT_LEAP -> {
                // Contact is this box grown by 0.5 touching the target's box; table damage is used
                // when an entry is held, otherwise the m_21133_ attribute value.
                if (!actHit && t != null && m_20191_().m_82400_(0.5).m_82381_(t.m_20191_())) {
                    actHit = true;
                    strike(t, actDef != null ? (float) actDef.damage() : (float) m_21133_(Attributes.f_22281_));
                }
                // Landing (after the first airborne tick) or running out of flight ends the leap.
                if ((actTicks > 2 && m_20096_()) || actTicks >= POUNCE_FLIGHT_MAX) setAct(ACT_POUNCE_RECOVER);
            }
            case ACT_HUNT -> {
                if (t == null || --sprintLeft <= 0) {
                    endAct();
                    return;
                }
                // At m_6134_() of 1 and a target 0.6 wide, the leap reach is (3.9 + 0.3) × 1.5 =
                // 6.3.
                double reach = (BITE_REACH * m_6134_() + t.m_20205_() * 0.5) * HUNT_LEAP_REACH;
                // The leap needs ground underfoot, the reach and the bite cone; until then the
                // sprint only counts down.
                if (m_20096_() && m_20270_(t) <= reach && Math.abs(offFront(t)) <= BITE_CONE) {
                    steering = false;
                    sprintLeft = 0;
                    m_21573_().m_26573_();
                    leapAt(t, actDef != null ? actDef.get("lift", 0.42) : 0.42);
                    setAct(ACT_HUNT_LEAP);
                }
            }
            default -> endAct();
        }
    }

    private boolean inBiteReach(LivingEntity t) {
        // At m_6134_() of 1 and a target 0.6 wide, the reach is 4.2, with the heights under 2.5
        // apart.
        double reach = BITE_REACH * m_6134_() + t.m_20205_() * 0.5;
        return m_20270_(t) <= reach && Math.abs(offFront(t)) <= BITE_CONE
                && Math.abs(t.m_20186_() - m_20186_()) < 2.5;
    }

    private void strike(LivingEntity t, float damage) {
        // The sound plays whether or not the damage call succeeds.
        if (t.m_6469_(m_269291_().m_269333_(this), damage)) {
            m_21335_(t);
        }
        m_5496_(SoundEvents.f_11865_, 1.0F, 0.8F);
    }

    /** Jumps with the given lift so that the arc comes down at the target. */
    private void leapAt(LivingEntity t, double lift) {
        double dx = t.m_20185_() - m_20185_(), dz = t.m_20189_() - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Flight time of the arc, then the horizontal speed that covers d under air drag.
        int flight = Math.max(1, (int) Math.round(2.0 * lift / GRAVITY));
        double cover = 0.0, k = 1.0;
        // Sums the drag-scaled distance per tick: 0.91 to the powers 0 through 10 give about 7.17,
        // so a target 7 away needs about 0.98 per tick.
        for (int i = 0; i < flight; i++) {
            cover += k;
            k *= AIR_DRAG;
        }
        // A target straight above or below leaves no direction, so the leap goes straight up.
        double h = d > 1.0E-4 ? d / cover : 0.0;
        m_20256_(new Vec3(d > 1.0E-4 ? dx / d * h : 0.0, lift, d > 1.0E-4 ? dz / d * h : 0.0));
        hasImpulse = true;
        // Faces the target at once instead of turning at the capped rate.
        snapFacing(yawTo(t));
    }

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        // Leaps land without fall damage.
        int a = act();
        // Covers the flight and the landing recovery, since landing itself moves the act to
        // recovery.
        return a == ACT_POUNCE || a == ACT_HUNT_LEAP || a == ACT_POUNCE_RECOVER
                ? false : super.m_142535_(dist, mult, src);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The rest runs only when m_9236_().m_5776_() is true; sway and sink feed the renderer.
        if (!m_9236_().m_5776_()) return;
        // Gait sway from the planted feet: offset from the midline, planted or swinging, swing
        // progress, and side.
        FootPlanter planter = footPlanter();
        if (planter != null && planter.ready() && planter.legs() >= 2) {
            float yaw = f_20883_ * Mth.DEG_TO_RAD;
            double rx = Mth.m_14089_(yaw), rz = Mth.m_14031_(yaw);
            double[] off = new double[2];
            boolean[] plant = new boolean[2];
            float[] g = new float[2];
            int[] side = {1, -1};
            for (int i = 0; i < 2; i++) {
                Vec3 f = planter.foot(i, 1.0F);
                // Each foot's sideways offset along the body's right axis, divided by m_6134_()
                // with a floor of 0.05 so a tiny size does not blow up the value.
                off[i] = ((f.f_82479_ - m_20185_()) * rx + (f.f_82481_ - m_20189_()) * rz) / Math.max(m_6134_(), 0.05F);
                plant[i] = !planter.swinging(i);
                g[i] = planter.swingProgress(i);
            }
            // Sway counts as active only with procedural legs and forward speed above 0.02.
            sway.tick(off, plant, g, side, proceduralLegs() && clientForwardSpeed() > 0.02);
        }
        sinkO = sink;
        // Eases a fifth of the way toward 1 in water and 0 out of it: from 0 it goes 0.2, then
        // 0.36.
        sink += ((m_20069_() ? 1.0F : 0.0F) - sink) * 0.2F;
    }

    public GaitSway sway() {
        return sway;
    }

    /** Eased 0..1 while in water: the renderer lowers the body by it. */
    public float swimSink(float pt) {
        return Mth.m_14179_(pt, sinkO, sink);
    }

    /** The mouth glows while a bite, nip or leap is on. */
    public float mouthGlow(float pt) {
        int a = act();
        // A showing nip lights the mouth whatever act is running.
        if (getNip() > 0) return 1.0F;
        return a == ACT_BITE_WINDUP || a == ACT_BITE || a == ACT_POUNCE || a == ACT_HUNT_LEAP ? 1.0F : 0.3F;
    }

    /** The tendons glow while the legs drive a sprint or a pounce. */
    public float tendonGlow(float pt) {
        int a = act();
        return a == ACT_HUNT || a == ACT_POUNCE_WINDUP || a == ACT_POUNCE || a == ACT_HUNT_LEAP ? 1.0F : 0.2F;
    }

    // --- saving --------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only cooldowns survive a reload; a running move does not.
        CompoundTag cds = new CompoundTag();
        // Only ids in the current table with a positive cooldown are written; the act is not
        // saved, so a reloaded mob starts with no act.
        for (String id : DesignData.actions().actions(ID).keySet()) {
            int cd = picker.cooldown(id);
            if (cd > 0) cds.m_128405_(id, cd);
        }
        tag.m_128365_("Cooldowns", cds);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CompoundTag cds = tag.m_128469_("Cooldowns");
        // Restores every key found, so ids no longer in the table still reach the picker; a
        // missing tag gives none.
        for (String id : cds.m_128431_()) picker.setCooldown(id, cds.m_128451_(id));
    }

    // --- animation -----------------------------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation PROWL = RawAnimation.begin().thenLoop("prowl");
    private static final RawAnimation BITE_WINDUP_ANIM = RawAnimation.begin().thenPlayAndHold("bite_windup");
    private static final RawAnimation BITE_ANIM = RawAnimation.begin().thenPlayAndHold("bite");
    private static final RawAnimation POUNCE_WINDUP_ANIM = RawAnimation.begin().thenPlayAndHold("pounce_windup");
    private static final RawAnimation POUNCE_ANIM = RawAnimation.begin().thenPlayAndHold("pounce");
    private static final RawAnimation POUNCE_RECOVER_ANIM = RawAnimation.begin().thenPlayAndHold("pounce_recover");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller drives every animation, blending over 3 ticks.
        registrar.add(new PhaseKeepingAnimationController<>(this, "main", 3, this::mainState));
    }

    private PlayState mainState(AnimationState<VenamnesEntity> s) {
        var ctrl = s.getController();
        ctrl.setAnimationSpeed(1.0);
        // Act animations win over walking; while m_21224_() is true they are skipped.
        if (!m_21224_()) {
            switch (act()) {
                case ACT_BITE_WINDUP -> { return s.setAndContinue(BITE_WINDUP_ANIM); }
                case ACT_BITE, ACT_BITE_RECOVER -> { return s.setAndContinue(BITE_ANIM); }
                case ACT_POUNCE_WINDUP -> { return s.setAndContinue(POUNCE_WINDUP_ANIM); }
                case ACT_POUNCE, ACT_HUNT_LEAP -> { return s.setAndContinue(POUNCE_ANIM); }
                case ACT_POUNCE_RECOVER -> { return s.setAndContinue(POUNCE_RECOVER_ANIM); }
                default -> { }
            }
        }
        double speed = clientForwardSpeed();
        if (!m_21224_() && speed >= WALK_MIN_SPEED) {
            // At m_6134_() of 1, a forward speed of 0.1 plays the loop at 0.1 / 0.05 = 2.0.
            ctrl.setAnimationSpeed(Mth.m_14008_(speed / (WALK_REF * m_6134_()), 0.3, 2.5));
            if (act() == ACT_HUNT) return s.setAndContinue(RUN);
            // Prowl mode 1 shows the prowl loop; chasing and holding still both walk once moving.
            return s.setAndContinue(prowlMode() == 1 ? PROWL : WALK);
        }
        return s.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
