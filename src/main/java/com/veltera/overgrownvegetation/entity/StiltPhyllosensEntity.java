/*
 * Runs a stilt-walking monster whose brain picks a behaviour mode and whose StiltWalker places the
 * feet and moves the body. On the server, m_8024_ ticks the brain and then the walker, and m_8119_
 * ticks the gaze and writes its head point, look point, packed neck value and the brain mode into
 * synced data. On the client, m_8119_ feeds those values back into a separate gaze copy, gait tags
 * feed clientFeet, and mainState picks an animation from the synced mode. Vanilla movement
 * requests reach the walker through StiltNavigation, and the one head hit part follows the gaze
 * eye every tick.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.parts.HitPartSet;
import com.veltera.overgrownvegetation.entity.stilt.StiltParams;
import com.veltera.overgrownvegetation.entity.stilt.StiltPlanner;
import com.veltera.overgrownvegetation.entity.stilt.StiltWalker;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 茎叶高跷(phyllosens_stilt)：StiltWalker 驱动脚端移动 + StiltPhyllosensBrain 决定模式 +
 * StiltPhyllosensGaze 头颈注视。无重力、不受摔伤、不可推挤；头部为单个命中件。
 */
public class StiltPhyllosensEntity extends Monster implements GeoEntity, ParasitizedMob, StiltWalker.Holder {
    /**
     * Key passed to MobStats when building attributes.
     */
    public static final String ID = "phyllosens_stilt";
    /** -Dov.devbridge=true 时开启开发钩子。 */
    private static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");

    /**
     * Carries the gait tag that the walker publishes through sendGait; only the client reads it,
     * in m_7350_.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_GAIT =
            SynchedEntityData.m_135353_(StiltPhyllosensEntity.class, EntityDataSerializers.f_135042_);
    /** 头点/视点(相对身体位置)，服务端计算后同步给客户端插值。 */
    private static final EntityDataAccessor<Vector3f> DATA_HEAD =
            SynchedEntityData.m_135353_(StiltPhyllosensEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> DATA_LOOK =
            SynchedEntityData.m_135353_(StiltPhyllosensEntity.class, EntityDataSerializers.f_268676_);
    /** 压缩标量：bit0-11=lean*10+1000(−90..90°)·bit12-19=weight*100·bit20=glow。 */
    private static final EntityDataAccessor<Integer> DATA_NECK =
            SynchedEntityData.m_135353_(StiltPhyllosensEntity.class, EntityDataSerializers.f_135028_);
    /** 低 8 位=brain 模式序号·0x100=已锁定 → 客户端选动画。 */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.m_135353_(StiltPhyllosensEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Looped while moving; mainState scales its playback by clientWalk.
     */
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /** DISGUISE / PEEK / PEER 模式共用。 */
    private static final RawAnimation DISGUISE = RawAnimation.begin().thenLoop("idle_disguise");
    /** WATCH 模式未锁定时：张开后循环扫视。 */
    private static final RawAnimation WATCH = RawAnimation.begin().thenPlay("watch_open").thenLoop("watch_sweep");
    /** WATCH 模式已锁定。 */
    private static final RawAnimation LOCK = RawAnimation.begin().thenPlay("watch_lock");

    /** 速度参照 → 走动动画 1.0 倍速基线；>1 加速·<1 减速。 */
    static final double WALK_REF = 0.058;
    public static final float ROOT_SHIFT = 92.0F;

    /**
     * GeckoLib animation state for this entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final StiltWalker walker;
    /**
     * Client-side foot state, sized from params.homeLeft.length and updated only from received
     * gait tags.
     */
    private final StiltWalker.Client clientFeet;
    /**
     * Smoothed walk-animation speed multiplier, kept between frames by mainState.
     */
    private double clientWalk;
    /**
     * Each side has its own gaze object: the server drives it, and the client only reads synced
     * values into it.
     */
    private final StiltPhyllosensGaze gaze = new StiltPhyllosensGaze();
    /**
     * Built after the walker because it takes the walker; it is ticked before the walker in
     * m_8024_.
     */
    private final StiltPhyllosensBrain brain;
    private final HitPartSet hitParts;

    /** 游荡：玩家需在此距离内。 */
    static final double STROLL_RANGE = 64.0;
    /** 游荡：每次检查以 1/STROLL_INTERVAL 的概率触发。 */
    static final int STROLL_INTERVAL = 100;
    /** 游荡：目标水平偏移范围(±格)。 */
    static final int STROLL_XZ = 14;

    /**
     * The order of assignments matters: walker before brain, and hitParts before the final id
     * call, so that the m_20234_ override can place the part ids.
     */
    public StiltPhyllosensEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        StiltParams params = StiltParams.phyllosens();
        this.walker = new StiltWalker(this, this, params);
        this.clientFeet = new StiltWalker.Client(params.homeLeft.length, params.swingLift);
        this.m_20242_(true);
        this.xpReward = 12;
        this.brain = new StiltPhyllosensBrain(this, this.walker);
        // One part named "head", sized headSize in both dimensions. The id line after this
        // reserves count()+1 ids in one step and keeps the second. If the counter held 500, it
        // becomes 502, the body takes 501, and through the m_20234_ override the head takes 502.
        this.hitParts = new HitPartSet(this, new String[]{"head"}, new float[]{params.headSize},
                new float[]{params.headSize});
        // Any damage to the head part goes to brain.onHeadHit; the part and the damage source are
        // ignored.
        this.hitParts.onHurt((part, source) -> this.brain.onHeadHit());
        // 本体与命中件占用连续 id：命中件 id 从本体 id+1 开始。
        this.m_20234_(f_19843_.getAndAdd(this.hitParts.count() + 1) + 1);
    }

    /** 属性走 MobStats。 */
    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster base builder and lets MobStats apply the values keyed by ID.
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_GAIT, new CompoundTag());
        this.f_19804_.m_135372_(DATA_HEAD, new Vector3f());
        this.f_19804_.m_135372_(DATA_LOOK, new Vector3f());
        // 1000 is the packed value for lean 0°, weight 0 and glow off (see
        // StiltPhyllosensGaze.packed).
        this.f_19804_.m_135372_(DATA_NECK, 1000);
        this.f_19804_.m_135372_(DATA_MODE, 0);
    }

    public StiltPhyllosensGaze gaze() {
        return gaze;
    }

    public StiltPhyllosensBrain brain() {
        return brain;
    }

    /**
     * 设置 id 时同步命中件 id；父类构造期间 hitParts 尚未赋值，此时跳过。
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        if (this.hitParts != null) {
            // Parts take consecutive ids starting at id+1, which fits the block reserved in the
            // constructor.
            this.hitParts.assignIds(id + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Gives the head part to the multipart system so that it can be hit on its own.
        return this.hitParts.parts();
    }

    public HitPartSet hitParts() {
        return hitParts;
    }

    /** 把头部命中件放到眼位(换算到身体朝向的局部坐标)。 */
    private void placeHead() {
        if (this.hitParts == null) {
            return;
        }
        // The eye is found from the gaze, and its horizontal offset from the body is rotated by
        // the body yaw into local coordinates before the part is placed.
        Vec3 eye = this.gaze.eyeWorld(this);
        float yaw = this.m_146908_() * Mth.f_14148_;
        double dx = eye.f_82479_ - this.m_20185_();
        double dz = eye.f_82481_ - this.m_20189_();
        double lx = dx * -Mth.m_14031_(yaw) + dz * Mth.m_14089_(yaw);
        double lz = dx * Mth.m_14089_(yaw) + dz * Mth.m_14031_(yaw);
        this.hitParts.place(this, this.m_146908_(), new double[]{lx, lz, eye.f_82480_ - this.m_20186_()});
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only copies synced values into its gaze. The server advances the gaze and
        // publishes it every tick.
        if (this.m_9236_().m_5776_()) {
            this.gaze.clientTick(this.f_19804_.m_135370_(DATA_HEAD), this.f_19804_.m_135370_(DATA_LOOK),
                    this.f_19804_.m_135370_(DATA_NECK));
        } else {
            this.gaze.serverTick(this);
            this.f_19804_.m_135381_(DATA_HEAD, this.gaze.headData());
            this.f_19804_.m_135381_(DATA_LOOK, this.gaze.lookData());
            this.f_19804_.m_135381_(DATA_NECK, this.gaze.packed());
            // The mode ordinal goes in the low 8 bits and the lock flag is 0x100. For example,
            // ordinal 2 while locked sends 0x102, which mainState splits again.
            this.f_19804_.m_135381_(DATA_MODE, this.brain.mode().ordinal()
                    | (this.brain.locked() ? 0x100 : 0));
        }
        // Runs on both sides, so the head part follows the eye locally on each.
        this.placeHead();
    }

    @Override
    public StiltWalker stiltWalker() {
        return this.walker;
    }

    @Override
    public void sendGait(CompoundTag tag) {
        // Called by the walker through the Holder interface; this is the only writer of DATA_GAIT.
        this.f_19804_.m_135381_(DATA_GAIT, tag);
    }

    public StiltWalker.Client clientFeet() {
        return this.clientFeet;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The empty default tag registered for DATA_GAIT has no "f" key, so the initial value is
        // ignored and only real gait updates reach clientFeet.
        if (DATA_GAIT.equals(key) && this.m_9236_().m_5776_()) {
            CompoundTag tag = this.f_19804_.m_135370_(DATA_GAIT);
            if (tag.m_128441_("f")) {
                // Passes the current tick count, with 0 as the final argument.
                this.clientFeet.accept(tag, this.f_19797_, 0f);
            }
        }
    }

    @Override
    protected void m_8099_() {
        // The stroll goal is the only goal registered.
        this.f_21345_.m_25352_(6, new StiltStrollGoal(this));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The brain runs before the walker in the same step, so a mode or target change is acted
        // on in that tick.
        if (this.m_6084_()) {
            this.brain.tick();
            this.walker.tick();
        }
    }

    /** 移动由 StiltWalker 直接驱动，不走基类 travel。 */
    @Override
    public void m_7023_(Vec3 travel) {
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Replaces pathfinding with direct walker targets; see StiltNavigation.
        return new StiltNavigation(this, level);
    }

    /** 身体与头部朝向始终跟随 yaw。 */
    @Override
    protected BodyRotationControl m_7560_() {
        // Both rotation fields are overwritten with yaw on every call, so the body and head never
        // turn on their own.
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                StiltPhyllosensEntity.this.f_20883_ = StiltPhyllosensEntity.this.m_146908_();
                StiltPhyllosensEntity.this.f_20885_ = StiltPhyllosensEntity.this.m_146908_();
            }
        };
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean m_5830_() {
        return false;
    }

    /** 渲染剔除盒：向下 7、向上 7.5、水平各 3 扩展，容纳腿与头颈。 */
    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82363_(0, -7.0, 0).m_82363_(0, 7.5, 0).m_82377_(3.0, 0.0, 3.0);
    }

    /** 是否有玩家在给定距离内。 */
    boolean playerWithin(double dist) {
        // Compares squared distances to avoid a square root; a range of 64 becomes 4096.
        double r2 = dist * dist;
        for (Player p : this.m_9236_().m_6907_()) {
            if (p.m_20280_(this) <= r2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "main", whose state each frame comes from mainState.
        controllers.add(new PhaseKeepingAnimationController<>(this, "main", 6, this::mainState));
    }

    /** 按同步的模式选动画；走动时按水平速度调整播放速度。 */
    private PlayState mainState(AnimationState<StiltPhyllosensEntity> state) {
        // Distance moved horizontally since the previous position, divided by WALK_REF. A step of
        // 0.058 gives 1.0, and 0.116 gives 2.0.
        double dx = this.m_20185_() - this.f_19854_;
        double dz = this.m_20189_() - this.f_19856_;
        double speed = Math.sqrt(dx * dx + dz * dz) / WALK_REF;
        // The speed is clamped to 0..3, then eased 20% of the way toward that value on each call.
        // From 0 toward 2, the first call gives 0.4.
        this.clientWalk = Mth.m_14139_(0.2, this.clientWalk, Mth.m_14008_(speed, 0.0, 3.0));
        int modeBits = this.f_19804_.m_135370_(DATA_MODE);
        StiltPhyllosensBrain.Mode[] modes = StiltPhyllosensBrain.Mode.values();
        // Only the low 8 bits select the mode, clamped into the valid ordinal range before
        // indexing.
        StiltPhyllosensBrain.Mode mode = modes[Mth.m_14045_(modeBits & 0xFF, 0, modes.length - 1)];
        switch (mode) {
            case DISGUISE:
            case PEEK:
            case PEER:
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(DISGUISE);
            case WATCH:
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue((modeBits & 0x100) != 0 ? LOCK : WATCH);
            // WALK and any mode not listed above play the walk loop at the smoothed speed.
            default:
                state.getController().setAnimationSpeed(this.clientWalk);
                return state.setAndContinue(WALK);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * 导航转交 StiltWalker：移动请求直接设定目标点，不做自身寻路。
     */
    static final class StiltNavigation extends GroundPathNavigation {
        /**
         * Every movement request is forwarded to this mob's walker.
         */
        private final StiltPhyllosensEntity mob;

        StiltNavigation(StiltPhyllosensEntity mob, Level level) {
            super(mob, level);
            this.mob = mob;
        }

        @Override
        public boolean m_26519_(double x, double y, double z, double speed) {
            // Always reports success, because the walker takes the point without checking whether
            // a path exists.
            this.mob.walker.goTo(x, y, z, speed);
            return true;
        }

        @Override
        public boolean m_5624_(Entity target, double speed) {
            // Uses the target's position at the moment of the call; the walker does not keep
            // following the target afterwards.
            this.mob.walker.goTo(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
            return true;
        }

        @Override
        public boolean m_26536_(@Nullable Path path, double speed) {
            // 只取路径终点交给 StiltWalker。
            if (path == null) {
                return false;
            }
            BlockPos end = path.m_77406_();
            // Aims at the horizontal centre of the end block; all earlier nodes of the path are
            // ignored.
            this.mob.walker.goTo(end.m_123341_() + 0.5, end.m_123342_(), end.m_123343_() + 0.5, speed);
            return true;
        }

        @Override
        @Nullable
        public Path m_7864_(BlockPos target, int dist) {
            // No path is ever built, so a caller that builds a path and then moves along it gets
            // false from the null check above.
            return null;
        }

        @Override
        @Nullable
        public Path m_6570_(Entity target, int dist) {
            return null;
        }

        @Override
        @Nullable
        protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
            return null;
        }

        @Override
        public boolean m_26571_() {
            // Done and in-progress both mirror walker.moving(), so vanilla goals see the walker's
            // state directly.
            return !this.mob.walker.moving();
        }

        @Override
        public boolean m_26572_() {
            return this.mob.walker.moving();
        }

        @Override
        public void m_26573_() {
            this.mob.walker.stop();
        }

        @Override
        public void m_7638_() {
        }
    }

    /**
     * 机会式游荡：仅 WALK 模式、附近有玩家时低概率触发；目标点经 StiltPlanner 评估后交给导航。
     */
    static final class StiltStrollGoal extends Goal {
        /**
         * Fires only on a 1-in-STROLL_INTERVAL roll while in WALK mode, with the walker idle and
         * ready, and a player within STROLL_RANGE.
         */
        private final StiltPhyllosensEntity mob;

        StiltStrollGoal(StiltPhyllosensEntity mob) {
            this.mob = mob;
            // Claims the MOVE flag, so it is exclusive with other movement goals.
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Can be switched off per mob through DevNames.noStroll.
            if (DevNames.noStroll(this.mob)) {
                return false;
            }
            if (this.mob.walker.moving() || !this.mob.walker.ready()) {
                return false;
            }
            if (this.mob.brain.mode() != StiltPhyllosensBrain.Mode.WALK) {
                return false;
            }
            // The cheap random check comes before the player scan, so the scan runs only on
            // roughly 1% of checks.
            if (this.mob.m_217043_().m_188503_(StiltPhyllosensEntity.STROLL_INTERVAL) != 0) {
                return false;
            }
            return this.mob.playerWithin(StiltPhyllosensEntity.STROLL_RANGE);
        }

        @Override
        public void m_8056_() {
            // Planning needs a ServerLevel; on any other level the goal starts without picking a
            // target.
            if (!(this.mob.m_9236_() instanceof ServerLevel sl)) {
                return;
            }
            // 最多采样 6 个候选点，取第一个可行的。
            for (int i = 0; i < 6; i++) {
                // floor(x+0.5) plus a random value from 0 to 28, minus 14, gives an offset of
                // −14..+14. For x=10.3 the base is 10, so tx falls between −4 and 24.
                int tx = Mth.m_14107_(this.mob.m_20185_() + 0.5)
                        + this.mob.m_217043_().m_188503_(29) - 14;
                int tz = Mth.m_14107_(this.mob.m_20189_() + 0.5)
                        + this.mob.m_217043_().m_188503_(29) - 14;
                // Each candidate column is checked by StiltPlanner, starting 5 below the body's y;
                // null means the column is rejected and the next sample is tried.
                StiltPlanner.Node node = StiltPlanner.evaluate(sl, this.mob.walker.p, tx, tz, this.mob.m_20186_() - 5);
                if (node == null) {
                    continue;
                }
                PathNavigation nav = this.mob.m_21573_();
                // Uses the node's b() as the target height. The call goes through StiltNavigation
                // to walker.goTo. If all six samples fail, nothing moves and m_8045_ ends the
                // goal.
                nav.m_26519_(tx, node.b(), tz, 1.0);
                return;
            }
        }

        @Override
        public boolean m_8045_() {
            // The goal lasts as long as the walker is moving.
            return this.mob.walker.moving();
        }

        @Override
        public void m_8041_() {
            // Stopping the goal also stops the walker, so an interrupted stroll does not keep
            // walking.
            this.mob.walker.stop();
        }
    }
}
