/*
 * Measures server-side entity syncing for HordeMeter, but only for entities HordeMeter.isMod
 * accepts. HEAD and TAIL hooks on sendChanges time each call through one static start field, and a
 * wrapper around every Consumer.accept in sendChanges and broadcastAndSend counts each packet
 * before passing it on unchanged.
 */
package com.veltera.overgrownvegetation.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veltera.overgrownvegetation.perf.HordeMeter;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link HordeMeter}: times {@code sendChanges} for the mod's entities and counts the packets
 * handed on in {@code sendChanges} and {@code broadcastAndSend}.
 */
@Mixin(ServerEntity.class)
public abstract class HordeMeterSendMixin {

    /**
     * The tracked entity of this ServerEntity; every hook checks it with HordeMeter.isMod before
     * measuring.
     */
    @Shadow @Final private Entity f_8510_;

    /**
     * Holds 0 whenever the current sendChanges call is not being timed, either because metering is
     * off or because the entity is not one of the mod's.
     */
    @Unique private static long overgrown_vegetation$sendStart;

    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void overgrown_vegetation$sendHead(CallbackInfo ci) {
        // The HEAD hook always overwrites this field, so no start time is ever left over from an
        // earlier call.
        overgrown_vegetation$sendStart = HordeMeter.on && HordeMeter.isMod(f_8510_) ? System.nanoTime() : 0L;
    }

    @Inject(method = "sendChanges", at = @At("TAIL"))
    private void overgrown_vegetation$sendTail(CallbackInfo ci) {
        if (overgrown_vegetation$sendStart != 0L) {
            // The elapsed nanoseconds are reported once, and the field is then reset so the TAIL
            // of a call that was not timed reports nothing.
            HordeMeter.send(System.nanoTime() - overgrown_vegetation$sendStart);
            overgrown_vegetation$sendStart = 0L;
        }
    }

    // Every Consumer.accept in these methods hands on a packet; only the mod's entities are counted.
    @WrapOperation(method = {"sendChanges", "broadcastAndSend"}, at = @At(value = "INVOKE",
            target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void overgrown_vegetation$countPacket(Consumer<Object> send, Object packet, Operation<Void> original) {
        // The packet is counted first and then always handed on, so metering never drops or
        // changes packets.
        if (HordeMeter.on && HordeMeter.isMod(f_8510_)) HordeMeter.packet();
        original.call(send, packet);
    }
}
