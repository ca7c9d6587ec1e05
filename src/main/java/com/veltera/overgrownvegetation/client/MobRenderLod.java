/*
 * Limits how many GeckoLib mobs animate on the client. Once per frame, at the after-sky stage,
 * onRenderLevelStage walks the rendered entities. It keeps those with a LodGeoModel renderer and
 * animation controllers that lie within the configured chunk radius and are visible, and a bounded
 * max-heap selects the nearest of them up to the configured budget. Entities animated last frame
 * get a distance discount so the selection does not flicker. shouldStopAnimation is then asked per
 * entity and stops those outside the chunk radius or those that competed and lost. All state is
 * static and is reset on logout, on client level unload, or whenever the feature is disabled.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.entity.PhyllosensEntity;
import com.veltera.overgrownvegetation.entity.ScutimnesEntity;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MobRenderLod {
    /**
     * Last frame's winners are ranked at 85% of their real distance, so a newcomer must be clearly
     * closer to displace them; squared to 0.7225 because squared distances are compared.
     */
    private static final double HYSTERESIS = 0.85D;
    private static final double HYSTERESIS_SQR = HYSTERESIS * HYSTERESIS;

    /**
     * The two sets swap each frame, so previous holds last frame's winners without new allocation.
     */
    private static IntOpenHashSet animated = new IntOpenHashSet();
    private static IntOpenHashSet previous = new IntOpenHashSet();

    /**
     * Ids that competed for the budget this frame; an entity not listed here is never stopped by
     * the budget check.
     */
    private static final IntOpenHashSet counted = new IntOpenHashSet();
    /**
     * False until a selection completes and again after clear, so stale or empty sets never stop
     * animation.
     */
    private static boolean budgetReady;

    /**
     * Parallel arrays holding the heap; reallocated only when the budget changes.
     */
    private static double[] heapDistSqr = new double[0];
    private static int[] heapId = new int[0];
    private static int heapSize;

    public static boolean shouldStopAnimation(Entity entity) {
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        if (!common.mobRenderLodEnabled.get()) {
            return false;
        }
        if (!entity.isAddedToLevel() || alwaysAnimated(entity) || hasNoAnimationControllers(entity)) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer == null || minecraft.level == null) {
            return false;
        }
        int chunkRadius = common.mobRenderLodAnimateChunkRadius.get();
        // Outside the chunk square, animation stops whatever the budget or visibility.
        if (outsideAnimateRadius(entity,
                minecraft.gameRenderer.getMainCamera().getPosition(), chunkRadius)) {
            return true;
        }
        int id = entity.getId();
        // Stops only entities that competed this frame and were not chosen.
        return budgetReady && counted.contains(id) && !animated.contains(id);
    }

    private static boolean outsideAnimateRadius(Entity entity, Vec3 camera, int chunkRadius) {
        // The shift floor-divides by 16 into chunk coordinates, so x = -1.5 gives floor -2 and
        // chunk -1; the test is a square, so radius 2 covers 5 by 5 chunks.
        int cameraChunkX = Mth.floor(camera.x) >> 4;
        int cameraChunkZ = Mth.floor(camera.z) >> 4;
        int entityChunkX = entity.getBlockX() >> 4;
        int entityChunkZ = entity.getBlockZ() >> 4;
        return Math.abs(entityChunkX - cameraChunkX) > chunkRadius
                || Math.abs(entityChunkZ - cameraChunkZ) > chunkRadius;
    }

    private static boolean alwaysAnimated(Entity entity) {
        return entity instanceof DorgaArchelausTitanicaEntity
                || entity instanceof PhyllosensEntity
                || entity instanceof ScutimnesEntity;
    }

    private static boolean hasNoAnimationControllers(Entity entity) {
        // Entities that are not GeckoLib animatables return false here.
        return entity instanceof GeoAnimatable animatable
                && animatable.getAnimatableInstanceCache()
                .getManagerForId(entity.getId()).getAnimationControllers().isEmpty();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        int budget = common.mobRenderLodAnimateBudget.get();
        Minecraft minecraft = Minecraft.getInstance();
        Frustum frustum = event.getFrustum();
        // Resetting leaves budgetReady false, so shouldStopAnimation falls back to the radius
        // check alone.
        if (!common.mobRenderLodEnabled.get() || budget <= 0
                || minecraft.level == null || frustum == null) {
            clear();
            return;
        }

        // Swap buffers: last frame's winners become previous, and the reused set is emptied for
        // this frame.
        IntOpenHashSet temp = previous;
        previous = animated;
        animated = temp;
        animated.clear();
        counted.clear();

        if (heapId.length != budget) {
            heapDistSqr = new double[budget];
            heapId = new int[budget];
        }
        heapSize = 0;

        Vec3 camera = event.getCamera().getPosition();
        int animateChunkRadius = common.mobRenderLodAnimateChunkRadius.get();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof GeoAnimatable)
                    || alwaysAnimated(entity)
                    || outsideAnimateRadius(entity, camera, animateChunkRadius)
                    || !usesLodModel(dispatcher, entity)
                    || hasNoAnimationControllers(entity)) {
                continue;
            }
            // An entity carrying the player, directly or through other riders, counts as visible
            // even when culled.
            boolean visible = dispatcher.shouldRender(entity, frustum, camera.x, camera.y, camera.z)
                    || (minecraft.player != null && entity.hasIndirectPassenger(minecraft.player));
            if (!visible) {
                continue;
            }
            int id = entity.getId();
            counted.add(id);

            double distSqr = entity.distanceToSqr(camera);
            // An entity 20 blocks away that animated last frame ranks at 400 * 0.7225 = 289, as if
            // it were 17 blocks away.
            if (previous.contains(id)) {
                distSqr *= HYSTERESIS_SQR;
            }
            offer(distSqr, id, budget);
        }

        // Heap order does not matter here; every entry kept wins.
        for (int i = 0; i < heapSize; i++) {
            animated.add(heapId[i]);
        }
        budgetReady = true;
    }

    private static boolean usesLodModel(EntityRenderDispatcher dispatcher, Entity entity) {
        return dispatcher.getRenderer(entity) instanceof GeoEntityRenderer<?> renderer
                && renderer.getGeoModel() instanceof LodGeoModel;
    }

    // Max-heap on distance, so the root is the farthest of the nearest entities kept so far
    private static void offer(double distSqr, int id, int capacity) {
        // While not full, the new entry sifts up; once full, it replaces the root only when
        // strictly closer, then sifts down. With budget 2 holding 100 and 50, offering 30 moves 50
        // to the root and puts 30 below it.
        if (heapSize < capacity) {
            int i = heapSize++;
            while (i > 0) {
                int parent = (i - 1) >>> 1;
                // Equal distances stop the climb, so ties do not swap.
                if (heapDistSqr[parent] >= distSqr) {
                    break;
                }
                heapDistSqr[i] = heapDistSqr[parent];
                heapId[i] = heapId[parent];
                i = parent;
            }
            heapDistSqr[i] = distSqr;
            heapId[i] = id;
            return;
        }
        // An entry tied with the current farthest is rejected, so existing entries keep their
        // place.
        if (distSqr >= heapDistSqr[0]) {
            return;
        }
        int i = 0;
        // Nodes from index half onward are leaves, so the descent stops there.
        int half = heapSize >>> 1;
        while (i < half) {
            int child = 2 * i + 1;
            int right = child + 1;
            if (right < heapSize && heapDistSqr[right] > heapDistSqr[child]) {
                child = right;
            }
            if (heapDistSqr[child] <= distSqr) {
                break;
            }
            heapDistSqr[i] = heapDistSqr[child];
            heapId[i] = heapId[child];
            i = child;
        }
        heapDistSqr[i] = distSqr;
        heapId[i] = id;
    }

    /**
     * The heap arrays keep their size; only the count is reset.
     */
    private static void clear() {
        animated.clear();
        previous.clear();
        counted.clear();
        heapSize = 0;
        budgetReady = false;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            clear();
        }
    }

    private MobRenderLod() {
    }
}
