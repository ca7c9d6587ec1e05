/*
 * Runs a gravity-free cave hunter that drifts through open cave space and lunges at targets. On
 * some lunges it picks up small prey as a passenger and bites it. On the server, aiStep counts
 * down the attack cooldown, refreshes cave and sight state every 10 ticks and the avoidance push
 * every 2 ticks, then steps the action machine: scoop, then hold or release, then back to none.
 * Last it applies the yaw request that won this tick. Goals set wanted positions on SwimControl,
 * which turns them into a desired velocity for steer, while the head part follows the body each
 * tick and passes its damage to hurt. The action, a sequence counter and a blend length are synced
 * so the GeckoLib controller can pick clips on the client, and static Forge handlers stop held
 * prey from dismounting and cancel in-wall damage for riders.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CaveGrowth;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.effect.ParasitizedTargetGoal;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 厄蛭 (Erebomnes) —— 在洞穴中无重力漂游的捕食者。
 *
 * <p>只在洞穴内（头顶看不见天空处）活动与狩猎。下扑命中时可把小体型猎物叼住（猎物骑乘在身上）并循环撕咬，
 * 骑乘中受到足够伤害或到达时限后松开。
 */
public class ErebomnesEntity extends Monster implements GeoEntity, ParasitizedMob, OvergrownSpawnCheck {

    // ---- 动作状态 ------------------------------------------------------------------------

    /** 无动作。 */
    public static final int ACT_NONE = 0;
    /** 下扑。 */
    public static final int ACT_SCOOP = 1;
    /** 骑乘撕咬：猎物骑乘在身上，循环啃咬。 */
    public static final int ACT_HOLD = 2;
    /** 脱离：放下猎物并收招。 */
    public static final int ACT_RELEASE = 3;
    /** 死亡。 */
    public static final int ACT_DEATH = 4;

    /** 状态切换的动画混合长度（tick）。 */
    public static final int TRANSITION_TICKS = 4;

    // ---- 下扑时序 ------------------------------------------------------------------------

    /** 此前持续转向目标并跟向锁定点，此后停住。 */
    public static final int SCOOP_COMMIT_TICK = 16;
    /** 命中判定 tick。 */
    public static final int SCOOP_HIT_TICK = 22;
    /** 下扑总时长：结束时抓住了猎物则转入骑乘撕咬，否则脱离。 */
    public static final int SCOOP_TICKS = 40;

    // ---- 骑乘撕咬 ------------------------------------------------------------------------

    /** 骑乘撕咬循环时长（tick）。 */
    public static final int HOLD_LOOP_TICKS = 40;
    /** 循环内第一口咬击时刻（tick）。 */
    public static final int BITE_TICK_A = 8;
    /** 循环内第二口咬击时刻（tick）。 */
    public static final int BITE_TICK_B = 28;
    /** 骑乘撕咬最长持续时间（tick），到时松开。 */
    public static final int HOLD_MAX_TICKS = 120;

    // ---- 脱离 ----------------------------------------------------------------------------

    /** 过渡结束后放下猎物的时刻（tick）。 */
    public static final int RELEASE_DROP_TICK = 4;
    /** 脱离动画时长（tick），不含过渡。 */
    public static final int RELEASE_TICKS = 24;

    // ---- 死亡 ----------------------------------------------------------------------------

    /** 死亡总时长（tick），之后移除实体。 */
    public static final int DEATH_TICKS = 74;
    /** 灯光熄灭时刻（tick）。 */
    public static final int DEATH_GLOW_OFF_TICKS = 50;

    // ---- 猎物 ----------------------------------------------------------------------------

    /** 撕咬伤害 = 自身攻击力 ×0.5。 */
    public static final float BITE_DAMAGE_RATIO = 0.5F;
    /** 骑乘中累计承伤达到此值即松开。 */
    public static final float BREAK_FREE_DAMAGE = 14.0F;
    /** 骑乘中单次承伤达到此值即松开。 */
    public static final float BIG_HIT_DAMAGE = 8.0F;

    // ---- 行为时长（tick）-----------------------------------------------------------------

    /** 下扑未抓住猎物后的冷却。 */
    static final int COOLDOWN_AFTER_RAKE = 30;
    /** 抓过猎物后的冷却。 */
    static final int COOLDOWN_AFTER_HOLD = 60;
    /** 被打得松口后的冷却。 */
    static final int COOLDOWN_SHAKEN = 100;

    // ---- 几何 ----------------------------------------------------------------------------

    /** 抓取点相对实体位置的前向偏移 ÷ scale。 */
    public static final double GRAB_FORWARD = 1.515;
    /** 抓取点的竖向高度 ÷ scale。 */
    public static final double GRAB_UP = 0.055;
    /** 抓取点落在猎物身高上的比例。 */
    public static final double PREY_CHEST_RATIO = 0.6944444444444444;
    /** 头判定箱前向位移 ÷ scale。 */
    static final double HEAD_FORWARD = 1.65;
    /** 头判定箱底边高度 ÷ scale。 */
    static final double HEAD_BOTTOM = 0.25;
    /** 头判定箱尺寸 ÷ scale。 */
    static final float HEAD_WIDTH = 1.1F;
    /**
     * Height counterpart of HEAD_WIDTH. The constructor sizes the head with the unscaled pair, and
     * positionHead multiplies both by getScale() on every tick after that.
     */
    static final float HEAD_HEIGHT = 0.8F;
    /** 前方障碍探测距离 ÷ scale。 */
    static final double HEAD_REACH = 2.4;
    /** 命中区以抓取点为中心的水平 / 竖直半径 ÷ scale（水平再加猎物半宽）。 */
    static final double SCOOP_ZONE_H = 0.7;
    /**
     * The vertical test compares the grab point with the prey's chest height (feet + height ×
     * PREY_CHEST_RATIO), not its feet. At scale 1 a chest 0.7 above or below the grab point
     * misses.
     */
    static final double SCOOP_ZONE_V = 0.6;
    /** 可抓取猎物的宽高上限 ÷ scale。 */
    static final double CARRY_MAX_WIDTH = 0.8;
    /**
     * At scale 1 prey up to 0.8 wide and 1.25 tall qualifies, so a standard 1.8-tall player only
     * fits once the scale reaches 1.44.
     */
    static final double CARRY_MAX_HEIGHT = 1.25;
    /** 骑乘中猎物的抬升 ÷ scale。 */
    public static final double HOLD_PREY_LIFT = 0.5;

    // ---- 巡航（除速度外均 × scale）------------------------------------------------------

    /** 与地面保持的净空。 */
    static final double FLOOR_KEEP = 1.0;
    /** 狩猎或动作中与地面保持的净空。 */
    static final double FLOOR_KEEP_HUNT = 0.4;
    /** 与天花板保持的净空。 */
    static final double CEILING_KEEP = 0.5;
    /** 与侧壁保持的净空。 */
    static final double WALL_KEEP = 0.6;
    /** 游走距离。 */
    static final double WANDER_MIN = 3.0;
    /**
     * Wander distance is drawn evenly between these two and multiplied by scale, so at scale 1 a
     * candidate lies 3 to 8 blocks away horizontally.
     */
    static final double WANDER_MAX = 8.0;
    /** 游走目标点高出地面的范围。 */
    static final double CRUISE_MIN = 1.0;
    /**
     * pickWanderSpot aims for floor + (1.0 to 2.5) × scale and caps the result by the ceiling
     * limit.
     */
    static final double CRUISE_MAX = 2.5;
    /** 寻找游走点时向下搜索地面的格数。 */
    public static final int WANDER_FLOOR_SCAN = 24;
    /** 发起下扑时与锁定点的距离上限。 */
    static final double ATTACK_POS_TOLERANCE = 0.5;
    /** 发起下扑时与目标的朝向偏差上限（度）。 */
    static final float ATTACK_FACE_TOLERANCE = 25.0F;
    /** 距锁定点小于此值时转向目标。 */
    static final double FACE_TARGET_RANGE = 5.0;
    /** 距锁定点小于此值时视为贴近，不施加避让。 */
    static final double CLOSE_IN_RANGE = 2.0;
    /** 下扑未抓取时对命中目标的上抛与前推。 */
    static final double RAKE_LIFT = 0.5;
    /**
     * Lift is added to the victim's vertical speed unscaled, and the push is 0.2 along this mob's
     * facing, both on top of its current velocity.
     */
    static final double RAKE_PUSH = 0.2;
    /** 速度倍率：巡航 / 追击 / 骑乘 / 下扑前段。 */
    static final double CRUISE = 1.0;
    /**
     * These are MoveControl speed modifiers. maxSpeed turns them into a cap of FLYING_SPEED ×
     * modifier × 0.5, so chasing is 1.6 times cruising.
     */
    static final double CHASE = 1.6;
    /**
     * While carrying prey the cap is half the cruise cap.
     */
    static final double HOLD_SPEED = 0.5;
    /**
     * For the first SCOOP_COMMIT_TICK ticks of a scoop the mob drifts toward the lock point at 0.3
     * of the cruise cap.
     */
    static final double WINDUP_TRACK = 0.3;
    /** 速度趋近系数：加速、刹车；侧移与后退上限。 */
    static final double ACCEL = 0.06;
    /**
     * Each tick steer closes 6% of the gap to the desired velocity, or 20% when the needed change
     * points against the current velocity.
     */
    static final double BRAKE = 0.2;
    /**
     * Both caps are multiplied by scale in steer, limiting sideways speed to 0.02 × scale and
     * backward speed to 0.025 × scale.
     */
    static final double LATERAL_CAP = 0.02;
    static final double BACK_CAP = 0.025;
    /** 避让推力系数。 */
    static final double AVOID_GAIN = 0.12;
    /** 转身角速度（度/tick）。 */
    static final float MAX_TURN = 3.0F;
    /** 丢失视线多久（tick）后放弃目标。 */
    static final int LOST_SIGHT_GIVE_UP = 100;
    /** 目标离开可猎范围多久（tick）后放弃目标。 */
    static final int OUT_OF_CAVE_GIVE_UP = 200;
    /** 因丢失视线放弃后忽略该目标的时长（tick）。 */
    static final int IGNORE_LOST_TICKS = 200;
    /** 游动动画滞回阈值（格/tick）。 */
    static final double SWIM_ANIM_ON = 0.06;
    /**
     * A speed between 0.03 and 0.06 keeps whichever of swim or idle was chosen last, so the clip
     * does not flicker near one threshold.
     */
    static final double SWIM_ANIM_OFF = 0.03;

    // ---- 朝向优先级 ----------------------------------------------------------------------

    static final int FACE_MOVE = 0;
    /**
     * requestYaw keeps the highest priority seen this tick. Action beats hunt, which beats
     * movement, and an equal priority overwrites the earlier request.
     */
    static final int FACE_HUNT = 1;
    static final int FACE_ACTION = 2;

    // ---- 同步数据 ------------------------------------------------------------------------

    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(ErebomnesEntity.class, EntityDataSerializers.INT);
    /**
     * startAction increments this each time, so the client can restart a clip even when the same
     * action is started again.
     */
    private static final EntityDataAccessor<Integer> DATA_SEQ =
            SynchedEntityData.defineId(ErebomnesEntity.class, EntityDataSerializers.INT);
    /**
     * Blend length the client controller uses when entering the current action. A value of 0 lets
     * a release follow a completed scoop with no blend.
     */
    private static final EntityDataAccessor<Integer> DATA_TRANSITION =
            SynchedEntityData.defineId(ErebomnesEntity.class, EntityDataSerializers.INT);

    // ---- 动画 ----------------------------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Idle, swim and bite_hold loop. Scoop, release and death play once and hold their last frame.
     */
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");
    private static final RawAnimation SCOOP = RawAnimation.begin().thenPlayAndHold("scoop");
    private static final RawAnimation HOLD = RawAnimation.begin().thenLoop("bite_hold");
    private static final RawAnimation RELEASE = RawAnimation.begin().thenPlayAndHold("release");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ======== 实例字段 ======================================================================

    private final ErebomnesHead head;
    /**
     * getParts returns this array, and setId gives element j the id base + j + 1, so the order of
     * parts fixes their ids.
     */
    private final PartEntity<?>[] parts;
    /**
     * Ticked every server step with the current target, told about each scoop kind, and asked
     * through roll whether the next scoop tries a grab.
     */
    private final SpecialPacing pacing = SpecialPacing.standard();

    /**
     * Ticks since the current action began. startAction and endAction reset it to 0, and aiStep
     * increments it before the handler runs, so a handler first sees 1.
     */
    private int actionTicks;
    /** 下扑冷却（tick）。 */
    private int attackCooldown = 20;
    /** 本次下扑是否尝试抓取。 */
    private boolean grabMode;
    /** 是否正抓着猎物（猎物骑乘在身上）。 */
    private boolean holding;
    /** 主动放下乘客期间为 true。 */
    private boolean releasing;
    /** 骑乘累计时长。 */
    private int holdTicks;
    /** 骑乘累计承伤。 */
    private float holdDamage;
    /** 读档后等待乘客加载的剩余 tick。 */
    private int loadGrace;
    /** 脱离动画的过渡长度：0 或 4。 */
    private int releaseTransition = TRANSITION_TICKS;
    /** 脱离结束后的下扑冷却。 */
    private int releaseCooldown = COOLDOWN_AFTER_RAKE;
    /** 骑乘中的移动目标点。 */
    @Nullable private Vec3 holdWant;

    /**
     * The velocity the mob is trying to keep. steer eases it toward the desired velocity and
     * writes it as delta movement each tick.
     */
    private Vec3 swimVel = Vec3.ZERO;
    /** 上次 setDeltaMovement 写入的值——下一 tick 与当前速度的差视为外力冲量，灌入 swimVel。 */
    private Vec3 lastSetVel = Vec3.ZERO;
    /** 预算的避让推力（每 2 tick 更新）。贴近锁定点或下扑时不施加。 */
    private Vec3 avoidCache = Vec3.ZERO;
    /**
     * NaN means no request this tick. tickTurn consumes the value and puts NaN back.
     */
    private float wantedYaw = Float.NaN;
    /**
     * -1 lets any first request win; tickTurn resets it after turning.
     */
    private int wantedYawPriority = -1;

    /** 头顶是否看得见天空（每 10 tick 更新）。 */
    private boolean exposed;
    /** 最近一次所在的洞穴位置（露天时游回这里）。 */
    @Nullable private Vec3 lastCavePos;
    /** 目标不在可猎范围内的累计 tick。 */
    private int outOfCaveTicks;
    /** 最近一次看见的目标与时刻。 */
    @Nullable private LivingEntity seenTarget;
    /**
     * Starts far in the past so seenRecently fails until the first real sighting.
     */
    private int seenTargetAt = -100000;
    /** 目标丢失视线已持续的累计 tick。 */
    private int unseenTicks;
    /** 因丢失视线而暂时忽略的目标。 */
    @Nullable private UUID ignoredTarget;
    /**
     * Counter value from which canAttack accepts ignoredTarget again.
     */
    private int ignoredUntil;
    /** 已贴近锁定点：不施加避让。每 tick 由攻击 goal 重算。 */
    private boolean closingIn;

    /** {@link #hurt} 去重：同一游戏刻、同一伤害源只结算一次（头部与本体共用）。 */
    @Nullable private DamageSource lastHitSource;
    /**
     * MIN_VALUE means the first hit can never match the dedupe check.
     */
    private long lastHitTick = Long.MIN_VALUE;

    /** 客户端动画状态。 */
    private int clientSeq;
    /**
     * Flag with hysteresis for the swim or idle choice in mainState. Only the animation path reads
     * it.
     */
    private boolean clientSwimming;

    /**
     * Builds the head part, reserves ids for it, installs the swim and fixed-look controls, and
     * turns gravity off so travel leaves all motion to steer.
     */
    public ErebomnesEntity(EntityType<? extends ErebomnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("erebomnes", 50);
        // The head begins at the unscaled box size; positionHead rescales it each tick.
        this.head = new ErebomnesHead(this, HEAD_WIDTH, HEAD_HEIGHT);
        this.parts = new PartEntity<?>[]{head};
        // getAndAdd takes parts.length + 1 consecutive values from the counter. The body takes the
        // first one after the old value, and the overridden setId gives the head the next.
        this.setId(f_19843_.getAndAdd(parts.length + 1) + 1);
        this.moveControl = new SwimControl(this);
        this.lookControl = new FixedLookControl(this);
        // readAdditionalSaveData forces this off again after loading, and die turns gravity back
        // on so the body falls.
        this.setNoGravity(true);
        this.refreshDimensions();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the generic monster attributes and lets MobStats apply the values stored
        // under the erebomnes key. maxSpeed later reads FLYING_SPEED and bite reads ATTACK_DAMAGE
        // from this set.
        return MobStats.apply(Monster.createMonsterAttributes(), "erebomnes");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are no action, sequence 0 and the full blend length.
        builder.define(DATA_ACTION, ACT_NONE);
        builder.define(DATA_SEQ, 0);
        builder.define(DATA_TRANSITION, TRANSITION_TICKS);
    }

    @Override
    protected void registerGoals() {
        // Both goals take the MOVE flag, so the priority 2 scoop goal blocks the priority 6 wander
        // goal while it runs.
        this.goalSelector.addGoal(2, new ScoopAttackGoal(this));
        this.goalSelector.addGoal(6, new CaveWanderGoal(this));
        // Retaliation targeting comes first; ParasitizedTargetGoal adds its own targeting at
        // priority 2.
        this.targetSelector.addGoal(1, new OvergrownHurtByTargetGoal(this));
        ParasitizedTargetGoal.installTargeting(this, 2);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // This navigation never searches. It returns an empty path that ends at the first
        // requested block, and the goals here steer through SwimControl directly.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level) {
            // 不寻路：直接以第一个目标点构造空路径。
            @Nullable
            @Override
            protected Path createPath(Set<BlockPos> targets, int reach, boolean reachBelow,
                                      int maxDepth, float maxFollowRange) {
                // An empty target set yields no path.
                if (targets.isEmpty()) return null;
                // When several targets are given, the set's iteration order decides which one is
                // used.
                return new Path(List.of(), targets.iterator().next(), false);
            }
        };
        nav.setCanOpenDoors(false);
        nav.setCanFloat(false);
        return nav;
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        // On the client both rotation fields copy yRot, matching what tickTurn does on the server.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // 身体与头始终跟随 yRot。
                Mob self = ErebomnesEntity.this;
                self.f_20883_ = self.getYRot();
                self.f_20885_ = self.getYRot();
            }
        };
    }

    /** 免疫 PHYLLOSENS_GUIDANCE，其余照常。 */
    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        // Instances of PHYLLOSENS_GUIDANCE are refused before the normal checks run.
        return !instance.is(ModMobEffects.PHYLLOSENS_GUIDANCE)
                && super.canBeAffected(instance);
    }

    @Override
    public boolean isMultipartEntity() {
        // Marks the entity as multipart so the head from getParts is handled as part of it.
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns the live array, not a copy.
        return this.parts;
    }

    @Override
    public void setId(int id) {
        // With the single head part the head's id is the body id + 1, which is the block the
        // constructor reserved.
        super.setId(id);
        for (int j = 0; j < this.parts.length; ++j) {
            this.parts[j].setId(id + j + 1);
        }
    }

    public ErebomnesHead getHead() {
        return head;
    }

    /** 头判定箱跟着母体走。 */
    void positionHead() {
        // Scale is read on every call, so size and offset follow scale changes. At scale 1 facing
        // yaw 0 the head box sits 1.65 toward +z and 0.25 above the body's feet.
        float s = getScale();
        head.setSize(HEAD_WIDTH * s, HEAD_HEIGHT * s);
        Vec3 fwd = forward();
        double hx = getX() + fwd.x * HEAD_FORWARD * s;
        double hy = getY() + HEAD_BOTTOM * s;
        double hz = getZ() + fwd.z * HEAD_FORWARD * s;
        // The current position goes into both sets of previous-position fields before the move, so
        // they hold where the head was before this update.
        head.f_19854_ = head.getX();
        head.f_19855_ = head.getY();
        head.f_19856_ = head.getZ();
        head.xOld = head.getX();
        head.yOld = head.getY();
        head.zOld = head.getZ();
        head.setPos(hx, hy, hz);
    }

    /** 头部受到的伤害转交本体。 */
    public boolean hurtFromPart(DamageSource source, float amount) {
        // Head damage is passed through at full amount, so a hit on the head counts the same as
        // one on the body.
        return hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        // Placed after super.tick so the head uses the body position from this tick's movement.
        positionHead();
    }

    // ---- 查询 ----------------------------------------------------------------------------

    public int getAction() {
        return this.entityData.get(DATA_ACTION);
    }

    public boolean isActing() {
        return getAction() != ACT_NONE;
    }

    /** 正抓着猎物且不在放下过程中。 */
    public boolean isHoldingPrey() {
        // releasing is true only inside dropPrey while passengers are ejected, so Events.onMount
        // lets that dismount through.
        return holding && !releasing;
    }

    public int getHoldTicks() {
        return holdTicks;
    }

    public SpecialPacing getSpecialPacing() {
        return pacing;
    }

    // ---- 动作切换 ------------------------------------------------------------------------

    private void startAction(int action, int transition) {
        // Transition is written first, then the action, then the sequence bump that makes
        // mainState reset the clip even when the action value repeats.
        this.entityData.set(DATA_TRANSITION, transition);
        this.entityData.set(DATA_ACTION, action);
        this.entityData.set(DATA_SEQ, this.entityData.get(DATA_SEQ) + 1);
        // aiStep increments actionTicks before calling the handler, so a new action's handler
        // first runs with 1.
        this.actionTicks = 0;
    }

    /**
     * Returns to idle with the full blend, sets the next scoop cooldown and clears grab mode. It
     * leaves holding alone, since dropPrey clears that.
     */
    private void endAction(int cooldown) {
        this.entityData.set(DATA_TRANSITION, TRANSITION_TICKS);
        this.entityData.set(DATA_ACTION, ACT_NONE);
        this.actionTicks = 0;
        this.attackCooldown = cooldown;
        this.grabMode = false;
    }

    // ---- 主循环 --------------------------------------------------------------------------

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs only on the server and stops once dying, so the death action is
        // then timed by tickDeath alone.
        if (this.level().isClientSide() || this.isDeadOrDying()) return;
        // The cooldown keeps counting down during actions. startRelease picks the value that
        // endAction writes when the release ends.
        if (this.attackCooldown > 0) this.attackCooldown--;
        // Pacing is ticked with the current target, which may be null.
        pacing.tick(this.getTarget());

        // 每 10 tick 更新洞穴感知：露天判定、视线、放弃目标。
        final int STAGGER = 10;
        // Adding the entity id spreads the 10-tick work of many mobs over different ticks. With id
        // 7, sensing runs when the counter is 3, 13, 23 and so on.
        int staggerTick = this.f_19797_ + this.getId();
        if (staggerTick % STAGGER == 0) {
            tickCaveSense();
        }

        // 避让推力每 2 tick 重算。
        if (staggerTick % 2 == 0) {
            // With no AI the cached push is zero, so SwimControl adds no avoidance.
            avoidCache = this.isNoAi() ? Vec3.ZERO : computeAvoidance();
        }

        // 有乘客却不处于抓取状态时，放下乘客。
        if (this.isVehicle() && !holding) {
            // A passenger present while holding is false is ejected at once and is not flung
            // forward.
            dropPrey(false);
        }

        // A handler may start a new action, which resets actionTicks to 0 before the next tick's
        // increment.
        if (isActing()) {
            actionTicks++;
            tickAction();
        }

        // Turning runs last so every yaw request made this tick, from goals, movement and actions,
        // is settled in one place.
        tickTurn();
    }

    private void tickAction() {
        switch (getAction()) {
            case ACT_SCOOP -> tickScoop();
            case ACT_HOLD -> tickHold();
            case ACT_RELEASE -> tickRelease();
            default -> {}
        }
    }

    /** 每 10 tick 调用一次。 */
    private void tickCaveSense() {
        // Sky is tested at the top of the bounding box. lastCavePos is refreshed only while that
        // point is covered.
        exposed = exposedToSky(level(), position().add(0, getBbHeight(), 0));
        if (!exposed) lastCavePos = this.position();

        LivingEntity target = getTarget();
        // With no AI or no live target the sighting counter stays at 0.
        if (target != null && target.isAlive() && !this.isNoAi()) {
            if (getSensing().hasLineOfSight(target)) {
                noteSighting(target);
                unseenTicks = 0;
            } else {
                // The counter grows by 10 because this runs every 10 ticks, so giving up takes 10
                // failed checks in a row, about 100 ticks, and any sighting resets it.
                unseenTicks += 10;
                // During an action the target is kept even past the limit, and the check repeats
                // on later sensing ticks.
                if (unseenTicks >= LOST_SIGHT_GIVE_UP && !isActing()) {
                    // 久失视线：放弃目标，并在一段时间内忽略它。
                    setTarget(null);
                    unseenTicks = 0;
                    outOfCaveTicks = 0;
                    ignoredTarget = target.getUUID();
                    ignoredUntil = this.f_19797_ + IGNORE_LOST_TICKS;
                    // Returning here skips the cave counter, which was just reset.
                    return;
                }
            }
        } else {
            unseenTicks = 0;
        }

        // Runs for the target read above whether or not it was seen. mayHunt always passes while
        // the mob itself is exposed.
        if (target != null && target.isAlive() && !mayHunt(target)) {
            // Reaching OUT_OF_CAVE_GIVE_UP takes 20 checks in a row with the target outside, and a
            // single check inside resets it.
            outOfCaveTicks += 10;
            if (outOfCaveTicks >= OUT_OF_CAVE_GIVE_UP && !isActing()) {
                setTarget(null);
                outOfCaveTicks = 0;
            }
        } else {
            outOfCaveTicks = 0;
        }
    }

    /** GameTest 用：直接进入对该目标的忽略期。 */
    public void giveUpUnseenForTests(LivingEntity target) {
        // Starts the same ignore window as the lost-sight branch of tickCaveSense, but leaves the
        // current target set.
        ignoredTarget = target.getUUID();
        ignoredUntil = this.f_19797_ + IGNORE_LOST_TICKS;
    }

    /**
     * 强制下扑测试入口。
     */
    public void forceScoop(LivingEntity target, boolean special) {
        // Skips the position, facing and cooldown tests that ScoopAttackGoal applies. With special
        // set, a grab still needs canCarry to pass at the hit tick.
        setTarget(target);
        attackCooldown = 0;
        startScoop(special);
    }

    // ---- 下扑 ----------------------------------------------------------------------------

    void startScoop(boolean special) {
        // grabMode is read at the hit tick, where strike decides whether to try carrying prey
        // first.
        this.grabMode = special;
        if (special) {
            pacing.onSpecial();
        } else {
            pacing.onNormalAttack();
        }
        startAction(ACT_SCOOP, TRANSITION_TICKS);
        // Cancels any MOVE_TO; from the next tick tickScoop sets a slow track toward the lock
        // point.
        halt();
        playSound(SoundEvents.PHANTOM_SWOOP, 1.4F, 0.55F);
    }

    private void tickScoop() {
        LivingEntity target = getTarget();
        int t = actionTicks;

        // Ticks 1 to 15 track the target. From tick 16 on the mob halts, so the lock point is
        // frozen and a target that moves away can be missed.
        if (t < SCOOP_COMMIT_TICK) {
            // 前段：转向目标并缓慢跟向锁定点。
            if (target != null && target.isAlive()) {
                // Action priority overrides the hunt and move facing for this tick.
                requestYaw(yawTo(target), FACE_ACTION);
                Vec3 spot = attackSpotFor(target);
                moveControl.setWantedPosition(spot.x, spot.y, spot.z, WINDUP_TRACK);
            }
        } else {
            // Halting every tick keeps SwimControl in WAIT, and with no avoidance during a scoop
            // steer brakes swimVel toward zero.
            halt();
        }

        // The hit runs exactly once, at tick 22, even if the target is now null or dead; strike
        // then uses whatever foes are in the zone.
        if (t == SCOOP_HIT_TICK) {
            strike(target);
        }

        if (t >= SCOOP_TICKS) {
            // 抓住了接骑乘撕咬，否则脱离。
            if (holding) {
                // A hold can only begin here because grab set holding at the hit tick. The hold
                // starts with no blend because the scoop clip is held on its last frame.
                holdTicks = 0;
                startAction(ACT_HOLD, 0);
            } else {
                // This release gets no blend, since startRelease sees actionTicks at SCOOP_TICKS.
                startRelease(false);
            }
        }
    }

    /** 命中判定：尝试抓取时先抓第一只可抓的猎物；否则对命中区内至多 3 个目标普攻并击飞。 */
    private void strike(@Nullable LivingEntity preferred) {
        // The list is sorted with the preferred target first, so in grab mode the lock target is
        // tried before any nearer foe.
        List<LivingEntity> foes = foesInScoop(preferred);

        if (grabMode) {
            for (LivingEntity foe : foes) {
                // Grab mode was chosen against the lock target, but any foe in the zone can be
                // taken, so each one's size is checked again here.
                if (canCarry(foe, getScale())
                        && grab(foe)) {
                    playSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.3F, 0.6F);
                    return;
                }
            }
        }

        // Reached on a normal scoop, or when no foe in the zone could be carried.
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.55F);
        Vec3 fwd = forward();
        int struck = 0;
        for (LivingEntity foe : foes) {
            // struck counts attempts, not successful hits, so only the first three foes in sort
            // order are tried.
            if (struck++ >= 3) break;
            // Only foes actually hurt get the push and lift.
            if (doHurtTarget(foe)) {
                foe.setDeltaMovement(foe.getDeltaMovement().add(fwd.x * RAKE_PUSH, RAKE_LIFT, fwd.z * RAKE_PUSH));
                foe.f_19864_ = true;
            }
        }
    }

    /**
     * 让猎物骑乘到身上（位置见 {@link #getPassengerAttachmentPoint}）。
     */
    public boolean grab(LivingEntity prey) {
        // Fails if already holding, if the prey is too big, a boss, or riding or ridden, or if the
        // riding call returns false. On success the hold counters start fresh.
        if (holding || !canCarry(prey, getScale())
                || !prey.startRiding(this, true)) return false;
        holding = true;
        releasing = false;
        holdDamage = 0.0F;
        holdTicks = 0;
        // A null holdWant makes steerWhileHolding compute a target on its first call.
        holdWant = null;
        return true;
    }

    // ---- 骑乘撕咬 ------------------------------------------------------------------------

    private void tickHold() {
        // The hold ends if the first passenger is missing, not living, dead, or a creative or
        // spectator player.
        Entity mount = getFirstPassenger();
        if (!(mount instanceof LivingEntity prey) || !prey.isAlive() || !stillPrey(prey)) {
            // 读档后乘客可能尚未加载，稍等。
            if (mount == null && loadGrace > 0) {
                // Only readAdditionalSaveData sets loadGrace, so in normal play a missing
                // passenger leads to an immediate release.
                loadGrace--;
                return;
            }
            startRelease(false);
            // startRelease runs first, while holding is still true, so the cooldown is the
            // after-hold value. A non-prey passenger is then ejected without a fling.
            if (mount != null) dropPrey(false);
            return;
        }
        // The passenger has loaded, so any remaining grace is dropped.
        loadGrace = 0;
        holdTicks++;

        // 每个循环咬两口。
        int phase = actionTicks % HOLD_LOOP_TICKS;
        // The bite rhythm uses actionTicks, not holdTicks. After a load, actionTicks starts at -4;
        // Java's % on a negative gives a negative phase, so no bite lands before loop tick 8.
        if (phase == BITE_TICK_A || phase == BITE_TICK_B) {
            bite(prey);
            // If the bite killed the prey, stop; next tick tickHold sees it dead and starts a
            // release.
            if (!prey.isAlive()) return;
        }

        // With no break-free hit, a hold started at tick 0 ends at tick 120 after six bites (ticks
        // 8, 28, 48, 68, 88 and 108).
        if (holdTicks >= HOLD_MAX_TICKS) {
            startRelease(false);
            return;
        }

        // With no AI the mob keeps biting but does not steer.
        if (!this.isNoAi()) steerWhileHolding(prey);
    }

    private void bite(LivingEntity prey) {
        // Damage is attack damage × 0.5, so an attack value of 10 bites for 5.
        float dmg = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * BITE_DAMAGE_RATIO;
        // The damage source carries a position 0.2 above the prey's head rather than this mob's
        // position.
        Vec3 pos = new Vec3(prey.getX(), prey.getY() + prey.getBbHeight() + 0.2, prey.getZ());
        DamageSource source = new DamageSource(damageSources().mobAttack(this).typeHolder(), this, this, pos);
        // Clearing invulnerableTime lets each bite land even if the prey was hurt moments before.
        prey.invulnerableTime = 0;
        prey.hurt(source, dmg);
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.2F, 0.7F + this.random.nextFloat() * 0.1F);
        if (this.level() instanceof ServerLevel level) {
            Vec3 mouth = prey.position().add(0, prey.getBbHeight() * 0.8, 0);
            // Three damage-indicator particles at 80% of the prey's height, spawned only on a
            // server level.
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, mouth.x, mouth.y, mouth.z, 3, 0.2, 0.2, 0.2, 0.1);
        }
    }

    /** 骑乘中的移动：每 4 tick 重算目标点。 */
    private void steerWhileHolding(LivingEntity prey) {
        double s = getScale();
        // Recomputed when unset or on every fourth tick offset by the id; in between the stored
        // point is reused.
        if (holdWant == null || (this.f_19797_ + this.getId()) % 4 == 0) {
            Level level = this.level();
            // Starts from the mob's own spot, so with no floor and no jam the wanted point is here
            // and SwimControl soon switches to WAIT.
            Vec3 want = this.position();
            BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
            // 向下找猎物脚下的地面，把高度拉向地面上方 0.5 × scale。
            int surf = Mth.floor(prey.getY());
            // Looks up to seven blocks below the prey's feet for the first block
            // ErebomnesCavern.isOpen rejects. The mob's height then shifts by the gap between prey
            // y and floor + 0.5 × scale, clamped to ±1.
            for (int i = 0; i <= 6; i++) {
                if (!ErebomnesCavern.isOpen(level, cur.set(prey.getX(), surf - i - 1, prey.getZ()))) {
                    // Example: prey at y 65.3, first closed block at 63 (i = 1) gives 64.5, so the
                    // mob moves 0.8 down.
                    double want0 = surf - i + 0.5 * s;
                    want = want.add(0, Mth.clamp(want0 - prey.getY(), -1.0, 1.0), 0);
                    break;
                }
            }
            // 猎物卡进方块时后退，并按卡住的部位上移或下移。
            AABB preyBox = prey.getBoundingBox();
            // When the prey's box overlaps blocks, the mob backs off 0.75 × scale along its
            // facing. It moves up 0.5 if the lower half of the box is stuck, otherwise down 0.5.
            if (!level.noCollision(prey, preyBox)) {
                double clearance = !level.noCollision(prey,
                        preyBox.setMaxY(preyBox.minY + preyBox.getYsize() * 0.5)) ? 0.5 : -0.5;
                want = want.subtract(forward().scale(0.75 * s)).add(0, clearance, 0);
            }
            holdWant = want;
        }
        // Set on every hold tick so a MOVE_TO toward the stored point continues at half cruise
        // speed.
        moveControl.setWantedPosition(holdWant.x, holdWant.y, holdWant.z, HOLD_SPEED);
    }

    // ---- 脱离 ----------------------------------------------------------------------------

    /** 脱离：{@code flung} 表示被打得松口。下扑完整播完后无过渡。 */
    private void startRelease(boolean flung) {
        // Ignored while already releasing or dying, so further hits during a release do not
        // restart it.
        int action = getAction();
        if (action == ACT_RELEASE || action == ACT_DEATH) return;
        // No blend only when a scoop ran its full length; a release from a hold or a break-free
        // hit blends for TRANSITION_TICKS.
        releaseTransition = (action == ACT_SCOOP && actionTicks >= SCOOP_TICKS) ? 0 : TRANSITION_TICKS;
        // Cooldown is 100 if knocked loose, 60 after a hold that ended normally, and 30 after a
        // miss.
        releaseCooldown = flung ? COOLDOWN_SHAKEN : holding ? COOLDOWN_AFTER_HOLD : COOLDOWN_AFTER_RAKE;
        startAction(ACT_RELEASE, releaseTransition);
        halt();
    }

    private void tickRelease() {
        // Halting every tick keeps the mob still for the whole release.
        halt();
        int t = actionTicks;
        // With the default blend the prey drops at tick 8 and the action ends at tick 28; after a
        // full scoop these are ticks 4 and 24. dropPrey clears holding, so the drop happens once.
        if (holding && t >= releaseTransition + RELEASE_DROP_TICK) {
            dropPrey(true);
        }
        if (t >= releaseTransition + RELEASE_TICKS) {
            endAction(releaseCooldown);
        }
    }

    /** 放下乘客并清空骑乘状态；{@code fling} 时把猎物向前轻推。 */
    private void dropPrey(boolean fling) {
        // The passenger is read before ejecting so it can still be flung afterwards.
        Entity victim = this.getFirstPassenger();
        // releasing wraps ejectPassengers so Events.onMount lets this dismount through.
        releasing = true;
        ejectPassengers();
        releasing = false;
        holding = false;
        holdDamage = 0.0F;
        holdTicks = 0;
        loadGrace = 0;
        holdWant = null;
        // The fling replaces the victim's velocity rather than adding to it: 0.25 along facing
        // plus a 0.05 lift.
        if (fling && victim != null && victim.isAlive()) {
            Vec3 fwd = forward();
            victim.setDeltaMovement(fwd.x * 0.25, 0.05, fwd.z * 0.25);
            victim.f_19864_ = true;
        }
    }

    /** 创造与旁观模式的玩家不再算猎物。 */
    private static boolean stillPrey(LivingEntity victim) {
        // Non-players always remain prey; players stop being prey in creative or spectator mode.
        return !(victim instanceof Player player) || (!player.isCreative() && !player.isSpectator());
    }

    // ---- 几何 ----------------------------------------------------------------------------

    /** 当前抓取点的世界坐标。 */
    public Vec3 grabPointWorld() {
        // At scale 1 facing yaw 0 the grab point is 1.515 toward +z and 0.055 above the feet.
        double s = getScale();
        return position()
                .add(forward().scale(GRAB_FORWARD * s))
                .add(0, GRAB_UP * s, 0);
    }

    /**
     * 使抓取点落在猎物身上时，厄蛭自身应处的位置。
     */
    public static Vec3 originForPrey(Vec3 preyPos, double preyBbHeight, float preyBodyYaw, double scale) {
        // Reverses the grab point: it steps GRAB_FORWARD × scale back from the prey along the
        // given yaw and sets the height so the grab point meets the prey at PREY_CHEST_RATIO of
        // its height. Prey at y 64, 1.8 tall, scale 1 gives 64 + 1.25 − 0.055 = 65.195.
        Vec3 fromPrey = Vec3.directionFromRotation(0.0F, preyBodyYaw);
        return new Vec3(
                preyPos.x - fromPrey.x * GRAB_FORWARD * scale,
                preyPos.y + preyBbHeight * PREY_CHEST_RATIO - GRAB_UP * scale,
                preyPos.z - fromPrey.z * GRAB_FORWARD * scale);
    }

    /**
     * 下扑锁定点：朝向目标时抓取点落在目标身上的位置。
     */
    Vec3 attackSpotFor(LivingEntity victim) {
        // 水平距离很近时朝向不稳定，沿用当前朝向。
        double dx0 = victim.getX() - getX();
        double dz0 = victim.getZ() - getZ();
        // Below 0.5 blocks of horizontal distance (0.25 squared) the current yaw is kept.
        float yaw = dx0 * dx0 + dz0 * dz0 < 0.25 ? getYRot() : yawTo(victim);
        return originForPrey(victim.position(), victim.getBbHeight(), yaw, getScale());
    }

    /**
     * 锁定点是否可用：不会从洞内进入露天，且放得下身体。
     */
    boolean spotUsable(Vec3 spot) {
        Vec3 to = spot.add(0, getBbHeight(), 0);
        // Both heights are taken at the top of the body, matching the sky test in tickCaveSense.
        if (!destinationAllowed(level(), position().add(0, getBbHeight(), 0), to)) return false;
        // Shrunk by 0.05 so merely touching a block face is not counted as a collision.
        AABB box =
                getDimensions(getPose()).makeBoundingBox(spot).deflate(0.05);
        return level().noCollision(this, box);
    }

    /**
     * 只猎眼睛处不露天的目标；自身已在露天时不受此限。
     */
    boolean mayHunt(LivingEntity target) {
        // While the mob is exposed any target qualifies, so a mob caught outside is not blocked by
        // this rule.
        return exposed || !exposedToSky(level(), target.getEyePosition());
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Vanilla checks come first, then the cave rule, then the ignore window, which only
        // applies while the counter is below ignoredUntil and only to that one UUID.
        if (!super.canAttack(target)) return false;
        if (!mayHunt(target)) return false;
        // 忽略期内不攻击被放弃的目标。
        return ignoredTarget == null
                || this.f_19797_ >= ignoredUntil
                || !ignoredTarget.equals(target.getUUID());
    }

    /** 记一次看见目标。 */
    void noteSighting(LivingEntity target) {
        this.seenTarget = target;
        this.seenTargetAt = this.f_19797_;
    }

    boolean seenRecently(LivingEntity target) {
        // Matches by identity with the last sighted entity. A sighting more than 100 ticks old no
        // longer counts.
        return target == seenTarget && (this.f_19797_ - seenTargetAt) <= LOST_SIGHT_GIVE_UP;
    }

    /** 是否有可猎且近期看见过的目标。 */
    public boolean wantsToHunt() {
        // This check starts ScoopAttackGoal and also stops CaveWanderGoal.
        LivingEntity t = getTarget();
        return t != null && t.isAlive() && mayHunt(t)
                && seenRecently(t);
    }

    /** 命中区内的敌对者：首选目标排在最前，其余按与抓取点的距离排序。 */
    private List<LivingEntity> foesInScoop(@Nullable LivingEntity preferred) {
        double s = getScale();
        Vec3 pt = grabPointWorld();
        double half = SCOOP_ZONE_H * s;
        double vert = SCOOP_ZONE_V * s;
        // The broad query box reaches past the exact zone, 1 block sideways and above and 3 below;
        // the loop then applies the exact per-entity test.
        AABB pad = new AABB(
                pt.x - half - 1, pt.y - vert - 3, pt.z - half - 1,
                pt.x + half + 1, pt.y + vert + 1, pt.z + half + 1);
        List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class, pad, this::isFoe);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : candidates) {
            double py = e.getY() + e.getBbHeight() * PREY_CHEST_RATIO;
            // 水平按半宽 + 猎物半宽，竖直按猎物抓取高度判定。
            double pr = e.getBbWidth() * 0.5;
            // Each horizontal axis allows the zone half-width plus the prey's half-width. At scale
            // 1 a prey 0.6 wide may have its centre up to 1.0 off on each axis.
            if (Math.abs(e.getX() - pt.x) <= half + pr
                    && Math.abs(e.getZ() - pt.z) <= half + pr
                    && Math.abs(py - pt.y) <= vert) out.add(e);
        }
        // The preferred entity sorts first; the rest go by squared distance to the grab point. A
        // null preferred matches nothing, leaving pure distance order.
        out.sort((a, b) -> {
            if (a == preferred) return -1;
            if (b == preferred) return 1;
            return Double.compare(a.distanceToSqr(pt), b.distanceToSqr(pt));
        });
        return out;
    }

    private boolean isFoe(LivingEntity e) {
        // Rejects self, dead entities, this mob's own passenger, armor stands and creative or
        // spectator players.
        if (e == this || !e.isAlive()) return false;
        if (e.getVehicle() == this) return false;
        if (e instanceof ArmorStand) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // 当前目标无视阵营。
        if (e == getTarget()) return true;
        // The current target passes regardless of group; any other entity passes only when
        // MobGroup.of returns null for it.
        return MobGroup.of(e) == null;
    }

    /** 可否抓取：非 Boss、尺寸不超上限、不在骑乘关系中。 */
    public static boolean canCarry(LivingEntity e, double scale) {
        // Any entity that has a rider or rides something fails, so prey already being carried
        // cannot be taken again.
        return !e.getType().is(Tags.EntityTypes.BOSSES)
                && e.getBbWidth() <= CARRY_MAX_WIDTH * scale
                && e.getBbHeight() <= CARRY_MAX_HEIGHT * scale
                && !e.isVehicle() && !e.isPassenger();
    }

    // ---- 露天判定 ------------------------------------------------------------------------

    /**
     * 某点是否露天：已加载且看得见天空。
     */
    public static boolean exposedToSky(Level level, Vec3 pos) {
        BlockPos bp = BlockPos.containing(pos);
        // Unloaded positions count as covered, so blocks near unloaded chunks are treated as cave.
        return level.isLoaded(bp) && level.canSeeSky(bp);
    }

    /**
     * 能否从 {@code from} 移到 {@code to}：不允许从洞内进入露天。
     */
    public static boolean destinationAllowed(Level level, Vec3 from, Vec3 to) {
        // A move that starts exposed is always allowed; only a move from covered to open sky is
        // refused.
        return !exposedToSky(level, to) || exposedToSky(level, from);
    }

    @Override
    public boolean acceptOvergrownSpawn(ServerLevel level) {
        BlockPos slot = blockPosition();
        // Unloaded or sky-visible spawn blocks are refused, and so are blocks that CaveGrowth does
        // not accept as cave within the configured margin.
        if (!level.isLoaded(slot) || level.canSeeSky(slot)) return false;
        if (!CaveGrowth.isCave(level, slot,
                OvergrownVegetationConfig.COMMON.caveDepthMargin.get())) {
            return false;
        }
        // 按洞穴空间测出放置高度。
        EntityDimensions dims = getDimensions(getPose());
        // The spawn height comes from ErebomnesCavern.measure over loaded blocks for this scale
        // and body height; x and z stay at the block centre.
        ErebomnesCavern.Result found = ErebomnesCavern.measure(
                ErebomnesCavern.loadedOnly(level), slot, getScale(), dims.height());
        if (!found.ok()) return false;
        Vec3 at = new Vec3(slot.getX() + 0.5, found.placeY(), slot.getZ() + 0.5);
        // The top of the body must be covered and the box must fit before the mob is moved there
        // with a random yaw.
        if (!exposedToSky(level, at.add(0, dims.height(), 0))
                && level.noCollision(dims.makeBoundingBox(at))) {
            moveTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
            // The spawn point becomes the first cave position to return to.
            lastCavePos = at;
            return true;
        }
        return false;
    }

    // ---- 寻点 ----------------------------------------------------------------------------

    /**
     * 随机找一处游走点：有地面、上下净空足够、不进入露天、身体放得下且视线可达。最多尝试 8 次。
     */
    @Nullable
    Vec3 pickWanderSpot() {
        Level level = level();
        double s = getScale();
        double bbH = getBbHeight();
        Vec3 self = position();
        Vec3 selfTop = self.add(0, bbH, 0);
        EntityDimensions boxDims = getDimensions(getPose());
        BlockPos.MutableBlockPos col = new BlockPos.MutableBlockPos();
        // midY is the block row at body mid-height; each candidate column must be open there
        // first.
        int midY = Mth.floor(self.y + bbH * 0.5);

        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = (WANDER_MIN + random.nextDouble() * (WANDER_MAX - WANDER_MIN)) * s;
            double x = self.x + Math.cos(angle) * distance;
            double z = self.z + Math.sin(angle) * distance;
            if (!level.isLoaded(col.set(x, midY, z))
                    || !ErebomnesCavern.isOpen(level, col)) continue;

            // 向下找地面。
            int floorY = Integer.MIN_VALUE;
            // The floor is the first y whose block below is closed, scanning at most 24 rows below
            // midY. If none is found the attempt fails.
            for (int y = midY; y >= midY - WANDER_FLOOR_SCAN; y--) {
                if (!ErebomnesCavern.isOpen(level, col.set(x, y - 1, z))) {
                    floorY = y;
                    break;
                }
            }
            if (floorY == Integer.MIN_VALUE) continue;

            // 从地面向上找天花板。
            int ceilY = floorY + 16;
            // The ceiling is the first closed block within 16 of the floor; if there is none it is
            // taken as floor + 16.
            for (int y = floorY; y < floorY + 16; y++) {
                if (!ErebomnesCavern.isOpen(level, col.set(x, y, z))) {
                    ceilY = y;
                    break;
                }
            }

            // The body must sit at least FLOOR_KEEP × scale above the floor, with CEILING_KEEP ×
            // scale left above its top. Since CRUISE_MIN equals FLOOR_KEEP, targetY never falls
            // below minY.
            double minY = floorY + FLOOR_KEEP * s;
            double maxY = ceilY - bbH - CEILING_KEEP * s;
            if (maxY < minY) continue; // 空间不够高
            // Example at scale 1 with a body 1.0 tall, floor 60 and ceiling 64: minY 61, maxY
            // 62.5, and a cruise roll of 2.0 gives y 62.
            double targetY = Math.min(maxY, floorY + (CRUISE_MIN + random.nextDouble() * (CRUISE_MAX - CRUISE_MIN)) * s);

            Vec3 spot = new Vec3(x, targetY, z);
            if (!destinationAllowed(level, selfTop, spot.add(0, bbH, 0))) continue;
            // Inflated by 0.3 so a chosen spot leaves a margin around the body.
            AABB body = boxDims
                    .makeBoundingBox(spot).inflate(0.3);
            if (!level.noCollision(this, body)) continue;
            // 中点之间不能有方块遮挡。
            Vec3 eyeFrom = self.add(0, bbH * 0.5, 0);
            Vec3 eyeTo = spot.add(0, bbH * 0.5, 0);
            // A straight ray at mid-height must reach the spot without hitting a block collider,
            // and any fluid on the way also rejects it.
            if (level.clip(new ClipContext(eyeFrom, eyeTo,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, this)).getType()
                    != HitResult.Type.MISS) continue;
            return spot;
        }
        // If all eight attempts fail the result is null, and CaveWanderGoal.canUse then fails.
        return null;
    }

    // ---- 移动控制 ------------------------------------------------------------------------

    double maxSpeed(double modifier) {
        // For example, FLYING_SPEED 0.6 with CHASE gives 0.6 × 1.6 × 0.5 = 0.48 blocks per tick.
        return this.getAttributeValue(Attributes.FLYING_SPEED) * modifier * 0.5;
    }

    void halt() {
        // Only SwimControl can halt; any other move control is left as it is.
        if (moveControl instanceof SwimControl swim) swim.halt();
    }

    /** 把外力造成的速度变化（击退等）并入 swimVel。 */
    private void absorbImpulse() {
        // The impulse is the difference between the current delta movement and the last value
        // steer wrote, such as knockback received since then.
        Vec3 impulse = getDeltaMovement().subtract(lastSetVel);
        // Changes smaller than 0.02 per tick (0.0004 squared) are dropped.
        if (impulse.lengthSqr() > 0.0004) {
            swimVel = swimVel.add(impulse);
        }
    }

    /**
     * 让 swimVel 趋近期望速度：前进受 {@code max} 限制，后退与侧移只允许很小的量，竖直限在 ±0.7 × max。
     * 无动作时顺着期望方向转身。
     */
    void steer(Vec3 desired, double max) {
        double s = getScale();
        // Only the horizontal part is split into forward and sideways; the vertical part is
        // clamped on its own.
        Vec3 flat = new Vec3(desired.x, 0.0, desired.z);
        // Facing follows the desired direction only while idle and above 0.02 per tick
        // horizontally.
        if (flat.lengthSqr() > 0.0004 && getAction() == ACT_NONE) {
            requestYaw((float) (Mth.atan2(flat.z, flat.x) * Mth.RAD_TO_DEG) - 90.0F, FACE_MOVE);
        }
        Vec3 fwd = forward();
        double along = flat.dot(fwd);
        // Forward speed is held between −0.025 × scale and max, so a target straight behind gives
        // only a slow back-off while the mob turns.
        double forwardSpeed = Mth.clamp(along, -BACK_CAP * s, max);
        Vec3 lateral = flat.subtract(fwd.scale(along));
        double latCap = LATERAL_CAP * s;
        // The sideways part is cut to 0.02 × scale, so targets to the side are mostly reached by
        // turning and then moving forward.
        if (lateral.lengthSqr() > latCap * latCap) {
            lateral = lateral.normalize().scale(latCap);
        }
        double vertical = Mth.clamp(desired.y, -max * 0.7, max * 0.7);
        // delta is the gap from the current swimVel to the wanted velocity. A mob at rest wanting
        // 0.3 forward reaches 0.3 × 0.06 = 0.018 after one tick.
        Vec3 delta = fwd.scale(forwardSpeed).add(lateral).add(0, vertical, 0).subtract(swimVel);
        // 与当前速度反向时按刹车系数趋近，否则按加速系数。
        swimVel = swimVel.add(delta.scale(delta.dot(swimVel) < 0.0 ? BRAKE : ACCEL));
        // lastSetVel records exactly what was written so absorbImpulse can tell external changes
        // apart on the next tick.
        setDeltaMovement(swimVel);
        lastSetVel = swimVel;
    }

    /** 避让推力：远离下方地面、上方天花板、前方与两侧的墙。 */
    private Vec3 computeAvoidance() {
        Level level = level();
        double s = getScale();
        double x = getX();
        double y = getY();
        double z = getZ();
        double bbH = getBbHeight();
        double halfW = getBbWidth() * 0.5;
        double midY = y + bbH * 0.5;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        double ax = 0.0;
        double ay = 0.0;
        double az = 0.0;

        // 地面：离得越近推力越大。
        double floorKeep = !isActing() && !wantsToHunt() ? FLOOR_KEEP * s : FLOOR_KEEP_HUNT * s;
        // The floor margin is 1.0 × scale when idle and not hunting, and 0.4 × scale when acting
        // or hunting. Probes every 0.5 below the feet and pushes up from the nearest closed one.
        // With a margin of 1.0 and a hit at 0.5 the push is 0.12 × 1.0 / 1.5 = 0.08.
        for (double dy = Math.min(0.5, floorKeep); dy <= floorKeep + 1e-06; dy += 0.5) {
            if (!ErebomnesCavern.isOpen(level, probe.set(x, y - dy, z))) {
                ay += AVOID_GAIN * (floorKeep + 0.5 - dy) / (floorKeep + 0.5);
                break;
            }
        }
        // 天花板。
        double ceilKeep = CEILING_KEEP * s;
        // Probes start 0.25 above the head. At scale 1 only 0.25 is probed, and a closed block
        // there gives 0.12 × 0.75 / 1.0 = 0.09 down.
        for (double dy = 0.25; dy <= ceilKeep + 1e-06; dy += 0.5) {
            if (!ErebomnesCavern.isOpen(level, probe.set(x, y + bbH + dy, z))) {
                ay -= AVOID_GAIN * (ceilKeep + 0.5 - dy) / (ceilKeep + 0.5);
                break;
            }
        }

        // 前方：近处有墙推力加倍。
        Vec3 flat = new Vec3(swimVel.x, 0.0, swimVel.z);
        // The heading is the actual horizontal velocity when it exceeds 0.03 per tick, otherwise
        // the facing.
        Vec3 heading = flat.lengthSqr() > 0.0009 ? flat.normalize() : forward();
        double near = halfW + 0.5;
        // The near probe sits half a block past the body edge and the far probe HEAD_REACH × scale
        // + 0.3 ahead. A closed near block pushes back at 1.5 × gain, a far one at 1 × gain.
        double far = HEAD_REACH * s + 0.3;
        if (!ErebomnesCavern.isOpen(level, probe.set(x + heading.x * near, midY, z + heading.z * near))) {
            ax -= heading.x * AVOID_GAIN * 1.5;
            az -= heading.z * AVOID_GAIN * 1.5;
        } else if (!ErebomnesCavern.isOpen(level, probe.set(x + heading.x * far, midY, z + heading.z * far))) {
            ax -= heading.x * AVOID_GAIN;
            az -= heading.z * AVOID_GAIN;
        }

        // 两侧。
        Vec3 fwd = forward();
        // The side probes stand perpendicular to facing, half width + WALL_KEEP × scale out on
        // each side. A closed side pushes toward the other, so walls on both sides cancel.
        double side = halfW + WALL_KEEP * s;
        for (int sign = -1; sign <= 1; sign += 2) {
            double sx = -fwd.z * sign;
            double sz = fwd.x * sign;
            if (!ErebomnesCavern.isOpen(level, probe.set(x + sx * side, midY, z + sz * side))) {
                ax -= sx * AVOID_GAIN;
                az -= sz * AVOID_GAIN;
            }
        }
        return new Vec3(ax, ay, az);
    }

    /** 身处露天、空闲且离上次洞穴位置超过 1 格时游回洞穴。 */
    boolean shouldReturnToCave() {
        // lastCavePos is null until a covered sensing tick or a cave spawn, and until then the mob
        // never heads back.
        return exposed && lastCavePos != null && !holding && !isActing()
                && lastCavePos.distanceToSqr(position()) > 1.0;
    }

    @Override
    public void travel(Vec3 input) {
        // Gravity is on only after die, so the body then takes the normal travel path and falls.
        if (!isNoGravity()) {
            super.travel(input);
            return;
        }
        // 无重力时速度完全由 steer 决定。
        if (isControlledByLocalInstance()) {
            // Moves by the delta movement steer set, with no input or drag, and only when this
            // instance controls the entity.
            move(MoverType.SELF, getDeltaMovement());
        }
        calculateEntityAnimation(false);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Falls never deal damage, and the empty checkFallDamage below skips the fall-distance
        // hook as well.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean onClimbable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        // Not pushable, so other entities do not shove it off its steered course.
        return false;
    }

    // ---- 朝向 ----------------------------------------------------------------------------

    /** 申请本 tick 的目标朝向；优先级不低于已有申请时覆盖。 */
    void requestYaw(float yaw, int priority) {
        if (priority >= this.wantedYawPriority) {
            this.wantedYaw = yaw;
            this.wantedYawPriority = priority;
        }
    }

    private void tickTurn() {
        if (!Float.isNaN(wantedYaw)) {
            // Turns at most 3 degrees per tick along the shorter way, so a 90-degree turn takes 30
            // ticks.
            setYRot(Mth.approachDegrees(getYRot(), wantedYaw, MAX_TURN));
        }
        // Each request is consumed here, so a caller must ask again every tick to keep turning.
        wantedYaw = Float.NaN;
        wantedYawPriority = -1;
        // Body and head rotation fields copy yRot, as the client body control does.
        f_20883_ = getYRot();
        f_20885_ = getYRot();
    }

    float yawTo(Entity other) {
        // Uses the convention where yaw 0 faces +z: a target due +x gives atan2(0, 1) − 90 = −90
        // degrees.
        return (float) (Mth.atan2(other.getZ() - getZ(), other.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** 目标偏离正前方的角度（度）。 */
    float offFront(Entity other) {
        // Wrapped into −180 to 180, so a difference of 350 reads as −10.
        return Mth.wrapDegrees(yawTo(other) - getYRot());
    }

    Vec3 forward() {
        float rad = getYRot() * Mth.DEG_TO_RAD;
        // Unit horizontal facing: (0, 0, 1) at yaw 0 and (1, 0, 0) at −90.
        return new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
    }

    // ---- 受伤与死亡 ----------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide()) {
            long now = level().getGameTime();
            // The match needs the very same DamageSource object in the same game tick; an equal
            // but different object still goes through.
            if (now == lastHitTick && source == lastHitSource) {
                return false;
            }
            lastHitTick = now;
            lastHitSource = source;
        }
        // Health is read before the hit so the amount actually lost, after any reductions, is what
        // counts toward breaking free.
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide() && isAlive() && isHoldingPrey()) {
            // 骑乘中单次重击或累计承伤足够时松口。
            float taken = Math.max(0.0F, before - getHealth());
            holdDamage += taken;
            // Three hits of 5 break free on the third (15 ≥ 14), and one hit of 8 or more breaks
            // free at once.
            if (taken >= BIG_HIT_DAMAGE || holdDamage >= BREAK_FREE_DAMAGE) {
                startRelease(true);
            }
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // super.die sets dead; the action check stops a second call from restarting the death
        // action.
        if (!level().isClientSide() && dead && getAction() != ACT_DEATH) {
            if (holding || isVehicle()) {
                dropPrey(false);
            }
            startAction(ACT_DEATH, TRANSITION_TICKS);
            // Gravity back on so travel takes the normal path and the body falls while the death
            // clip plays.
            setNoGravity(false);
            swimVel = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    protected void tickDeath() {
        f_20919_++;
        // This replaces the usual death timing: once the counter reaches DEATH_TICKS (74) the
        // server broadcasts an entity event and removes the entity, once only.
        if (f_20919_ >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ---- 骑乘 ----------------------------------------------------------------------------

    /** 乘客挂在抓取点上。 */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        double s = getScale();
        // The height makes the passenger's chest (PREY_CHEST_RATIO of its height) meet the grab
        // point, adjusted by its own vehicle attachment. At scale 1 a passenger 1.0 tall sits
        // 0.055 − 0.694 plus that attachment.
        double y = GRAB_UP * s - passenger.getBbHeight() * PREY_CHEST_RATIO
                + passenger.getVehicleAttachmentPoint(this).y;
        // The local offset GRAB_FORWARD × scale ahead is rotated by the body's yaw, matching
        // grabPointWorld.
        return new Vec3(0.0, y, GRAB_FORWARD * s).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** 下骑位置：原地无碰撞就留在原地，否则逐步向本体中心挪。 */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 at = passenger.position();
        AABB box = passenger.getBoundingBox();
        // A passenger whose current box is clear stays where it is.
        if (level().noCollision(passenger, box)) {
            return at;
        }
        Vec3 center = new Vec3(getX(), at.y, getZ());
        // Otherwise tries 25%, 50%, 75% and 100% of the way toward the body's centre at the
        // passenger's height, and falls back to the default only if all collide.
        for (double f = 0.25; f <= 1.000001; f += 0.25) {
            Vec3 candidate = at.lerp(center, f);
            if (level().noCollision(passenger, box.move(candidate.subtract(at)))) {
                return candidate;
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // No passenger ever steers this mob.
        return null;
    }

    @Override
    public boolean canRiderInteract() {
        return true;
    }

    @Override
    public boolean shouldRiderSit() {
        // The rider is not drawn in a sitting pose.
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most one passenger at a time.
        return getPassengers().isEmpty();
    }

    // ---- 声音 ----------------------------------------------------------------------------

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ELDER_GUARDIAN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ELDER_GUARDIAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ELDER_GUARDIAN_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // Pitch varies between 0.5 and 0.6.
        return 0.55F + (random.nextFloat() - 0.5F) * 0.1F;
    }

    @Override
    protected float getSoundVolume() {
        return 1.5F;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        double s = getScale();
        // Culling box enlarged by 2 × scale sideways and 0.45 × scale vertically.
        return super.getBoundingBoxForCulling().inflate(2.0 * s, 0.45 * s, 2.0 * s);
    }

    // ---- 存档 ----------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ErebCooldown", attackCooldown);
        // Hold data is saved only during a hold with a passenger present; during a release nothing
        // is saved, so a load does not resume it.
        if (holding && getAction() != ACT_RELEASE && getFirstPassenger() != null) {
            tag.putBoolean("ErebHolding", true);
            tag.putInt("ErebHoldTicks", holdTicks);
            tag.putFloat("ErebHoldDamage", holdDamage);
        }
        if (lastCavePos != null) {
            tag.putDouble("ErebCaveX", lastCavePos.x);
            tag.putDouble("ErebCaveY", lastCavePos.y);
            tag.putDouble("ErebCaveZ", lastCavePos.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, giving no cooldown.
        attackCooldown = tag.getInt("ErebCooldown");
        // The base read may restore the gravity flag; it is forced off again here.
        setNoGravity(true);
        if (tag.contains("ErebCaveY")) {
            lastCavePos = new Vec3(tag.getDouble("ErebCaveX"), tag.getDouble("ErebCaveY"), tag.getDouble("ErebCaveZ"));
        }
        if (tag.getBoolean("ErebHolding")) {
            // 恢复骑乘撕咬，并给乘客留出加载时间。
            holding = true;
            // Restores the counters so the 120-tick limit and break-free total carry over across
            // saves.
            holdTicks = tag.getInt("ErebHoldTicks");
            holdDamage = tag.getFloat("ErebHoldDamage");
            // Gives the passenger 10 ticks to appear before tickHold treats it as missing.
            loadGrace = 10;
            startAction(ACT_HOLD, TRANSITION_TICKS);
            // −4 delays the bite loop by four ticks, so the first bite after loading lands at loop
            // tick 8.
            actionTicks = -4;
        }
    }

    // ---- 动画 ----------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A single controller named main with a 4-tick default blend, driven by mainState.
        registrar.add(new AnimationController<>(this, "main", TRANSITION_TICKS, this::mainState));
    }

    private PlayState mainState(AnimationState<ErebomnesEntity> state) {
        AnimationController<ErebomnesEntity> controller = state.getController();
        int action = getAction();
        // When the sequence changes, any action other than none restarts its clip from the start;
        // a return to idle or swim just blends.
        int seq = this.entityData.get(DATA_SEQ);
        // 每次新动作从头播放。
        if (seq != clientSeq) {
            clientSeq = seq;
            if (action != ACT_NONE) {
                controller.forceAnimationReset();
            }
        }
        // Dying, or the death action, falls through to the death clip at the end.
        if (!isDeadOrDying() && action != ACT_DEATH) {
            int transition = this.entityData.get(DATA_TRANSITION);
            switch (action) {
                case ACT_SCOOP -> {
                    controller.transitionLength(transition);
                    return state.setAndContinue(SCOOP);
                }
                case ACT_HOLD -> {
                    controller.transitionLength(transition);
                    return state.setAndContinue(HOLD);
                }
                case ACT_RELEASE -> {
                    controller.transitionLength(transition);
                    return state.setAndContinue(RELEASE);
                }
                default -> {
                    controller.transitionLength(TRANSITION_TICKS);
                    // 按位移速度切换游动 / 待机，带滞回。
                    double speed = Math.sqrt(Mth.square(getX() - f_19854_) + Mth.square(getY() - f_19855_)
                            + Mth.square(getZ() - f_19856_));
                    // Speed is the distance moved since the stored previous position, in blocks
                    // per tick.
                    if (speed > SWIM_ANIM_ON) {
                        clientSwimming = true;
                    } else if (speed < SWIM_ANIM_OFF) {
                        clientSwimming = false;
                    }
                    return state.setAndContinue(clientSwimming ? SWIM : IDLE);
                }
            }
        }
        controller.transitionLength(TRANSITION_TICKS);
        return state.setAndContinue(DEATH);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * 游动控制：把目标点换算成期望速度交给 {@link #steer}，必要时叠加避让推力。
     */
    static final class SwimControl extends MoveControl {
        SwimControl(Mob mob) { super(mob); }

        /** 停下：不再朝目标点移动。 */
        void halt() {
            // WAIT makes tick build a zero desired velocity, so steer brings the mob to a stop
            // gradually rather than at once.
            this.operation = Operation.WAIT;
        }

        @Override
        public void tick() {
            ErebomnesEntity self = (ErebomnesEntity) this.mob;
            // Absorbed first so knockback since the last tick becomes part of swimVel before the
            // new desired velocity is applied.
            self.absorbImpulse();
            // 身在露天时游回洞穴。
            if (self.shouldReturnToCave()) {
                // Going back to the cave overrides whatever wanted position was set this tick and
                // uses cruise speed.
                Vec3 home = self.lastCavePos;
                setWantedPosition(home.x, home.y, home.z, CRUISE);
            }
            // Outside MOVE_TO the cap uses modifier 1, so avoidance alone is capped like cruising.
            double max = self.maxSpeed(operation == Operation.MOVE_TO ? this.speedModifier : 1.0);
            Vec3 velocity = Vec3.ZERO;
            if (operation == Operation.MOVE_TO) {
                Vec3 toward = new Vec3(wantedX - self.getX(), wantedY - self.getY(), wantedZ - self.getZ());
                double dist = toward.length();
                // Arriving within 0.25 blocks, or a modifier of zero or less, ends the move.
                if (dist < 0.25 || this.speedModifier <= 0.0) {
                    operation = Operation.WAIT;
                } else {
                    // Desired speed is a tenth of the distance, capped at max; 2 blocks away gives
                    // 0.2 per tick unless max is lower.
                    velocity = toward.scale(Math.min(max, dist * 0.1) / dist);
                }
            }
            // 贴近锁定点或下扑时不施加避让。
            boolean tight = self.closingIn || self.getAction() == ACT_SCOOP;
            self.steer(tight ? velocity : velocity.add(self.avoidCache), max);
        }
    }

    /**
     * 不使用视线控制，朝向由 {@link #requestYaw} 管理。
     */
    static final class FixedLookControl extends LookControl {
        FixedLookControl(Mob mob) { super(mob); }

        /**
         * Empty on purpose: yaw only changes through requestYaw and tickTurn.
         */
        @Override
        public void tick() {}
    }

    // ---- 目标 ----------------------------------------------------------------------------

    /**
     * 下扑攻击：追向锁定点，到位、朝向对准且冷却完毕时发起下扑。
     */
    static final class ScoopAttackGoal extends Goal {
        private final ErebomnesEntity mob;
        private int spotCheck;
        private boolean spotOk = true;

        ScoopAttackGoal(ErebomnesEntity mob) {
            this.mob = mob;
            // Taking MOVE and LOOK keeps CaveWanderGoal, which also needs MOVE, from running at
            // the same time.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return mob.wantsToHunt();
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps running through an action even if hunting conditions lapse; tick then only
            // clears closingIn.
            return mob.isActing() || this.canUse();
        }

        @Override
        public void start() {
            // spotCheck 0 forces a usability check on the first tick.
            this.spotCheck = 0;
            this.mob.setAggressive(true);
        }

        @Override
        public void stop() {
            this.mob.setAggressive(false);
            // closingIn is cleared so avoidance returns once the goal stops.
            this.mob.closingIn = false;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Reset every tick and set again below, so it is false throughout any action.
            mob.closingIn = false;
            if (mob.isActing()) return; // 动作中不再追击
            LivingEntity target = mob.getTarget();
            if (target == null) return;
            // Sightings here refresh seenRecently every tick, on top of the 10-tick sensing.
            if (mob.getSensing().hasLineOfSight(target)) mob.noteSighting(target);

            double s = mob.getScale();

            Vec3 spot = mob.attackSpotFor(target);

            // 每 5 tick 重新检查一次锁定点是否可用。
            if (--spotCheck <= 0) {
                // Checked every fifth tick; a spot found unusable keeps the mob halted until the
                // next check.
                spotCheck = 5;
                spotOk = mob.spotUsable(spot);
            }

            if (spotOk) {
                this.mob.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, CHASE);
            } else {
                mob.halt();
            }

            Vec3 self = mob.position();
            double dist = self.distanceTo(spot);
            // Within 2 × scale of a usable spot, avoidance is switched off so walls near the
            // target do not push the mob away.
            mob.closingIn = spotOk && dist < CLOSE_IN_RANGE * s;
            double gapX = target.getX() - mob.getX();
            double gapZ = target.getZ() - mob.getZ();
            // Faces the target within 5 × scale of the spot, but not when the target is within 1
            // block horizontally, where yaw would swing about.
            if (dist < FACE_TARGET_RANGE * s && gapX * gapX + gapZ * gapZ > 1.0) {
                mob.requestYaw(mob.yawTo(target), FACE_HUNT);
            }

            // 到位、对准、冷却完毕：发起下扑，按节奏决定是否尝试抓取。
            if (mob.attackCooldown <= 0 && spotOk
                    && dist < ErebomnesEntity.ATTACK_POS_TOLERANCE * s
                    && Math.abs(mob.offFront(target)) < ErebomnesEntity.ATTACK_FACE_TOLERANCE) {
                // A scoop starts only with the cooldown done, a usable spot within 0.5 × scale,
                // and the target within 25 degrees of the front. It tries a grab only if pacing
                // rolls true and the target is carriable.
                boolean special = mob.pacing.roll(mob.getRandom())
                        && canCarry(target, s);
                mob.startScoop(special);
            }
        }
    }

    /**
     * 空闲时随机在洞穴内游走，最多 300 tick 或到达目标点附近为止。
     */
    static final class CaveWanderGoal extends Goal {
        private final ErebomnesEntity mob;
        @Nullable private Vec3 dest;
        private int ticks;

        CaveWanderGoal(ErebomnesEntity mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (mob.wantsToHunt() || mob.isActing()) return false;
            // Passes on one call in 60 on average, so an idle mob does not pick a new spot on
            // every check.
            if (mob.random.nextInt(60) != 0) return false;
            // The spot is chosen here in canUse; a null result skips this try.
            dest = mob.pickWanderSpot();
            return dest != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends on hunting, any action, 300 ticks, or coming within 1 block of the destination
            // (1.0 squared).
            return dest != null && !mob.wantsToHunt() && !mob.isActing()
                    && ticks < 300 && mob.position().distanceToSqr(dest) > 1.0;
        }

        @Override
        public void start() {
            ticks = 0;
        }

        @Override
        public void stop() {
            dest = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ticks++;
            if (dest != null) {
                // Set every tick because SwimControl drops to WAIT on arrival and the
                // return-to-cave path can replace the wanted position.
                mob.getMoveControl().setWantedPosition(dest.x, dest.y, dest.z, CRUISE);
            }
        }
    }

    // ---- 事件：骑乘中阻止猎物自行下骑，免疫窒息伤害 ---------------------------------------

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {

        /** 厄蛭抓着猎物时取消猎物的下骑（已断线的玩家除外）。 */
        @SubscribeEvent
        public static void onMount(EntityMountEvent event) {
            // Only server-side dismounts from a live mob that is holding prey are considered, and
            // only for a live rider.
            if (!(event.getEntityBeingMounted() instanceof ErebomnesEntity eb)) return;
            if (!event.isDismounting()) return;
            if (event.getLevel().isClientSide()) return;
            Entity rider = event.getEntityMounting();
            if (!eb.isAlive() || eb.isRemoved() || !eb.isHoldingPrey()
                    || !rider.isAlive() || rider.isRemoved()) return;
            // A disconnected player is let off.
            if (rider instanceof ServerPlayer player && player.hasDisconnected()) return;
            event.setCanceled(true);
        }

        /** 骑在厄蛭身上时不受窒息伤害。 */
        @SubscribeEvent
        public static void onIncomingDamage(LivingAttackEvent event) {
            // Any in-wall damage to an entity riding this mob is cancelled, whether or not it is
            // being held.
            if (event.getSource().is(DamageTypes.IN_WALL)
                    && event.getEntity().getVehicle() instanceof ErebomnesEntity) {
                event.setCanceled(true);
            }
        }

        private Events() {}
    }
}
