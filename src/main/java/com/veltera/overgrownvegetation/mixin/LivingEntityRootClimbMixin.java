/*
 * Lets RootClimb make living entities climb roots in two places. onClimbable is turned true when
 * vanilla says false and RootClimb.climbing agrees. The movement vector from
 * handleRelativeFrictionAndCalculateMovement is rebuilt with RootClimb.riseFor when
 * RootClimb.touching holds.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.cliff.RootClimb;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityRootClimbMixin {
    @Inject(method = "onClimbable", at = @At("RETURN"), cancellable = true)
    private void overgrown$rootClimbable(CallbackInfoReturnable<Boolean> callback) {
        // A true vanilla result is kept as it is, so this can only add climbable cases and never
        // remove one.
        if (!callback.getReturnValueZ() && RootClimb.climbing((LivingEntity) (Object) this)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "handleRelativeFrictionAndCalculateMovement", at = @At("RETURN"), cancellable = true)
    private void overgrown$rootClimbSpeed(Vec3 travel, float friction,
                                          CallbackInfoReturnable<Vec3> callback) {
        Vec3 result = callback.getReturnValue();
        // Only a result whose f_82480_ is exactly 0.2 is changed. Any other value, and every
        // non-matching call, keeps vanilla's vector.
        if (result.f_82480_ != 0.2D) {
            return;
        }
        LivingEntity self = (LivingEntity) (Object) this;
        if (RootClimb.touching(self)) {
            // Keeps the first and third components of the vanilla vector and puts
            // RootClimb.riseFor into the middle Vec3 constructor slot.
            callback.setReturnValue(new Vec3(result.f_82479_, RootClimb.riseFor(self), result.f_82481_));
        }
    }
}
