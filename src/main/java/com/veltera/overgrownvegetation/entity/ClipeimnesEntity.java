package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;
import com.veltera.overgrownvegetation.network.CaptorPayload;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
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
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Clipeimnes: a four-legged shield runner. It raises its guard against far or ranged foes
 * (blocking shots from the front), covers parasitized allies that fight the same target, bashes
 * what stands before it, grabs prey in its jaws and squeezes it, and lets the force of the hits it
 * took out as a shockwave. {@link ClipeimnesHuntGoal} runs the moves; this class carries them out.
 */
public class ClipeimnesEntity extends LongBodyRunner implements GeoEntity, ParasitizedMob, CaptorMount {

    public static final String ID = "clipeimnes";

    /** Hits taken (blocked or not) add charge; the shockwave needs 5 and spends it all. */
    static final int CHARGE_MAX = 10;
    /** Guard: blocks shots within this many degrees of straight ahead. */
    static final float GUARD_CONE = 75.0F;
    /** Ticks the guard takes to come down once no longer wanted. */
    static final int GUARD_LOWER_TICKS = 10;
    /** The held prey sits this far ahead and up, in units of scale. */
    static final double HOLD_FORWARD = ClipeimnesHuntGoal.HOLD_FORWARD;
    static final double HOLD_UP = 0.8;
    /** Largest prey the jaws take. */
    static final float HOLD_MAX_WIDTH = 2.0F;
    static final float HOLD_MAX_HEIGHT = 3.0F;

    static final float TURN_PER_TICK = 5.0F;
    static final float MOVE_OFF = 60.0F;
    static final double STROLL_SPEED = 0.7;
    static final OvergrownNodeEvaluator.LongBody LONG_BODY = new OvergrownNodeEvaluator.LongBody(1.6F, 0.8F, 0.35F,
            1.3F);
    static final double WALK_REF = 0.04;
    static final double WALK_MIN_SPEED = 0.005;

    private static final double[] LEG_LEFT = {0.9, -0.9, 1.0, -1.0};
    private static final double[] LEG_FWD = {0.4, 0.4, -0.8, -0.8};
    private static final int[] LEG_GROUPS = {0, 1, 1, 0};
    private static final double[] BEND = {0.5, 1.0, 1.5, 2.0};

    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.m_135353_(ClipeimnesEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GUARD =
            SynchedEntityData.m_135353_(ClipeimnesEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_CHARGE =
            SynchedEntityData.m_135353_(ClipeimnesEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    @Nullable private ClipeimnesHuntGoal hunt;
    private int actSeq;
    /** Ticks until a guard no longer wanted comes down. */
    private int guardLower;
    /** Lets releaseHold's own dismount through the mount guard. */
    private boolean releasing;

    public ClipeimnesEntity(EntityType<? extends ClipeimnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 35);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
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
        return 4.0 * m_6134_();
    }

    @Override
    public boolean isActing() {
        return hunt != null && hunt.act() != 0;
    }

    // --- goals ---------------------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_ACT, 0);
        f_19804_.m_135372_(DATA_GUARD, false);
        f_19804_.m_135372_(DATA_CHARGE, 0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        hunt = new ClipeimnesHuntGoal(this);
        f_21345_.m_25352_(3, hunt);
        f_21345_.m_25352_(6, new StrollGoal(this, strollSpeed()));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> !(e instanceof Player) && PlantFoes.isFoe(this, e)));
    }

    // --- act, guard, charge --------------------------------------------------------------------

    // Low byte is the act; the sequence above it makes a repeated act look new to clients.
    void setAct(int act) {
        actSeq = (actSeq + 1) & 0xFFFF;
        f_19804_.m_135381_(DATA_ACT, act | (actSeq << 8));
    }

    public int act() {
        return f_19804_.m_135370_(DATA_ACT) & 0xFF;
    }

    /** Raises the guard at once; a guard no longer wanted comes down after a short delay. */
    void setGuard(boolean guard) {
        if (guard) {
            guardLower = GUARD_LOWER_TICKS;
            if (!isGuarding()) f_19804_.m_135381_(DATA_GUARD, true);
        }
    }

    /** Drops the guard this tick, for an attack. */
    void dropGuardNow() {
        guardLower = 0;
        if (isGuarding()) f_19804_.m_135381_(DATA_GUARD, false);
    }

    public boolean isGuarding() {
        return f_19804_.m_135370_(DATA_GUARD);
    }

    public int charge() {
        return f_19804_.m_135370_(DATA_CHARGE);
    }

    void resetCharge() {
        f_19804_.m_135381_(DATA_CHARGE, 0);
    }

    private void addCharge() {
        f_19804_.m_135381_(DATA_CHARGE, Math.min(CHARGE_MAX, charge() + 1));
    }

    public boolean devPreferGrab() {
        return DevNames.has(this, "grab");
    }

    /** The glow mask brightens with the stored charge. */
    public float glow(float pt) {
        return 0.2F + 0.8F * Math.min(1.0F, charge() / 5.0F);
    }

    // --- attacks -------------------------------------------------------------------------------

    /**
     * Bash: hits everything in the box ahead (forward fMin..fMax, lat to each side, in units of
     * scale) and throws it away along the facing.
     */
    void bash(double fMin, double fMax, double lat, double push, double lift) {
        float r = m_146908_() * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        double s = m_6134_();
        AABB box = m_20191_().m_82377_(fMax * s + 1.0, 2.0, fMax * s + 1.0);
        float dmg = (float) m_21133_(Attributes.f_22281_);
        for (LivingEntity t : m_9236_().m_6443_(LivingEntity.class, box, e -> canHit(e))) {
            double dx = t.m_20185_() - m_20185_(), dz = t.m_20189_() - m_20189_();
            double fwd = dx * fx + dz * fz;
            if (fwd < fMin * s || fwd > fMax * s) continue;
            if (Math.abs(dx * -fz + dz * fx) > lat * s) continue;
            if (Math.abs(t.m_20186_() - m_20186_()) > 2.5) continue;
            if (!t.m_6469_(m_269291_().m_269333_(this), dmg)) continue;
            m_21335_(t);
            throwBack(t, fx, fz, push, lift);
        }
        m_5496_(SoundEvents.f_12314_, 1.0F, 0.6F);
    }

    /**
     * Shockwave: a cone of the given half angle out to reach (in units of scale), hurting and
     * throwing back everything in it.
     */
    void shockwave(double reach, float deg, float damage, double push, double lift) {
        double s = m_6134_();
        AABB box = m_20191_().m_82377_(reach * s, 2.5, reach * s);
        for (LivingEntity t : m_9236_().m_6443_(LivingEntity.class, box, e -> canHit(e))) {
            double dx = t.m_20185_() - m_20185_(), dz = t.m_20189_() - m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > reach * s || Math.abs(t.m_20186_() - m_20186_()) > 3.0) continue;
            float yaw = (float) (Mth.m_14136_(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            if (Math.abs(Mth.m_14177_(yaw - m_146908_())) > deg) continue;
            if (!t.m_6469_(m_269291_().m_269333_(this), damage)) continue;
            m_21335_(t);
            double nx = d > 1.0E-4 ? dx / d : 0.0, nz = d > 1.0E-4 ? dz / d : 0.0;
            throwBack(t, nx, nz, push, lift);
        }
        m_5496_(SoundEvents.f_11908_, 1.5F, 0.6F);
    }

    private boolean canHit(LivingEntity e) {
        if (e == this || !e.m_6084_() || e instanceof ParasitizedMob || e == held()) return false;
        return !(e instanceof Player p) || (!p.m_7500_() && !p.m_5833_());
    }

    private static void throwBack(LivingEntity t, double dirX, double dirZ, double push, double lift) {
        // Knockback resistance shrinks the throw; 0.6 resistance keeps 40% of it.
        double k = Math.max(0.0, 1.0 - t.m_21133_(Attributes.f_22278_));
        t.m_20256_(t.m_20184_().m_82520_(dirX * push * k, lift * k, dirZ * push * k));
        t.f_19864_ = true;
    }

    // --- holding -------------------------------------------------------------------------------

    /** Prey the jaws can take: no boss, nothing too big, nothing riding or carrying. */
    public static boolean canHold(LivingEntity target) {
        return !target.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                && target.m_20205_() <= HOLD_MAX_WIDTH && target.m_20206_() <= HOLD_MAX_HEIGHT
                && !target.m_20160_() && !target.m_20159_();
    }

    /** Takes the target in the jaws as a passenger; false when it cannot be held. */
    boolean hold(LivingEntity target) {
        if (!canHold(target) || !m_20197_().isEmpty()) return false;
        if (!target.m_7998_(this, true)) return false;
        if (target instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new CaptorPayload(CaptorPayload.START, m_19879_()));
        }
        return true;
    }

    @Nullable
    public LivingEntity held() {
        return m_146895_() instanceof LivingEntity le ? le : null;
    }

    public boolean isHolding() {
        return held() != null;
    }

    /** Lets go, tossing the prey forward at the given speed. */
    void releaseHold(double speed) {
        Entity prey = m_146895_();
        releasing = true;
        m_20153_();
        releasing = false;
        if (prey != null) {
            float r = m_146908_() * Mth.DEG_TO_RAD;
            prey.m_20334_(-Mth.m_14031_(r) * speed, 0.3, Mth.m_14089_(r) * speed);
            prey.f_19864_ = true;
        }
    }

    /** One squeeze of the jaws on the held prey. */
    void squeeze(LivingEntity held, float damage) {
        if (held instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new CaptorPayload(CaptorPayload.HIT, m_19879_()));
        }
        if (held.m_6469_(m_269291_().m_269333_(this), damage)) {
            m_21335_(held);
        }
        m_5496_(SoundEvents.f_11865_, 0.8F, 0.7F);
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction fn) {
        if (!m_20363_(passenger)) return;
        // The prey hangs in the jaws HOLD_FORWARD ahead along the facing and HOLD_UP up.
        double s = m_6134_();
        Vec3 off = new Vec3(0, HOLD_UP * s, HOLD_FORWARD * s).m_82524_(-m_146908_() * Mth.DEG_TO_RAD);
        fn.m_20372_(passenger, m_20185_() + off.f_82479_, m_20186_() + off.f_82480_, m_20189_() + off.f_82481_);
    }

    @Override
    public Vec3 m_7688_(LivingEntity riding) {
        // Drops the prey where it hangs when there is room, else at the default spot.
        Vec3 at = new Vec3(riding.m_20185_(), m_20186_(), riding.m_20189_());
        if (m_9236_().m_45756_(riding, riding.m_6972_(riding.m_20089_()).m_20393_(at))) return at;
        return super.m_7688_(riding);
    }

    /** No passenger ever steers; held prey is only carried. */
    public @Nullable LivingEntity m_6688_() {
        return null;
    }

    @Override public boolean canRiderInteract() { return true; }
    @Override public boolean shouldRiderSit() { return false; }

    protected boolean m_7310_(Entity passenger) {
        return m_20197_().isEmpty();
    }

    // --- damage --------------------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // A raised guard stops shots from the front; the blocked hit still builds charge.
        if (!m_9236_().m_5776_() && isGuarding() && src.m_7640_() instanceof Projectile shot) {
            float yaw = (float) (Mth.m_14136_(shot.m_20189_() - m_20189_(), shot.m_20185_() - m_20185_())
                    * Mth.RAD_TO_DEG) - 90.0F;
            if (Math.abs(Mth.m_14177_(yaw - m_146908_())) <= GUARD_CONE) {
                addCharge();
                m_5496_(SoundEvents.f_12346_, 1.0F, 0.7F);
                return false;
            }
        }
        boolean hit = super.m_6469_(src, amount);
        if (hit && !m_9236_().m_5776_()) {
            addCharge();
            // Damage taken while holding adds up in the hunt goal, which lets go past its limit.
            if (hunt != null && isHolding()) hunt.holdDamage += amount;
        }
        return hit;
    }

    // --- ticking -------------------------------------------------------------------------------

    @Override
    protected void tickRunner() {
        if (guardLower > 0 && --guardLower == 0 && isGuarding()) f_19804_.m_135381_(DATA_GUARD, false);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!m_9236_().m_5776_()) {
            // Prey left on board after the hold ended is dropped the same tick.
            CaptorMount.releaseStray(this, hunt != null && hunt.act() == 9, () -> releaseHold(0.3));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Charge", charge());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(DATA_CHARGE, Mth.m_14045_(tag.m_128451_("Charge"), 0, CHARGE_MAX));
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onMount(EntityMountEvent ev) {
            if (ev.getLevel().m_5776_()) return;
            if (ev.isDismounting()) {
                // Held prey cannot get off on its own while the jaws hold it; only releaseHold
                // gets past this.
                if (ev.getEntityBeingMounted() instanceof ClipeimnesEntity c
                        && c.m_6084_() && !c.m_213877_() && !c.releasing && c.hunt != null && c.hunt.act() == 9) {
                    ev.setCanceled(true);
                }
                if (!ev.isCanceled() && ev.getEntityBeingMounted() instanceof ClipeimnesEntity c
                        && ev.getEntityMounting() instanceof ServerPlayer sp) {
                    PacketDistributor.sendToPlayer(sp, new CaptorPayload(CaptorPayload.END, c.m_19879_()));
                }
            } else if (ev.isMounting()) {
                // Held prey cannot escape by mounting something else.
                Entity vehicle = ev.getEntityMounting().m_20202_();
                if (vehicle instanceof ClipeimnesEntity c && vehicle != ev.getEntityBeingMounted()
                        && c.m_6084_() && !c.m_213877_() && c.isHolding()) {
                    ev.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent ev) {
            if (ev.getEntity().m_20202_() instanceof ClipeimnesEntity c && !c.m_9236_().m_5776_()) {
                c.releaseHold(0.3);
            }
        }
    }

    // --- animation -----------------------------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("guard");
    private static final RawAnimation GUARD_WALK = RawAnimation.begin().thenLoop("guard_walk");
    private static final RawAnimation BASH_WINDUP_R = RawAnimation.begin().thenPlayAndHold("bash_windup_r");
    private static final RawAnimation BASH_R = RawAnimation.begin().thenPlayAndHold("bash_r");
    private static final RawAnimation BASH_RECOVER_R = RawAnimation.begin().thenPlayAndHold("bash_recover_r");
    private static final RawAnimation BASH_WINDUP_L = RawAnimation.begin().thenPlayAndHold("bash_windup_l");
    private static final RawAnimation BASH_L = RawAnimation.begin().thenPlayAndHold("bash_l");
    private static final RawAnimation BASH_RECOVER_L = RawAnimation.begin().thenPlayAndHold("bash_recover_l");
    private static final RawAnimation GRAB_WINDUP = RawAnimation.begin().thenPlayAndHold("grab_windup");
    private static final RawAnimation GRAB = RawAnimation.begin().thenPlayAndHold("grab");
    private static final RawAnimation HOLD = RawAnimation.begin().thenLoop("hold");
    private static final RawAnimation HOLD_RELEASE = RawAnimation.begin().thenPlayAndHold("hold_release");
    private static final RawAnimation GRAB_RECOVER = RawAnimation.begin().thenPlayAndHold("grab_recover");
    private static final RawAnimation WAVE_WINDUP = RawAnimation.begin().thenPlayAndHold("shockwave_windup");
    private static final RawAnimation WAVE = RawAnimation.begin().thenPlayAndHold("shockwave");
    private static final RawAnimation WAVE_RECOVER = RawAnimation.begin().thenPlayAndHold("shockwave_recover");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new PhaseKeepingAnimationController<>(this, "main", 3, this::mainState));
    }

    private PlayState mainState(AnimationState<ClipeimnesEntity> s) {
        var ctrl = s.getController();
        ctrl.setAnimationSpeed(1.0);
        if (!m_21224_()) {
            RawAnimation act = switch (act()) {
                case 1 -> BASH_WINDUP_R;
                case 2 -> BASH_R;
                case 3 -> BASH_RECOVER_R;
                case 4 -> BASH_WINDUP_L;
                case 5 -> BASH_L;
                case 6 -> BASH_RECOVER_L;
                case 7 -> GRAB_WINDUP;
                case 8 -> GRAB;
                case 9 -> HOLD;
                case 10 -> HOLD_RELEASE;
                case 11 -> GRAB_RECOVER;
                case 12 -> WAVE_WINDUP;
                case 13 -> WAVE;
                case 14 -> WAVE_RECOVER;
                default -> null;
            };
            if (act != null) return s.setAndContinue(act);
        }
        double speed = clientForwardSpeed();
        boolean guard = isGuarding() && !m_21224_();
        if (!m_21224_() && speed >= WALK_MIN_SPEED) {
            ctrl.setAnimationSpeed(Mth.m_14008_(speed / (WALK_REF * m_6134_()), 0.3, 2.5));
            return s.setAndContinue(guard ? GUARD_WALK : WALK);
        }
        return s.setAndContinue(guard ? GUARD : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
