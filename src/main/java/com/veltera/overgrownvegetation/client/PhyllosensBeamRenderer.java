/*
 * Draws the Phyllosens charge glow, aim streak and firing beam on the client. Join and leave
 * events keep PRESENT, the set of client-side Phyllosens; logout and client level unload empty it.
 * Once per frame, onRenderLevel copies the entities with a nonzero beam phase into ACTIVE and
 * draws each through draw into one translucent batch. It then flushes that batch with fog pushed
 * out to Float.MAX_VALUE and restores the fog afterwards. FIRE_START remembers the game tick each
 * entity entered phase 3, so the steady beam can ease in.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.PhyllosensEntity;

import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;

import org.joml.Matrix4f;

/**
 * Client-side mouth glow/beam for the Phyllosens, drawn from the synced
 * {@code beamPhase}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PhyllosensBeamRenderer {

    /**
     * Four-float tints handed to BeamGeometry; beam() also passes element [3] of each as the
     * argument right after the array.
     */
    private static final float[] CORE = {0.78f, 1.0f, 0.66f, 0.95f};
    private static final float[] SHELL = {0.18f, 0.58f, 0.20f, 0.72f};
    private static final float[] RIM = {0.04f, 0.18f, 0.06f, 0.36f};
    private static final float[] FLASH = {0.45f, 0.95f, 0.40f, 0.55f};

    /**
     * TILE_LENGTH is the last argument of every cone call. FIRE_TICKS sets the phase 3 ease, which
     * runs from 0 to 1 over 8 ticks, so it reaches 0.5 at age 4.
     */
    private static final float TILE_LENGTH = 10f;
    private static final float FIRE_TICKS = 8f;

    /** entity id → gameTime the fire (phase 3) started, to ease the steady beam in. */
    private static final Map<Integer, Long> FIRE_START = new HashMap<>();

    /**
     * Phyllosens currently charging/beaming this frame, rebuilt from
     * {@link #PRESENT} at the start of each render pass.
     */
    private static final List<PhyllosensEntity> ACTIVE = new ArrayList<>();
    /**
     * A fastutil reference set compares entities by identity and iterates in insertion order, and
     * its iterator supports the remove used in onRenderLevel.
     */
    private static final Set<PhyllosensEntity> PRESENT = new ReferenceLinkedOpenHashSet<>();

    private PhyllosensBeamRenderer() {
    }

    /**
     * Tracked via join/leave rather than a per-frame
     * {@code level.getEntitiesOfClass} scan.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Runs at LOWEST priority, and Forge does not deliver a cancelled event to a default
        // listener, so a join cancelled by another handler is never added.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof PhyllosensEntity phyllosens) {
            PRESENT.add(phyllosens);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Removing an entity that was never added is harmless, because this is a set.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof PhyllosensEntity phyllosens) {
            PRESENT.remove(phyllosens);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // FIRE_START is left alone here; it is emptied on the next frame that finds no active
        // entity.
        PRESENT.clear();
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Server level unloads are ignored, because PRESENT only ever holds client-side entities.
        if (event.getLevel().isClientSide()) {
            PRESENT.clear();
            ACTIVE.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires at several stages, so filtering on one stage keeps the beams to a single
        // draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // ACTIVE holds no state between frames; it is rebuilt from scratch every pass.
        ACTIVE.clear();
        Iterator<PhyllosensEntity> iterator = PRESENT.iterator();
        while (iterator.hasNext()) {
            PhyllosensEntity phyllosens = iterator.next();
            // Defensive: a mob that missed an unload/dimension-hop should not linger.
            if (phyllosens.level() != minecraft.level) {
                // Removing through the iterator avoids a ConcurrentModificationException from
                // changing the set during the loop.
                iterator.remove();
                continue;
            }
            // Phase 0 means nothing to draw, so idle entities never reach draw.
            if (phyllosens.getBeamPhase() != 0) {
                ACTIVE.add(phyllosens);
            }
        }
        if (ACTIVE.isEmpty()) {
            if (!FIRE_START.isEmpty()) {
                // With nothing active, every recorded fire start is dropped, so a later fire eases
                // in from zero. The early return also skips the pose push and buffer work.
                FIRE_START.clear();
            }
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        // This gives a continuous animation clock: game tick 1000 with partialTick 0.25 gives
        // 1000.25.
        float time = minecraft.level.getGameTime() + partialTick;

        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end; draw uses camera-relative positions, so no
        // translation is applied.
        poseStack.pushPose();

        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        // One render type is shared, so the vertices from all entities pile into a single batch
        // that is flushed once.
        RenderType renderType = RenderType.entityTranslucent(BeamGeometry.TEXTURE);
        VertexConsumer consumer = bufferSource.getBuffer(renderType);
        Matrix4f pose = poseStack.last().pose();

        for (PhyllosensEntity phyllosens : ACTIVE) {
            // Both the whole game tick (the FIRE_START key value) and the continuous clock are
            // passed in.
            draw(consumer, pose, phyllosens, camera, minecraft.level.getGameTime(), partialTick, time);
        }

        // Fog is disabled while the beam batch is flushed, then restored.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        // Only this render type is flushed, and it happens between the fog override and the
        // restore, so the override applies to the beam vertices alone.
        bufferSource.endBatch(renderType);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        poseStack.popPose();
    }

    private static void draw(VertexConsumer consumer, Matrix4f pose, PhyllosensEntity phyllosens,
                             Vec3 camera, long gameTime, float partialTick, float time) {
        // Both ends are made camera-relative, to match the untranslated pose matrix.
        Vec3 origin = phyllosens.beamOrigin().subtract(camera);
        Vec3 aim = phyllosens.getBeamTarget().subtract(camera);
        // Reuse the gameplay beam's visible bore (drawRadius) to size the glow.
        float core = (float) MobStats.beam("phyllosens").drawRadius();

        switch (phyllosens.getBeamPhase()) {
            case 1 -> {
                // Leaving phase 3 drops the fire record, so the next fire starts its ease again.
                FIRE_START.remove(phyllosens.getId());
                // pulse swings between 0.2 and 1.0, so the disc size swings between 1.88 and 3.0
                // times core.
                float pulse = 0.6f + 0.4f * Mth.sin(time * 0.35f);
                // A swelling flash of light gathering at the mouth.
                BeamGeometry.disc(consumer, pose, origin, core * (1.6f + 1.4f * pulse), FLASH, 0.30f + 0.25f * pulse, time);
            }
            case 2 -> {
                FIRE_START.remove(phyllosens.getId());
                // A narrow rotating streak marking where the cone will hit.
                BeamGeometry.cone(consumer, pose, origin, aim, core * 0.16f, core * 0.16f,
                        CORE, 0.55f, time, 1.4f, time * 0.05f, TILE_LENGTH);
                BeamGeometry.disc(consumer, pose, aim, core * 1.6f, FLASH, 0.30f, time);
            }
            case 3 -> {
                // Only the first frame in phase 3 records a start tick; later frames reuse it.
                long started = FIRE_START.computeIfAbsent(phyllosens.getId(), id -> gameTime);
                float age = gameTime - started + partialTick;
                float ease = Mth.clamp(age / FIRE_TICKS, 0f, 1f);
                // The first factor grows the beam to full size within a third of a tick, and the
                // second narrows it from 1.0 toward 0.35. At age 0.5, the radius is core times 1
                // times about 0.96; from age 8 on, it is 0.35 core.
                float radius = core * Mth.clamp(age * 3f, 0f, 1f) * (0.35f + 0.65f * (1f - ease));
                beam(consumer, pose, origin, aim, radius * 0.7f, radius, time);
                // A small flash burning at the point of impact.
                float flash = 1f - Mth.clamp(ease * 2f, 0f, 1f);
                float impactRadius = core * (2.0f + 4.0f * flash);
                BeamGeometry.disc(consumer, pose, aim.add(0, 0.05, 0), impactRadius, FLASH, 0.30f + 0.45f * flash, time);
            }
            default -> { /* idle: nothing to draw */ }
        }
    }

    private static void beam(VertexConsumer consumer, Matrix4f pose, Vec3 end, Vec3 tip,
                             float startRadius, float endRadius, float time) {
        // At age 0 the radius is exactly 0, so nothing is drawn on that frame.
        if (endRadius <= 0f) {
            return;
        }
        // Three layers: a bright axis, a soft shell, then a faint outer rim.
        BeamGeometry.cone(consumer, pose, end, tip, startRadius * 0.42f, endRadius * 0.42f,
                CORE, CORE[3], time, 1.0f, time * 0.03f, TILE_LENGTH);
        // The layers scale the radii by 0.42, 1.0 and 1.12, and the shell's time-based argument is
        // negated, unlike the other two.
        BeamGeometry.cone(consumer, pose, end, tip, startRadius, endRadius,
                SHELL, SHELL[3], time, 0.7f, -time * 0.018f, TILE_LENGTH);
        BeamGeometry.cone(consumer, pose, end, tip, startRadius * 1.12f, endRadius * 1.12f,
                RIM, RIM[3], time, 0.45f, time * 0.01f, TILE_LENGTH);
    }
}
