/*
 * Draws a held prey creature in a Meganeura's mouth whenever the entity reports a prey type to
 * display. On each render of the head bone it fetches a reusable client-side entity of that type
 * and places it at the carrier's position. It scales the prey so its largest dimension fits a
 * fixed size, offsets it into the mouth, and hands it to the vanilla entity render dispatcher.
 * Dummy entities are cached per layer and per client level, and event handlers empty every live
 * layer's cache on logout or client level unload.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.MeganeuraEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MeganeuraPreyLayer extends GeoRenderLayer<MeganeuraEntity> {
    /**
     * Only the bone with exactly this name draws the prey; calls for every other bone return at
     * once.
     */
    private static final String HEAD_BONE = "bone";

    private static final float MOUTH_X = 0.0F;
    private static final float MOUTH_Y = 3.2F;
    private static final float MOUTH_Z = -9.5F;
    private static final float PREY_SIZE = 0.45F;
    /**
     * Caps the scale at 1 so small prey are never drawn larger than normal.
     */
    private static final float MAX_SCALE = 1.0F;
    private static final float PREY_YAW = 90.0F;
    /**
     * Part of the prey's scaled half-width, in blocks, that stays sunk into the mouth; any larger
     * half-width pushes the prey forward by the excess.
     */
    private static final float BITE_DEPTH = 0.12F;

    /**
     * Static, so it covers every instance; true while the dispatcher draws a prey, so a nested
     * call into this layer during that draw returns early.
     */
    private static boolean rendering;

    /**
     * Type to dummy entity used only for drawing; a null value marks a type that failed to create
     * or render, and it is not retried until the cache is cleared.
     */
    private final Map<EntityType<?>, Entity> preyCache = new HashMap<>();
    /**
     * Level the cached entities were created in; resolvePrey clears the cache when the client
     * level differs.
     */
    private Level cachedLevel;

    /**
     * Weakly held, so forgetAll can reach every constructed layer without keeping discarded
     * renderers alive.
     */
    private static final Set<MeganeuraPreyLayer> INSTANCES =
            Collections.newSetFromMap(new WeakHashMap<>());

    public MeganeuraPreyLayer(GeoRenderer<MeganeuraEntity> renderer) {
        super(renderer);
        INSTANCES.add(this);
    }

    /**
     * Drops every cached dummy and level reference from all live layers, so no dummy outlives its
     * world.
     */
    private static void forgetAll() {
        for (MeganeuraPreyLayer layer : INSTANCES) {
            layer.preyCache.clear();
            layer.cachedLevel = null;
        }
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgetLevel {
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            forgetAll();
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            // Only client levels feed the cache, so server-side unloads are ignored.
            if (event.getLevel().isClientSide()) {
                forgetAll();
            }
        }

        private ForgetLevel() {
        }
    }

    @Override
    public void renderForBone(PoseStack poseStack, MeganeuraEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (rendering || !HEAD_BONE.equals(bone.getName())) {
            return;
        }
        EntityType<?> type = animatable.getPreyDisplay();
        // Nothing to show, or the prey has the carrier's own type, which is skipped.
        if (type == null || type == animatable.getType()) {
            return;
        }
        Entity prey = resolvePrey(type);
        if (prey == null) {
            return;
        }
        // Syncing the old position with the new one means interpolation at partialTick produces no
        // drift.
        prey.setPos(animatable.getX(), animatable.getY(), animatable.getZ());
        prey.setOldPosAndRot();
        EntityDimensions size = type.getDimensions();
        // The 0.05 floor keeps a zero-sized type from dividing by zero; a 0.6 by 1.8 prey gives
        // 0.45 / 1.8 = 0.25, while a 0.3 by 0.3 prey gives 1.5, capped to 1.0.
        float scale = Math.min(MAX_SCALE, PREY_SIZE / Math.max(Math.max(size.width(), size.height()), 0.05F));
        // A 2.0 by 2.0 prey scales by 0.225, so 1.0 * 0.225 - 0.12 = 0.105 blocks forward; a
        // 0.6-wide prey at 0.25 gives a negative value, clamped to 0.
        float bite = Math.max(0.0F, size.width() * 0.5F * scale - BITE_DEPTH);
        poseStack.pushPose();
        // Mouth offsets are in model pixels; 16 pixels per block
        poseStack.translate(-MOUTH_X / 16.0F, MOUTH_Y / 16.0F, MOUTH_Z / 16.0F - bite);
        // The scale comes after the mouth translation, so the offset stays in model units while
        // the prey shrinks about the mouth point.
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(PREY_YAW));
        // Runs after the scale and yaw, in the prey's own units, so the prey is centred vertically
        // on the mouth point.
        poseStack.translate(0.0F, -size.height() * 0.5F, 0.0F);
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Shadows are off for the nested draw; the finally block turns them back on.
        dispatcher.setRenderShadow(false);
        rendering = true;
        try {
            // The pose stack already holds the bone transform, so the prey is drawn at zero offset
            // and zero yaw.
            dispatcher.render(prey, 0.0, 0.0, 0.0, 0.0F, partialTick, poseStack, bufferSource, packedLight);
        } catch (Exception ignored) {
            // A failing type is cached as null so later frames skip it.
            preyCache.put(type, null);
        } finally {
            // Runs even if rendering throws, so the flag, the shadow setting and the pose stack
            // depth are always restored.
            rendering = false;
            dispatcher.setRenderShadow(true);
            poseStack.popPose();
        }
    }

    @Nullable
    private Entity resolvePrey(EntityType<?> type) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        if (cachedLevel != level) {
            cachedLevel = level;
            preyCache.clear();
        }
        // Uses containsKey rather than a null check, so a cached failure is returned without a
        // retry.
        if (preyCache.containsKey(type)) {
            return preyCache.get(type);
        }
        Entity prey = null;
        try {
            prey = type.create(level);
            if (prey != null) {
                // Resets to origin and zero rotation so the dummy carries no pose of its own into
                // the render.
                prey.setPos(0.0, 0.0, 0.0);
                prey.setYRot(0.0F);
                prey.setXRot(0.0F);
                prey.setOldPosAndRot();
            }
        } catch (Exception ignored) {
            prey = null;
        }
        // Caches null results too, so a type that cannot be created is tried once per cache
        // lifetime.
        preyCache.put(type, prey);
        return prey;
    }
}
