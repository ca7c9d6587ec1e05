/*
 * Forms the common base for parasitized monsters: a subclass supplies a G1Species, whose attacks()
 * flag decides whether the strike and targeting goals are registered and whose walkRef scales the
 * walk clip. Three synced integers (RISING, ACTION, OMEN) carry the rise countdown, the strike
 * phase and the omen timer to clients, where registerControllers reads them every frame to pick
 * death, rise, combat, riding, walk or idle animation in that order of priority. On the server
 * each tick advances the lazily created fate record, the march tracker and the stun countdown.
 * Saving and loading carry the rise countdown, fate and march, and the empty strike hooks are left
 * for subclasses to override.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.corpse.RisingMob;
import com.veltera.overgrownvegetation.corpse.RisingSupport;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.director.G1HoldOffGoal;
import com.veltera.overgrownvegetation.director.G1March;
import com.veltera.overgrownvegetation.director.G1MarchGoal;
import com.veltera.overgrownvegetation.director.G1ScoutGoal;
import com.veltera.overgrownvegetation.entity.g1.G1HurtByTargetGoal;
import com.veltera.overgrownvegetation.entity.g1.G1NightWanderGoal;
import com.veltera.overgrownvegetation.entity.g1.G1StrikeGoal;
import com.veltera.overgrownvegetation.entity.g1.G1TargetGoal;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.voice.G1Voice;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared base for the parasitized monsters.
 *
 * Owns: GeckoLib rig binding, the RISING lifecycle, the synced action and omen
 * state, and the base {@link G1Species G1 combat} hooks. Each subclass supplies
 * its species and overrides the hooks where it behaves differently.
 */
public abstract class AbstractParasitizedMonster extends Monster
        implements ParasitizedMob, GeoEntity, RisingMob {

    // -- Geo animation names --
    protected static final RawAnimation IDLE_ANIM    = RawAnimation.begin().thenLoop("idle");
    protected static final RawAnimation WALK_ANIM    = RawAnimation.begin().thenLoop("walk");
    /**
     * Wind-up and strike hold their last frame, so the pose stays until ACTION changes; recover
     * plays once and stops.
     */
    protected static final RawAnimation WINDUP_ANIM  = RawAnimation.begin().thenPlayAndHold("attack_windup");
    protected static final RawAnimation STRIKE_ANIM  = RawAnimation.begin().thenPlayAndHold("attack");
    protected static final RawAnimation RECOVER_ANIM = RawAnimation.begin().thenPlay("attack_recover");

    // -- Action state (synced for animation) --
    public static final int ACTION_NONE = 0;
    /**
     * Values of the synced ACTION entry; the base actionAnimation maps 1 to 3 to clips and returns
     * null for ACTION_NONE.
     */
    public static final int ACTION_WINDUP = 1;
    public static final int ACTION_STRIKE = 2;
    public static final int ACTION_RECOVER = 3;

    /**
     * Remaining rise ticks; isRising is true while it is above zero, and RisingSupport.tick
     * receives this accessor every tick on both sides.
     */
    private static final EntityDataAccessor<Integer> RISING =
            SynchedEntityData.m_135353_(AbstractParasitizedMonster.class, EntityDataSerializers.f_135028_);
    /**
     * Current strike phase, one of the ACTION_ constants, written by setAction and read on the
     * client to choose the combat clip.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.m_135353_(AbstractParasitizedMonster.class, EntityDataSerializers.f_135028_);

    /**
     * Created with the entity and handed back by getAnimatableInstanceCache for GeckoLib to keep
     * per-instance animation state.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** G1: countdown during which this mob cannot act (struck out). */
    private int stunTicks;

    protected AbstractParasitizedMonster(EntityType<? extends AbstractParasitizedMonster> type,
                                         Level level) {
        super(type, level);
    }

    public abstract G1Species species();

    // =========================================================================
    // G1 — species traits
    // =========================================================================

    public boolean attacks() { return species().attacks(); }

    /**
     * Reference walk speed that MobAnimation.walkSpeedFor uses to scale the walk clip's playback
     * speed.
     */
    public double walkRef() { return species().walkRef(); }

    /** G1: stunned or riding — not free to act. */
    public boolean busy() { return stunTicks > 0 || m_20159_(); }

    /** G1: stun for at least `ticks`, stopping any navigation. */
    public void stun(int ticks) {
        // Math.max means a shorter stun never cuts a longer one short: with 30 ticks left,
        // stun(10) keeps 30 while stun(50) raises it to 50.
        stunTicks = Math.max(stunTicks, ticks);
        // Navigation is stopped once here and again on every server tick in m_8119_ while the
        // countdown is above zero.
        m_21573_().m_26573_();
    }

    /** G1: is this mob currently unable to act? */
    public boolean isStunned() { return stunTicks > 0; }

    // =========================================================================
    // Strike function
    // =========================================================================

    public void onStrikeHit(LivingEntity target) {}

    /**
     * Empty like onStrikeHit; a subclass overrides only the strike outcomes it reacts to.
     */
    public void onStrikeBlocked(LivingEntity target) {}

    /**
     * Receives a cooldown value when a strike finishes; the base ignores it.
     */
    public void onStrikeEnd(int cooldown) {}

    /** G1 ({@link G1StrikeGoal}): is `target` within the strike's reach? */
    public boolean strikeInRange(LivingEntity target) { return m_217066_(target); }

    /** G1: per tick while striking. */
    public void onStrikeTick(int windup, float followYaw, @Nullable LivingEntity target) {}

    /** G1: while striking, keep distance from the target? */
    public boolean strikeHoldsDistance() { return false; }

    /** G1: may a strike begin? */
    public boolean strikeReady() { return true; }

    /** Animation transition length for entering an action state. */
    protected int actionTransition(int action) {
        // Wind-up and strike blend in over 2 ticks, any action above ACTION_RECOVER (which a
        // subclass may define) over 4, while NONE and RECOVER switch instantly with 0.
        if (action == ACTION_WINDUP || action == ACTION_STRIKE) return 2;
        return action > ACTION_RECOVER ? 4 : 0;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win in the goal selector: floating first, then scouting and holding off
        // (1), striking (2), marching (3), night wandering (5), strolling (7) and looking around
        // (8).
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new G1ScoutGoal(this));
        this.f_21345_.m_25352_(1, new G1HoldOffGoal(this));
        this.f_21345_.m_25352_(3, new G1MarchGoal(this));
        // Added only for species that attack, so a non-attacking species never enters the action
        // states through this goal.
        if (attacks()) this.f_21345_.m_25352_(2, new G1StrikeGoal(this));
        this.f_21345_.m_25352_(5, new G1NightWanderGoal(this));
        // The anonymous stroll goal at speed 0.8 replaces its position picker with LandRandomPos
        // using ranges 10 and 7.
        this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.8, 120, false) {
            @Override
            @Nullable
            protected Vec3 m_7037_() {
                return LandRandomPos.m_148488_(f_25725_, 10, 7);
            }
        });
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Targeting is gated by attacks() as well, so a non-attacking species never acquires a
        // target; retaliation (1) ranks above general targeting (2).
        if (attacks()) {
            this.f_21346_.m_25352_(1, new G1HurtByTargetGoal(this));
            this.f_21346_.m_25352_(2, new G1TargetGoal(this));
        }
    }

    // =========================================================================
    // Data
    // =========================================================================

    @Override
    protected void m_8097_() {
        // super runs first so the inherited synced entries exist before these three are added.
        super.m_8097_();
        // All three start at zero: not rising, ACTION_NONE and no omen.
        this.f_19804_.m_135372_(RISING, 0);
        this.f_19804_.m_135372_(ACTION, ACTION_NONE);
        // OMEN is declared further down, but as a static field it is created when the class loads,
        // before any instance defines its data here.
        this.f_19804_.m_135372_(OMEN, 0);
    }

    protected boolean directorVisits() {
        // A mob counts as Director-visited when G1Fate.developedOf returns non-null; fate() asks
        // this once and caches the outcome.
        return G1Fate.developedOf(this) != null;
    }

    /**
     * Drop every picked-up item (drop chance above 1) that doesn't carry a curse
     * of binding, clearing its slot.
     */
    public void dropPickedUpForSwap() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = this.m_6844_(slot);
            if (worn.m_41619_()) continue;
            // A drop chance of exactly 1.0 is kept, so only values strictly above it count as
            // picked up; empty slots were skipped just before.
            if (m_21519_(slot) <= 1.0f || EnchantmentHelper.m_44924_(worn)) continue;
            // The stack is dropped into the world and then the slot is set to the empty stack, so
            // the item is not held and dropped at once.
            m_19983_(worn);
            m_8061_(slot, ItemStack.f_41583_);
        }
    }

    /**
     * Put this mob's body condition into `twin`: health fraction, active effects
     * and frozen ticks.
     */
    public void copyConditionTo(LivingEntity twin) {
        // Guards the division: a max health of 0 counts as full health, and the min caps the
        // fraction at 1.0. Example: 6 of 20 hp gives 0.3, so a twin with 40 max health gets 12 hp;
        // at 1 of 100 hp a twin with 20 max would get 0.2, raised to 1.0.
        float fraction = m_21233_() > 0.0f ? m_21223_() / m_21233_() : 1.0f;
        // Keep at least 1.0 hp on the twin.
        twin.m_21153_(Math.max(1.0f, twin.m_21233_() * Math.min(1.0f, fraction)));
        for (MobEffectInstance effect : m_21220_()) {
            // Each effect goes to the twin as a newly built instance made from this mob's effect,
            // not the same object.
            twin.m_7292_(new MobEffectInstance(effect));
        }
        // Frozen ticks are copied unchanged, not scaled like health.
        twin.m_7311_(m_20094_());
    }

    // =========================================================================
    // Director
    // =========================================================================

    /** The fate record, lazily developed on first read. */
    private @Nullable G1Fate fate;
    /**
     * Lets fate() remember that the check already ran even when its answer was null, which a null
     * test on fate alone could not.
     */
    private boolean fateChecked;

    /** The record — only a Director-visited mob has one. */
    @Nullable
    public G1Fate fate() {
        // The check runs only on the first call and is never reset, so whether this mob has a
        // record stays fixed for the entity's lifetime.
        if (!fateChecked) { fateChecked = true; fate = directorVisits() ? new G1Fate(this) : null; }
        return fate;
    }

    /**
     * Stepped with the mob's position on every server tick and written to and read from the tag
     * with the entity.
     */
    private final G1March march = new G1March();

    public G1March march() { return march; }

    // =========================================================================
    // Omen
    // =========================================================================

    private static final EntityDataAccessor<Integer> OMEN =
            SynchedEntityData.m_135353_(AbstractParasitizedMonster.class, EntityDataSerializers.f_135028_);
    /**
     * Client-only counter: incremented each client tick while OMEN is non-zero and reset to 0
     * otherwise; never synced or saved.
     */
    private int omenClientTicks;

    public int omen() { return this.f_19804_.m_135370_(OMEN); }

    /**
     * A non-zero omen also makes m_21525_ report true, so the mob's AI is held while the omen
     * shows.
     */
    public void setOmen(int ticks) { this.f_19804_.m_135381_(OMEN, ticks); }

    /** Client-side: ticks since the omen lit. */
    public float omenClientTicks(float partialTick) { return omenClientTicks + partialTick; }

    /**
     * Works out to about 1.428 - 0.6, roughly 0.83 blocks of widening on each horizontal side.
     */
    private static final double DEFAULT_ATTACK_REACH = Math.sqrt(2.04f) - 0.6f;

    /** Where swings land: our box, widened to the vehicle's box when riding. */
    protected AABB getAttackBoundingBox() {
        Entity mounted = m_20202_();
        AABB mine = m_20191_();
        // While riding, only X and Z take the outer extent of both boxes; the Y bounds stay this
        // mob's own.
        AABB box = mounted == null ? mine : new AABB(
                Math.min(mine.f_82288_, mounted.m_20191_().f_82288_), mine.f_82289_,
                Math.min(mine.f_82290_, mounted.m_20191_().f_82290_),
                Math.max(mine.f_82291_, mounted.m_20191_().f_82291_), mine.f_82292_,
                Math.max(mine.f_82293_, mounted.m_20191_().f_82293_));
        // Widened by the reach on X and Z only, never vertically.
        return box.m_82377_(DEFAULT_ATTACK_REACH, 0.0, DEFAULT_ATTACK_REACH);
    }

    @Override
    public boolean m_217066_(LivingEntity livingEntity) {
        var box = getAttackBoundingBox();
        // A target is in reach when its bounding box intersects the widened attack box;
        // strikeInRange delegates to this check.
        return box.m_82381_(livingEntity.m_20191_());
    }

    /**
     * Public wrapper so G1 code in other packages can read the protected attack box.
     */
    public AABB getAttackBoundingBoxForG1() { return getAttackBoundingBox(); }

    // =========================================================================
    // Action
    // =========================================================================

    public int action() { return this.f_19804_.m_135370_(ACTION); }

    /**
     * Writes the synced entry, so clients switch the combat clip on their next animation frame.
     */
    public void setAction(int action) { this.f_19804_.m_135381_(ACTION, action); }

    // =========================================================================
    // Inherited by a living mob
    // =========================================================================

    public void inheritCorpse(CorruptedCorpseBlockEntity corpse) {}

    /**
     * Sets the rise countdown; RisingSupport.tick advances it and saving writes what
     * RisingSupport.remaining reports.
     */
    @Override
    public void startRising(int ticks) { this.f_19804_.m_135381_(RISING, ticks); }

    @Override
    public boolean isRising() { return this.f_19804_.m_135370_(RISING) > 0; }

    /**
     * Rising or a non-zero omen makes this report true as well, holding the AI; saving writes only
     * the inherited flag, as noted there.
     */
    @Override
    public boolean m_21525_() { return super.m_21525_() || isRising() || omen() != 0; }

    // =========================================================================
    // Tick + rising lifecycle
    // =========================================================================

    @Override
    public void m_8119_() {
        // super runs before the rise countdown, which RisingSupport.tick handles on both client
        // and server.
        super.m_8119_();
        RisingSupport.tick(this, RISING);
        // The client only counts omen ticks; the server advances the fate record, calling fate()
        // first so the lazy check has run before the field is read.
        if (m_9236_().m_5776_()) omenClientTicks = omen() != 0 ? omenClientTicks + 1 : 0;
        else if (fate() != null) fate.tick();
        // The march tracker gets the current position on every server tick.
        if (!m_9236_().m_5776_()) march.step(m_20182_());
        // While stunned, the countdown drops by one per server tick and navigation is stopped
        // again each tick, so any path a goal starts is cancelled until it reaches zero.
        if (stunTicks > 0 && !m_9236_().m_5776_()) { stunTicks--; m_21573_().m_26573_(); }
    }

    @Nullable private LivingEntity combatBy;
    /**
     * Starts far below any tick count, so for a mob never hurt the gap to the current tick is at
     * least 100000.
     */
    private int combatByAt = -100_000;

    /** Who last hurt us, and when. */
    public @Nullable LivingEntity combatBy() { return combatBy; }
    public int combatByAt() { return combatByAt; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // Only a hit that landed, on the server, from a living source other than this mob updates
        // the record; other damage leaves the previous attacker and time in place.
        if (hit && !m_9236_().m_5776_() && source.m_7639_() instanceof LivingEntity e && e != this) {
            combatBy = e;
            combatByAt = f_19797_;
        }
        return hit;
    }

    @Override
    public boolean m_6785_(double distance) { return false; }

    // =========================================================================
    // Persistence
    // =========================================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stores the remaining rise ticks as reported by RisingSupport.remaining rather than the
        // synced value itself.
        tag.m_128405_("Rising", RisingSupport.remaining(this, RISING));
        // A fate is written only when this mob has one.
        if (fate() != null) fate.save(tag);
        march.save(tag);
        // m_21525_() also reads true while rising or showing an omen; only the
        // real NoAI flag is persisted.
        if (!super.m_21525_()) tag.m_128473_("NoAI");
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Writing the stored countdown back into the synced entry lets a mob saved mid-rise resume
        // rising after loading.
        this.f_19804_.m_135381_(RISING, tag.m_128451_("Rising"));
        // fate() decides again whether a record exists, so saved fate data is read only if
        // directorVisits is true at load time.
        if (fate() != null) fate.load(tag);
        march.load(tag);
    }

    // —— Geo ——

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The same controller instance persists between frames, so each branch sets its own
        // transition length before returning.
        controllers.add(new PhaseKeepingAnimationController<>(this, "move", 5, state -> {
            AnimationController<?> controller = state.getController();
            // Speed is reset to 1 every frame so walk scaling from an earlier frame does not carry
            // into other clips.
            controller.setAnimationSpeed(1);
            // Death is checked first and outranks everything, but only when a subclass supplies
            // deathAnimation.
            RawAnimation dying = m_21224_() ? deathAnimation() : null;
            if (dying != null) {
                controller.transitionLength(2);
                return state.setAndContinue(dying);
            }
            // Rising takes precedence over combat and riding poses.
            if (isRising()) {
                controller.transitionLength(0);
                return state.setAndContinue(RisingSupport.RISE_ANIM);
            }
            // ACTION_NONE maps to null here and falls through to riding, walk or idle.
            var combat = actionAnimation(action());
            if (combat != null) {
                controller.transitionLength(actionTransition(action()));
                return state.setAndContinue(combat);
            }
            // The riding pose applies only when the vehicle is another parasitized monster; riding
            // anything else shows walk or idle.
            var seat = m_20202_() instanceof AbstractParasitizedMonster ? ridingAnimation() : null;
            if (seat != null) {
                controller.transitionLength(4);
                return state.setAndContinue(seat);
            }
            controller.transitionLength(5);
            if (isWalkingNow()) {
                // Walk playback speed is scaled from walkRef; idle keeps the speed of 1 set above.
                controller.setAnimationSpeed(MobAnimation.walkSpeedFor(this, walkRef()));
                return state.setAndContinue(WALK_ANIM);
            }
            return state.setAndContinue(IDLE_ANIM);
        }));
    }

    /** The pose shown while riding another parasitized monster; null for none. */
    protected @Nullable RawAnimation ridingAnimation() { return null; }

    /** The pose shown while dying; null for none. */
    protected @Nullable RawAnimation deathAnimation() { return null; }

    /** The animation an action state shows; null for none. */
    protected @Nullable RawAnimation actionAnimation(int action) {
        return switch (action) {
            case ACTION_WINDUP  -> WINDUP_ANIM;
            case ACTION_STRIKE  -> STRIKE_ANIM;
            case ACTION_RECOVER -> RECOVER_ANIM;
            default -> null;
        };
    }

    /** Horizontal movement since last tick above a small threshold. */
    public boolean isWalkingNow() {
        double dx = m_20185_() - this.f_19854_;
        double dz = m_20189_() - this.f_19856_;
        // 0.000225 is 0.015 squared, so the mob must have moved more than 0.015 blocks
        // horizontally since the previous tick; comparing squares avoids a square root.
        return dx * dx + dz * dz > 0.000225;
    }

    /**
     * Routes the sound from m_7515_ through the species voice instead of the default playback.
     */
    @Override
    public void m_8032_() { makeSound(m_7515_()); }

    /** Set while the hurt sound plays, so it is routed through the voice. */
    private boolean voicing;

    @Override
    protected void m_6677_(DamageSource source) {
        voicing = true;
        // The flag is cleared in finally so an exception in super cannot leave later sounds stuck
        // on the voice path.
        try { super.m_6677_(source); } finally { voicing = false; }
    }

    @Override
    public void m_5496_(@Nullable SoundEvent sound, float volume, float pitch) {
        // Voiced while the hurt flag is set, or while dying if the sound is m_5592_; a null sound
        // and all other sounds use the default playback with the given volume and pitch.
        if (sound != null && (voicing || (m_21224_() && sound == m_5592_()))) {
            makeSound(sound);
            return;
        }
        super.m_5496_(sound, volume, pitch);
    }

    /** Play a sound through this species' voice. */
    public void makeSound(@Nullable SoundEvent key) {
        // Volume and pitch come from m_6121_ and m_6100_, not from the caller; species() is passed
        // so the voice matches this mob.
        if (key != null) G1Voice.play(this, species(), key, m_6121_(), m_6100_());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
