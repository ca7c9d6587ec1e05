package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.ClientErosion;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a small health drop on an eroded player land quietly: when the drop is no larger than
 * {@code QUIET_DROP} and the new health is still within {@code MAX_HEALTH_SLACK} of max health, the
 * health is set directly and the vanilla hurt handling (flash, heart shake) is skipped.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerQuietHealthCapMixin {

    /**
     * Largest drop, in health points, that may land quietly; 0.5 is a quarter of a heart. Anything
     * bigger gets vanilla's flash and heart shake.
     */
    private static final float QUIET_DROP = 0.5F;
    /** How far below max health the new health may be and still be applied quietly. */
    private static final float MAX_HEALTH_SLACK = 1.0F;

    @Shadow private boolean flashOnSetHealth;

    @Inject(method = "hurtTo", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$quietMaxHealthCap(float health, CallbackInfo ci) {
        // Only health updates that would flash as damage.
        if (!this.flashOnSetHealth) return;
        LocalPlayer player = (LocalPlayer) (Object) this;
        float drop = player.getHealth() - health;
        // No drop, or a drop too large to hide: leave it to vanilla.
        if (drop <= 0.0F || drop > QUIET_DROP) return;
        // Not eroded yet: nothing to hide.
        if (ClientErosion.percentOf(player) <= 0.0F) return;
        // Only near full health. With max health 20, new health from 19.0 up is quiet; 18.9 goes
        // through vanilla.
        if (health < player.getMaxHealth() - MAX_HEALTH_SLACK) return;
        player.setHealth(health);
        // Cancelling skips vanilla hurtTo entirely, so the health has to be set on the line above
        // first.
        ci.cancel();
    }
}
