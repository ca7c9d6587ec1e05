/*
 * Builds an aquatic critter whose experience reward and attributes come from MobStats under the
 * "rhizodus" key. A single GeckoLib controller loops a swim or idle animation, and the sound hooks
 * reuse the cod sounds at reduced volume.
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
 * Rhizodus — a passive aquatic critter; see
 * {@link AbstractOvergrownAquaticCritterEntity}.
 */
public class RhizodusEntity extends AbstractOvergrownAquaticCritterEntity {

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SWIM_ANIM = RawAnimation.begin().thenLoop("swim");

    public RhizodusEntity(EntityType<? extends RhizodusEntity> type, Level level) {
        super(type, level);
        this.xpReward = MobStats.xpReward("rhizodus", 5);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MobStats.apply(Mob.createMobAttributes(), "rhizodus");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5 is the transition time in ticks that the controller uses to blend when switching
        // between swim and idle.
        controllers.add(new AnimationController<>(this, "main", 5, state -> {
            // Speed is set on every animation pass, so playback always runs at normal rate.
            state.getController().setAnimationSpeed(1.0D);
            // Swim plays whenever MobAnimation.isWalking reports movement, and idle plays
            // otherwise; both loop until the choice changes.
            return state.setAndContinue(MobAnimation.isWalking(state) ? SWIM_ANIM : IDLE_ANIM);
        }));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.COD_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.COD_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.COD_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        // This is below the default volume of 1.0 for mob sounds.
        return 0.8F;
    }
}
