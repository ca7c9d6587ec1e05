/*
 * Replaces the camera pose after vanilla's setup has finished. When HiveRitualClient wants the
 * camera for the viewed entity, its yaw, pitch and position overwrite whatever setup computed,
 * including any third-person offset. The override repeats on every setup call while wantsCamera
 * holds.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.HiveRitualClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// During the Hive ritual the camera pose is taken from HiveRitualClient.
@Mixin(Camera.class)
public abstract class HiveRitualCameraMixin {
    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("TAIL"))
    private void overgrownvegetation$hiveRitualCamera(BlockGetter level, Entity entity, boolean detached,
                                                      boolean thirdPerson, float partialTick, CallbackInfo ci) {
        // Without the ritual, vanilla's pose is left exactly as setup built it.
        if (!HiveRitualClient.wantsCamera(entity)) {
            return;
        }
        // Each value is read fresh from HiveRitualClient every call, so the ritual side alone
        // drives any camera motion.
        setRotation(HiveRitualClient.cameraYaw(), HiveRitualClient.cameraPitch());
        setPosition(HiveRitualClient.cameraX(), HiveRitualClient.cameraY(), HiveRitualClient.cameraZ());
    }
}
