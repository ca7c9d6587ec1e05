package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corpse.G1DeathBurst;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;
import com.veltera.overgrownvegetation.entity.g1.skill.G1CarryGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1DoorBashGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1DropPodGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1FluffDrift;
import com.veltera.overgrownvegetation.entity.g1.skill.G1FluffLooseGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1FuseBurstGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1GrabGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1GrazeGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1Latch;
import com.veltera.overgrownvegetation.entity.g1.skill.G1LayEggGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1LeapGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1MilkPuddle;
import com.veltera.overgrownvegetation.entity.g1.skill.G1MilkSprayGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1Move;
import com.veltera.overgrownvegetation.entity.g1.skill.G1PerchGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1RootAnchorGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1RootSlamGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1RootsilkBolt;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SleepGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SpewGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SpitGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeBolt;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeDose;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeGiftGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeMistGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporePuffGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1TechniqueGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1TeleportGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1Tether;
import com.veltera.overgrownvegetation.entity.g1.skill.G1ThroatPuffGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1TossGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1VineLashGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1WalkingSource;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.ToolActions;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The developed stage: per-species stats, techniques and animations chosen by its
 * {@link G1Developed} entry.
 */
public class DevelopedParasitized extends AbstractParasitizedMonster {

    /**
     * DEATH_BURST and EVOLVE_IN hold their last frame once played. CALL_BURST and GIFT play once,
     * and RIDE loops.
     */
    private static final RawAnimation DEATH_BURST = RawAnimation.begin().thenPlayAndHold("death_burst");
    private static final RawAnimation EVOLVE_IN = RawAnimation.begin().thenPlayAndHold("evolve_in");
    private static final RawAnimation CALL_BURST = RawAnimation.begin().thenPlay("call_burst");
    private static final RawAnimation GIFT = RawAnimation.begin().thenPlay("gift");
    private static final RawAnimation RIDE = RawAnimation.begin().thenLoop("ride");

    /** This stage's own evolve action. */
    public static final int ACTION_EVOLVE = 10;

    /** Random gap between G1 techniques, in ticks. */
    static final int TECHNIQUE_GAP_MIN = 10;
    /**
     * The technique gap is drawn from 10 to 20 ticks, which is half a second to one second at 20
     * ticks per second.
     */
    static final int TECHNIQUE_GAP_MAX = 20;
    /** Ticks taken off the wind-up when a strike ends without a technique. */
    static final int TECHNIQUE_HEAD_START = 3;

    /**
     * A 20-tick cloud lasts one second at the standard tick rate. The dose is given per second,
     * not per tick.
     */
    static final float CALL_CLOUD_RADIUS = 2.0F;
    static final int CALL_CLOUD_TICKS = 20;
    static final double CALL_DOSE_PER_SECOND = 100.0;

    static final double CALL_RANGE = 16.0;
    /**
     * 200 ticks is ten seconds between calls.
     */
    static final int CALL_COOLDOWN = 200;

    /**
     * A 60-tick latch with one bite every 10 ticks spans six bite intervals. At 1.0 damage and
     * 50.0 dose per bite, that comes to about 6 damage and 300 dose.
     */
    static final int LATCH_TICKS = 60;
    static final int LATCH_BITE_INTERVAL = 10;
    static final float LATCH_BITE_DAMAGE = 1.0F;
    static final double LATCH_BITE_DOSE = 50.0;
    static final int LATCH_SLOW = 1;

    /** Step height of the baby zombie. */
    public static final double BABY_STEP_HEIGHT = 1.5;
    /**
     * Pulses come once per 100 roofed ticks and stop after five. The pulse limit is reached after
     * at least 500 ticks under cover.
     */
    static final int ROOF_PULSE_TICKS = 100;
    static final double ROOF_PULSE_PERCENT = 1.0;
    static final int ROOF_PULSE_MAX = 5;

    static final int CLIMB_TICKS = 24;
    static final double TOSS_LATCH_REACH = 1.8;
    static final double CARRY_SPEED_BONUS = 0.2;
    static final int RIDER_FALL_STUN = 20;
    /** Riding height on the pig's back. */
    static final double PIG_BACK_HEIGHT = 1.75 * 0.5;

    /** The pig's bite hold. */
    public static final int BITE_HOLD_TICKS = 40;
    /**
     * A 40-tick bite hold with a dose every 10 ticks gives four dose intervals, or about 200 dose
     * in all.
     */
    static final int BITE_DOSE_INTERVAL = 10;
    public static final double BITE_DOSE = 50.0;
    static final int BITE_SLOW = 2;
    static final double BITE_DRAG_GAP = 0.3;
    public static final int BITE_RECOVER_TICKS = 14;
    public static final int BITE_SHAKEN_STUN = 20;

    /** Damage multiplier while sleeping. */
    static final float SLEEP_DAMAGE_MULTIPLIER = 2.0F;

    /**
     * This is a fixed id, so the carry speed modifier can be found and removed by id. Changing it
     * leaves modifiers saved under the old id in place.
     */
    private static final ResourceLocation CARRY_SPEED_ID = OvergrownVegetation.id("g1_carry_speed");

    /** Sheep fluff: stages, regrowth and shearing. */
    public static final int FLUFF_MAX = 3;
    /**
     * 1200 ticks is one minute per regrowth.
     */
    public static final int FLUFF_REGROW_TICKS = 1200;
    static final double SHEAR_RADIUS = 2.0;
    static final double SHEAR_DOSE = 300.0;
    static final float SHEEP_FIRE_MULTIPLIER = 1.5F;
    /**
     * At FLUFF_MAX stages, this gives 3 * 5.0 = 15 percent.
     */
    public static final double DEATH_FLUFF_PERCENT_PER_STAGE = 5.0;

    /** Radius of the milk puddle a dead cow leaves. */
    static final float DEATH_PUDDLE_RADIUS = 1.2F;

    /** Ticks for burst pods to regrow. */
    public static final int POD_REGROW_TICKS = 1200;
    /** Engaged this long, with a strike landed, unlocks the fuse burst. */
    static final int FUSE_UNLOCK_ENGAGED = 120;
    /**
     * The fuse unlock needs 120 engaged ticks (six seconds) within 16 blocks. Engagement ends
     * after 100 ticks (five seconds) away.
     */
    static final double ENGAGE_RANGE = 16.0;
    static final int DISENGAGE_TICKS = 100;

    /** Anchored idle: turn per tick toward the target, and the knockback modifier. */
    static final float ANCHORED_IDLE_TURN = 6.0F;
    /**
     * This is a fixed id so the anchoring knockback modifier can be removed by id when the anchor
     * ends.
     */
    private static final ResourceLocation ANCHOR_KNOCKBACK_ID = OvergrownVegetation.id("g1_anchor_knockback");

    /**
     * 0.062 blocks per tick is about 1.24 blocks per second.
     */
    public static final double CLIMB_SPEED = 0.062;
    /** Ticks the climb survives after losing wall contact in the air. */
    static final int CLIMB_GRACE = 4;

    /** Enderman soil picking: reach, tries, interval and calm gate. */
    static final int SOIL_REACH = 2;
    static final int SOIL_TRIES = 12;
    /**
     * Soil tries come every 200 to 400 ticks, which is 10 to 20 seconds.
     */
    static final int SOIL_INTERVAL_MIN = 200;
    static final int SOIL_INTERVAL_MAX = 400;
    static final double SOIL_CALM_RADIUS = 8.0;
    static final double SOIL_AIR_PERCENT = 1.0;

    /** Range within which a player's look counts. */
    static final double GAZE_RANGE = 32.0;
    /** Ticks without a target before the gaze can trigger again. */
    static final int GAZE_RESET_TICKS = 100;

    /** Ticks after a hit during which a teleport may fire. */
    static final int HURT_TELEPORT_WINDOW = 40;

    private static final RawAnimation CARRY = RawAnimation.begin().thenLoop("carry");

    /** The carried soil block. */
    private static final EntityDataAccessor<Optional<BlockState>> CARRIED = SynchedEntityData.m_135353_(
            DevelopedParasitized.class, EntityDataSerializers.f_268618_);
    /** Pods standing, percent 0–100. */
    private static final EntityDataAccessor<Integer> PODS = SynchedEntityData.m_135353_(
            DevelopedParasitized.class, EntityDataSerializers.f_135028_);
    /** Rooted in place (skeleton). */
    private static final EntityDataAccessor<Boolean> ANCHORED = SynchedEntityData.m_135353_(
            DevelopedParasitized.class, EntityDataSerializers.f_135035_);

    /** Fluff stages, 0 to FLUFF_MAX. */
    private static final EntityDataAccessor<Integer> FLUFF = SynchedEntityData.m_135353_(
            DevelopedParasitized.class, EntityDataSerializers.f_135028_);

    /** Ticks left in the evolve action. */
    private int evolveLeft;

    /**
     * Always read this through dev(). The field is null until that first call.
     */
    @Nullable
    private G1Developed dev;

    /** Game time from which the next technique may run. */
    private long techniqueReadyAt;
    /** Game time from which the next strike may start. */
    private long strikeNotBefore;
    @Nullable private G1Latch latch;
    /** The move shown while the latch holds. */
    private G1Move latchMove = G1Move.LATCH;
    @Nullable private G1Tether tether;
    /** Game time from which the call may be used again. */
    private long callReadyAt;
    /** The baby's spore puff, raised on being hurt; consumed by its skill. */
    private boolean puffTrigger;
    /** The villager's mist, raised once at half health. @see G1SporeMistGoal */
    private boolean mistTrigger;
    private boolean mistByHealthUsed;
    /** @see G1SporeGiftGoal */
    private long giftReadyAt;
    /** Overrides the world's day/night reading when set. */
    @Nullable private Boolean dayOverride;
    /** A one-shot held action and its remaining ticks. */
    @Nullable private G1Move holdMove;
    private int holdLeft;
    /** Hits taken since spawn. */
    private int hurtCount;
    /** Ticks without sky above and pulses emitted so far. */
    private int roofTicks;
    private int roofPulses;
    /** Climb-over ticks left, and the entity a toss aimed at. */
    private int climbLeft;
    @Nullable private LivingEntity tossedAt;
    private int tossedTicks;
    private final G1WalkingSource walkingSource = new G1WalkingSource();

    /** Game time of the next egg; negative until scheduled. */
    private long layReadyAt = -1L;
    private long fluffRegrowAt;
    private int eggsLaid;
    @Nullable private net.minecraft.world.phys.Vec3 lastFluffLanding;
    @Nullable private Double calmRadiusOverride;

    /** Ticks until the pods are full again. */
    private int podRegrowLeft;
    /** Game time of the next pod drop; negative until scheduled. */
    private long podDropReadyAt = -1L;

    /** Engagement clock for the fuse gate. */
    private int engagedTicks;
    private int disengagedTicks;
    private boolean struckSinceEngage;
    private boolean fuseForced;

    /** Client-side eased pod fill, current and previous tick. */
    private float podsShown = 1.0F;
    private float podsShownO = 1.0F;

    /** The skeleton's anchoring. */
    private int anchorLeft;
    private long anchorReadyAt;
    @Nullable private Double anchorMinRangeOverride;
    /** Bolts fired since spawn. @see G1SporeBolt */
    private int boltsShot;
    @Nullable private G1SporeBolt lastBolt;

    /** The spider's wall climb, with a short grace after losing contact. */
    private boolean climbing;
    private int climbGrace;
    /** @see G1PerchGoal */
    private boolean perched;
    /** Ticks of fall damage immunity. */
    private int noFallTicks;
    private G1PerchGoal perchGoal;
    /** A spot the next perch takes first. */
    @Nullable private G1PerchGoal.Spot forcedPerch;
    /** @see G1RootsilkBolt */
    private int rootsilkShots;
    @Nullable private G1RootsilkBolt lastRootsilk;

    /** Ticks the enderman has held its soil block. */
    private int carriedTicks;
    /** Game time of the next soil-picking try; negative until scheduled. */
    private long soilTryAt = -1L;
    private int soilPlanted;
    @Nullable private BlockPos lastPlanted;
    private long teleportReadyAt;
    /** After taking damage, a teleport may fire until this game time. */
    private long teleportTriggerUntil = -1L;
    /** After a gaze teleport, gazes are ignored until the enderman loses its target for a while. */
    private boolean gazeUsed;
    private int noTargetTicks;

    @Nullable private Double farRangeOverride;
    /** Teleport range override {min, max}; null reads the design data. */
    @Nullable private double[] teleportRangeOverride;
    private int teleports;
    @Nullable private net.minecraft.world.phys.Vec3 lastTeleportFrom;
    private long rootSkillNotBefore;
    /** The grabbed victim and the damage it dealt since the grab. */
    @Nullable private LivingEntity grabVictim;
    private float grabDamage;
    private int grabsCarried;
    private int slams;
    private int lastSlamSpikes;
    private int lastSlamHits;

    /** The variant's techniques, in registration order. */
    private List<G1TechniqueGoal> techniques;

    static final double LUNGE_STEP_MAX = 0.6;
    /** The lunge never steps over a drop deeper than this. */
    static final int LUNGE_DROP_MAX = 2;
    private static final int LUNGE_SUBSTEPS = 4;
    /** Distance covered by the current strike's lunge. */
    private double lungeMoved;
    /** Target velocity after the last strike push. */
    @Nullable private net.minecraft.world.phys.Vec3 lastStrikePush;
    private int strikeHits;

    static final double STRIKE_BASE_AFTER = 0.2;
    static final double STRIKE_HOP = 0.4;
    static final double SHIELD_PUSH_SMALL = 0.25;
    /** Target velocity after the last shield push. @see onStrikeBlocked */
    @Nullable private net.minecraft.world.phys.Vec3 lastShieldPush;

    /** Client-side clock for the evolve animation. */
    private int evolveClientTicks;

    /** Entity event that keeps the body facing the head during the gift. @see G1SporeGiftGoal */
    private static final byte EVENT_FACE_YAW = 90;
    static final int FACE_YAW_TICKS = 14;
    private int faceYawTicks;

    public DevelopedParasitized(EntityType<? extends DevelopedParasitized> type, Level level) {
        super(type, level);
    }

    /**
     * This looks up the variant from the entity type on first use and caches it. The lazy lookup
     * matters because goal registration runs inside the superclass constructor, before this
     * class's field initializers. At that point the field is still null, and a field initializer
     * would also overwrite anything set there.
     */
    public G1Developed dev() {
        if (dev == null) dev = G1Developed.of(m_6095_());
        return dev;
    }

    /**
     * Health, attack and speed come from the variant entry. The fourth attribute is 35.0 for every
     * variant.
     */
    public static AttributeSupplier.Builder attributes(G1Developed g1) {
        AttributeSupplier.Builder builder = Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, g1.health)
                .m_22268_(Attributes.f_22281_, g1.attack)
                .m_22268_(Attributes.f_22279_, g1.speed)
                .m_22268_(Attributes.f_22277_, 35.0);
        // Only the baby zombie gets a step height attribute. Every other variant keeps the
        // inherited default. The 1.5 is passed through stepHeightBase before it is stored.
        if (g1 == G1Developed.BABY_ZOMBIE) {
            builder.m_22268_(PortAttributes.STEP_HEIGHT.get(),
                    com.veltera.overgrownvegetation.port.entity.PortAttributes.stepHeightBase(
                            BABY_STEP_HEIGHT));
        }
        return builder;
    }

    @Override
    public G1Species species() {
        return dev().base();
    }

    @Override
    public boolean attacks() {
        return true;
    }

    @Override
    public double walkRef() {
        return dev().walkRef;
    }

    /**
     * This runs from the superclass constructor, so any field this class initializes inline is not
     * yet set here. perchGoal works only because it has no initializer, so the value assigned here
     * survives.
     */
    @Override
    protected void m_8099_() {
        super.m_8099_();
        // The cases are not fallthrough; each variant registers only its own goals on top of those
        // from super. A variant without a case gets no techniques here.
        switch (dev()) {
            case ZOMBIE -> {
                // In the goal selector, a lower number is a higher priority. Door bashing at 1
                // outranks goals registered at 3 or 4.
                f_21345_.m_25352_(1, new G1DoorBashGoal(this));
                addTechnique(new G1VineLashGoal(this));
            }
            // The puff is the baby's only technique. It runs once puffTrigger has been raised by
            // taking damage.
            case BABY_ZOMBIE -> addTechnique(new G1SporePuffGoal(this));
            case VILLAGER -> {
                // The mist is a technique, while sleep and gift are plain goals. Only the mist
                // takes part in the technique gap.
                addTechnique(new G1SporeMistGoal(this));
                f_21345_.m_25352_(1, new G1SleepGoal(this));
                f_21345_.m_25352_(3, new G1SporeGiftGoal(this));
            }
            case PIG -> {
                addTechnique(new G1TossGoal(this));
                addTechnique(new G1ThroatPuffGoal(this));
                f_21345_.m_25352_(4, new G1CarryGoal(this));
            }
            case COW -> addTechnique(new G1MilkSprayGoal(this));
            case SHEEP -> {
                addTechnique(new G1FluffLooseGoal(this));
                addTechnique(new G1GrazeGoal(this));
            }
            case CHICKEN -> {
                addTechnique(new G1SpewGoal(this));
                addTechnique(new G1LayEggGoal(this));
            }
            case CREEPER -> {
                addTechnique(new G1FuseBurstGoal(this));
                addTechnique(new G1DropPodGoal(this));
            }
            case SKELETON -> {
                addTechnique(new G1RootAnchorGoal(this));
                // The bow shot goal is built through a holder, not a constructor. It is still
                // registered after the anchor, so it comes second in the technique order.
                addTechnique(new G1BowShotGoalHolder().create(this));
            }
            case SPIDER -> {
                // perchGoal is set only for the spider and stays null for every other variant. Any
                // use of it must check the variant first.
                perchGoal = new G1PerchGoal(this);
                f_21345_.m_25352_(1, perchGoal);
                addTechnique(new G1LeapGoal(this));
                addTechnique(new G1SpitGoal(this));
            }
            case ENDERMAN -> {
                // There are two teleport goals, added first and last. Since techniques keep
                // registration order, the one built with true comes ahead of the root slam and
                // grab, and the one built with false comes after them.
                addTechnique(new G1TeleportGoal(this, true));
                addTechnique(new G1RootSlamGoal(this));
                addTechnique(new G1GrabGoal(this));
                addTechnique(new G1TeleportGoal(this, false));
            }
        }
    }

    // =========================================================================
    // Techniques
    // =========================================================================

    /** Ticks the evolve-in action lasts after the evolve. */
    static final int EVOLVE_TICKS = 40;

    /**
     * Techniques share goal priority 2 (below door bashing and the plain goals at 1) and are kept
     * in registration order.
     */
    void addTechnique(G1TechniqueGoal goal) {
        if (techniques == null) techniques = new ArrayList<>();
        techniques.add(goal);
        f_21345_.m_25352_(2, goal);
    }

    /** The shared gap between two techniques has passed. */
    public boolean techniqueReady() {
        return m_9236_().m_46467_() >= techniqueReadyAt;
    }

    /** Starts the shared technique gap, TECHNIQUE_GAP_MIN to TECHNIQUE_GAP_MAX ticks. */
    public void markTechniqueUsed() {
        techniqueReadyAt = m_9236_().m_46467_() + TECHNIQUE_GAP_MIN
                + m_217043_().m_188503_(TECHNIQUE_GAP_MAX - TECHNIQUE_GAP_MIN + 1);
    }

    /** Debug: every technique, the gap and the mob's own skill clocks are ready at once. */
    public void forceSkillsReady() {
        techniqueReadyAt = 0L;
        if (techniques != null) techniques.forEach(G1TechniqueGoal::resetCooldown);
        callReadyAt = 0L;
        giftReadyAt = 0L;
        fluffRegrowAt = 0L;
        anchorReadyAt = 0L;
        teleportReadyAt = 0L;
        rootSkillNotBefore = 0L;
        if (layReadyAt >= 0L) layReadyAt = 0L;
        if (podDropReadyAt >= 0L) podDropReadyAt = 0L;
        fuseForced = true;
    }

    /** The action shown at rest: the latch move while latched, the anchored pose while rooted. */
    public int restingAction() {
        if (latch != null) return latchMove.id();
        if (anchored()) return G1Move.ANCHORED_IDLE.id();
        return 0;
    }

    /** Shows a one-shot move for the given ticks, then returns to the resting action. */
    public void holdAction(G1Move move, int ticks) {
        holdMove = move;
        holdLeft = ticks;
        setAction(move.id());
    }

    public boolean isEvolving() {
        return evolveLeft > 0;
    }

    /** Plays the evolve-in action of a freshly grown mob; no technique starts meanwhile. */
    public void startEvolveIn() {
        evolveLeft = EVOLVE_TICKS;
        m_21573_().m_26573_();
        setAction(ACTION_EVOLVE);
    }

    /** Client ticks since the evolve-in began; large when this mob never evolved in. */
    public float evolveClientTicks(float partialTick) {
        if (evolveClientTicks == 0 && action() != ACTION_EVOLVE) return Float.MAX_VALUE;
        return evolveClientTicks + partialTick;
    }

    public int hurtCount() {
        return hurtCount;
    }

    /**
     * Calm: no target and no prey within the radius (the override radius when one is set).
     */
    public boolean calm(double radius) {
        double r = calmRadiusOverride != null ? calmRadiusOverride : radius;
        LivingEntity target = m_5448_();
        if (target != null && target.m_6084_()) return false;
        return !G1SleepGoal.preyNear(this, r);
    }

    /** Day by the world's clock unless the day override is set. */
    public boolean isDayFor() {
        return dayOverride != null ? dayOverride : m_9236_().m_46461_();
    }

    /** Zombie call: allies within CALL_RANGE take the target; a spore cloud marks the call. */
    public void callAllies(LivingEntity target) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        callReadyAt = level.m_46467_() + CALL_COOLDOWN;
        for (AbstractParasitizedMonster ally : level.m_45976_(AbstractParasitizedMonster.class,
                m_20191_().m_82400_(CALL_RANGE))) {
            if (ally == this || !ally.m_6084_() || ally.m_20270_(this) > CALL_RANGE) continue;
            if (ally.attacks() && ally.m_6779_(target)) ally.m_6710_(target);
        }
        G1SporeCloud.spawn(level, m_20182_(), CALL_CLOUD_RADIUS, CALL_CLOUD_TICKS,
                CALL_DOSE_PER_SECOND, 0, 0, false, this);
    }

    // =========================================================================
    // Villager: mist, gift; baby: puff
    // =========================================================================

    public boolean takeMistTrigger() {
        boolean raised = mistTrigger;
        mistTrigger = false;
        return raised;
    }

    public boolean takePuffTrigger() {
        boolean raised = puffTrigger;
        puffTrigger = false;
        return raised;
    }

    public long giftReadyAt() {
        return giftReadyAt;
    }

    public void setGiftReadyAt(long gameTime) {
        giftReadyAt = gameTime;
    }

    /** Keeps the body facing the head while the gift plays, on both sides. */
    public void playGift() {
        faceYawTicks = FACE_YAW_TICKS;
        m_9236_().m_7605_(this, EVENT_FACE_YAW);
    }

    @Override
    public void m_7822_(byte event) {
        if (event == EVENT_FACE_YAW) faceYawTicks = FACE_YAW_TICKS;
        else super.m_7822_(event);
    }

    // =========================================================================
    // Skeleton: anchoring, bolts
    // =========================================================================

    public boolean anchored() {
        return this.f_19804_.m_135370_(ANCHORED);
    }

    public boolean anchorReady() {
        return m_9236_().m_46467_() >= anchorReadyAt;
    }

    public double anchorMinRange() {
        return anchorMinRangeOverride != null ? anchorMinRangeOverride : G1RootAnchorGoal.MIN_RANGE;
    }

    /** Roots in place for the given ticks; the next anchor waits the anchor's cooldown after it. */
    public void startAnchor(int ticks) {
        anchorLeft = ticks;
        anchorReadyAt = m_9236_().m_46467_() + ticks + G1RootAnchorGoal.COOLDOWN;
        this.f_19804_.m_135381_(ANCHORED, true);
        m_21573_().m_26573_();
        AttributeInstance knockback = m_21051_(Attributes.f_22278_);
        if (knockback != null && !knockback.hasModifier(ANCHOR_KNOCKBACK_ID)) {
            knockback.m_22118_(new AttributeModifier(ANCHOR_KNOCKBACK_ID, 1.0,
                    AttributeModifier.Operation.ADDITION));
        }
        setAction(G1Move.ANCHORED_IDLE.id());
    }

    private void endAnchor() {
        anchorLeft = 0;
        this.f_19804_.m_135381_(ANCHORED, false);
        AttributeInstance knockback = m_21051_(Attributes.f_22278_);
        if (knockback != null) knockback.removeModifier(ANCHOR_KNOCKBACK_ID);
        if (action() == G1Move.ANCHORED_IDLE.id()) setAction(restingAction());
    }

    public void countBoltShot(G1SporeBolt bolt) {
        boltsShot++;
        lastBolt = bolt;
    }

    // =========================================================================
    // Sheep: fluff
    // =========================================================================

    public int fluff() {
        return this.f_19804_.m_135370_(FLUFF);
    }

    public void setFluff(int stages) {
        this.f_19804_.m_135381_(FLUFF, Mth.m_14045_(stages, 0, FLUFF_MAX));
    }

    public boolean fluffRegrowReady() {
        return m_9236_().m_46467_() >= fluffRegrowAt;
    }

    /** The next fluff stage may regrow FLUFF_REGROW_TICKS from now. */
    public void delayFluffRegrow() {
        fluffRegrowAt = m_9236_().m_46467_() + FLUFF_REGROW_TICKS;
    }

    public void setLastFluffLanding(@Nullable net.minecraft.world.phys.Vec3 landing) {
        lastFluffLanding = landing;
    }

    // =========================================================================
    // Creeper: pods and fuse
    // =========================================================================

    public boolean podsFull() {
        return this.f_19804_.m_135370_(PODS) >= 100;
    }

    /** The pods burst: empty, regrowing over POD_REGROW_TICKS; the fuse gate closes again. */
    public void burstPods() {
        this.f_19804_.m_135381_(PODS, 0);
        podRegrowLeft = POD_REGROW_TICKS;
        engagedTicks = 0;
        struckSinceEngage = false;
        fuseForced = false;
    }

    /** Engaged long enough with a strike landed (or forced by debug). */
    public boolean fuseUnlocked() {
        return fuseForced || (engagedTicks >= FUSE_UNLOCK_ENGAGED && struckSinceEngage);
    }

    public long podDropReadyAt() {
        return podDropReadyAt;
    }

    public void setPodDropReadyAt(long gameTime) {
        podDropReadyAt = gameTime;
    }

    /** Client-side eased pod fill, 0 (hidden) to 1 (full). */
    public float podsShown(float partialTick) {
        return Mth.m_14179_(partialTick, podsShownO, podsShown);
    }

    @Override
    public void onStrikeHit(LivingEntity target) {
        super.onStrikeHit(target);
        struckSinceEngage = true;
    }

    // =========================================================================
    // Chicken: eggs
    // =========================================================================

    public long layReadyAt() {
        return layReadyAt;
    }

    public void setLayReadyAt(long gameTime) {
        layReadyAt = gameTime;
    }

    /** The next egg comes INTERVAL_MIN to INTERVAL_MAX ticks from now. */
    public void scheduleNextLay() {
        layReadyAt = m_9236_().m_46467_() + G1LayEggGoal.INTERVAL_MIN
                + m_217043_().m_188503_(G1LayEggGoal.INTERVAL_MAX - G1LayEggGoal.INTERVAL_MIN + 1);
    }

    public void countEggLaid() {
        eggsLaid++;
    }

    // =========================================================================
    // Zombie, baby, pig: latch, tether, toss
    // =========================================================================

    @Nullable
    public G1Latch latch() {
        return latch;
    }

    @Nullable
    public G1Tether tether() {
        return tether;
    }

    public void startTether(G1Tether tether) {
        this.tether = tether;
    }

    /** The entity this mob was thrown at; a landing within reach latches onto it. */
    public void setTossedAt(@Nullable LivingEntity target) {
        tossedAt = target;
        tossedTicks = 0;
    }

    // =========================================================================
    // Spider: perch, spit
    // =========================================================================

    public void setPerched(boolean perched) {
        this.perched = perched;
    }

    @Nullable
    public G1PerchGoal.Spot takeForcedPerch() {
        G1PerchGoal.Spot spot = forcedPerch;
        forcedPerch = null;
        return spot;
    }

    /** No fall damage for at least the given ticks. */
    public void noFallDamageFor(int ticks) {
        noFallTicks = Math.max(noFallTicks, ticks);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        if (noFallTicks > 0) return false;
        return super.m_142535_(distance, multiplier, source);
    }

    public void countRootsilkShot(G1RootsilkBolt bolt) {
        rootsilkShots++;
        lastRootsilk = bolt;
    }

    // =========================================================================
    // Enderman: soil, teleport, gaze, root skills
    // =========================================================================

    @Nullable
    public BlockState carried() {
        return this.f_19804_.m_135370_(CARRIED).orElse(null);
    }

    public int carriedTicks() {
        return carriedTicks;
    }

    /** Puts the next plant off by the given ticks. */
    public void delayPlant(int ticks) {
        carriedTicks = Math.min(carriedTicks, G1TeleportGoal.CARRY_BEFORE_PLANT - ticks);
    }

    /** Sets the carried soil block into the ground under the feet. */
    public void plantSoil() {
        BlockState soil = carried();
        if (soil == null || !(m_9236_() instanceof ServerLevel level)) return;
        BlockPos below = m_20183_().m_7495_();
        BlockState ground = level.m_8055_(below);
        if (ground.m_60795_() || ground.m_60734_() == soil.m_60734_()) {
            delayPlant(G1TeleportGoal.CARRY_BEFORE_PLANT);
            return;
        }
        level.m_46597_(below, soil);
        this.f_19804_.m_135381_(CARRIED, Optional.empty());
        carriedTicks = 0;
        soilPlanted++;
        lastPlanted = below;
        soilTryAt = level.m_46467_() + SOIL_INTERVAL_MIN
                + m_217043_().m_188503_(SOIL_INTERVAL_MAX - SOIL_INTERVAL_MIN + 1);
    }

    public boolean teleportReady() {
        return m_9236_().m_46467_() >= teleportReadyAt;
    }

    public void markTeleportUsed(int ticks) {
        teleportReadyAt = m_9236_().m_46467_() + ticks;
    }

    public double teleportMin() {
        return teleportRangeOverride != null ? teleportRangeOverride[0]
                : com.veltera.overgrownvegetation.entity.g1.skill.G1Blink.MIN;
    }

    public double teleportMax() {
        return teleportRangeOverride != null ? teleportRangeOverride[1]
                : com.veltera.overgrownvegetation.entity.g1.skill.G1Blink.MAX;
    }

    public double farRange() {
        return farRangeOverride != null ? farRangeOverride : G1TeleportGoal.FAR_RANGE;
    }

    /** Whether a hit within HURT_TELEPORT_WINDOW still calls for a teleport. */
    public boolean peekTeleportTrigger() {
        return teleportTriggerUntil >= 0L && m_9236_().m_46467_() <= teleportTriggerUntil;
    }

    public boolean takeTeleportTrigger() {
        boolean raised = peekTeleportTrigger();
        teleportTriggerUntil = -1L;
        return raised;
    }

    /** The nearest player within GAZE_RANGE looking at this mob, unless a gaze was already used. */
    @Nullable
    public LivingEntity gazer() {
        if (gazeUsed) return null;
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : m_9236_().m_45976_(Player.class, m_20191_().m_82400_(GAZE_RANGE))) {
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) continue;
            double dist = p.m_20270_(this);
            if (dist > GAZE_RANGE || dist >= bestDist || !lookedAtBy(p)) continue;
            best = p;
            bestDist = dist;
        }
        return best;
    }

    private boolean lookedAtBy(Player p) {
        net.minecraft.world.phys.Vec3 look = p.m_20252_(1.0F).m_82541_();
        net.minecraft.world.phys.Vec3 toEyes = new net.minecraft.world.phys.Vec3(
                m_20185_() - p.m_20185_(), m_20188_() - p.m_20188_(), m_20189_() - p.m_20189_());
        double dist = toEyes.m_82553_();
        if (dist < 1.0E-4) return false;
        // The cone narrows with distance: about a body's width around the eyes.
        return look.m_82526_(toEyes.m_82490_(1.0 / dist)) > 1.0 - 0.025 / dist && p.m_142582_(this);
    }

    /** Takes the gazer; further gazes are ignored until the target has been gone a while. */
    @Nullable
    public LivingEntity takeGazer() {
        LivingEntity gazer = gazer();
        if (gazer != null) gazeUsed = true;
        return gazer;
    }

    public float grabDamage() {
        return grabDamage;
    }

    /** Starts a new damage tally for the grabbed victim (null: nothing held). */
    public void resetGrabDamage(@Nullable LivingEntity victim) {
        grabVictim = victim;
        grabDamage = 0.0F;
    }

    public boolean rootSkillReady() {
        return m_9236_().m_46467_() >= rootSkillNotBefore;
    }

    public void lockRootSkills(int ticks) {
        rootSkillNotBefore = Math.max(rootSkillNotBefore, m_9236_().m_46467_() + ticks);
    }

    public void countGrabCarried(LivingEntity victim) {
        grabsCarried++;
    }

    public void countSlam(int spikes, int hits) {
        slams++;
        lastSlamSpikes = spikes;
        lastSlamHits = hits;
    }

    public void countTeleport(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        teleports++;
        lastTeleportFrom = from;
    }

    // =========================================================================
    // Ticking, damage, data
    // =========================================================================

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CARRIED, Optional.empty());
        this.f_19804_.m_135372_(PODS, 100);
        this.f_19804_.m_135372_(ANCHORED, false);
        this.f_19804_.m_135372_(FLUFF, FLUFF_MAX);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (faceYawTicks > 0) {
            faceYawTicks--;
            m_5618_(f_20885_);
        }
        if (m_9236_().m_5776_()) {
            if (action() == ACTION_EVOLVE || evolveClientTicks > 0) evolveClientTicks++;
            podsShownO = podsShown;
            podsShown += (this.f_19804_.m_135370_(PODS) / 100.0F - podsShown) * 0.2F;
            return;
        }
        long now = m_9236_().m_46467_();
        if (evolveLeft > 0) {
            m_21573_().m_26573_();
            if (--evolveLeft == 0 && action() == ACTION_EVOLVE) setAction(restingAction());
        }
        if (holdLeft > 0 && --holdLeft == 0) {
            if (holdMove != null && action() == holdMove.id()) setAction(restingAction());
            holdMove = null;
        }
        if (noFallTicks > 0) noFallTicks--;
        if (tossedAt != null && ++tossedTicks > 100) tossedAt = null;
        if (latch != null && !latch.tick()) {
            latch = null;
            if (action() == latchMove.id()) setAction(restingAction());
        }
        if (tether != null && !tether.tick()) tether = null;
        if (anchorLeft > 0) {
            m_21573_().m_26573_();
            LivingEntity target = m_5448_();
            if (target != null && action() == G1Move.ANCHORED_IDLE.id()) {
                float yaw = (float) (Mth.m_14136_(target.m_20189_() - m_20189_(),
                        target.m_20185_() - m_20185_()) * Mth.RAD_TO_DEG) - 90.0F;
                m_146922_(Mth.m_14148_(m_146908_(), yaw, ANCHORED_IDLE_TURN));
                m_5618_(m_146908_());
            }
            if (--anchorLeft == 0) endAnchor();
        }
        if (carried() != null) carriedTicks++;
        // Gazes count again once the target has been gone for GAZE_RESET_TICKS.
        if (m_5448_() == null) {
            if (++noTargetTicks >= GAZE_RESET_TICKS) gazeUsed = false;
        } else {
            noTargetTicks = 0;
        }
        switch (dev()) {
            case CREEPER -> {
                if (podRegrowLeft > 0) {
                    podRegrowLeft--;
                    this.f_19804_.m_135381_(PODS, 100 - podRegrowLeft * 100 / POD_REGROW_TICKS);
                }
                if (podDropReadyAt < 0L) {
                    podDropReadyAt = now + G1DropPodGoal.FIRST_MIN
                            + m_217043_().m_188503_(G1DropPodGoal.FIRST_MAX - G1DropPodGoal.FIRST_MIN + 1);
                }
                LivingEntity target = m_5448_();
                if (target != null && target.m_6084_() && m_20270_(target) <= ENGAGE_RANGE) {
                    engagedTicks++;
                    disengagedTicks = 0;
                } else if (++disengagedTicks >= DISENGAGE_TICKS) {
                    engagedTicks = 0;
                    struckSinceEngage = false;
                }
            }
            case CHICKEN -> {
                if (layReadyAt < 0L) scheduleNextLay();
            }
            default -> { }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        if (!hit || m_9236_().m_5776_()) return hit;
        hurtCount++;
        Entity attacker = source.m_7639_();
        if (grabVictim != null && attacker == grabVictim) grabDamage += amount;
        if (attacker instanceof LivingEntity living) {
            if (latch != null) latch.onHolderHurtBy(living);
            if (tether != null) tether.onHolderHurtBy(living);
        }
        switch (dev()) {
            case BABY_ZOMBIE -> puffTrigger = true;
            case VILLAGER -> {
                if (!mistByHealthUsed && m_21223_() <= m_21233_() * 0.5F) {
                    mistByHealthUsed = true;
                    mistTrigger = true;
                }
            }
            case ENDERMAN -> teleportTriggerUntil = m_9236_().m_46467_() + HURT_TELEPORT_WINDOW;
            default -> { }
        }
        return hit;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Fluff", fluff());
        tag.m_128405_("PodRegrow", podRegrowLeft);
        tag.m_128356_("LayAt", layReadyAt);
        tag.m_128356_("PodDropAt", podDropReadyAt);
        tag.m_128405_("HurtCount", hurtCount);
        tag.m_128379_("MistUsed", mistByHealthUsed);
        BlockState soil = carried();
        if (soil != null) tag.m_128365_("Carried", NbtUtils.m_129202_(soil));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Fluff")) setFluff(tag.m_128451_("Fluff"));
        podRegrowLeft = Math.max(0, Math.min(POD_REGROW_TICKS, tag.m_128451_("PodRegrow")));
        this.f_19804_.m_135381_(PODS, 100 - podRegrowLeft * 100 / POD_REGROW_TICKS);
        if (tag.m_128441_("LayAt")) layReadyAt = tag.m_128454_("LayAt");
        if (tag.m_128441_("PodDropAt")) podDropReadyAt = tag.m_128454_("PodDropAt");
        hurtCount = tag.m_128451_("HurtCount");
        mistByHealthUsed = tag.m_128471_("MistUsed");
        if (tag.m_128441_("Carried")) {
            this.f_19804_.m_135381_(CARRIED, Optional.of(NbtUtils.m_247651_(
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_("Carried"))));
        }
    }
}
