package com.veltera.overgrownvegetation.client.horde;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.PediculaEntity;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Draws horde mobs beyond their normal entity render distance as camera-facing sprites.
 *
 * <p>Near sprites come from loaded entities that are too far to be rendered as models; far sprites
 * are added by {@code ClientHorde} and drawn full-bright without fog.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HordeRenderer {
    /**
     * One reusable draw slot; fill overwrites every field, so a slot taken again in a later frame
     * keeps nothing from before.
     */
    static final class Instance {
        HordeSprites.Sprite sprite;
        double x, y, z;
        float yaw;
        float scale;
        double distanceSq;
        /** ARGB tint; white for sprites from loaded entities. */
        int color;
    }

    /** Reused instances for near sprites. */
    private static final List<Instance> POOL = new ArrayList<>();
    /**
     * Count of POOL slots in use this frame; slots at or past this index are stale and are not
     * drawn.
     */
    private static int used;

    /** Reused instances for far sprites added through {@link #addFar}. */
    private static final List<Instance> FAR_POOL = new ArrayList<>();
    /**
     * Count of FAR_POOL slots in use this frame, reset with used at the start of each render.
     */
    private static int farUsed;

    /** Cached far-sprite render types, one per texture. */
    private static final Map<ResourceLocation, RenderType> FAR_TYPES = new HashMap<>();

    /** Fraction of the camera's far plane used by {@link #maxDrawDistance}. */
    private static final double DRAW_DISTANCE_FRACTION = 0.45;
    /** Untinted vertex color. */
    private static final int WHITE = -1;

    /** Range of mob group numbers drawn as sprites. */
    private static final int MIN_GROUP = 4;
    /**
     * Both bounds are inclusive: groups 4 through 9 are drawn.
     */
    private static final int MAX_GROUP = 9;

    /**
     * Set once rendering throws; sprites are then no longer drawn for the rest of the session.
     */
    private static boolean broken;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs once per frame at this stage only; after the first failure, later frames return
        // here without trying again.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || broken
                || !OvergrownVegetationConfig.COMMON.hordeSpritesEnabled.get()) {
            return;
        }
        try {
            render(event, OvergrownVegetationConfig.COMMON);
        } catch (RuntimeException exception) {
            broken = true;
            OvergrownVegetation.LOGGER.error("遠景の身代わりの描画で例外が出たので、このセッションでは描かない", exception);
        }
    }

    private static void render(RenderLevelStageEvent event, OvergrownVegetationConfig.Common config) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }

        // Upload any sprite sheets that became ready since the last frame.
        HordeSprites.pollUploads();

        // Reset before both collect passes so last frame's slots are ignored, even when the limit
        // check below returns early.
        used = 0;
        farUsed = 0;
        float partialTick = event.getPartialTick();
        Vec3 cameraPos = event.getCamera().getPosition();

        double drawLimit = drawLimit(minecraft);
        // Written as a negation so a NaN limit is also rejected; a fog end of 0 gives a limit of 0
        // and nothing is drawn.
        if (!(drawLimit > 0)) {
            return;
        }

        Frustum frustum = event.getFrustum();
        // Passed squared so it compares directly with distanceToSqr; a 192-block limit becomes
        // 36864.
        collectFarEntities(level, cameraPos, partialTick, drawLimit * drawLimit, frustum);
        ClientHorde.collect(level, cameraPos, partialTick, drawLimit, frustum,
                config.hordeStormsEnabled.get());

        if (used > 0) {
            List<Instance> out = POOL.subList(0, used);
            int ceiling = config.hordeSpriteMaxCount.get();
            // Only near sprites are capped; far sprites have no count limit here.
            if (out.size() > ceiling) {
                // Over the limit: keep the closest sprites.
                out.sort(Comparator.comparingDouble(instance -> instance.distanceSq));
                out = out.subList(0, ceiling);
            }
            // Sorting by id puts instances of the same sprite next to each other, which draw
            // relies on to batch each run.
            out.sort(Comparator.comparingInt(instance -> instance.sprite.id()));
            draw(minecraft, level, cameraPos, out, false);
        }
        if (farUsed > 0) {
            List<Instance> out = FAR_POOL.subList(0, farUsed);
            out.sort(Comparator.comparingInt(instance -> instance.sprite.id()));

            // Far sprites are drawn without fog; the previous fog range is restored afterwards.
            float fogStart = RenderSystem.getShaderFogStart();
            float fogEnd = RenderSystem.getShaderFogEnd();
            // Setting both ends to Float.MAX_VALUE moves fog beyond any distance; the finally
            // block restores it even if draw throws.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            try {
                draw(minecraft, level, cameraPos, out, true);
            } finally {
                RenderSystem.setShaderFogStart(fogStart);
                RenderSystem.setShaderFogEnd(fogEnd);
            }
        }
    }

    /**
     * The drawing limit in blocks: the smaller of the render distance and the shader fog end.
     */
    static double drawLimit(Minecraft minecraft) {
        // Render distance is in chunks; 12 chunks gives 192 blocks, and a fog end of 120 lowers
        // that to 120.
        return Math.min(minecraft.options.getEffectiveRenderDistance() * 16.0,
                RenderSystem.getShaderFogEnd());
    }

    /**
     * The farthest distance sprites are drawn at, as a fraction of the camera's far plane.
     */
    static double maxDrawDistance(Minecraft minecraft) {
        // A far plane of 1024 gives 460.8 blocks.
        return minecraft.gameRenderer.getDepthFar() * DRAW_DISTANCE_FRACTION;
    }

    private static void collectFarEntities(ClientLevel level, Vec3 cameraPos, float partialTick,
                                           double drawLimitSq,
                                           Frustum frustum) {
        for (Entity entity : level.entitiesForRendering()) {
            // Entities in their death animation have deathTime above 0 and are skipped as well.
            if (!(entity instanceof LivingEntity living) || entity.isRemoved()
                    || entity.isInvisible() || living.f_20919_ > 0) {
                continue;
            }
            MobGroup group = MobGroup.of(entity.getType());
            if (group == null || group.number() < MIN_GROUP || group.number() > MAX_GROUP
                    || !moves(living)) {
                continue;
            }
            if (entity instanceof PediculaEntity) {
                continue;
            }
            double distanceSq = entity.distanceToSqr(cameraPos);
            // Only entities the vanilla renderer would skip at this distance.
            if (distanceSq > drawLimitSq || entity.shouldRenderAtSqrDistance(distanceSq)) {
                continue;
            }
            HordeSprites.Sprite sprite = HordeSprites.forEntity(entity);
            if (sprite == null) {
                continue;
            }
            // Position and body yaw are interpolated with the partial tick so sprites move
            // smoothly between ticks.
            Vec3 pos = entity.getPosition(partialTick);
            float scale = living.getScale();
            // Culled before adding, so off-screen entities never count toward the sprite ceiling.
            if (!visible(frustum, sprite.sheet(), pos.x, pos.y, pos.z, scale)) {
                continue;
            }
            add(sprite, pos.x, pos.y, pos.z,
                    Mth.rotLerp(partialTick, living.f_20884_, living.f_20883_), scale, distanceSq);
        }
    }

    /**
     * Whether the entity has a positive base movement speed.
     */
    private static boolean moves(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.getBaseValue() > 0;
    }

    static void add(HordeSprites.Sprite sprite, double x, double y, double z, float yaw, float scale,
                    double distanceSq) {
        Instance instance;
        // The pool only grows, and only when every existing slot is in use; it never shrinks.
        if (used < POOL.size()) {
            instance = POOL.get(used);
        } else {
            instance = new Instance();
            POOL.add(instance);
        }
        used++;
        fill(instance, sprite, x, y, z, yaw, scale, distanceSq, WHITE);
    }

    /**
     * Adds a far sprite with the given tint; it is drawn full-bright and without fog.
     */
    static void addFar(HordeSprites.Sprite sprite, double x, double y, double z, float yaw, float scale,
                       int color) {
        Instance instance;
        // Same growth rule as add, on the separate far pool.
        if (farUsed < FAR_POOL.size()) {
            instance = FAR_POOL.get(farUsed);
        } else {
            instance = new Instance();
            FAR_POOL.add(instance);
        }
        farUsed++;
        // Far sprites are never distance-sorted.
        fill(instance, sprite, x, y, z, yaw, scale, 0.0, color);
    }

    private static void fill(Instance instance, HordeSprites.Sprite sprite, double x, double y, double z,
                             float yaw, float scale, double distanceSq, int color) {
        instance.sprite = sprite;
        instance.x = x;
        instance.y = y;
        instance.z = z;
        instance.yaw = yaw;
        instance.scale = scale;
        instance.distanceSq = distanceSq;
        instance.color = color;
    }

    /**
     * Tests the sprite's bounds, widened to cover any facing, against the frustum.
     */
    static boolean visible(Frustum frustum, SpriteSheet sheet, double x, double y, double z, float scale) {
        // Blocks per sheet pixel; scale 1 at 16 pixels per block gives 0.0625.
        float step = scale / sheet.pixelsPerBlock();
        // Taking the wider side of the origin makes the square box cover the quad at any yaw:
        // originX 10 and width 32 give 22 * 0.0625 = 1.375 blocks.
        float radius = Math.max(sheet.originX(), sheet.frameWidth() - sheet.originX()) * step;
        float top = sheet.originY() * step;
        // Negative when the frame extends below the origin: originY 30 and height 32 give a top of
        // 1.875 and a bottom of -0.125.
        float bottom = (sheet.originY() - sheet.frameHeight()) * step;
        return frustum.isVisible(new AABB(x - radius, y + bottom, z - radius,
                x + radius, y + top, z + radius));
    }

    private static void draw(Minecraft minecraft, ClientLevel level, Vec3 cameraPos,
                             List<Instance> instances, boolean far) {
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        int count = instances.size();
        int i = 0;
        while (i < count) {
            // The list is sorted by sprite, so each run of equal sprites shares one buffer.
            HordeSprites.Sprite sprite = instances.get(i).sprite;
            RenderType type = far ? farType(sprite) : sprite.renderType();
            VertexConsumer consumer = buffers.getBuffer(type);
            int end = i;
            // Runs are split by sprite identity, so the list must already have equal sprites
            // adjacent.
            while (end < count && instances.get(end).sprite == sprite) {
                emit(consumer, level, cameraPos, instances.get(end), lightPos, far);
                end++;
            }
            // Each run is flushed at once so far sprites draw while the fog override is still in
            // effect.
            buffers.endBatch(type);
            i = end;
        }
    }

    /**
     * Translucent entity render type for far sprites; writes color only, not depth.
     */
    private static RenderType farType(HordeSprites.Sprite sprite) {
        // One render type per texture, built once and reused every frame; all share the same name.
        return FAR_TYPES.computeIfAbsent(sprite.texture(),
                texture -> RenderType.create("overgrown_vegetation_horde_far_sprite",
                        DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                        RenderType.CompositeState.builder()
                                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(texture, true, true))
                                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                                .setCullState(RenderStateShard.NO_CULL)
                                .setLightmapState(RenderStateShard.LIGHTMAP)
                                .setOverlayState(RenderStateShard.OVERLAY)
                                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                                .createCompositeState(false)));
    }

    /** Drops the cached far render types. */
    static void clearFarTypes() {
        FAR_TYPES.clear();
    }

    private static void emit(VertexConsumer consumer, ClientLevel level, Vec3 cameraPos,
                             Instance instance, BlockPos.MutableBlockPos lightPos, boolean far) {
        SpriteSheet sheet = instance.sprite.sheet();

        // Only the horizontal offset is used, so the quad stays upright.
        double dirX = instance.x - cameraPos.x;
        double dirZ = instance.z - cameraPos.z;
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // With the camera almost straight above or below, the direction is undefined, so the
        // sprite is skipped instead of dividing by nearly zero.
        if (length < 1e-4) {
            return;
        }
        // Horizontal axis of a billboard facing the camera.
        float rightX = (float) (-dirZ / length);
        float rightZ = (float) (dirX / length);

        // Pick the sheet column for the mob's facing relative to the camera.
        int view = SpriteSheet.viewIndex(SpriteSheet.relativeAngle(instance.yaw, -dirX, -dirZ));

        float step = instance.scale / sheet.pixelsPerBlock();
        float leftFoot = -sheet.originX() * step;
        float rightFoot = (sheet.frameWidth() - sheet.originX()) * step;
        float top = sheet.originY() * step;
        float bottom = (sheet.originY() - sheet.frameHeight()) * step;

        // The sheet is split into eight equal columns; view 3 maps to u 0.375 to 0.5.
        float u0 = view / 8.0F;
        float u1 = (view + 1) / 8.0F;
        // Camera-relative coordinates keep float precision at large world positions.
        float originX = (float) (instance.x - cameraPos.x);
        float originY = (float) (instance.y - cameraPos.y);
        float originZ = (float) (instance.z - cameraPos.z);
        int light;
        // Far sprites are full-bright; near ones use the light at mid-height, or sky light if the chunk is missing.
        if (far) {
            light = LightTexture.FULL_BRIGHT;
        } else {
            lightPos.set(instance.x, instance.y + top * 0.5, instance.z);
            light = level.hasChunkAt(lightPos)
                    ? LevelRenderer.getLightColor(level, lightPos)
                    : LightTexture.pack(0, 15);
        }

        // Corners run bottom-left, bottom-right, top-right, top-left; v is 1 at the bottom and the
        // normal is fixed to +Y.
        consumer.addVertex(originX + rightX * leftFoot, originY + bottom, originZ + rightZ * leftFoot,
                instance.color, u0, 1f, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
        consumer.addVertex(originX + rightX * rightFoot, originY + bottom, originZ + rightZ * rightFoot,
                instance.color, u1, 1f, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
        consumer.addVertex(originX + rightX * rightFoot, originY + top, originZ + rightZ * rightFoot,
                instance.color, u1, 0f, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
        consumer.addVertex(originX + rightX * leftFoot, originY + top, originZ + rightZ * leftFoot,
                instance.color, u0, 0f, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
    }

    private HordeRenderer() {
    }
}
