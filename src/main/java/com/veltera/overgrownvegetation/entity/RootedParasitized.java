/*
 * Runs a stationary hostile body whose fighting all goes through one synced action id and a tick
 * countdown. Each server tick lowers the cooldowns, spreads corruption, runs bell upkeep, and then
 * either advances the running action or picks a new one. begin sets an action and its length.
 * tickAction applies per-tick effects by the action's age; when the countdown runs out, it chains
 * the wind-up, strike and recover phases, sets a cooldown and returns to ACTION_NONE. The family's
 * skill and flags from G1Rooted decide which branch runs, while clients only read the synced
 * action, aim, seed and jaw values to pick clips. Webs, web radius, guardian id, seed state and
 * anchor yaw persist in the saved tag; the held victim does not.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.CorruptedEggBlock;
import com.veltera.overgrownvegetation.block.RootsilkWebBlock;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.entity.g1.G1Rooted;
import com.veltera.overgrownvegetation.entity.g1.G1TargetGoal;
import com.veltera.overgrownvegetation.entity.g1.G1Unbury;
import com.veltera.overgrownvegetation.entity.g1.skill.G1FluffDrift;
import com.veltera.overgrownvegetation.entity.g1.skill.G1MilkPuddle;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeBlast;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeBolt;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeDose;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeLump;
import com.veltera.overgrownvegetation.entity.g1.skill.G1Tether;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * G1 ROOTED family: anchored rooted parasites (id namespace {@code rooted_parasitized_*}).
 * Every monster in the family shares one action loop, one maw model and one animator;
 * the animation families and the specialty skill are picked from {@link G1Rooted}.
 *
 * <p>The body never moves: travel keeps only vertical motion and pushes are ignored;
 * the yaw is held on an anchor, and the synced {@link #AIM_YAW} carries the aim instead.
 */
public class RootedParasitized extends Monster implements ParasitizedMob, GeoEntity, G1Fate.Emerging {

    /**
     * Action ids are grouped by tens: 0 idle, 1 emerge, the 10s lash or trap, the 20s shooting and
     * the 30s skills. Each phase's length is handed to begin, and tickAction picks the next phase
     * when that length runs out.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_EMERGE = 1;
    /** Lash wind-up; predators play their trap clips for the lash actions. */
    public static final int ACTION_LASH_WINDUP = 10;
    public static final int ACTION_LASH = 11;
    public static final int ACTION_LASH_RECOVER = 12;
    /** Predators' trap hold, looped while prey is held. */
    public static final int ACTION_TRAP_HOLD = 13;
    public static final int ACTION_SHOOT_WINDUP = 20;
    public static final int ACTION_SHOOT = 21;
    public static final int ACTION_SHOOT_RECOVER = 22;
    public static final int ACTION_SKILL_WINDUP = 30;
    public static final int ACTION_SKILL = 31;
    public static final int ACTION_SKILL_RECOVER = 32;
    /** Skills whose clip plays once. */
    public static final int ACTION_SKILL_ONE = 33;
    /** A held skill pose, looped while binding. */
    public static final int ACTION_SKILL_HOLD = 34;

    /**
     * Left offset of the BIND jaw in blocks, measured from the anchor. placeJaw sets it and
     * resetJaw puts it back to JAW_REST_LEFT. It is synced so the client model can move the jaw.
     */
    private static final EntityDataAccessor<Float> JAW_LEFT
            = SynchedEntityData.m_135353_(RootedParasitized.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> JAW_FRONT
            = SynchedEntityData.m_135353_(RootedParasitized.class, EntityDataSerializers.f_135029_);
    /**
     * Jaw scale is 1 at rest and BIND_JAW_SCALE while a victim is held.
     */
    private static final EntityDataAccessor<Float> JAW_SCALE = SynchedEntityData.m_135353_(RootedParasitized.class, EntityDataSerializers.f_135029_);

    /**
     * The running action id, synced so the client's animation controller plays the same phase the
     * server is running.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(RootedParasitized.class, EntityDataSerializers.f_135028_);
    /**
     * Guardian seed state, one of SEED_NONE, SEED_SHELL or SEED_REGROW. It drives both
     * tickGuardian and the "seed" animation controller.
     */
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.m_135353_(RootedParasitized.class, EntityDataSerializers.f_135028_);

    /** No guardian seed. */
    public static final int SEED_NONE = 0;
    /** Seed growing a guardian. */
    public static final int SEED_SHELL = 1;
    /** Seed regrowing after the guardian was lost. */
    public static final int SEED_REGROW = 2;

    /**
     * Guardian timing in ticks. The guardian spawns when the shell timer reaches 20, the regrow
     * clip runs for 40 ticks, and a lost guardian waits 600 ticks before regrowing.
     * GUARDIAN_OFFSET is the guardian's spawn distance from the body in blocks.
     */
    static final int GUARDIAN_SPAWN_AT = 20;
    static final int GUARDIAN_REGROW = 40;
    static final int GUARDIAN_REGROW_WAIT = 600;
    static final double GUARDIAN_OFFSET = 1.4;

    /**
     * Aim bearing in degrees, using the leftAngleTo convention. It is separate from the entity
     * yaw, which holdYaw keeps fixed.
     */
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.m_135353_(RootedParasitized.class, EntityDataSerializers.f_135029_);

    /**
     * A lash starts only when reachTo is at least 0.2 blocks inside lashRange, which leaves a
     * margin inside the reach that lashSweep checks.
     */
    static final double LASH_TRIGGER_INSET = 0.2;
    static final double LASH_KNOCK = 0.6;
    static final int LASH_COOLDOWN = 30;

    /**
     * The sweep starts at 21 degrees and covers 325 more, so before the last beat the swept
     * bearing ends at 346.
     */
    static final float LASH_START_DEG = 21f;
    static final float LASH_SWEEP_DEG = 325f;

    /**
     * Lump window in reachTo blocks. Targets closer than 4 or farther than 24 get no lump.
     */
    static final double SHOOT_MIN = 4.0;
    static final double SHOOT_MAX = 24.0;

    /**
     * Cooldown in ticks after a lump's recover phase ends.
     */
    static final int SHOOT_COOLDOWN = 80;

    static final float SHOOT_SPEED = 1.2f;

    /**
     * Dose and heal loaded into each lump through setLoad.
     */
    static final double SHOOT_DOSE = 300;

    static final float SHOOT_HEAL = 4;
    /**
     * Extra aim height per squared horizontal block; see shootLump for worked numbers.
     */
    static final double SHOOT_DROP = 0.0104;

    /**
     * Every 100 ticks, corruptNearby makes up to six tries within 6 blocks sideways.
     */
    static final int CORRUPT_INTERVAL = 100;
    static final int CORRUPT_RADIUS = 6;

    /**
     * Default follow range. attributes raises it to 48 for REACH bodies and 144 for BALLISTA
     * bodies.
     */
    static final double FOLLOW_RANGE = 24.0;
    /**
     * retargetNearest runs on ticks whose count is a multiple of 20.
     */
    static final int RETARGET_INTERVAL = 20;

    /**
     * GRAB starts only between 2.6 and 10 blocks.
     */
    static final double GRAB_MIN = 2.6;
    static final double GRAB_MAX = 10.0;

    /**
     * Cooldown after the GRAB recover phase. It is also the default branch of the skill cooldown
     * switch.
     */
    static final int GRAB_COOLDOWN = 160;

    /**
     * Hold length, pull strength, slow level and break distance, passed unchanged to G1Tether.
     */
    static final int GRAB_HOLD = 60;
    static final double GRAB_PULL = 0.12;
    static final int GRAB_SLOW = 2;
    static final double GRAB_BREAK = 13.0;

    /**
     * Half-angle in degrees. tryGrab whiffs if the target has moved more than 25 degrees off the
     * aim set during the wind-up.
     */
    static final float GRAB_CONE = 25f;

    /**
     * SMOKE cloud: it spawns at phase 5 of the one-clip skill, has radius 2.5, lasts 80 ticks and
     * doses 100 per second. Its cooldown is 120 ticks.
     */
    static final int SMOKE_AT = 5;
    static final float SMOKE_RADIUS = 2.5f;
    static final int SMOKE_TICKS = 80;
    static final double SMOKE_DOSE_PER_SECOND = 100.0;
    static final int SMOKE_COOLDOWN = 120;

    /**
     * Cooldown after a ring in ticks. BELL_AT holds the phases of the ring clip that each play the
     * bell sound.
     */
    static final int BELL_INTERVAL = 600;

    static final int[] BELL_AT = {3, 9, 15, 21};

    /**
     * Box half-size and straight-line limit for the bell's prey check and for its pull.
     */
    static final double BELL_RADIUS = 16;

    /**
     * The pull starts at the first ring and runs for 200 ticks, which gives ten once-per-second
     * pulses.
     */
    static final int BELL_PULL_TICKS = 200;

    /**
     * The bell body adds 40 dose per second to every other living entity within 8 blocks.
     */
    static final double AURA_RADIUS = 8.0;

    static final double AURA_DOSE_PER_SECOND = 40.0;

    /**
     * REACH fallbacks. reachMin, reachMax and reachCall read the live values from design data and
     * use these numbers only as defaults.
     */
    static final double REACH_MIN = 4.0;
    static final double REACH_MAX = 48.0;
    static final int REACH_COOLDOWN = 200;
    /**
     * The pulled target lands 1.9 blocks from the body, along the line it was pulled from.
     */
    static final double REACH_LAND = 1.9;

    /**
     * Up to 3 extra mobs within 5 blocks of the target are pulled along with it.
     */
    static final double REACH_EXTRA_RADIUS = 5.0;
    static final int REACH_EXTRA_COUNT = 3;

    /**
     * Follow range for REACH bodies, set in attributes.
     */
    static final double REACH_FOLLOW = 48;

    /**
     * Up to 3 parasitized monsters within the call radius are placed on a ring 3.2 blocks from the
     * body.
     */
    static final double REACH_CALL_RADIUS = 48;
    static final int REACH_CALL_COUNT = 3;

    static final double REACH_CALL_RING = 3.2;

    /**
     * Clamp range in degrees for the REACH aim, applied after wrapping to the signed range.
     */
    static final float REACH_AIM_MIN = -10f, REACH_AIM_MAX = 100f;

    /**
     * The ballista fires between 5 and 128 blocks. Past BALLISTA_NEAR, speed and spread move from
     * the near values toward the _FAR ones. BALLISTA_SEARCH_Y is the vertical half-size of its
     * target searches.
     */
    static final double BALLISTA_MIN = 5.0;
    static final double BALLISTA_MAX = 128.0;
    static final double BALLISTA_FOLLOW = 144;
    static final double BALLISTA_NEAR = 40;
    static final float BALLISTA_SPEED_FAR = 4.0f;
    static final float BALLISTA_SPREAD_FAR = 0.3f;
    static final double BALLISTA_SEARCH_Y = 32;

    /**
     * Near-range bolt values, the cooldown after recover, and the load set on each bolt.
     */
    static final int BALLISTA_COOLDOWN = 60;
    static final float BALLISTA_SPEED = 1.8f;
    static final float BALLISTA_SPREAD = 1.0f;

    static final float BALLISTA_DAMAGE = 4f;

    static final double BALLISTA_DOSE = 500;

    /**
     * The ballista aim turns at most 8 degrees per tick toward its target.
     */
    static final float BALLISTA_TURN = 8f;

    /**
     * Bloom puff: it triggers within 5 blocks and makes a cloud of radius 4.5 for 100 ticks at 120
     * dose per second. After recover it waits 160 ticks.
     */
    static final double PUFF_TRIGGER = 5.0;
    static final float PUFF_RADIUS = 4.5f;
    static final int PUFF_TICKS = 100;

    static final double PUFF_DOSE_PER_SECOND = 120.0;

    static final int PUFF_COOLDOWN = 160;

    /**
     * MILK: every 300 ticks it places 4 puddles, 1.5 to 5 blocks out, with radius 1 to 1.5. Each
     * puddle lasts 400 ticks.
     */
    static final int MILK_INTERVAL = 300;

    static final int MILK_PUDDLES = 4;

    static final double MILK_NEAR = 1.5, MILK_FAR = 5.0;

    static final float MILK_RADIUS_MIN = 1.0f, MILK_RADIUS_MAX = 1.5f;

    static final int MILK_TICKS = 400;

    /**
     * LOOSE: every 1200 ticks it releases fluff on 3 consecutive ticks, with 15 passed to
     * G1FluffDrift as the deposit percent.
     */
    static final int LOOSE_INTERVAL = 1200;

    static final int LOOSE_COUNT = 3;

    static final double LOOSE_DEPOSIT_PERCENT = 15;

    /**
     * LAY: the cooldown is drawn from 1200 to 2400 inclusive and eggs land within 3 blocks. No egg
     * is laid while 6 already lie within 16 blocks sideways and 4 up or down.
     */
    static final int LAY_INTERVAL_MIN = 1200, LAY_INTERVAL_MAX = 2400, LAY_RADIUS = 3, LAY_LIMIT = 6, LAY_LIMIT_RADIUS = 16, LAY_LIMIT_HEIGHT = 4;

    /**
     * BIND: it starts within 4 blocks and holds for up to 4 victim swings or 200 ticks, dosing 60
     * per second. A released victim cannot be bound or trapped for 100 ticks. BIND_MISS is how far
     * the target may drift from the jaw spot before the bite misses.
     */
    static final double BIND_RADIUS = 4.0;

    static final int BIND_HITS = 4;

    static final int BIND_MAX_TICKS = 200;

    static final double BIND_DOSE_PER_SECOND = 60.0;

    static final int BIND_IMMUNE_TICKS = 100;
    static final int BIND_COOLDOWN = 60;

    static final double BIND_MISS = 1.2;

    static final float BIND_JAW_SCALE = 3.5f;

    // ------------------------------------------------------------------
    public static final float JAW_REST_LEFT = 0.6875f, JAW_REST_FRONT = 0.5375f;

    /**
     * Age within the BIND recover phase at which the jaw returns to rest.
     */
    static final int BIND_RESET_AT = 10;

    /**
     * Each call reads the design table again. The fallback equals REACH_MIN, and the two lookups
     * below fall back to REACH_MAX and REACH_CALL_RADIUS.
     */
    static double reachMin() {
        return DesignData.actions().num("rooted_parasitized_enderman", "reach", "min", 4.0);
    }

    static double reachMax() {
        return DesignData.actions().num("rooted_parasitized_enderman", "reach", "max", 48.0);
    }

    static double reachCall() {
        return DesignData.actions().num("rooted_parasitized_enderman", "reach", "callRadius", 48.0);
    }

    /**
     * GeckoLib animation state for this entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Filled in lazily by rooted() from the entity type.
     */
    private G1Rooted rooted;

    /**
     * actionTicks counts the current phase down, and actionAge counts it up from 0; per-tick
     * effects key on actionAge. The three ReadyIn fields are cooldowns in ticks, lowered once per
     * server tick, even during actions.
     */
    private int actionTicks, actionAge, lashReadyIn, shootReadyIn, skillReadyIn;
    /**
     * Ids already hit by the current lash. The set is cleared when each non-predator lash begins,
     * so one swing damages an entity at most once.
     */
    private final Set<Integer> lashHit = new HashSet<>();

    @Nullable
    private G1Tether tether;
    /**
     * NaN until holdYaw first captures the rotation. It is saved only once set.
     */
    private float anchorYaw = Float.NaN;
    private int corruptIn = CORRUPT_INTERVAL;

    /**
     * Set when an attacker hurts a SMOKE body; tryPassiveSkill consumes it.
     */
    private boolean smokePending;

    /**
     * Ticks left of the bell pull, lowered by 20 on each once-per-second aura pass.
     */
    private int bellPullLeft;

    /**
     * UUID of the spawned guardian, resolved through guardian().
     */
    @Nullable
    private UUID guardian;
    /**
     * seedTimer counts ticks in the current seed state. guardianRegrowIn counts down the wait
     * after the guardian is lost.
     */
    private int seedTimer, guardianRegrowIn;
    /**
     * Last attacker of the bell body. It is handed to the guardian when the guardian spawns.
     */
    @Nullable
    private LivingEntity guardianFoe;

    /** Length of one bind hold loop. */
    static final int BIND_HOLD_LOOP = 20;

    /**
     * Entity held by BIND or by a predator trap. pushOutIntruders skips it, so the hold and the
     * nudge do not fight.
     */
    @Nullable
    private LivingEntity bound;
    /**
     * For BIND, this is the spot recorded at placeJaw and then the hold spot. For traps, it is the
     * pin point TRAP_HOLD_AT blocks in front of the body.
     */
    private Vec3 boundAt = Vec3.f_82478_;
    private int boundTicks, boundHits;
    private boolean boundWasSwinging;

    /**
     * Id of the last released victim and the tick count until which BIND and preyOnRing ignore it.
     * The starting value of -1 matches no entity.
     */
    private int bindImmuneId = -1, bindImmuneUntil;

    /**
     * Trap timing in ticks: 6 for the wind-up, 5 for the snap with capture at age 4, 20 per hold
     * loop and 28 for recover. The prey is pinned 1.1 blocks out, for at most 3 loops.
     */
    static final int TRAP_WINDUP = 6;

    static final int TRAP = 5;
    static final int TRAP_HOLD = 20;

    static final int TRAP_RECOVER = 28;
    static final int TRAP_CATCH_AT = 4;
    static final double TRAP_HOLD_AT = 1.1;

    static final int TRAP_LOOPS = 3;

    // ------------------------------------------------------------------
    static final int[] TRAP_SQUEEZE_AT = {5, 15};

    /**
     * Each squeeze deals 1 damage, at ages 5 and 15 of a hold loop. The prey also takes 80 dose
     * per second, then the lash waits 60 ticks after recover.
     */
    static final float TRAP_SQUEEZE_DAMAGE = 1f;
    static final double TRAP_DOSE_PER_SECOND = 80.0;

    static final int TRAP_COOLDOWN = 60;

    /**
     * Webber: every 400 ticks it spins up to 6 webs on a ring whose radius starts at 2 and grows
     * by one per action up to 7. Standing in one of its webs gives 30 dose per second.
     */
    static final int WEB_INTERVAL = 400;
    static final int WEB_PER_ACTION = 6;
    static final int WEB_RADIUS_START = 2, WEB_RADIUS_MAX = 7;
    static final double WEB_DOSE_PER_SECOND = 30.0;
    /**
     * BURST values, passed unchanged to G1SporeBlast.blast.
     */
    static final int BURST_CORRUPT_RADIUS = 3;
    static final double BURST_NOISE = 1.0;

    static final double BURST_AIR_PERCENT = 40;

    static final double BURST_DOSE_CENTER = 600, BURST_DOSE_EDGE = 200, BURST_DOSE_RADIUS = 4.0;

    static final float BURST_DAMAGE = 4f;
    static final double BURST_KNOCKBACK = 0.6;

    /**
     * Hold loops completed in the current trap; reset to 0 when the hold begins.
     */
    private int trapLoops;

    private int webRadius = WEB_RADIUS_START;
    /**
     * Packed positions of the webs this body placed, so witherWebs can remove them. They are saved
     * as a long array.
     */
    private final LongOpenHashSet webs = new LongOpenHashSet();

    public RootedParasitized(EntityType<? extends RootedParasitized> type, Level level) {
        super(type, level);
        m_21530_();
    }

    /**
     * Resolves the family from the entity type once. A type that G1Rooted.of does not map falls
     * back to ZOMBIE, so this never returns null.
     */
    public G1Rooted rooted() {
        if (rooted == null) {
            rooted = G1Rooted.of(m_6095_());
            if (rooted == null) rooted = G1Rooted.ZOMBIE;
        }
        return rooted;
    }

    /** Per-type attributes; the follow range depends on the skill. */
    public static AttributeSupplier.Builder attributes(G1Rooted rooted) {
        // Health comes from the family. The value 6.0 is the attribute lashSweep later reads as
        // its damage. The last entry is the attribute followRange reads: 144 for BALLISTA, 48 for
        // REACH, and 24 otherwise.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, rooted.health)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, rooted.skill == G1Rooted.Skill.BALLISTA
                        ? BALLISTA_FOLLOW : rooted.skill == G1Rooted.Skill.REACH ? REACH_FOLLOW : FOLLOW_RANGE);
    }

    /**
     * Live follow-range value; retargetNearest uses it as both its search half-size and its
     * distance limit.
     */
    private double followRange() {
        return m_21133_(Attributes.f_22277_);
    }

    @Override
    protected void m_8099_() {
        // Deliberately no movement goals: the parasite is rooted in the ground.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Only target goals are registered, retaliation first. The nearest-prey goal replaces its
        // search box so the vertical half-size comes from searchY, while the horizontal size stays
        // the goal's distance.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, false, false,
                entity -> G1TargetGoal.isPrey(this, entity)) {
            @Override
            protected AABB m_7255_(double targetDistance) {
                return RootedParasitized.this.m_20191_().m_82377_(targetDistance, searchY(), targetDistance);
            }
        });
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults for every synced value: idle action, aim 0, no seed, and the jaw at rest with
        // scale 1.
        f_19804_.m_135372_(ACTION, ACTION_NONE);
        f_19804_.m_135372_(AIM_YAW, 0f);
        f_19804_.m_135372_(SEED, SEED_NONE);
        f_19804_.m_135372_(JAW_LEFT, JAW_REST_LEFT);
        f_19804_.m_135372_(JAW_FRONT, JAW_REST_FRONT);
        f_19804_.m_135372_(JAW_SCALE, 1f);
    }

    public int action() {
        return f_19804_.m_135370_(ACTION);
    }

    public float aimYaw() {
        return f_19804_.m_135370_(AIM_YAW);
    }

    /**
     * Writes the synced action and restarts the phase clock. For ACTION_NONE the tick count is
     * never read, because the tick skips tickAction when idle.
     */
    private void begin(int action, int actionTicks) {
        f_19804_.m_135381_(ACTION, action);
        this.actionTicks = actionTicks;
        this.actionAge = 0;
    }

    // ------------------------------------------------------------------
    // Rails: inert to the world, upright, never moving.

    @Override
    public boolean m_6094_() {
        // The body cannot be pushed. The empty overrides below turn entity pushes, knockback and
        // velocity pushes into no-ops when they target this body, while lashSweep and
        // pushOutIntruders still apply them to others.
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_7023_(Vec3 movement) {
        // Horizontal velocity is cleared before and after the superclass step, which runs with
        // zero input. Falling still applies, but nothing slides the body sideways.
        m_20334_(0, m_20184_().f_82480_, 0);
        super.m_7023_(Vec3.f_82478_);
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to these two damage types on top of whatever the superclass already rejects.
        return source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268613_)
                || super.m_6673_(source);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Never despawned for being far from players.
        return false;
    }

    public int m_8085_() {
        return 0;
    }

    // ------------------------------------------------------------------
    // Rooting: capture the anchor yaw once and hold every rotation on it.
    private void holdYaw() {
        // The first server call captures the current rotation as the anchor. Each later call
        // writes it back into every rotation field, so no other code can turn the body.
        if (Float.isNaN(anchorYaw)) anchorYaw = m_146908_();
        m_146922_(anchorYaw);
        f_19859_ = anchorYaw;
        f_20883_ = anchorYaw;
        f_20884_ = anchorYaw;
        f_20885_ = anchorYaw;
        f_20886_ = anchorYaw;
    }

    @Override
    public void startEmerge() {
        // Emerging lasts 60 ticks, after which tickAction's default branch returns to ACTION_NONE.
        // The sound plays only on the server.
        begin(ACTION_EMERGE, 60);
        if (!m_9236_().m_5776_())
            m_5496_(ModSounds.G1_PLANT_EMERGE.get(), 1f, 1f);
    }

    public boolean isEmerging() {
        return action() == ACTION_EMERGE;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only copies the yaw into body and head and stops here. All behaviour below
        // runs on the server.
        if (m_9236_().m_5776_()) {
            // Client: body and head follow the entity yaw.
            f_20883_ = m_146908_();
            f_20885_ = m_146908_();
            return;
        }
        holdYaw();
        if (m_6084_() && f_19797_ % 40 == 0)
            G1Unbury.liftIfBuried(this);
        if (!m_6084_()) return;

        // tick returns false when the tether has ended, and the reference is then dropped so GRAB
        // can fire again.
        if (tether != null && !tether.tick()) tether = null;

        pushOutIntruders();
        if (lashReadyIn > 0) lashReadyIn--;
        if (shootReadyIn > 0) shootReadyIn--;
        if (skillReadyIn > 0) skillReadyIn--;
        // When the countdown reaches 0 it restarts at 100 and one corruption attempt runs.
        // stopCorruptingForTests sets it so high that it does not run out.
        if (--corruptIn <= 0) {
            corruptIn = CORRUPT_INTERVAL;
            corruptNearby();
        }

        // Bell upkeep runs every tick, even during an action, so the aura, pull and guardian keep
        // working while the body rings.
        if (rooted().skill == G1Rooted.Skill.BELL) {
            tickVillagerAura();
            tickGuardian();
        }

        // While an action runs, nothing new is chosen. Retargeting, passive skills and attacks
        // wait until the chain returns to ACTION_NONE.
        int action = action();
        if (action != ACTION_NONE) {
            tickAction(action);
            return;
        }
        if (f_19797_ % RETARGET_INTERVAL == 0) retargetNearest();
        // A passive skill that starts ends this tick's decision.
        if (tryPassiveSkill()) return;

        // Predators lurk: prey within lash range springs the trap (wind-up, lash, capture).
        if (rooted().predator()) {
            predatorIdle();
            return;
        }
        LivingEntity target = m_5448_();
        if (target == null || !target.m_6084_()) return;
        chooseAttack(target);
    }

    private double searchY() {
        // Vertical half-size of target searches: 32 blocks for BALLISTA and 8 otherwise.
        return rooted().skill == G1Rooted.Skill.BALLISTA ? BALLISTA_SEARCH_Y : 8;
    }

    private void retargetNearest() {
        // Does nothing when the target selector has no goals. Otherwise it picks the closest prey
        // inside the follow-range box that is also within follow range in straight-line distance
        // and in line of sight. Distances are squared: range 24 accepts up to 576. The target
        // changes only when a different entity wins.
        if (f_21346_.m_148105_().isEmpty()) return;
        double range = followRange();
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity candidate : m_9236_().m_45976_(LivingEntity.class,
                m_20191_().m_82377_(range, searchY(), range))) {
            if (!G1TargetGoal.isPrey(this, candidate)) continue;
            double d = m_20280_(candidate);
            if (d >= bestSq || d > range * range || !m_21574_().m_148306_(candidate)) continue;
            bestSq = d;
            nearest = candidate;
        }
        if (nearest != null && nearest != m_5448_()) m_6710_(nearest);
    }

    /** Gently pushes any other body out of the spot the parasite is planted in. */
    private void pushOutIntruders() {
        // The box is this body's box widened by 0.15 sideways. The loop skips this body, the held
        // victim and entities failing the two flag checks. Each remaining entity gets a 0.12
        // horizontal push straight away from the centre; one standing within 0.001 of the centre
        // is pushed toward +X so the direction stays defined.
        for (LivingEntity other : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(0.15, 0, 0.15))) {
            if (other == this || other == bound || other.m_5833_() || other.f_19794_) continue;
            double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 0.001) {
                dx = 1;
                dz = 0;
                d = 1;
            }
            other.m_5997_(dx / d * 0.12, 0, dz / d * 0.12);
            other.f_19864_ = true;
        }
    }

    private double reachTo(LivingEntity target) {
        double dx = target.m_20185_() - m_20185_(), dz = target.m_20189_() - m_20189_();
        // Horizontal gap from this body's centre to the target's edge: the centre distance minus
        // half the target's width, never below 0. A target 3 blocks away and 0.6 wide gives 2.7.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - target.m_20205_() * 0.5);
    }

    /** Bearing to a target relative to the anchored yaw, in degrees [0, 360) — the
     *  convention {@link #aimYaw} and the lash arc use. */
    private float leftAngleTo(Entity target) {
        float yaw = Float.isNaN(anchorYaw) ? m_146908_() : anchorYaw;
        double yr = yaw * Mth.DEG_TO_RAD;
        // Builds the left and forward unit vectors from the anchor yaw, takes atan2 of the target
        // offset's left and forward parts, and folds the result into [0, 360). With anchor yaw 0,
        // left is +X and forward is +Z. A target at +X gives 90, one at +Z gives 0, and one at -X
        // gives -90, folded to 270.
        double leftX = Math.cos(yr), leftZ = Math.sin(yr);
        double fwdX = -Math.sin(yr), fwdZ = Math.cos(yr);
        double ax = target.m_20185_() - m_20185_(), az = target.m_20189_() - m_20189_();
        return (float) (((Math.toDegrees(Math.atan2(ax * leftX + az * leftZ, ax * fwdX + az * fwdZ))
                % 360) + 360) % 360);
    }

    /** Whether the target stands roughly on this body's own level. */
    private boolean sameLevel(LivingEntity target) {
        // The target's feet must be below 2.5 blocks above this base, and its top above 0.5 below
        // it. A 1.8-tall target standing 2 blocks lower has its top at -0.2 and still counts.
        return target.m_20186_() < m_20186_() + 2.5 && target.m_20186_() + target.m_20206_() > m_20186_() - 0.5;
    }

    private void aimAt(Entity target) {
        // Points the aim at the target at once, with no turn limit.
        f_19804_.m_135381_(AIM_YAW, leftAngleTo(target));
    }

    /** Turns the aim toward the target by at most maxDegrees per call. */
    private void turnAimToward(Entity target, float maxDegrees) {
        float current = aimYaw();
        float to = leftAngleTo(target);
        // The difference is wrapped into the signed range before clamping, so the aim turns the
        // short way. From 350 toward 10 the difference is +20, clamped to +8, giving 358.
        f_19804_.m_135381_(AIM_YAW, current + Mth.m_14036_(Mth.m_14177_(to - current), -maxDegrees, maxDegrees));
    }

    private boolean tryPassiveSkill() {
        // Starts skills that need no target. Returns true when an action began, so the caller
        // stops for this tick.
        G1Rooted r = rooted();
        // SMOKE fires only after an attacker has hurt the body and the skill cooldown is out.
        if (r.skill == G1Rooted.Skill.SMOKE && smokePending && skillReadyIn <= 0) {
            smokePending = false;
            begin(ACTION_SKILL_ONE, r.skillWindup);
            return true;
        }
        // MILK, LOOSE and LAY start their wind-up whenever the skill cooldown is out, target or
        // not.
        if (skillReadyIn <= 0 && (r.skill == G1Rooted.Skill.MILK || r.skill == G1Rooted.Skill.LOOSE
                || r.skill == G1Rooted.Skill.LAY)) {
            if (r.skill == G1Rooted.Skill.LOOSE && m_9236_() instanceof ServerLevel sl
                    && !SporeExposureTracker.underSky(sl, this)) {
                skillReadyIn = LOOSE_INTERVAL / 6; // retry later, not under open sky
                return false;
            }
            begin(ACTION_SKILL_WINDUP, r.skillWindup);
            return true;
        }
        if (r.skill == G1Rooted.Skill.BELL && skillReadyIn <= 0) {
            // BELL rings only when at least one animal or villager prey is within 16 blocks
            // sideways and 6 up or down. Otherwise it looks again after 600 / 6 = 100 ticks.
            boolean any = !m_9236_().m_6443_(PathfinderMob.class,
                    m_20191_().m_82377_(BELL_RADIUS, 6, BELL_RADIUS), mob ->
                            (mob instanceof Animal || mob instanceof AbstractVillager)
                                    && G1TargetGoal.isPrey(this, mob) && !tooFarForTests(mob)).isEmpty();
            if (!any) {
                skillReadyIn = BELL_INTERVAL / 6;
                return false;
            }
            begin(ACTION_SKILL_ONE, r.skillWindup);
            return true;
        }
        return false;
    }


    // ------------------------------------------------------------------

    /** Synced jaw offset (left and front of the anchor, in blocks) and jaw scale. */
    public float jawLeft() {
        return f_19804_.m_135370_(JAW_LEFT);
    }

    public float jawFront() {
        return f_19804_.m_135370_(JAW_FRONT);
    }

    public float jawScale() {
        return f_19804_.m_135370_(JAW_SCALE);
    }

    // ------------------------------------------------------------------
    private void chooseAttack(LivingEntity target) {
        // Picks the next action from the reachTo gap. Blooms branch off first. After that, the
        // order is lash, a line-of-sight gate, GRAB, REACH, and finally a shot; the first one that
        // applies ends the choice.
        double d = reachTo(target);
        G1Rooted r = rooted();
        // Bloom bodies fight with their own attack set.
        if (r.bloom()) {
            chooseBloomAttack(r, target, d);
            return;
        }
        // The ballista aim keeps turning even on ticks where no shot can start.
        if (r.skill == G1Rooted.Skill.BALLISTA) turnAimToward(target, BALLISTA_TURN);
        // Inside lash reach on the same level, the body only lashes. On lash cooldown it waits
        // rather than falling through to a shot.
        if (d <= r.lashRange - LASH_TRIGGER_INSET && sameLevel(target)) {
            if (lashReadyIn <= 0) begin(ACTION_LASH_WINDUP, 14);
            return;
        }
        // The shots never fire into a blocked line of sight.
        if (!m_21574_().m_148306_(target)) return;
        // GRAB needs the skill cooldown out, no live tether, and a gap of 2.6 to 10 blocks. The
        // aim is locked now so tryGrab can measure later drift against it.
        if (r.skill == G1Rooted.Skill.GRAB && skillReadyIn <= 0 && tether == null
                && d >= GRAB_MIN && d <= GRAB_MAX) {
            aimAt(target);
            begin(ACTION_SKILL_WINDUP, r.skillWindup);
            m_5496_(ModSounds.G1_VINE_LASH.get(), 1f, 0.6f);
            return;
        }
        if (r.skill == G1Rooted.Skill.REACH && skillReadyIn <= 0
                && d >= reachMin() && d <= reachMax()) {
            // REACH stores its clamped aim, not the raw bearing.
            f_19804_.m_135381_(AIM_YAW, reachAim(target));
            begin(ACTION_SKILL_WINDUP, r.skillWindup);
            return;
        }
        // One shoot cooldown covers both lumps and bolts.
        if (shootReadyIn > 0) return;
        if (r.skill == G1Rooted.Skill.BALLISTA) {
            if (d >= BALLISTA_MIN && d <= BALLISTA_MAX) begin(ACTION_SHOOT_WINDUP, r.shootWindup);
        } else if (d >= SHOOT_MIN && d <= SHOOT_MAX) {
            begin(ACTION_SHOOT_WINDUP, r.shootWindup);
        }
    }

    /** Runs the current action for one tick and moves on to the next phase when it ends. */
    private void tickAction(int action) {
        G1Rooted r = rooted();
        LivingEntity target = m_5448_();
        boolean alive = target != null && target.m_6084_();
        // First switch: per-tick effects keyed on actionAge, read before it is incremented, so the
        // first tick of a phase sees age 0.
        switch (action) {
            case ACTION_LASH -> {
                if (r.predator()) {
                    // Predators snap at age 4 of the 5-tick phase.
                    if (actionAge == TRAP_CATCH_AT) catchPrey();
                } else {
                    // Ages 0 to 7 sweep the growing arc here. The full-circle beat at phase 8 runs
                    // when the phase ends.
                    lashSweep(actionAge, 8);
                }
            }
            // Receives ages 0 to 19 of each hold loop, so the squeeze phases match.
            case ACTION_TRAP_HOLD -> holdTrapped(actionAge);
            case ACTION_SHOOT_WINDUP -> {
                if (alive && r.skill == G1Rooted.Skill.BALLISTA) turnAimToward(target, BALLISTA_TURN);
            }
            case ACTION_SKILL_WINDUP -> {
                if (alive)
                    f_19804_.m_135381_(AIM_YAW, r.skill == G1Rooted.Skill.REACH ? reachAim(target) : leftAngleTo(target));
                // During a BURST wind-up after a trap, the prey stays pinned. Phase -1 never
                // matches a squeeze phase, so it takes no squeeze damage.
                if (r.predator() && bound != null) holdTrapped(-1);
            }
            case ACTION_SKILL -> tickBloomSkill(r, actionAge);
            case ACTION_SKILL_RECOVER -> {
                // At age 10 of the BIND recover phase, the jaw offset and scale return to rest.
                if (r.skill == G1Rooted.Skill.BIND && actionAge == BIND_RESET_AT) resetJaw();
            }
            case ACTION_SKILL_ONE -> tickOneClipSkill(r, actionAge);
            case ACTION_SKILL_HOLD -> {
                if (tickBindHold()) return;
            }
            default -> {
            }
        }
        // After the effects, the age rises and the countdown falls. The phase changes only when
        // the countdown reaches 0.
        actionAge++;
        if (--actionTicks > 0) return;
        // Second switch: what follows each phase when it runs out.
        switch (action) {
            // Non-predators run 14 wind-up, 8 lash, 24 recover, then a 30-tick cooldown. Predators
            // run 6 wind-up, 5 snap, then either hold loops or 28 recover, then a 60-tick
            // cooldown.
            case ACTION_LASH_WINDUP -> {
                if (r.predator()) {
                    begin(ACTION_LASH, TRAP);
                    m_5496_(SoundEvents.f_144086_, 1f, 0.5f);
                } else {
                    lashHit.clear();
                    begin(ACTION_LASH, 8);
                    m_5496_(ModSounds.G1_VINE_LASH.get(), 1f, 0.8f);
                }
            }
            case ACTION_LASH -> {
                if (r.predator()) {
                    // A catch at age 4 leads into hold loops; an empty snap goes straight to
                    // recover.
                    if (bound != null) {
                        trapLoops = 0;
                        begin(ACTION_TRAP_HOLD, TRAP_HOLD);
                    } else {
                        begin(ACTION_LASH_RECOVER, TRAP_RECOVER);
                    }
                } else {
                    lashSweep(8, 8);
                    begin(ACTION_LASH_RECOVER, 24);
                }
            }
            case ACTION_LASH_RECOVER -> {
                lashReadyIn = r.predator() ? TRAP_COOLDOWN : LASH_COOLDOWN;
                begin(ACTION_NONE, 0);
            }
            case ACTION_TRAP_HOLD -> endTrapLoop(r);
            case ACTION_SHOOT_WINDUP -> {
                // The projectile or puff leaves as the shoot phase begins. With a dead target, no
                // lump or bolt fires, but the phases still run to their cooldown.
                begin(ACTION_SHOOT, r.shoot);
                if (r.bloom()) {
                    puffCloud();
                } else if (alive) {
                    if (r.skill == G1Rooted.Skill.BALLISTA) shootBolt(target);
                    else shootLump(target);
                }
            }
            case ACTION_SHOOT -> begin(ACTION_SHOOT_RECOVER, r.shootRecover);
            case ACTION_SHOOT_RECOVER -> {
                // Cooldowns: 160 for a puff, 60 for a bolt, 80 for a lump.
                shootReadyIn = r.bloom() ? PUFF_COOLDOWN
                        : r.skill == G1Rooted.Skill.BALLISTA ? BALLISTA_COOLDOWN : SHOOT_COOLDOWN;
                begin(ACTION_NONE, 0);
            }
            case ACTION_SKILL_WINDUP -> {
                // The jaw is placed on the target's spot as the wind-up ends. With no live target
                // it stays where it was, and tryBind is then skipped.
                if (r.skill == G1Rooted.Skill.BIND) placeJaw(alive ? target : null);
                begin(ACTION_SKILL, r.skillLength);
            }
            case ACTION_SKILL -> {
                if (r.skill == G1Rooted.Skill.BIND) {
                    // A landed bite starts 20-tick hold loops and skips the recover phase until
                    // the victim is released.
                    if (alive && tryBind(target)) {
                        begin(ACTION_SKILL_HOLD, BIND_HOLD_LOOP);
                        return;
                    }
                } else if (alive) {
                    if (r.skill == G1Rooted.Skill.GRAB) tryGrab(target);
                    else if (r.skill == G1Rooted.Skill.REACH) pullIn(target);
                }
                begin(ACTION_SKILL_RECOVER, r.skillRecover);
            }
            case ACTION_SKILL_RECOVER -> {
                // Skill cooldown per skill. LAY draws 1200 plus a random 0 to 1200. BURST gets 0
                // because burstPods has already set the lash cooldown that gates the next trap.
                skillReadyIn = switch (r.skill) {
                    case REACH -> REACH_COOLDOWN;
                    case MILK -> MILK_INTERVAL;
                    case LOOSE -> LOOSE_INTERVAL;
                    case LAY -> LAY_INTERVAL_MIN + f_19796_.m_188503_(LAY_INTERVAL_MAX - LAY_INTERVAL_MIN + 1);
                    case BIND -> BIND_COOLDOWN;
                    case WEB -> WEB_INTERVAL;
                    case BURST -> 0;
                    default -> GRAB_COOLDOWN;
                };
                begin(ACTION_NONE, 0);
            }
            case ACTION_SKILL_ONE -> {
                // 600 ticks after a bell ring and 120 after smoke.
                skillReadyIn = r.skill == G1Rooted.Skill.BELL ? BELL_INTERVAL : SMOKE_COOLDOWN;
                begin(ACTION_NONE, 0);
            }
            case ACTION_SKILL_HOLD -> {
                // Each 20-tick loop restarts while the victim is held. Once tickBindHold has
                // released it, the recover phase follows.
                if (bound != null) begin(ACTION_SKILL_HOLD, BIND_HOLD_LOOP);
                else begin(ACTION_SKILL_RECOVER, r.skillRecover);
            }
            default -> begin(ACTION_NONE, 0);
        }
    }

    // ---- Blooms: bind or puff at close range ----------------------------------------
    private void chooseBloomAttack(G1Rooted r, LivingEntity target, double d) {
        // BIND needs the skill cooldown out, a gap of at most 4, the same level, and a target that
        // is not the victim released in the last 100 ticks. Otherwise the bloom puffs once prey is
        // within 5 blocks and the puff cooldown is out.
        if (r.skill == G1Rooted.Skill.BIND && skillReadyIn <= 0 && d <= BIND_RADIUS && sameLevel(target)
                && (target.m_19879_() != bindImmuneId || f_19797_ >= bindImmuneUntil)) {
            begin(ACTION_SKILL_WINDUP, r.skillWindup);
            return;
        }
        // Otherwise puff once prey is close.
        if (shootReadyIn <= 0 && d <= PUFF_TRIGGER) begin(ACTION_SHOOT_WINDUP, r.shootWindup);
    }

    private void puffCloud() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // The cloud is centred on the body and acts only on the server side.
        G1SporeCloud.spawn(sl, m_20182_(), PUFF_RADIUS, PUFF_TICKS, PUFF_DOSE_PER_SECOND, -1, 0, true, this);
        sl.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 1f, 0.5f);
    }

    private void tickBloomSkill(G1Rooted r, int phase) {
        // Runs on every tick of the skill phase. MILK, LAY, WEB and BURST act only at phase 0;
        // LOOSE acts at phases 0 to 2.
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        switch (r.skill) {
            case MILK -> {
                if (phase != 0) return;
                for (int i = 0; i < MILK_PUDDLES; i++) {
                    // Angle and distance are drawn uniformly, so the puddles scatter in a ring 1.5
                    // to 5 blocks out, at the body's height.
                    double ang = f_19796_.m_188500_() * Math.PI * 2;
                    double dist = MILK_NEAR + f_19796_.m_188500_() * (MILK_FAR - MILK_NEAR);
                    float r2 = MILK_RADIUS_MIN + f_19796_.m_188501_() * (MILK_RADIUS_MAX - MILK_RADIUS_MIN);
                    G1MilkPuddle.spawn(sl, m_20182_().m_82520_(Math.cos(ang) * dist, 0, Math.sin(ang) * dist), r2, MILK_TICKS);
                }
                sl.m_6263_(null, m_20185_(), m_20186_() + 0.3, m_20189_(), ModSounds.G1_SAC_LUMP_HIT.get(),
                        SoundSource.HOSTILE, 0.9f, 0.4f);
            }
            case LOOSE -> {
                // Fluff is let loose over the first LOOSE_COUNT ticks.
                if (phase >= LOOSE_COUNT) return;
                // Fluff is released 3 blocks above the body, with the sound only on the first
                // release.
                Vec3 src = m_20182_().m_82520_(0, 3.0, 0);
                G1FluffDrift.loose(sl, src, LOOSE_DEPOSIT_PERCENT, f_19796_);
                if (phase == 0)
                    sl.m_6263_(null, src.f_82479_, src.f_82480_, src.f_82481_, SoundEvents.f_12639_, SoundSource.HOSTILE, 1.2f, 0.6f);
            }
            case LAY -> { if (phase == 0) layEgg(sl); }
            case WEB -> { if (phase == 0) spinWebs(sl); }
            case BURST -> { if (phase == 0) burstPods(sl); }
            default -> {}
        }
    }

    /** Lays a corrupted egg nearby, unless enough eggs already lie around. */
    private void layEgg(ServerLevel sl) {
        BlockPos anchor = m_20183_();
        // Stops at the egg cap. Otherwise it makes up to 12 tries with x and z offsets from -3 to
        // 3 and y from -1 to 1, skips the anchor itself, and ends after the first egg laid. If
        // every try fails, no egg is laid this time.
        if (CorruptedEggBlock.countAround(sl, anchor, LAY_LIMIT_RADIUS, LAY_LIMIT_HEIGHT) >= LAY_LIMIT) return;
        for (int tries = 0; tries < 12; tries++) {
            BlockPos at = anchor.m_7918_(f_19796_.m_188503_(LAY_RADIUS * 2 + 1) - LAY_RADIUS, f_19796_.m_188503_(3) - 1,
                    f_19796_.m_188503_(LAY_RADIUS * 2 + 1) - LAY_RADIUS);
            if (at.equals(anchor) || !CorruptedEggBlock.canLayAt(sl, at)) continue;
            if (CorruptedEggBlock.layAt(sl, at, ModG1.CORRUPTED_EGG.get())) {
                sl.m_5594_(null, at, ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.8f, 0.8f);
                return;
            }
        }
    }

    // ---- BIND: the jaw closes around the target ------------------------------------
    private void placeJaw(@Nullable LivingEntity target) {
        // Projects the target's offset onto the anchor's left and forward axes, the same frame
        // leftAngleTo uses. With anchor yaw 0, a target 2 blocks toward +X and 1 toward +Z gives
        // jaw left 2 and jaw front 1. The target's current position becomes boundAt, which tryBind
        // compares against.
        if (target == null) return;
        float yaw = Float.isNaN(anchorYaw) ? m_146908_() : anchorYaw;
        double yr = yaw * Mth.DEG_TO_RAD;
        double leftX = Math.cos(yr), leftZ = Math.sin(yr);
        double fwdX = -Math.sin(yr), fwdZ = Math.cos(yr);
        double ax = target.m_20185_() - m_20185_(), az = target.m_20189_() - m_20189_();
        f_19804_.m_135381_(JAW_LEFT, (float) (ax * leftX + az * leftZ));
        f_19804_.m_135381_(JAW_FRONT, (float) (ax * fwdX + az * fwdZ));
        boundAt = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
    }

    private void resetJaw() {
        f_19804_.m_135381_(JAW_LEFT, JAW_REST_LEFT);
        f_19804_.m_135381_(JAW_FRONT, JAW_REST_FRONT);
        f_19804_.m_135381_(JAW_SCALE, 1f);
    }

    private boolean tryBind(LivingEntity target) {
        // The bite lands only if the target is still within 1.2 blocks sideways and 1.5 vertically
        // of the jaw spot. A target that moved 1 block sideways and 0.5 forward has squared drift
        // 1.25, under the limit of 1.44, and is caught. The current swing state becomes the
        // baseline, so a swing already under way does not count as a hit.
        double drift = (target.m_20185_() - boundAt.f_82479_) * (target.m_20185_() - boundAt.f_82479_)
                + (target.m_20189_() - boundAt.f_82481_) * (target.m_20189_() - boundAt.f_82481_);
        if (drift > BIND_MISS * BIND_MISS || Math.abs(target.m_20186_() - boundAt.f_82480_) > 1.5) return false;
        bound = target;
        boundAt = target.m_20182_();
        boundTicks = 0;
        boundHits = 0;
        boundWasSwinging = target.f_20911_;
        f_19804_.m_135381_(JAW_SCALE, BIND_JAW_SCALE);
        m_5496_(SoundEvents.f_144086_, 1f, 0.6f);
        return true;
    }

    private boolean tickBindHold() {
        LivingEntity target = bound;
        // Releases the victim if it died, was removed or changed level. Otherwise it cancels
        // horizontal and upward motion and snaps the victim back when it strays more than 0.1
        // blocks (squared 0.01). It also doses every 20 ticks and counts swings on their rising
        // edge. Reaching 4 swings or 200 ticks releases the victim, and the hold ends at the next
        // loop boundary.
        if (target == null) return false;
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != m_9236_()) {
            release();
            return false;
        }
        boundTicks++;
        // Held in place; only downward motion is kept.
        target.m_20334_(0, Math.min(target.m_20184_().f_82480_, 0), 0);
        double sq = (target.m_20185_() - boundAt.f_82479_) * (target.m_20185_() - boundAt.f_82479_)
                + (target.m_20189_() - boundAt.f_82481_) * (target.m_20189_() - boundAt.f_82481_);
        if (sq > 0.01) target.m_6021_(boundAt.f_82479_, target.m_20186_(), boundAt.f_82481_);
        target.f_19864_ = true;
        if (boundTicks % 20 == 0) G1SporeDose.add(target, BIND_DOSE_PER_SECOND);
        if (target.f_20911_ && !boundWasSwinging) boundHits++;
        boundWasSwinging = target.f_20911_;
        if (boundHits >= BIND_HITS || boundTicks >= BIND_MAX_TICKS) release();
        return false;
    }

    private void release() {
        // The released victim is remembered with 100 ticks of immunity, during which neither BIND
        // nor preyOnRing picks it.
        if (bound != null) {
            bindImmuneId = bound.m_19879_();
            bindImmuneUntil = f_19797_ + BIND_IMMUNE_TICKS;
        }
        bound = null;
    }

    /** Whether a victim is held in the jaw right now. */
    public boolean isBinding() {
        return bound != null;
    }

    public int bindHits() {
        return boundHits;
    }

    // ---- Predators: trap, capture, hold ----------------------------------------------
    @Nullable
    private LivingEntity preyOnRing() {
        // Closest prey on the same level with a reachTo gap within lashRange, ignoring a victim
        // that is still immune. The search box is one block wider than the reach and only 0.5 tall
        // beyond the body's box.
        double r = rooted().lashRange;
        LivingEntity found = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class,
                m_20191_().m_82377_(r + 1, 0.5, r + 1))) {
            if (!G1TargetGoal.isPrey(this, e) || !sameLevel(e)) continue;
            if (e.m_19879_() == bindImmuneId && f_19797_ < bindImmuneUntil) continue;
            double d = reachTo(e);
            if (d <= r && d < best) {
                best = d;
                found = e;
            }
        }
        return found;
    }

    /** Idle predator AI: prey inside the lash ring springs the trap; webbers otherwise spin webs. */
    private void predatorIdle() {
        G1Rooted r = rooted();
        // While idle, a webber doses anyone in its webs once per second.
        if (r.skill == G1Rooted.Skill.WEB && f_19797_ % 20 == 0) doseOnWebs();
        // Prey on the ring springs the trap when the lash cooldown is out. Otherwise a webber
        // spins webs when its skill cooldown is out.
        if (lashReadyIn <= 0 && preyOnRing() != null) {
            begin(ACTION_LASH_WINDUP, TRAP_WINDUP);
            return;
        }
        if (r.skill == G1Rooted.Skill.WEB && skillReadyIn <= 0) begin(ACTION_SKILL_WINDUP, r.skillWindup);
    }

    /** Captures the nearest prey on the ring and pins it just in front of the body. */
    private void catchPrey() {
        LivingEntity prey = preyOnRing();
        if (prey == null) return;
        // Pins the prey 1.1 blocks from the body along the line toward it; prey standing on the
        // centre goes toward +X. The prey is dismounted, moved and stopped. With no prey on the
        // ring at the snap, nothing is caught and recover follows.
        double dx = prey.m_20185_() - m_20185_(), dz = prey.m_20189_() - m_20189_(), d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.001) {
            dx = 1;
            dz = 0;
            d = 1;
        }
        boundAt = new Vec3(m_20185_() + dx / d * TRAP_HOLD_AT, prey.m_20186_(), m_20189_() + dz / d * TRAP_HOLD_AT);
        bound = prey;
        boundTicks = 0;
        if (prey.m_20159_()) prey.m_8127_();
        prey.m_6021_(boundAt.f_82479_, boundAt.f_82480_, boundAt.f_82481_);
        prey.m_20256_(Vec3.f_82478_);
        prey.f_19864_ = true;
    }

    /** Holds the captured prey in place, squeezing it at set phases. */
    private void holdTrapped(int phase) {
        LivingEntity prey = bound;
        if (prey == null) return;
        if (!prey.m_6084_() || prey.m_213877_() || prey.m_9236_() != m_9236_()) {
            release();
            return;
        }
        boundTicks++;
        // Squeezes land at ages 5 and 15 of each 20-tick loop: 2 damage per loop, and 6 over three
        // full loops.
        for (int at : TRAP_SQUEEZE_AT) {
            if (phase == at)
                prey.m_6469_(m_269291_().m_269333_(this), TRAP_SQUEEZE_DAMAGE);
        }
        prey.m_20334_(0, Math.min(prey.m_20184_().f_82480_, 0), 0);
        double sq = (prey.m_20185_() - boundAt.f_82479_) * (prey.m_20185_() - boundAt.f_82479_)
                + (prey.m_20189_() - boundAt.f_82481_) * (prey.m_20189_() - boundAt.f_82481_);
        if (sq > 0.01) prey.m_6021_(boundAt.f_82479_, prey.m_20186_(), boundAt.f_82481_);
        prey.f_19864_ = true;
        // Spore dose once per second.
        if (boundTicks % 20 == 0) G1SporeDose.add(prey, TRAP_DOSE_PER_SECOND);
    }

    private void endTrapLoop(G1Rooted r) {
        // After each 20-tick loop: no prey leads to recover, and BURST goes straight to its skill
        // wind-up. Other predators release after 3 loops, 60 ticks of hold in total, or loop
        // again.
        trapLoops++;
        boolean burst = r.skill == G1Rooted.Skill.BURST;
        if (bound == null) begin(ACTION_LASH_RECOVER, TRAP_RECOVER);
        else if (burst) begin(ACTION_SKILL_WINDUP, r.skillWindup);
        else if (trapLoops >= TRAP_LOOPS) {
            release();
            begin(ACTION_LASH_RECOVER, TRAP_RECOVER);
        } else begin(ACTION_TRAP_HOLD, TRAP_HOLD);
    }

    private void burstPods(ServerLevel sl) {
        // Blasts, plays the burst sound and releases the prey. Cooldowns keep ticking during
        // actions, so adding the skill length and recover to the lash cooldown leaves about 60
        // ticks of wait after recover ends.
        G1SporeBlast.blast(sl, this, m_20182_(), BURST_CORRUPT_RADIUS, BURST_NOISE,
                BURST_AIR_PERCENT, BURST_DOSE_CENTER, BURST_DOSE_EDGE, BURST_DOSE_RADIUS,
                BURST_DAMAGE, BURST_KNOCKBACK);
        sl.m_6263_(null, m_20185_(), m_20186_() + 0.6, m_20189_(), ModSounds.G1_SAC_BURST.get(),
                SoundSource.HOSTILE, 1.3f, 0.6f);
        release();
        lashReadyIn = TRAP_COOLDOWN + burstRecover();
    }

    private int burstRecover() {
        return rooted().skillLength + rooted().skillRecover;
    }

    // ---- Webber -----------------------------------------------------------------------
    private void spinWebs(ServerLevel sl) {
        // Up to 30 tries to lay up to 6 webs. Offsets are drawn in a square of half-size webRadius
        // and kept inside the circle, skipping the 3x3 around the body. For each spot it tries one
        // block up, level, then one down, and uses the first height whose block below has a sturdy
        // top. It moves on after that height even if placement failed. The radius then grows by
        // one, to at most 7.
        BlockPos anchor = m_20183_();
        int laid = 0;
        for (int tries = 0; tries < 30 && laid < WEB_PER_ACTION; tries++) {
            int dx = f_19796_.m_188503_(webRadius * 2 + 1) - webRadius;
            int dz = f_19796_.m_188503_(webRadius * 2 + 1) - webRadius;
            if (dx * dx + dz * dz > webRadius * webRadius) continue; // a ring around it
            if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue; // never on top of it
            // Ground the web on the nearest sturdy floor within ±1.
            for (int drop = 1; drop >= -1; drop--) {
                BlockPos at = anchor.m_7918_(dx, drop, dz);
                if (!sl.m_8055_(at.m_7495_()).m_60783_(sl, at.m_7495_(), Direction.UP)) continue;
                if (RootsilkWebBlock.placeAt(sl, at)) {
                    webs.add(at.m_121878_());
                    laid++;
                }
                break;
            }
        }
        if (webRadius < WEB_RADIUS_MAX) webRadius++;
    }

    /** Anyone standing in the webs gets a spore dose. */
    private void doseOnWebs() {
        Block web = ModG1.ROOTSILK_WEB.get();
        // The box reaches 8 blocks sideways and 2 vertically. The dose applies when the block at
        // an entity's own position is web, whoever placed that web.
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(8, 2, 8))) {
            if (e == this) continue;
            if (m_9236_().m_8055_(e.m_20183_()).m_60713_(web)) G1SporeDose.add(e, WEB_DOSE_PER_SECOND);
        }
    }

    /** Removes every loaded web this body spun. */
    private void witherWebs() {
        // Removes only positions that are loaded and still hold web. The set is cleared
        // regardless, so webs in unloaded chunks stay.
        if (webs.isEmpty() || !(m_9236_() instanceof ServerLevel sl)) return;
        Block web = ModG1.ROOTSILK_WEB.get();
        for (long key : webs) {
            BlockPos at = BlockPos.m_122022_(key);
            if (sl.m_46749_(at) && sl.m_8055_(at).m_60713_(web)) sl.m_7471_(at, false);
        }
        webs.clear();
    }

    public boolean isTrapping() {
        // True only for predators; a BIND victim of a bloom does not count.
        return bound != null && rooted().predator();
    }

    public int webRadius() {
        return webRadius;
    }

    private void lashSweep(int phase, int sweepTicks) {
        // rel is the bearing swept so far: 21 + 325 × phase/8. Phase 0 gives 21, phase 4 gives
        // 183.5, phase 7 gives 305.4. Targets at a larger bearing wait for a later beat, and the
        // last beat accepts every bearing.
        double r = rooted().lashRange;
        float rel = LASH_START_DEG + LASH_SWEEP_DEG
                * Mth.m_14036_((float) phase / Math.max(1, sweepTicks), 0f, 1f);
        // On the last beat the whole circle counts, so rounding never leaves a gap.
        boolean lastBeat = phase >= sweepTicks;
        double extra = r + 2.0;
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class,
                new AABB(m_20185_() - extra, m_20186_() - 0.5, m_20189_() - extra, m_20185_() + extra, m_20186_() + 2.5, m_20189_() + extra))) {
            if (e == this || !e.m_6084_() || lashHit.contains(e.m_19879_())) continue;
            if (!G1TargetGoal.isPrey(this, e)) continue;
            if (reachTo(e) > r) continue;
            if (!sameLevel(e)) continue;
            if (!lastBeat && leftAngleTo(e) > rel) continue; // not swept yet
            lashHit.add(e.m_19879_());
            // Damage equals the attack attribute. Knockback uses the negated offset, pushing the
            // target away from the body, and applies only when the damage landed.
            if (e.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_))) {
                e.m_147240_(LASH_KNOCK, -(e.m_20185_() - m_20185_()), -(e.m_20189_() - m_20189_()));
            }
        }
    }

    private void shootLump(LivingEntity target) {
        // The lump starts shootHeight above the base and aims at the target's mid-height. Its
        // vertical aim is raised by 0.0104 times the squared horizontal distance: 1.04 at 10
        // blocks and 4.16 at 20.
        double shootHeight = rooted().shootHeight;
        G1SporeLump lump = new G1SporeLump(m_9236_(), this);
        lump.setLoad(SHOOT_DOSE, SHOOT_HEAL);
        lump.m_6034_(m_20185_(), m_20186_() + shootHeight, m_20189_());
        // Aim at the target's middle and lift the aim to make up for the drop over range.
        double tx = target.m_20185_() - m_20185_(), tz = target.m_20189_() - m_20189_();
        double dy = target.m_20227_(0.5) - lump.m_20186_();
        double horiz = Math.sqrt(tx * tx + tz * tz);
        lump.m_6686_(tx, dy + SHOOT_DROP * horiz * horiz, tz, SHOOT_SPEED, 1.0f);
        m_9236_().m_7967_(lump);
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + shootHeight, m_20189_(),
                ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 0.9f, 0.7f);
    }

    /** Fires a bolt at the target's centre; past BALLISTA_NEAR the speed rises and the
     *  spread narrows with distance. */
    private void shootBolt(LivingEntity target) {
        // u is how far the target is between 40 and 128 blocks, clamped to 0 to 1. At 84 blocks u
        // is 0.5, giving speed 2.9, spread 0.65 and launch-sound volume 5. Under 40 blocks it uses
        // speed 1.8, spread 1.0 and volume 1.
        aimAt(target);
        Vec3 muzzle = new Vec3(m_20185_(), m_20186_() + rooted().shootHeight, m_20189_());
        Vec3 aim = target.m_20191_().m_82399_();
        double d = Math.sqrt(muzzle.m_82557_(aim));
        double u = Mth.m_14008_((d - BALLISTA_NEAR) / (BALLISTA_MAX - BALLISTA_NEAR), 0, 1);
        float speed = (float) Mth.m_14139_(u, BALLISTA_SPEED, BALLISTA_SPEED_FAR);
        float spread = (float) Mth.m_14139_(u, BALLISTA_SPREAD, BALLISTA_SPREAD_FAR);
        Vec3 velocity = G1SporeBolt.launch(muzzle, aim, speed);
        G1SporeBolt bolt = new G1SporeBolt(m_9236_(), this).setLoad(BALLISTA_DOSE, BALLISTA_DAMAGE);
        bolt.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        bolt.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speed, spread);
        m_9236_().m_7967_(bolt);
        m_9236_().m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, SoundEvents.f_12382_, SoundSource.HOSTILE,
                (float) Mth.m_14139_(u, 1, 9), 0.5f);
        m_9236_().m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.6f, 0.9f);
    }

    private void tryGrab(LivingEntity target) {
        // Re-checks the grab when the skill phase ends: the gap must be within 10.5, the target
        // within 25 degrees of the locked aim, and in line of sight. The wrap keeps the check
        // short-way: aim 350 against a bearing of 10 is off by 20 and passes. On a miss, recover
        // and the cooldown still follow.
        double d = reachTo(target);
        float yaw = leftAngleTo(target);
        float off = Math.abs(Mth.m_14177_(yaw - aimYaw()));
        if (d > GRAB_MAX + 0.5 || off > GRAB_CONE || !m_21574_().m_148306_(target)) return;
        tether = new G1Tether(this, target, GRAB_HOLD, GRAB_PULL, GRAB_SLOW, GRAB_BREAK);
        m_5496_(SoundEvents.f_144086_, 1f, 1.2f);
    }

    public boolean isTethering() {
        return tether != null;
    }

    /**
     * The one-clip skills resolve their server effect at a fixed phase while the clip plays.
     */
    private void tickOneClipSkill(G1Rooted r, int phase) {
        // SMOKE spawns its cloud at phase 5. BELL plays a ring at each BELL_AT phase and starts
        // the pull at the first one.
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        if (r.skill == G1Rooted.Skill.SMOKE) {
            if (phase != SMOKE_AT) return;
            G1SporeCloud.spawn(sl, m_20182_(), SMOKE_RADIUS, SMOKE_TICKS, SMOKE_DOSE_PER_SECOND, -1, 0, true, this);
            sl.m_6263_(null, m_20185_(), m_20186_() + 0.7, m_20189_(), ModSounds.G1_SAC_LUMP_HIT.get(),
                    SoundSource.HOSTILE, 0.8f, 0.5f);
        } else if (r.skill == G1Rooted.Skill.BELL) {
            for (int at : BELL_AT) {
                if (phase == at)
                    sl.m_6263_(null, m_20185_(), m_20186_() + 3.9, m_20189_(), SoundEvents.f_11699_,
                            SoundSource.HOSTILE, 1.6f, 0.6f);
            }
            if (phase == BELL_AT[0]) bellPullLeft = BELL_PULL_TICKS;
        }
    }

    // ------------------------------------------------------------------
    // Bell aura: a steady spore dose nearby, plus the pull after each ring.
    private void tickVillagerAura() {
        // Runs once per second. The aura doses every living entity except this one within 8
        // blocks, checked by squared distance.
        if (f_19797_ % 20 != 0) return;
        for (LivingEntity villager : m_9236_().m_45976_(LivingEntity.class,
                m_20191_().m_82377_(AURA_RADIUS, 2, AURA_RADIUS))) {
            if (villager == this || m_20280_(villager) > AURA_RADIUS * AURA_RADIUS) continue;
            if (tooFarForTests(villager)) continue;
            G1SporeDose.add(villager, AURA_DOSE_PER_SECOND);
        }
        // While the pull lasts, animals and villagers in range walk toward the bell.
        if (bellPullLeft <= 0) return;
        // Each pulse uses 20 of the pull ticks. Animal or villager prey between 3 and 16 blocks
        // away (squared 9 to 256) is told to path to the body at speed 1.0, so prey already within
        // 3 blocks is left alone.
        bellPullLeft -= 20;
        for (PathfinderMob mob : m_9236_().m_6443_(
                PathfinderMob.class,
                m_20191_().m_82377_(BELL_RADIUS, 6, BELL_RADIUS), mob ->
                        (mob instanceof Animal || mob instanceof AbstractVillager)
                                && G1TargetGoal.isPrey(this, mob) && mob.m_20280_(this) <= BELL_RADIUS * BELL_RADIUS
                                && mob.m_20280_(this) >= 9.0 && !tooFarForTests(mob)))
            mob.m_21573_().m_26519_(m_20185_(), m_20186_(), m_20189_(), 1.0);
    }

    public boolean isBellPulling() {
        return bellPullLeft > 0;
    }

    // Guardian seed: when the bell root is attacked, it grows a guardian.
    public int seedState() {
        return f_19804_.m_135370_(SEED);
    }

    @Nullable
    public RootGuardian guardian() {
        // Resolves the UUID through the server level. Returns null on the client, and when the
        // entity is missing, not a RootGuardian, or dead.
        if (guardian == null || !(m_9236_() instanceof ServerLevel sl)) return null;
        return sl.m_8791_(guardian) instanceof RootGuardian g && g.m_6084_() ? g : null;
    }

    private void onVillagerAttacked(LivingEntity attacker) {
        // A live guardian takes this attacker as its target if it has none. With no guardian, a
        // shell seed starts only from SEED_NONE and with no regrow wait pending.
        guardianFoe = attacker;
        RootGuardian g = guardian();
        if (g != null) {
            if (g.m_5448_() == null && G1TargetGoal.isPrey(g, attacker)) g.m_6710_(attacker);
            return;
        }
        if (seedState() == SEED_NONE && guardianRegrowIn <= 0) {
            f_19804_.m_135381_(SEED, SEED_SHELL);
            seedTimer = 0;
        }
    }

    private void tickGuardian() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        int state = seedState();
        // In the shell state, the guardian spawns when the timer reaches 20. After that, once per
        // second, a missing guardian counts as lost only if the surrounding area is ticking; the
        // id is then dropped and a 600-tick wait begins. When the wait ends, the seed switches to
        // SEED_REGROW, which returns to SEED_NONE after 40 ticks, ready for the next attack.
        if (state == SEED_SHELL) {
            if (++seedTimer == GUARDIAN_SPAWN_AT) {
                spawnGuardian(sl);
            } else if (seedTimer > GUARDIAN_SPAWN_AT && f_19797_ % 20 == 0
                    && guardian() == null && guardianAreaTicking(sl)) {
                guardian = null; // the guardian is gone
                if (guardianRegrowIn <= 0) guardianRegrowIn = GUARDIAN_REGROW_WAIT;
            }
            if (guardianRegrowIn > 0 && guardian == null && --guardianRegrowIn <= 0) {
                f_19804_.m_135381_(SEED, SEED_REGROW);
                seedTimer = 0;
            }
            return;
        }
        if (state == SEED_REGROW && ++seedTimer >= GUARDIAN_REGROW) f_19804_.m_135381_(SEED, SEED_NONE);
    }

    /** Whether the whole area around the body is ticking, so a missing guardian is really gone. */
    private boolean guardianAreaTicking(ServerLevel sl) {
        BlockPos c = m_20183_();
        // Checks the centre and the four corners 13 blocks out diagonally. All five must be
        // ticking.
        int r = 13;
        return sl.m_143340_(c)
                && sl.m_143340_(c.m_7918_(r, 0, r)) && sl.m_143340_(c.m_7918_(-r, 0, r))
                && sl.m_143340_(c.m_7918_(r, 0, -r)) && sl.m_143340_(c.m_7918_(-r, 0, -r));
    }

    private void spawnGuardian(ServerLevel sl) {
        var g = ModG1.ROOT_GUARDIAN.get().m_20615_(sl);
        if (g == null) return;
        float yaw = Float.isNaN(anchorYaw) ? m_146908_() : anchorYaw;
        double yr = yaw * Mth.DEG_TO_RAD;
        double leftX = Math.cos(yr), leftZ = Math.sin(yr);
        double fwdX = -Math.sin(yr), fwdZ = Math.cos(yr);
        // Placed along 0.88 of the left axis and 0.47 of the forward axis, a unit length, times
        // 1.4. That puts it about 1.23 blocks to the left and 0.66 forward, facing the anchor yaw.
        g.m_7678_(m_20185_() + (leftX * 0.88 + fwdX * 0.47) * GUARDIAN_OFFSET,
                m_20186_(),
                m_20189_() + (leftZ * 0.88 + fwdZ * 0.47) * GUARDIAN_OFFSET, yaw, 0);
        g.f_20883_ = yaw;
        g.f_20885_ = yaw;
        g.guard(this);
        sl.m_7967_(g);
        guardian = g.m_20148_();
        // The remembered attacker becomes its first target if still alive and valid prey.
        if (guardianFoe != null && guardianFoe.m_6084_() && G1TargetGoal.isPrey(g, guardianFoe))
            g.m_6710_(guardianFoe);
    }


    private float reachAim(Entity target) {
        // Wraps the bearing to the signed range and clamps it to -10 to 100. A bearing of 270
        // becomes -90 and then -10; a bearing of 45 stays 45.
        return Mth.m_14036_(Mth.m_14177_(leftAngleTo(target)), REACH_AIM_MIN, REACH_AIM_MAX);
    }

    private void pullIn(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Gives up beyond the reach maximum plus one block, or without line of sight. Extras are
        // gathered around the target before it moves, and nothing else happens if the target
        // cannot be brought in.
        if (reachTo(target) > reachMax() + 1 || !m_21574_().m_148306_(target)) return; // out of range or out of sight
        Vec3 cast = target.m_20182_();
        double dx = cast.f_82479_ - m_20185_(), dz = cast.f_82481_ - m_20189_();
        double d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / d, uz = dz / d;
        AABB box = target.m_20191_().m_82400_(REACH_EXTRA_RADIUS);
        List<Mob> extras = sl.m_6443_(Mob.class, box, mob -> mob != this && mob != target
                && mob.m_6084_() && !(mob instanceof RootedParasitized) && !tooFarForTests(mob));
        // The target lands right in front of the body.
        if (!bring(sl, target, m_20185_() + ux * REACH_LAND, m_20189_() + uz * REACH_LAND)) return;
        int extrasPulled = 0;
        for (Mob m : extras) {
            if (extrasPulled >= REACH_EXTRA_COUNT) break;
            // Extras land 2.5 blocks out, alternating sides of the pull line at widening offsets:
            // the first at +1, the second at -1, the third at +2.
            double by = (extrasPulled % 2 == 0 ? 1 : -1) * (1.0 + extrasPulled / 2);
            if (bring(sl, m, m_20185_() + ux * 2.5 - uz * by, m_20189_() + uz * 2.5 + ux * by)) extrasPulled++;
        }
        // Nearby parasitized monsters are called into a ring beside the body.
        int woken = 0;
        for (AbstractParasitizedMonster p : sl.m_45976_(AbstractParasitizedMonster.class,
                m_20191_().m_82377_(reachCall(), 8, reachCall()))) {
            if (woken >= REACH_CALL_COUNT) break;
            if (!p.m_6084_() || p.m_20159_() || p.m_20160_() || p.isRising() || tooFarForTests(p)) continue;
            // Called monsters go to 3.2 blocks out, at angles from the pull line that alternate
            // and widen: +50, -50, then +100 degrees. Each one placed takes the pulled target as
            // its target.
            double theta = Math.toRadians(50.0 * (1 + woken / 2)) * (woken % 2 == 0 ? 1 : -1);
            double rx = ux * Math.cos(theta) - uz * Math.sin(theta), rz = ux * Math.sin(theta) + uz * Math.cos(theta);
            if (!bring(sl, p, m_20185_() + rx * REACH_CALL_RING, m_20189_() + rz * REACH_CALL_RING)) continue;
            p.m_6710_(target);
            woken++;
        }
        sl.m_6263_(null, cast.f_82479_, cast.f_82480_, cast.f_82481_, SoundEvents.f_11852_, SoundSource.HOSTILE, 1f, 0.8f);
        sl.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1f, 0.8f);
    }

    /** Moves an entity to the given spot at this body's height if it fits there; returns whether it moved. */
    private boolean bring(ServerLevel sl, LivingEntity e, double x, double z) {
        double y = m_20186_();
        // The collision check uses the entity's box shifted to the destination at this body's
        // height. A blocked spot leaves the entity where it was.
        if (!sl.m_45756_(e, e.m_20191_().m_82386_(x - e.m_20185_(), y - e.m_20186_(), z - e.m_20189_())))
            return false;
        if (e.m_20159_()) e.m_8127_();
        e.m_6021_(x, y, z);
        e.m_20256_(Vec3.f_82478_);
        e.f_19864_ = true;
        e.f_19789_ = 0;
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        boolean ok = super.m_6469_(src, amount);
        // The reactions run only when damage was accepted, and only on the server. They notify the
        // tether, arm SMOKE, and warn the bell's guardian.
        if (ok && !m_9236_().m_5776_()) {
            if (tether != null && src.m_7639_() instanceof LivingEntity a) tether.onHolderHurtBy(a);
            if (rooted().skill == G1Rooted.Skill.SMOKE && src.m_7639_() != null) smokePending = true;
            if (rooted().skill == G1Rooted.Skill.BELL && src.m_7639_() instanceof LivingEntity a
                    && a != this) onVillagerAttacked(a);
        }
        return ok;
    }

    private void corruptNearby() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        BlockPos anchor = m_20183_();
        // Six tries at offsets up to 6 blocks sideways and 2 up or down; the first successful
        // corruption ends the attempt.
        for (int i = 0; i < 6; i++) {
            BlockPos pos = anchor.m_7918_(f_19796_.m_188503_(CORRUPT_RADIUS * 2 + 1) - CORRUPT_RADIUS,
                    f_19796_.m_188503_(5) - 2, f_19796_.m_188503_(CORRUPT_RADIUS * 2 + 1) - CORRUPT_RADIUS);
            if (CorruptionSpreader.corruptSingle(sl, pos)) return;
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Webs are withered when the body is discarded on Peaceful. The death tick handles webs
        // for bodies that die.
        if (reason == Entity.RemovalReason.DISCARDED && !m_9236_().m_5776_()
                && m_9236_().m_46791_() == Difficulty.PEACEFUL) {
            witherWebs();
        }
        super.m_142687_(reason);
    }

    @Override
    protected void m_6153_() {
        // On the first death tick, the victim is dropped without granting immunity, the webs
        // wither, the sound plays and the tether is cut. Removal comes after 44 ticks, which is
        // how long the death_wither clip is held.
        if (f_20919_ == 0) {
            bound = null;
            witherWebs();
            if (!m_9236_().m_5776_())
                m_5496_(ModSounds.G1_PLANT_WITHER.get(), 1f, 1f);
        }
        if (f_20919_ == 0 && tether != null) {
            tether.cut(false);
            tether = null;
        }
        f_20919_++;
        if (f_20919_ >= 44 && !m_9236_().m_5776_() && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The anchor yaw is written only once set, so a body saved before its first server tick
        // captures its yaw again after loading.
        if (!Float.isNaN(anchorYaw)) tag.m_128350_("AnchorYaw", anchorYaw);
        if (guardian != null) tag.m_128362_("Guardian", guardian);
        tag.m_128405_("Seed", seedState());
        tag.m_128405_("SeedTimer", seedTimer);
        tag.m_128405_("GuardianRegrowIn", guardianRegrowIn);
        tag.m_128405_("WebRadius", webRadius);
        tag.m_128388_("Webs", webs.toLongArray());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("AnchorYaw")) anchorYaw = tag.m_128457_("AnchorYaw");
        if (tag.m_128403_("Guardian")) guardian = tag.m_128342_("Guardian");
        // The seed state goes straight into synced data, so the seed clip resumes after loading.
        // The web set is rebuilt from the saved array.
        f_19804_.m_135381_(SEED, tag.m_128451_("Seed"));
        seedTimer = tag.m_128451_("SeedTimer");
        guardianRegrowIn = tag.m_128451_("GuardianRegrowIn");
        if (tag.m_128441_("WebRadius")) webRadius = tag.m_128451_("WebRadius");
        webs.clear();
        for (long key : tag.m_128467_("Webs")) webs.add(key);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller for the action clips, one for the guardian seed.
        controllers.add(new AnimationController<>(this, "act", 5, state -> {
            AnimationController<?> c = state.getController();
            // Death overrides every action clip.
            if (m_21224_()) {
                c.transitionLength(2);
                return state.setAndContinue(hold("death_wither"));
            }
            int action = action();
            RawAnimation a = clipFor(action);
            if (a != null) {
                // Wind-ups and one-clip skills blend in over 2 ticks, and other action clips cut
                // in at once. Idle blends over 5.
                c.transitionLength(action == ACTION_LASH_WINDUP || action == ACTION_SHOOT_WINDUP
                        || action == ACTION_SKILL_WINDUP || action == ACTION_SKILL_ONE ? 2 : 0);
                return state.setAndContinue(a);
            }
            c.transitionLength(5);
            return state.setAndContinue(IDLE);
        }));
        controllers.add(new AnimationController<>(this, "seed", 0, state -> {
            int seed = seedState();
            // The shell holds the spawn pose, the regrow clip plays once, and with no seed the
            // controller stops.
            if (seed == SEED_SHELL) return state.setAndContinue(hold("guardian_spawn"));
            if (seed == SEED_REGROW) return state.setAndContinue(once("guardian_regrow"));
            return PlayState.STOP;
        }));
    }

    @Nullable
    private RawAnimation clipFor(int action) {
        // Builds the clip name from the action and the family: "puff" for blooms, "trap" for
        // predators. Skill actions of a skill without a clip return null, so the controller plays
        // idle instead.
        String skill = rooted().skill.clip; // null when the skill has no clip
        boolean puffs = rooted().bloom();
        String shoot = puffs ? "puff" : "shoot";
        String lash = rooted().predator() ? "trap" : "lash";
        return switch (action) {
            case ACTION_EMERGE -> hold("emerge");
            case ACTION_LASH_WINDUP -> hold(lash + "_windup");
            case ACTION_LASH -> hold(lash);
            case ACTION_LASH_RECOVER -> once(lash + "_recover");
            case ACTION_TRAP_HOLD -> loop("trap_hold");
            case ACTION_SHOOT_WINDUP -> hold(shoot + "_windup");
            case ACTION_SHOOT -> hold(shoot);
            case ACTION_SHOOT_RECOVER -> once(shoot + "_recover");
            case ACTION_SKILL_WINDUP -> skill == null ? null : hold(skill + "_windup");
            case ACTION_SKILL -> skill == null ? null : hold(skill);
            case ACTION_SKILL_RECOVER -> skill == null ? null : once(skill + "_recover");
            case ACTION_SKILL_ONE -> skill == null ? null : once(skill);
            case ACTION_SKILL_HOLD -> skill == null ? null : loop(skill + "_hold");
            default -> null;
        };
    }

    /**
     * One RawAnimation per clip name and play mode, built on first request and reused afterwards.
     */
    private static final Map<String, RawAnimation> HOLD = new HashMap<>(), LOOP = new HashMap<>(), ONCE = new HashMap<>();
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");


    private static RawAnimation hold(String clip) {
        return HOLD.computeIfAbsent(clip, RawAnimation.begin()::thenPlayAndHold);
    }

    private static RawAnimation loop(String clip) {
        return LOOP.computeIfAbsent(clip, RawAnimation.begin()::thenLoop);
    }

    private static RawAnimation once(String clip) {
        return ONCE.computeIfAbsent(clip, RawAnimation.begin()::thenPlay);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ------------------------------------------------------------------
    // Hooks for tests.
    private double testRange = -1;

    public void setRangeLimitForTests(double range) {
        this.testRange = range;
    }

    private boolean tooFarForTests(Entity mob) {
        // A negative range, the default, turns this limit off. Otherwise entities farther than the
        // range are skipped by the bell, aura and reach code.
        return testRange >= 0 && mob.m_20280_(this) > testRange * testRange;
    }

    public void stopCorruptingForTests() {
        corruptIn = Integer.MAX_VALUE;
    }

    public void setCooldownsForTests(int lash, int shoot, int skill) {
        lashReadyIn = lash;
        shootReadyIn = shoot;
        skillReadyIn = skill;
    }
}
