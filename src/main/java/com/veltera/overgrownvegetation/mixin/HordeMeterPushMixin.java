/*
 * Measures LivingEntity.pushEntities for HordeMeter in three steps. The HEAD hook stores a start
 * time and resets the count. The wrapped getEntities call records how many entities the lookup
 * returned. The TAIL hook reports the entity, the count and the elapsed nanoseconds, then clears
 * the start time. The two static fields carry this state from one hook to the next within a single
 * call, and only calls on the server side are measured.
 */
package com.veltera.overgrownvegetation.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veltera.overgrownvegetation.perf.HordeMeter;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Times server-side {@code pushEntities} and counts the entities its lookup found, for {@link HordeMeter}. */
@Mixin(LivingEntity.class)
public abstract class HordeMeterPushMixin {

    /**
     * Zero means no measurement is pending; the TAIL hook reports only when this field holds a
     * nonzero time.
     */
    @Unique private static long overgrown_vegetation$pushStart;
    /**
     * This count comes from the most recent getEntities result in the measured call and is reset
     * to 0 at the start of each call.
     */
    @Unique private static int overgrown_vegetation$pushFound;

    @Inject(method = "pushEntities", at = @At("HEAD"))
    private void overgrown_vegetation$pushHead(CallbackInfo ci) {
        if (HordeMeter.on && !((Entity) (Object) this).m_9236_().f_46443_) {
            overgrown_vegetation$pushStart = System.nanoTime();
            overgrown_vegetation$pushFound = 0;
        }
    }

    @WrapOperation(method = "pushEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;"))
    private List<Entity> overgrown_vegetation$pushFind(Level level, Entity searcher, AABB area, Predicate<? super Entity> filter, Operation<List<Entity>> original) {
        // The lookup itself always runs unchanged and its list is returned as it is; only its size
        // is read.
        List<Entity> found = original.call(level, searcher, area, filter);
        // Only a server call sets the count. The HEAD hook resets it to 0 before each
        // measured call.
        if (HordeMeter.on && !level.f_46443_) overgrown_vegetation$pushFound = found.size();
        return found;
    }

    @Inject(method = "pushEntities", at = @At("TAIL"))
    private void overgrown_vegetation$pushTail(CallbackInfo ci) {
        // For example, if the lookup found 12 entities and 40,000 ns passed since HEAD, push
        // receives the entity, 12 and 40000. Resetting the start time afterwards stops a later
        // call from reusing a stale start.
        if (HordeMeter.on && !((Entity) (Object) this).m_9236_().f_46443_ && overgrown_vegetation$pushStart != 0L) {
            HordeMeter.push((Entity) (Object) this, overgrown_vegetation$pushFound, System.nanoTime() - overgrown_vegetation$pushStart);
            overgrown_vegetation$pushStart = 0L;
        }
    }
}
