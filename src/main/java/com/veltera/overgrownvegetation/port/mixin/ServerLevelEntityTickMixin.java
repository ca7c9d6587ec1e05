/*
 * Injects at the head and return of ServerLevel's tickNonPassenger and tickPassenger, posting
 * EntityTickEvent Pre and Post on the Forge event bus. Listeners run synchronously inside the
 * tick, before or after the vanilla logic for that entity.
 */
package com.veltera.overgrownvegetation.port.mixin;

import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * port の {@link EntityTickEvent} を投げる。サーバ側のエンティティ tick
 * ({@code tickNonPassenger} と乗客の {@code tickPassenger}) の前後で Pre / Post。
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelEntityTickMixin {

    /**
     * Fires before any of the entity's own tick logic, so listeners see its state as the previous
     * tick left it.
     */
    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void ov$entityTickPre(Entity entity, CallbackInfo ci) {
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
    }

    /** The vehicle's passengers tick inside this call, so their events nest inside its pair. */
    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void ov$entityTickPost(Entity entity, CallbackInfo ci) {
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /**
     * The vehicle argument is dropped; only the passenger goes into the event.
     */
    @Inject(method = "tickPassenger", at = @At("HEAD"))
    private void ov$passengerTickPre(Entity vehicle, Entity passenger, CallbackInfo ci) {
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger));
    }

    @Inject(method = "tickPassenger", at = @At("RETURN"))
    private void ov$passengerTickPost(Entity vehicle, Entity passenger, CallbackInfo ci) {
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
    }
}
