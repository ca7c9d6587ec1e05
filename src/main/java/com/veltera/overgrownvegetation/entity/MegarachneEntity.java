/*
 * Megarachne is an amphibious predator that moves and paths through water as freely as over land,
 * and is drawn back to water when it is ashore with no target. The constructor makes water cells
 * cost-free for the pathfinder and installs a smooth-swimming move control. Amphibious navigation
 * pairs with those settings so paths can cross water. Two goals are added: a scan-based return to
 * nearby water, ranked ahead of vanilla's TryFindWaterGoal. The animation controller picks attack,
 * swim, walk or idle on every frame, and the sounds reuse the vanilla spider set at reduced
 * volume.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.TryFindWaterGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * 巨型灯蛛：两栖掠食者，可在水中游动，离水且无目标时会返回水中。
 */
public class MegarachneEntity extends AbstractOvergrownAquaticPredatorEntity {

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SWIM_ANIM = RawAnimation.begin().thenLoop("swim");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ATTACK_ANIM = RawAnimation.begin().thenLoop("attack");

    // walk 动画的基准移速，用于按实际移速归一动画速度。
    private static final double WALK_ANIM_REF = 0.2418604651162791;

    public MegarachneEntity(EntityType<? extends MegarachneEntity> type, Level level) {
        super(type, level);
        // The experience reward is looked up in MobStats under the key "megarachne", with 6 passed
        // alongside the key.
        this.xpReward = com.veltera.overgrownvegetation.data.MobStats.xpReward("megarachne", 6);
        // A malus of zero makes the pathfinder price water and shoreline cells like open ground,
        // so routes run through water instead of around it.
        this.setPathfindingMalus(BlockPathTypes.WATER, 0.0F);
        this.setPathfindingMalus(BlockPathTypes.WATER_BORDER, 0.0F);
        // Vanilla argument order: max turn 85 and 12 degrees, speed modifiers 0.1 in water and
        // 0.35 out of it, and gravity applied.
        this.moveControl = new SmoothSwimmingMoveControl(this, 85, 12, 0.1F, 0.35F, true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return com.veltera.overgrownvegetation.data.MobStats.apply(Mob.createMobAttributes(), "megarachne");
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Without amphibious navigation, ground navigation would still refuse water routes despite
        // the zero malus.
        return new AmphibiousPathNavigation(this, level);
    }

    @Override
    protected void registerSpeciesGoals() {
        // The lower number ranks higher, so the scanning return goal is picked over
        // TryFindWaterGoal whenever both can run.
        this.goalSelector.addGoal(1, new MegarachneReturnToWaterGoal(this, 1.1D));
        this.goalSelector.addGoal(2, new TryFindWaterGoal(this));
    }

    /** 不受水流推动。 */
    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /* ---------- 动画 ---------- */

    @Override
    protected int attackAnimationTicks() {
        return 12;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new PhaseKeepingAnimationController<>(this, "main", 4, state -> {
            // The speed is reset on every frame because only the walk branch changes it; otherwise
            // a walk speed would carry over into swim, idle or attack.
            state.getController().setAnimationSpeed(1.0);
            // Action state 2 plays the attack loop before any movement check, so attacking while
            // moving still shows the attack.
            if (this.getActionState() == 2) {
                return state.setAndContinue(ATTACK_ANIM);
            }
            if (MobAnimation.isWalking(state)) {
                if (this.isInWater()) {
                    return state.setAndContinue(SWIM_ANIM);
                }
                // Walk playback is scaled by the actual movement speed measured against
                // WALK_ANIM_REF. Swimming keeps speed 1.0.
                state.getController().setAnimationSpeed(MobAnimation.walkSpeedFor(this, WALK_ANIM_REF));
                return state.setAndContinue(WALK_ANIM);
            }
            return state.setAndContinue(IDLE_ANIM);
        }));
    }

    /* ---------- 音效 ----------
     * 巨型灯蛛复用原版蜘蛛音效族。 */

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SPIDER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SPIDER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SPIDER_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.7F;
    }
}
