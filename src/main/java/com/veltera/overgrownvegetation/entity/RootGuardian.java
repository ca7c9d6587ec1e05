/*
 * Runs a guardian mob that defends the area around an owner entity and kills itself once that
 * owner is gone. guard records the owner's UUID, centres a 12-block home area on it and starts a
 * 32-tick emergence, during which the AI is reported off. One synced action integer holds the
 * current phase (emerge, windup, strike, recover or none). The server-side StrikeGoal and tick
 * write it, and the GeckoLib controller reads it to choose animations. The owner link and home
 * centre go to NBT and are read back, so the guard keeps both across reloads.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.g1.G1TargetGoal;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 根系守卫：守在主人附近的领地内，近身时以蓄力 → 打击 → 收招的节奏攻击猎物；主人消失后自毁。
 */
public class RootGuardian extends Monster implements ParasitizedMob, GeoEntity {

    /**
     * Values stored in the synced ACTION entry. Both the animation controller and StrikeGoal
     * switch on them, so a new phase has to be handled in both places.
     */
    public static final int ACTION_NONE = 0, ACTION_WINDUP = 1, ACTION_STRIKE = 2, ACTION_RECOVER = 3,
                            ACTION_EMERGE = 4;
    /**
     * Emergence length in ticks. startEmerge loads it into emergeLeft, and tick counts that down
     * before returning the action to ACTION_NONE.
     */
    public static final int EMERGE = 32;
    public static final int WITHER = 40;
    /** 攻击各段时长（tick）：蓄力 → 打击 → 收招。 */
    public static final int WINDUP = 10, STRIKE = 4, RECOVER = 12;
    /** 打击段内结算命中的 tick。 */
    static final int HIT_AT = 2;
    /** 走路动画的参考速度。 */
    static final double WALK_REF = 0.0573;
    /**
     * Passed, truncated to int, as the home radius both in guard and when loading saved data.
     */
    public static final double GUARD_RADIUS = 12.0;
    /** 攻击距离（到目标包围盒表面的水平距离）。 */
    static final double STRIKE_REACH = 2.1;
    /** 进入该距离后开始蓄力。 */
    static final double STRIKE_TRIGGER = 1.7;
    /** 收招后的冷却 tick。 */
    static final int STRIKE_GAP = 16;

    /**
     * Synced so clients can pick animations from the phase the server sets. It starts as
     * ACTION_NONE.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(RootGuardian.class,
            EntityDataSerializers.f_135028_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation EMERGE_ANIM = RawAnimation.begin().thenPlayAndHold("emerge");
    private static final RawAnimation WITHER_ANIM = RawAnimation.begin().thenPlayAndHold("death_wither");
    // 攻击三段：蓄力 / 打击 / 收招。
    private static final RawAnimation WINDUP_ANIM = RawAnimation.begin().thenPlayAndHold("attack_windup");
    private static final RawAnimation STRIKE_ANIM = RawAnimation.begin().thenPlayAndHold("attack");
    /**
     * Played once rather than held, unlike the windup and strike stages.
     */
    private static final RawAnimation RECOVER_ANIM = RawAnimation.begin().thenPlay("attack_recover");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Owner's UUID, checked against live entities once a second. While it is null no owner check
     * runs, so a guardian without an owner never destroys itself.
     */
    @Nullable
    private UUID owner;
    /** 喷发段剩余 tick（0=已登场）。 */
    private int emergeLeft;

    public RootGuardian(EntityType<? extends RootGuardian> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22278_, 0.5)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    /** 记下主人，以其位置为中心设定守护范围，并开始喷发。 */
    public void guard(RootedParasitized parasitized) {
        this.owner = parasitized.m_20148_();
        // The cast gives a 12-block radius around the owner's block position.
        this.m_21446_(parasitized.m_20183_(), (int) GUARD_RADIUS);
        startEmerge();
    }

    /** 进入喷发段，并在服务端播放喷发音效。 */
    public void startEmerge() {
        this.emergeLeft = EMERGE;
        // Setting ACTION_EMERGE also makes the overridden AI check report off until tick clears
        // the phase.
        setAction(ACTION_EMERGE);
        // Guarded by the client-side check, so only the server issues the sound.
        if (!m_9236_().m_5776_()) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    ModSounds.G1_PLANT_EMERGE_SHORT.get(), m_5720_(), 1.0f, 1.0f);
        }
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    @Override
    protected void m_8099_() {
        // Lower priority numbers win. StrikeGoal at 2 outranks returning home at 5, so the
        // guardian chases inside its area before drifting back.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new StrikeGoal(this));
        this.f_21345_.m_25352_(5, new MoveTowardsRestrictionGoal(this, 0.9));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 has no area filter, while the prey search at 2 does. Tick
        // still drops any target that leaves the area.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        // 只锁定守护范围内的猎物
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this, LivingEntity.class, 10, true, false,
                t -> G1TargetGoal.isPrey(this, t) && m_21444_(t.m_20183_())));
    }

    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, ACTION_NONE);
    }

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    void setAction(int action) {
        this.f_19804_.m_135381_(ACTION, action);
    }

    /** 是否处于喷发段。 */
    public boolean isEmerging() {
        return action() == ACTION_EMERGE;
    }

    /** 喷发段内关闭 AI。 */
    public boolean m_21525_() {
        // Only the reported value changes; the stored flag is untouched.
        return super.m_21525_() || isEmerging();
    }

    public boolean m_6785_(double d) {
        // 不因远离玩家而被清除
        return false;
    }

    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_() || !m_6084_()) return;
        // Counts emergence down on the server only. The action is cleared at zero only if it is
        // still ACTION_EMERGE, so a phase set in the meantime is left alone.
        if (emergeLeft > 0 && --emergeLeft == 0 && isEmerging()) setAction(ACTION_NONE);

        // 目标离开守护范围时放弃目标
        if (this.m_5448_() != null && m_21536_() && !m_21444_(m_5448_().m_20183_()))
            m_6710_(null);
        // 每秒检查一次主人，主人不在或已死亡则自毁
        if (this.owner != null && this.f_19797_ % 20 == 0
                && m_9236_() instanceof ServerLevel sl
                && (!m_21536_() || sl.m_143340_(m_21534_()))) {
            // Reached on multiples of 20 ticks. When a home is set, the level's check on its
            // centre must pass first. The owner is then looked up by UUID in this server level,
            // and a missing or dead owner kills the guardian.
            Entity pillar = sl.m_8791_(this.owner);
            if (pillar == null || !pillar.m_6084_()) {
                m_6074_();
            }
        }
    }

    /** 到目标包围盒表面的水平距离（扣除 bbWidth/2）。 */
    double reachTo(LivingEntity t) {
        // Example: a target 2.0 blocks away horizontally with width 0.6 gives 2.0 - 0.3 = 1.7,
        // exactly STRIKE_TRIGGER. Overlapping boxes clamp to 0. Height is ignored, so StrikeGoal
        // checks vertical distance itself.
        double dx = t.m_20185_() - m_20185_();
        double dz = t.m_20189_() - m_20189_();
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - t.m_20205_() * 0.5);
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
        m_5496_(ModSounds.ROOT_GUARDIAN_STEP.get(), 1f, 1f);
    }

    protected void m_6153_() {
        // 死亡枯萎段：固定 40 tick 后移除
        if (this.f_20919_ == 0 && !m_9236_().m_5776_())
            m_5496_(ModSounds.G1_PLANT_WITHER.get(), 1f, 1f);
        // The counter advances on both sides, but removal happens only on the server once it
        // reaches 40. It also happens only once, because an entity already removed is skipped.
        this.f_20919_++;
        if (this.f_20919_ >= 40 && !m_9236_().m_5776_() && !m_213877_()) m_142687_(Entity.RemovalReason.KILLED);
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The base flag is read directly because the emergence override reports AI off. Dropping
        // the tag keeps a save made mid-emergence from loading with NoAI set.
        if (!super.m_21525_()) tag.m_128473_("NoAI");
        // The owner is stored as a UUID under Pillar, and the home centre as a three-int array
        // under Home.
        if (this.owner != null) tag.m_128362_("Pillar", this.owner);
        if (m_21536_()) {
            BlockPos c = m_21534_();
            tag.m_128385_("Home", new int[]{c.m_123341_(), c.m_123342_(), c.m_123343_()});
        }
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Pillar")) this.owner = tag.m_128342_("Pillar");
        // Anything other than exactly three entries, including an absent tag, leaves the guardian
        // with no home area.
        int[] arr = tag.m_128465_("Home");
        if (arr.length == 3) m_21446_(new BlockPos(arr[0], arr[1], arr[2]), (int) GUARD_RADIUS);
    }

    // ── GeckoLib ──
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new PhaseKeepingAnimationController<>(
                this, "move", 4, state -> {
                    AnimationController<?> c = state.getController();
                    c.setAnimationSpeed(1.0);
                    // Death is checked before the action, so the wither animation wins even while
                    // a phase value is still set.
                    if (this.m_21224_()) {
                        c.transitionLength(2);
                        return state.setAndContinue(WITHER_ANIM); // 死亡枯萎优先
                    }
                    switch (action()) {
                        case ACTION_WINDUP -> { c.transitionLength(2); return state.setAndContinue(WINDUP_ANIM); }
                        // Strike, recover and emerge use zero-length transitions, so these
                        // animations start at once instead of blending in.
                        case ACTION_STRIKE -> { c.transitionLength(0); return state.setAndContinue(STRIKE_ANIM); }
                        case ACTION_RECOVER -> { c.transitionLength(0); return state.setAndContinue(RECOVER_ANIM); }
                        case ACTION_EMERGE -> {
                            c.transitionLength(0);
                            return state.setAndContinue(EMERGE_ANIM);
                        }
                        default -> {}
                    }
                    // Only reached for ACTION_NONE or an unknown value, where movement decides
                    // between walk and idle.
                    c.transitionLength(4);
                    // 按水平位移区分走/站
                    double horizSq = (m_20185_() - this.f_19854_) * (m_20185_() - this.f_19854_)
                            + (m_20189_() - this.f_19856_) * (m_20189_() - this.f_19856_);
                    // Compares squared per-tick horizontal movement with 0.015 squared (0.000225).
                    // Moving 0.02 blocks in a tick gives 0.0004 and plays WALK at a speed scaled
                    // from WALK_REF; 0.01 gives 0.0001 and plays IDLE.
                    if (horizSq > (0.015 * 0.015)) {
                        c.setAnimationSpeed(MobAnimation.walkSpeedFor(this, WALK_REF));
                        return state.setAndContinue(WALK);
                    }
                    return state.setAndContinue(IDLE);
                }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * 近程攻击：追近目标 → 蓄力 → 打击 → 收招，收招后有冷却。
     */
    static final class StrikeGoal extends Goal {
        private final RootGuardian mob;
        private int stageLeft, stageAge, gap, repath;

        StrikeGoal(RootGuardian mob) {
            this.mob = mob;
            // Claims movement and looking, so lower-priority goals using those flags, such as
            // returning home, wait while it runs.
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        public boolean m_8036_() {
            LivingEntity t = mob.m_5448_();
            return t != null && t.m_6084_();
        }

        public boolean m_8045_() {
            // Keeps running while any phase is set, so an attack in progress finishes even after
            // the target dies or is cleared.
            return m_8036_() || mob.action() != ACTION_NONE;
        }

        public void m_8041_() {
            int a = mob.action();
            // Only attack phases are reset. An ACTION_EMERGE value is left for tick to clear.
            if (a == ACTION_WINDUP || a == ACTION_STRIKE || a == ACTION_RECOVER) mob.setAction(ACTION_NONE);
            mob.m_21573_().m_26573_();
        }

        public boolean m_183429_() {
            return true;
        }

        private void stage(int next, int ticks) {
            mob.setAction(next);
            stageLeft = ticks;
            stageAge = 0;
        }

        public void m_8037_() {
            LivingEntity t = mob.m_5448_();
            int a = mob.action();
            // The cooldown counts down only on ticks where this goal runs.
            if (gap > 0) gap--;
            if (a == ACTION_WINDUP || a == ACTION_STRIKE || a == ACTION_RECOVER) {
                mob.m_21573_().m_26573_();
                if (a == ACTION_WINDUP && t != null) mob.m_21563_().m_24960_(t, 30F, 30F);
                // 蓄力末段播放起势音
                if (a == ACTION_WINDUP && stageAge == WINDUP - HIT_AT - 1)
                    mob.m_5496_(ModSounds.ROOT_GUARDIAN_STRIKE.get(), 1f, 1f);
                // stageAge is read before it is incremented, so the hit lands on the third strike
                // tick. The windup sound at age 7 therefore comes five ticks before the hit
                // (windup ages 8 and 9, then strike ages 0 to 2).
                if (a == ACTION_STRIKE && stageAge == HIT_AT) hit();
                stageAge++;
                // Each stage lasts exactly its tick count. A 10-tick windup returns here on its
                // first nine ticks and advances on the tenth, so one attack takes 10 + 4 + 12 = 26
                // ticks.
                if (--stageLeft > 0) return;
                if (a == ACTION_WINDUP) stage(ACTION_STRIKE, STRIKE);
                else if (a == ACTION_STRIKE) stage(ACTION_RECOVER, RECOVER);
                else {
                    mob.setAction(ACTION_NONE);
                    // After recovery, gap holds back the next windup for 16 ticks.
                    gap = STRIKE_GAP;
                }
                return;
            }
            // With no target, or with a non-attack phase such as ACTION_EMERGE still set, nothing
            // is chased.
            if (t == null || a != ACTION_NONE) return;
            mob.m_21563_().m_24960_(t, 30F, 30F);
            boolean inReach = mob.reachTo(t) <= STRIKE_TRIGGER;
            // Triggering at 1.7, below STRIKE_REACH 2.1, leaves room for the target to move during
            // the windup. The 2-block vertical limit prevents attacks on a target well above or
            // below. Within range but still on cooldown, the guardian only stands and watches.
            if (inReach && Math.abs(t.m_20186_() - mob.m_20186_()) < 2.0) {
                mob.m_21573_().m_26573_();
                if (gap <= 0) stage(ACTION_WINDUP, WINDUP);
                return;
            }
            // 每 10 tick 重新寻路追击
            if (--repath <= 0) {
                repath = 10;
                // repath starts at 0, so the first chasing tick paths at once; after that the path
                // is refreshed every tenth tick.
                mob.m_21573_().m_5624_(t, 1.0);
            }
        }

        /** 打击帧：命中身体朝向前方锥形内、攻击距离以内的猎物。 */
        private void hit() {
            // Converts body yaw from degrees to radians and builds a unit forward vector. Yaw 0
            // gives (0, 1), pointing along +z, and yaw 90 gives (-1, 0).
            float f = mob.f_20883_ * (float) (Math.PI / 180);
            double fx = -Math.sin(f), fz = Math.cos(f);
            for (LivingEntity e : mob.m_9236_().m_45976_(LivingEntity.class,
                    mob.m_20191_().m_82377_(3.1, 0.5, 3.1))) {
                // Searches the guardian's box grown 3.1 horizontally and 0.5 vertically. Every
                // living prey other than itself that is in range and in front is hit, not just the
                // current target.
                if (e == mob || !e.m_6084_() || !G1TargetGoal.isPrey(mob, e)) continue;
                double reach = mob.reachTo(e);
                if (reach > STRIKE_REACH) continue;
                double dx = e.m_20185_() - mob.m_20185_(), dz = e.m_20189_() - mob.m_20189_();
                // Cosine between the forward vector and the direction to the entity; the 0.001
                // floor avoids dividing by zero when positions coincide. With yaw 0, an entity at
                // dx 1, dz 1 gives 0.707 and is hit, while one at dx 1, dz 0 gives 0 and is
                // skipped.
                double face = (dx * fx + dz * fz) / Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                // A limit of 0.5 gives a cone of 60 degrees either side of the body's facing.
                if (face < 0.5) continue;
                mob.m_7327_(e);
            }
        }
    }
}
