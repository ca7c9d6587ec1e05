package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The giant snail (registry id {@value #ID}): a slow crawler with a shell.
 *
 * <ul>
 *   <li><b>Retraction</b> — whenever a PLAYER (not creative/spectator) or a NON-PLANT living mob comes within
 *       {@value #RETRACT_NEAR} blocks, or it is hurt by an attacker, it pulls inside for {@value #RETRACT_TICKS}
 *       ticks and stops moving. While retracted it plays {@code retract} then {@code retract_hold}; going back
 *       out plays {@code retract_out}, during which it still stays put.</li>
 *   <li><b>Damage resistance</b> — all incoming damage is halved while retracted
 *       ({@link #m_6469_(DamageSource, float)}).</li>
 * </ul>
 */
public class GiantSnailEntity extends CrawlerCritter {

    public static final String ID = "giant_snail";

    public static final double WALK_REF = 0.011;
    static final float TURN_PER_TICK = 4;
    static final double STROLL_SPEED = 1.85;
    @Override public double rushSpeed() { return 1.85; }

    /** Ticks the shell stays in after an enemy closes in. */
    public static final int RETRACT_TICKS = 100;
    /** Damage multiplier while retracted. */
    public static final float RETRACT_DAMAGE = 0.5f;
    /** Range at which an enemy (player / non-plant mob) sends the snail into its shell. */
    public static final double RETRACT_NEAR = 3.0;
    /** Retract-check cadence (ticks), staggered by entity id. */
    static final int LOOK_EVERY = 10;

    private static final EntityDataAccessor<Boolean> DATA_RETRACTED =
            SynchedEntityData.m_135353_(GiantSnailEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation RETRACT =
            RawAnimation.begin().thenPlay("retract").thenLoop("retract_hold");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("retract_out");

    /** Set during the out-stroke after a retraction; synced for the animation. */
    private static final EntityDataAccessor<Boolean> DATA_EMERGING =
            SynchedEntityData.m_135353_(GiantSnailEntity.class, EntityDataSerializers.f_135035_);
    /** retract_out duration: movement stays locked until the out-stroke lands. */
    public static final int EMERGE_TICKS = 28;
    private int emergeLeft;

    private int retractLeft;

    public GiantSnailEntity(EntityType<? extends GiantSnailEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward(ID, 1);
    }

    @Override protected double walkRef() { return WALK_REF; }
    @Override protected double[] walkRange() { return new double[] {0.4, 2.5}; }
    @Override protected float turnPerTick() { return TURN_PER_TICK; }
    @Override protected int[] dashTicks() { return new int[] {80, 200}; }
    @Override protected int[] pauseTicks() { return new int[] {60, 200}; }
    @Override protected double strollSpeed() { return STROLL_SPEED; }
    @Override protected double bodyHalfLength() { return 0.6; }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_RETRACTED, false);
        this.f_19804_.m_135372_(DATA_EMERGING, false);
    }

    /** True for the short out-stroke after a retract: still stationary, plays {@code retract_out}. */
    public boolean emerging() {
        return f_19804_.m_135370_(DATA_EMERGING);
    }

    /** True while the shell is pulled in. */
    public boolean retracted() {
        return f_19804_.m_135370_(DATA_RETRACTED);
    }

    /** Pull into the shell for a fresh {@link #RETRACT_TICKS} and stop dead. */
    public void retract() {
        this.retractLeft = RETRACT_TICKS;
        // Retracting resets the full timer even if already in, and cancels any out-stroke in
        // progress.
        this.emergeLeft = 0;
        this.f_19804_.m_135381_(DATA_RETRACTED, true);
        this.f_19804_.m_135381_(DATA_EMERGING, false);
        this.m_21573_().m_26573_();
    }

    /** Movement is locked while the shell is closed or opening. */
    @Override
    public boolean isSteered() {
        return retracted() || emerging() || super.isSteered();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Total lock after a trigger is RETRACT_TICKS then EMERGE_TICKS: 100 + 28 = 128 ticks,
        // provided nothing re-triggers it.
        if (retractLeft > 0) {
            this.m_21573_().m_26573_();
            this.m_21564_(0);
            if (--retractLeft == 0) {
                this.f_19804_.m_135381_(DATA_RETRACTED, false);
                this.f_19804_.m_135381_(DATA_EMERGING, true); // play retract_out: stays still while the shell opens
                this.emergeLeft = EMERGE_TICKS;
            }
            return; // can't both cower and re-trigger this same tick
        }
        if (emergeLeft > 0) { //snail emerges after a retract: movement locked for the out-stroke
            this.m_21573_().m_26573_();
            this.m_21564_(0);
            if (--emergeLeft == 0) this.f_19804_.m_135381_(DATA_EMERGING, false); //open shell: roams again
            if (emergeLeft > 0) return; //never (re)triggers a retract mid-out-stroke
        }
        // Adding the entity id spreads snails over the 10 phases, so they don't all scan on the
        // same tick.
        if ((f_19797_ + m_19879_()) % LOOK_EVERY == 0 && enemyNear()) retract();
    }

    /** Is a player (never a creative/spectator one) or a NON-PLANT living mob within {@link #RETRACT_NEAR} blocks?
     *  Plants leave the snail alone. */
    private boolean enemyNear() {
        double r2 = RETRACT_NEAR * RETRACT_NEAR;
        // Players are checked here only; the query below excludes all players, so creative and
        // spectator players never trigger a retract.
        for (Player p : this.m_9236_().m_6907_()) {
            if (!p.m_7500_() && !p.m_5833_() && p.m_20280_(this) <= r2) return true;
        }
        // The box is inflated by RETRACT_NEAR, then an exact squared-distance test trims the
        // corners. Armour stands and plant-side mobs never count.
        return !this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(RETRACT_NEAR), e ->
                e != this && e.m_6084_() && !(e instanceof Player)
                        && !(e instanceof ArmorStand)
                        && !PlantSideRules.isPlantSide(e)
                        && e.m_20280_(this) <= r2).isEmpty();
    }

    // ---------- the shell: half damage while retracted; an outside hit also flinches it inside ----------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Halving needs the shell to be in before this hit, so the hit that causes a retract lands
        // at full strength: 8 becomes 4 only afterwards.
        if (!this.m_9236_().m_5776_() && retracted()) amount *= 0.5f;
        boolean hurt = super.m_6469_(source, amount);
        // Only a hit that landed, on a living snail, from a source whose m_7639_() is non-null
        // re-triggers it. Each such hit restarts the 100-tick timer.
        if (hurt && !this.m_9236_().m_5776_() && this.m_6084_() && source.m_7639_() != null) retract();
        return hurt;
    }

    // ---------- persistence: the shell survives a reload mid-retraction ----------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the retract timer is stored. emergeLeft starts at zero after loading, so a snail
        // saved mid out-stroke loads with its shell open.
        tag.m_128405_("OvRetract", retractLeft);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.retractLeft = tag.m_128451_("OvRetract");
        // The synced flag is rebuilt from the timer so the shell animation matches straight after
        // loading.
        this.f_19804_.m_135381_(DATA_RETRACTED, retractLeft > 0);
    }

    // ---------- animation: crawler controllers + the shell ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // Retracted takes priority over emerging; with neither set, the shell controller stops.
        controllers.add(new AnimationController<>(this, "shell", 4, state ->
                retracted() ? state.setAndContinue(RETRACT)
                        : emerging() ? state.setAndContinue(EMERGE) : PlayState.STOP));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Monster.m_33035_(), ID);
    }
}
