package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.item.PlantArmor;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the local player is a {@linkplain PlantArmor#isHost plant host}, every other player on the
 * client that is neither a host nor a spectator reports as
 * {@linkplain Entity#isCurrentlyGlowing() glowing}. The local player's own copy is left unchanged.
 */
@Mixin(Entity.class)
public abstract class PlantArmorGlowMixin {

    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void overgrownvegetation$hostSeesPlayers(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Only player entities in a client level; other entities and server-side checks keep the
        // vanilla result.
        if (!(self instanceof Player) || !self.level().isClientSide()) return;
        Minecraft mc = Minecraft.getInstance();
        var local = mc.player;
        // With no local player, or when rendering the local player itself, or when the local
        // player is not a host, vanilla decides.
        if (local == null || local == self || !PlantArmor.isHost(local)) return;
        // This only forces true and never hides a vanilla glow; other hosts and spectators fall
        // through.
        if (!PlantArmor.isHost((Player) self) && !((Player) self).isSpectator()) cir.setReturnValue(true);
    }
}
