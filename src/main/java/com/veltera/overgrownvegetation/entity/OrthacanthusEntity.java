/*
 * Defines a concrete aquatic predator on top of AbstractOvergrownAquaticPredatorEntity. It takes
 * its stats from MobStats under the key "orthacanthus" and has a 14-tick attack animation length,
 * one GeckoLib controller and fixed sounds.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * 棘心鱼 Orthacanthus：水生捕食者。
 *
 * @see AbstractOvergrownAquaticPredatorEntity
 */
public class OrthacanthusEntity extends AbstractOvergrownAquaticPredatorEntity {

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SWIM_ANIM = RawAnimation.begin().thenLoop("swim");
    private static final RawAnimation ATTACK_ANIM = RawAnimation.begin().thenLoop("attack");

    public OrthacanthusEntity(EntityType<? extends OrthacanthusEntity> type, Level level) {
        super(type, level);
        // Uses the same "orthacanthus" key as createAttributes, with 8 passed alongside it.
        this.xpReward = MobStats.xpReward("orthacanthus", 8);
    }

    /** 数值见 {@link MobStats}。 */
    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "orthacanthus");
    }

    /** 攻击动画时长 14 ticks。 */
    @Override
    protected int attackAnimationTicks() {
        return 14;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "main" controller blends between animations over 4 ticks and resets playback speed
        // to 1.0 on every evaluation.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            state.getController().setAnimationSpeed(1.0);
            // Action state 2 takes priority over movement, so the attack loop keeps playing until
            // the state changes. Otherwise MobAnimation.isWalking chooses swim over idle.
            if (this.getActionState() == 2) return state.setAndContinue(ATTACK_ANIM);
            return state.setAndContinue(MobAnimation.isWalking(state) ? SWIM_ANIM : IDLE_ANIM);
        }));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.DOLPHIN_AMBIENT_WATER;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GUARDIAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GUARDIAN_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        // Scales the sounds returned above to 0.8 of the default volume.
        return 0.8F;
    }
}
