package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.ArmorAccessoryClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// On the client, entities sensed through the worn armor accessory are forced to glow;
// everything else keeps Minecraft's own answer.
@Mixin(Entity.class)
public abstract class ArmorAccessoryGlowMixin {
    /**
     * Only a true is ever forced, and only on the client. Entities that are not sensed fall
     * through to vanilla's answer, and so does the server.
     */
    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void overgrownvegetation$senseEnemies(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (self.level().isClientSide() && ArmorAccessoryClient.sensesEnemy(self)) {
            cir.setReturnValue(true);
        }
    }
}
