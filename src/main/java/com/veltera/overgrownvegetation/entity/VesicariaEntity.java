/*
 * Implements a small crawling mob that chases a target, charges when in range, and bursts on
 * contact, on any hit that lands, or on death. The burst damages and knocks back nearby entities
 * accepted by hitsByBurst, with a falloff by distance. It can also give other instances within
 * chainRadius a chainTimer, which the server tick counts down to a delayed burst. A per-dimension
 * budget shared by all instances caps, per game tick, how many bursts get full effects, play
 * sounds or ignite by chain. On the client, the synced charging flag drives the sac glow, windup
 * notes and sac animation, while a second controller picks gait animations from movement speed.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corpse.G1DeathBurst;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.GaitAnimationController;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;
import com.veltera.overgrownvegetation.entity.crawler.WalkRunGait;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 標的に突進し、接触・被弾・死亡で胞子嚢ごと炸裂する小型の這い生物。
 */
public class VesicariaEntity extends SmallCrawler implements GeoEntity, ParasitizedMob {

    /**
     * ID is the key for every MobStats and DesignData lookup in this class.
     */
    public static final String ID = "vesicaria";

    public static final float RENDER_SCALE = 1.0f;

    /** 歩きの基準速度。 */
    public static final double WALK_REF = 0.045;
    /** 走りの基準速度。 */
    public static final double RUN_REF = 0.28;
    /**
     * These bounds and the thresholds below go unchanged into the WalkRunGait built for the gait
     * field.
     */
    public static final double WALK_SPEED_MIN = 0.4, WALK_SPEED_MAX = 2.5;
    public static final double RUN_SPEED_MIN = 0.6, RUN_SPEED_MAX = 1.25;
    static final double RUN_ON = 0.14, RUN_OFF = 0.13;
    public static final double RUSH_GROUND = 0.075;
    public static final double STROLL_GROUND = 0.045;
    public static final double CHARGE_GROUND = 0.28;
    static final double WALK_MIN_SPEED = 0.006;
    static final float TURN_PER_TICK = 20.0f;

    public static final double STROLL_SPEED = 0.78;
    public static final double RUSH_SPEED = 1.0;
    /** 突進時の移動速度倍率。 */
    public static final double CHARGE_SPEED = 1.94;
    /** 突進の開始距離の既定値。 */
    public static final double CHARGE_START_RANGE = 16.0;
    /**
     * A charge ends on the tick its counter reaches 161, so it runs 160 ticks. CHARGE_COOLDOWN
     * then counts down once per goal tick, and no new charge can start until it is back to 0.
     */
    static final int CHARGE_MAX_TICKS = 160;
    static final int CHARGE_COOLDOWN = 60;

    /** 接触で炸裂する当たり判定の広げ幅。 */
    static final double CONTACT_REACH = 0.3;
    /** 爆圏の半径。 */
    static final double CLOSE_IN = 2.5;

    public static final int WINDUP_TICKS = 30;
    public static final float BURST_DAMAGE = 10.0f;
    public static final double BURST_RADIUS = 2.5;

    /**
     * Reads "damage" from the "burst" action for this ID, falling back to 10.0. explode scales the
     * result by the distance falloff before applying it.
     */
    public static float burstDamage() {
        return (float) DesignData.actions().num(VesicariaEntity.ID, "burst", "damage", 10.0);
    }

    /**
     * The fallback of 0.0 turns chaining off, because explode schedules a chain only when this is
     * above 0. The search box still spans at least CLOSE_IN.
     */
    public static double chainRadius() {
        return DesignData.actions().num(VesicariaEntity.ID, "burst", "chainRadius", 0.0);
    }

    /** 突進を始める間合い。 */
    public static double chargeStartRange() {
        // The fallback matches CHARGE_START_RANGE. ChargeGoal squares the result to compare it
        // with a squared distance.
        return DesignData.actions().num(VesicariaEntity.ID, "burst", "chargeStartRange", 16.0);
    }

    /**
     * explode scales both by falloff and knockback resistance. A target at the center with no
     * resistance gets 0.8 horizontal and 0.35 upward.
     */
    static final double KNOCK_HORIZONTAL = 0.8, KNOCK_UP = 0.35;

    /** 誘爆の半径（0=無効）。 */
    public static final double CHAIN_RADIUS = 0.0;
    /**
     * The chain delay is 2 plus a draw below 3, so 2 to 4 ticks inclusive.
     */
    public static final int CHAIN_DELAY_MIN = 2, CHAIN_DELAY_MAX = 4;

    /** 死骸を消すまでのtick。 */
    public static final int REMOVE_TICKS = 30;

    /**
     * The server writes this flag through setCharging, and client code reads it for glow, sounds
     * and both animation controllers.
     */
    private static final EntityDataAccessor<Boolean> DATA_CHARGING =
        SynchedEntityData.m_135353_(VesicariaEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE  = RawAnimation.begin().thenLoop("idle");
    /**
     * Holds the last frame so the dead body stays in its burst pose.
     */
    private static final RawAnimation BURST = RawAnimation.begin().thenPlayAndHold("burst");
    /**
     * Plays the windup intro once, then loops for as long as the charge lasts.
     */
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlay("burst_windup")
        .thenLoop("burst_windup_loop");
    private static final RawAnimation WINDUP_CANCEL =
        RawAnimation.begin().thenPlayAndHold("burst_windup_cancel");
    /** 溜め中断のなじませtick。 */
    static final int CANCEL_BLEND = 9;

    /**
     * Set once in explode and never cleared. The damage, death, burstNow and chain paths all check
     * it, so each instance explodes at most once.
     */
    private boolean burst;
    /** 誘爆までの残りtick（-1=なし）。 */
    private int chainTimer = -1;
    /** 炸裂回数。 */
    public static int burstCount;

    // ディメンションごとのtick内着火バジェット。
    private static final Map<ResourceKey<Level>, long[]> BUDGET = new HashMap<>();
    /**
     * 同一tickの炸裂のうち、先頭 FULL_PER_TICK 件だけがフル演出、
     * 先頭 SOUNDS_PER_TICK 件だけが音を出す。
     */
    static final int FULL_PER_TICK = 8, SOUNDS_PER_TICK = 6;
    /** 1tickに着火できる誘爆の数。 */
    static final int CHAIN_PER_TICK = 6;
    /** バジェット超過時の演出縮小率。 */
    static final double REDUCED_DETAIL = 0.12;

    /** 溜め開始tick（クライアント、-1=溜めていない）。 */
    private int chargeStartClient = -1;
    /**
     * Written only by sacState.
     */
    private int sacPhase; // 0=なし 1=溜め 2=溜め中断
    /**
     * Written by both tickClientSac and sacGlow's caller path. sacGlow measures its fade from it.
     */
    private int cancelStart;
    /**
     * The glow captured when a charge ends. sacGlow fades it out over CANCEL_BLEND ticks.
     */
    private float cancelGlow;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public VesicariaEntity(EntityType<? extends VesicariaEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 2);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster attribute builder and lets MobStats adjust it for this ID.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    // ─── AI ───

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the flag with false, so isCharging has a value before any goal runs.
        this.f_19804_.m_135372_(DATA_CHARGING, false);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(2, new ChargeGoal(this));
        // Players are searched at a higher priority than other living targets. Both goals require
        // hunts() and isPrey, and the second excludes players so the two searches don't overlap.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10,
            true, false, t -> hunts() && AcumnesEntity.isPrey(this, t)));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10,
            true, false, t -> hunts() && !(t instanceof Player)
                && AcumnesEntity.isPrey(this, t)));
    }

    /** 名札 notarget が付いていれば標的を取らない。 */
    private boolean hunts() {
        return !DevNames.has(this, "notarget");
    }

    @Override
    protected float turnPerTick() {
        return TURN_PER_TICK;
    }

    @Override
    protected double strollSpeed() {
        return STROLL_SPEED;
    }

    @Override
    public double rushSpeed() {
        return RUSH_SPEED;
    }

    @Override
    protected int[] pauseTicks() {
        return new int[]{12, 40};
    }

    @Override
    protected double bodyHalfLength() {
        return 0.7;
    }

    public boolean isCharging() {
        return this.f_19804_.m_135370_(DATA_CHARGING);
    }

    void setCharging(boolean charging) {
        // Writes only when the value actually changes.
        if (isCharging() != charging) this.f_19804_.m_135381_(DATA_CHARGING, charging);
    }

    /** AI 状態のデバッグ文字列。 */
    public String debugState() {
        StringBuilder items = new StringBuilder();
        // Lists the simple class names of running goals, then path details or fixed text when
        // there is no path, then the no-AI flag.
        this.f_21345_.m_148105_().forEach(g -> {
            if (g.m_7620_()) {
                items.append(g.m_26015_().getClass().getSimpleName()).append(' ');
            }
        });
        items.append("\u7d4c\u8def ")
            .append(m_21573_().m_26570_() == null ? "\u306a\u3057"
                : (m_21573_().m_26570_().m_77398_()
                    + " \u5c4a\u304f " + m_21573_().m_26570_().m_77403_()));
        items.append(" AI \u306a\u3057 ").append(m_21525_());
        return items.toString();
    }

    // ─── 炸裂 ───

    public boolean hasBurst() {
        return this.burst;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // 被弾したら致死でなくても即死させて炸裂する。
        if (hit && !m_9236_().m_5776_() && m_6084_() && !this.burst) {
            m_21153_(0.0f);
            m_6667_(source);
        }
        return hit;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // Explodes once, only on the server, after the inherited death handling.
        if (!this.burst && m_9236_() instanceof ServerLevel level) {
            explode(level);
        }
    }

    /** その場で炸裂させる。 */
    public void burstNow() {
        if (this.burst || !m_6084_() || m_9236_().m_5776_()) return;
        m_21153_(0.0f);
        // Uses a damage source built with this entity as both arguments, so the same death path
        // and explode run as for a real hit.
        m_6667_(m_269291_().m_269036_(this, this));
    }

    private void explode(ServerLevel level) {
        // Marking burst first and clearing chainTimer stops this instance from being chained again
        // or ticking into a second burst.
        this.burst = true;
        this.chainTimer = -1;
        setCharging(false);
        m_21573_().m_26573_();
        // Drops horizontal motion and keeps only downward vertical speed, so the body neither
        // slides nor rises while the burst plays.
        m_20334_(0.0, Math.min(0.0, m_20184_().f_82480_), 0.0);
        burstCount++;

        long[] bucket = budget(level);
        // tick内の上限を超えた分は演出を縮小し、音を省く。
        boolean full = bucket[0] < FULL_PER_TICK;
        boolean withSound = bucket[1] < SOUNDS_PER_TICK;
        bucket[0]++;
        if (withSound) bucket[1]++;

        Vec3 sacTop = sacCenter(1.0f);
        // Effects spawn at foot height below the sac rather than at the sac itself.
        Vec3 feet = new Vec3(sacTop.f_82479_, m_20186_(), sacTop.f_82481_);
        G1DeathBurst.burst(level, feet, m_20205_(), m_20206_(),
            full ? 1.0 : REDUCED_DETAIL, withSound);

        Vec3 center = sacTop;
        // The box reaches the larger of the damage and chain radii, so one query serves both.
        AABB box = new AABB(center, center).m_82400_(Math.max(CLOSE_IN, chainRadius()));
        for (LivingEntity t : level.m_6443_(LivingEntity.class, box, e -> e != this && e.m_6084_())) {
            if (t instanceof VesicariaEntity other) {
                // 誘爆圏内の同種は数tick後に着火する。ダメージは与えない。
                if (!other.burst && other.chainTimer < 0 && chainRadius() > 0
                    && other.m_20238_(center) <= chainRadius() * chainRadius()) {
                    other.chainTimer = CHAIN_DELAY_MIN
                        + this.f_19796_.m_188503_(CHAIN_DELAY_MAX - CHAIN_DELAY_MIN + 1);
                }
                continue;
            }
            if (!hitsByBurst(t)) continue;
            Vec3 targetCenter = t.m_20191_().m_82399_();
            // Measures to the nearest point of the target's box, not its center, so a large target
            // is hit when any part of it is within 2.5.
            double distance = Math.sqrt(t.m_20191_().m_272282_(center));
            if (distance > CLOSE_IN) continue;
            // The falloff is linear, from 1.0 at the center to 0.5 at the edge. At 1.25 it is
            // 0.75, so the default 10 damage becomes 7.5.
            double fall = 1.0 - 0.5 * (distance / CLOSE_IN);
            t.m_6469_(m_269291_().m_269036_(this, this),
                (float)(VesicariaEntity.burstDamage() * fall));
            // Full knockback resistance gives 0, which cancels all push. Values outside 0 to 1 are
            // clamped.
            double resist = Mth.m_14008_(
                1.0 - t.m_21133_(Attributes.f_22278_), 0.0, 1.0);
            double dx = targetCenter.f_82479_ - center.f_82479_;
            double dz = targetCenter.f_82481_ - center.f_82481_;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Without a horizontal offset the direction is undefined, so a unit vector from this
            // entity's yaw is used instead.
            if (horizontal < 1e-4) {
                // 爆心と同位置なら自分の向きへ吹き飛ばす。
                float rad = m_146908_() * Mth.f_14362_;
                dx = -Mth.m_14031_(rad);
                dz = Mth.m_14089_(rad);
                horizontal = 1.0;
            }
            double push = KNOCK_HORIZONTAL * fall * resist;
            // Example with fall 0.75 and no resistance: a 0.6 horizontal push and 0.2625 upward.
            t.m_5997_(dx / horizontal * push, KNOCK_UP * fall * resist, dz / horizontal * push);
            t.f_19864_ = true; // 速度変更をクライアントへ同期
        }
    }

    /** 防具立てを除き、植物側の敵だけが炸裂を受ける。 */
    static boolean hitsByBurst(LivingEntity target) {
        if (target instanceof ArmorStand) return false;
        return PlantFoes.isOtherSide(target);
    }

    /** 当tickのバジェット。[0]フル演出 [1]音 [2]ゲーム時刻 [3]誘爆。 */
    private static long[] budget(ServerLevel level) {
        long tick = level.m_46467_();
        // Each dimension gets one four-slot bucket. When the stored game time differs from now,
        // all counters reset, so every limit counts per tick per dimension.
        long[] bucket = BUDGET.computeIfAbsent(level.m_46472_(), key -> new long[4]);
        if (bucket[2] != tick) {
            bucket[0] = 0;
            bucket[1] = 0;
            bucket[2] = tick;
            bucket[3] = 0;
        }
        return bucket;
    }

    // ─── 胞子嚢 ───

    /** 胴の向きに沿って前方0.5にある胞子嚢の中心。高さは引数で 0.55〜0.7 を補間する。 */
    public Vec3 sacCenter(float partialTick) {
        // The offset is 0.5 along (sin, -cos) of the body yaw. Height interpolates from 0.55 at 0
        // to 0.7 at 1. explode passes 1.0 and the spore jet passes 0.0.
        float bodyRad = this.f_20883_ * Mth.f_14362_;
        double dx = Mth.m_14031_(bodyRad) * 0.5;
        double dz = -Mth.m_14089_(bodyRad) * 0.5;
        return new Vec3(m_20185_() + dx,
            m_20186_() + Mth.m_14139_(partialTick, 0.55, 0.7),
            m_20189_() + dz);
    }

    // ─── 生死 ───

    @Override
    protected void m_6153_() {
        this.f_20919_++;
        // Removal happens once, on the server, 30 ticks after death. The body stays that long so
        // the burst animation and spores can play.
        if (this.f_20919_ >= REMOVE_TICKS && !m_9236_().m_5776_() && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client handles only visuals. Chain countdown and dev hooks run only on the server.
        if (m_9236_().m_5776_()) {
            tickClientSac();
            return;
        }
        // A timer that hits zero over the chain cap is set back to 1, so it retries next tick.
        // Example: if 8 timers expire in one tick, 6 burst and 2 wait.
        if (this.chainTimer > 0 && --this.chainTimer == 0) {
            // 誘爆の上限を超えたら次tickに持ち越す。
            long[] bucket = budget((ServerLevel) m_9236_());
            if (bucket[3] >= CHAIN_PER_TICK) this.chainTimer = 1;
            else { bucket[3]++; burstNow(); }
        }
        // Runs only when DEV_HOOKS is on and the entity has a custom name.
        if (DEV_HOOKS && m_8077_()) {
            devHooks(m_7770_().getString());
        }
    }

    /** 名札による開発用の動作。 */
    private void devHooks(String name) {
        boolean charge = name.startsWith("nostroll_charge");
        // When the current path is finished, picks a random land spot within 20 horizontally and 4
        // vertically. It walks there only if the spot is more than 10 blocks away (squared
        // distance above 100).
        if ((charge || name.startsWith("nostroll_run")) && m_21573_().m_26571_()) {
            Vec3 sub = LandRandomPos.m_148488_(this, 20, 4);
            if (sub != null && sub.m_82557_(m_20182_()) > 100.0) {
                m_21573_().m_26519_(sub.f_82479_, sub.f_82480_, sub.f_82481_,
                    charge ? CHARGE_SPEED : rushSpeed());
            }
        }
        // Every 10 ticks, logs position and the horizontal distance moved since the previous tick.
        if (name.contains("trace") && this.f_19797_ % 10 == 0) {
            double vx = m_20185_() - this.f_19854_;
            double vz = m_20189_() - this.f_19856_;
            OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                "VESI_GAIT %s pos %.1f %.1f %.1f \u901f\u3055 %.3f \u7d4c\u8def %s \u7a81\u6483 %s",
                name, m_20185_(), m_20186_(), m_20189_(), Math.sqrt(vx * vx + vz * vz),
                m_21573_().m_26571_() ? "\u306a\u3057" : "\u3042\u308a", isCharging()));
        }
    }

    /** 標的を追い、間合いに入れば一定時間突進し、接触したら炸裂する。 */
    static final class ChargeGoal extends Goal {
        /**
         * time counts ticks of the current charge, cooldown blocks a new charge, and repath counts
         * down to the next path recomputation.
         */
        private final VesicariaEntity v;
        private int time, cooldown, repath;

        ChargeGoal(VesicariaEntity mob) {
            this.v = mob;
            // Claims MOVE and LOOK, so other goals needing those flags cannot run alongside it.
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = this.v.m_5448_();
            return t != null && AcumnesEntity.isPrey(this.v, t);
        }

        @Override
        public boolean m_8045_() {
            LivingEntity t = this.v.m_5448_();
            // Beyond canUse, also requires the same level and a squared distance within 1.25 times
            // the follow range. A follow range of 16 allows 20 blocks.
            if (t == null || !AcumnesEntity.isPrey(this.v, t)
                    || t.m_9236_() != this.v.m_9236_()) return false;
            // 追跡範囲の1.25倍まで追い続ける。
            double fol = this.v.m_21133_(Attributes.f_22277_) * 1.25;
            return this.v.m_20280_(t) <= fol * fol;
        }

        @Override
        public void m_8056_() {
            // cooldown is not reset here, so it carries over when the goal restarts.
            this.time = 0;
            this.repath = 0;
        }

        @Override
        public void m_8041_() {
            // Clears the charge and the path, so neither outlives losing the target.
            this.v.setCharging(false);
            this.v.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            // Ticking every game tick keeps time, cooldown and repath in game ticks.
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity t = this.v.m_5448_();
            if (t == null) return;
            // Touching, with the own box widened by CONTACT_REACH, bursts at once and skips all
            // movement.
            if (this.v.m_20191_().m_82400_(CONTACT_REACH).m_82381_(t.m_20191_())) {
                this.v.burstNow();
                return;
            }
            if (this.cooldown > 0) this.cooldown--;
            boolean charging = this.v.isCharging();
            // A charge starts only with no cooldown, within chargeStartRange and with line of
            // sight. Resetting repath forces a new path this tick.
            if (!charging && this.cooldown == 0
                    && this.v.m_20280_(t) <= VesicariaEntity.chargeStartRange() * VesicariaEntity.chargeStartRange()
                    && this.v.m_21574_().m_148306_(t)) {
                this.v.setCharging(true);
                charging = true;
                this.time = 0;
                this.repath = 0;
            }
            if (charging && ++this.time > CHARGE_MAX_TICKS) {
                this.v.setCharging(false);
                charging = false;
                this.cooldown = CHARGE_COOLDOWN;
            }
            double speed = charging ? CHARGE_SPEED : RUSH_SPEED;
            double horizontalSq = this.v.m_20280_(t);
            // Within 2.5 blocks (squared 3D distance up to 6.25) and less than 1 block apart
            // vertically, the path is dropped in favor of steering straight at the target.
            if (horizontalSq <= 6.25 && Math.abs(t.m_20186_() - this.v.m_20186_()) < 1.0) {
                // 間近では経路を捨てて直接標的へ向かう。
                this.v.m_21573_().m_26573_();
                this.v.m_21566_().m_6849_(t.m_20185_(), t.m_20186_(), t.m_20189_(), speed);
                this.repath = 0;
                return;
            }
            // After a reset, repath becomes -1 here and a path is made immediately. It is then
            // refreshed every 4 ticks while charging and every 10 otherwise.
            if (--this.repath > 0) return;
            this.repath = charging ? 4 : 10;
            this.v.m_21573_().m_5624_(t, speed);
        }
    }

    // ─── クライアント側の見た目 ───

    private void tickClientSac() {
        boolean charging = isCharging() && m_6084_();
        // The charge start is tracked by tick count. When charging stops, the current glow (0 if
        // dead) is captured and the fade starts from this tick.
        if (charging && this.chargeStartClient < 0) this.chargeStartClient = this.f_19797_;
        if (!charging && this.chargeStartClient >= 0) {
            // 溜めが終わった時点の発光からフェードさせる。
            this.cancelGlow = m_6084_() ? chargeGlow(this.f_19797_ - this.chargeStartClient) : 0.0f;
            this.cancelStart = this.f_19797_;
            this.chargeStartClient = -1;
        }
        if (!playerWithin(16.0)) return;

        if (charging) {
            int t = this.f_19797_ - this.chargeStartClient;
            // Four rising notes at charge ticks 0, 8, 15 and 21, with pitch going from 0.5 to 0.8.
            // The first is louder.
            float ruleNote = t == 0 ? 0.5f : t == 8 ? 0.6f : t == 15 ? 0.7f : t == 21 ? 0.8f : -1.0f;
            if (ruleNote > 0.0f) {
                m_9236_().m_7785_(m_20185_(), m_20186_() + 0.5, m_20189_(),
                    SoundEvents.f_11937_, SoundSource.HOSTILE, t == 0 ? 0.35f : 0.25f, ruleNote, false);
            }
            return;
        }
        // 炸裂後しばらく胞子を噴く。
        if (m_21224_() && this.f_20919_ >= 3 && this.f_20919_ <= 10 && (this.f_20919_ & 1) == 1) {
            Vec3 sac = sacCenter(0.0f);
            m_9236_().m_7106_(ModParticles.SPORE_JET.get(),
                sac.f_82479_, sac.f_82480_ - 0.2, sac.f_82481_,
                (this.f_19796_.m_188500_() - 0.5) * 0.03, 0.02, (this.f_19796_.m_188500_() - 0.5) * 0.03);
        }
    }

    /**
     * 溜め開始からのtickに対する発光量。6tickまで0、26tickまで滑らかに立ち上がり、
     * 30tickまで全光、以降は小さく脈打つ。
     */
    static float chargeGlow(float t) {
        // Smoothstep ramp: t=16 gives u=0.5, which gives 0.5. After tick 30, a cosine with a
        // 10-tick period keeps it between 0.9 and 1.0.
        if (t <= 6.0f) return 0.0f;
        if (t < 26.0f) {
            float u = (t - 6.0f) / 20.0f;
            return u * u * (3.0f - 2.0f * u);
        }
        if (t < 30.0f) return 1.0f;
        return 0.95f + 0.05f * Mth.m_14089_((t - 30.0f) * (2.0f * (float) Math.PI) / 10.0f);
    }

    public float sacGlow(float partialTick) {
        // After death the glow drops from 1 to 0 within 2 ticks.
        if (m_21224_()) return Math.max(0.0f, 1.0f - (this.f_20919_ + partialTick) / 2.0f);
        if (this.chargeStartClient >= 0) {
            return chargeGlow(this.f_19797_ - this.chargeStartClient + partialTick);
        }
        // A linear fade of cancelGlow over 9 ticks. Before any charge, cancelStart is 0, so the
        // fade is already past 1 and the result is 0.
        float fade = (this.f_19797_ - this.cancelStart + partialTick) / (float) CANCEL_BLEND;
        return fade >= 1.0f ? 0.0f : this.cancelGlow * (1.0f - fade);
    }

    // ─── GeckoLib ───

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The gait controller blends over 4 ticks and the sac controller over 1.
        controllers.add(new GaitAnimationController<>(this, "main", 4, this::mainState));
        controllers.add(new AnimationController<>(this, "sac", 1, this::sacState));
    }

    private PlayState mainState(AnimationState<VesicariaEntity> anim) {
        GaitAnimationController<VesicariaEntity> gaitAnim = (GaitAnimationController<VesicariaEntity>) anim.getController();
        // On death, stops the gait and switches to the held burst with no transition, so the burst
        // pose shows at once.
        if (m_21224_()) {
            this.gait.stop();
            gaitAnim.setAnimationSpeed(1.0);
            gaitAnim.switchGait(BURST, "burst", "-");
            gaitAnim.transitionLength(0);
            return anim.setAndContinue(BURST);
        }
        double speed = clientMoveSpeed(anim.getPartialTick());
        RawAnimation target = this.gait.pick(gaitAnim, speed, m_6134_(), true, isCharging());
        if (target != WalkRunGait.IDLE) devGait(gaitAnim, speed);
        return anim.setAndContinue(target);
    }

    private final WalkRunGait gait = new WalkRunGait(
        WALK_MIN_SPEED, RUN_ON, RUN_OFF, WALK_REF, RUN_REF,
        WALK_SPEED_MIN, WALK_SPEED_MAX, RUN_SPEED_MIN, RUN_SPEED_MAX);

    private PlayState sacState(AnimationState<VesicariaEntity> anim) {
        AnimationController<VesicariaEntity> ctrl = anim.getController();
        // Phases: 0 is none, 1 is windup and 2 is cancel blend. Entering windup resets the
        // controller with a 1-tick blend. Leaving it blends over 9 ticks and holds the cancel pose
        // for 11 ticks before stopping.
        if (m_21224_()) {
            this.sacPhase = 0;
            return PlayState.STOP;
        }
        if (isCharging()) {
            if (this.sacPhase != 1) {
                this.sacPhase = 1;
                ctrl.transitionLength(1);
                ctrl.forceAnimationReset();
            }
            return anim.setAndContinue(WINDUP);
        }
        if (this.sacPhase == 1) {
            // 溜め中断はなじませて戻す。
            this.sacPhase = 2;
            this.cancelStart = this.f_19797_;
            ctrl.transitionLength(CANCEL_BLEND);
            ctrl.forceAnimationReset();
        }
        if (this.sacPhase == 2) {
            if (this.f_19797_ - this.cancelStart < CANCEL_BLEND + 2) {
                return anim.setAndContinue(WINDUP_CANCEL);
            }
            this.sacPhase = 0;
        }
        return PlayState.STOP;
    }

    /** 名札に gait を含むとき歩容アニメーションの状態をログに出す。 */
    private void devGait(GaitAnimationController<VesicariaEntity> gaitAnim, double speed) {
        // Logs only when dev hooks are on and the custom name contains "gait".
        if (!DEV_HOOKS || !m_8077_()) return;
        if (!m_7770_().getString().contains("gait")) return;
        OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
            "VESI_ANIM t %d %s \u4f4d\u7f6e %.3f \u901f\u3055 %.3f \u7a81\u6483 %s",
            this.f_19797_, gaitAnim.currentName(), gaitAnim.fraction(), speed, isCharging()));
    }

    // ─── geo ───

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
