package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Parasitized creeper: emits spores into the spore field while alive, periodically puffs a spore jet,
 * and flees from players and from mobs that target it.
 */
public class ParasitizedCreeper extends AbstractParasitizedMonster {

    public static final int ACTION_PUFF = 4;

    /**
     * Emission dose is SPORES_PER_DAY * EMIT_EVERY / 24000, so 0.5 * 100 / 24000 ≈ 0.00208 per
     * emission.
     */
    static final int EMIT_EVERY = 100;
    static final double SPORES_PER_DAY = 0.5;
    static final int PUFF_MIN = 80;
    static final int PUFF_MAX = 160;
    static final int PUFF_TICKS = 32;   // puff length; particles fire at PUFF_PARTICLE_TICK
    static final int PUFF_PARTICLE_TICK = 3;
    static final float FLEE_DISTANCE = 8.0f;

    private static final RawAnimation PUFF_ANIM = RawAnimation.begin().thenPlay("puff");

    /**
     * The first puff comes after PUFF_MIN ticks, with no random spread.
     */
    private int nextPuff = PUFF_MIN;
    /**
     * -1 means no puff is in progress; 0 and above count ticks into the current puff.
     */
    private int puffTick = -1;

    public ParasitizedCreeper(EntityType<? extends ParasitizedCreeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 20.0)
            .m_22268_(Attributes.f_22279_, 0.25)
            .m_22268_(Attributes.f_22277_, 35.0);
    }

    @Override public G1Species species() { return G1Species.CREEPER; }

    /**
     * Whether it is charged, which makes its detonation larger. Nothing charges a parasitized creeper
     * (it has no lightning hook), so it never is.
     */
    public boolean isPowered() { return false; }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // flee survival/adventure players and any mob targeting this one
        this.f_21345_.m_25352_(1, new AvoidEntityGoal<>(this, LivingEntity.class, FLEE_DISTANCE, 1.0, 1.0,
            entity -> ((entity instanceof Player player && !player.m_7500_() && !player.m_5833_())
                || (!(entity instanceof Player) && entity instanceof Mob mob && mob.m_5448_() == this))));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Emission and puffing run only on the server, and not while rising or dead.
        if (!(m_9236_() instanceof ServerLevel level) || isRising() || !m_6084_()) return;

        if (this.f_19797_ % EMIT_EVERY == 0) {
            // one point dose per EMIT_EVERY ticks, scaled from the per-day rate
            SporeFieldServer.emitPoint(level, m_20183_(), SPORES_PER_DAY * EMIT_EVERY / 24000.0);
        }
        // puffTick runs 1..PUFF_TICKS. Particles fire once at tick 3, and the action resets at
        // tick 32.
        if (this.puffTick >= 0) {
            this.puffTick++;
            if (this.puffTick == PUFF_PARTICLE_TICK) {
                // slightly behind and to the side of the body
                float yaw = this.f_20883_ * Mth.DEG_TO_RAD;
                // Mth.DEG_TO_RAD converts degrees to radians. The jet is offset 0.25 and 0.15 blocks
                // along the body-yaw axes.
                double x = m_20185_() - Mth.m_14031_(yaw) * -0.25
                    + Mth.m_14089_(yaw) * -0.15;
                double z = m_20189_() + Mth.m_14089_(yaw) * -0.25
                    + Mth.m_14031_(yaw) * -0.15;
                level.m_8767_(ModParticles.SPORE_JET.get(), x, m_20186_() + 1.45, z, 14, 0.12, 0.08, 0.12, 0.04);
            }
            if (this.puffTick >= PUFF_TICKS) {
                this.puffTick = -1;
                setAction(0);
            }
        } else if (--this.nextPuff <= 0) {
            this.puffTick = 0;
            setAction(ACTION_PUFF);
            // nextInt(81) makes the next gap between 80 and 160 ticks, inclusive.
            this.nextPuff = PUFF_MIN + m_217043_().m_188503_(PUFF_MAX - PUFF_MIN + 1);
        }
    }

    @Override
    @Nullable
    protected RawAnimation actionAnimation(int action) {
        return action == ACTION_PUFF ? PUFF_ANIM : super.actionAnimation(action);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_11836_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11835_; }
}
