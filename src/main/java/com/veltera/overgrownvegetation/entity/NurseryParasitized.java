/*
 * Runs a stationary nursery mob whose server-side state machine performs one timed action at a
 * time. When idle, it first hatches a mob it has already bought; otherwise it counts down to
 * buying one from the forest director, and otherwise it counts down to spitting a blight fern onto
 * a free spot nearby. Each action is a synced action id plus a synced variant slot that the
 * animation controller reads, together with server-only countdowns, and the fern or hatch lands at
 * a fixed age within the action. Lifetime sprout and hatch counters are checked against director
 * table limits; once either limit is reached, the nursery kills itself and withers. Timers,
 * counters, the yaw and any pending purchase are written to and read back from the entity tag.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.director.BaseRaids;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.entity.g1.G1Nursery;
import com.veltera.overgrownvegetation.entity.g1.G1Unbury;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 寄生苗圃本体——育苗状态机 + 原地固定（不可推挤、不受击退、朝向锁死）+ 动画（idle / 出土 emerge / 各动作 + 枯萎死亡）。
 *
 * <p>空闲时先孵化已购得的实体，再低频向导演试购，最后周期性在附近吐出蕨。
 */
public class NurseryParasitized extends Monster implements ParasitizedMob, GeoEntity, G1Fate.Emerging {

    /**
     * Values of the synced ACTION field; the animation controller switches on them, so a new id
     * needs a matching case there.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_EMERGE = 1;
    public static final int ACTION_SPROUT = 2;
    public static final int ACTION_HATCH = 3;

    /**
     * Synced so clients can choose animations; SLOT is a 1-based variant index that starts at 1.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.m_135353_(NurseryParasitized.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SLOT =
            SynchedEntityData.m_135353_(NurseryParasitized.class, EntityDataSerializers.f_135028_);

    /**
     * nextSproutDelay draws uniformly between these bounds, both inclusive.
     */
    static final int SPROUT_INTERVAL_MIN = 1200;
    static final int SPROUT_INTERVAL_MAX = 2400;
    /**
     * A sprout is skipped once 3 ferns sit in the hitbox inflated by 16 horizontally and 6
     * vertically.
     */
    static final int FERN_LIMIT = 3;
    static final double FERN_LIMIT_RADIUS = 16;
    // 吐蕨落点环：近距 1.5 格 ~ 远距 4 格
    static final double FERN_NEAR = 1.5;
    static final double FERN_FAR = 4;
    /**
     * The swallowed flag is recomputed on ticks where the tick counter mod 100 equals 1, offset
     * from the unbury check at mod 40 equals 0.
     */
    static final int SWALLOWED_CHECK = 100;
    /**
     * Example: 600 configured ticks at speed 2.0 gives round(600 / 2.0) = 300; a speed of zero or
     * below is treated as 0.01, which makes the interval 100 times longer, and the result is never
     * below 1.
     */
    static int hatchAskInterval() {
        // 按难度倍率折算试购间隔，倍率下限 0.01
        double speed = WorldDifficultyData.ofCurrent(DifficultySetting.NURSERY_SPEED);
        return Math.max(1, (int) Math.round(DesignData.director().nurseryHatchAskTicks / Math.max(0.01, speed)));
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlayAndHold("emerge");
    private static final RawAnimation WITHER = RawAnimation.begin().thenPlayAndHold("death_wither");
    /**
     * Shared by all instances and filled lazily from the animation controller, keyed by names such
     * as "hatch_2".
     */
    private static final Map<String, RawAnimation> ONCE = new HashMap<>();
    private static RawAnimation once(String name) {
        return ONCE.computeIfAbsent(name, n -> RawAnimation.begin().thenPlay(n));
    }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Resolved on first use by nursery(); do not read it directly.
     */
    private G1Nursery nursery;
    /**
     * actionLeft counts down to the end of the action, while actionAge counts up from 0 and times
     * the moment the fern or hatch lands.
     */
    private int actionLeft;
    private int actionAge;
    /**
     * A value of -1 means unset, and the main loop draws a fresh value on its next server tick;
     * this also happens after loading a tag that lacks the key.
     */
    private int sproutIn = -1;
    private int hatchAskIn = -1; // 试购倒计时（非随机）；读档缺省时重新计时
    private boolean swallowed;
    /** 已购待孵的实体（写档存注册名）+ 当时的实付价 */
    @Nullable
    private EntityType<? extends Mob> hatching;
    /**
     * Price reported by the director for the pending purchase; it is handed to
     * ForestEconomy.markPaid at hatch time and then reset to 0.
     */
    private double hatchPaid;
    /**
     * NaN means not yet captured; the first server tick or a loaded tag sets it.
     */
    private float anchorYaw = Float.NaN; // 固定朝向，首个服务端 tick 时记下
    /**
     * When non-null, this overrides the computed swallowed flag; set only through the test hooks.
     */
    @Nullable
    private Boolean swallowedOverride;
    @Nullable
    private List<Supplier<? extends EntityType<? extends Mob>>> spawnPoolOverride;
    /**
     * Lifetime counters compared by spent(); each is bumped at the landing moment even if
     * placement or spawning fails.
     */
    private int sprouted;
    private int hatches;

    public NurseryParasitized(EntityType<? extends NurseryParasitized> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    /**
     * Falls back to ZOMBIE when G1Nursery.of knows no variant for this entity type, and caches the
     * result after the first call.
     */
    public G1Nursery nursery() {
        if (nursery == null) {
            nursery = G1Nursery.of(this.m_6095_());
            if (nursery == null) {
                nursery = G1Nursery.ZOMBIE;
            }
        }
        return nursery;
    }

    /**
     * Health comes from the variant's table; the other two attributes are fixed values.
     */
    public static AttributeSupplier.Builder attributes(G1Nursery nursery) {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, nursery.health)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // 无 AI 目标
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // SLOT starts at 1 so variant names resolve to suffix _1 before any action picks one.
        this.f_19804_.m_135372_(ACTION, ACTION_NONE);
        this.f_19804_.m_135372_(SLOT, 1);
    }

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    public int slot() {
        return this.f_19804_.m_135370_(SLOT);
    }

    /**
     * Overwrites any running action without finishing it; only ACTION is synced, while both
     * counters stay server-side.
     */
    private void begin(int action, int ticks) {
        this.f_19804_.m_135381_(ACTION, action);
        this.actionLeft = ticks;
        this.actionAge = 0;
    }

    // ---- 抗扰：关闭推挤与击退 ----

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public void m_147240_(double strength, double xRatio, double zRatio) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    // 水平速度清零、不接受移动输入，只保留竖直方向
    @Override
    public void m_7023_(Vec3 input) {
        // Horizontal velocity is cleared both before and after the inherited step, so neither
        // leftover nor newly added sideways motion survives, while vertical speed is kept so the
        // nursery can still fall.
        m_20334_(0, m_20184_().f_82480_, 0);
        super.m_7023_(Vec3.f_82478_);
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Two extra damage types are ignored on top of the inherited rules.
        return source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268613_)
                || super.m_6673_(source);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false; // 远离玩家时不消失
    }

    @Override
    public int m_8085_() {
        return 0;
    }

    // ---- 出土 / 吞没 ----

    @Override
    public void startEmerge() {
        // Emerge lasts 60 ticks and runs through the normal action countdown; the sound plays only
        // on the server.
        begin(ACTION_EMERGE, 60);
        if (!m_9236_().m_5776_()) {
            this.m_5496_(ModSounds.G1_PLANT_EMERGE.get(), 1.0F, 1.0F);
        }
    }

    public boolean isEmerging() {
        return action() == ACTION_EMERGE;
    }

    public boolean swallowed() {
        // A test override wins over the flag computed by checkSwallowed.
        return swallowedOverride != null ? swallowedOverride : swallowed;
    }

    private void checkSwallowed(ServerLevel level) {
        // True only when the level's dimension key matches the one compared here and PhaseData
        // marks the chunk under the nursery as overgrown.
        swallowed = level.m_46472_() == Level.f_46428_
                && PhaseData.get(level).isOvergrownChunk(new ChunkPos(this.m_20183_()));
    }

    // ---- 主循环 ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only align body and head to the entity's yaw; all state changes happen on the
        // server.
        if (m_9236_().m_5776_()) {
            // 客户端：身体与头部朝向跟随实体朝向
            this.f_20883_ = this.m_146908_();
            this.f_20885_ = this.m_146908_();
            return;
        }
        // Every server tick rewrites each yaw field from the anchor, so outside turning never
        // sticks.
        if (Float.isNaN(anchorYaw)) {
            anchorYaw = this.m_146908_();
        }
        this.m_146922_(anchorYaw);
        this.f_19859_ = anchorYaw;
        this.f_20883_ = anchorYaw;
        this.f_20884_ = anchorYaw;
        this.f_20885_ = anchorYaw;
        this.f_20886_ = anchorYaw;
        // A dead nursery keeps its yaw pinned but runs no timers or actions.
        if (!this.m_6084_() || !(m_9236_() instanceof ServerLevel sl)) {
            return;
        }
        if (f_19797_ % 40 == 0) {
            G1Unbury.liftIfBuried(this);
        }
        if (f_19797_ % SWALLOWED_CHECK == 1) {
            checkSwallowed(sl);
        }
        if (sproutIn < 0) {
            sproutIn = nextSproutDelay();
        }
        if (hatchAskIn < 0) {
            hatchAskIn = hatchAskInterval();
        }

        // While an action runs, the idle logic below is skipped entirely, and no timers decrement.
        int action = action();
        if (action != ACTION_NONE) {
            // The age is checked before it increments, so the fern lands on the 13th tick of the
            // 32-tick sprout, and the hatch lands on the 25th tick of the 60-tick hatch.
            if (action == ACTION_SPROUT && actionAge == 12) {
                sproutFern(sl); // 吐出瞬间落地
            }
            if (action == ACTION_HATCH && actionAge == 24) {
                this.m_5496_(ModSounds.G1_SAC_BURST.get(), 1.0F, 0.8F);
                hatch(sl); // 破囊瞬间落地
            }
            actionAge++;
            if (--actionLeft <= 0) {
                // The spent check runs when an action finishes (and again while idle), so the last
                // sprout or hatch plays out in full before the nursery dies.
                begin(ACTION_NONE, 0);
                // Checking here and again while idle lets the last sprout or hatch animation
                // finish before the nursery dies.
                if (spent()) {
                    this.m_6074_(); // 名额耗尽即枯死
                }
            }
            return;
        }

        if (spent()) {
            this.m_6074_(); // 名额耗尽即枯死
            return;
        }
        // 空闲时按序：先孵已购实体，再低频试购，最后吐蕨
        if (hatching != null) {
            // A purchase restored from a tag reaches this branch first, so it is hatched before
            // any new buying; the slot is random in 1..pods.
            this.f_19804_.m_135381_(SLOT, 1 + this.f_19796_.m_188503_(nursery().pods));
            begin(ACTION_HATCH, 60); // 破囊动作 3 秒
            return;
        }
        // The interval is reset before buying, so a failed purchase waits a full interval before
        // trying again.
        if (--hatchAskIn <= 0) {
            hatchAskIn = hatchAskInterval();
            List<Supplier<? extends EntityType<? extends Mob>>> pool = spawnPoolOverride != null
                    ? spawnPoolOverride
                    : ForestDirector.nurserySpawns();
            // buySpawn returns null when nothing was bought; lastBoughtPrice is read immediately
            // after a successful buy.
            EntityType<? extends Mob> pick = ForestDirector.get(sl)
                    .buySpawn(sl, f_19796_, pool, this.m_20182_(),
                            ForestEconomy.table().nurseryLocalFactor);
            if (pick != null) {
                hatching = pick;
                hatchPaid = ForestDirector.get(sl).lastBoughtPrice();
                this.f_19804_.m_135381_(SLOT, 1 + this.f_19796_.m_188503_(nursery().pods));
                begin(ACTION_HATCH, 60); // 破囊动作 3 秒
                return;
            }
        }
        // The sprout timer only counts on idle ticks without a purchase, and it resets even when
        // the checks below skip the sprout.
        if (--sproutIn <= 0) {
            sproutIn = nextSproutDelay();
            // 被吞没 / 附近蕨已满 / 植物生成被压制 → 不吐
            if (!swallowed() && fernsNearby(sl) < FERN_LIMIT
                    && !DirectorGates.plantSpawnsSuppressed(sl)) {
                this.f_19804_.m_135381_(SLOT, 1 + this.f_19796_.m_188503_(nursery().buds));
                begin(ACTION_SPROUT, 32);
                this.m_5496_(ModSounds.NURSERY_SPROUT.get(), 1.0F, 1.0F);
            }
        }
    }

    /**
     * The bound of 1201 yields 0..1200, so the delay falls between 1200 and 2400 ticks.
     */
    private int nextSproutDelay() {
        return SPROUT_INTERVAL_MIN + this.f_19796_.m_188503_(SPROUT_INTERVAL_MAX - SPROUT_INTERVAL_MIN + 1);
    }

    private int fernsNearby(ServerLevel level) {
        return level.m_45976_(BlightFernEntity.class,
                this.m_20191_().m_82377_(FERN_LIMIT_RADIUS, 6, FERN_LIMIT_RADIUS)).size();
    }

    /** 在 near~far 的环内随机找可站立的空位（脚下实心、身高两格无碰撞、无流体），找不到返回 null。 */
    @Nullable
    private BlockPos spotAround(ServerLevel level, double near, double far) {
        // Tries up to 16 random angle and distance pairs; for each, it scans heights from one
        // block above home down to two below and returns the first spot that passes.
        BlockPos home = this.m_20183_();
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2;
            double dist = near + f_19796_.m_188500_() * (far - near);
            int x = (int) Math.floor(this.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(this.m_20189_() + Math.sin(angle) * dist);
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos pos = new BlockPos(x, home.m_123342_() + dy, z);
                if (level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                        && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                        && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                        && level.m_6425_(pos).m_76178_()) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * The counter rises even when no spot is found, so a failed sprout still uses up lifetime.
     */
    private void sproutFern(ServerLevel level) {
        sprouted++;
        BlockPos pos = spotAround(level, FERN_NEAR, FERN_FAR);
        if (pos != null) {
            BlightFernPlacement.spawn(level, pos, MobSpawnType.MOB_SUMMONED);
        }
    }

    /**
     * Clearing the purchase first means a failed spawn is never retried.
     */
    private void hatch(ServerLevel level) {
        EntityType<? extends Mob> type = hatching;
        hatching = null; // 先清：失败也不重试
        if (type == null) {
            return;
        }
        // A tighter ring of 1 to 2.5 blocks is used than for ferns; if no spot is found, the mob
        // appears at the nursery's own position.
        BlockPos pos = spotAround(level, 1.0, 2.5);
        hatches++; // 名额即时消耗，生成失败也不退
        Mob born = (Mob) type.m_20615_(level);
        if (born == null) {
            return;
        }
        var place = pos != null ? Vec3.m_82539_(pos) : m_20182_();
        born.m_7678_(place.f_82479_, place.f_82480_, place.f_82481_, f_19796_.m_188501_() * 360.0F, 0.0F);
        // The finalize event fires with SPAWNER as the spawn type before the mob is added to the
        // level, followed by recording the price.
        ForgeEventFactory.onFinalizeSpawn(born, level, level.m_6436_(born.m_20183_()),
                MobSpawnType.SPAWNER, null, null);
        // 登记实付价
        ForestEconomy.markPaid(born, hatchPaid);
        hatchPaid = 0;
        level.m_7967_(born);
        // Raids are notified only after the mob has been added to the level.
        BaseRaids.onNurseryHatched(level, born);
    }

    /**
     * Either limit alone is enough; for example, hatches equal to nurseryLifeHatches makes the
     * nursery spent even with no sprouts.
     */
    public boolean spent() {
        DirectorTable table = DesignData.director();
        return hatches >= table.nurseryLifeHatches || sprouted >= table.nurseryLifeSprouts;
    }

    public int sprouted() {
        return sprouted;
    }

    public int hatches() {
        return hatches;
    }

    // ---- 死亡：枯萎 44 tick 后移除 ----

    @Override
    protected void m_6153_() {
        // The wither sound plays once, on the first death tick; removal comes at 44 ticks and only
        // on the server.
        if (f_20919_ == 0 && !m_9236_().m_5776_()) {
            this.m_5496_(ModSounds.G1_PLANT_WITHER.get(), 1.0F, 1.0F);
        }
        f_20919_++;
        if (f_20919_ >= 44 && !m_9236_().m_5776_() && !m_213877_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    // ---- 存档 ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // AnchorYaw is omitted while NaN, so loading keeps the NaN default.
        if (!Float.isNaN(anchorYaw)) {
            tag.m_128350_("AnchorYaw", anchorYaw);
        }
        tag.m_128405_("SproutIn", sproutIn);
        tag.m_128405_("HatchAskIn", hatchAskIn);
        tag.m_128405_("Sprouted", sprouted);
        tag.m_128405_("Hatches", hatches);
        // The purchase is stored as its registry name string; HatchPaid is omitted when zero and
        // read back as 0.
        if (hatching != null) {
            var id = BuiltInRegistries.f_256780_.m_7981_(hatching);
            tag.m_128359_("Hatching", id.toString());
        }
        if (hatchPaid > 0) {
            tag.m_128347_("HatchPaid", hatchPaid);
        }
    }

    /** 按注册名解析；只接受已注册的 Mob 类型，否则返回 null。 */
    @Nullable
    @SuppressWarnings("unchecked")
    static EntityType<? extends Mob> readHatching(CompoundTag tag) {
        // A missing key, an unparseable or unknown id, or a type whose class is not a Mob all
        // yield null, so loading drops the pending purchase.
        if (!tag.m_128441_("Hatching")) {
            return null;
        }
        var id = ResourceLocation.m_135820_(tag.m_128461_("Hatching"));
        if (id == null) {
            return null;
        }
        var type = BuiltInRegistries.f_256780_.m_6612_(id)
                .filter(t -> t.m_142225_() != null && Mob.class.isAssignableFrom(t.m_142225_()));
        return (EntityType<? extends Mob>) type.orElse(null);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("AnchorYaw")) {
            anchorYaw = tag.m_128457_("AnchorYaw");
        }
        // When a timer key is absent, the field stays at -1 and the main loop draws a new value.
        if (tag.m_128441_("SproutIn")) {
            sproutIn = tag.m_128451_("SproutIn");
        }
        if (tag.m_128441_("HatchAskIn")) {
            hatchAskIn = tag.m_128451_("HatchAskIn");
        }
        sprouted = tag.m_128451_("Sprouted");
        // Older tags with a boolean "Hatched" set to true load as fully hatched, which makes the
        // nursery spent; otherwise the count is 0.
        hatches = tag.m_128441_("Hatches") ? tag.m_128451_("Hatches")
                : (tag.m_128471_("Hatched") ? DesignData.director().nurseryLifeHatches : 0);
        hatching = readHatching(tag);
        hatchPaid = tag.m_128459_("HatchPaid");
    }

    // ---- 动画（各动作按 slot 选变体）----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Death overrides any action; emerge uses a zero transition so it snaps in immediately.
        registrar.add(new AnimationController<>(this, "act", 5, state -> {
            AnimationController ctrl = state.getController();
            if (this.m_21224_()) {
                ctrl.transitionLength(2);
                return state.setAndContinue(WITHER);
            }
            return switch (action()) {
                case ACTION_EMERGE -> {
                    ctrl.transitionLength(0);
                    yield state.setAndContinue(EMERGE);
                }
                case ACTION_SPROUT -> {
                    ctrl.transitionLength(2);
                    // The slot ranges over 1..buds for sprouts and 1..pods for hatches, so the
                    // model needs animations with those suffixes.
                    yield state.setAndContinue(once("sprout_" + slot()));
                }
                case ACTION_HATCH -> {
                    ctrl.transitionLength(2);
                    yield state.setAndContinue(once("hatch_" + slot()));
                }
                default -> {
                    ctrl.transitionLength(5);
                    yield state.setAndContinue(IDLE);
                }
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ---- 测试支撑 ----

    public void setSproutedForTests(int sprouted) {
        this.sprouted = sprouted;
    }

    public void setHatchesForTests(int hatches) {
        this.hatches = hatches;
    }

    public void setTimersForTests(int sproutIn, int hatchAskIn) {
        this.sproutIn = sproutIn;
        this.hatchAskIn = hatchAskIn;
    }

    public void setSwallowedForTests(@Nullable Boolean swallowed) {
        this.swallowedOverride = swallowed;
    }

    public void setSpawnPoolForTests(@Nullable List<Supplier<? extends EntityType<? extends Mob>>> pool) {
        this.spawnPoolOverride = pool;
    }
}
