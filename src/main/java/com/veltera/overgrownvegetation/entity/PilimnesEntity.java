/*
 * Defines a four-legged boss mob on top of LizardRunner: it hands leg geometry, step tuning and
 * turn limits to the shared gait code, adds PilimnesHuntGoal and target-seeking goals, and turns
 * each skill into projectile spawns, bite hits, glow values and GeckoLib animation. The server
 * picks a skill through setAct, which packs it with a sequence number into the synced DATA_ACT
 * integer. On the client, m_8119_ compares the whole value each tick to spot a new skill and
 * records its start tick. spineGlow, mouthGlow and mainState then read that client-side state, and
 * in mainState a running skill outranks look-around, walk/run and idle.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.lizard.LizardRunner;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 皮里姆涅斯：四足蜥蜴型 BOSS，走法由 {@link LizardRunner} 共用，
 * 招式（flick／fan／bite／rain）由 {@link PilimnesHuntGoal} 驅動，動畫走 GeckoLib。
 */
public class PilimnesEntity extends LizardRunner implements GeoEntity, ParasitizedMob {

    public static final String ID = "pilimnes";

    /** 渲染縮放。 */
    public static final float RENDER_SCALE = 2.0F;

    /** 1 px × 2 的渲染單位。 */
    static final double PX = 2.0 / 16.0;

    /** 每 tick 最大偏航。 */
    static final float TURN_PER_TICK = 14.0F;

    /** 移動方向與身向允許的最大偏角。 */
    static final float MOVE_OFF = 60.0F;

    /** 散步速度。 */
    static final double STROLL_SPEED = 0.85;

    /**
     * Returned by longBodyWeights for the shared node evaluator.
     */
    public static final OvergrownNodeEvaluator.LongBody LONG_BODY = new OvergrownNodeEvaluator.LongBody(1.8F, 0.8F, 0.35F, 1.3F);

    /**
     * Added as the PortAttributes.JUMP_STRENGTH base value in createAttributes.
     */
    public static final double JUMP_STRENGTH = 0.62;

    /** 腳的原位：0 左前／1 右前／2 左後／3 右後。 */
    static final double[] LEG_HOME_LEFT = {1.5, -1.5, 1.625, -1.625};

    /**
     * Same leg order as LEG_HOME_LEFT: the front pair sits 1.5 ahead and the rear pair 1.1125
     * behind, read through legHomeFwd.
     */
    static final double[] LEG_HOME_FWD = {1.5, 1.5, -1.1125, -1.1125};

    /**
     * Read through bendFront, with BEND_BACK read through bendBack, by the shared leg code.
     */
    static final double[] BEND_FRONT = {1.25, 2.125, 2.5, 2.875};

    static final double[] BEND_BACK = {1.5, 2.375, 3.1875, 3.9375};

    // 步距：0.3 + 位移 × 3，夾在 [STEP_MIN, STEP_MAX]。
    static final double STEP_MIN = 0.3;

    /**
     * Worked values: move 0 gives step 0.3, move 0.1 gives 0.6, and move 0.2 gives 0.9, which is
     * clamped to 0.75.
     */
    static final double STEP_PER = 3.0;

    static final double STEP_MAX = 0.75;

    /** 擺腿 tick 數佔一步時長的比例。 */
    static final double SWING_SHARE = 0.6;

    /**
     * Lower clamp for swing ticks; the upper clamp is SWING_MAX, or 3 while turning.
     */
    static final int SWING_MIN = 3;

    static final int SWING_MAX = 7;

    /**
     * Upper clamp for lead when not turning; slow movement hits it, e.g. move 0.05 gives 0.45 /
     * 0.05 = 9, cut to 6.
     */
    static final double LEAD_MAX = 6.0;

    /** 轉向中的 lead 上限。 */
    static final double LEAD_TURNING = 2.0;

    /** walk／run 動畫原速對應的每 tick 位移。 */
    public static final double WALK_REF = 0.1;

    /**
     * Run speed is spd / (RUN_REF × m_6134_), so spd 0.388 with m_6134_ at 1 plays the run loop at
     * 2×.
     */
    public static final double RUN_REF = 0.194;

    /** 停步時以動畫看四方。 */
    public static final boolean LOOK_BY_ANIMATION = true;

    /** 動畫播放速度範圍（夾緊）。 */
    static final double LOOP_SPEED_MIN = 0.3;

    /**
     * Both run and walk speeds are clamped here, so spd 0.02 on a walk (0.2×) still plays at 0.3×.
     */
    static final double LOOP_SPEED_MAX = 3.0;

    /** 低於此速度一律待機。 */
    static final double WALK_MIN_SPEED = 0.01;

    /**
     * A turn rate at or above this counts as turning for animation only, so the mob can walk in
     * place; tunePlanter uses its own threshold of 3.
     */
    static final float TURN_ANIM_MIN = 1.5F;

    /**
     * Idle, walk and run loop, while the look animations below play once.
     */
    private static final software.bernie.geckolib.core.animation.RawAnimation IDLE =
            software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("idle");
    private static final software.bernie.geckolib.core.animation.RawAnimation WALK =
            software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("walk");
    private static final software.bernie.geckolib.core.animation.RawAnimation RUN =
            software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("run");

    /**
     * Played when paused, with LOOK_R as the mirrored choice made by parity in mainState.
     */
    private static final software.bernie.geckolib.core.animation.RawAnimation LOOK =
            software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay("look_around");

    private static final software.bernie.geckolib.core.animation.RawAnimation LOOK_R =
            software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlay("look_around_r");

    /**
     * One cache per entity, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** 技 ID：0＝無招，其餘每招分起手／出招／收招三段。 */
    public static final int ACT_NONE = 0;
    /**
     * IDs come in threes per skill: windup 3k+1, strike 3k+2, recover 3k+3 (flick k=0 through rain
     * k=3). All must stay below 256 because only the low byte of DATA_ACT holds the skill.
     */
    public static final int ACT_FLICK_WINDUP = 1;
    public static final int ACT_FLICK = 2;
    public static final int ACT_FLICK_RECOVER = 3;
    public static final int ACT_FAN_WINDUP = 4;
    public static final int ACT_FAN = 5;
    public static final int ACT_FAN_RECOVER = 6;
    public static final int ACT_BITE_WINDUP = 7;
    public static final int ACT_BITE = 8;
    public static final int ACT_BITE_RECOVER = 9;
    public static final int ACT_RAIN_WINDUP = 10;
    public static final int ACT_RAIN = 11;
    public static final int ACT_RAIN_RECOVER = 12;

    /** 各技對應的動畫名（以技 ID 為索引）。 */
    private static final String[] ACT_ANIM = {
        null,
        "flick_windup",
        "flick",
        "flick_recover",
        "fan_windup",
        "fan",
        "fan_recover",
        "bite_windup",
        "bite",
        "bite_recover",
        "rain_windup",
        "rain",
        "rain_recover",
    };

    /**
     * Indexed by skill ID like ACT_ANIM; slot 0 stays null, and mainState never reads it because
     * it requires clientAct != ACT_NONE.
     */
    private static final software.bernie.geckolib.core.animation.RawAnimation[] ACT_RAW =
            new software.bernie.geckolib.core.animation.RawAnimation[ACT_ANIM.length];

    static {
        // 每招播完停在最後一格。
        for (int i = 1; i < ACT_ANIM.length; i++) {
            ACT_RAW[i] = software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold(ACT_ANIM[i]);
        }
    }

    /** synced：低 8 位為當前技，其上為序號。 */
    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.m_135353_(PilimnesEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Gives DATA_ACT its starting value ACT_NONE with sequence 0 after the parent's entries, so
     * act() reads no skill until setAct runs.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ACT, ACT_NONE);
    }

    /**
     * Null until m_8099_ builds the goals, which is why the test helpers check it.
     */
    private @Nullable PilimnesHuntGoal hunt;

    /**
     * Server-only counter, kept to 16 bits and packed above the skill byte.
     */
    private int actSeq;

    /**
     * Goal priorities in f_21346_: retaliation first, then any player, then non-player entities
     * that PlantFoes.isFoe accepts; the hunt goal runs in f_21345_.
     */
    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.hunt = new PilimnesHuntGoal(this);
        this.f_21345_.m_25352_(3, this.hunt);
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new SeekGoal<>(this, Player.class, p -> true));
        this.f_21346_.m_25352_(3, new SeekGoal<>(
                this, LivingEntity.class, e -> !(e instanceof Player) && PlantFoes.isFoe(this, e)));
    }

    /** 目標搜尋間隔（tick）。 */
    static final int SEEK_INTERVAL = 40;

    /** 主動索敵；DevNames.noStroll 時停用。 */
    static final class SeekGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {
        /**
         * Uses SEEK_INTERVAL as the search interval and passes through the caller's filter.
         */
        SeekGoal(PilimnesEntity m, Class<T> t, java.util.function.Predicate<LivingEntity> pred) {
            super(m, t, SEEK_INTERVAL, true, false, pred);
        }

        @Override
        public boolean m_8036_() {
            if (DevNames.noStroll(this.f_26135_)) return false;
            return super.m_8036_();
        }
    }

    @Override
    public boolean isActing() {
        // True through all three stages of a skill, recovery included; the sequence bits are
        // ignored because act() keeps only the low byte.
        return act() != ACT_NONE;
    }

    /** 死亡、騎乘或在水中時不跑程序腿。 */
    @Override
    protected boolean legsFree() {
        return !this.m_21224_() && !this.m_20159_() && !this.m_20069_();
    }

    /** 伺服端下招：序號遞增，客戶端據此分辨重下的同一招。 */
    void setAct(int next) {
        // Bumping the counter changes the packed value even when the same skill is set twice,
        // which the client needs to restart it. For example, seq 5 and ACT_FLICK give 2 | 5 << 8 =
        // 1282, and the counter wraps from 65535 to 0.
        this.actSeq = (this.actSeq + 1) & 0xFFFF;
        this.f_19804_.m_135381_(DATA_ACT, next | (this.actSeq << 8));
        // Logs only when DEV_HOOKS holds, m_8077_ is true and the m_7770_ text contains "acts".
        if (DEV_HOOKS && this.m_8077_() && this.m_7770_().getString().contains("acts")) {
            OvergrownVegetation.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "PILI_ACT t %d 技 %d 標的 %s", this.f_19797_, next,
                    this.m_5448_() == null ? "-" : this.m_5448_().m_6095_().m_147048_()));
        }
    }

    /** 當前技。 */
    public int act() {
        // Example: 1282 & 0xFF = 2, ACT_FLICK.
        return this.f_19804_.m_135370_(DATA_ACT) & 0xFF;
    }

    /** 身體座標（右、上、前，乘縮放）轉世界座標。 */
    Vec3 bodyPoint(double right, double y, double back) {
        // The back offset runs along the facing direction (-sin, cos) of the m_146908_ angle, and
        // right runs along (-cos, -sin). All offsets are multiplied by m_6134_, floored at 0.05.
        // At angle 0 with m_6134_ at 1, bodyPoint(-0.37, 3.23, 1.16) gives x+0.37, y+3.23, z+1.16.
        float yaw = this.m_146908_() * Mth.DEG_TO_RAD;
        double s = Math.max(this.m_6134_(), 0.05F);
        double sn = -Mth.m_14031_(yaw), cs = Mth.m_14089_(yaw);
        double nx = -Mth.m_14089_(yaw), nz = -Mth.m_14031_(yaw); // 右向
        return new Vec3(
                this.m_20185_() + (sn * back + nx * right) * s,
                this.m_20186_() + y * s,
                this.m_20189_() + (cs * back + nz * right) * s);
    }

    /** 單發直射刺，命中附減速。 */
    void shootFlick(LivingEntity target, double speed, float dmg, int slowDur, int slowLvl) {
        // The spine is aimed from a fixed back point at 0.15 above the target's base height. The
        // direction is normalised and then scaled, so speed alone sets its pace.
        Vec3 origin = this.bodyPoint(-0.37, 3.23, 1.16);
        Vec3 vel = new Vec3(target.m_20185_(), target.m_20186_() + 0.15, target.m_20189_())
                .m_82546_(origin).m_82541_().m_82490_(speed);
        this.m_9236_().m_7967_(new PilimnesSpine(this.m_9236_(), this, 0, origin, vel, dmg)
                .slow(slowDur, slowLvl));
        this.playShot(1.0F);
    }

    /** 三發扇形刺：以中央出尖對準目標，左右各偏 spreadDeg。 */
    void shootFan(LivingEntity target, float spreadDeg, double speed, float dmg) {
        // Each of the three spines leaves from its own back point, but all take their direction
        // from the middle origin o1. The outer two are that aim turned by +spreadDeg and
        // -spreadDeg, and the aim point is at 0.45 of the target's m_20206_ height.
        Vec3 o0 = this.bodyPoint(-0.42, 3.04, 1.01);
        Vec3 o1 = this.bodyPoint(0.51, 3.66, 0.80);
        Vec3 o2 = this.bodyPoint(-0.52, 4.18, 0.40);
        Vec3[] origins = {o0, o1, o2};
        float[] angle = {spreadDeg, 0.0F, -spreadDeg};
        Vec3 toward = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45, target.m_20189_());
        for (int i = 0; i < 3; i++) {
            Vec3 vel = toward.m_82546_(o1).m_82541_()
                    .m_82524_(angle[i] * Mth.DEG_TO_RAD).m_82490_(speed);
            this.m_9236_().m_7967_(new PilimnesSpine(this.m_9236_(), this, 1, origins[i], vel, dmg));
        }
        this.playShot(0.9F);
    }

    /** 高弧落刺：落點在 apex 周圍 spreadR 內隨機。 */
    void shootRain(int slot, Vec3 apex, double spreadR, int travel, float dmg) {
        // Slot parity alternates the launch side by ±0.25, and each slot sits 0.15 higher and 0.37
        // further back; slot 2 gives (0.25, 2.1, -0.94).
        Vec3 origin = this.bodyPoint((slot & 1) == 0 ? 0.25 : -0.25, 1.8 + 0.15 * slot, -0.2 - 0.37 * slot);
        double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
        // The square root spreads landing points evenly over the disc's area instead of bunching
        // them at the centre.
        double r = spreadR * Math.sqrt(this.f_19796_.m_188500_());
        Vec3 target = new Vec3(apex.f_82479_ + Math.cos(angle) * r, apex.f_82480_ + 0.1, apex.f_82481_ + Math.sin(angle) * r);
        // PilimnesSpine.rainVelocity takes the launch point, the landing point and travel.
        Vec3 vel = PilimnesSpine.rainVelocity(origin, target, travel);
        this.m_9236_().m_7967_(new PilimnesSpine(this.m_9236_(), this, 2, origin, vel, dmg));
        // Sound plays once per volley, on slot 0, rather than once per spine.
        if (slot == 0) this.playShot(0.7F);
    }

    /**
     * Played 2 blocks above the feet; pitch marks the skill: 1.0 flick, 0.9 fan, 0.7 rain.
     */
    private void playShot(float pitch) {
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                SoundEvents.f_12520_, SoundSource.HOSTILE, 1.0F, pitch);
    }

    /** 咬擊命中。 */
    void bite(LivingEntity target) {
        // Damage comes from m_7327_; the sound is placed at the target, not at the mob.
        this.m_7327_(target);
        this.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11865_, SoundSource.HOSTILE, 0.8F, 1.3F);
    }

    /** 客戶端所見的當前技。 */
    private int clientAct = ACT_NONE;

    /**
     * Whole packed value last seen. Starting at -1 makes the first client tick register even the
     * initial ACT_NONE.
     */
    private int clientActKey = -1;

    /**
     * Set to the tick count whenever the packed value changes.
     */
    private int clientActStart;

    /**
     * Set only on windup IDs, so strike and recover stages keep timing from the windup and
     * skillTicks spans the whole skill.
     */
    private int clientSkillStart;

    /**
     * Key the animation controller last reset for, kept apart from clientActKey because mainState
     * runs on its own schedule.
     */
    private int animActKey = -1;

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only when m_5776_ is true.
        if (!this.m_9236_().m_5776_()) return;
        int key = this.f_19804_.m_135370_(DATA_ACT);
        // 序號變了即是新下的招，起手時記下起點。
        if (key != this.clientActKey) {
            this.clientActKey = key;
            this.clientAct = key & 0xFF;
            this.clientActStart = this.f_19797_;
            if (this.clientAct == ACT_FLICK_WINDUP || this.clientAct == ACT_FAN_WINDUP
                    || this.clientAct == ACT_BITE_WINDUP || this.clientAct == ACT_RAIN_WINDUP) {
                this.clientSkillStart = this.f_19797_;
            }
        }
    }

    /** 自起手起算的 tick（含 partialTick）。 */
    private float skillTicks(float partialTick) {
        // Counts from 3 ticks after the windup began; 10 ticks in with partialTick 0.5 gives 7.5.
        return (float) this.f_19797_ - this.clientSkillStart + partialTick - 3.0F;
    }

    /** 梯形包絡 ∈[0,1]：a→b 升、b→c 持平、c→d 降。 */
    private static float ramp(float t, float a, float b, float c, float d) {
        // With a ≤ b ≤ c ≤ d neither division can be by zero, because the strict checks rule out
        // equal bounds. For flick (2, 10, 18, 24): t 6 gives 0.5, t 14 gives 1, and t 21 gives
        // 0.5.
        if (t <= a || t >= d) return 0.0F;
        if (t < b) return (t - a) / (b - a);
        if (t <= c) return 1.0F;
        return (d - t) / (d - c);
    }

    /** 背刺發光強度（flick／fan／rain）。 */
    public float spineGlow(float partialTick) {
        // Bite stages fall to the default and give 0, and rain has the longest plateau.
        if (this.clientAct == ACT_NONE) return 0.0F;
        float t = this.skillTicks(partialTick);
        return switch (this.clientAct) {
            case ACT_FLICK_WINDUP, ACT_FLICK, ACT_FLICK_RECOVER -> ramp(t, 2.0F, 10.0F, 18.0F, 24.0F);
            case ACT_FAN_WINDUP, ACT_FAN, ACT_FAN_RECOVER -> ramp(t, 1.0F, 8.0F, 14.0F, 20.0F);
            case ACT_RAIN_WINDUP, ACT_RAIN, ACT_RAIN_RECOVER -> ramp(t, 3.0F, 14.0F, 34.0F, 42.0F);
            default -> 0.0F;
        };
    }

    /** 口部發光強度（bite）。 */
    public float mouthGlow(float partialTick) {
        // Outside the three bite stages this is 0; inside them, t 3 gives 0.5.
        if (this.clientAct != ACT_BITE && this.clientAct != ACT_BITE_WINDUP && this.clientAct != ACT_BITE_RECOVER) {
            return 0.0F;
        }
        return ramp(this.skillTicks(partialTick), 0.0F, 6.0F, 11.0F, 16.0F);
    }

    /** 測試用：強制攻防 goal 下指定招。 */
    public void forceActForTests(int act) {
        // Stored on the hunt goal for it to act on; before m_8099_ runs the call does nothing.
        if (this.hunt != null) {
            this.hunt.forceAct = act;
        }
    }

    /** 測試用：各招出招次數（flick／fan／bite／rain）。 */
    public int[] actCountsForTests() {
        // Returns four zeros when the goals are not yet built.
        return this.hunt == null
                ? new int[4]
                : new int[] {this.hunt.flicks, this.hunt.fans, this.hunt.bites, this.hunt.rains};
    }

    public PilimnesEntity(EntityType<? extends PilimnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = com.veltera.overgrownvegetation.data.MobStats.xpReward(ID, 30);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Monster's attributes, applies MobStats values for ID, then adds jump
        // strength.
        return com.veltera.overgrownvegetation.data.MobStats.apply(Monster.m_33035_(), ID)
                .m_22268_(PortAttributes.JUMP_STRENGTH.get(), JUMP_STRENGTH);
    }

    /**
     * These overrides hand the constants above to LizardRunner; the four leg arrays share the 0–3
     * leg order.
     */
    @Override
    protected double[] legHomeLeft() {
        return LEG_HOME_LEFT;
    }

    @Override
    protected double[] legHomeFwd() {
        return LEG_HOME_FWD;
    }

    @Override
    protected double[] bendFront() {
        return BEND_FRONT;
    }

    @Override
    protected double[] bendBack() {
        return BEND_BACK;
    }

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
        // Grows with m_6134_, e.g. 10 when it is 2.
        return 5.0 * this.m_6134_();
    }

    /** 抬腳 0.3；向上／向下探地 1.1／1.8。 */
    @Override
    protected void configurePlanter(FootPlanter p) {
        p.lift = 0.3;
        p.probeUp = 1.1;
        p.probeDown = 1.8;
    }

    /** 依每 tick 位移（除以縮放）與是否轉向調整步距、擺腿 tick 數與 lead。 */
    @Override
    protected void tunePlanter(FootPlanter p) {
        // Horizontal distance between the current x/z and f_19854_/f_19856_, divided by m_6134_
        // floored at 0.05, so the tuning does not depend on size.
        double move = Math.sqrt((this.m_20185_() - this.f_19854_) * (this.m_20185_() - this.f_19854_)
                        + (this.m_20189_() - this.f_19856_) * (this.m_20189_() - this.f_19856_))
                / Math.max(this.m_6134_(), 0.05F);
        // Turning cuts the swing cap to 3 ticks and the lead cap to LEAD_TURNING, so feet re-plant
        // faster during turns.
        boolean turning = Math.abs(this.getTurnRate()) > 3.0F;
        double step = Mth.m_14008_(0.3 + move * 3.0, STEP_MIN, STEP_MAX);
        // 走完兩個步距所需的 tick 數；幾乎不動時取 40。
        double stepTicks = move > 0.01 ? step * 2.0 / move : 40.0;
        p.stepAt = step;
        // At move 0.1: step 0.6, stepTicks 12, swing round(7.2) = 7, lead 6; when turning these
        // become 3 and 2. At rest: step 0.3, stepTicks 40, swing 24 clamped to 7, lead 30 clamped
        // to 6.
        p.swingTicks = Mth.m_14045_(
                (int) Math.round(stepTicks * SWING_SHARE),
                SWING_MIN,
                turning ? 3 : SWING_MAX);
        p.lead = Mth.m_14008_(
                step / Math.max(move, 0.01),
                0.0,
                turning ? LEAD_TURNING : LEAD_MAX);
    }

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        // One controller, "main", with a default 4-tick transition, driven by mainState.
        controllers.add(new PhaseKeepingAnimationController<>(this, "main", 4, this::mainState));
    }

    private software.bernie.geckolib.core.object.PlayState mainState(
            software.bernie.geckolib.core.animation.AnimationState<PilimnesEntity> state) {
        var controller = state.getController();
        controller.setAnimationSpeed(1.0);
        // The upper bound keeps values above 12 from indexing past ACT_RAW, and dead mobs skip
        // skill animations.
        if (!this.m_21224_() && this.clientAct != ACT_NONE && this.clientAct < ACT_RAW.length) {
            // 起手段才有過渡；每次下招都從頭播。
            controller.transitionLength((this.clientAct == ACT_FLICK_WINDUP
                    || this.clientAct == ACT_FAN_WINDUP
                    || this.clientAct == ACT_BITE_WINDUP
                    || this.clientAct == ACT_RAIN_WINDUP) ? 3 : 0);
            // Resetting on each new key restarts the animation even when the same skill is set
            // again.
            if (this.clientActKey != this.animActKey) {
                this.animActKey = this.clientActKey;
                controller.forceAnimationReset();
            }
            return state.setAndContinue(ACT_RAW[this.clientAct]);
        }
        // Non-skill animations blend over 4 ticks.
        controller.transitionLength(4);
        // Example: entity ID 7 with pauseCount 2 sums to 9, which is odd, so LOOK_R plays.
        if (!this.m_21224_() && this.isPaused() && this.lookByAnimation()) {
            // 依實體 ID 與停步次數的奇偶選看向哪邊。
            return state.setAndContinue((this.m_19879_() + this.pauseCount()) % 2 == 0 ? LOOK : LOOK_R);
        }
        double spd = this.clientForwardSpeed();
        boolean turning = Math.abs(this.getTurnRate()) >= TURN_ANIM_MIN;
        // Walk and run loops play only while procedural legs are off; otherwise the mob shows idle
        // and the legs move by code.
        if (!this.m_21224_() && !this.proceduralLegs() && (spd >= WALK_MIN_SPEED || turning)) {
            if (this.isDashRun() && spd >= WALK_MIN_SPEED) {
                controller.setAnimationSpeed(Mth.m_14008_(spd / (RUN_REF * this.m_6134_()), LOOP_SPEED_MIN, LOOP_SPEED_MAX));
                return state.setAndContinue(RUN);
            } else {
                // Turning in place counts as at least 0.05, which gives 0.5× with m_6134_ at 1.
                controller.setAnimationSpeed(Mth.m_14008_(Math.max(spd, turning ? 0.05 : 0.0) / (WALK_REF * this.m_6134_()), LOOP_SPEED_MIN, LOOP_SPEED_MAX));
                return state.setAndContinue(WALK);
            }
        }
        // Also reached when the mob is dead.
        return state.setAndContinue(IDLE);
    }

    /** 開發用命名可切換：含 codelook 時改用程式看向，含 animlook 時用動畫。 */
    @Override
    public boolean lookByAnimation() {
        // "codelook" is checked first, so a name containing both words turns animation look off.
        if (DEV_HOOKS && this.m_8077_()) {
            String name = this.m_7770_().getString();
            if (name.contains("codelook")) return false;
            if (name.contains("animlook")) return true;
        }
        return LOOK_BY_ANIMATION;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
