/*
 * Base behaviour for small crawling mobs: it picks their GeckoLib animation every frame and
 * carries their ecosystem state. mainState chooses, in priority order, a subclass special
 * animation, the clip for the current eco act, idle, run, or walk. It scales walk and run playback
 * to the measured speed through GaitAnimationController, so that walk/run swaps keep the cycle
 * position. The eco act is synced to clients as one byte of entity data, while the EcoMind is
 * saved and loaded under the "OvEco" tag. The tick counts down the client eating window and,
 * behind DEV_HOOKS, runs name-triggered test behaviour on the server.
 */
package com.veltera.overgrownvegetation.entity.crawler;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.ecosystem.life.EcoAct;
import com.veltera.overgrownvegetation.ecosystem.life.EcoGoals;
import com.veltera.overgrownvegetation.ecosystem.life.EcoLife;
import com.veltera.overgrownvegetation.ecosystem.life.EcoMind;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 小型の這う生物の基底。歩行アニメは移動速度に同期させる：
 * {@link #walkRef()} が等倍再生の基準速度、{@link #walkRange()} は歩行クリップの速度倍率クランプ。
 * {@link #runRef()} が定義されていれば、{@link #runRange()} の遷移速度以上で "run" クリップへ切り替わる。
 */
public abstract class CrawlerCritter extends SmallCrawler implements GeoEntity, ParasitizedMob, EcoLife {

    /** 同期される現在のエコ行動。 */
    private static final EntityDataAccessor<Byte> DATA_ECO_ACT =
            SynchedEntityData.m_135353_(CrawlerCritter.class, EntityDataSerializers.f_135027_);

    /**
     * Per-instance ecosystem memory returned by ecoMind() and persisted in m_7380_ and m_7378_.
     */
    private final EcoMind ecoMind = new EcoMind();

    /** EAT 再生窓（クライアント側・ティック）。正の間だけ移動0でも食事アニメ。 */
    private int clientAte;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("run");

    /** 歩行アニメに切り替わる最低移動速度。 */
    static final double WALK_MIN_SPEED = 0.006;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Hysteresis flag, true while RUN was the last gait chosen; every branch of mainState except
     * the special-animation one rewrites it.
     */
    private boolean running;

    protected CrawlerCritter(EntityType<? extends CrawlerCritter> type, Level level) {
        super(type, level);
    }

    /** 歩行アニメを等倍再生する基準移動速度（スケール補正前）。 */
    protected abstract double walkRef();

    /** 歩行アニメの速度倍率クランプ範囲。 */
    protected double[] walkRange() {
        return new double[] {0.4, 2.2};
    }

    /** 走行モデルの等倍再生速度。NaN なら走行クリップなし（全速度歩行）。 */
    protected double runRef() {
        return Double.NaN;
    }

    /** 走行アニメの {倍率下限, 倍率上限, 走行へ入る速度, 走行を続ける速度}（速度はスケール補正前）。 */
    protected double[] runRange() {
        return new double[] {0.6, 1.25, 0.153, 0.145};
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 3 becomes the controller's normal transition, which it restores after
        // instant gait swaps.
        controllers.add(new GaitAnimationController<>(this, "main", 3, this::mainState));
    }

    private PlayState mainState(AnimationState<CrawlerCritter> state) {
        // The cast holds because registerControllers binds this handler to a
        // GaitAnimationController.
        GaitAnimationController<CrawlerCritter> gait = (GaitAnimationController<CrawlerCritter>) state.getController();

        RawAnimation special = specialAnimation();
        if (special != null) { // 特殊アニメは通常の選択より優先
            gait.setAnimationSpeed(1.0);
            gait.transitionLength(specialTransition());
            return state.setAndContinue(special);
        }

        double speed = clientMoveSpeed(state.getPartialTick());

        RawAnimation eco = ecoAnimation(speed); // エコ行動中（EAT 静止含む）
        if (eco != null) {
            running = false;
            gait.setAnimationSpeed(1.0);
            gait.switchGait(eco, "eco", "-");
            return state.setAndContinue(eco);
        }
        double scale = m_6134_();
        // Written as !(speed >= ...) so that a NaN speed also falls through to idle.
        if (m_21224_() || !(speed >= WALK_MIN_SPEED)) {
            running = false;
            gait.setAnimationSpeed(1.0);
            gait.switchGait(IDLE, "idle", "-");
            return state.setAndContinue(IDLE);
        }
        double runRef = runRef();
        if (!Double.isNaN(runRef)) {
            // 歩↔走の境界近傍での振動はヒステリシスで抑える。
            double[] rr = runRange();
            // Entering the run needs speed >= rr[2]*scale, while staying in it needs only >
            // rr[3]*scale. With the defaults at scale 1, a speed of 0.150 keeps a running critter
            // running but does not start a walking one.
            if (running ? speed > rr[3] * scale : speed >= rr[2] * scale) {
                running = true;
                // The playback multiplier is speed over the scaled reference, clamped. With runRef
                // 0.2, scale 1 and speed 0.3, the ratio 1.5 is clamped to 1.25.
                gait.setAnimationSpeed(Mth.m_14008_(speed / (runRef * scale), rr[0], rr[1]));
                gait.switchGait(RUN, "run", "walk");
                return state.setAndContinue(RUN);
            }
        }
        running = false;
        double[] wr = walkRange();
        // Same rule for walking: walkRef 0.05, scale 1 and speed 0.08 give 1.6, inside the default
        // 0.4..2.2 range, while speed 0.2 would give 4 and clamp to 2.2.
        gait.setAnimationSpeed(Mth.m_14008_(speed / (walkRef() * scale), wr[0], wr[1]));
        // Passing "run" as the reverse name lets a run-to-walk swap keep the cycle position. Eco
        // and idle pass "-", which matches none of the clip names used here, so they take the
        // normal-transition path.
        gait.switchGait(WALK, "walk", "run");
        return state.setAndContinue(WALK);
    }

    /** 生成したエコ行動アニメのキャッシュ（クリップ名とループ種別ごと）。 */
    private static final Map<String, RawAnimation> ECO_ANIMS =
            new ConcurrentHashMap<>();

    /**
     * 現在のエコ行動に対応するアニメ。該当クリップがなければ null。
     */
    @Nullable
    private RawAnimation ecoAnimation(double speed) {
        EcoAct act = ecoAct();
        // With no act set, the 30-tick window opened by ecoClientAte shows EAT, but only while the
        // critter is below the walking speed.
        if (act == EcoAct.NONE && clientAte > 0 && speed < WALK_MIN_SPEED) act = EcoAct.EAT;
        String name = EcoLife.clip(this, act);
        if (name == null) return null;
        boolean loop = act.loop;
        // Play-and-hold clips get a "!" suffix in the key, so one clip name can be cached both as
        // a loop and as a hold without collision.
        return ECO_ANIMS.computeIfAbsent(name + (loop ? "" : "!"),
                key -> loop ? RawAnimation.begin().thenLoop(name) : RawAnimation.begin().thenPlayAndHold(name));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registered with byte 0 so that ecoAct() has a value before any ecoSetAct call.
        this.f_19804_.m_135372_(DATA_ECO_ACT, (byte) 0);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        EcoGoals.register(this, this.f_21345_);
    }

    @Override
    public EcoMind ecoMind() {
        return ecoMind;
    }

    @Override
    public EcoAct ecoAct() {
        return EcoAct.of(f_19804_.m_135370_(DATA_ECO_ACT));
    }

    @Override
    public void ecoSetAct(EcoAct act) {
        // Stored as the enum ordinal, so the synced byte depends on EcoAct's declaration order.
        f_19804_.m_135381_(DATA_ECO_ACT, (byte) act.ordinal());
    }

    @Override
    public boolean ecoBusy() {
        return isSteered();
    }

    @Override
    public void ecoClientAte() {
        // Opens the client eating window of 30 ticks, which m_8119_ counts down by one per tick
        // after super.
        clientAte = 30;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("OvEco", ecoMind.save());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // When the "OvEco" check fails, the freshly constructed EcoMind is left untouched.
        if (tag.m_128441_("OvEco")) ecoMind.load(tag.m_128469_("OvEco"));
    }

    /**
     * 種ごとの特殊アニメ。非null の間は通常のアニメ選択を上書きする。
     */
    @Nullable
    protected RawAnimation specialAnimation() {
        return null;
    }

    /** {@link #specialAnimation()} へ移るときの遷移長。 */
    protected int specialTransition() {
        return 3;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (clientAte > 0) clientAte--;
        // 開発用フック（サーバ側、10ティックごと）：名前が "nostroll_run" で始まれば遠くの地点へ走らせ、
        // "trace" を含めば歩様のログを出す。
        if (DEV_HOOKS && !m_9236_().m_5776_() && m_8077_() && f_19797_ % 10 == 0) {
            String tag = m_7770_().getString();
            // A new path is issued only when m_21573_() reports done, and destinations whose
            // m_82557_ value is 100 or less are dropped, so the critter is sent on long runs at
            // rushSpeed().
            if (tag.startsWith("nostroll_run") && m_21573_().m_26571_()) {
                Vec3 dest = LandRandomPos.m_148488_(this, 20, 4);
                if (dest != null && dest.m_82557_(m_20182_()) > 100) {
                    m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, rushSpeed());
                }
            }
            if (tag.contains("trace")) {
                // dx and dz are the horizontal step since the previous-position fields, giving
                // per-tick speed. The atan2 angle minus 90 degrees puts the travel direction on
                // the same basis as the logged facing, and both pass through Mth.m_14177_.
                double dx = m_20185_() - f_19854_;
                double dz = m_20189_() - f_19856_;
                OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                        "CRITTER_GAIT %s %s 速さ %.3f 向き %.0f 進む向き %.0f 経路 %s",
                        m_6095_().m_147048_(), tag, Math.sqrt(dx * dx + dz * dz),
                        Mth.m_14177_(m_146908_()),
                        Mth.m_14177_((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f),
                        m_21573_().m_26571_() ? "なし" : "あり"));
            }
        }
    }
}
