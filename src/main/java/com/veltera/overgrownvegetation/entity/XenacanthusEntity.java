/*
 * A small aquatic critter that reads its attributes and experience reward from MobStats under the
 * key "xenacanthus". It runs one GeckoLib controller that switches between looping swim and idle
 * animations. Its sounds are borrowed from vanilla cod and salmon and played at reduced volume.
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

/** 刺矛鱼：小型水生 critter。 */
public class XenacanthusEntity extends AbstractOvergrownAquaticCritterEntity {
    /**
     * Both animations are built once as constants, so the controller predicate reuses the same
     * RawAnimation on every evaluation instead of building a new one.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SWIM_ANIM = RawAnimation.begin().thenLoop("swim");

    public XenacanthusEntity(EntityType<? extends XenacanthusEntity> type, Level level) {
        super(type, level);
        // Uses the same key as createAttributes, so the reward and the attributes come from the
        // same stats entry.
        this.xpReward = MobStats.xpReward("xenacanthus", 3);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the base mob attributes and lets MobStats apply the values stored for
        // "xenacanthus" on top.
        return MobStats.apply(Mob.createMobAttributes(), "xenacanthus");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the GeckoLib transition time in ticks when the controller switches between swim
        // and idle.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            // Speed is reset to 1.0 on each evaluation, so a speed set anywhere else does not
            // carry over.
            state.getController().setAnimationSpeed(1.0);
            // A moving entity, as judged by MobAnimation.isWalking, gets the swim loop; otherwise
            // it gets idle.
            return state.setAndContinue(MobAnimation.isWalking(state) ? SWIM_ANIM : IDLE_ANIM);
        }));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.COD_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SALMON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SALMON_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        // Half of the default volume of 1.0.
        return 0.5f;
    }
}
