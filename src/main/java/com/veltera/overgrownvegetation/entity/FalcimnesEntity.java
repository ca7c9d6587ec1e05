/*
 * Runs a large melee mob whose behaviour is one integer action code, advanced by a per-tick state
 * machine on the server. HuntGoal picks an attack through ActionPicker. startAction writes the
 * action code, its start game time and a sequence counter into synced data. Each living tick then
 * raises actionTicks and runs tickAction, which fires hits, sounds and follow-up states until
 * endAction returns to ACT_NONE. Facing is shared through wantFacing requests that tickTurn
 * resolves into a single rate-limited heading. Body squeeze and duck, bend, terrain posture and
 * hit-part positions are worked out on the server each tick and packed into synced fields, which
 * the client unpacks for its GeckoLib controllers and its foot planter.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.adaptation.Adaptation;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.action.ActionDef;
import com.veltera.overgrownvegetation.entity.action.ActionPhase;
import com.veltera.overgrownvegetation.entity.action.ActionPicker;
import com.veltera.overgrownvegetation.entity.action.ActionTiming;
import com.veltera.overgrownvegetation.entity.forest.CoarseDetour;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.parts.HitPartSet;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Server-only counters such as actionTicks never reach the client; anything an animation
 * controller or placeHitParts needs on both sides has to travel through one of the DATA_
 * accessors.
 */
public class FalcimnesEntity extends Monster implements GeoEntity, ParasitizedMob {

    /**
     * Values stored in DATA_ACTION. isSmallMove treats ACT_KIRIAGE_R through ACT_KOZUKI_L (25..32)
     * as one contiguous range, so a new small move must be numbered inside that range and any
     * other action outside it.
     */
    public static final int ACT_NONE = 0;
    public static final int ACT_ATTACK_R = 1;
    public static final int ACT_ATTACK_L = 2;
    public static final int ACT_FLURRY_WINDUP = 3;
    public static final int ACT_FLURRY_R = 4;
    public static final int ACT_FLURRY_L = 5;
    public static final int ACT_GRAB_WINDUP = 6;
    public static final int ACT_GRAB_DASH = 7;
    public static final int ACT_GRAB_HOLD = 8;
    public static final int ACT_DODGE = 9;
    public static final int ACT_THREAT = 10;
    public static final int ACT_RECOVER = 11;
    public static final int ACT_FLURRY_END = 12;
    public static final int ACT_THREAT_END = 13;
    public static final int ACT_DODGE_L = 14;
    public static final int ACT_DODGE_R = 15;
    public static final int ACT_IDLE = 16;
    public static final int ACT_GROOM_END = 17;
    public static final int ACT_WAVE_R = 18;
    public static final int ACT_WAVE_L = 19;
    public static final int ACT_RIFT_WINDUP = 20;
    public static final int ACT_RIFT_HOLD = 21;
    public static final int ACT_RIFT_RECOVER = 22;
    public static final int ACT_GRAB_FINISH = 23;
    public static final int ACT_FLURRY_X = 24;
    public static final int ACT_KIRIAGE_R = 25;
    public static final int ACT_KIRIAGE_L = 26;
    public static final int ACT_TSUKIKAKI = 27;
    public static final int ACT_KOSA = 28;
    public static final int ACT_FUMIKOMI_R = 29;
    public static final int ACT_FUMIKOMI_L = 30;
    public static final int ACT_KOZUKI_R = 31;
    public static final int ACT_KOZUKI_L = 32;

    /**
     * Key under which DesignData action definitions and MobStats entries are looked up for this
     * mob.
     */
    static final String ACTIONS_ID = "falcimnes";
    /**
     * Passed as the first argument to every ActionTiming here; tickSmallMove also stops tracking
     * the target at executeStart() - LEAD.
     */
    static final int LEAD = 4;
    /**
     * ATTACK_TICKS is derived from this timing, so changing the seconds here also changes when a
     * sweep ends.
     */
    static final ActionTiming SWEEP = ActionTiming.ofSeconds(LEAD, 0.7, 0.2, 0.7);
    static final ActionTiming WAVE = ActionTiming.ofSeconds(LEAD, 1.0, 0.3, 0.7);
    /**
     * A wave turns toward its target up to tick 21 and fires on tick 26, so its aim is frozen for
     * the last five ticks before release.
     */
    static final int WAVE_RELEASE_TICK = 26;
    static final int WAVE_TRACK_UNTIL = 21;
    /**
     * The rift windup tracks up to tick 16 and stabs on tick 20. veinGlow's windup ramp reaches
     * full brightness at that same tick.
     */
    static final int RIFT_STAB_TICK = 20;
    static final int RIFT_TRACK_UNTIL = 16;
    static final int RIFT_RECOVER_TICKS = 20;
    /**
     * Body-local forward distance of the stab point; stabRift multiplies it by bodyScale().
     */
    static final double RIFT_STAB_FORWARD = 3.10625;
    /**
     * The grab finisher lasts 28 ticks, and its execution bite lands halfway through, at tick 14.
     */
    static final int FINISH_TICKS = 28;
    static final int FINISH_BITE_TICK = 14;
    /**
     * Blend length of the legs and main controllers. armsRaised and interruptIdle subtract it from
     * actionTicks so that their pose windows count from the end of the blend.
     */
    static final int TRANSITION_TICKS = 4;
    /**
     * Idle kinds index IDLE_TICKS, IDLE_ANIMS and IDLE_ANIM_NAMES, so all three must keep this
     * order and the same length of six.
     */
    public static final int IDLE_LOOK_R = 0;
    public static final int IDLE_LOOK_L = 1;
    public static final int IDLE_GAPE = 2;
    public static final int IDLE_SHAKE = 3;
    public static final int IDLE_GROOM_R = 4;
    public static final int IDLE_GROOM_L = 5;
    /**
     * tickAction indexes this array directly with idleKind(), without floorMod, so DATA_IDLE_KIND
     * must stay within 0..5 on the server.
     */
    static final int[] IDLE_TICKS = {56, 56, 52, 40, 72, 72};
    /**
     * With the blend removed, grooming holds the arms up from tick 5 up to but not including tick
     * 62. GROOM_END_RAISED is the matching window for the lowering motion.
     */
    static final int GROOM_RAISED_FROM = 5;
    static final int GROOM_RAISED_UNTIL = 62;
    static final int GROOM_END_TICKS = 12;
    static final int GROOM_END_RAISED = 4;
    /**
     * After 100 consecutive calm ticks, each further calm tick has a 1-in-160 chance of starting a
     * fidget.
     */
    static final int IDLE_MIN_STILL = 100;
    static final int IDLE_CHANCE = 160;
    /**
     * The client shows a fidget only if it sees the new ACT_IDLE within 3 ticks of its start;
     * otherwise it plays plain idle.
     */
    static final int FIDGET_LATE_TICKS = 3;
    /**
     * A dodge cannot interrupt the first 8 ticks of ACT_RECOVER (actionTicks below 9).
     */
    static final int RECOVER_NO_DODGE = 9;
    static final int ATTACK_TICKS = SWEEP.total();
    /**
     * A sweep tracks its target through tick 17, plays its slash sound at tick 18 and applies
     * damage at tick 20.
     */
    static final int ATTACK_HIT_TICK = 20;
    static final int ATTACK_TRACK_UNTIL = 17;
    /**
     * Used for spacing and for small-move reach. The sweep hit itself calls inSweep with a fixed
     * reach of 5.3.
     */
    static final double SWEEP_REACH = 4.7;
    static final double SWEEP_MARGIN = 0.6;
    static final double SWEEP_HALF_WIDTH = 2.4;
    /**
     * Target spacing for the sweep step and HuntGoal's hold distance. At scale 1, bodyScale is
     * 1.8, giving 4.7 × 1.8 × 0.6 ≈ 5.08 blocks.
     */
    static final double ATTACK_IDEAL_RATIO = 0.6;
    static final double ATTACK_STEP_SPEED = 0.16;
    static final int FLURRY_WINDUP_TICKS = 28;
    /**
     * Fourteen slashes that speed up from 12 to 5 ticks each, 105 ticks in total. Each slash
     * animation plays at 10/interval speed, so a 5-tick slash runs at double speed.
     */
    static final int[] FLURRY_INTERVALS = {12, 11, 10, 9, 8, 8, 7, 7, 6, 6, 6, 5, 5, 5};
    /**
     * The cross finisher starts after the fourteenth slash and deals its damage on tick 13.
     */
    static final ActionTiming FLURRY_X = ActionTiming.ofSeconds(LEAD, 0.3, 0.25, 0.25);
    static final int FLURRY_X_HIT = 13;
    /**
     * Timings and hit ticks for the small moves that tryCombo can chain; each hit tick is a fixed
     * tick count from the start of the action.
     */
    static final ActionTiming KIRIAGE = ActionTiming.ofSeconds(LEAD, 1.15, 0.3, 0.75);
    static final int KIRIAGE_HIT = 31;
    static final ActionTiming TSUKIKAKI = ActionTiming.ofSeconds(LEAD, 0.9, 0.3, 0.75);
    static final int TSUKIKAKI_HIT = 25;
    static final ActionTiming KOSA = ActionTiming.ofSeconds(LEAD, 1.0, 0.3, 0.9);
    static final int KOSA_HIT = 26;
    static final ActionTiming FUMIKOMI = ActionTiming.ofSeconds(LEAD, 1.0, 0.3, 0.9);
    static final int FUMIKOMI_HIT = 26;
    /**
     * Fumikomi moves sideways from tick 8 through tick 20 inclusive; for the rest of the move it
     * holds still.
     */
    static final int FUMIKOMI_STEP_FROM = 8;
    static final int FUMIKOMI_STEP_UNTIL = 20;
    static final ActionTiming KOZUKI = ActionTiming.ofSeconds(LEAD, 0.3, 0.2, 0.45);
    static final int KOZUKI_HIT = 12;
    /**
     * Multipliers applied in tickSmallMove: reach becomes SWEEP_REACH × reach + SWEEP_MARGIN and
     * half-width becomes SWEEP_HALF_WIDTH × width, and both are then scaled by bodyScale inside
     * inSweep. For kiriage that is 5.3 and 1.92.
     */
    static final double KIRIAGE_REACH = 1.0;
    static final double KIRIAGE_WIDTH = 0.8;
    static final double TSUKI_REACH = 1.05;
    static final double TSUKI_WIDTH = 0.6;
    static final double KOSA_REACH = 0.75;
    static final double KOSA_WIDTH = 1.4;
    static final double FUMI_REACH = 1.0;
    static final double FUMI_WIDTH = 1.0;
    static final double KOZUKI_REACH = 0.95;
    static final double KOZUKI_WIDTH = 0.5;
    static final double FLURRY_REACH = 4.4;
    static final int FLURRY_END_TICKS = 20;
    /**
     * The grab windup lasts 54 ticks, roars at tick 16 and stops turning after tick 44. The dash
     * that follows gives up after 22 ticks.
     */
    static final int GRAB_WINDUP_TICKS = 54;
    static final int GRAB_ROAR_TICK = 16;
    static final int GRAB_TRACK_UNTIL = 44;
    static final int GRAB_DASH_MAX_TICKS = 22;
    /**
     * HuntGoal counts ticks where the target is seen but out of reach; after 100 such ticks it
     * tells pacing that a normal attack happened.
     */
    static final int OUT_OF_REACH_AS_NORMAL_TICKS = 100;
    /**
     * Bites land at ticks 14, 34, 54 and so on. tickHold switches to the finisher at
     * TRANSITION_TICKS + 20 × bites, which is tick 64 for three bites.
     */
    static final int BITE_FIRST = 14;
    static final int BITE_INTERVAL = 20;
    static final int GRAB_END_TICKS = 22;
    /**
     * Body-local jaw offsets. findGrabbable and the passenger placement both multiply them by
     * bodyScale(), so at scale 1 the jaw sits 5.625 blocks ahead.
     */
    static final double PREY_FORWARD = 3.125;// body-local; scaled at use
    static final double PREY_UP = 1.875;
    /**
     * tryDodge only fires when Adaptation reports at least 0.15 resistance to the incoming damage
     * source.
     */
    static final double DODGE_RESISTANCE = 0.15;
    static final int DODGE_COOLDOWN = 600;
    static final int DODGE_TICKS = 16;
    /**
     * An attacker within ±60° of straight ahead makes the mob dodge backward; anything wider makes
     * it dodge sideways.
     */
    static final float DODGE_BACK_ARC = 60.0F;
    /**
     * Horizontal and upward velocity that tryDodge sets directly on the mob.
     */
    static final double DODGE_SPEED = 0.85;
    static final double DODGE_LIFT = 0.42;
    static final int DEATH_TICKS = 34;
    /**
     * tickTurn never moves the heading by more than 7° in one tick.
     */
    public static final float MAX_TURN_PER_TICK = 7.0F;
    /**
     * Each tick turnSpeed moves 30% of the way toward the capped yaw difference, so a turn eases
     * in over several ticks.
     */
    static final float TURN_SMOOTHING = 0.3F;
    /**
     * TankMoveControl gives no forward input while the wanted direction is more than 70° off the
     * current yaw.
     */
    static final float TANK_MAX_OFF = 70.0F;
    /**
     * HuntGoal only picks a melee move within 60° of facing, and grab, wave or rift within 45°.
     */
    static final float ATTACK_FACING = 60.0F;
    static final float SPECIAL_FACING = 45.0F;
    /**
     * Priorities for wantFacing: the highest request in a tick wins. While an action runs,
     * tickTurn discards any request below TURN_ACTION.
     */
    static final int TURN_LOOK = 0;
    static final int TURN_HUNT = 1;
    static final int TURN_MOVE = 2;
    static final int TURN_ACTION = 3;

    /**
     * Ground speeds in model pixels per tick; px() converts them to blocks for the current size so
     * that loopSpeed can match leg animation speed to real movement.
     */
    static final double WALK_GROUND_SPEED_PX = 0.9677;
    static final double DASH_GROUND_SPEED_PX = 7.2115;
    static final double TURN_ANIM_DEG_PER_TICK = 7.0;
    /**
     * Radius at which turning is compared with walking in clientGait: 24 pixels, which is 2.7
     * blocks at scale 1.
     */
    static final double TURN_FOOT_RADIUS_PX = 12.0 * 2.0;
    static final double WALK_MIN_SPEED = 0.01;
    /** Below this turn rate (degrees per tick) no turn loop plays. */
    static final float TURN_ANIM_MIN = 0.25F;
    /**
     * loopSpeed clamps animation playback to 0.05–3 times normal speed.
     */
    static final double LOOP_SPEED_MIN = 0.05;
    static final double LOOP_SPEED_MAX = 3.0;
    static final int THREAT_TICKS = 64;
    static final int THREAT_ROAR_TICK = 22;
    static final int THREAT_END_TICKS = 16;
    /**
     * Chance of a threat display on first facing a player. THREAT_MIN_RANGE and THREAT_MAX_RANGE
     * are multiplied by bodyScale().
     */
    static final float THREAT_CHANCE_ON_ENGAGE = 0.30F;
    static final int THREAT_COOLDOWN = 1800;
    static final double THREAT_MIN_RANGE = 4.5;
    static final double THREAT_MAX_RANGE = 12.0;

    /**
     * Current action code; clients choose animations and hit-part poses from it.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Incremented by every startAction, so clients can restart an animation even when the same
     * action code begins again.
     */
    private static final EntityDataAccessor<Integer> DATA_SEQ = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Tick length of the current flurry slash; both the main controller and placeHitParts use it
     * to speed the slash up.
     */
    private static final EntityDataAccessor<Integer> DATA_SLASH_TICKS = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Heading change made in the last tick, rounded to 0.05°; clients use it to pick walk or turn
     * loops.
     */
    private static final EntityDataAccessor<Float> DATA_TURN = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Set at the start of a dodge to choose the raised-arm dodge animations.
     */
    private static final EntityDataAccessor<Boolean> DATA_DODGE_HI = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_IDLE_KIND = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time (cast to int) at which the current action began; clients measure elapsed time
     * against it.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TIME = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bend state from FalcimnesBend.serverTick, replayed on the client by clientTick.
     */
    private static final EntityDataAccessor<Long> DATA_BEND = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Squeeze in the low 8 bits and duck in the next 8, each scaled to 0..255.
     */
    private static final EntityDataAccessor<Integer> DATA_SHAPE = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);

    // 地形の姿勢。byte×byte×short（0.25度・1/256ブロック刻み）
    private static final EntityDataAccessor<Integer> DATA_TERRAIN = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135028_);
    // 個性：慎重さ／闘争心／側面へ回り込む癖。0..1で個体ごとに引く
    private static final EntityDataAccessor<Float> DATA_CAUTION = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Aggression and flank follow the same rule as caution; all three default to 0.5 until a
     * personality is rolled or loaded.
     */
    private static final EntityDataAccessor<Float> DATA_AGGRESSION = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FLANK = SynchedEntityData.m_135353_(FalcimnesEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Animations for the "legs" controller. Looping walk and turn clips are sped up by loopSpeed;
     * one-shot clips hold their last frame.
     */
    private static final RawAnimation LEGS_IDLE = RawAnimation.begin().thenLoop("legs_idle");
    private static final RawAnimation LEGS_WALK = RawAnimation.begin().thenLoop("legs_walk");
    private static final RawAnimation LEGS_TURN = RawAnimation.begin().thenLoop("legs_turn");
    private static final RawAnimation LEGS_TURN_L = RawAnimation.begin().thenLoop("legs_turn_l");
    private static final RawAnimation LEGS_DASH = RawAnimation.begin().thenLoop("legs_dash");
    private static final RawAnimation LEGS_DODGE = RawAnimation.begin().thenPlayAndHold("legs_dodge");
    private static final RawAnimation LEGS_DODGE_L = RawAnimation.begin().thenPlayAndHold("legs_dodge_l");
    private static final RawAnimation LEGS_DODGE_R = RawAnimation.begin().thenPlayAndHold("legs_dodge_r");
    private static final RawAnimation LEGS_DEATH = RawAnimation.begin().thenPlayAndHold("legs_death");

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation TURN = RawAnimation.begin().thenLoop("turn");
    private static final RawAnimation TURN_L = RawAnimation.begin().thenLoop("turn_l");
    private static final RawAnimation DODGE_L = RawAnimation.begin().thenPlayAndHold("dodge_l");
    private static final RawAnimation DODGE_R = RawAnimation.begin().thenPlayAndHold("dodge_r");
    private static final RawAnimation DODGE_HI = RawAnimation.begin().thenPlayAndHold("dodge_hi");
    private static final RawAnimation DODGE_L_HI = RawAnimation.begin().thenPlayAndHold("dodge_l_hi");
    private static final RawAnimation DODGE_R_HI = RawAnimation.begin().thenPlayAndHold("dodge_r_hi");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    /**
     * Unlike most one-shot actions, the two sweeps play without holding their last frame.
     */
    private static final RawAnimation ATTACK_R = RawAnimation.begin().thenPlay("attack_r");
    private static final RawAnimation ATTACK_L = RawAnimation.begin().thenPlay("attack_l");
    private static final RawAnimation FLURRY_WINDUP = RawAnimation.begin().thenPlayAndHold("flurry_windup");
    private static final RawAnimation FLURRY_R = RawAnimation.begin().thenPlayAndHold("flurry_r");
    private static final RawAnimation FLURRY_L = RawAnimation.begin().thenPlayAndHold("flurry_l");
    private static final RawAnimation GRAB_WINDUP = RawAnimation.begin().thenPlayAndHold("grab_windup");
    private static final RawAnimation GRAB_DASH = RawAnimation.begin().thenLoop("grab_dash");
    private static final RawAnimation GRAB_HOLD = RawAnimation.begin().thenLoop("grab_hold");
    private static final RawAnimation FLURRY_END = RawAnimation.begin().thenPlayAndHold("flurry_end");
    private static final RawAnimation GRAB_END = RawAnimation.begin().thenPlayAndHold("grab_end");
    private static final RawAnimation THREAT_END = RawAnimation.begin().thenPlayAndHold("ikaku_end");
    private static final RawAnimation DODGE = RawAnimation.begin().thenPlayAndHold("dodge");
    private static final RawAnimation THREAT = RawAnimation.begin().thenPlay("ikaku");
    private static final RawAnimation WAVE_R_ANIM = RawAnimation.begin().thenPlayAndHold("wave_r");
    private static final RawAnimation WAVE_L_ANIM = RawAnimation.begin().thenPlayAndHold("wave_l");
    private static final RawAnimation RIFT_WINDUP_ANIM = RawAnimation.begin().thenPlayAndHold("rift_windup");
    private static final RawAnimation FLURRY_X_ANIM = RawAnimation.begin().thenPlayAndHold("flurry_x");
    private static final RawAnimation KIRIAGE_R_ANIM = RawAnimation.begin().thenPlayAndHold("kiriage_r");
    private static final RawAnimation KIRIAGE_L_ANIM = RawAnimation.begin().thenPlayAndHold("kiriage_l");
    private static final RawAnimation TSUKIKAKI_ANIM = RawAnimation.begin().thenPlayAndHold("tsukikaki");
    private static final RawAnimation KOSA_ANIM = RawAnimation.begin().thenPlayAndHold("kosa");
    private static final RawAnimation FUMIKOMI_R_ANIM = RawAnimation.begin().thenPlayAndHold("fumikomi_r");
    private static final RawAnimation FUMIKOMI_L_ANIM = RawAnimation.begin().thenPlayAndHold("fumikomi_l");
    private static final RawAnimation KOZUKI_R_ANIM = RawAnimation.begin().thenPlayAndHold("kozuki_r");
    private static final RawAnimation KOZUKI_L_ANIM = RawAnimation.begin().thenPlayAndHold("kozuki_l");
    private static final RawAnimation RIFT_HOLD_ANIM = RawAnimation.begin().thenLoop("rift_hold");
    private static final RawAnimation RIFT_RECOVER_ANIM = RawAnimation.begin().thenPlayAndHold("rift_recover");
    private static final RawAnimation GRAB_FINISH_ANIM = RawAnimation.begin().thenPlayAndHold("grab_finish");
    /**
     * Ordered by idle kind (IDLE_LOOK_R .. IDLE_GROOM_L).
     */
    private static final RawAnimation[] IDLE_ANIMS = {
            RawAnimation.begin().thenPlayAndHold("idle_look_r"),
            RawAnimation.begin().thenPlayAndHold("idle_look_l"),
            RawAnimation.begin().thenPlayAndHold("idle_gape"),
            RawAnimation.begin().thenPlayAndHold("idle_shake"),
            RawAnimation.begin().thenPlayAndHold("idle_groom_r"),
            RawAnimation.begin().thenPlayAndHold("idle_groom_l")
    };
    private static final RawAnimation GROOM_END_R = RawAnimation.begin().thenPlayAndHold("groom_end_r");
    private static final RawAnimation GROOM_END_L = RawAnimation.begin().thenPlayAndHold("groom_end_l");
    // 声はアクションと別controller
    private static final RawAnimation VOICE_GROWL = RawAnimation.begin().thenPlayAndHold("voice_growl");
    private static final RawAnimation VOICE_HURT = RawAnimation.begin().thenPlayAndHold("voice_hurt");
    /**
     * Entity event byte broadcast by the ambient sound on the server and turned into a growl
     * animation by m_7822_ on the client.
     */
    private static final byte EVENT_GROWL = 101;
    /**
     * Blend and duration in ticks for the separate voice controller.
     */
    private static final int VOICE_TRANSITION = 2;
    private static final int VOICE_GROWL_TICKS = 50;
    private static final int VOICE_HURT_TICKS = 16;
    // 声は発火tickから見て何tick以内のsyncまでを「この発声のもの」と認めるか
    private static final int VOICE_LATE_TICKS = 3;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Reset to 0 by startAction and incremented before tickAction runs, so the first tick of any
     * action sees 1 — hence the many checks for actionTicks == 1.
     */
    private int actionTicks;
    /**
     * Holds per-action cooldowns; startAction reports each started attack to it.
     */
    private final ActionPicker picker = new ActionPicker();
    /**
     * Set by stabRift to the time the spawned rift takes to finish, so the hold lasts as long as
     * the rift.
     */
    private int riftHoldTicks;
    private int bites;
    private int dodgeCooldown;
    private int threatCooldown;
    
    /**
     * Length of the current ACT_RECOVER, chosen by whichever call to recover() started it.
     */
    private int recoverTicks;
    /**
     * Side toggle shared by sweep, wave and flipSide, so left and right alternate across different
     * moves, not within each move separately.
     */
    private boolean nextSlashLeft;
    /**
     * Index of the current slash in FLURRY_INTERVALS.
     */
    private int flurryIndex;
    
    /**
     * Direction locked at the end of the grab windup; the dash keeps to it even if the target
     * moves.
     */
    private Vec3 dashDir = Vec3.f_82478_;
    /**
     * Health lost while holding prey; once it reaches the grab def's breakFree value the prey is
     * released.
     */
    private float holdDamage;
    /**
     * Set around passenger removal so that isHoldingPrey reports false and the mount event handler
     * lets the dismount go through.
     */
    private boolean releasing;
    /**
     * UUID of the last player HuntGoal checked for a threat display; each new player gets one
     * roll.
     */
    @Nullable
    private UUID lastEngaged;
    /**
     * Per-mob pacing from DesignData; startAction reports normal attacks and specials to it, and
     * HuntGoal rolls it before starting a rift.
     */
    private final SpecialPacing pacing = DesignData.actions().newPacing(ACTIONS_ID);
    /**
     * Ticks the target has been seen but out of reach; reset whenever an attack is picked.
     */
    private int outOfReachTicks;

    // 個性を引き済みか
    private boolean personalitySet;

    // 連携の段と直前の一打の結果（0=なし・1=命中・2=防がれた・3=外れ）
    private int comboStep;
    /**
     * Result of the last small-move hit, read by tryCombo; startAction clears it.
     */
    private int comboResult;
    /**
     * Negative means tryCombo computes its chance from personality. Values of 0 or more replace
     * that chance, with no 0.95 cap.
     */
    private double comboChanceOverride = -1.0;

    /**
     * Ticks waited for an opening, and ticks left in which attacking is allowed; see tickPatience.
     */
    private int patience;
    private int commitTicks;
    /**
     * The target's blocking state from the previous HuntGoal tick, passed to
     * FalcimnesPersonality.opening.
     */
    private boolean targetWasBlocking;
    
    /**
     * Backward input requested by HuntGoal. TankMoveControl uses it only when there is no move
     * order and clears it every tick.
     */
    private float backpedal;
    /**
     * NaN until the first turn tick, and again after m_7678_, so the heading is taken from the
     * current yaw rather than from a stale value.
     */
    private float heading = Float.NaN;
    private float turnSpeed;
    /**
     * wantedPriority −1 means no facing request this tick.
     */
    private float wantedYaw;
    private int wantedPriority = -1;
    /**
     * Consecutive calm ticks counted by tickIdleFidget; any disturbance resets it.
     */
    private int stillTicks;
    /**
     * Tick until which fidgets are suppressed after an ambient growl, so that the growl and a
     * fidget do not overlap.
     */
    private int growlQuietUntil;
    
    /**
     * Last DATA_SEQ seen by the main and legs controllers. Starting at −1 makes the first read
     * count as new.
     */
    private int clientSeq = -1;
    private int clientLegsSeq = -1;
    /**
     * Foot home offsets for four legs; LEG_GROUP puts entries 0 and 3 in one group and 1 and 2 in
     * the other, which by the signs of the two arrays are opposite corners.
     */
    public static final double[] LEG_HOME_LEFT = {2.475, 2.25, -2.475, -2.25};
    public static final double[] LEG_HOME_FWD = {1.2375, -1.35, 1.2375, -1.35};
    private static final int[] LEG_GROUP = {0, 1, 1, 0};
    /**
     * Read once from a JVM system property; enables the feet debug and path logging.
     */
    private static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");
    /**
     * Client-side foot planter, created on first use in tickFootPlanter.
     */
    @Nullable
    private FootPlanter footPlanter;
    public float postureFade = 1f;
    public float postureClock;
    private final double[][] legSolution = new double[4][];
    /**
     * Starting 100 ticks in the past keeps legSolutionFresh() and the rendered-legs check false
     * until a renderer marks them.
     */
    private int legSolvedTick = -100;
    private int legsRenderedTick = -100;
    /**
     * True when the client planter has weight and the body is on the ground; legsState then keeps
     * the legs animation on idle.
     */
    private boolean clientProceduralLegs;
    @Nullable
    private RawAnimation clientVoice;
    /**
     * Client voice state: which voice is playing, when it started and ended, and a sequence used
     * to restart it once.
     */
    private int clientVoiceEnd;
    private int clientVoiceSeq;
    private int clientVoiceSeen;
    private int clientVoiceStart;
    /**
     * Whether the current fidget is being shown; groom-end reuses it so that a lowering motion
     * only plays after a visible groom.
     */
    private boolean clientFidgetShown;
    public static final float EYE_HEIGHT = 2.6F;

    /**
     * Hit parts and the five pose buffers. Each buffer holds x, y, z for every part in
     * FalcimnesPartTrack order.
     */
    private final HitPartSet hitParts;
    private final double[] partNow;
    private final double[] partFrom;
    private final double[] partTarget;
    private final double[] partBent;
    private final double[] partPosed;

    /**
     * Water and leaves get a −1 malus so that paths avoid them; applyPersonalityToPaths may later
     * lower the leaves penalty.
     */
    public FalcimnesEntity(EntityType<? extends FalcimnesEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ACTIONS_ID, 40);
        this.moveControl = new TankMoveControl(this);
        this.lookControl = new TankLookControl(this);
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.m_21441_(BlockPathTypes.LEAVES, -1.0F);
        this.m_21573_().m_7008_(false);
        var track = FalcimnesPartTrack.get();
        this.hitParts = new HitPartSet(this, track.names, track.widths, track.heights);
        this.partNow = new double[track.count() * 3];
        this.partFrom = new double[track.count() * 3];
        this.partTarget = new double[track.count() * 3];
        this.partBent = new double[track.count() * 3];
        this.partPosed = new double[track.count() * 3];
        // Takes hitParts.count() + 1 ids from the shared counter f_19843_ and assigns the next one
        // to this entity; the m_20234_ override then gives the parts the ids that follow it.
        m_20234_(f_19843_.getAndAdd(hitParts.count() + 1) + 1);
    }

    /**
     * Bend state shared by tickBend (which syncs it) and placeHitParts (which bends the part poses
     * with it).
     */
    private final FalcimnesBend bend = new FalcimnesBend();

    /**
     * Server-side planter that drives the terrain posture. It is dropped when no player is in
     * range, so posture starts fresh when one returns.
     */
    @Nullable
    private FootPlanter serverPlanter;
    /**
     * Accumulated nanoseconds and call count for tickTerrain; both are static, so they add up
     * across all instances.
     */
    public static volatile long terrainNanos;
    public static volatile long terrainCalls;
    // 地形の姿勢：プレイヤーが近い時しか合わせない
    static final double TERRAIN_RANGE = 48.0;
    /**
     * Smoothing factor used for the first 20 ticks after terrain posture starts.
     */
    static final double TERRAIN_EASE = 0.20;
    /**
     * Static switch that runs terrain posture for every instance regardless of player distance.
     */
    public static boolean terrainAlways;

    /**
     * Per-entity switch that runs squeeze and terrain checks regardless of player distance.
     */
    public boolean terrainForced;

    public FalcimnesBend bend() {
        return bend;
    }

    /**
     * Smoothed pitch, roll and lift, carried between ticks so posture eases instead of jumping.
     */
    private final double[] terrainOut = new double[3];
    private int terrainSteady;
    /**
     * Hysteresis: squeezing starts when the narrowest gap is at most 2.5 × scale and stops only at
     * 3.5 × scale or more. A state must also last 30 ticks (on) or 20 ticks (off) before it can
     * flip.
     */
    static final double SQUEEZE_IN_WIDTH = 2.5;
    static final double SQUEEZE_OUT_WIDTH = 3.5;
    static final int SQUEEZE_MIN_HOLD = 30;
    static final int SQUEEZE_MIN_GAP = 20;
    static final double GAP_LOOK = 3.0;
    private boolean squeezeOn;
    /**
     * Starting at SQUEEZE_MIN_GAP lets squeezing engage on the very first check.
     */
    private int squeezeHold = SQUEEZE_MIN_GAP;
    /**
     * Maximum change per tick; going from 0 to 1 takes 13 ticks of squeeze and 10 of duck.
     */
    static final float SQUEEZE_RATE = 0.08F;
    static final float DUCK_RATE = 0.10F;
    /**
     * At full squeeze the planter's stride scales to 0.65 and its lateral spread to 0.6.
     */
    static final double SQUEEZE_LATERAL = 0.6;
    static final double SQUEEZE_STRIDE = 0.65;
    /**
     * Quantized values, kept identical on both sides; the previous values are kept for
     * interpolation with the partial tick.
     */
    private float squeezeNow;
    private float squeezePrev;
    private float duckNow;
    private float duckPrev;

    /**
     * Unquantized server values that the clamped easing works on before packing.
     */
    private float squeezeServer;
    private float duckServer;

    /**
     * The stroll goal only runs with a player within 64 blocks, every 80 ticks on average, to
     * points up to 12 blocks across and 7 up or down.
     */
    static final double STROLL_RANGE = 64.0;
    static final int STROLL_INTERVAL = 80;
    static final int STROLL_XZ = 12;
    static final int STROLL_Y = 7;

    /** 前方三か所で左右の空きを測り、最も狭い幅を返す */
    private double narrowestGap(double dx, double dz, double scale) {
        // Sideways unit vector; side −1 and +1 below probe both directions from each sample point.
        double sx = dz, sz = -dx; // 横＝前向きの左
        var pos = new BlockPos.MutableBlockPos();
        // All probes sit one scaled block above the feet, plus 0.5 to reach the middle of a block.
        double y = m_20186_() + 1.0 * scale + 0.5;
        double worst = Double.MAX_VALUE;
        // Samples the corridor at 0, 1.5 and 3 blocks ahead (each times scale) and keeps the
        // smallest width.
        for (double fwd : new double[]{0.0, 1.5, 3.0}) {
            double bx = m_20185_() + dx * fwd * scale, bz = m_20189_() + dz * fwd * scale;
            double width = 0;
            for (int side = -1; side <= 1; side += 2) {
                // A side with no obstacle within 3 scaled blocks counts as 3 × scale open, so the
                // width never exceeds 6 × scale.
                double open = 3.0 * scale;
                // Steps outward every 0.5 (times scale). With a wall 1.0 away on one side and
                // nothing on the other, width is 1.0 + 3.0 = 4.0 at scale 1, which is not narrow
                // enough to squeeze.
                for (double reach = 0.5; reach <= 3.0 + 1e-6; reach += 0.5) {
                    pos.m_122169_(bx + sx * side * reach * scale, y, bz + sz * side * reach * scale);
                    var st = m_9236_().m_8055_(pos);
                    // A position counts as open if any of the three state tests passes; only the
                    // first one that fails sets the distance to the wall.
                    if (st.m_60795_() || st.m_60713_(Blocks.f_50375_)
                            || st.m_60812_(m_9236_(), pos).m_83281_()) continue;
                    open = reach * scale; // 最初の壁まで
                    break;
                }
                width += open;
            }
            worst = Math.min(worst, width);
        }
        return worst;
    }

    /**
     * Interpolates between the previous and current tick for rendering. squeezeStride and
     * squeezeLateral map squeeze 0..1 onto 1.0 down to the stride and lateral factors.
     */
    public float squeeze(float partial) { return Mth.m_14179_(partial, squeezePrev, squeezeNow); }
    public float duck(float partial) { return Mth.m_14179_(partial, duckPrev, duckNow); }
    double squeezeStride() { return Mth.m_14139_(squeezeNow, 1.0, SQUEEZE_STRIDE); }
    double squeezeLateral() { return Mth.m_14139_(squeezeNow, 1.0, SQUEEZE_LATERAL); }

    /**
     * The server measures, eases, packs and syncs the shape, then reads back the packed value so
     * both sides use the same 1/255 steps. The client only unpacks.
     */
    private void tickShape() {
        squeezePrev = squeezeNow;
        duckPrev = duckNow;
        if (m_9236_() instanceof ServerLevel) {
            float squeezeWant = 0, duckWant = 0;
            // Measuring only runs when no action is running, the entity-state checks pass and a
            // player is near. Otherwise both wants stay 0, and the clamped easing below brings the
            // shape back to neutral.
            if (getAction() == ACT_NONE && !m_21224_() && !m_20159_() && (terrainForced || playerWithin(TERRAIN_RANGE))) {
                double s = m_6134_();
                float r = m_146908_() * Mth.DEG_TO_RAD;
                double dx = -Mth.m_14031_(r), dz = Mth.m_14089_(r);
                double gap = narrowestGap(dx, dz, s);
                // Both branches raise squeezeHold, and a flip resets it to 0, so the minimum times
                // count from the last change.
                if (squeezeOn) {
                    squeezeHold++;
                    if (gap >= SQUEEZE_OUT_WIDTH * s && squeezeHold >= SQUEEZE_MIN_HOLD) { squeezeOn = false; squeezeHold = 0; }
                } else {
                    squeezeHold++;
                    if (gap <= SQUEEZE_IN_WIDTH * s && squeezeHold >= SQUEEZE_MIN_GAP) { squeezeOn = true; squeezeHold = 0; }
                }
                squeezeWant = squeezeOn ? 1f : 0f;
                // 前方の頭上に壁があれば伏せる
                var pos = new BlockPos.MutableBlockPos();
                // Once squeezing is past 0.3, a second, higher row is probed, so ducking also
                // responds to overhangs one block higher.
                int rows = squeezeServer > 0.3f ? 2 : 1;
                probe:
                for (double fwd : new double[]{3.5, 4.5, 5.5}) {
                    for (int row = 0; row < rows; row++) {
                        pos.m_122169_(m_20185_() + dx * fwd * s, m_20186_() + (2.0 + row) * s + 0.5, m_20189_() + dz * fwd * s);
                        var st = m_9236_().m_8055_(pos);
                        if (st.m_60795_() || st.m_60713_(Blocks.f_50375_)
                                || st.m_60812_(m_9236_(), pos).m_83281_()) continue;
                        duckWant = 1f;
                        break probe;
                    }
                }
            }
            // Moves each value at most the rate per tick toward its goal, so one noisy probe
            // cannot snap the shape.
            squeezeServer += Mth.m_14036_(squeezeWant - squeezeServer, -SQUEEZE_RATE, SQUEEZE_RATE);
            duckServer += Mth.m_14036_(duckWant - duckServer, -DUCK_RATE, DUCK_RATE);
            // 下位8bit＝伸縮、次の8bit＝伏せ
            int packed = Math.round(squeezeServer * 255) | (Math.round(duckServer * 255) << 8);
            f_19804_.m_135381_(DATA_SHAPE, packed);
            squeezeNow = (packed & 0xff) / 255f;
            duckNow = ((packed >> 8) & 0xff) / 255f;
        } else {
            int packed = f_19804_.m_135370_(DATA_SHAPE);
            squeezeNow = (packed & 0xff) / 255f;
            duckNow = ((packed >> 8) & 0xff) / 255f;
        }
    }

    /**
     * Stroll goal at priority 6; HuntGoal at priority 1 takes over as soon as there is a live
     * target.
     */
    static final class ForestStrollGoal extends RandomStrollGoal {
        private final FalcimnesEntity falc;
        ForestStrollGoal(FalcimnesEntity falc) {
            super(falc, 0.8, STROLL_INTERVAL, false);
            this.falc = falc;
        }

        @Override
        public boolean m_8036_() {
            // DevNames can turn strolling off for a single entity.
            if (DevNames.noStroll(falc)) return false;
            // Never strolls during an action or with no player within STROLL_RANGE, so distant
            // mobs do no random pathing.
            return !falc.isActing() && falc.playerWithin(STROLL_RANGE) && super.m_8036_();
        }

        @Override
        @Nullable
        protected Vec3 m_7037_() {
            // When the m_20072_ check holds and LandRandomPos finds nothing, falls back to the
            // parent's position; otherwise a null here means no stroll this time.
            if (this.f_25725_.m_20072_()) {
                var vec3 = LandRandomPos.m_148488_(this.f_25725_, STROLL_XZ, STROLL_Y);
                return vec3 == null ? super.m_7037_() : vec3;
            }
            return LandRandomPos.m_148488_(this.f_25725_, STROLL_XZ, STROLL_Y);
        }
    }

    /**
     * Compares squared distances against every player in the level; with no players it returns
     * false, so squeeze, terrain and strolling all stay idle.
     */
    boolean playerWithin(double range) {
        double r2 = range * range;
        for (var player : m_9236_().m_6907_()) {
            if (player.m_20280_(this) <= r2) return true;
        }
        return false;
    }

    /**
     * Server only. Runs the server planter while a player is near, turns its body height, pitch
     * and roll into posture, eases it, then packs it into DATA_TERRAIN.
     */
    private void tickTerrain() {
        if (m_9236_().m_5776_()) return;
        long t0 = System.nanoTime();
        double s = m_6134_();
        double pitch = 0, roll = 0, lift = 0;
        if (terrainAlways || terrainForced || playerWithin(TERRAIN_RANGE)) {
            // Created only when first needed, and dropped when out of range, so the planter does
            // not keep stale foot positions.
            if (serverPlanter == null) {
                serverPlanter = new FootPlanter(LEG_HOME_LEFT, LEG_HOME_FWD, LEG_GROUP);
            }
            int action = getAction();
            // While dying, dodging, dashing or in the other listed states, the planter is told the
            // feet are not planted.
            boolean airborne = m_21224_() || isDodge(action) || action == ACT_GRAB_DASH || m_20159_() || m_20069_();
            var stride = FalcimnesPersonality.stride(caution(), aggression());
            // The same personality stride and squeeze factors as the client planter, so server
            // posture and client feet agree.
            serverPlanter.stepAt = 0.45 * stride * squeezeStride();
            serverPlanter.lead = 6.0 * stride * squeezeStride();
            serverPlanter.lateral = squeezeLateral();
            serverPlanter.tick(this, !airborne, s);
            float weight = serverPlanter.weight(1f);
            // Lift is clamped to −2·scale..1.2·scale. Pitch and roll are converted to degrees. All
            // three are scaled by the weight, so the posture only applies as far as the
            // planter has settled.
            lift = Mth.m_14008_(serverPlanter.bodyWorldY(1f) - m_20186_(), -2.0 * s, 1.2 * s) * weight;
            pitch = Math.toDegrees(serverPlanter.bodyPitch(1f)) * weight;
            roll = Math.toDegrees(serverPlanter.bodyRoll(1f)) * weight;
        } else {
            serverPlanter = null;
        }
        // 合わせ始めの20tickは寄せてから追従する
        terrainSteady = serverPlanter != null ? terrainSteady + 1 : 0;
        // Eases by 0.2 for the first 20 ticks, then copies the planter directly.
        double ease = terrainSteady > 20 ? 1.0 : TERRAIN_EASE;
        terrainOut[0] += (pitch - terrainOut[0]) * ease;
        terrainOut[1] += (roll - terrainOut[1]) * ease;
        terrainOut[2] += (lift - terrainOut[2]) * ease;
        pitch = terrainOut[0]; roll = terrainOut[1]; lift = terrainOut[2];
        // Pitch and roll go into signed bytes in quarter degrees (±31.75°), and lift into a signed
        // short in 1/256 block. A pitch of 10.3°, for example, becomes 41.
        int p = Mth.m_14045_((int) Math.round(pitch * 4), -127, 127) & 0xff;
        int r = Mth.m_14045_((int) Math.round(roll * 4), -127, 127) & 0xff;
        int l = Mth.m_14045_((int) Math.round(lift * 256), -32767, 32767) & 0xffff;
        f_19804_.m_135381_(DATA_TERRAIN, p | (r << 8) | (l << 16));
        terrainNanos += System.nanoTime() - t0;
        terrainCalls++;
    }

    /** クライアント：姿勢を度・ブロックで読む */
    public float[] terrainTilt() {
        // Casting to byte and short restores the sign; a low byte of 0xF6, for example, reads as
        // −10, which is −2.5°.
        int packed = f_19804_.m_135370_(DATA_TERRAIN);
        return new float[]{ (byte) (packed & 0xff) / 4f, (byte) (packed >> 8 & 0xff) / 4f, (short) (packed >> 16 & 0xffff) / 256f };
    }

    /** 首の先に付く部位か */
    private static boolean onNeck(String name) {
        // Parts listed here are counter-rotated about the neck pivot before the body tilt is
        // applied.
        return switch (name) {
            case "head", "neck_a", "neck_b", "arm_l", "arm_r", "blade_l", "blade_r" -> true;
            default -> false;
        };
    }

    /** 部位の列を地形の姿勢（ピッチ・ロール・持ち上げ）で折る。首の先はピッチの半分だけ逆に起こす */
    private void applyTerrain(double[] p, String[] names) {
        // Turns the synced tilt into a transform of model-space part positions. Neck parts first
        // turn by half the pitch the opposite way about their own pivot. Every part is then
        // pitched about the body pivot in its first and third components and rolled in its second
        // and third. Finally lift is added after dividing by scale.
        float[] tilt = terrainTilt();
        // Flat ground leaves the array untouched.
        if (tilt[0] == 0 && tilt[1] == 0 && tilt[2] == 0) return;
        // A floor of 0.05 on the scale keeps the lift division finite.
        double s = Math.max(m_6134_(), 0.05f);
        double pi = Math.toRadians(tilt[0]), ro = Math.toRadians(tilt[1]), li = tilt[2] / s;
        double hx = 1.474, hz = 1.575; // 首の回転軸
        double px = 0.056, pz = 1.575; // 胴の回転軸
        double cn = Math.cos(-pi * 0.5), sn = Math.sin(-pi * 0.5);
        double csp = Math.cos(pi), snp = Math.sin(pi);
        double cr = Math.cos(ro), sr = Math.sin(ro);
        for (int i = 0; i < names.length; i++) {
            double x = p[i * 3], y = p[i * 3 + 1], z = p[i * 3 + 2];
            if (onNeck(names[i])) {
                double nx = x - hx, nz = z - hz;
                x = hx + nx * cn - nz * sn;
                z = hz + nx * sn + nz * cn;
            }
            double dx = x - px, dz = z - pz;
            double bx = px + dx * csp - dz * snp;
            double rz = pz + dx * snp + dz * csp - pz;
            double by = y * cr - rz * sr;
            double bz = pz + y * sr + rz * cr;
            p[i * 3] = bx; p[i * 3 + 1] = by; p[i * 3 + 2] = bz + li;
        }
    }

    /**
     * The server writes the packed bend each tick and the client replays it, so both sides bend
     * the hit parts the same way.
     */
    private void tickBend() {
        if (m_9236_().m_5776_()) bend.clientTick(f_19804_.m_135370_(DATA_BEND));
        else f_19804_.m_135381_(DATA_BEND, bend.serverTick(this));
    }

    /**
     * Cache for placeHitParts: the identity of the current action, ticks since it changed, posture
     * fade, and whether a pose has been placed yet.
     */
    private long partKey = Long.MIN_VALUE;
    private int partSinceKey;
    private float partPostureFade;
    private boolean partPlaced;

    /**
     * Also called from the superclass constructor, before hitParts exists; hence the null check.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        if (hitParts != null) hitParts.assignIds(id + 1);     // 部位のIDを本体に続けて振り直す
    }

    /**
     * Exposes the hit parts as separate part entities that take the ids following this one.
     */
    @Override public boolean isMultipartEntity() { return true; }
    public PartEntity<?>[] getParts() { return hitParts.parts(); }
    public HitPartSet hitParts() { return hitParts; }

    /**
     * Runs on both sides from synced data. It picks the animation track for the action and samples
     * it at the elapsed time, blending from the last pose over `ramp` ticks. It then adds idle
     * posture and squeeze/duck shape, bends the result and tilts it for terrain before placing the
     * parts.
     */
    private void placeHitParts() {
        var track = FalcimnesPartTrack.get();
        // −1 stands for death, which samples the "death" track by the f_20919_ counter.
        int act = m_21224_() ? -1 : getAction();
        int start = act == -1 ? 0 : f_19804_.m_135370_(DATA_ACTION_TIME);
        // Action code in the high 32 bits and start time in the low 32. The key changes whenever a
        // new action starts, even one with the same code.
        long key = (long) act << 32 ^ start & 0xFFFFFFFFL;
        int since = act == -1 ? f_20919_ : (int) (m_9236_().m_46467_() - start);
        String anim;
        // Default 4-tick blend from the old pose. Flurry and rift stages use 0 so that
        // back-to-back stages do not soften each hit.
        int ramp = 4;
        double srcRate = 1;
        switch (act) {
            case -1 -> anim = "death";
            case ACT_ATTACK_R -> anim = "attack_r";
            case ACT_ATTACK_L -> anim = "attack_l";
            case ACT_FLURRY_WINDUP -> anim = "flurry_windup";
            // Samples the slash track at the same 10/interval speed the main controller plays it;
            // a 5-tick slash samples twice as fast.
            case ACT_FLURRY_R -> { anim = "flurry_r"; ramp = 0; srcRate = 10.0 / Math.max(1, f_19804_.m_135370_(DATA_SLASH_TICKS)); }
            case ACT_FLURRY_L -> { anim = "flurry_l"; ramp = 0; srcRate = 10.0 / Math.max(1, f_19804_.m_135370_(DATA_SLASH_TICKS)); }
            case ACT_GRAB_WINDUP -> anim = "grab_windup";
            case ACT_GRAB_DASH -> anim = "grab_dash";
            case ACT_GRAB_HOLD -> anim = "grab_hold";
            case ACT_DODGE -> anim = f_19804_.m_135370_(DATA_DODGE_HI) ? "dodge_hi" : "dodge";
            case ACT_THREAT -> anim = "ikaku";
            case ACT_RECOVER -> anim = "grab_end";
            case ACT_FLURRY_END -> anim = "flurry_end";
            case ACT_THREAT_END -> anim = "ikaku_end";
            case ACT_DODGE_L -> anim = f_19804_.m_135370_(DATA_DODGE_HI) ? "dodge_l_hi" : "dodge_l";
            case ACT_DODGE_R -> anim = f_19804_.m_135370_(DATA_DODGE_HI) ? "dodge_r_hi" : "dodge_r";
            // floorMod keeps an out-of-range idle kind from throwing here.
            case ACT_IDLE -> anim = IDLE_ANIM_NAMES[Math.floorMod(idleKind(), IDLE_ANIM_NAMES.length)];
            case ACT_GROOM_END -> anim = idleKind() == IDLE_GROOM_L ? "groom_end_l" : "groom_end_r";
            case ACT_WAVE_R -> anim = "wave_r";
            case ACT_WAVE_L -> anim = "wave_l";
            case ACT_RIFT_WINDUP -> anim = "rift_windup";
            case ACT_RIFT_HOLD -> { anim = "rift_hold"; ramp = 0; }
            case ACT_RIFT_RECOVER -> { anim = "rift_recover"; ramp = 0; }
            case ACT_GRAB_FINISH -> anim = "grab_finish";
            case ACT_FLURRY_X -> anim = "flurry_x";
            case ACT_KIRIAGE_R -> anim = "kiriage_r";
            case ACT_KIRIAGE_L -> anim = "kiriage_l";
            case ACT_TSUKIKAKI -> anim = "tsukikaki";
            case ACT_KOSA -> anim = "kosa";
            case ACT_FUMIKOMI_R -> anim = "fumikomi_r";
            case ACT_FUMIKOMI_L -> anim = "fumikomi_l";
            case ACT_KOZUKI_R -> anim = "kozuki_r";
            case ACT_KOZUKI_L -> anim = "kozuki_l";
            default -> anim = "idle";
        }
        // A track missing from FalcimnesPartTrack falls back to idle rather than failing.
        if (!track.has(anim)) anim = "idle";
        // アクションが替わったら今の姿勢から寄せ直す
        if (key != partKey) {
            partKey = key;
            partSinceKey = 0;
            System.arraycopy(partNow, 0, partFrom, 0, partNow.length);
        }
        // Post-increment: the first call after a change sees 0, so progress goes 0.25, 0.5, 0.75,
        // 1.0 with a 4-tick ramp.
        int sinceNow = partSinceKey++;
        // ACT_NONE loops idle on world time. Actions hold at time 0 during the ramp; with since =
        // 6 and ramp = 4, sampling starts at 2 ticks, which is 0.1 s.
        double tick = act == ACT_NONE ? m_9236_().m_46467_() / 20.0
                : Math.max(0, since - ramp) / 20.0 * srcRate;
        track.sample(anim, tick, partTarget);
        // On the very first placement there is no earlier pose, so the blend starts from the
        // target itself.
        if (!partPlaced) System.arraycopy(partTarget, 0, partFrom, 0, partTarget.length);
        double progress = ramp <= 0 ? 1.0 : Mth.m_14008_((sinceNow + 1) / (double) ramp, 0.0, 1.0);
        for (int v = 0; v < partNow.length; v++) {
            partNow[v] = Mth.m_14139_(progress, partFrom[v], partTarget[v]);
        }
        partPlaced = true;
        float fadeWant = act == ACT_NONE ? 1f : 0f;
        // Eases 40% per tick toward full posture when not acting and toward none during actions.
        partPostureFade += (fadeWant - partPostureFade) * 0.4f;
        float[] weights = FalcimnesPersonality.postureWeights(caution(), aggression());
        System.arraycopy(partNow, 0, partPosed, 0, partNow.length);
        // The third weight is 2 × (0.5 − caution) floored at 0: caution 0.2 gives 0.6, and any
        // caution of 0.5 or more gives 0. The last argument fades posture out as squeeze rises.
        track.addPosture(partPosed, weights[0], weights[1], Math.max(0f, (0.5f - caution()) * 2f),
                partPostureFade * (1f - squeezeNow));
        track.addShape(partPosed, squeezeNow, duckNow);
        bend.bendParts(partPosed, partBent, track.names);
        applyTerrain(partBent, track.names);
        hitParts.place(this, m_146908_(), partBent);
    }

    /**
     * Debug string of the blend state and the first part's x coordinate.
     */
    public String partDebug() {
        return "key " + partKey + " since " + partSinceKey + " placed " + partPlaced + " act " + getAction() + " t0 " + f_19804_.m_135370_(DATA_ACTION_TIME) + " now " + m_9236_().m_46467_() + " head " + partNow[0] + "," + partNow[1] + "," + partNow[2] + " from " + partFrom[0] + " target " + partTarget[0];
    }

    /**
     * Part-track names in idle-kind order, matching IDLE_ANIMS.
     */
    private static final String[] IDLE_ANIM_NAMES = {"idle_look_r", "idle_look_l", "idle_gape", "idle_shake", "idle_groom_r", "idle_groom_l"};

    /**
     * Tests a near-zero-height box, 80% of the entity width, at 85% of its height against block
     * collision shapes that pass m_60828_. It returns true at the first overlap, and false
     * outright when f_19794_ is set.
     */
    @Override
    public boolean m_5830_() {
        if (f_19794_) return false;
        float w = m_20205_() * 0.8f;
        AABB box = AABB.m_165882_(new Vec3(m_20185_(), m_20186_() + m_20206_() * 0.85, m_20189_()), w, 0.000001, w);
        return BlockPos.m_121921_(box).anyMatch(p -> {
            BlockState state = m_9236_().m_8055_(p);
            return !state.m_60795_() && state.m_60828_(m_9236_(), p)
                    && Shapes.m_83157_(state.m_60812_(m_9236_(), p).m_83216_(p.m_123341_(), p.m_123342_(), p.m_123343_()),
                    Shapes.m_83064_(box), BooleanOp.f_82689_);
        });
    }

    /**
     * Attribute values come from MobStats under ACTIONS_ID, layered on the Monster defaults.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ACTIONS_ID);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Ground navigation with two additions: a node evaluator that knows the long body, and a
        // retry when the normal search does not reach its target.
        return new GroundPathNavigation(this, level) {
            @Override
            protected PathFinder m_5532_(int limit) {
                // A fresh evaluator is built whenever the path finder is created, with the default
                // long-body costs that applyPersonalityToPaths later replaces.
                var evaluator = new OvergrownNodeEvaluator();
                evaluator.setLongBody(FalcimnesBend.LONG_BODY);
                this.nodeEvaluator = evaluator;
                this.nodeEvaluator.m_77351_(true);
                return new PathFinder(this.nodeEvaluator, limit);
            }

            @Override
            protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float dist) {
                // Runs the normal search first. The retry below only happens when it fails to
                // reach a non-empty target set on the server, and either the retry timer has run
                // out or the mob has moved since its last detour.
                var path = super.m_148222_(targets, regionOffset, offsetUpward, accuracy, dist);
                var mob = FalcimnesEntity.this;
                boolean reached = path != null && path.m_77403_();
                if (!reached && !targets.isEmpty() && mob.m_9236_() instanceof ServerLevel sl
                        && (mob.f_19797_ >= mob.wideRetryTick || mob.detourMoved())) {
                    // With detourCoarse on (the default), control goes to coarse() and the wide
                    // search below is skipped.
                    if (detourCoarse) return coarse(sl, path, targets, regionOffset, offsetUpward, accuracy, dist);
                    long t0 = System.nanoTime();
                    // Widens the search with WIDE_NODES and without the long-body limits. The
                    // finally block restores both, so an exception cannot leave the navigation
                    // changed.
                    m_26529_(WIDE_NODES);
                    // 体長の制約を外して広く探す
                    var ev = nodeEvaluator instanceof OvergrownNodeEvaluator e ? e : null;
                    var saved = ev != null ? ev.longBody() : null;
                    if (ev != null) ev.setLongBody(null);
                    Path wide;
                    try {
                        wide = super.m_148222_(targets, regionOffset, offsetUpward, accuracy, dist + WIDE_EXTRA);
                    } finally {
                        m_26566_();
                        if (ev != null) ev.setLongBody(saved);
                    }
                    // wideUseful accepts a path that does not reach the target but ends at least 2
                    // blocks closer than the normal one. If the normal path ends 10 from the
                    // target and the wide one 7.5, then 9.5 ≤ 10 and the wide path is used.
                    boolean wideReached = wide != null && wide.m_77403_();
                    // 届かなくても普段の経路より目標へ寄れるなら採る
                    boolean wideUseful = !wideReached && wide != null && wide.m_77395_() != null && wide.m_77406_() != null
                            && endGap(wide) + WIDE_CLOSER <= (path != null && path.m_77395_() != null ? endGap(path) : Double.MAX_VALUE);
                    // After a useful result the next retry waits 60 ticks; after a useless one it
                    // waits 200.
                    mob.wideRetryTick = mob.f_19797_ + ((wideReached || wideUseful) ? WIDE_RETRY_TICKS : WIDE_GIVE_UP_TICKS);
                    mob.detourFrom = null;
                    long spent = System.nanoTime() - t0;
                    FalcimnesEntity.widePathNanos += spent;
                    CoarseDetour.spend(sl, spent);
                    if (DEV_HOOKS) OvergrownVegetation.LOGGER.info(
                            "FALC_WIDE {} µs 普段 {} / 広げた {} ノード {} 届く {}",
                            spent / 1000, path == null ? "null" : (path.m_77398_() + (path.m_77403_() ? "届く" : "届かない")),
                            wide == null ? "null" : "ok", wide == null ? -1 : (wide.m_77398_() + (wide.m_77395_() == null ? "" : " 終わり " + wide.m_77395_().m_77288_() + " 目標 " + wide.m_77406_())), wideReached);
                    FalcimnesEntity.widePathCalls++;
                    if (wideReached || wideUseful) { FalcimnesEntity.widePathFound++; return wide; }
                }
                return path;
            }

            /** 大回り：下調べで中継点を決め、そこへの経路を一度だけ引く */
            Path coarse(ServerLevel sl, Path path, Set<BlockPos> targets,
                    int regionOffset, boolean offsetUpward, int accuracy, float dist) {
                // Plans a waypoint with CoarseDetour under a shared per-level time budget, then
                // runs one fine search toward that waypoint.
                var mob = FalcimnesEntity.this;
                if (!CoarseDetour.budgetLeft(sl)) {
                    // Once the level's detour budget is spent, retries only 5 ticks later and
                    // keeps the normal path.
                    mob.wideRetryTick = mob.f_19797_ + DETOUR_WAIT_TICKS; return path;            // 予算切れ：少し待つ
                }
                BlockPos goal = null;
                // Plans toward whichever target is nearest to the mob's current block by squared
                // distance.
                for (var g : targets) if (goal == null || g.m_123331_(mob.m_20183_()) < goal.m_123331_(mob.m_20183_())) goal = g;
                // Corridor width passed to the planner: the body width plus one, floored. A width
                // of 3.2 gives 4.
                int w = Mth.m_14143_(mob.m_20205_() + 1.0f);
                var from = mob.m_20183_();
                // How far ahead the waypoint may lie: 0.3 × dist, clamped to 4..12. A dist of 16
                // gives 4.8; a dist of 64 gives 12.
                double near = Math.max(DETOUR_REACH_MIN, Math.min(DETOUR_REACH * dist, DETOUR_REACH_MAX));
                long tP = System.nanoTime();
                // The planner is told to avoid leaves unless this individual pushes through them.
                var hit = CoarseDetour.plan(sl, from, goal, w, !mob.leafPusher, near);
                FalcimnesEntity.widePathCalls++;
                // Distance from the normal path's end to the goal, used as the bar the detour must
                // beat.
                double ordinaryGap = path != null && path.m_77395_() != null
                        ? Math.sqrt(path.m_77395_().m_77288_().m_123331_(goal)) : Double.MAX_VALUE;
                Path got = null;
                // The fine search only runs when the planned remaining gap is at least 2 blocks
                // better than where the ordinary path ends. ordinaryGap is that ordinary remaining
                // distance, or MAX_VALUE when there is no ordinary path.
                if (hit != null && hit.gap() + WIDE_CLOSER <= ordinaryGap) {
                    long t0 = System.nanoTime();
                    // Search scale is max(0.35, 64 / (dist × 16)): a dist of 8 gives 0.5, and a
                    // dist of 16 or more stays at 0.35.
                    m_26529_(Math.max(DETOUR_FINE_NODES, DETOUR_FINE_MIN_NODES / (dist * 16f)));
                    var ev = nodeEvaluator instanceof OvergrownNodeEvaluator e ? e : null;
                    var saved = ev != null ? ev.longBody() : null;
                    if (ev != null) ev.setLongBody(null);
                    try {
                        // Searches only toward the one waypoint, within near + 4 blocks.
                        got = super.m_148222_(Set.of(hit.waypoint()), regionOffset, offsetUpward, accuracy, (float) (near + 4.0));
                    } finally {
                        m_26566_();
                        if (ev != null) ev.setLongBody(saved);
                    }
                    long spent = System.nanoTime() - t0;
                    FalcimnesEntity.widePathNanos += spent;
                    CoarseDetour.spend(sl, spent);
                }
                CoarseDetour.noteCall(System.nanoTime() - tP);
                // The result is useful if it ends within 2 blocks of the waypoint (squared 4), or
                // at least 1 block closer to it than the start.
                boolean useful = got != null && got.m_77395_() != null
                        && (got.m_77395_().m_77288_().m_123331_(hit.waypoint()) <= DETOUR_NEAR_SQR
                        || Math.sqrt(got.m_77395_().m_77288_().m_123331_(hit.waypoint()))
                        + 1.0 <= Math.sqrt(from.m_123331_(hit.waypoint())));
                // Same retry timing as the wide search: 60 ticks after success, 200 after failure.
                mob.wideRetryTick = mob.f_19797_ + (useful ? WIDE_RETRY_TICKS : WIDE_GIVE_UP_TICKS);
                // Remembers where the detour began and where it ends, so detourMoved can allow an
                // earlier retry once the mob gets going.
                mob.detourFrom = useful ? from : null;
                mob.detourTo = useful ? got.m_77395_().m_77288_() : null;
                if (FalcimnesEntity.detourTrace) FalcimnesEntity.lastDetour = "位置 " + from
                        + " 目標 " + goal + " 下調べ " + (hit == null ? "なし" : (hit.waypoint() + " 残り " + hit.gap()))
                        + " 普段の残り " + ordinaryGap + " 細かい終わり " + (got == null || got.m_77395_() == null ? "-" : got.m_77395_().m_77288_())
                        + " 採る " + useful;
                if (DEV_HOOKS) OvergrownVegetation.LOGGER.info(
                        "FALC_DETOUR 位置 {} 目標 {} 葉を避ける {} 下調べ {} 途中 {} 残り {} / 普段の残り {} 細かい終わり {} 採る {}",
                        from, goal, !mob.leafPusher, hit == null ? "なし" : "あり",
                        hit == null ? "-" : hit.waypoint(), hit == null ? "-" : String.format(Locale.ROOT, "%.1f", hit.gap()),
                        ordinaryGap == Double.MAX_VALUE ? "-" : String.format(Locale.ROOT, "%.1f", ordinaryGap),
                        got == null || got.m_77395_() == null ? "-" : got.m_77395_().m_77288_(), useful);
                if (useful) { FalcimnesEntity.widePathFound++; return got; }
                return path;
            }
        };
    }

    /**
     * Static switches and diagnostics shared by all instances: coarse versus wide detours, and
     * tracing of the last detour into lastDetour.
     */
    public static volatile boolean detourCoarse = true;
    public static volatile boolean detourTrace;
    public static volatile String lastDetour = "";
    /**
     * Ticks to wait when the detour budget is spent.
     */
    static final int DETOUR_WAIT_TICKS = 5;
    static final double DETOUR_REACH = 0.3;
    static final double DETOUR_REACH_MIN = 4.0;
    static final double DETOUR_REACH_MAX = 12.0;
    /**
     * Squared distances, both meaning 2 blocks.
     */
    static final double DETOUR_NEAR_SQR = 4.0;
    private BlockPos detourFrom;
    static final double DETOUR_MOVED_SQR = 4.0;
    /**
     * Lowest search scale for the fine waypoint search.
     */
    static final float DETOUR_FINE_NODES = 0.35F;
    static final float DETOUR_FINE_MIN_NODES = 64.0F;
    private BlockPos detourTo;
    /**
     * Search scale and extra range for the wide search, and the minimum gap gain (2 blocks) both
     * detour kinds must show.
     */
    static final float WIDE_NODES = 2.5F;
    static final double WIDE_CLOSER = 2.0;
    static final float WIDE_EXTRA = 16.0F;
    /**
     * Delay before the next detour attempt after a useful result and after a useless one.
     */
    static final int WIDE_RETRY_TICKS = 60;
    static final int WIDE_GIVE_UP_TICKS = 200;
    /**
     * Tick count before which no detour retry starts unless detourMoved() says otherwise.
     */
    private int wideRetryTick;
    /**
     * Static profiling counters for the wide and coarse searches.
     */
    public static volatile long widePathNanos;
    public static volatile long widePathCalls;
    public static volatile long widePathFound;
    /**
     * Individuals whose bold weight is above 0.4 path through leaves at a cost of 2 instead of
     * treating them as blocked.
     */
    static final float LEAF_PUSH_MIN = 0.4F;
    static final float LEAF_PUSH_MALUS = 2.0F;
    private boolean leafPusher;
    /**
     * Tick of the last brushing sound; spacing sounds more than 12 ticks apart stops them from
     * stacking.
     */
    private int brushSoundTick;

    /** 大回りの起点から動いたか、中継点に着いたか */
    boolean detourMoved() {
        // No detour recorded means no early retry.
        if (detourFrom == null) return false;
        BlockPos pos = m_20183_();
        // True after moving more than 2 blocks from the detour start, or after arriving within √3
        // blocks of a detour end that differs from the start.
        return pos.m_123331_(detourFrom) > DETOUR_MOVED_SQR
                || detourTo != null && !detourTo.equals(detourFrom) && pos.m_123331_(detourTo) <= 3.0;
    }

    /**
     * Distance between a path's end node and its target; callers check that the end node is
     * present first.
     */
    static double endGap(Path path) {
        return Math.sqrt(path.m_77395_().m_77288_().m_123331_(path.m_77406_()));
    }

    /**
     * Replaces the vanilla body rotation with one that pins body and head to the yaw set by
     * tickTurn.
     */
    @Override
    protected BodyRotationControl m_7560_() {
        return new TankBodyControl(this);
    }

    /**
     * DATA_SLASH_TICKS starts at 10, which gives the flurry a playback speed of 1.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_ACTION, ACT_NONE);
        f_19804_.m_135372_(DATA_SEQ, 0);
        f_19804_.m_135372_(DATA_SLASH_TICKS, 10);
        f_19804_.m_135372_(DATA_TURN, 0.0F);
        f_19804_.m_135372_(DATA_DODGE_HI, false);
        f_19804_.m_135372_(DATA_IDLE_KIND, 0);
        f_19804_.m_135372_(DATA_ACTION_TIME, 0);
        f_19804_.m_135372_(DATA_BEND, 0L);
        f_19804_.m_135372_(DATA_TERRAIN, 0);
        f_19804_.m_135372_(DATA_SHAPE, 0);
        f_19804_.m_135372_(DATA_CAUTION, 0.5F);
        f_19804_.m_135372_(DATA_AGGRESSION, 0.5F);
        f_19804_.m_135372_(DATA_FLANK, 0.5F);
    }

    /**
     * Read from synced data, so the client's posture, stride and combo weights match the server's
     * values.
     */
    public float caution() { return f_19804_.m_135370_(DATA_CAUTION); }
    public float aggression() { return f_19804_.m_135370_(DATA_AGGRESSION); }
    public float flank() { return f_19804_.m_135370_(DATA_FLANK); }

    /**
     * Clamps to 0..1 and marks the personality as set, so it is saved and never rolled again. It
     * also refreshes the path costs.
     */
    public void setPersonality(float caution, float aggression, float flank) {
        f_19804_.m_135381_(DATA_CAUTION, Mth.m_14036_(caution, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_AGGRESSION, Mth.m_14036_(aggression, 0.0F, 1.0F));
        f_19804_.m_135381_(DATA_FLANK, Mth.m_14036_(flank, 0.0F, 1.0F));
        personalitySet = true;
        applyPersonalityToPaths();
    }

    /**
     * Reflects the last applyPersonalityToPaths; the coarse detour uses it to decide whether
     * leaves are passable.
     */
    public boolean pushesThroughLeaves() {
        return leafPusher;
    }

    /** 個性を経路探索の体長コストと葉の通り方へ反映する */
    private void applyPersonalityToPaths() {
        // Guarded individuals raise the long-body clearance and turning costs, and bold ones lower
        // them. With guarded 1 and bold 0, clearWant and clearCost each rise by 1 and turnCost by
        // 0.6.
        float[] weights = FalcimnesPersonality.postureWeights(caution(), aggression());
        float guarded = weights[0], bold = weights[1];
        var base = FalcimnesBend.LONG_BODY;
        var body = new OvergrownNodeEvaluator.LongBody(base.clearWant() + 1.0F * guarded - 0.5F * bold,
                base.clearCost() + 1.0F * guarded - 0.5F * bold, base.turnCost() + 0.6F * guarded - 0.3F * bold,
                base.tightClear());
        // Only applied when the navigation's evaluator is an OvergrownNodeEvaluator.
        if (m_21573_().m_26575_() instanceof OvergrownNodeEvaluator evaluator) evaluator.setLongBody(body);
        // Leaves switch from blocked (−1) to a malus of 2 when the individual is bold enough.
        leafPusher = bold > LEAF_PUSH_MIN;
        m_21441_(BlockPathTypes.LEAVES, leafPusher ? LEAF_PUSH_MALUS : -1.0F);
    }

    /**
     * Weight factor ActionPicker and tryCombo apply to each move for this personality.
     */
    double personalityWeight(ActionDef def) {
        return FalcimnesPersonality.weight(def, caution(), aggression(), flank());
    }

    /**
     * Reads tuning values from the "personality" definition, with a default for each key.
     */
    static double pv(String key, double fallback) {
        return def("personality").get(key, fallback);
    }

    @Override
    protected void m_8099_() {
        // HuntGoal sits at priority 1 and holds MOVE and LOOK, so stroll and look goals only run
        // when there is neither an action nor a live target.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new HuntGoal(this));
        f_21345_.m_25352_(6, new ForestStrollGoal(this));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Targets, in order: whoever hurt it, any player, then non-player living entities that
        // PlantFoes marks as foes.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                e -> !(e instanceof Player) && PlantFoes.isFoe(this, e)));
    }

    /**
     * Read from synced data, so it works on both sides.
     */
    public int getAction() {
        return f_19804_.m_135370_(DATA_ACTION);
    }

    public boolean isActing() {
        return getAction() != ACT_NONE;
    }

    /**
     * Counts both the hold and the finisher, but not while `releasing` is set, so the mob's own
     * release calls are not blocked by the mount event handler.
     */
    public boolean isHoldingPrey() {
        return (getAction() == ACT_GRAB_HOLD || getAction() == ACT_GRAB_FINISH) && !releasing;
    }

    public SpecialPacing getSpecialPacing() {
        return pacing;
    }

    /**
     * Every action change goes through here. Attack starts that map to a definition record a use
     * in the picker and report to pacing (rift as a special, the rest as normal attacks). It then
     * stamps the start time, writes the code, bumps the sequence and clears actionTicks and
     * comboResult.
     */
    private void startAction(int action) {
        // Follow-up stages such as slashes, the dash or the rift hold map to no definition, so
        // they neither use a cooldown nor count as new attacks.
        String id = defIdOf(action);
        if (id != null) {
            picker.used(def(id));
            if (action == ACT_RIFT_WINDUP) pacing.onSpecial();
            else pacing.onNormalAttack();
        }
        // The start time is written before the code and the sequence, all in the same tick.
        f_19804_.m_135381_(DATA_ACTION_TIME, (int) m_9236_().m_46467_());
        f_19804_.m_135381_(DATA_ACTION, action);
        f_19804_.m_135381_(DATA_SEQ, f_19804_.m_135370_(DATA_SEQ) + 1);
        actionTicks = 0;
        comboResult = 0;
    }

    /**
     * Only the opening action of each attack maps to a definition id; every later stage returns
     * null.
     */
    @Nullable
    static String defIdOf(int action) {
        return switch (action) {
            case ACT_ATTACK_R, ACT_ATTACK_L -> "sweep";
            case ACT_FLURRY_WINDUP -> "flurry";
            case ACT_GRAB_WINDUP -> "grab";
            case ACT_WAVE_R, ACT_WAVE_L -> "wave";
            case ACT_RIFT_WINDUP -> "rift";
            case ACT_KIRIAGE_R, ACT_KIRIAGE_L -> "kiriage";
            case ACT_TSUKIKAKI -> "tsukikaki";
            case ACT_KOSA -> "kosa";
            case ACT_FUMIKOMI_R, ACT_FUMIKOMI_L -> "fumikomi";
            case ACT_KOZUKI_R, ACT_KOZUKI_L -> "kozuki";
            default -> null;
        };
    }

    /**
     * Looks up an action definition under this mob's ACTIONS_ID.
     */
    public static ActionDef def(String id) {
        return DesignData.actions().def(ACTIONS_ID, id);
    }

    /** 葉脈の光り具合（0..1） */
    public float veinGlow(float partial) {
        // Client-friendly: elapsed time comes from the synced start time plus the partial tick,
        // not from actionTicks.
        int action = getAction();
        float t = (int) m_9236_().m_46467_() - f_19804_.m_135370_(DATA_ACTION_TIME) + partial;
        return switch (action) {
            // Off until tick 10, ramps up to full at the start of execution, holds through
            // execution, then fades out over 8 ticks.
            case ACT_WAVE_R, ACT_WAVE_L -> {
                float from = 10.0F;
                if (t < from) yield 0.0F;
                if (t < WAVE.executeStart()) yield (t - from) / (WAVE.executeStart() - from);
                if (t < WAVE.recoverStart()) yield 1.0F;
                yield Mth.m_14036_(1.0F - (t - WAVE.recoverStart()) / 8.0F, 0.0F, 1.0F);
            }
            // Off until tick 6 and full at tick 20, the stab tick.
            case ACT_RIFT_WINDUP -> Mth.m_14036_((t - 4.0F - 2.0F) / 14.0F, 0.0F, 1.0F);
            // Pulses between 0.64 and 1.0 while the rift runs.
            case ACT_RIFT_HOLD -> 0.82F + 0.18F * Mth.m_14031_(t * 0.8F);
            case ACT_RIFT_RECOVER -> Mth.m_14036_(1.0F - t / 8.0F, 0.0F, 1.0F);
            default -> 0.0F;
        };
    }

    /**
     * Rift stages have varying length, so each maps to a fixed phase instead of being timed.
     */
    public ActionPhase phase() {
        return switch (getAction()) {
            case ACT_ATTACK_R, ACT_ATTACK_L -> SWEEP.phaseAt(actionTicks);
            case ACT_WAVE_R, ACT_WAVE_L -> WAVE.phaseAt(actionTicks);
            case ACT_RIFT_WINDUP -> ActionPhase.WINDUP;
            case ACT_RIFT_HOLD -> ActionPhase.EXECUTE;
            case ACT_RIFT_RECOVER -> ActionPhase.RECOVER;
            case ACT_FLURRY_X -> FLURRY_X.phaseAt(actionTicks);
            case ACT_KIRIAGE_R, ACT_KIRIAGE_L -> KIRIAGE.phaseAt(actionTicks);
            case ACT_TSUKIKAKI -> TSUKIKAKI.phaseAt(actionTicks);
            case ACT_KOSA -> KOSA.phaseAt(actionTicks);
            case ACT_FUMIKOMI_R, ACT_FUMIKOMI_L -> FUMIKOMI.phaseAt(actionTicks);
            case ACT_KOZUKI_R, ACT_KOZUKI_L -> KOZUKI.phaseAt(actionTicks);
            default -> ActionPhase.DONE;
        };
    }

    /**
     * The rift is left out on purpose; HuntGoal considers it separately after a normal move has
     * been picked.
     */
    List<ActionDef> normalDefs() {
        return List.of(def("sweep"), def("flurry"), def("grab"), def("wave"), def("kiriage"), def("tsukikaki"),
                def("kosa"), def("fumikomi"), def("kozuki"));
    }

    /**
     * Does not bump DATA_SEQ, so clients go back to locomotion with a normal blend. Clearing
     * comboStep allows a new combo chain.
     */
    private void endAction() {
        f_19804_.m_135381_(DATA_ACTION, ACT_NONE);
        actionTicks = 0;
        comboStep = 0;
    }

    /**
     * The length must be set before startAction, because tickAction reads recoverTicks from the
     * next tick on.
     */
    private void recover(int ticks) {
        this.recoverTicks = ticks;
        startAction(ACT_RECOVER);
    }

    /**
     * Feet and brushing effects exist only on the client.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            tickFootPlanter();
            tickUndergrowthBrush();
        }
    }

    private void tickFootPlanter() {
        if (footPlanter == null) {
            footPlanter = new FootPlanter(LEG_HOME_LEFT, LEG_HOME_FWD, LEG_GROUP);
        }
        int action = getAction();
        // Same airborne rule as the server planter, plus a dev name that forces it on.
        boolean airborne = m_21224_() || isDodge(action) || action == ACT_GRAB_DASH || m_20159_() || m_20069_();
        String devName = DEV_HOOKS && m_8077_() ? m_7770_().getString() : "";
        if (devName.equals("keyed")) airborne = true;
        // Feet only plant while the legs were rendered in the last 5 ticks, so an unseen mob does
        // not keep solving foot positions.
        boolean planted = f_19797_ - legsRenderedTick <= 5 && !airborne;
        double stride = FalcimnesPersonality.stride(caution(), aggression());
        footPlanter.stepAt = 0.45 * stride * squeezeStride();
        footPlanter.lead = 6.0 * stride * squeezeStride();
        footPlanter.lateral = squeezeLateral();
        footPlanter.tick(this, planted, m_6134_());
        // The legs controller switches to procedural feet only while the planter has weight and
        // the body is grounded.
        clientProceduralLegs = footPlanter.weight(1.0F) > 0.0F && !airborne;
        // Dev aid: marks each foot with a particle, and logs positions every other tick.
        if (devName.equals("feet") && footPlanter.ready()) {
            StringBuilder line = f_19797_ % 2 == 0 ? new StringBuilder() : null;
            for (int leg = 0; leg < footPlanter.legs(); leg++) {
                Vec3 foot = footPlanter.foot(leg, 1.0F);
                m_9236_().m_7106_(ParticleTypes.f_123810_, foot.f_82479_, foot.f_82480_ + 0.05, foot.f_82481_, 0.0, 0.0, 0.0);
                if (line != null) {
                    line.append(String.format(Locale.ROOT, " [%d] %.2f %.2f %.2f", leg, foot.f_82479_, foot.f_82480_, foot.f_82481_));
                }
            }
            if (line != null) {
                OvergrownVegetation.LOGGER.info("FALC_FEET pos {} {} {} yaw {} w {}{}",
                        m_20185_(), m_20186_(), m_20189_(), f_20883_, footPlanter.weight(1.0F), line);
            }
        }
    }

    /** 足と部位が下草や葉を掻き分ける時の粒と音 */
    private void tickUndergrowthBrush() {
        // Runs every other tick, only once the planter has feet.
        if (footPlanter == null || !footPlanter.ready() || f_19797_ % 2 != 0) return;
        // Skipped while nearly still: below 0.03 blocks per tick forward and under 2° per tick of
        // turning.
        if (clientForwardSpeed() < 0.03 && Math.abs(getTurnRate()) < 2.0F) return;
        Level level = m_9236_();
        var pos = new BlockPos.MutableBlockPos();
        boolean brushed = false;
        BlockState brushedState = null;
        // Probes each foot, raised 0.3, and then the centre of each hit part.
        int points = footPlanter.legs() + hitParts.count();
        for (int n = 0; n < points; n++) {
            Vec3 at = n < footPlanter.legs() ? footPlanter.foot(n, 1.0F).m_82520_(0.0, 0.3, 0.0)
                    : hitParts.part(n - footPlanter.legs()).m_20191_().m_82399_();
            pos.m_122169_(at.f_82479_, at.f_82480_, at.f_82481_);
            BlockState st = level.m_8055_(pos);
            // Vegetation here means a visible, fluid-free, replaceable block with no collision
            // shape; leaves are tested by tag or by OvergrownLeavesBlock.
            boolean plant = !st.m_60795_() && st.m_60799_() != RenderShape.INVISIBLE
                    && st.m_60819_().m_76178_() && st.m_247087_() && st.m_60812_(level, pos).m_83281_();
            boolean leaves = st.m_204336_(BlockTags.f_13035_) || st.m_60734_() instanceof OvergrownLeavesBlock;
            // Leaves brush on half the probes and give 3 particles; other plants brush on a third
            // and give 1.
            if ((plant || leaves) && f_19796_.m_188503_(leaves ? 2 : 3) == 0) {
                brushed = true;
                brushedState = st;
                for (int k = 0; k < (leaves ? 3 : 1); k++) {
                    level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                            at.f_82479_ + (f_19796_.m_188500_() - 0.5) * 0.6,
                            at.f_82480_ + f_19796_.m_188500_() * 0.4,
                            at.f_82481_ + (f_19796_.m_188500_() - 0.5) * 0.6, 0.0, 0.05, 0.0);
                }
            }
        }
        // Plays the sound of the last brushed block at reduced volume and pitch, at most once per
        // 13 ticks.
        if (brushed && f_19797_ - brushSoundTick > 12) {
            brushSoundTick = f_19797_;
            SoundType sound = brushedState.m_60827_();
            level.m_7785_(m_20185_(), m_20186_(), m_20189_(), sound.m_56778_(), SoundSource.HOSTILE,
                    sound.m_56773_() * 0.35F, sound.m_56774_() * 0.8F, false);
        }
    }

    @Nullable
    public FootPlanter footPlanter() {
        return footPlanter;
    }

    /**
     * Per-leg results a renderer stores and marks through markLegSolution; legSolutionFresh treats
     * them as current for 2 ticks.
     */
    public double[][] legSolution() {
        return legSolution;
    }

    public boolean legSolutionFresh() {
        return f_19797_ - legSolvedTick <= 2;
    }

    public void markLegSolution() {
        legSolvedTick = f_19797_;
    }

    /**
     * Called when the legs are drawn; tickFootPlanter stops planting once this is more than 5
     * ticks old.
     */
    public void markLegsRendered() {
        legsRenderedTick = f_19797_;
    }

    /**
     * On the server, applies the heading before the super call so the base movement uses this
     * tick's facing. Shape comes before terrain because terrain reads squeezeStride, and both come
     * before placeHitParts, which reads them.
     */
    @Override
    public void m_8107_() {
        if (!m_9236_().m_5776_() && !Float.isNaN(heading)) applyFacing();
        super.m_8107_();
        tickShape();
        tickBend();
        tickTerrain();
        placeHitParts();
        // The client stops here, after the shared pose work. All decisions below are server only
        // and skipped once dead.
        if (m_9236_().m_5776_() || !m_6084_()) return;
        // A mob with no saved personality rolls one on its first server tick.
        if (!personalitySet) {
            setPersonality(FalcimnesPersonality.roll(f_19796_), FalcimnesPersonality.roll(f_19796_),
                    FalcimnesPersonality.roll(f_19796_));
        }
        picker.tick();
        if (dodgeCooldown > 0) dodgeCooldown--;
        if (threatCooldown > 0) threatCooldown--;
        pacing.tick(m_5448_());
        // Any passenger outside the grab states is removed at once.
        if (getAction() != ACT_GRAB_HOLD && getAction() != ACT_GRAB_FINISH && m_20160_()) m_20153_();
        // A forced action loaded from NBT starts here. If there is no live target, it first
        // targets the nearest wave foe within 24 blocks.
        if (pendingForce >= 0) {
            int forced = pendingForce;
            pendingForce = -1;
            if (m_5448_() == null || !m_5448_().m_6084_()) {
                LivingEntity nearest = m_9236_().m_45963_(LivingEntity.class,
                        TargetingConditions.m_148353_().m_26883_(24.0).m_26888_(this::isFoeForWave), this,
                        m_20185_(), m_20186_(), m_20189_(), m_20191_().m_82400_(24.0));
                if (nearest != null) m_6710_(nearest);
            }
            startAction(forced);
        }
        // Increment first, so the action's first tick runs with actionTicks 1.
        if (isActing()) {
            actionTicks++;
            tickAction();
        }
        // Turning runs last, so any turnTo requests from the action just run are counted this
        // tick.
        tickIdleFidget();
        tickTurn();
    }

    /**
     * Runs one tick of the current action. Most cases call holdStill to cancel pathing and walking
     * input, turn while tracking is allowed, fire effects on exact ticks, and then end or chain
     * the action.
     */
    private void tickAction() {
        LivingEntity target = m_5448_();
        boolean live = target != null && target.m_6084_();
        switch (getAction()) {
            // A sweep steps toward the ideal distance while tracking, then hits everything in a
            // 5.3 × 2.4 box (times scale) at tick 20 through m_7327_.
            case ACT_ATTACK_R, ACT_ATTACK_L -> {
                holdStill();
                if (actionTicks == 1) m_5496_(ModSounds.FALCIMNES_GROWL.get(), 1.0F, 1.15F);
                if (live && actionTicks <= ATTACK_TRACK_UNTIL) {
                    turnTo(target, 30.0F);
                    stepToward(target, SWEEP_REACH * bodyScale() * ATTACK_IDEAL_RATIO, ATTACK_STEP_SPEED);
                }
                if (actionTicks == 18) m_5496_(ModSounds.FALCIMNES_SLASH.get(), 1.0F, 1.0F);
                if (actionTicks == ATTACK_HIT_TICK) {
                    for (LivingEntity e : inSweep(5.3, SWEEP_HALF_WIDTH)) m_7327_(e);
                }
                if (actionTicks >= ATTACK_TICKS) endAction();
            }
            // Faces the target for 28 ticks, then starts slash 0.
            case ACT_FLURRY_WINDUP -> {
                holdStill();
                if (actionTicks == 1) m_5496_(ModSounds.FALCIMNES_GROWL.get(), 1.4F, 0.85F);
                if (live) turnTo(target, 20.0F);
                if (actionTicks >= FLURRY_WINDUP_TICKS) {
                    flurryIndex = 0;
                    startSlash();
                }
            }
            // Slashes chase with the navigation when the target is more than 3 × scale away,
            // repathing on the first tick and every fifth game tick. This works because m_7023_
            // passes travel input only for idle and slash states.
            case ACT_FLURRY_R, ACT_FLURRY_L -> {
                int interval = FLURRY_INTERVALS[flurryIndex];
                if (live) {
                    turnTo(target, 25.0F);
                    if (m_20270_(target) > 3.0 * bodyScale()) {
                        if (actionTicks == 1 || f_19797_ % 5 == 0) {
                            m_21573_().m_5624_(target, def("flurry").get("moveSpeed", 0.55));
                        }
                    } else {
                        m_21573_().m_26573_();
                    }
                }
                // Damage lands mid-slash: tick 6 of a 12-tick slash, tick 3 of a 5-tick one.
                if (actionTicks == Math.max(1, (interval + 1) / 2)) {
                    m_5496_(ModSounds.FALCIMNES_SLASH.get(), 0.9F, 1.0F + flurryIndex * 0.03F);
                    float damage = (float) m_21133_(Attributes.f_22281_) * (float) def("flurry").get("damageFactor", 0.3);
                    for (LivingEntity e : inSweep(5.0, 1.92)) {
                        // Clears invulnerableTime before each hit so short slash intervals are not
                        // swallowed by the damage cooldown.
                        e.invulnerableTime = 0;
                        if (e.m_6469_(m_269291_().m_269333_(this), damage)) {
                            e.m_147240_(0.15, -forward().f_82479_, -forward().f_82481_);
                        }
                    }
                }
                // The fourteenth slash hands over to the cross finisher.
                if (actionTicks >= interval) {
                    flurryIndex++;
                    if (flurryIndex < FLURRY_INTERVALS.length) {
                        startSlash();
                    } else {
                        m_21573_().m_26573_();
                        startAction(ACT_FLURRY_X);
                    }
                }
            }
            case ACT_GRAB_WINDUP -> {
                holdStill();
                if (live && actionTicks <= GRAB_TRACK_UNTIL) turnTo(target, 12.0F);
                if (actionTicks == GRAB_ROAR_TICK) {
                    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.FALCIMNES_ROAR.get(),
                            SoundSource.HOSTILE, 3.0F, 1.0F);
                }
                if (actionTicks >= GRAB_WINDUP_TICKS) {
                    // The dash direction is taken from the facing at the end of the windup.
                    dashDir = forward();
                    m_5496_(ModSounds.FALCIMNES_SCREECH.get(), 1.6F, 1.0F);
                    startAction(ACT_GRAB_DASH);
                }
            }
            case ACT_GRAB_DASH -> tickDash();
            case ACT_GRAB_HOLD -> tickHold();
            // All three dodges last 16 ticks; their motion comes from the velocity set in
            // tryDodge.
            case ACT_DODGE, ACT_DODGE_L, ACT_DODGE_R -> {
                if (actionTicks >= DODGE_TICKS) endAction();
            }
            case ACT_THREAT -> {
                holdStill();
                if (live) turnTo(target, 10.0F);
                if (actionTicks == THREAT_ROAR_TICK) {
                    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.FALCIMNES_ROAR.get(),
                            SoundSource.HOSTILE, 3.0F, 1.0F);
                }
                if (actionTicks >= THREAT_TICKS) endAction();
            }
            case ACT_RECOVER -> {
                holdStill();
                if (actionTicks >= recoverTicks) endAction();
            }
            case ACT_FLURRY_END -> {
                holdStill();
                if (actionTicks >= FLURRY_END_TICKS) endAction();
            }
            case ACT_THREAT_END -> {
                holdStill();
                if (actionTicks >= THREAT_END_TICKS) endAction();
            }
            // A live target cuts an idle short through interruptIdle; otherwise it lasts as long
            // as IDLE_TICKS gives for its kind.
            case ACT_IDLE -> {
                holdStill();
                if (live) interruptIdle();
                else if (actionTicks >= IDLE_TICKS[idleKind()]) endAction();
            }
            case ACT_GROOM_END -> {
                holdStill();
                if (actionTicks >= GROOM_END_TICKS) endAction();
            }
            // Releases the wave at tick 26, aiming at the target only if it is still live.
            case ACT_WAVE_R, ACT_WAVE_L -> {
                holdStill();
                if (actionTicks == 1) m_5496_(ModSounds.FALCIMNES_GROWL.get(), 1.2F, 0.8F);
                if (live && actionTicks <= WAVE_TRACK_UNTIL) turnTo(target, 20.0F);
                if (actionTicks == WAVE_RELEASE_TICK) releaseWave(live ? target : null);
                if (actionTicks >= WAVE.total()) endAction();
            }
            // Stabs at tick 20, which also sets riftHoldTicks, then holds for that long and
            // recovers for 20 ticks.
            case ACT_RIFT_WINDUP -> {
                holdStill();
                if (actionTicks == 1) m_5496_(ModSounds.FALCIMNES_GROWL.get(), 1.5F, 0.7F);
                if (live && actionTicks <= RIFT_TRACK_UNTIL) turnTo(target, 20.0F);
                if (actionTicks >= RIFT_STAB_TICK) {
                    stabRift(live ? target : null);
                    startAction(ACT_RIFT_HOLD);
                }
            }
            case ACT_RIFT_HOLD -> {
                holdStill();
                if (actionTicks >= riftHoldTicks) startAction(ACT_RIFT_RECOVER);
            }
            case ACT_RIFT_RECOVER -> {
                holdStill();
                if (actionTicks >= RIFT_RECOVER_TICKS) endAction();
            }
            case ACT_GRAB_FINISH -> tickFinish();
            // Faces the target until execution starts, then hits the 5.0 × 2.4 box at tick 13 with
            // the flurry's finishFactor and stronger knockback, and ends in the flurry recovery.
            case ACT_FLURRY_X -> {
                holdStill();
                if (live && actionTicks < FLURRY_X.executeStart()) turnTo(target, 20.0F);
                if (actionTicks == 1) m_5496_(ModSounds.FALCIMNES_GROWL.get(), 1.2F, 1.1F);
                if (actionTicks == FLURRY_X_HIT - 2) m_5496_(ModSounds.FALCIMNES_SLASH.get(), 1.2F, 0.8F);
                if (actionTicks == FLURRY_X_HIT) {
                    float damage = (float) m_21133_(Attributes.f_22281_) * (float) def("flurry").get("finishFactor", 1.0);
                    for (LivingEntity e : inSweep(5.0, SWEEP_HALF_WIDTH)) {
                        e.invulnerableTime = 0;
                        if (e.m_6469_(m_269291_().m_269333_(this), damage)) {
                            e.m_147240_(0.6, -forward().f_82479_, -forward().f_82481_);
                        }
                    }
                }
                if (actionTicks >= FLURRY_X.total()) startAction(ACT_FLURRY_END);
            }
            case ACT_KIRIAGE_R, ACT_KIRIAGE_L, ACT_TSUKIKAKI, ACT_KOSA, ACT_FUMIKOMI_R, ACT_FUMIKOMI_L, ACT_KOZUKI_R, ACT_KOZUKI_L ->
                    tickSmallMove(getAction(), target, live);
            // Unknown codes end at once, so a bad forced action cannot lock the mob.
            default -> endAction();
        }
    }

    /** 標的がなく静かに立っている時だけ、ときどき手持ち無沙汰な仕草をする */
    private void tickIdleFidget() {
        // Calm means no action, no target, grounded and dry, navigation done, hardly turning,
        // nothing riding or ridden, not just hurt, and no growl in progress.
        boolean calm = !isActing() && m_5448_() == null && !m_21525_() && m_20096_() && !m_20069_() && m_21573_().m_26571_()
                && Math.abs(getTurnRate()) < 0.5F && !m_20160_() && !m_20159_() && f_20916_ == 0 && !m_6060_()
                && f_19797_ >= growlQuietUntil;
        if (!calm) {
            stillTicks = 0;
            return;
        }
        // Chance per calm tick after the minimum stillness.
        if (++stillTicks >= IDLE_MIN_STILL && f_19796_.m_188503_(IDLE_CHANCE) == 0) {
            // Out of 10: rolls 0–2 look (30%), 3–4 gape (20%), 5–6 shake (20%), 7–9 groom (30%),
            // each split evenly between left and right where there are two sides.
            int roll = f_19796_.m_188503_(10);
            startIdle(roll < 3 ? (f_19796_.m_188499_() ? IDLE_LOOK_R : IDLE_LOOK_L)
                    : roll < 5 ? IDLE_GAPE : roll < 7 ? IDLE_SHAKE : (f_19796_.m_188499_() ? IDLE_GROOM_R : IDLE_GROOM_L));
        }
    }

    /**
     * Also public for callers that want a fidget on demand; stops navigation and writes the kind
     * before the action so clients read both together.
     */
    public void startIdle(int kind) {
        stillTicks = 0;
        m_21573_().m_26573_();
        f_19804_.m_135381_(DATA_IDLE_KIND, kind);
        startAction(ACT_IDLE);
    }

    public int idleKind() {
        return f_19804_.m_135370_(DATA_IDLE_KIND);
    }

    /**
     * The two grooming kinds are the only idles with a raised-arm window.
     */
    static boolean isGroom(int kind) {
        return kind == IDLE_GROOM_R || kind == IDLE_GROOM_L;
    }

    /** 腕を上げた毛づくろいの最中なら下ろす動きを挟む */
    private void interruptIdle() {
        // With the blend removed, for example actionTicks 30 gives t = 26, which lies inside the
        // raised window for grooming, so the arm-lowering motion plays.
        int t = actionTicks - TRANSITION_TICKS;
        if (isGroom(idleKind()) && t >= GROOM_RAISED_FROM && t < GROOM_RAISED_UNTIL) {
            startAction(ACT_GROOM_END);
        } else {
            endAction();
        }
    }

    /**
     * Shared handler for the small moves. It picks the timing, hit tick, reach and width, runs the
     * optional sidestep, applies hits and their effects at the hit tick, and offers a combo at the
     * cut tick.
     */
    private void tickSmallMove(int action, @Nullable LivingEntity target, boolean live) {
        ActionTiming timing;
        int hit;
        double reach;
        double width;
        String id;
        switch (action) {
            case ACT_KIRIAGE_R, ACT_KIRIAGE_L -> { timing = KIRIAGE; hit = KIRIAGE_HIT; reach = KIRIAGE_REACH; width = KIRIAGE_WIDTH; id = "kiriage"; }
            case ACT_TSUKIKAKI -> { timing = TSUKIKAKI; hit = TSUKIKAKI_HIT; reach = TSUKI_REACH; width = TSUKI_WIDTH; id = "tsukikaki"; }
            case ACT_KOSA -> { timing = KOSA; hit = KOSA_HIT; reach = KOSA_REACH; width = KOSA_WIDTH; id = "kosa"; }
            case ACT_FUMIKOMI_R, ACT_FUMIKOMI_L -> { timing = FUMIKOMI; hit = FUMIKOMI_HIT; reach = FUMI_REACH; width = FUMI_WIDTH; id = "fumikomi"; }
            // Any other code reaching this method is a kozuki, left or right.
            default -> { timing = KOZUKI; hit = KOZUKI_HIT; reach = KOZUKI_REACH; width = KOZUKI_WIDTH; id = "kozuki"; }
        }
        ActionDef def = def(id);
        boolean stepping = action == ACT_FUMIKOMI_R || action == ACT_FUMIKOMI_L;
        boolean kozuki = action == ACT_KOZUKI_R || action == ACT_KOZUKI_L;
        // Fumikomi is the only move not held still during its step window.
        if (!stepping || actionTicks < FUMIKOMI_STEP_FROM || actionTicks > FUMIKOMI_STEP_UNTIL) holdStill();
        // Tracks the target until LEAD ticks before execution starts.
        if (live && actionTicks <= timing.executeStart() - LEAD) turnTo(target, 30.0F);
        if (actionTicks == 1 && !kozuki) m_5496_(ModSounds.FALCIMNES_GROWL.get(), 0.9F, 1.2F);
        // Sets horizontal velocity directly every tick of the window and keeps the vertical part.
        if (stepping && actionTicks >= FUMIKOMI_STEP_FROM && actionTicks <= FUMIKOMI_STEP_UNTIL) {
            // ACT_FUMIKOMI_R moves along left() and ACT_FUMIKOMI_L along its opposite.
            Vec3 dir = action == ACT_FUMIKOMI_R ? left() : left().m_82490_(-1.0);
            double speed = def.get("sidestep", 0.16);
            Vec3 motion = m_20184_();
            m_20334_(dir.f_82479_ * speed, motion.f_82480_, dir.f_82481_ * speed);
            hasImpulse = true;
        }
        if (actionTicks == hit - 2) m_5496_(ModSounds.FALCIMNES_SLASH.get(), 0.9F, kozuki ? 1.4F : 1.1F);
        // On the hit tick every foe in the scaled box is tried. comboResult starts at 3 (miss),
        // any landed hit makes it 1, and a blocked hit makes it 2 only if nothing has landed yet.
        if (actionTicks == hit) {
            // A positive damage in the definition wins; otherwise the attack attribute is used.
            float damage = def.damage() > 0.0 ? (float) def.damage() : (float) m_21133_(Attributes.f_22281_);
            comboResult = 3;
            for (LivingEntity e : inSweep(SWEEP_REACH * reach + SWEEP_MARGIN, SWEEP_HALF_WIDTH * width)) {
                boolean blocking = e instanceof Player player && player.m_21254_();
                if (!e.m_6469_(m_269291_().m_269333_(this), damage)) {
                    if (blocking && comboResult != 1) comboResult = 2;
                    // 切り上げは構えた盾をしばらく使えなくする
                    if (blocking && id.equals("kiriage") && e instanceof Player shielded) {
                        // Puts the held shield item on cooldown, 40 ticks by default.
                        shielded.m_36335_().m_41524_(shielded.m_21211_().m_41720_(), (int) def.get("shieldBreak", 40.0));
                        shielded.m_5810_();
                    }
                    continue;
                }
                comboResult = 1;
                // On-hit effects: kiriage lifts the target, tsukikaki pulls it toward a point 0.45
                // reach ahead of the body, and the rest knock back.
                switch (id) {
                    case "kiriage" -> {
                        Vec3 motion = e.m_20184_();
                        e.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, def.get("lift", 0.5)), motion.f_82481_);
                        e.f_19864_ = true;
                    }
                    case "tsukikaki" -> {
                        // 胴の前へ引き寄せる
                        Vec3 pull = m_20182_().m_82549_(forward().m_82490_(SWEEP_REACH * bodyScale() * 0.45))
                                .m_82546_(e.m_20182_());
                        // Pulls only when the target is more than 0.001 away horizontally, which
                        // avoids dividing by zero.
                        double len = Math.sqrt(pull.f_82479_ * pull.f_82479_ + pull.f_82481_ * pull.f_82481_);
                        if (len > 0.001) {
                            double strength = def.get("pull", 0.6);
                            e.m_20334_(pull.f_82479_ / len * strength, Math.max(e.m_20184_().f_82480_, 0.15),
                                    pull.f_82481_ / len * strength);
                            e.f_19864_ = true;
                        }
                    }
                    default -> e.m_147240_(0.3, -forward().f_82479_, -forward().f_82481_);
                }
            }
        }
        // A successful combo has already started a new action, so returning here keeps endAction
        // from cancelling it.
        if (actionTicks == comboCutTick(timing, id) && tryCombo(id, target, live)) return;
        if (actionTicks >= timing.total()) endAction();
    }

    /**
     * The combo window opens part-way into recovery. With 15 recovery ticks and a comboCut of
     * 0.35, the cut falls at recoverStart + 5.
     */
    static int comboCutTick(ActionTiming timing, String id) {
        int recover = timing.total() - timing.recoverStart();
        return timing.recoverStart() + (int) Math.round(recover * def(id).get("comboCut", pv("comboCut", 0.35)));
    }

    /**
     * Maps a definition id to its action, using flipSide for two-sided moves; −1 marks ids that
     * are not small moves.
     */
    int smallMoveAction(String id) {
        return switch (id) {
            case "kiriage" -> flipSide() ? ACT_KIRIAGE_L : ACT_KIRIAGE_R;
            case "tsukikaki" -> ACT_TSUKIKAKI;
            case "kosa" -> ACT_KOSA;
            case "fumikomi" -> flipSide() ? ACT_FUMIKOMI_L : ACT_FUMIKOMI_R;
            case "kozuki" -> flipSide() ? ACT_KOZUKI_L : ACT_KOZUKI_R;
            default -> -1;
        };
    }

    /** 小技の戻りで、結果と個性に応じて次の小技へつなぐ */
    private boolean tryCombo(String id, @Nullable LivingEntity target, boolean live) {
        // Only one follow-up per chain, only with a live target, and only after the hit tick has
        // set a result.
        if (comboStep > 0 || !live || comboResult == 0) return false;
        double chance;
        // The chance is a base scaled up for aggression and down for caution, then multiplied by a
        // per-result factor. It is capped at 0.95 unless overridden.
        if (comboChanceOverride >= 0.0) {
            chance = comboChanceOverride;
        } else {
            double base = pv("comboChance", 0.35) * FalcimnesPersonality.tilt(pv("comboAggressive", 2.2), aggression())
                    * FalcimnesPersonality.tilt(pv("comboCautious", 0.7), caution());
            String key = switch (comboResult) {
                case 1 -> "comboOnHit";
                case 2 -> "comboOnBlocked";
                default -> "comboOnMissed";
            };
            chance = base * pv(key, 1.0);
        }
        if (f_19796_.m_188500_() >= (comboChanceOverride >= 0.0 ? chance : Math.min(0.95, chance))) return false;
        // Follow-ups come from the definition's extra keys "next.<result>.<id>", whose values are
        // weights.
        String prefix = "next." + FalcimnesPersonality.resultKey(comboResult) + ".";
        double s = bodyScale();
        // Horizontal distance, measured at the mob's own height.
        double dist = Math.sqrt(m_20275_(target.m_20185_(), m_20186_(), target.m_20189_()));
        double reach = SWEEP_REACH * s + target.m_20205_() * 0.5;
        // No follow-up when the target is 3 × scale or more above or below.
        if (Math.abs(target.m_20186_() - m_20186_()) >= 3.0 * s) return false;
        List<String> ids = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0.0;
        for (Map.Entry<?, ?> entry : def(id).extra().entrySet()) {
            String key = (String) entry.getKey();
            if (!key.startsWith(prefix)) continue;
            String next = key.substring(prefix.length());
            // The move never chains into itself, and ids that are not small moves are skipped.
            if (next.equals(id) || smallMoveAction(next) < 0) continue;
            ActionDef nextDef = def(next);
            // Candidates must be in range for their own definition.
            if (!ActionPicker.inRange(nextDef, dist, m_6134_(), reach)) continue;
            double w = (Double) entry.getValue() * personalityWeight(nextDef);
            if (w <= 0.0) continue;
            ids.add(next);
            weights.add(w);
            total += w;
        }
        if (ids.isEmpty()) return false;
        // Weighted draw. With weights 2 and 1 and a roll of 2.4, subtracting 2 leaves 0.4 and
        // subtracting 1 goes negative, so the second candidate is picked.
        double roll = f_19796_.m_188500_() * total;
        // Defaults to the last candidate in case rounding keeps the roll from going negative.
        String chosen = ids.get(ids.size() - 1);
        for (int n = 0; n < ids.size(); n++) {
            roll -= weights.get(n);
            if (roll < 0.0) {
                chosen = ids.get(n);
                break;
            }
        }
        // comboStep is set after startAction so this chain cannot extend further; endAction clears
        // it again.
        startAction(smallMoveAction(chosen));
        comboStep = 1;
        return true;
    }

    /**
     * Writes the slash length before starting, so clients see the new speed together with the new
     * sequence. Even indices slash right and odd ones left.
     */
    private void startSlash() {
        int interval = FLURRY_INTERVALS[flurryIndex];
        f_19804_.m_135381_(DATA_SLASH_TICKS, interval);
        startAction(flurryIndex % 2 == 0 ? ACT_FLURRY_R : ACT_FLURRY_L);
    }

    /**
     * Each tick keeps facing the dash direction with action priority, sets horizontal velocity to
     * dashSpeed (0.95 by default) and looks for prey at the jaw.
     */
    private void tickDash() {
        wantFacing((float) (Mth.m_14136_(dashDir.f_82481_, dashDir.f_82479_) * Mth.RAD_TO_DEG) - 90.0F, TURN_ACTION);
        Vec3 motion = m_20184_();
        m_20334_(dashDir.f_82479_ * def("grab").get("dashSpeed", 0.95), motion.f_82480_,
                dashDir.f_82481_ * def("grab").get("dashSpeed", 0.95));
        hasImpulse = true;
        LivingEntity prey = findGrabbable();
        if (prey != null) {
            // A foe that cannot be carried or mounted is struck instead, and the dash stops in a
            // 22-tick recovery.
            if (!grab(prey)) {
                m_7327_(prey);
                m_20256_(Vec3.f_82478_);
                recover(GRAB_END_TICKS);
            }
            return;
        }
        // A wall after tick 3 stops the dash with a 40-tick recovery; running out the 22 ticks
        // gives 24. Vertical velocity is kept.
        if (horizontalCollision && actionTicks > 3 || actionTicks >= GRAB_DASH_MAX_TICKS) {
            m_20256_(Vec3.f_82478_.m_82520_(0.0, m_20184_().f_82480_, 0.0));
            recover(horizontalCollision ? 40 : 24);
        }
    }

    /**
     * If heldVictim returns null, it has already released the prey and started recovery.
     */
    private void tickHold() {
        holdStill();
        LivingEntity prey = heldVictim();
        if (prey == null) return;
        int t = this.actionTicks;
        ActionDef def = def("grab");
        // Checked before the bite test. With 3 bites the finisher starts at tick 64, after bites
        // at 14, 34 and 54; with 0 bites it starts at tick 4.
        if (t >= TRANSITION_TICKS + BITE_INTERVAL * Math.max(0, (int) Math.round(def.get("bites", 3.0)))) {
            startAction(ACT_GRAB_FINISH);
            return;
        }
        // Each bite clears the prey's damage cooldown so it always lands, and uses the mod's bite
        // damage type.
        if (t >= BITE_FIRST && (t - BITE_FIRST) % BITE_INTERVAL == 0) {
            m_5496_(ModSounds.FALCIMNES_BITE.get(), 1.2F, 0.9F + f_19796_.m_188501_() * 0.2F);
            prey.invulnerableTime = 0;
            prey.m_6469_(ModDamageTypes.falcimnes((ServerLevel) m_9236_(), ModDamageTypes.FALCIMNES_BITE, this),
                    (float) def.get("bite", 8.0));
            bites++;
            if (m_9236_() instanceof ServerLevel level) {
                Vec3 at = prey.m_20182_().m_82520_(0.0, prey.m_20206_() * 0.6, 0.0);
                level.m_8767_(ParticleTypes.f_123798_, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0.2, 0.2, 0.2, 0.1);
            }
        }
    }

    /**
     * Bites once at tick 14 with the execution damage type and the grab definition's damage, then
     * throws the prey at tick 28.
     */
    private void tickFinish() {
        holdStill();
        LivingEntity prey = heldVictim();
        if (prey == null) return;
        if (actionTicks == FINISH_BITE_TICK) {
            m_5496_(ModSounds.FALCIMNES_BITE.get(), 1.8F, 0.65F);
            prey.invulnerableTime = 0;
            prey.m_6469_(ModDamageTypes.falcimnes((ServerLevel) m_9236_(), ModDamageTypes.FALCIMNES_EXECUTION, this),
                    (float) def("grab").damage());
            if (m_9236_() instanceof ServerLevel level) {
                Vec3 at = prey.m_20182_().m_82520_(0.0, prey.m_20206_() * 0.6, 0.0);
                level.m_8767_(ParticleTypes.f_123798_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.3, 0.3, 0.3, 0.15);
            }
            return;
        }
        if (actionTicks >= FINISH_TICKS) releasePrey(false);
    }

    /** 咥えている獲物。居なくなっていれば掴みを終えて戻る */
    @Nullable
    private LivingEntity heldVictim() {
        // Returns the first passenger if it is a live LivingEntity. Otherwise it removes
        // passengers with `releasing` set, so the mount handler does not cancel it, clears hold
        // state and recovers.
        if (m_146895_() instanceof LivingEntity prey && prey.m_6084_()) return prey;
        releasing = true;
        m_20153_();
        releasing = false;
        endHold();
        recover(GRAB_END_TICKS);
        return null;
    }

    /**
     * The wave starts 3.5 blocks ahead, unscaled. Its height follows 60% of the target's height,
     * clamped to 1–3.5 above the feet, or 2 above with no target.
     */
    private void releaseWave(@Nullable LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ActionDef def = def("wave");
        Vec3 fwd = forward();
        double y = Mth.m_14008_(target != null ? target.m_20186_() + target.m_20206_() * 0.6 : m_20186_() + 2.0,
                m_20186_() + 1.0, m_20186_() + 3.5);
        Vec3 origin = new Vec3(m_20185_() + fwd.f_82479_ * 3.5, y, m_20189_() + fwd.f_82481_ * 3.5);
        FalcimnesWaveEntity.shoot(level, this, origin, fwd, def.get("speed", 1.0), def.get("range", 16.0),
                (float) def.damage(), (float) def.get("width", 3.0), (float) def.get("height", 0.5));
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, ModSounds.FALCIMNES_WAVE.get(),
                SoundSource.HOSTILE, 2.0F, 1.0F);
    }

    /** 地面を刺して裂け目を走らせる。標的が刺した点のすぐ先なら周囲へ弾ける */
    private void stabRift(@Nullable LivingEntity target) {
        // The stab point is RIFT_STAB_FORWARD × bodyScale ahead on the ground.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ActionDef def = def("rift");
        Vec3 fwd = forward();
        double forwardDist = RIFT_STAB_FORWARD * bodyScale();
        Vec3 origin = new Vec3(m_20185_() + fwd.f_82479_ * forwardDist, m_20186_(), m_20189_() + fwd.f_82481_ * forwardDist);
        double lineSpeed = def.get("lineSpeed", 1.2);
        int bandDelay = (int) Math.round(def.get("bandDelay", 12.0));
        int bandTicks = (int) Math.round(def.get("bandTicks", 8.0));
        // If the target's forward distance from the stab point is under burstUnder (2 by default),
        // a ring bursts instead of a line; this includes targets behind the point.
        if (target != null && (target.m_20185_() - origin.f_82479_) * fwd.f_82479_
                + (target.m_20189_() - origin.f_82481_) * fwd.f_82481_ < def.get("burstUnder", 2.0)) {
            double radius = def.get("burstRadius", 4.0);
            FalcimnesRiftEntity.spawnBurst(level, this, origin, m_146908_(), radius, lineSpeed, bandDelay, bandTicks,
                    def.get("bandHeight", 3.0), (float) def.damage(), def.get("lift", 0.6));
            riftHoldTicks = FalcimnesRiftEntity.bandEndTicks(radius, lineSpeed, bandDelay, bandTicks);
            riftStabEffects(level, origin);
            return;
        }
        // Without a target, the line runs straight ahead at full lineMax.
        double lineMax = def.get("lineMax", 18.0);
        Vec3 dir = fwd;
        double length = lineMax;
        // Aims at a target more than 1 block away unless it lies over 60° off forward (dot below
        // 0.5), in which case the line stays straight.
        if (target != null) {
            Vec3 to = new Vec3(target.m_20185_() - origin.f_82479_, 0.0, target.m_20189_() - origin.f_82481_);
            double toLen = to.m_82553_();
            if (toLen > 1.0) {
                dir = to.m_82490_(1.0 / toLen);
                if (dir.m_82526_(fwd) < 0.5) dir = fwd;
            }
            // The length reaches past the target by the overshoot, clamped to 2..lineMax; a target
            // 10 blocks away gives 12.
            length = Math.min(lineMax, Math.max(2.0, toLen + def.get("overshoot", 2.0)));
        }
        FalcimnesRiftEntity.spawn(level, this, origin,
                (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * Mth.RAD_TO_DEG) - 90.0F, length,
                def.get("width", 1.5), lineSpeed, bandDelay, bandTicks, def.get("bandHeight", 3.0), (float) def.damage(),
                def.get("lift", 0.6));
        // The hold lasts until the last band of this rift ends.
        riftHoldTicks = FalcimnesRiftEntity.bandEndTicks(length, lineSpeed, bandDelay, bandTicks);
        riftStabEffects(level, origin);
    }

    /**
     * Sounds at the stab point, plus particles of the block just below it.
     */
    private void riftStabEffects(ServerLevel level, Vec3 at) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.FALCIMNES_RIFT_STAB.get(),
                SoundSource.HOSTILE, 2.0F, 1.0F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.FALCIMNES_RIFT_RUMBLE.get(),
                SoundSource.HOSTILE, 2.5F, 1.0F);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                m_9236_().m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_))), at.f_82479_,
                at.f_82480_ + 0.1, at.f_82481_, 24, 0.6, 0.1, 0.6, 0.15);
    }

    /**
     * Public so other code can start a hold directly. It needs canCarry and a successful forced
     * mount, then clears horizontal velocity and starts ACT_GRAB_HOLD.
     */
    public boolean grab(LivingEntity prey) {
        if (canCarry(prey) && prey.m_7998_(this, true)) {
            holdDamage = 0.0F;
            releasing = false;
            m_20334_(0.0, m_20184_().f_82480_, 0.0);
            m_5496_(ModSounds.FALCIMNES_BITE.get(), 1.2F, 0.8F);
            startAction(ACT_GRAB_HOLD);
            return true;
        }
        return false;
    }

    /**
     * Action loaded from NBT to start on the next server tick; −1 means none.
     */
    private int pendingForce = -1;
    /**
     * bodyScale multiplies the entity scale by this factor, so every scaled distance here assumes
     * a 1.8× body at scale 1.
     */
    public static final double BAKE = 1.8;

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved only once set, so an unsaved mob rolls a new personality after loading.
        if (personalitySet) {
            CompoundTag personality = new CompoundTag();
            personality.m_128350_("caution", caution());
            personality.m_128350_("aggression", aggression());
            personality.m_128350_("flank", flank());
            tag.m_128365_("OvPersonality", personality);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Deferred to the first server tick, so the forced action starts on a fully loaded entity.
        if (tag.m_128441_("OvForceAction")) pendingForce = tag.m_128451_("OvForceAction");
        if (tag.m_128441_("OvPersonality")) {
            CompoundTag personality = tag.m_128469_("OvPersonality");
            // A missing key keeps the current value, which is the 0.5 default on a freshly created
            // entity.
            setPersonality(personality.m_128441_("caution") ? personality.m_128457_("caution") : caution(),
                    personality.m_128441_("aggression") ? personality.m_128457_("aggression") : aggression(),
                    personality.m_128441_("flank") ? personality.m_128457_("flank") : flank());
        }
    }

    /**
     * Test hook: a value of 0 or more replaces the computed combo chance.
     */
    public void setComboChanceForTest(double chance) {
        this.comboChanceOverride = chance;
    }

    public int comboStep() {
        return comboStep;
    }

    /**
     * Starts the action directly, without HuntGoal's range and facing checks; picker and pacing
     * still record it.
     */
    public void forceAction(int action) {
        startAction(action);
    }

    /**
     * Throws the prey forward and up, then recovers for 30 ticks if it broke free or 22 ticks for
     * a normal finish.
     */
    private void releasePrey(boolean brokeFree) {
        Entity prey = m_146895_();
        releasing = true;
        m_20153_();
        releasing = false;
        if (prey != null) {
            Vec3 fwd = forward();
            // Horizontal push of 0.5 along forward and 0.35 upward.
            prey.m_20334_(fwd.f_82479_ * 0.5, 0.35, fwd.f_82481_ * 0.5);
            prey.f_19864_ = true;
        }
        endHold();
        recover(brokeFree ? 30 : GRAB_END_TICKS);
    }

    private void endHold() {
        holdDamage = 0.0F;
        bites = 0;
        // Makes sure the sweep has at least a 20-tick cooldown after a hold.
        picker.setCooldown("sweep", Math.max(picker.cooldown("sweep"), 20));
    }

    /** 前方の扇形（奥行きreach・片側幅halfWidth、体格倍）に入る敵 */
    private List<LivingEntity> inSweep(double reach, double halfWidth) {
        // Despite the name, the test is a scaled box: forward distance between 0.3 and reach × s
        // plus half the foe's width, sideways offset within halfWidth × s plus that half-width,
        // and height from −1.5 to 3 × s.
        double s = bodyScale();
        Vec3 fwd = forward();
        Vec3 side = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
        List<LivingEntity> hits = new ArrayList<>();
        // A broad box around the mob gathers candidates before the exact test.
        AABB box = m_20191_().m_82377_(reach * s + 1.0, 3.0 * s, reach * s + 1.0);
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, box, this::isFoe)) {
            Vec3 rel = e.m_20182_().m_82546_(m_20182_());
            double ahead = rel.f_82479_ * fwd.f_82479_ + rel.f_82481_ * fwd.f_82481_;
            double across = Math.abs(rel.f_82479_ * side.f_82479_ + rel.f_82481_ * side.f_82481_);
            double half = e.m_20205_() * 0.5;
            double dy = e.m_20186_() - m_20186_();
            if (ahead < 0.3 || ahead > reach * s + half || across > halfWidth * s + half || dy < -1.5 || dy > 3.0 * s) continue;
            hits.add(e);
        }
        return hits;
    }

    /** 顎の前にいる敵。標的がいれば最優先、なければ最も近いもの */
    @Nullable
    private LivingEntity findGrabbable() {
        // The jaw box reaches 1.3 × s around the jaw point and 2.8 × s up from the feet.
        double s = bodyScale();
        Vec3 jaw = m_20182_().m_82549_(forward().m_82490_(PREY_FORWARD * s));
        AABB box = new AABB(jaw.f_82479_ - 1.3 * s, m_20186_(), jaw.f_82481_ - 1.3 * s,
                jaw.f_82479_ + 1.3 * s, m_20186_() + 2.8 * s, jaw.f_82481_ + 1.3 * s);
        LivingEntity best = null;
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, box, this::isFoe)) {
            // The current target wins as soon as it is found; otherwise the foe nearest the jaw is
            // kept.
            if (e == m_5448_()) return e;
            if (best == null || e.m_20238_(jaw) < best.m_20238_(jaw)) best = e;
        }
        return best;
    }

    private boolean isFoe(LivingEntity entity) {
        // Never itself, a dead entity, something passing the m_20365_ check, or something riding
        // this mob.
        if (entity == this || !entity.m_6084_() || entity.m_20365_(this) || entity.m_20202_() == this) return false;
        // The current target counts unless it is an armor stand or fails the f_20406_ selector;
        // everything else is decided by PlantFoes.
        if (entity == m_5448_() && !(entity instanceof ArmorStand) && EntitySelector.f_20406_.test(entity)) return true;
        return PlantFoes.isFoe(this, entity);
    }

    public boolean isFoeForWave(LivingEntity entity) {
        return isFoe(entity);
    }

    /**
     * Carries no boss-tagged type, nothing wider than 2 or taller than 3, and nothing with
     * passengers or riding something.
     */
    private static boolean canCarry(LivingEntity entity) {
        return !entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES) && entity.m_20205_() <= 2.0F
                && entity.m_20206_() <= 3.0F && !entity.m_20160_() && !entity.m_20159_();
    }

    /**
     * Yaw 0 gives +Z and yaw 90 gives −X.
     */
    private Vec3 forward() {
        float r = m_146908_() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.m_14031_(r), 0.0, Mth.m_14089_(r));
    }

    /**
     * Perpendicular to forward(): yaw 0 gives +X.
     */
    private Vec3 left() {
        float r = m_146908_() * Mth.DEG_TO_RAD;
        return new Vec3(Mth.m_14089_(r), 0.0, Mth.m_14031_(r));
    }

    /**
     * Inverse of forward(): a target straight along +Z gives yaw 0.
     */
    private float yawTo(Entity entity) {
        return (float) (Mth.m_14136_(entity.m_20189_() - m_20189_(), entity.m_20185_() - m_20185_()) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /**
     * Wrapped to −180..180. A foe on the left() side comes out negative: at yaw 0, a foe on +X
     * gives −90.
     */
    private float offFront(Entity entity) {
        return Mth.m_14177_(yawTo(entity) - m_146908_());
    }

    /**
     * Requests facing with action priority and points the look control at the entity.
     */
    private void turnTo(Entity entity, float maxTurn) {
        wantFacing(yawTo(entity), TURN_ACTION);
        m_21563_().m_24960_(entity, 30.0F, 30.0F);
    }

    /** 間合いdistより遠ければ、向いている分だけ前へ詰める */
    private void stepToward(Entity entity, double dist, double speed) {
        // Compares only horizontal distance.
        Vec3 rel = entity.m_20182_().m_82546_(m_20182_());
        double flat = new Vec3(rel.f_82479_, 0.0, rel.f_82481_).m_82553_();
        Vec3 motion = m_20184_();
        if (flat > dist && flat > 0.001) {
            // The step shrinks with cos(off) and is 0 when facing away. At off 0, speed 0.16 at
            // scale 1 moves 0.288 blocks; it never steps past the wanted distance.
            double facing = Math.max(0.0, Mth.m_14089_(offFront(entity) * Mth.DEG_TO_RAD));
            double step = Math.min(speed * bodyScale(), flat - dist) * facing;
            Vec3 move = forward().m_82490_(step);
            m_20334_(move.f_82479_, motion.f_82480_, move.f_82481_);
        }
    }

    /** 向きたい方角を優先度付きで申し出る（同tick内で高い方が勝つ） */
    void wantFacing(float yaw, int priority) {
        // A later request of equal priority replaces an earlier one.
        if (priority >= this.wantedPriority) {
            this.wantedYaw = yaw;
            this.wantedPriority = priority;
        }
    }

    /** 1tickに回れる角度を制限し、滑らかに旋回する */
    private void tickTurn() {
        // Adopts the current yaw on the first tick and after m_7678_.
        if (Float.isNaN(heading)) heading = m_146908_();
        // While acting, only action-priority requests may turn the body.
        if (wantedPriority >= 0 && wantedPriority < TURN_ACTION && isActing()) wantedPriority = -1;
        float diff = wantedPriority >= 0 ? Mth.m_14177_(wantedYaw - heading) : 0.0F;
        // Caps the remaining difference to ±7° and eases turnSpeed toward it. Starting from rest
        // with 40° to go, the steps are 2.1°, then 3.57°, and so on.
        float limited = Mth.m_14036_(diff, -MAX_TURN_PER_TICK, MAX_TURN_PER_TICK);
        turnSpeed += (limited - turnSpeed) * TURN_SMOOTHING;
        // Once turnSpeed would overshoot the remaining difference, the step is exactly that
        // difference, so the turn lands on target.
        float step = Math.abs(turnSpeed) > Math.abs(diff) ? diff : turnSpeed;
        if (Math.abs(turnSpeed) < 0.001F && wantedPriority < 0) turnSpeed = 0.0F;
        heading = Mth.m_14177_(heading + step);
        // Requests last only one tick; goals must request again each tick.
        wantedPriority = -1;
        applyFacing();
        // Synced rounded to 0.05° per tick, enough for gait selection on the client.
        f_19804_.m_135381_(DATA_TURN, Math.round(step * 20.0F) / 20.0F);
    }

    /**
     * Writes the heading into the yaw, body yaw and head yaw fields.
     */
    private void applyFacing() {
        m_146922_(heading);
        f_20883_ = heading;
        f_20885_ = heading;
    }

    public float getTurnRate() {
        return f_19804_.m_135370_(DATA_TURN);
    }

    public void snapFacing(float yaw) {
        this.heading = yaw;
        turnSpeed = 0.0F;
        m_146922_(yaw);
        // Also sets the previous-tick fields so that rendering does not sweep across the turn.
        f_19859_ = yaw;
        f_20883_ = yaw;
        f_20884_ = yaw;
        f_20885_ = yaw;
        f_20886_ = yaw;
    }

    @Override
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        super.m_7678_(x, y, z, yaw, pitch);
        // After a reposition, the next tick takes its heading from the new yaw.
        heading = Float.NaN;
        turnSpeed = 0.0F;
    }

    /**
     * Any vanilla look-at call becomes a hunt-priority facing request; its turn limits are
     * ignored.
     */
    @Override
    public void m_21391_(Entity entity, float maxYaw, float maxPitch) {
        wantFacing(yawTo(entity), TURN_HUNT);
    }

    /**
     * Stops navigation and zeroes both walking inputs; actions call it each tick to stay in place.
     */
    private void holdStill() {
        m_21573_().m_26573_();
        m_21564_(0.0F);
        m_21570_(0.0F);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A dodge replaces the hit entirely and returns false.
        if (!m_9236_().m_5776_() && tryDodge(source, amount)) return false;
        float healthBefore = m_21223_();
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !m_9236_().m_5776_()) {
            stillTicks = 0;
            // Counts only real health lost during a hold; reaching breakFree (15 by default) lets
            // the prey go while the mob lives.
            if (getAction() == ACT_GRAB_HOLD || getAction() == ACT_GRAB_FINISH) {
                holdDamage += Math.max(0.0F, healthBefore - m_21223_());
                // Tested after the damage is applied, and only while still alive.
                if (holdDamage >= def("grab").get("breakFree", 15.0) && m_6084_()) releasePrey(true);
            } else if (getAction() == ACT_THREAT) {
                startAction(ACT_THREAT_END);
            } else if (getAction() == ACT_IDLE) {
                interruptIdle();
            }
        }
        return hurt;
    }

    /** 当たる前に飛び退く。正面からなら後ろへ、横からなら反対側へ */
    private boolean tryDodge(DamageSource source, float amount) {
        // Gated by the 600-tick cooldown, being alive, and running on the server.
        if (dodgeCooldown > 0 || !m_6084_() || !(m_9236_() instanceof ServerLevel level)) return false;
        int action = getAction();
        // Never dodges while holding, finishing, dashing or already dodging, nor during a wave or
        // any rift stage.
        if (action == ACT_GRAB_HOLD || action == ACT_GRAB_FINISH || action == ACT_GRAB_DASH || isDodge(action)) return false;
        if (action == ACT_WAVE_R || action == ACT_WAVE_L || action == ACT_RIFT_WINDUP || action == ACT_RIFT_HOLD
                || action == ACT_RIFT_RECOVER) return false;
        // Also not once a sweep reaches tick 16, during flurry slashes, the cross finisher and its
        // recovery, or any small move.
        if (committedStrike(action, actionTicks)) return false;
        if (action == ACT_FLURRY_X || action == ACT_FLURRY_END || isSmallMove(action)) return false;
        // Nor in the first 8 ticks of a recovery, for damage tagged f_268738_, or for damage with
        // no causing or direct entity.
        if (action == ACT_RECOVER && actionTicks < RECOVER_NO_DODGE) return false;
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (source.m_7639_() == null && source.m_7640_() == null) return false;
        // When invulnerableTime is above 10 and amount does not exceed f_20898_, no dodge is
        // spent.
        if (invulnerableTime > 10 && amount <= f_20898_) return false;
        // Dodges only damage kinds Adaptation reports at least 15% resistance to.
        if (Adaptation.resistance(level.m_7654_(), m_6095_(), source) < DODGE_RESISTANCE) return false;
        // Direction comes from the causing entity, or else the direct one.
        float off = offFront(source.m_7639_() != null ? source.m_7639_() : source.m_7640_());
        int dodge;
        Vec3 dir;
        // Within ±60° of front it leaps backward. A positive off (for example 120) jumps along
        // left(), away from a foe on the other side; a negative off jumps the opposite way.
        if (Math.abs(off) <= DODGE_BACK_ARC) {
            dodge = ACT_DODGE;
            dir = forward().m_82490_(-1.0);
        } else if (off > 0.0F) {
            dodge = ACT_DODGE_L;
            dir = left();
        } else {
            dodge = ACT_DODGE_R;
            dir = left().m_82490_(-1.0);
        }
        // Written before startAction so the client picks the raised-arm dodge along with the new
        // sequence.
        f_19804_.m_135381_(DATA_DODGE_HI, armsRaised(action, actionTicks, idleKind()));
        m_21573_().m_26573_();
        m_20334_(dir.f_82479_ * DODGE_SPEED, DODGE_LIFT, dir.f_82481_ * DODGE_SPEED);
        hasImpulse = true;
        f_19864_ = true;
        // Sets the 600-tick cooldown.
        dodgeCooldown = DODGE_COOLDOWN;
        m_5496_(ModSounds.FALCIMNES_SLASH.get(), 1.0F, 0.6F);
        level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 0.2, m_20189_(), 12, 0.8, 0.1, 0.8, 0.02);
        startAction(dodge);
        return true;
    }

    /**
     * The three dodge directions share one 16-tick handler.
     */
    static boolean isDodge(int action) {
        return action == ACT_DODGE || action == ACT_DODGE_L || action == ACT_DODGE_R;
    }

    public boolean isDodging() {
        return isDodge(getAction());
    }

    /**
     * Depends on the small-move codes being contiguous.
     */
    public static boolean isSmallMove(int action) {
        return action >= ACT_KIRIAGE_R && action <= ACT_KOZUKI_L;
    }

    /** 左右を交互に返す */
    boolean flipSide() {
        // Returns the current side, then flips it. The toggle is shared with sweep and wave.
        boolean left = this.nextSlashLeft;
        this.nextSlashLeft = !left;
        return left;
    }

    /**
     * The sweep is committed from tick 16 on, and every flurry slash is committed.
     */
    static boolean committedStrike(int action, int ticks) {
        return (action == ACT_ATTACK_R || action == ACT_ATTACK_L) && ticks >= 16 || action == ACT_FLURRY_R || action == ACT_FLURRY_L;
    }

    /** その時点で腕を上げている姿勢か（回避アニメの高い版を選ぶ） */
    static boolean armsRaised(int action, int ticks, int idleKind) {
        // Windows count from the end of the blend: a threat, for example, has its arms raised from
        // t 7 up to 56.
        int t = ticks - TRANSITION_TICKS;
        return switch (action) {
            case ACT_ATTACK_R, ACT_ATTACK_L -> t >= 4;
            case ACT_FLURRY_WINDUP -> t >= 4;
            case ACT_GRAB_WINDUP -> t >= 5;
            case ACT_THREAT -> t >= 7 && t < 56;
            case ACT_RECOVER -> t < 15;
            case ACT_FLURRY_END -> t < 13;
            case ACT_THREAT_END -> t < 9;
            case ACT_IDLE -> isGroom(idleKind) && t >= GROOM_RAISED_FROM && t < GROOM_RAISED_UNTIL;
            case ACT_GROOM_END -> t < GROOM_END_RAISED;
            default -> false;
        };
    }

    /**
     * Server-side tick count of the current action; on the client it stays at whatever this
     * instance last set.
     */
    public int getActionTicks() {
        return actionTicks;
    }

    /**
     * The death animation and removal are handled by BurstDeath over 34 ticks.
     */
    @Override
    protected void m_6153_() {
        BurstDeath.tick(this, DEATH_TICKS);
    }

    /**
     * Leaves `releasing` set so that isHoldingPrey is false from now on, then drops passengers
     * after the base death handling.
     */
    @Override
    public void m_6667_(DamageSource source) {
        releasing = true;
        super.m_6667_(source);
        m_20153_();
    }

    /**
     * Walking input is used only when idle and during flurry slashes; otherwise the input is
     * zeroed and movement comes from velocity set directly (dash, dodge, sidestep).
     */
    @Override
    public void m_7023_(Vec3 travel) {
        switch (getAction()) {
            case ACT_NONE, ACT_FLURRY_R, ACT_FLURRY_L -> super.m_7023_(travel);
            default -> super.m_7023_(Vec3.f_82478_);
        }
    }

    /** 咥えた獲物を顎の前に保つ */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // At scale 1 the prey is held 5.625 blocks ahead with its centre 3.375 up, rotated with
        // the yaw.
        if (!m_20363_(passenger)) return;
        double s = bodyScale();
        double up = PREY_UP * s - passenger.m_20206_() * 0.5;
        Vec3 offset = new Vec3(0.0, up, PREY_FORWARD * s).m_82524_(-m_146908_() * Mth.DEG_TO_RAD);
        move.m_20372_(passenger, m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_, m_20189_() + offset.f_82481_);
    }

    /**
     * No passenger controls this mob, so held prey cannot steer it.
     */
    @Nullable
    @Override
    public LivingEntity m_6688_() {
        return null;
    }

    /**
     * The held rider can still interact and is not drawn sitting.
     */
    public boolean canRiderInteract() {
        return true;
    }

    public boolean shouldRiderSit() {
        return false;
    }

    /**
     * Only one passenger at a time.
     */
    @Override
    protected boolean m_7310_(Entity passenger) {
        return m_20197_().isEmpty();
    }

    /**
     * Not pushable, and collisions with other entities have no effect.
     */
    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {}

    /**
     * Render bounds: ±4.325 × s horizontally, from 3 × s below the feet to 4.7 × s above, so bent
     * or tilted parts are not culled.
     */
    @Override
    public AABB m_6921_() {
        double s = bodyScale();
        double half = 4.325 * s;
        return new AABB(m_20185_() - half, m_20186_() - 3.0 * s, m_20189_() - half, m_20185_() + half,
                m_20186_() + 4.7 * s, m_20189_() + half);
    }

    /**
     * Also the pitch limit TankLookControl clamps to.
     */
    @Override
    public int m_8132_() {
        return 25;
    }

    /**
     * Combat goal: while a target is live it picks attacks; when none can start it keeps a
     * personality-based distance, flanking or pathing in. It also stays active during actions so
     * lower goals cannot interfere.
     */
    static final class HuntGoal extends Goal {
        private final FalcimnesEntity mob;
        private int repath;
        /**
         * Remembers path retries for pathing straight at the target.
         */
        private final PathRetryMemo pathMemo = new PathRetryMemo();

        HuntGoal(FalcimnesEntity mob) {
            this.mob = mob;
            // Holds MOVE and LOOK so strolling and look goals stay off while hunting.
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Also runs while an action plays out with no target.
         */
        @Override
        public boolean m_8036_() {
            LivingEntity target = mob.m_5448_();
            return mob.isActing() || target != null && target.m_6084_();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        /**
         * Ticks every game tick, not every other one.
         */
        @Override
        public boolean m_183429_() {
            return true;
        }

        /**
         * Stops navigation when the goal ends.
         */
        @Override
        public void m_8041_() {
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            // Actions drive everything themselves; this goal only decides what happens next.
            if (mob.isActing()) return;
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // Horizontal distance at the mob's own height.
            double dist = Math.sqrt(mob.m_20275_(target.m_20185_(), mob.m_20186_(), target.m_20189_()));
            boolean seen = mob.m_21574_().m_148306_(target);
            // Absolute angle to the target, used by every facing gate below.
            float off = Math.abs(mob.offFront(target));
            // 初めて向き合ったプレイヤーには、ときどき威嚇してから戦う
            if (target instanceof Player player && !player.m_20148_().equals(mob.lastEngaged) && off <= SPECIAL_FACING) {
                // The player is recorded even if the roll fails, so each new player gets one
                // chance.
                mob.lastEngaged = player.m_20148_();
                // Needs the 1800-tick cooldown to be clear, sight, a distance of 4.5–12 × scale
                // and a 30% roll.
                if (mob.threatCooldown <= 0 && seen && dist >= THREAT_MIN_RANGE * mob.bodyScale()
                        && dist <= THREAT_MAX_RANGE * mob.bodyScale() && mob.f_19796_.m_188501_() < THREAT_CHANCE_ON_ENGAGE) {
                    mob.threatCooldown = THREAT_COOLDOWN;
                    mob.startAction(ACT_THREAT);
                    return;
                }
            }
            double s = mob.bodyScale();
            // Reach adds half the target's width. For a 0.6-wide player at scale 1 that is 4.7 ×
            // 1.8 + 0.3 = 8.76.
            double reach = SWEEP_REACH * s + target.m_20205_() * 0.5;
            // Lets pacing count long chases as normal attacks, so specials do not stall when the
            // target stays out of reach.
            if (seen && dist > reach * 0.85 && ++mob.outOfReachTicks >= OUT_OF_REACH_AS_NORMAL_TICKS) {
                mob.outOfReachTicks = 0;
                mob.pacing.onNormalAttack();
            }
            double dy = Math.abs(target.m_20186_() - mob.m_20186_());
            // Called every tick so that patience and the blocking history advance even when
            // nothing is picked.
            boolean ready = mob.tickPatience(target);
            // Passes 85% of reach to ActionPicker. The filter enforces facing, height and sight
            // limits per move, and while not ready only counter moves (counter > 0) may pass.
            ActionDef picked = mob.picker.pick(mob.normalDefs(), dist, mob.m_6134_(), reach * 0.85, d -> {
                if (!ready && !(d.get("counter", 0.0) > 0.0)) return false;
                return switch (d.id()) {
                    case "sweep", "flurry", "kiriage", "tsukikaki", "kosa", "fumikomi", "kozuki" ->
                            off <= ATTACK_FACING && dy < 3.0 * s;
                    case "grab" -> seen && off <= SPECIAL_FACING && mob.m_20096_();
                    case "wave" -> seen && off <= SPECIAL_FACING && dy < 4.0;
                    default -> false;
                };
            }, mob::personalityWeight, mob.f_19796_);
            // The rift can only replace an already picked move, and only when its cooldown is
            // ready, it is in range, the mob can see, face and stand, and pacing allows it.
            if (picked != null) {
                ActionDef rift = def("rift");
                if (mob.picker.ready("rift") && ActionPicker.inRange(rift, dist, mob.m_6134_(), 0.0) && seen
                        && off <= SPECIAL_FACING && mob.m_20096_() && mob.pacing.roll(mob.f_19796_)) {
                    mob.startAction(ACT_RIFT_WINDUP);
                    return;
                }
                // Starting a move clears the out-of-reach count and the patience state.
                mob.outOfReachTicks = 0;
                mob.onAttackStarted();
                switch (picked.id()) {
                    case "sweep" -> {
                        // Sweep and wave use nextSlashLeft directly and toggle it; the small moves
                        // toggle it through flipSide.
                        mob.startAction(mob.nextSlashLeft ? ACT_ATTACK_L : ACT_ATTACK_R);
                        mob.nextSlashLeft = !mob.nextSlashLeft;
                    }
                    case "flurry" -> mob.startAction(ACT_FLURRY_WINDUP);
                    case "kiriage" -> mob.startAction(mob.flipSide() ? ACT_KIRIAGE_L : ACT_KIRIAGE_R);
                    case "tsukikaki" -> mob.startAction(ACT_TSUKIKAKI);
                    case "kosa" -> mob.startAction(ACT_KOSA);
                    case "fumikomi" -> mob.startAction(mob.flipSide() ? ACT_FUMIKOMI_L : ACT_FUMIKOMI_R);
                    case "kozuki" -> mob.startAction(mob.flipSide() ? ACT_KOZUKI_L : ACT_KOZUKI_R);
                    case "grab" -> mob.startAction(ACT_GRAB_WINDUP);
                    case "wave" -> {
                        mob.startAction(mob.nextSlashLeft ? ACT_WAVE_L : ACT_WAVE_R);
                        mob.nextSlashLeft = !mob.nextSlashLeft;
                    }
                    default -> {}
                }
                return;
            }
            // 技が出ない間は個性に応じた間合いを保つ
            double hold = reach * ATTACK_IDEAL_RATIO * (ready ? Math.min(1.0, mob.holdFactor()) : mob.holdFactor());
            // Hold distance is reach × 0.6 × holdFactor, capped at factor 1 when ready. With
            // caution 0.8, for example, holdFactor is 1.48, so hold is 5.26 when ready and 7.78
            // when waiting. Closer than hold − s while waiting makes it back off.
            if (!ready && dist < hold - 1.0 * s) {
                mob.m_21573_().m_26573_();
                mob.wantFacing(mob.yawTo(target), TURN_HUNT);
                mob.backpedal = (float) pv("backpedal", 0.5);
            } else if (dist > hold) {
                // Repaths at most every 8 ticks, toward a flank point when this individual flanks
                // and otherwise straight at the target.
                if (--repath <= 0) {
                    repath = 8;
                    Vec3 flank = mob.flankPoint(target, hold);
                    if (flank != null) {
                        mob.m_21573_().m_26519_(flank.f_82479_, flank.f_82480_, flank.f_82481_, 1.0);
                    } else {
                        pathMemo.moveTo(mob, target, 1.0);
                    }
                }
            } else {
                mob.m_21573_().m_26573_();
                mob.wantFacing(mob.yawTo(target), TURN_HUNT);
            }
        }
    }

    /** 慎重な個体は隙を待つ。隙が見えるか待ちきれば、しばらく攻めてよい */
    boolean tickPatience(LivingEntity target) {
        // Checked every tick, even for non-cautious individuals, so that the blocking history
        // stays current.
        boolean opening = FalcimnesPersonality.opening(this, target, targetWasBlocking);
        targetWasBlocking = target instanceof Player player && player.m_21254_();
        double over = FalcimnesPersonality.over(caution());
        // An `over` of 0 or less (not cautious enough) is always ready.
        if (over <= 0.0) return true;
        // After readiness is reached, attacks stay allowed for commitTicks (60 by default).
        if (commitTicks > 0) {
            commitTicks--;
            return true;
        }
        // Waits patienceTicks × over, for example 160 × 0.5 = 80 ticks, unless an opening appears.
        if (!opening && ++patience < (int) Math.round(pv("patienceTicks", 160.0) * over)) return false;
        patience = 0;
        commitTicks = (int) pv("commitTicks", 60.0);
        return true;
    }

    /**
     * Starting an attack ends the commit window and restarts patience.
     */
    void onAttackStarted() {
        commitTicks = 0;
        patience = 0;
    }

    /**
     * 1 + 2 × keepDistance × (caution − 0.5), floored at 0.75: caution 0.8 gives 1.48, and caution
     * 0 gives 0.2, which is floored to 0.75.
     */
    double holdFactor() {
        return Math.max(0.75, 1.0 + 2.0 * pv("keepDistance", 0.8) * (caution() - 0.5));
    }

    /** 回り込み癖のある個体が目指す、標的の斜め横の点 */
    @Nullable
    Vec3 flankPoint(LivingEntity target, double dist) {
        // Returns null for individuals with too little flank tendency.
        double over = FalcimnesPersonality.over(flank());
        if (over <= 0.05) return null;
        // The UUID's low bit fixes the side, so each individual always circles the same way.
        double angle = Math.toRadians(pv("flankAngle", 60.0) * over)
                * ((m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0);
        // Unit vector from the target to the mob; null when they share a spot.
        double dx = m_20185_() - target.m_20185_();
        double dz = m_20189_() - target.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return null;
        double nx = dx / len;
        double nz = dz / len;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rotates that vector by the angle and places the point `dist` from the target at the
        // target's height.
        return new Vec3(target.m_20185_() + (nx * cos - nz * sin) * dist, target.m_20186_(),
                target.m_20189_() + (nx * sin + nz * cos) * dist);
    }

    /** 戦車式の移動：向きは旋回に任せ、前方とのずれが大きい間は進まない */
    final class TankMoveControl extends MoveControl {
        /**
         * Turning is left to tickTurn. This control only requests a heading and sets forward
         * input, zero while the goal lies more than 70° off.
         */
        TankMoveControl(FalcimnesEntity owner) {
            super(owner);
        }

        @Override
        public void m_8126_() {
            FalcimnesEntity mob = FalcimnesEntity.this;
            // Each move order is used once and reset to WAIT; navigation issues a new one every
            // tick.
            if (operation == MoveControl.Operation.MOVE_TO) {
                operation = MoveControl.Operation.WAIT;
                double dx = wantedX - mob.m_20185_();
                double dz = wantedZ - mob.m_20189_();
                double dy = wantedY - mob.m_20186_();
                // Already at the point: no input.
                if (dx * dx + dy * dy + dz * dz < 2.500000277905201e-07) {
                    mob.m_21564_(0.0F);
                    return;
                }
                // Yaw toward the move point, using the same convention as yawTo.
                float yaw = (float) (Mth.m_14136_(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
                mob.wantFacing(yaw, TURN_MOVE);
                float off = Math.abs(Mth.m_14177_(yaw - mob.m_146908_()));
                float speed = (float) (speedModifier * mob.m_21133_(Attributes.f_22279_));
                mob.m_7910_(speed);
                // Forward input is speed × cos(off): at 60° off it is half speed, and past 70° it
                // is zero.
                mob.m_21564_(off > TANK_MAX_OFF ? 0.0F : speed * Mth.m_14089_(off * Mth.DEG_TO_RAD));
                mob.m_21570_(0.0F);
                BlockPos pos = mob.m_20183_();
                BlockState state = mob.m_9236_().m_8055_(pos);
                VoxelShape shape = state.m_60742_(mob.m_9236_(), pos, CollisionContext.m_82750_(mob));
                // Jumps when the point is higher than the step height and close horizontally, or
                // when the mob stands inside a solid block shape that is not one of the two
                // excluded tags.
                if (dy > mob.getStepHeight() && dx * dx + dz * dz < Math.max(1.0F, mob.m_20205_())
                        || !shape.m_83281_() && mob.m_20186_() < shape.m_83297_(Direction.Axis.Y) + pos.m_123342_()
                        && !state.m_204336_(BlockTags.f_13103_) && !state.m_204336_(BlockTags.f_13039_)) {
                    mob.m_21569_().m_24901_();
                    operation = MoveControl.Operation.JUMPING;
                }
            } else if (operation == MoveControl.Operation.JUMPING) {
                // Keeps its speed while airborne and returns to WAIT on landing.
                mob.m_7910_((float) (speedModifier * mob.m_21133_(Attributes.f_22279_)));
                if (mob.m_20096_()) operation = MoveControl.Operation.WAIT;
            } else {
                operation = MoveControl.Operation.WAIT;
                // With no move order, backs away at backpedal × movement speed, but only when not
                // acting.
                if (mob.backpedal > 0.0F && !mob.isActing()) {
                    float speed = (float) mob.m_21133_(Attributes.f_22279_);
                    mob.m_7910_(speed);
                    mob.m_21564_(-speed * mob.backpedal);
                } else {
                    mob.m_21564_(0.0F);
                }
                mob.m_21570_(0.0F);
            }
            // Cleared every tick, so HuntGoal must ask again to keep backing off.
            mob.backpedal = 0.0F;
        }
    }

    /** 視線は旋回の申し出に変え、頭は胴と同じ向きに保つ */
    final class TankLookControl extends LookControl {
        /**
         * Yaw requests become lowest-priority facing requests; pitch eases toward its target or
         * back to level, and head yaw stays on the body yaw.
         */
        TankLookControl(FalcimnesEntity owner) {
            super(owner);
        }

        @Override
        public void m_8128_() {
            FalcimnesEntity mob = FalcimnesEntity.this;
            // While the look timer runs, aim at the look target, with pitch clamped to ±25.
            if (f_186068_ > 0) {
                f_186068_--;
                m_180896_().ifPresent(yaw -> mob.wantFacing(yaw, TURN_LOOK));
                m_180897_().ifPresent(pitch -> mob.m_146926_(m_24956_(mob.m_146909_(),
                        Mth.m_14036_(pitch, -mob.m_8132_(), mob.m_8132_()), f_24939_)));
            } else {
                mob.m_146926_(m_24956_(mob.m_146909_(), 0.0F, 5.0F));
            }
            mob.f_20885_ = mob.m_146908_();
        }
    }

    /**
     * Replaces the vanilla lag between body and head: both always equal the current yaw.
     */
    static final class TankBodyControl extends BodyRotationControl {
        private final FalcimnesEntity mob;

        TankBodyControl(FalcimnesEntity mob) {
            super(mob);
            this.mob = mob;
        }

        @Override
        public void m_8121_() {
            mob.f_20883_ = mob.m_146908_();
            mob.f_20885_ = mob.m_146908_();
        }
    }

    /**
     * Legs and main controllers keep their phase between states; voice runs on its own controller
     * so it can layer over idle.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new PhaseKeepingAnimationController<>(this, "legs", TRANSITION_TICKS, this::legsState));
        registrar.add(new PhaseKeepingAnimationController<>(this, "main", TRANSITION_TICKS, this::mainState));
        registrar.add(new AnimationController<>(this, "voice", VOICE_TRANSITION, this::voiceState));
    }

    /**
     * Plays a voice only outside actions. A voice first seen more than 3 ticks after it started is
     * dropped; a fresh one restarts from frame 0 exactly once.
     */
    private PlayState voiceState(AnimationState<FalcimnesEntity> state) {
        if (clientVoice == null || m_21224_() || f_19797_ >= clientVoiceEnd) {
            clientVoice = null;
            return PlayState.STOP;
        }
        if (isActing()) return PlayState.STOP;
        if (clientVoiceSeen != clientVoiceSeq) {
            clientVoiceSeen = clientVoiceSeq;
            if (f_19797_ - clientVoiceStart > VOICE_LATE_TICKS) {
                clientVoice = null;
                return PlayState.STOP;
            }
            state.getController().forceAnimationReset();
        }
        return state.setAndContinue(clientVoice);
    }

    /**
     * Client only; bumping the sequence makes voiceState reset the controller.
     */
    private void startVoice(RawAnimation voice, int ticks) {
        this.clientVoice = voice;
        clientVoiceStart = f_19797_;
        clientVoiceEnd = f_19797_ + ticks;
        clientVoiceSeq++;
    }

    /**
     * Legs follow dash and dodge states; otherwise they idle under procedural feet, or loop walk
     * or turn at a speed matched to real movement.
     */
    private PlayState legsState(AnimationState<FalcimnesEntity> state) {
        AnimationController<FalcimnesEntity> controller = state.getController();
        controller.transitionLength(TRANSITION_TICKS);
        controller.setAnimationSpeed(1.0);
        if (m_21224_()) return state.setAndContinue(LEGS_DEATH);
        int action = getAction();
        int seq = f_19804_.m_135370_(DATA_SEQ);
        // Only a new dodge forces the legs to restart; other new actions blend.
        if (seq != clientLegsSeq) {
            clientLegsSeq = seq;
            if (isDodge(action)) controller.forceAnimationReset();
        }
        return switch (action) {
            // The dash plays with no blend, at a speed matched to actual forward speed.
            case ACT_GRAB_DASH -> {
                controller.transitionLength(0);
                controller.setAnimationSpeed(loopSpeed(clientForwardSpeed(), px(DASH_GROUND_SPEED_PX)));
                yield state.setAndContinue(LEGS_DASH);
            }
            case ACT_DODGE -> state.setAndContinue(LEGS_DODGE);
            case ACT_DODGE_L -> state.setAndContinue(LEGS_DODGE_L);
            case ACT_DODGE_R -> state.setAndContinue(LEGS_DODGE_R);
            default -> {
                // Procedural feet position the legs, so the keyframed legs only idle.
                if (clientProceduralLegs) yield state.setAndContinue(LEGS_IDLE);
                Gait gait = clientGait();
                if (gait.walking()) {
                    controller.setAnimationSpeed(loopSpeed(gait.ahead(), px(WALK_GROUND_SPEED_PX)));
                    yield state.setAndContinue(LEGS_WALK);
                }
                if (gait.turning()) {
                    controller.setAnimationSpeed(loopSpeed(gait.turn(), TURN_ANIM_DEG_PER_TICK));
                    yield state.setAndContinue(gait.turnLeft() ? LEGS_TURN_L : LEGS_TURN);
                }
                yield state.setAndContinue(LEGS_IDLE);
            }
        };
    }

    /**
     * Chooses the body animation from the action. A new sequence forces a restart for every action
     * except ACT_NONE, so repeated codes replay.
     */
    private PlayState mainState(AnimationState<FalcimnesEntity> state) {
        AnimationController<FalcimnesEntity> controller = state.getController();
        controller.transitionLength(TRANSITION_TICKS);
        controller.setAnimationSpeed(1.0);
        if (m_21224_()) return state.setAndContinue(DEATH);
        int action = getAction();
        int seq = f_19804_.m_135370_(DATA_SEQ);
        if (seq != clientSeq) {
            clientSeq = seq;
            // 仕草は始まったばかりのものだけ見せる（途中から入った時は素のidle）
            if (action == ACT_IDLE) {
                // A fidget is shown only if seen within 3 ticks of its start. ACT_GROOM_END keeps
                // the previous flag so lowering plays only after a visible groom.
                clientFidgetShown = (int) m_9236_().m_46467_() - f_19804_.m_135370_(DATA_ACTION_TIME) <= FIDGET_LATE_TICKS;
            } else if (action != ACT_GROOM_END) {
                clientFidgetShown = false;
            }
            if (action != ACT_NONE) controller.forceAnimationReset();
        }
        boolean high = f_19804_.m_135370_(DATA_DODGE_HI);
        return switch (action) {
            case ACT_ATTACK_R -> state.setAndContinue(ATTACK_R);
            case ACT_ATTACK_L -> state.setAndContinue(ATTACK_L);
            case ACT_FLURRY_WINDUP -> state.setAndContinue(FLURRY_WINDUP);
            case ACT_FLURRY_R, ACT_FLURRY_L -> {
                controller.transitionLength(0);
                // Same 10/interval rule as placeHitParts; a 12-tick slash plays at about 0.83×.
                controller.setAnimationSpeed(10.0 / Math.max(1, f_19804_.m_135370_(DATA_SLASH_TICKS)));
                yield state.setAndContinue(action == ACT_FLURRY_R ? FLURRY_R : FLURRY_L);
            }
            case ACT_GRAB_WINDUP -> state.setAndContinue(GRAB_WINDUP);
            case ACT_GRAB_DASH -> state.setAndContinue(GRAB_DASH);
            case ACT_GRAB_HOLD -> state.setAndContinue(GRAB_HOLD);
            case ACT_DODGE -> state.setAndContinue(high ? DODGE_HI : DODGE);
            case ACT_THREAT -> state.setAndContinue(THREAT);
            case ACT_RECOVER -> state.setAndContinue(GRAB_END);
            case ACT_FLURRY_END -> state.setAndContinue(FLURRY_END);
            case ACT_THREAT_END -> state.setAndContinue(THREAT_END);
            case ACT_DODGE_L -> state.setAndContinue(high ? DODGE_L_HI : DODGE_L);
            case ACT_DODGE_R -> state.setAndContinue(high ? DODGE_R_HI : DODGE_R);
            // An idle joined late shows plain idle.
            case ACT_IDLE -> state.setAndContinue(clientFidgetShown
                    ? IDLE_ANIMS[Math.floorMod(idleKind(), IDLE_ANIMS.length)] : IDLE);
            case ACT_GROOM_END -> {
                if (!clientFidgetShown) yield state.setAndContinue(IDLE);
                yield state.setAndContinue(idleKind() == IDLE_GROOM_L ? GROOM_END_L : GROOM_END_R);
            }
            case ACT_WAVE_R -> state.setAndContinue(WAVE_R_ANIM);
            case ACT_WAVE_L -> state.setAndContinue(WAVE_L_ANIM);
            case ACT_RIFT_WINDUP -> state.setAndContinue(RIFT_WINDUP_ANIM);
            case ACT_RIFT_HOLD -> {
                controller.transitionLength(0);
                yield state.setAndContinue(RIFT_HOLD_ANIM);
            }
            case ACT_RIFT_RECOVER -> {
                controller.transitionLength(0);
                yield state.setAndContinue(RIFT_RECOVER_ANIM);
            }
            case ACT_GRAB_FINISH -> state.setAndContinue(GRAB_FINISH_ANIM);
            case ACT_FLURRY_X -> state.setAndContinue(FLURRY_X_ANIM);
            case ACT_KIRIAGE_R -> state.setAndContinue(KIRIAGE_R_ANIM);
            case ACT_KIRIAGE_L -> state.setAndContinue(KIRIAGE_L_ANIM);
            case ACT_TSUKIKAKI -> state.setAndContinue(TSUKIKAKI_ANIM);
            case ACT_KOSA -> state.setAndContinue(KOSA_ANIM);
            case ACT_FUMIKOMI_R -> state.setAndContinue(FUMIKOMI_R_ANIM);
            case ACT_FUMIKOMI_L -> state.setAndContinue(FUMIKOMI_L_ANIM);
            case ACT_KOZUKI_R -> state.setAndContinue(KOZUKI_R_ANIM);
            case ACT_KOZUKI_L -> state.setAndContinue(KOZUKI_L_ANIM);
            // Locomotion: walk speed follows forward speed, and turning loops have no speed
            // scaling here.
            default -> {
                Gait gait = clientGait();
                if (gait.walking()) {
                    controller.setAnimationSpeed(loopSpeed(gait.ahead(), px(WALK_GROUND_SPEED_PX)));
                    yield state.setAndContinue(WALK);
                }
                if (gait.turning()) yield state.setAndContinue(gait.turnLeft() ? TURN_L : TURN);
                yield state.setAndContinue(IDLE);
            }
        };
    }

    /**
     * Result of clientGait: forward speed, turn rate, turn side and the walk or turn choice.
     */
    private record Gait(double ahead, float turn, boolean turnLeft, boolean walking, boolean turning) {}

    /** 前進の速さと旋回の速さを比べ、歩きか旋回かを決める */
    private Gait clientGait() {
        float rate = getTurnRate();
        float turn = Math.abs(rate);
        double ahead = clientForwardSpeed();
        // Speed of a foot on the turning radius. At 7° per tick and scale 1 this is 0.122 rad ×
        // 2.7 ≈ 0.33 blocks per tick.
        double turnFootSpeed = Math.toRadians(turn) * px(TURN_FOOT_RADIUS_PX);
        // Walking wins when forward speed is at least 0.01 and at least that foot speed; otherwise
        // it counts as turning when the rate is at least 0.25°.
        boolean walking = ahead >= WALK_MIN_SPEED && ahead >= turnFootSpeed;
        // A negative rate plays the left-turn clip.
        return new Gait(ahead, turn, rate < 0.0F, walking, !walking && turn >= TURN_ANIM_MIN);
    }

    private double clientForwardSpeed() {
        Vec3 fwd = forward();
        // Movement since the last tick projected on forward; backing up counts as 0, so it does
        // not play the walk loop.
        return Math.max(0.0, (m_20185_() - f_19854_) * fwd.f_82479_ + (m_20189_() - f_19856_) * fwd.f_82481_);
    }

    /**
     * All body-relative distances use this, so a scale of 1 means 1.8× model size.
     */
    public double bodyScale() {
        return m_6134_() * BAKE;
    }

    /** モデルのピクセルをブロックへ（体格倍） */
    private double px(double pixels) {
        // For example, 7.2115 px at scale 1 is 7.2115 / 16 × 1.8 ≈ 0.81 blocks.
        return pixels / 16.0 * bodyScale();
    }

    /**
     * Ratio of actual to authored speed, clamped so a near-still or very fast body still plays
     * sensibly.
     */
    private static double loopSpeed(double speed, double baseSpeed) {
        return Mth.m_14008_(speed / baseSpeed, LOOP_SPEED_MIN, LOOP_SPEED_MAX);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.FALCIMNES_IDLE.get();
    }

    /**
     * Average ticks between ambient sounds.
     */
    @Override
    public int m_8100_() {
        return 160;
    }

    /**
     * No ambient sound during actions. On the server it broadcasts the growl event and holds off
     * fidgets for 50 ticks.
     */
    @Override
    public void m_8032_() {
        if (isActing()) return;
        super.m_8032_();
        // Silent mobs skip the growl event and the fidget pause.
        if (!m_9236_().m_5776_() && !m_20067_()) {
            m_9236_().m_7605_(this, EVENT_GROWL);
            growlQuietUntil = f_19797_ + VOICE_GROWL_TICKS;
        }
    }

    /**
     * The client starts a growl voice unless acting or silent; other events go to the base class.
     */
    @Override
    public void m_7822_(byte event) {
        if (event == EVENT_GROWL) {
            if (!isActing() && !m_20067_()) startVoice(VOICE_GROWL, VOICE_GROWL_TICKS);
            return;
        }
        super.m_7822_(event);
    }

    @Override
    public void m_269138_(DamageSource source) {
        super.m_269138_(source);
        // A hurt voice plays only when idle or fidgeting, and only for a live, non-silent mob.
        if (m_9236_().m_5776_() && (!isActing() || getAction() == ACT_IDLE) && m_6084_() && !m_20067_()) {
            startVoice(VOICE_HURT, VOICE_HURT_TICKS);
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.FALCIMNES_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.FALCIMNES_DEATH.get();
    }

    /**
     * Pitch varies by at most ±0.05.
     */
    @Override
    public float m_6100_() {
        return 1.0F + (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.05F;
    }

    /**
     * Each step plays the same fixed sound.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        m_5496_(SoundEvents.f_12361_, 0.6F, 0.8F);
    }

    /** 咥えられた獲物が自分で降りたり他へ乗り換えたりできないようにする */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        /**
         * Server only. It keeps held prey from dismounting, and from mounting anything else while
         * its holder is alive, present and holding.
         */
        @SubscribeEvent
        public static void onMount(EntityMountEvent event) {
            if (event.getLevel().m_5776_()) return;
            // Cancels only dismounts from a live, present mob that isHoldingPrey; the mob's own
            // releases clear that flag first.
            if (event.isDismounting()) {
                if (event.getEntityBeingMounted() instanceof FalcimnesEntity falc
                        && falc.m_6084_() && !falc.m_213877_() && falc.isHoldingPrey()) {
                    event.setCanceled(true);
                }
                return;
            }
            // Covers held prey trying to mount some other entity.
            if (event.isMounting() && event.getEntityMounting().m_20202_() instanceof FalcimnesEntity falc
                    && falc != event.getEntityBeingMounted() && falc.m_6084_() && !falc.m_213877_()
                    && falc.isHoldingPrey()) {
                event.setCanceled(true);
            }
        }

        /**
         * A holder's prey that logs out is released first.
         */
        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            releaseHeldRider(event.getEntity());
        }

        /**
         * Releases a held rider as a normal finish; returns whether anything was released.
         */
        public static boolean releaseHeldRider(Entity entity) {
            if (entity.m_20202_() instanceof FalcimnesEntity falc
                    && !falc.m_9236_().m_5776_() && falc.isHoldingPrey()) {
                falc.releasePrey(false);
                return true;
            }
            return false;
        }

        private Events() {}
    }
}
