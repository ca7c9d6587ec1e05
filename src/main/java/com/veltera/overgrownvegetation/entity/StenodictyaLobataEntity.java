package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.flyer.FlightBody;
import com.veltera.overgrownvegetation.entity.flyer.SkyFlyer;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A flocking {@link SkyFlyer} that perches under surfaces, fights the wind, and can emerge perched
 * from a block via {@link #emergeFrom}.
 */
public class StenodictyaLobataEntity extends SkyFlyer implements GeoEntity, ParasitizedMob {
    public static final String ID = "stenodictya_lobata";

    private static final FlightBody.Params PARAMS = new FlightBody.Params();
    static {
        // This one instance is shared by every entity and returned as is by flightParams(), so a
        // change made through it affects all of them.
        PARAMS.cruise = 0.35; PARAMS.minSpeed = 0.12; PARAMS.maxSpeed = 0.55; PARAMS.accel = 0.03; PARAMS.decel = 0.04;
        PARAMS.maxTurnDeg = 8; PARAMS.maxTurnCapDeg = 16; PARAMS.turnAccelDeg = 1.5; PARAMS.turnGain = 0.20;
        PARAMS.climbMax = 0.12; PARAMS.sinkMax = 0.10; PARAMS.vyAccel = 0.015; PARAMS.climbGain = 0.10;
        PARAMS.windFactor = 1.5;
        PARAMS.flutterDeg = 8; PARAMS.flutterBob = 0.30; PARAMS.flutterPeriod = 26;
    }

    /** Flight layer band and flock size. */
    public static final double LAYER_MIN = 2.0;
    public static final double LAYER_MAX = 8.0;
    public static final int FLOCK_MAX = 3;

    /** Per-part collision data — empty. */
    static final String[] PARTS = {};
    static final float[] PART_W = {};
    static final float[] PART_H = {};
    static final double[] PART_CENTERS = {};

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("rest");
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("takeoff").thenLoop("fly");
    private static final RawAnimation APPROACH = RawAnimation.begin().thenLoop("perch_approach");
    private static final RawAnimation LAND = RawAnimation.begin().thenPlay("perch_land").thenLoop("rest");
    // Branch takeoff staging: the windup plays and holds its last pose, then the perch takeoff runs into the fly loop.
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlayAndHold("perch_takeoff_windup");
    private static final RawAnimation PERCH_TAKEOFF = RawAnimation.begin().thenPlay("perch_takeoff").thenLoop("fly");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("emerge").thenLoop("rest");

    /** How long the emergence animation runs. */
    public static final int EMERGE_TICKS = 50;
    private static final EntityDataAccessor<Boolean> DATA_EMERGING =
            SynchedEntityData.m_135353_(StenodictyaLobataEntity.class, EntityDataSerializers.f_135035_);
    private int emergeUntil;

    /** Extra windup ticks granted right after a fresh perch. */
    public static final int WINDUP_TICKS = 4;
    /** Transition lengths (ticks) used when entering the various animations. */
    public static final int WINDUP_ENTRY = 1;
    static final int ENTRY_LAND = 2;
    static final int ENTRY_TAKEOFF_MID = 3;
    static final int ENTRY = 5;
    static final int ENTRY_WINDUP_MID_LAND = 4;
    static final int LAND_TICKS = 16;

    /** Tick at which the last approach-to-perch completed, set in {@link #m_8119_}. */
    private int perchedAt = Integer.MIN_VALUE;
    /** Previous fly mode, so perchedAt is set only on the tick the perch completes. */
    private int lastMode = -1;
    /** Animation currently selected, the tick it started and its transition length. */
    private RawAnimation curAnim;
    private int curStart;
    private int curEntry;

    public StenodictyaLobataEntity(EntityType<? extends StenodictyaLobataEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }

    public static FlightBody.Params flightParams() { return PARAMS; }

    @Override protected FlightBody.Params params() { return PARAMS; }
    @Override protected double layerMin() { return LAYER_MIN; }
    @Override protected double layerMax() { return LAYER_MAX; }
    @Override protected int flockMax() { return FLOCK_MAX; }
    @Override protected boolean looseFlock() { return true; }
    @Override protected boolean perchUnder() { return true; }
    @Override protected boolean fightsWind() { return true; }
    @Override protected boolean turnsWhilePerched() { return false; }

    // A takeoff within 18 ticks of perching gets a longer windup.
    @Override
    protected int takeoffWindupTicks() {
        // The long cast keeps the subtraction from overflowing while perchedAt is still
        // Integer.MIN_VALUE, so a mob that never perched gets the short windup. Perched at tick
        // 100: a takeoff at 110 gets 4 + 4 = 8 ticks, and one at 120 gets 4 + 1 = 5.
        return 4 + (((long) f_19797_ - perchedAt < 18) ? WINDUP_TICKS : 1);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Must be registered here with false before any get or set of DATA_EMERGING.
        this.f_19804_.m_135372_(DATA_EMERGING, false);
    }

    /** Starts perched just above the given block and plays the emerge animation. */
    public void emergeFrom(BlockPos pos) {
        // Perches on the block above pos for EMERGE_TICKS.
        startPerchedAt(pos.m_7494_(), EMERGE_TICKS);
        this.f_19804_.m_135381_(DATA_EMERGING, true);
        this.emergeUntil = this.f_19797_ + EMERGE_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Emergence timing and perch tracking run only on the server. Clients see only the synced
        // flag.
        if (this.m_9236_().f_46443_) { return; }
        // Example: emergeFrom at tick 200 sets emergeUntil to 250, and the flag clears on the
        // first server tick at or after 250.
        if (this.f_19804_.m_135370_(DATA_EMERGING) && this.f_19797_ >= this.emergeUntil) {
            this.f_19804_.m_135381_(DATA_EMERGING, false);
        }
        int mode = mode();
        // Only a perch entered directly from mode 1 updates perchedAt. A perch entered from any
        // other mode leaves the previous value.
        if (mode == 2 && this.lastMode == 1) { this.perchedAt = this.f_19797_; }
        this.lastMode = mode;
    }

    @Override protected String[] partNames() { return PARTS; }
    @Override protected float[] partWidths() { return PART_W; }
    @Override protected float[] partHeights() { return PART_H; }
    @Override protected double[] partCenters() { return PART_CENTERS; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5-tick default is overwritten on every call of mainState.
        controllers.add(new AnimationController<>(this, "main", 5, this::mainState));
    }

    private PlayState mainState(AnimationState<StenodictyaLobataEntity> state) {
        int mode = mode();
        RawAnimation anim;
        // Transition length to use when switching to anim; kept as curEntry while the animation stays.
        int want;
        // EMERGE is kept while perched even after the flag clears, so its rest loop continues
        // without re-blending into REST.
        if (this.f_19804_.m_135370_(DATA_EMERGING) || (mode == 2 && this.curAnim == EMERGE)) {
            // No blend into the emergence, so it starts from its own first pose.
            anim = EMERGE; want = 0;
        } else if (mode == 2 || (mode == 3 && takeoffPhase() == 0)) {
            // Perched: finish the landing if one is running, otherwise rest.
            if (this.curAnim == APPROACH || this.curAnim == LAND) {
                // A landing that follows an approach blends in over 2 ticks. A landing already
                // running keeps its entry length.
                anim = LAND; want = (this.curAnim == APPROACH) ? ENTRY_LAND : this.curEntry;
            } else {
                anim = REST; want = (this.curAnim == REST) ? this.curEntry : ENTRY;
            }
        } else if (mode == 3 && takeoffPhase() == 1) {
            anim = WINDUP;
            // Starting the windup mid-landing blends over 4 ticks, otherwise over 1.
            want = (this.curAnim == WINDUP) ? this.curEntry : (this.curAnim == LAND) ? ENTRY_WINDUP_MID_LAND : WINDUP_ENTRY;
        } else if (mode == 3) {
            // Takeoff: from an approach use the air takeoff, otherwise the perch takeoff.
            if (this.curAnim == APPROACH || this.curAnim == TAKEOFF) { anim = TAKEOFF; want = (this.curAnim == TAKEOFF) ? this.curEntry : ENTRY; }
            else { anim = PERCH_TAKEOFF; want = (this.curAnim == WINDUP) ? 0 : (this.curAnim == PERCH_TAKEOFF) ? this.curEntry : ENTRY_TAKEOFF_MID; }
        } else if (mode == 1) {
            anim = APPROACH; want = (this.curAnim == APPROACH) ? this.curEntry : ENTRY;
        } else if ((this.curAnim == PERCH_TAKEOFF || this.curAnim == TAKEOFF) && flapping()) {
            // Once flapping stops, this falls through to the plain FLY loop.
            anim = this.curAnim; want = this.curEntry; // keep the running takeoff while still flapping
        } else {
            anim = FLY; want = ENTRY;
        }
        // Start tick and entry length are reset only when the clip changes, so staying on a clip
        // keeps its original timing.
        if (anim != this.curAnim) { this.curAnim = anim; this.curStart = this.f_19797_; this.curEntry = want; }
        // Tracked clips drop their transition length to 0 once they have run longer than it.
        boolean tracked = anim == LAND || anim == WINDUP || anim == PERCH_TAKEOFF || anim == TAKEOFF;
        // Example: LAND entered at tick 100 with curEntry 2 reports a 2-tick blend through tick
        // 102 and 0 from tick 103. Untracked clips always report curEntry.
        state.getController().transitionLength((!tracked || this.f_19797_ - this.curStart <= this.curEntry) ? this.curEntry : 0);
        return state.setAndContinue(anim);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }
}
