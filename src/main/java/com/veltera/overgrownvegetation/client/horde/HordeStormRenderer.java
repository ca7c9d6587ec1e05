/*
 * Draws the spore storm around horizon swarms once per frame at the AFTER_ENTITIES stage. Each
 * frame it turns every grounded, non-empty swarm into a camera-relative StormPuffs.SwarmView and
 * packs the frame-wide values into a StormPuffs.Frame. StormPuffs.wall and StormPuffs.storms then
 * call back through a sink that writes camera-facing quads into one buffer, and the batch is drawn
 * with shader fog pushed out of the way. WALL is shared across frames but reset whenever the
 * client level object changes. The render type and atlas texture are built lazily on first use,
 * and any RuntimeException switches drawing off for good.
 */
package com.veltera.overgrownvegetation.client.horde;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 地平線の群れの周りに胞子の嵐 (カメラを向いた煙の板) を描く. 板の配置と色は {@link StormPuffs} が決め,
 * ここはそれを頂点にして 1 バッチで描くだけ. 描画で例外が出たらこのセッションでは以後描かない.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HordeStormRenderer {

    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("horde/storm_puffs");
    /**
     * StormPuffs gets 45% of getDepthFar() as the frame's second distance; for example, a far
     * plane of 512 gives 230.4.
     */
    private static final double DRAW_DISTANCE_FRACTION = 0.45D;
    // Sample just inside each tile so filtering never blends a neighbouring puff into the alpha silhouette.
    private static final float INSET_U = 0.001953125F;
    /**
     * Each inset is half a texel of the 256×128 atlas: 1/512 in U and 1/256 in V.
     */
    private static final float INSET_V = 0.00390625F;

    /** Wall state, reset whenever the client level changes. */
    private static final StormPuffs.WallState WALL = new StormPuffs.WallState();
    /** The level {@link #WALL} belongs to. */
    private static @Nullable ClientLevel wallLevel;
    /**
     * Null until the first renderType() call, then reused every frame.
     */
    private static @Nullable RenderType renderType;
    /**
     * Set only by the catch in onRenderLevel, and nothing here clears it.
     */
    private static boolean broken;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The same handler fires for every render stage, so all other stages are ignored.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            if (!broken) {
                OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
                // Density is read from config each frame, so a changed value takes effect on the
                // next frame.
                if (common.hordeSpritesEnabled.get() && common.hordeStormsEnabled.get()) {
                    try {
                        render(event, common.hordeStormDensity.get().floatValue());
                    } catch (RuntimeException e) {
                        // Only RuntimeException is caught; Errors still propagate.
                        broken = true;
                        OvergrownVegetation.LOGGER.error("地平線の胞子の嵐の描画で例外が出たので、このセッションでは描かない", e);
                    }
                }
            }
        }
    }

    private static void render(RenderLevelStageEvent event, float density) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        // This compares object identity, so a new ClientLevel after a dimension change or rejoin
        // resets the wall.
        if (level != wallLevel) {
            WALL.reset();
            wallLevel = level;
        }

        Camera camera = event.getCamera();
        if (camera.getFluidInCamera() != FogType.NONE) {
            return; // not drawn while the camera is inside a fluid
        }

        if (mc.player != null
                && (mc.player.hasEffect(MobEffects.BLINDNESS) || mc.player.hasEffect(MobEffects.DARKNESS))) {
            return;
        }

        Collection<ClientHorde.Swarm> swarms = ClientHorde.swarms(level);
        // Drawing continues with no swarms while WALL.total() is still above zero.
        if (swarms.isEmpty() && WALL.total() <= 0.0F) return;

        double limit = HordeRenderer.drawLimit(mc);
        // Written as a negation so that a NaN limit is also rejected.
        if (!(limit > 0.0)) return;

        float partialTick = event.getPartialTick();
        // The time is in ticks plus the partial tick, and the Frame gets seconds at 20 ticks each;
        // for example, tick 100 with partial 0.5 gives 5.025 s.
        double time = level.getGameTime() + partialTick;
        Vec3 camPos = camera.getPosition();

        List<StormPuffs.SwarmView> views = new ArrayList<>(swarms.size());
        // center() writes x into [0] and z into [1]; both are copied into the view before the next
        // swarm overwrites them.
        double[] scratch = new double[2];
        for (ClientHorde.Swarm swarm : swarms) {
            if (swarm.air() || swarm.heads() <= 0) continue; // airborne and empty swarms get no storm
            swarm.center(time, scratch);
            float heading = swarm.heading(time);
            // Positions are relative to the camera, and the heading angle becomes a unit direction
            // (cos, sin).
            views.add(new StormPuffs.SwarmView(
                    swarm.id,
                    swarm.heads(),
                    scratch[0] - camPos.x,
                    swarm.y() - camPos.y,
                    scratch[1] - camPos.z,
                    (float) Math.cos(heading),
                    (float) Math.sin(heading)));
        }

        // Only the RGB part of the current shader fog colour is passed on.
        float[] fog = RenderSystem.getShaderFogColor();
        StormPuffs.Frame frame = new StormPuffs.Frame(
                limit,
                mc.gameRenderer.getDepthFar() * DRAW_DISTANCE_FRACTION,
                time / 20.0D,
                new float[] {fog[0], fog[1], fog[2]},
                level.getSkyDarken(partialTick),
                Math.max(0.0F, density));

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The vertices stay in the shared buffer source until endBatch with this same render type
        // flushes them.
        VertexConsumer consumer = buffers.getBuffer(renderType());
        // the camera frame, fetched once: they are the billboard axes of every puff this frame
        Vector3f left = camera.getLeftVector();
        // The camera's left and up vectors are fetched once and used as the billboard axes of
        // every puff this frame.
        Vector3f up = camera.getUpVector();

        // The sink narrows the position to floats and packs the colour before each quad is
        // emitted.
        StormPuffs.Sink sink =
                (x, y, z, w, h, tilt, tile, r, g, b, alpha) -> emit(consumer, (float) x, (float) y, (float) z, w, h, tilt, tile, left, up, argb(alpha, r, g, b));

        // Both calls write into the same consumer, so one endBatch draws the wall and the storms
        // together.
        StormPuffs.wall(views, frame, WALL, sink);
        StormPuffs.storms(views, frame, sink);

        // Draw with the shader fog pushed out to infinity, then restore it.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // The restore sits in finally, so the fog stays correct for later rendering even if
        // endBatch throws.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        try {
            buffers.endBatch(renderType());
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * Packs channels as 0xAARRGGBB; for example, alpha 0.5 rounds 127.5 up to 128, which is 0x80.
     */
    private static int argb(float alpha, float r, float g, float b) {
        return (clamp255(alpha) << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
    }

    private static int clamp255(float v) {
        // Out-of-range inputs saturate: 1.2 scales to 306 and becomes 255, and any negative value
        // becomes 0.
        return Math.max(0, Math.min(255, Math.round(v * 255.0F)));
    }

    /**
     * One camera-facing quad, rotated by {@code tilt} in its own plane. The right edge is {@code -left}.
     */
    private static void emit(
            VertexConsumer consumer,
            float px,
            float py,
            float pz,
            float w,
            float h,
            float tilt,
            int tile,
            Vector3f left,
            Vector3f up,
            int argb) {
        // Rotates the billboard axes by tilt: right = -left·cos + up·sin and up' = left·sin +
        // up·cos. Corners sit at p ± right·w ± up'·h, so the quad is 2w by 2h; at tilt 0, right is
        // -left·w.
        float c = (float) Math.cos(tilt);
        float s = (float) Math.sin(tilt);
        float rx = (-left.x() * c + up.x() * s) * w;
        float ry = (-left.y() * c + up.y() * s) * w;
        float rz = (-left.z() * c + up.z() * s) * w;
        float ux = (left.x() * s + up.x() * c) * h;
        float uy = (left.y() * s + up.y() * c) * h;
        float uz = (left.z() * s + up.z() * c) * h;

        // the atlas is 4 tiles across and 2 down
        float u0 = StormPuffs.tileU(tile) + INSET_U;
        // A tile spans 0.25 by 0.5 in UV, which is 64×64 pixels of the atlas; the insets pull in
        // all four edges.
        float v0 = StormPuffs.tileV(tile) + INSET_V;
        float u1 = StormPuffs.tileU(tile) + 0.25F - INSET_U;
        float v1 = StormPuffs.tileV(tile) + 0.5F - INSET_V;

        // Every vertex is full bright, so the world lightmap does not darken the puffs.
        int packedLight = LightTexture.FULL_BRIGHT;
        // The corners run bottom-left, bottom-right, top-right, top-left, with v1 at the bottom.
        // The normal is fixed at +Y, and NO_CULL keeps both faces visible.
        consumer.addVertex(px - rx - ux, py - ry - uy, pz - rz - uz, argb, u0, v1, OverlayTexture.NO_OVERLAY, packedLight, 0.0F, 1.0F, 0.0F);
        consumer.addVertex(px + rx - ux, py + ry - uy, pz + rz - uz, argb, u1, v1, OverlayTexture.NO_OVERLAY, packedLight, 0.0F, 1.0F, 0.0F);
        consumer.addVertex(px + rx + ux, py + ry + uy, pz + rz + uz, argb, u1, v0, OverlayTexture.NO_OVERLAY, packedLight, 0.0F, 1.0F, 0.0F);
        consumer.addVertex(px - rx + ux, py - ry + uy, pz - rz + uz, argb, u0, v0, OverlayTexture.NO_OVERLAY, packedLight, 0.0F, 1.0F, 0.0F);
    }

    /** Built on first use, registering the atlas texture at the same time. */
    private static RenderType renderType() {
        // ensureTexture runs first so the atlas is registered under TEXTURE before the texture
        // shard refers to it.
        if (renderType == null) {
            ensureTexture();
            // The buffer holds 65536 bytes and is sorted on upload; blending is translucent, with
            // a colour-only write mask so puffs write no depth. The texture is blurred without
            // mipmaps.
            renderType = RenderType.create(
                    "overgrown_vegetation_horde_storm",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, true, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .setOverlayState(RenderStateShard.OVERLAY)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false));
        }
        return renderType;
    }

    /**
     * Ensures the atlas is registered with the texture manager only once.
     */
    private static boolean textureReady;

    private static void ensureTexture() {
        if (!textureReady) {
            Minecraft.getInstance().getTextureManager().register(TEXTURE, new StormTexture());
            textureReady = true;
        }
    }

    /**
     * The generated 256×128 puff atlas, uploaded once through a {@link NativeImage}.
     */
    private static final class StormTexture extends AbstractTexture {

        /**
         * Must run on the render thread. Each ARGB pixel swaps its R and B bytes into
         * NativeImage's layout while keeping A and G; for example, 0xFF112233 becomes 0xFF332211.
         */
        StormTexture() {
            RenderSystem.assertOnRenderThreadOrInit();
            int[] argb = StormPuffs.atlas(); // 0xAARRGGBB
            int w = 256;
            int h = 128;
            // Allocates 256×128 storage at mip level 0; StormPuffs.atlas() must return at least
            // 256·128 ints, or the loop below goes out of bounds.
            TextureUtil.prepareImage(this.getId(), 0, w, h);
            try (NativeImage image = new NativeImage(w, h, false)) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int v = argb[y * w + x];
                        image.setPixelRGBA(x, y, (v & 0xFF00FF00) | ((v >> 16) & 0xFF) | ((v & 0xFF) << 16));
                    }
                }

                // The texture is bound before the upload to offset 0,0; autoClose is false because
                // try-with-resources closes the image.
                this.bind();
                image.upload(0, 0, 0, false);
            }
        }

        /**
         * Only a no-op here, since the pixels were already uploaded by the constructor.
         */
        @Override
        public void load(ResourceManager resourceManager) {
            // Generated in code; nothing to load from resources.
        }
    }

    private HordeStormRenderer() {}
}
