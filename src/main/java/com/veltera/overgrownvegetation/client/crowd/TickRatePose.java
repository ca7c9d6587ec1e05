/*
 * Smooths GeckoLib bone animation for distant entities by evaluating the animation only at whole
 * ticks and interpolating between them each frame. handle reads the fractional tick and keeps a
 * Cache of two evaluated ticks in the entity's animatable manager. It refreshes one or both ends
 * as the tick advances or jumps. apply then writes blended rotation, position and scale back onto
 * the registered bones. evaluate overwrites the state's TICK value, and handle restores it
 * afterwards when one was set.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.veltera.overgrownvegetation.client.LodGeoModel;
import com.veltera.overgrownvegetation.client.PortGeoBones;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.DataTicket;

/**
 * Evaluates the bone transforms once per whole game tick and blends linearly between the previous and
 * the next tick each frame. The two tick snapshots are cached per animatable instance.
 */
public final class TickRatePose {

    /** Runtime switch for the tick-rate blend. */
    public static volatile boolean enabled = true;

    /**
     * Key for the per-instance Cache stored in each animatable manager's data.
     */
    private static final DataTicket<Cache> TICKET = new DataTicket<>("overgrown_vegetation_tick_pose", Cache.class);

    private static final int PER_BONE = 9; // rotX,Y,Z, posX,Y,Z, scaleX,Y,Z

    private TickRatePose() {
    }

    /**
     * True when the entity is farther from the camera than the configured near distance.
     */
    public static boolean applies(Entity entity) {
        // With nearBlocks 32, the squared distance must exceed 1024 for the blend to apply.
        if (!enabled) {
            return false;
        }
        double near = DesignData.perf().nearBlocks;
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_()) > near * near;
    }

    public static <T extends Entity & GeoAnimatable> void handle(LodGeoModel<T> model, T entity, long instanceId,
                                                                 AnimationState<T> state, float frameT) {
        Collection<GeoBone> registered = PortGeoBones.registered(model.getAnimationProcessor());
        // With no registered bones, or when m_91104_ is true, the animation runs directly at frame
        // time and no cache is touched.
        if (registered.isEmpty() || Minecraft.m_91087_().m_91104_()) {
            model.handleAnimationsNow(entity, instanceId, state, frameT);
            return;
        }

        // The Cache lives in the manager for this instanceId, so each animatable instance blends
        // on its own.
        AnimatableManager<?> manager = entity.getAnimatableInstanceCache().getManagerForId(instanceId);
        Double trueTick = state.getData(DataTickets.TICK);
        // Without a TICK value in the state, the entity's f_19797_ serves as the tick.
        double tick = trueTick != null ? trueTick : entity.f_19797_;
        long tickFloor = (long) Math.floor(tick);
        // The frame fraction is added to the tick's own fraction and carried: tick 100.6 with
        // frameT 0.7 gives t 1.3, so tickFloor becomes 101 and t becomes 0.3.
        float t = (float) (tick - tickFloor) + frameT;
        if (t >= 1f) {
            tickFloor += (long) Math.floor(t);
            t -= (float) Math.floor(t);
        }

        Cache cache = manager.getData(TICKET);
        int need = registered.size() * PER_BONE;
        // A cache whose length no longer matches the bone count is replaced, which also resets
        // nextTick and forces a full evaluation.
        if (cache == null || cache.prev.length != need) {
            cache = new Cache(need);
            manager.setData(TICKET, cache);
        }

        // With nextTick 101: tickFloor 101 swaps the buffers and computes tick 102, tickFloor 100
        // reuses the pair, and tickFloor 105 takes the jump branch.
        if (cache.nextTick == tickFloor) {
            // Walked forward one tick: the cached next tick becomes prev, only ONE new tick is computed.
            float[] recycle = cache.prev;
            // Swapping reuses the old prev buffer as the evaluation target, so no array is
            // allocated per tick.
            cache.prev = cache.next;
            cache.next = recycle;
            evaluate(model, entity, instanceId, state, tickFloor + 1, registered, cache.next);
            cache.nextTick = tickFloor + 1;
        } else if (cache.nextTick != tickFloor + 1) {
            // Jump or first use: evaluate the next tick and use it for both ends.
            evaluate(model, entity, instanceId, state, tickFloor + 1, registered, cache.next);
            // With both ends equal, the blend holds tick tickFloor + 1's pose until the next step
            // builds a real pair.
            System.arraycopy(cache.next, 0, cache.prev, 0, cache.next.length);
            cache.nextTick = tickFloor + 1;
        }
        // else: same tick as before, the cached pair still applies.

        apply(registered, cache.prev, cache.next, t);
        if (trueTick != null) {
            state.setData(DataTickets.TICK, trueTick); // restore the tick overwritten by evaluate
        }
    }

    private static <T extends Entity & GeoAnimatable> void evaluate(LodGeoModel<T> model, T entity, long instanceId,
                                                                    AnimationState<T> state, long tick,
                                                                    Collection<GeoBone> registered, float[] out) {
        // The tick is set to a whole value and the frame fraction is passed as 0, so the bones
        // hold exactly that tick's pose.
        state.setData(DataTickets.TICK, (double) tick);
        model.handleAnimationsNow(entity, instanceId, state, 0f);
        int index = 0;
        // Values are read in the collection's iteration order; apply walks the same collection in
        // the same order, which keeps the 9-float records aligned with their bones.
        for (GeoBone bone : registered) {
            out[index] = bone.getRotX();
            out[index + 1] = bone.getRotY();
            out[index + 2] = bone.getRotZ();
            out[index + 3] = bone.getPosX();
            out[index + 4] = bone.getPosY();
            out[index + 5] = bone.getPosZ();
            out[index + 6] = bone.getScaleX();
            out[index + 7] = bone.getScaleY();
            out[index + 8] = bone.getScaleZ();
            index += PER_BONE;
        }
    }

    private static void apply(Collection<GeoBone> registered, float[] a, float[] b, float t) {
        int index = 0;
        for (GeoBone bone : registered) {
            // Each channel blends as a + (b - a) * t: rotX going from 0.2 to 0.6 at t 0.25 gives
            // 0.3.
            PortGeoBones.updateRotation(bone, a[index] + (b[index] - a[index]) * t,
                    a[index + 1] + (b[index + 1] - a[index + 1]) * t,
                    a[index + 2] + (b[index + 2] - a[index + 2]) * t);
            PortGeoBones.updatePosition(bone, a[index + 3] + (b[index + 3] - a[index + 3]) * t,
                    a[index + 4] + (b[index + 4] - a[index + 4]) * t,
                    a[index + 5] + (b[index + 5] - a[index + 5]) * t);
            PortGeoBones.updateScale(bone, a[index + 6] + (b[index + 6] - a[index + 6]) * t,
                    a[index + 7] + (b[index + 7] - a[index + 7]) * t,
                    a[index + 8] + (b[index + 8] - a[index + 8]) * t);
            index += PER_BONE;
        }
    }

    /**
     * Holds the two tick snapshots for one animatable instance; on a one-tick step, prev and next
     * are swapped rather than copied.
     */
    static final class Cache {
        float[] prev;
        float[] next;
        /**
         * Long.MIN_VALUE marks an empty cache, so the first handle call takes the jump branch.
         */
        long nextTick = Long.MIN_VALUE;

        Cache(int size) {
            this.prev = new float[size];
            this.next = new float[size];
        }
    }
}
