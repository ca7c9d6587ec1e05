/*
 * Gives a lizard GeckoLib animation, ecosystem behaviour and per-tick foot tuning on top of the
 * stop-go runner. Each animation frame, mainState picks one clip in priority order: a subclass
 * action, an ecosystem clip from the synced EcoAct byte, then idle, run or walk with playback
 * speed scaled by forward speed over a reference speed. ecoSetAct writes the act into synced data
 * and ecoAct reads it back, while a 30-tick timer set by ecoClientAte keeps an eat clip showing
 * after a meal as long as the lizard stands still. The EcoMind state is saved and loaded under the
 * tag OvEco.
 */
package com.veltera.overgrownvegetation.entity.lizard;

import com.veltera.overgrownvegetation.ecosystem.life.EcoAct;
import com.veltera.overgrownvegetation.ecosystem.life.EcoGoals;
import com.veltera.overgrownvegetation.ecosystem.life.EcoLife;
import com.veltera.overgrownvegetation.ecosystem.life.EcoMind;
import com.veltera.overgrownvegetation.entity.OvergrownNodeEvaluator;
import com.veltera.overgrownvegetation.entity.PhaseKeepingAnimationController;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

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
 * 普通のトカゲの共通実装。
 * アニメは 行動アニメ → 生態クリップ → 走り/歩き/待機 の順に選ぶ。
 */
public abstract class SimpleLizard extends LizardRunner implements GeoEntity, ParasitizedMob, EcoLife {

    /** 生態の状態（EcoActのordinal）を同期する。 */
    private static final EntityDataAccessor<Byte> DATA_ECO_ACT =
        SynchedEntityData.m_135353_(SimpleLizard.class, EntityDataSerializers.f_135027_);
    /** 生態欲求（保存対象）。 */
    private final EcoMind ecoMind = new EcoMind();
    /** クライアント側の食事表示（食事完遂の通知からアニメだけ30tick続ける）。 */
    private int clientAte;

    /** クリップ名→アニメのキャッシュ。 */
    private static final Map<String, RawAnimation> ECO_ANIMS = new ConcurrentHashMap<>();

    /**
     * Shared looping clips for the fallback choice; only their playback speed changes between
     * calls.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("run");
    /** ループアニメの再生速度の範囲。 */
    static final double LOOP_SPEED_MIN = 0.3;
    /**
     * Run and walk playback is clamped to 0.3 to 3.0 times normal speed.
     */
    static final double LOOP_SPEED_MAX = 3.0;
    /** これ未満の前進速度は止まっているとみなす。 */
    static final double WALK_MIN_SPEED = 0.01;
    /** この旋回速度以上なら足踏みアニメを出す。 */
    static final float TURN_ANIM_MIN = 1.5F;
    /**
     * Long-body weights handed to the navigation through longBodyWeights for every subclass.
     */
    public static final OvergrownNodeEvaluator.LongBody LIGHT_BODY = new OvergrownNodeEvaluator.LongBody(1.0F, 0.3F,
        0.15F, 0.6F);
    /**
     * Per-entity GeckoLib cache returned from getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    protected SimpleLizard(EntityType<? extends SimpleLizard> type, Level level) {
        super(type, level);
    }

    /* ================== ここから各種ごとの実装 ================== */

    /** アニメ速度1のときの歩き・走りの基準速度（体幅1あたり blocks/tick）。 */
    protected abstract double walkRef();

    /**
     * Run reference speed, used like walkRef when the synced run flag is set.
     */
    protected abstract double runRef();

    /** {下限, 上限, 速度あたりの係数}。
     *  歩幅＝clamp(下限+速度×係数, 下限, 上限)。 */
    protected abstract double[] stepRange();

    /** {脚の持ち上げ, 上方向の探査, 下方向の探査}。 */
    protected abstract double[] footProbe();

    @Override
    protected OvergrownNodeEvaluator.LongBody longBodyWeights() {
        return LIGHT_BODY;
    }

    /**
     * Shallower crouch than the base runner's 0.3 of body size.
     */
    @Override
    protected double crouchDepth() {
        return 0.05;
    }

    @Override
    protected float maxTurnPerTick() {
        return 20.0F;
    }

    @Override
    protected float maxMoveOff() {
        return 70.0F;
    }

    @Override
    protected void configurePlanter(FootPlanter p) {
        // The probe array is read by index as lift, upward probe and downward probe, so it must
        // hold at least three values.
        double[] probe = this.footProbe();
        p.lift = probe[0];
        p.probeUp = probe[1];
        p.probeDown = probe[2];
    }

    /* ---------- 足運びの調整 ---------- */

    @Override
    protected void tunePlanter(FootPlanter p) {
        // Horizontal speed per body size, from the position change since the previous tick.
        double speed = Math.sqrt(sq(this.m_20185_() - this.f_19854_) + sq(this.m_20189_() - this.f_19856_))
            / Math.max(this.m_6134_(), 0.05F);
        // 旋回中は遊脚と先行を短くする
        boolean circling = Math.abs(this.getTurnRate()) > 3.0F;
        double[] r = this.stepRange();
        // Example with stepRange {0.4, 1.0, 2.0} and speed 0.1: step = 0.6, stepTicks = 1.2 / 0.1
        // = 12, swing = clamp(round(7.2), 2, 5) = 5 and lead = clamp(6, 0, 5) = 5. Below speed
        // 0.01 stepTicks is 40.
        double step = Mth.m_14008_(r[0] + speed * r[2], r[0], r[1]);
        double stepTicks = speed > 0.01 ? step * 2.0 / speed : 40.0;
        // While turning faster than 3 per tick both clamps shrink: swing becomes exactly 2 ticks
        // and lead at most 2.
        p.stepAt = step;
        // 遊脚＝一歩にかかるtickの6割
        p.swingTicks = Mth.m_14045_((int) Math.round(stepTicks * 0.6), 2, circling ? 2 : 5);
        // 先行＝次の一歩にかかる時間ぶん
        p.lead = Mth.m_14008_(step / Math.max(speed, 0.01), 0.0, circling ? 2.0 : 5.0);
    }

    /**
     * Registers one controller named main with transition length 4, driven by mainState.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar
            .add(new AnimationController[]{ new PhaseKeepingAnimationController<>(this, "main", 4, this::mainState) });
    }

    /** サブクラスの行動アニメ（null＝通常の選択へ）。 */
    @Nullable
    protected RawAnimation actAnimation(AnimationController<SimpleLizard> c) {
        return null;
    }

    /** サブクラスが上書きする切り替え（既定 false）。 */
    public boolean rigsOff() {
        return false;
    }

    private PlayState mainState(AnimationState<SimpleLizard> animState) {
        AnimationController<SimpleLizard> c = animState.getController();
        // Speed is reset to 1 on every call so a walk or run speed does not carry into action or
        // ecosystem clips.
        c.setAnimationSpeed(1.0);
        RawAnimation act = this.actAnimation(c);
        if (act != null) {
            return animState.setAndContinue(act);
        }
        double fwd = this.clientForwardSpeed();
        RawAnimation eco = this.ecoAnimation(fwd);
        if (eco != null) {
            return animState.setAndContinue(eco);
        }
        boolean turning = Math.abs(this.getTurnRate()) >= TURN_ANIM_MIN;
        double size = Math.max(this.m_6134_(), 0.05F);
        // Idle wins when dying, when legs are procedural, or when both slow and not turning; a
        // turn in place below WALK_MIN_SPEED still plays walk.
        if (this.m_21224_() || this.proceduralLegs() || fwd < WALK_MIN_SPEED && !turning) {
            return animState.setAndContinue(IDLE);
        }
        // Run needs the synced dash-run flag plus real forward speed; a lizard that is only
        // turning falls through to walk.
        if (this.isDashRun() && fwd >= WALK_MIN_SPEED) {
            c.setAnimationSpeed(Mth.m_14008_(fwd / (this.runRef() * size), LOOP_SPEED_MIN, LOOP_SPEED_MAX));
            return animState.setAndContinue(RUN);
        }
        // While turning, speed is floored at half walkRef. Example: size 1 and walkRef 0.05: fwd
        // 0.1 plays walk at 2.0, and a turn with fwd 0 plays at 0.5.
        c.setAnimationSpeed(Mth.m_14008_(Math.max(fwd, turning ? this.walkRef() * 0.5 : 0.0) / (this.walkRef() * size), LOOP_SPEED_MIN, LOOP_SPEED_MAX));
        return animState.setAndContinue(WALK);
    }

    /** 生態状態に応じた直接クリップ（無い状態はnull＝歩きへ）。食事完遂の後は
     *  止まっている間だけ表示を続ける。 */
    @Nullable
    private RawAnimation ecoAnimation(double fwd) {
        EcoAct act = this.ecoAct();
        // After a meal, EAT is shown only while no other act is set and the lizard is below
        // walking speed; moving returns to the normal choice even before the timer ends.
        if (act == EcoAct.NONE && this.clientAte > 0 && fwd < WALK_MIN_SPEED) {
            act = EcoAct.EAT;
        }
        String clip = EcoLife.clip(this, act);
        if (clip == null) {
            return null;
        }
        boolean loop = act.loop;
        // 1回再生は末尾 "!" のキーで分ける（同じクリップのループ版と別に持つ）
        return ECO_ANIMS.computeIfAbsent(clip + (loop ? "" : "!"), k -> loop
            ? RawAnimation.begin().thenLoop(clip)
            : RawAnimation.begin().thenPlayAndHold(clip));
    }

    /* ---------- 生態（EcoLife） ---------- */

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ECO_ACT, (byte) 0);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Ecosystem goals are added after the parent's own goals, into the same goal selector.
        EcoGoals.register(this, this.f_21345_);
    }

    @Override
    public EcoMind ecoMind() {
        return this.ecoMind;
    }

    @Override
    public EcoAct ecoAct() {
        // Turns the byte written by ecoSetAct back into an EcoAct through EcoAct.of.
        return EcoAct.of(this.f_19804_.m_135370_(DATA_ECO_ACT).byteValue());
    }

    @Override
    public void ecoSetAct(EcoAct act) {
        this.f_19804_.m_135381_(DATA_ECO_ACT, (byte) act.ordinal());
    }

    @Override
    public boolean ecoBusy() {
        // Ecosystem logic treats any ongoing action as busy.
        return this.isActing();
    }

    @Override
    public void ecoClientAte() {
        // Restarts the 30-tick window; a second meal resets it rather than adding to it.
        this.clientAte = 30;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counts down every tick after the parent tick, on whichever side it was set.
        if (this.clientAte > 0) {
            this.clientAte--;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("OvEco", this.ecoMind.save());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The load is skipped when the tag is absent, leaving the fresh EcoMind as it is.
        if (tag.m_128441_("OvEco")) {
            this.ecoMind.load(tag.m_128469_("OvEco"));
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
