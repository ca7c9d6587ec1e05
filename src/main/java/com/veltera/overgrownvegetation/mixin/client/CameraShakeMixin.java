package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.ClientEarthquake;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Earthquake shake, layered over Camera#setup's own orientation. It runs at TAIL so the
// finished pose is bent. The wobble is driven by the wall clock, not the game clock, and
// is built from summed sine waves.
@Mixin(Camera.class)
public abstract class CameraShakeMixin {
    @Shadow
    private float xRot;
    @Shadow
    private float yRot;
    @Shadow
    private Vec3 position;

    @Shadow
    protected abstract void setRotation(float pYRot, float pXRot);

    @Shadow
    protected abstract void move(float pDistanceZ, float pDistanceY, float pDistanceX);

    @Inject(method = "setup", at = @At("TAIL"))
    private void overgrownvegetation$earthquakeShake(BlockGetter level, Entity entity, boolean detached,
                                                     boolean thirdPerson, float partialTick, CallbackInfo ci) {
        // The wall clock keeps running while paused, so without this the frozen frame would go on
        // shaking.
        if (Minecraft.getInstance().isPaused()) {
            return;
        }
        // Sampled at the camera's own position, so the shake is only felt where the earthquake
        // reaches.
        float shake = ClientEarthquake.shakeIntensity(position.x, position.z, partialTick);
        if (shake <= 0.001F) {
            return;
        }

        // Seconds from nanoTime, wrapped every 100 s so t stays small for the fast sine rates;
        // 12.5e9 ns gives t = 12.5.
        double t = (System.nanoTime() % 100_000_000_000L) / 1_000_000_000.0;
        // Two unrelated sine rates per axis, weighted 0.6 and 0.4 so they peak at 1.0 together.
        // Pitch swings up to 1.7 × shake degrees, yaw up to 1.3 × shake.
        float pitchOff = shake * ((float) Math.sin(t * 37.0) * 0.6F + (float) Math.sin(t * 61.0) * 0.4F) * 1.7F;
        float yawOff = shake * ((float) Math.sin(t * 29.0) * 0.6F + (float) Math.sin(t * 53.0) * 0.4F) * 1.3F;

        // Clamped to ±90 so the shake can never tip the view past straight up or down.
        setRotation(yRot + yawOff, Mth.clamp(xRot + pitchOff, -90.0F, 90.0F));

        // A small sideways and vertical sway on top of the rotation, so the whole frame
        // bobs instead of just rotating in place.
        float sway = shake * (float) Math.sin(t * 44.0) * 0.13F;
        // move takes Z, Y, X in that order, so sway is the sideways term and the middle argument
        // bobs up to 0.1 × shake.
        move(0.0F, shake * (float) Math.sin(t * 51.0) * 0.1F, sway);
    }
}
