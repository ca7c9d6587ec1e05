/*
 * Runs a small pack crawler that bites targets and spreads spores along the path it walks, and
 * animates it with GeckoLib. On a ServerLevel, each m_8024_ call runs tickBite and then
 * tickDeposit. A bite lasts 17 ticks, with the hit checked at tick 8 and a 40-tick cooldown
 * counted from the start. A static slot table shared by every instance allows at most four biters
 * on one target at a time. tickDeposit adds up the distance walked on the ground and turns it into
 * a spore-field deposit every 40 ticks or when the chunk changes. The aimingBite and biteTick
 * values that tickBite sets are what lungePoint reads to steer movement.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;
import com.veltera.overgrownvegetation.entity.crawler.GaitAnimationController;
import com.veltera.overgrownvegetation.entity.crawler.SmallCrawler;
import com.veltera.overgrownvegetation.entity.crawler.WalkRunGait;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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
 * 小型クローラーの一種。群れで行動し、噛みつきで胞子を付与し、歩いた距離に応じて胞子を散布する。
 */
public class GregariaEntity extends SmallCrawler implements GeoEntity, ParasitizedMob {

    /**
     * Key passed to MobStats for both the xp reward and the attribute set.
     */
    public static final String ID = "gregaria";
    /** レンダラのスケール。 */
    public static final float RENDER_SCALE = 1.0f;
    /** 歩行/走りアニメーションの基準速度。 */
    public static final double WALK_REF = 0.07;
    /**
     * RUN_REF is passed to WalkRunGait together with WALK_REF, in the constructor order used by
     * the gait field.
     */
    public static final double RUN_REF = 0.24;
    /** 歩行/走りアニメーションの再生速度倍率の範囲。 */
    static final double WALK_SPEED_MIN = 0.4, WALK_SPEED_MAX = 2.2;
    static final double RUN_SPEED_MIN = 0.6, RUN_SPEED_MAX = 1.25;
    /** 歩行/走りの切り替えヒステリシス。 */
    static final double RUN_ON = 0.153;
    /**
     * The 0.008 gap between RUN_ON and RUN_OFF forms the hysteresis band, so RUN_ON must stay
     * above RUN_OFF.
     */
    static final double RUN_OFF = 0.145;
    /** 停止判定の速度下限。 */
    static final double WALK_MIN_SPEED = 0.008;
    /** 最大旋回レート (度/tick)。 */
    static final float TURN_PER_TICK = 30.0f;
    /** 散歩速度。 */
    static final double STROLL_SPEED = 0.545;
    /** アイドルアニメーション。 */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    /**
     * Created once for this instance and handed back unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** 噛みつきを始める最大水平距離。 */
    public static final double BITE_START = 1.5;
    /**
     * Largest absolute difference in m_20186_ allowed when starting a bite. It is compared
     * directly, unlike the horizontal bounds, which are compared squared.
     */
    public static final double BITE_DY = 1.0;
    /** 当たり判定を行う tick と噛みつき全体の長さ。 */
    public static final int BITE_HIT_T = 8;
    /**
     * Also the length of a slot reservation: takeSlot sets the slot's end to now + 17. A bite
     * cancelled during the windup therefore keeps holding its slot until that end tick.
     */
    public static final int BITE_TOTAL_T = 17;
    /**
     * Counted from the start of a bite, so the next bite can start 40 ticks after the previous one
     * began, which is 23 ticks after a full bite ends.
     */
    public static final int BITE_COOLDOWN = 40;
    /** 1 体の相手に同時に噛みつける数。 */
    public static final int BITE_MAX_PER_TARGET = 4;
    /** 口先 = 足元から前方 MOUTH_FWD、上方 MOUTH_UP (いずれもスケール倍)。 */
    public static final double MOUTH_FWD = 0.95;
    public static final double MOUTH_UP = 0.04;
    /**
     * Grows the target's bounding box on every side before the mouth-point test in mouthReaches.
     */
    public static final double MOUTH_REACH = 0.3;
    public static final float BITE_DAMAGE = 1.0f;
    /**
     * Passed as a percentage to SporeExposureTracker.addExposure, and only when the bite is not
     * blocked.
     */
    public static final double BITE_DOSE = 150.0;
    /** 予備動作中に相手がこの距離より離れたら中断する。 */
    static final double BITE_GIVE_UP = 2.5;
    /** 噛みつき開始に許容する向きのずれ (度)。 */
    public static final float BITE_AIM_DEG = 30.0f;
    /** これより近いと噛みつきを始めない。 */
    public static final double BITE_MIN = 0.45;
    public static final double BITE_CHASE = 1.2;
    /** 照準合わせ中 (その場で向きを変える)。 */
    private boolean aimingBite;

    @Override
    protected float turnPerTick() {
        // faceTowards clamps each turn step to this value, so a 90° offset takes three ticks to
        // close.
        return TURN_PER_TICK;
    }

    @Override
    protected double strollSpeed() {
        return STROLL_SPEED;
    }

    @Override
    protected double bodyHalfLength() {
        return 0.55;
    }

    public GregariaEntity(EntityType<? extends GregariaEntity> type, Level level) {
        super(type, level);
        // 設定の経験値報酬。
        this.xpReward = MobStats.xpReward(ID, 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster.m_33035_() builder and lets MobStats apply the values stored
        // under ID. The builder is returned without being built.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected boolean usesPack() {
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The mode string comes from the text of m_7770_(), and devHooks matches on substrings of
        // it.
        if (DEV_HOOKS && !this.m_9236_().m_5776_() && this.m_8077_()) {
            devHooks(this.m_7770_().getString());
        }
    }

    /* ---- 噛みつき ---- */
    private static final RawAnimation BITE = RawAnimation.begin()
            .thenPlay("bite_windup").thenPlay("bite").thenPlay("bite_recover");
    /**
     * -1 means no bite is running; otherwise this counts the ticks since the bite started, up to
     * BITE_TOTAL_T.
     */
    private int biteTick = -1;
    @Nullable
    private LivingEntity biteTarget;
    /**
     * World time before which no new bite may start. It starts at 0, so the first bite is not
     * delayed.
     */
    private long biteReadyAt;

    /* 計測カウンタ。 */
    public static volatile long biteStarts, biteHits, biteMisses, biteCancels;

    /** 相手ごとの噛みつき枠 (各枠の終了 tick)。 */
    private static final Map<LivingEntity, long[]> BITE_SLOTS = new WeakHashMap<>();

    /**
     * 指定時刻に相手へ噛みつき中の数。
     */
    public static int bitersOn(final LivingEntity target, final long now) {
        // Counts the slots whose end tick is still later than now. A target that has never been
        // bitten gives 0. Example: slots {100, 117, 0, 0} at now = 110 give 1.
        final long[] slots = BITE_SLOTS.get(target);
        if (slots == null) return 0;
        int n = 0;
        for (final long end : slots) if (end > now) n++;
        return n;
    }

    private static boolean takeSlot(final LivingEntity target, final long now) {
        // The array is created on first use with BITE_MAX_PER_TARGET entries, all set to 0 and so
        // all free. A slot counts as free once its end is ≤ now, the same boundary bitersOn uses.
        // The WeakHashMap lets an entry go away once nothing else refers to its target.
        final long[] slots = BITE_SLOTS.computeIfAbsent(target, l -> new long[BITE_MAX_PER_TARGET]);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] <= now) {
                slots[i] = now + BITE_TOTAL_T;
                return true;
            }
        }
        // Every slot ends after now, so this bite start is refused.
        return false;
    }

    /* 散布 (歩いた距離を貯め、定周期またはチャンク移動時にまとめて散布)。 */
    /** 1 ブロック歩くごとの散布量 (%)。 */
    public static final double DEPOSIT_PER_BLOCK_PERCENT = 0.2;
    public static final int DEPOSIT_EVERY = 40;
    private double depositBlocks;
    /**
     * NaN means there is no previous sample, so the first tick counts as zero distance.
     */
    private double lastDepX = Double.NaN, lastDepZ = Double.NaN;

    /**
     * Long.MIN_VALUE marks that no chunk has been recorded yet, which forces a sample on the first
     * tick.
     */
    private long depositChunk = Long.MIN_VALUE;

    /** 散布量の累計 (%)。 */
    private double depositedPercent;
    public static volatile long depositCalls;
    public static volatile double depositPercentTotal;

    /**
     * Running total of deposit percentages for this entity only. The static fields below sum the
     * same values across all instances.
     */
    public double depositedPercent() {
        return depositedPercent;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Bites and deposits run only on a ServerLevel, with the bite handled before the deposit
        // on each call.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        tickBite(sl);
        tickDeposit(sl);
    }

    /** 相手の方へ体ごと向ける (1 tick あたり turnPerTick まで)。 */
    private void faceTowards(final LivingEntity t) {
        final float want = (float)(Mth.m_14136_(t.m_20189_() - this.m_20189_(), t.m_20185_() - this.m_20185_()) * (float) (180 / Math.PI)) - 90f;
        final float dy = Mth.m_14177_(want - this.m_146908_());
        this.m_146922_(this.m_146908_() + Mth.m_14036_(dy, -this.turnPerTick(), this.turnPerTick()));
        // Copies the new yaw into f_20883_ and f_20885_ as well, so all three stay equal after
        // each step.
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
    }

    private void tickBite(final ServerLevel sl) {
        // The same clock is used for slot end ticks and for biteReadyAt.
        final long now = sl.m_46467_();
        if (this.biteTick < 0) {
            // Cleared on every tick with no active bite, so lungePoint does not keep holding
            // position after the target leaves range.
            this.aimingBite = false;
            final LivingEntity t = this.m_5448_();
            // Nothing happens without a target, during the cooldown, or when m_6084_() is false.
            if (t == null || now < this.biteReadyAt || !t.m_6084_()) return;
            final double dx = t.m_20185_() - this.m_20185_(), dz = t.m_20189_() - this.m_20189_();
            final double d2 = dx * dx + dz * dz;
            // The target must lie horizontally within 0.45 to 1.5. Because the check rejects only
            // d2 > 2.25, a target at dx = 1.2, dz = 0.9 (d2 = 2.25) is still allowed.
            if (d2 > BITE_START * BITE_START || d2 < BITE_MIN * BITE_MIN
                    || Math.abs(t.m_20186_() - this.m_20186_()) > BITE_DY) return;
            // 向きがずれていれば噛みつきを始めず、その場で向きを変える。
            this.aimingBite = Math.abs(Mth.m_14177_((float)(Mth.m_14136_(dz, dx) * (float) (180 / Math.PI)) - 90f - this.m_146908_())) > BITE_AIM_DEG;
            // While aiming, no slot is taken and the cooldown does not start, so this turning can
            // repeat every tick.
            if (this.aimingBite) {
                this.faceTowards(t);
                return;
            }
            // 同時噛みつきの上限を超える開始は見送る。
            if (!takeSlot(t, now)) return;
            // A slot is reserved before any state changes, so a refusal leaves the entity idle.
            this.biteTick = 0;
            this.biteTarget = t;
            this.biteReadyAt = now + BITE_COOLDOWN;
            biteStarts++;
            // The controller and animation names must match the "bite" entries registered in
            // registerControllers.
            this.triggerAnim("bite", "bite");
            return;
        }
        // The counter is incremented before the checks, so the hit tick BITE_HIT_T falls 8 ticks
        // after the start tick.
        this.biteTick++;
        // 予備動作中は相手の方を向き続ける。
        final LivingEntity facing = this.biteTarget;
        // Turning stops at the hit tick, so the mouth test uses the facing reached during the
        // windup.
        if (facing != null && this.biteTick < BITE_HIT_T) {
            this.faceTowards(facing);
        }
        final LivingEntity t = this.biteTarget;
        // Cancellation is possible only before tick 8: no target, m_6084_() false, or m_20280_
        // above 2.5 squared (6.25). From tick 8 on, the sequence always runs to its end.
        if (this.biteTick < BITE_HIT_T && (t == null || !t.m_6084_() || t.m_20280_(this) > BITE_GIVE_UP * BITE_GIVE_UP)) {
            // 予備動作中に相手を見失ったら中断する。
            this.stopTriggeredAnimation("bite", "bite");
            this.biteTick = -1;
            this.biteTarget = null;
            biteCancels++;
            return;
        }
        // The hit is decided exactly once. At this tick the target's liveness is not checked
        // again; only mouthReaches decides.
        if (this.biteTick == BITE_HIT_T && this.biteTarget != null) {
            if (this.mouthReaches(this.biteTarget)) {
                this.bite(sl, this.biteTarget);
                biteHits++;
            } else {
                biteMisses++;
                // Only under DEV_HOOKS: logs the horizontal distance, the yaw error, the height
                // difference and the target's m_20205_() for the miss.
                if (DEV_HOOKS) OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                        "GREG_MISS 距離 %.2f 向きの差 %.0f 上下 %.2f 相手の幅 %.2f",
                        Math.sqrt(this.m_20275_(this.biteTarget.m_20185_(), this.m_20186_(), this.biteTarget.m_20189_())),
                        Mth.m_14177_((float)(Mth.m_14136_(this.biteTarget.m_20189_() - this.m_20189_(),
                                this.biteTarget.m_20185_() - this.m_20185_()) * (float) (180 / Math.PI)) - 90f - this.m_146908_()),
                        this.biteTarget.m_20186_() - this.m_20186_(), this.biteTarget.m_20205_()));
            }
        }
        // Returns to idle; the next start is still gated by biteReadyAt.
        if (this.biteTick >= BITE_TOTAL_T) {
            this.biteTick = -1;
            this.biteTarget = null;
        }
    }

    /**
     * 照準合わせ中と予備動作中の移動目標。照準合わせ中、または相手が十分近ければその場に留まる。
     */
    @Override
    @Nullable
    protected Vec3 lungePoint(final LivingEntity t) {
        // While aiming, this returns the current position so the entity turns in place.
        if (this.aimingBite) return this.m_20182_();
        // Outside ticks 0 to 8, null is returned and the choice is left to the caller.
        if (this.biteTick < 0 || this.biteTick > BITE_HIT_T) return null;
        final double dx = t.m_20185_() - this.m_20185_(), dz = t.m_20189_() - this.m_20189_();
        // Within 1.2 horizontally it holds position, otherwise it heads to the target's position.
        // For example, a target 1.4 away pulls it forward, while one 1.0 away does not.
        return dx * dx + dz * dz <= 1.2 * 1.2 ? this.m_20182_() : t.m_20182_();
    }

    /**
     * 口先が相手の当たり判定 (MOUTH_REACH だけ拡大) に入っているか。
     */
    public boolean mouthReaches(final LivingEntity t) {
        // The mouth point lies MOUTH_FWD × scale along the facing direction and MOUTH_UP × scale
        // above the feet. At yaw 0 and scale 1 it is 0.95 toward +z and 0.04 up, and it must fall
        // inside the target box grown by 0.3.
        final float yaw = this.m_146908_() * (float)(Math.PI / 180);
        final double s = this.m_6134_();
        final double mx = this.m_20185_() - Mth.m_14031_(yaw) * MOUTH_FWD * s;
        final double mz = this.m_20189_() + Mth.m_14089_(yaw) * MOUTH_FWD * s;
        final double my = this.m_20186_() + MOUTH_UP * s;
        return t.m_20191_().m_82400_(MOUTH_REACH).m_82393_(mx, my, mz);
    }

    private void bite(final ServerLevel sl, final LivingEntity t) {
        final DamageSource src = this.m_269291_().m_269333_(this);
        // Damage is applied in both branches; only the spore dose depends on the m_21275_ result.
        if (t.m_21275_(src)) {
            // 防がれた場合はダメージのみで胞子は付与しない。
            t.m_6469_(src, BITE_DAMAGE);
            return;
        }
        t.m_6469_(src, BITE_DAMAGE);
        addBiteDose(t, BITE_DOSE);
    }

    /**
     * 噛みつきによる胞子曝露を加える。
     */
    static void addBiteDose(final LivingEntity t, final double percent) {
        // Passes false as the third argument to SporeExposureTracker.addExposure, as it stands.
        SporeExposureTracker.addExposure(t, percent, false);
    }

    private void tickDeposit(final ServerLevel sl) {
        // The previous position is stored on every tick, even in the air, so distance covered
        // while not grounded is simply skipped rather than added later.
        final double dx = Double.isNaN(this.lastDepX) ? 0 : this.m_20185_() - this.lastDepX;
        final double dz = Double.isNaN(this.lastDepZ) ? 0 : this.m_20189_() - this.lastDepZ;
        this.lastDepX = this.m_20185_();
        this.lastDepZ = this.m_20189_();
        // 接地中のみ数え、1 tick で 1 ブロック以上の移動は数えない。
        if (this.m_20096_() && dx * dx + dz * dz < 1.0) this.depositBlocks += Math.sqrt(dx * dx + dz * dz);
        // 定周期かチャンクが変わったときだけ散布する。
        final long chunk = this.m_146902_().m_45588_();
        // Adding m_19879_() to f_19797_ spreads the 40-tick sampling across instances with
        // different values.
        final boolean samplePath = (this.f_19797_ + this.m_19879_()) % DEPOSIT_EVERY == 0 || chunk != this.depositChunk;
        if (!samplePath) return;

        final long prevChunk = this.depositChunk;
        this.depositChunk = chunk;
        // The first sample only records the chunk and discards the distance. Below 0.5 blocks the
        // distance is kept and carried over to the next sample.
        if (this.depositBlocks < 0.5 || prevChunk == Long.MIN_VALUE) {
            if (prevChunk == Long.MIN_VALUE) this.depositBlocks = 0;
            return;
        }
        // For example, 5 blocks × 0.2 gives 1.0 percent. The amount deposited is p × germThreshold
        // / 100, placed at the current block position, not spread along the path.
        final double p = this.depositBlocks * DEPOSIT_PER_BLOCK_PERCENT;
        this.depositBlocks = 0;
        SporeFieldServer.depositPoint(sl, this.m_20183_(),
                p * DesignData.sporeField().field().germThreshold / 100.0);
        depositCalls++;
        depositPercentTotal += p;
        this.depositedPercent += p;
    }

    /** 開発用: 名前に応じた挙動とログ。 */
    private void devHooks(final String mode) {
        // Picks a LandRandomPos point (20, 4) and moves to it only when m_82557_ against the
        // current position is above 100.
        if (mode.startsWith("nostroll_run") && this.m_21573_().m_26571_()) {
            final Vec3 d = LandRandomPos.m_148488_(this, 20, 4);
            if (d != null && d.m_82557_(this.m_20182_()) > 100) this.m_21573_().m_26519_(d.f_82479_, d.f_82480_, d.f_82481_, 1.0);
        }
        // Every 100 ticks, logs the shared counters. The average search time in microseconds falls
        // back to 0 when there have been no searches.
        if (mode.contains("bitelog") && this.f_19797_ % 100 == 0) {
            OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "GREG_BITE 始め %d 当たり %d 外れ %d やめた %d 降り積もり %d 回 %.1f%% 群れの相手探し %d 回 平均 %.1f us",
                    biteStarts, biteHits, biteMisses, biteCancels, depositCalls,
                    depositPercentTotal, CrawlerPack.searchCalls,
                    (CrawlerPack.searchCalls == 0 ? 0.0 : CrawlerPack.searchNanos / 1000.0 / CrawlerPack.searchCalls)));
        }
        if (!mode.contains("trace") || this.f_19797_ % 10 != 0) return;
        // horizontal is the displacement since f_19854_/f_19856_, logged every 10 ticks.
        final double pdx = this.m_20185_() - this.f_19854_;
        final double pdz = this.m_20189_() - this.f_19856_;
        final double horizontal = Math.sqrt(pdx * pdx + pdz * pdz);
        OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                "GREG_GAIT %s pos %.1f %.1f %.1f 速さ %.3f 経路 %s",
                mode, this.m_20185_(), this.m_20186_(), this.m_20189_(), horizontal,
                this.m_21573_().m_26571_() ? "なし" : "あり"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller blends with a transition of 3 and uses mainState. The bite
        // controller's predicate always returns STOP, so it plays only the triggered BITE
        // sequence.
        controllers.add(new GaitAnimationController<>(this, "main", 3, this::mainState));
        controllers.add(new AnimationController<>(this, "bite", 1,
                s -> PlayState.STOP).triggerableAnim("bite", BITE));
    }

    private PlayState mainState(AnimationState<GregariaEntity> state) {
        final GaitAnimationController<GregariaEntity> c = (GaitAnimationController<GregariaEntity>) state.getController();
        final double speed = this.clientMoveSpeed(state.getPartialTick());
        // The gait is chosen from the client speed, the scale and !m_21224_(), with grip never
        // busy. Gait logging is skipped while idle.
        final RawAnimation anim = this.gait.pick(c, speed, this.m_6134_(), !this.m_21224_(), /* gripBusy */ false);
        if (anim != WalkRunGait.IDLE) this.devGait(c, speed);
        return state.setAndContinue(anim);
    }

    /* 歩行/走りアニメーションの選択。 */
    private final WalkRunGait gait = new WalkRunGait(WALK_MIN_SPEED, RUN_ON, RUN_OFF, WALK_REF, RUN_REF,
            WALK_SPEED_MIN, WALK_SPEED_MAX, RUN_SPEED_MIN, RUN_SPEED_MAX);

    private void devGait(final GaitAnimationController<GregariaEntity> c, final double speed) {
        // Logs only with DEV_HOOKS on and when the m_7770_() text contains "gait".
        if (!DEV_HOOKS || !this.m_8077_() || !this.m_7770_().getString().contains("gait")) return;
        OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                "GREG_ANIM t %d %s 位置 %.3f 速さ %.3f", this.f_19797_, c.currentName(), c.fraction(), speed));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
