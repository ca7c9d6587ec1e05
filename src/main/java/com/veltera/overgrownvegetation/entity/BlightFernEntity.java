/*
 * A walking fern whose server tick follows one of two paths. In field mode it runs a rooting state
 * machine. A countdown falls every 20 ticks, faster where moisture is high, and ends early when
 * the fern stops making progress. The fern then takes a footing spot from SporeSprouts, is held
 * there for ROOT_TICKS, places the rooted plant and removes itself, or retries after a failure.
 * Outside field mode it drives a CorruptionSpreader at a staggered interval, and once that
 * finishes it disappears and spawns the next generation. Two synced flags carry the rooting and
 * finished states to the client's GeckoLib animations and particles.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.BlightFernRootedPuffs;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.BlightFernSelfSpread;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 湿った場所を求めて歩くシダ。フィールド配備では足場を見つけて根を下ろし苗に還る。
 * それ以外では周囲に腐敗を広げ、広げ終わると消える。
 */
public class BlightFernEntity extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ROOT_ANIM = RawAnimation.begin().thenPlayAndHold("root");
    /** 穂の袋の脈動アニメ。 */
    private static final RawAnimation SACS_ANIM = RawAnimation.begin().thenLoop("sacs");
    /** 歩きアニメの基準速度。 */
    private static final double WALK_ANIM_REF = 0.0434;

    /** 発根にかかる tick 数。 */
    static final int ROOT_TICKS = 30;

    /**
     * Set to true when a rooting spot is chosen and back to false only when placement fails;
     * isRooting reads it on both sides.
     */
    private static final EntityDataAccessor<Boolean> DATA_ROOTING =
        SynchedEntityData.m_135353_(BlightFernEntity.class, EntityDataSerializers.f_135035_);
    /** 腐敗の拡散が完了したか。 */
    private static final EntityDataAccessor<Boolean> DATA_SPREAD_FINISHED =
        SynchedEntityData.m_135353_(BlightFernEntity.class, EntityDataSerializers.f_135035_);
    /**
     * One spreader per fern, written to and read from the entity tag; outside field mode, its
     * finished state decides when the fern disappears.
     */
    private final CorruptionSpreader spreader = new CorruptionSpreader();

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public BlightFernEntity(EntityType<? extends BlightFernEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
        // The step height is applied here and again in m_7378_ after super has read the tag, so
        // its base stays at 1.0 in both cases.
        this.applyStepHeight();
    }

    /** 段差の高さ属性を既定値に戻す。 */
    private void applyStepHeight() {
        // If this mob's attribute map has no such instance, the method does nothing.
        net.minecraft.world.entity.ai.attributes.AttributeInstance stepHeight =
            this.m_21051_(com.veltera.overgrownvegetation.port.entity.PortAttributes.STEP_HEIGHT.get());
        if (stepHeight != null) {
            stepHeight.m_22100_(
                com.veltera.overgrownvegetation.port.entity.PortAttributes.stepHeightBase(1.0));
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SPREAD_FINISHED, false);
        this.f_19804_.m_135372_(DATA_ROOTING, false);
    }

    /** 発根中か（移動不能）。 */
    public boolean isRooting() {
        return this.f_19804_.m_135370_(DATA_ROOTING);
    }

    // ── geo/anim ──────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Transition length 4. The speed is reset to 1.0 on every pass, so the walk scaling never
        // carries over into the root or idle clips.
        registrar.add(new PhaseKeepingAnimationController<>(this, "main", 4, state -> {
            state.getController().setAnimationSpeed(1.0);
            // Rooting is checked before walking, so a fern being slid onto its spot still shows
            // the root clip.
            if (this.isRooting()) return state.setAndContinue(ROOT_ANIM);
            if (MobAnimation.isWalking(state)) {
                state.getController().setAnimationSpeed(MobAnimation.walkSpeedFor(this, WALK_ANIM_REF));
                return state.setAndContinue(WALK_ANIM);
            }
            return state.setAndContinue(IDLE_ANIM);
        }));
        // 袋アニメのキーフレーム指示で、歩行中のみクライアント側に胞子を吹く
        registrar.add(new AnimationController<>(this, "sacs", 0,
            state -> state.setAndContinue(SACS_ANIM))
            .setCustomInstructionKeyframeHandler(event -> {
                // isRooting reads the synced flag, so the puffs stop as soon as the server marks
                // the fern as rooting.
                if (this.m_9236_().m_5776_() && !this.isRooting()) {
                    BlightFernRootedPuffs.puffWalking(this, this.f_20883_,
                        event.getKeyframeData().getInstructions());
                }
            }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ── 属性 ──────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        // The String overload lets a caller choose the MobStats key; this one fixes it to
        // blight_fern.
        return createAttributes("blight_fern");
    }

    public static AttributeSupplier.Builder createAttributes(String id) {
        return MobStats.apply(Mob.m_21552_(), id);
    }

    protected void m_8099_() {
        // This is the only goal. MoistStrollGoal refuses to start outside field mode, so a fern
        // there has no goal that moves it.
        this.f_21345_.m_25352_(1, new MoistStrollGoal(this));
    }

    /** 水中でも空気が減らない。 */
    protected int m_7302_(int air) {
        return air;
    }

    /**
     * 足場として立てるか。空気か水の中で、下が溶岩でなく上面のしっかりした固体。
     */
    static boolean footing(Level level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        net.minecraft.world.level.material.FluidState fluid = level.m_6425_(pos);
        // The fern's own cell must have an empty fluid state or fluid in tag f_13131_. The block
        // below must not hold f_13132_ fluid and must pass m_60783_ for its UP face.
        boolean liquidSpot = fluid.m_76178_()
            || fluid.m_205070_(FluidTags.f_13131_);
        return liquidSpot
            && !level.m_6425_(below).m_205070_(FluidTags.f_13132_)
            && level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    /** 水中の足場。 */
    static boolean seabed(Level level, BlockPos pos) {
        // A cell must contain f_13131_ fluid here, while dryShore needs an empty fluid state, so
        // no cell counts as both.
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_) && footing(level, pos);
    }

    /**
     * 水に隣接する乾いた足場（水平 4 方向・同じ高さか 1 段下に水がある）。
     */
    static boolean dryShore(Level level, BlockPos pos) {
        if (!footing(level, pos) || !level.m_6425_(pos).m_76178_()) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Eight probes, one for each of the four horizontal neighbours at dy −1 and at dy 0; the
        // method returns on the first hit.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 0; dy++) {
                cursor.m_122178_(pos.m_123341_() + side.m_122429_(), pos.m_123342_() + dy,
                    pos.m_123343_() + side.m_122431_());
                if (level.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) return true;
            }
        }
        return false;
    }

    /** 水平 radius・上下 3 の範囲で最も近い足場。なければ null。 */
    static BlockPos nearestFooting(Level level, BlockPos origin, int radius) {
        // Scans a (2r+1)² × 7 box; for example, radius 4 gives 9×9×7 = 567 cells. Only a strictly
        // smaller distance replaces best, so on a tie the first cell found wins.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -3; y <= 3; y++) {
                    cursor.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    // The cell's own state must also pass m_247087_, on top of footing.
                    if (level.m_8055_(cursor).m_247087_() && footing(level, cursor)) {
                        double dist = cursor.m_123331_(origin);
                        if (dist < bestDist) {
                            bestDist = dist;
                            // best takes m_7949_ of the cursor rather than the cursor itself,
                            // which the loop keeps overwriting.
                            best = cursor.m_7949_();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * The value −1 makes tickRooting draw a fresh wander delay on the first field tick. It is
     * saved as RootIn, so a loaded fern resumes its countdown.
     */
    private int rootIn = -1;                 // 次の発根までの残り（-1＝未設定）
    private net.minecraft.world.phys.Vec3 stuckFrom;   // 詰まり検出用の前回位置
    /**
     * Rises by 20 at each 20-tick check while the fern stays within 0.25 blocks and stuckWanting
     * is set, and falls back to 0 once it moves.
     */
    private int stuckTicks;
    private boolean stuckWanting;            // この 20 tick の間に移動しようとしたか
    private net.minecraft.core.BlockPos rootSpot;   // 発根中の足場（非 null＝発根中）
    private int rootTicks;                   // 発根開始からの経過
    /**
     * From 3 failures on, tickRooting searches radius 4 instead of using its own cell or radius 1.
     * This counter is not saved, so it starts again at 0 after loading.
     */
    private int rootFailures;                // 発根の失敗回数
    /**
     * Both conditions are read on every call, so a fern switches between rooting and spreading
     * whenever either of them changes.
     */
    private boolean fieldMode() { return SporeSprouts.fieldLevel(this.m_9236_())
        && SporeFieldServer.enabled(); }

    /**
     * 周囲の湿り気。ネザーでは周りの溶岩が少ないほど高く、それ以外では雨・夜・近くの水で上がる。
     */
    static double moisture(Level level, BlockPos pos) {
        // This branch counts f_13132_ fluid cells in a 9×9×4 box. No cells gives 1.0; otherwise
        // the result is 0.6 − 0.05 per cell, floored at 0. For example, 4 cells give 0.4, and 12
        // or more give 0.
        if (level.m_46472_() == Level.f_46429_) {
            int waterCount = 0;
            BlockPos.MutableBlockPos moistCursor = new BlockPos.MutableBlockPos();
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -2; y <= 1; y++) {
                moistCursor.m_122178_(pos.m_123341_() + x, pos.m_123342_() + y, pos.m_123343_() + z);
                if (level.m_6425_(moistCursor).m_205070_(FluidTags.f_13132_)) waterCount++;
            }
            return waterCount == 0 ? 1.0 : Math.max(0.0, 0.6 - waterCount * 0.05);
        }
        double value = 0.0;
        if (level.m_46758_(pos.m_7494_())) value += 1.0;                  // 雨天
        // The time wraps at 24000, so the 0.5 bonus applies for day times 13000 through 22999.
        long dayTime = level.m_46468_() % 24000L;
        if (dayTime >= 13000L && dayTime < 23000L) value += 0.5;          // 夜
        BlockPos.MutableBlockPos moistCursor = new BlockPos.MutableBlockPos();
        // 50 cells at 0.4 each. Example: rain (1.0) + night (0.5) + two wet cells (0.8) = 2.3,
        // which clears the 0.8 threshold used by the goal and by tickRooting.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -1; y <= 0; y++) {
            moistCursor.m_122178_(pos.m_123341_() + x, pos.m_123342_() + y, pos.m_123343_() + z);
            if (level.m_6425_(moistCursor).m_205070_(FluidTags.f_13131_)) value += 0.4;   // 近くの水
        }
        if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) value = Math.max(value, 3.0); // 水中
        return value;
    }

    /**
     * フィールド配備時の移動ゴール。周囲の足場候補から湿り気と水辺のスコアが最も高い所へ歩く。
     */
    static final class MoistStrollGoal extends net.minecraft.world.entity.ai.goal.RandomStrollGoal {
        MoistStrollGoal(net.minecraft.world.entity.PathfinderMob mob) { super(mob, 1.0, 40); }

        @Override
        public boolean m_8036_() {
            if (!(this.f_25725_ instanceof BlightFernEntity gate)) return false;
            if (!gate.fieldMode() || gate.isRooting()) return false;   // フィールド外・発根中は動かない
            if (this.f_25725_.m_21133_(Attributes.f_22279_) <= 0.0) return false;
            // Uses the same 0.8 threshold at which tickRooting cuts its countdown by 60 instead of
            // 20 per check.
            if (this.f_25725_.m_20096_() && moisture(this.f_25725_.m_9236_(),
                    this.f_25725_.m_20183_()) >= 0.8) return false;   // 十分湿った地上なら留まる
            return super.m_8036_();
        }

        @Override
        protected net.minecraft.world.phys.Vec3 m_7037_() {
            net.minecraft.world.level.Level level = this.f_25725_.m_9236_();
            BlockPos origin = this.f_25725_.m_20183_();
            BlockPos best = null;
            double bestScore = -1.0;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Each sample shifts x and z by m_188503_(21) − 10 and scans from 4 above down to 6
            // below, keeping the first cell from the top that qualifies.
            for (int count = 0; count < 10; count++) {                    // 候補は 10 列
                int x = origin.m_123341_() + this.f_25725_.m_217043_().m_188503_(21) - 10;
                int z = origin.m_123343_() + this.f_25725_.m_217043_().m_188503_(21) - 10;
                BlockPos grounded = null;
                for (int y = origin.m_123342_() + 4; y >= origin.m_123342_() - 6; y--) {
                    cursor.m_122178_(x, y, z);
                    net.minecraft.world.level.block.state.BlockState col = level.m_8055_(cursor);
                    if (col.m_247087_() && footing(level, cursor)) { grounded = cursor.m_7949_(); break; }
                }
                if (grounded == null) continue;
                // Example: a seabed cell at moisture 3.0 scores 4.5 plus jitter, which beats a dry
                // shore at moisture 2.0 (3.0). If none of the ten samples finds footing, the goal
                // gets null.
                double score = moisture(level, grounded)
                    + (seabed(level, grounded) ? 1.5 : dryShore(level, grounded) ? 1.0 : 0.0)
                    + this.f_25725_.m_217043_().m_188500_() * 0.2;   // わずかなばらつき
                if (score > bestScore) { bestScore = score; best = grounded; }
            }
            // Marks an intent to move, so tickRooting's stuck check counts time spent without
            // progress.
            if (best != null && this.f_25725_ instanceof BlightFernEntity gate) gate.stuckWanting = true;
            return best == null ? null : net.minecraft.world.phys.Vec3.m_82539_(best);
        }
    }

    // 描画判定用の範囲を水平 0.9・上 1.8 広げる
    @Override
    public net.minecraft.world.phys.AABB m_6921_() {
        return this.m_20191_().m_82377_(0.9, 0.0, 0.9).m_82363_(0.0, 1.8, 0.0);
    }

    public CorruptionSpreader getSpreader() {
        return this.spreader;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only draws particles; every state change below happens on the server.
        if (this.m_9236_().m_5776_()) {
            this.spawnAmbientParticles();
            return;
        }
        // Field mode takes over completely: the spreader never runs there, and a dying fern stops
        // its rooting steps.
        if (this.m_9236_() instanceof ServerLevel fieldLevel && this.fieldMode()) {
            if (!this.m_21224_()) {
                this.tickRooting(fieldLevel);
            }
            return;
        }
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            if (this.m_21224_()) {
                return;
            }
            // The synced flag is written only when it differs, so it changes at most once per
            // state change.
            boolean finished = this.spreader.isFinished();
            if (this.f_19804_.m_135370_(DATA_SPREAD_FINISHED) != finished) {
                this.f_19804_.m_135381_(DATA_SPREAD_FINISHED, finished);
            }
            if (finished) {
                this.spawnFinishPoof(serverLevel);
                this.m_146870_();
                // Runs after discard, passing the fern's position, the configured radius and the
                // number of blocks this spreader corrupted.
                BlightFernSelfSpread.spawnNextGeneration(serverLevel, this.m_20183_(),
                        OvergrownVegetationConfig.COMMON.corruptionRadius.get(), this.spreader.getCorruptedCount());
                return;
            }
            this.spreader.seedGround(serverLevel, this.m_20183_());
            // 個体ごとに位相をずらして一定間隔で拡散する
            int interval = OvergrownVegetationConfig.COMMON.tickInterval.get();
            // floorMod keeps the offset within 0..interval−1 even for negative hashes. For
            // example, interval 20 and hash −3 give offset 17, so spreading happens at ages 3, 23,
            // 43 and so on.
            int offset = Math.floorMod(this.m_20148_().hashCode(), interval);
            if ((this.f_19797_ + offset) % interval == 0) {
                int before = this.spreader.getCorruptedCount();
                this.spreader.tick(serverLevel, this.m_20183_());
                // Only the increase from this one spread step is recorded.
                CorruptionCounter.record(serverLevel, this.spreader.getCorruptedCount() - before);
            }
        }
    }

    private void tickRooting(ServerLevel level) {
        if (this.rootSpot != null) {
            this.tickRootDown(level);
            return;
        }
        SporeFieldTable table = DesignData.sporeField();
        if (this.rootIn < 0) {
            // Draws a delay from wanderMin to wanderMax inclusive. If max is below min, the bound
            // becomes 1 and the delay is just wanderMin.
            this.rootIn = table.wanderMin()
                + this.f_19796_.m_188503_(Math.max(1, table.wanderMax() - table.wanderMin() + 1));
        }
        // Everything below runs once every 20 ticks, so stuckTicks and the countdown move in steps
        // of 20.
        if (this.f_19797_ % 20 != 0) {
            return;
        }
        if (!this.m_21573_().m_26571_()) {
            this.stuckWanting = true;
        }
        // 動こうとしているのに位置が変わらなければ詰まりとみなし、早めに発根する
        if (this.stuckFrom != null && this.m_20182_().m_82557_(this.stuckFrom) < 0.0625) {
            if (this.stuckWanting) {
                this.stuckTicks += 20;
            }
            if (this.stuckTicks >= table.stuckRootTicks()) {
                this.rootIn = 0;
            }
        } else {
            this.stuckTicks = 0;
            this.stuckWanting = false;
        }
        this.stuckFrom = this.m_20182_();
        double wetness = moisture(level, this.m_20183_());
        // Example: rootIn 600 runs out after 30 checks (600 ticks) in dry places, but after 10
        // checks (200 ticks) where moisture is at least 0.8.
        this.rootIn = Math.max(0, this.rootIn - (wetness >= 0.8 ? 60 : 20));
        // While CorruptionSwitch is off, the countdown stays at 0 and this check repeats every 20
        // ticks without rooting.
        if (this.rootIn <= 0 && this.m_20096_()) {
            if (CorruptionSwitch.isOff()) {
                return;
            }
            // SporeSprouts.rootedSpot turns the base cell into the final spot, or into null, which
            // counts as a failure.
            BlockPos base = this.rootFailures >= 3 ? nearestFooting(level, this.m_20183_(), 4)
                : footing(level, this.m_20183_()) ? this.m_20183_() : nearestFooting(level, this.m_20183_(), 1);
            BlockPos spot = base == null ? null : SporeSprouts.rootedSpot(level, base);
            if (spot != null) {
                this.rootSpot = spot;
                this.rootTicks = 0;
                this.m_21573_().m_26573_();
                this.f_19804_.m_135381_(DATA_ROOTING, true);
            } else {
                this.rootFailures++;
                // A failure costs 100 more countdown units: five checks when dry, or two when wet
                // (100 → 40 → 0).
                this.rootIn = 100;
            }
        }
    }

    private void tickRootDown(ServerLevel level) {
        this.rootTicks++;
        // Navigation is stopped on every tick, so no goal can pull the fern off its spot during
        // rooting.
        this.m_21573_().m_26573_();
        double targetX = this.rootSpot.m_123341_() + 0.5;
        double targetZ = this.rootSpot.m_123343_() + 0.5;
        // 最初の 10 tick で足場の中心へ寄せる
        if (this.rootTicks <= 10) {
            // Each of the first 10 ticks closes 30% of the remaining horizontal gap, leaving
            // 0.7^10 ≈ 2.8% of it; a fern 0.5 blocks off ends about 0.014 away.
            this.m_6034_(this.m_20185_() + (targetX - this.m_20185_()) * 0.3, this.m_20186_(),
                this.m_20189_() + (targetZ - this.m_20189_()) * 0.3);
        }
        if (this.rootTicks < ROOT_TICKS) {
            return;
        }
        // Success removes the fern. Failure clears the spot and the flag, so tickRooting resumes
        // its countdown with rootFailures increased.
        if (SporeSprouts.placeRootedAt(level, this.rootSpot, this.f_20883_, true)) {
            this.spawnRootPoof(level);
            this.m_146870_();
        } else {
            this.rootSpot = null;
            this.f_19804_.m_135381_(DATA_ROOTING, false);
            this.rootFailures++;
            this.rootIn = 100;
        }
    }

    public String rootDebugForTests() {
        return "rootIn " + this.rootIn + "・失敗 " + this.rootFailures + "・つっかえ "
            + this.stuckTicks + "・足場 " + footing(this.m_9236_(), this.m_20183_()) + "・位置 "
            + this.m_20183_().m_123344_() + "・ナビ "
            + (this.m_21573_().m_26571_() ? "なし" : "あり");
    }

    public void rootSoonForTests() {
        // The next 20-tick check then tries to root, still only while m_20096_ holds and
        // CorruptionSwitch is on.
        this.rootIn = 0;
    }

    private void spawnRootPoof(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_175833_, this.m_20185_(), this.m_20186_() + 0.4, this.m_20189_(),
            16, 0.6, 0.3, 0.6, 0.01);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
            ModSounds.G1_ROOT_BREAK.get(), this.m_5720_(), 1.0F, 0.8F);
    }

    private void spawnFinishPoof(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_175833_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
            60, 1.2, 1.4, 1.2, 0.02);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
            ModSounds.G1_SAC_BURST.get(), this.m_5720_(), 1.0F, 0.8F);
    }

    private void spawnAmbientParticles() {
        if (this.f_19804_.m_135370_(DATA_SPREAD_FINISHED)) {
            return;
        }
        // Emits only when m_188503_(6) returns 0, at a point inside a box 1.6 wide and 2.4 tall
        // around the fern.
        if (this.f_19796_.m_188503_(6) != 0) {
            return;
        }
        double x = this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 1.6;
        double y = this.m_20186_() + this.f_19796_.m_188500_() * 2.4;
        double z = this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 1.6;
        // The choice follows m_20069_: f_123795_ drifting up at 0.05, or otherwise f_175833_
        // sinking at −0.01.
        this.m_9236_().m_7106_(this.m_20069_() ? ParticleTypes.f_123795_ : ParticleTypes.f_175833_,
            x, y, z, 0.0, this.m_20069_() ? 0.05 : -0.01, 0.0);
    }

    /** 遠く離れても消えない。 */
    public boolean m_6785_(double distanceToClosestPlayerSqr) {
        return false;
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        // 地上で静止しているときは移動計算を省き、足元ブロックの踏みつけ処理だけ行う
        if (!this.m_9236_().m_5776_() && OvergrownVegetationConfig.COMMON.blightFernDormantPhysics.get()
                && this.m_21573_().m_26571_() && travelVector.m_82556_() < 1e-07 && this.isSettled()) {
            BlockPos below = this.m_216999_();
            BlockState state = this.m_9236_().m_8055_(below);
            // Only the below block's m_141947_ callback runs here; m_146872_ and m_267651_(false)
            // are then called in place of super's movement step.
            state.m_60734_().m_141947_(this.m_9236_(), below, state, this);
            this.m_146872_();
            this.m_267651_(false);
            return;
        }
        super.m_7023_(travelVector);
    }

    /** しっかりした床の上で止まっているか。 */
    private boolean isSettled() {
        if (!this.m_20096_() || this.m_20068_() || this.m_20159_() || this.m_21023_(MobEffects.f_19620_)) {
            return false;
        }
        Vec3 motion = this.m_20184_();
        // Any horizontal speed above 1e-7, or any vertical speed above 0 or below −0.1, counts as
        // moving.
        if (Math.abs(motion.f_82479_) > 1e-07 || Math.abs(motion.f_82481_) > 1e-07
                || motion.f_82480_ > 0.0 || motion.f_82480_ < -0.1) {
            return false;
        }
        BlockPos below = this.m_216999_();
        if (!this.m_9236_().m_8055_(below).m_60783_(this.m_9236_(), below, Direction.UP)) {
            return false;
        }
        // The feet must sit within 0.001 of the top of the block below; for example, y 64.0005
        // over a block at y 63 passes.
        return Math.abs(this.m_20186_() - (below.m_123342_() + 1.0)) < 0.001;
    }

    public boolean m_5830_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    protected void m_7324_(Entity entity) {}

    protected void m_6138_() {}

    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.BLIGHT_FERN_HURT.get();
    }

    protected SoundEvent m_5592_() {
        return ModSounds.BLIGHT_FERN_DEATH.get();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the spreader state and RootIn are written. rootSpot and rootTicks are not, so after
        // loading, rooting starts again from the countdown.
        this.spreader.save(tag);
        tag.m_128405_("RootIn", this.rootIn);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.applyStepHeight();
        this.spreader.load(tag);
        // Without the key, rootIn stays at −1 and a fresh wander delay is drawn.
        if (tag.m_128441_("RootIn")) {
            this.rootIn = tag.m_128451_("RootIn");
        }
        // 保存された大きさ属性を既定値に戻す
        AttributeInstance scale = this.m_21051_(PortAttributes.SCALE.get());
        if (scale != null) {
            // The base value comes from the default attribute table registered for BLIGHT_FERN,
            // not from the tag.
            scale.m_22100_(DefaultAttributes.m_22297_(ModEntities.BLIGHT_FERN.get())
                .m_22253_(PortAttributes.SCALE.get()));
        }
    }
}
