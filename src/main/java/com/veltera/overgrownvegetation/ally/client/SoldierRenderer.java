/*
 * Renders soldiers with the vanilla player model, picking the skin from the entity's kind and
 * setting the arm poses from aiming and the held item before each draw. A static table maps each
 * kind to its texture. Those textures plus the HK416 texture form the list of render types that
 * get dedicated buffers at registration time, and AfterEntities flushes them once entities have
 * been drawn. Registration and flushing read the same list, so a type added to it is handled by
 * both.
 */
package com.veltera.overgrownvegetation.ally.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.ally.SoldierEntity;
import com.veltera.overgrownvegetation.ally.SoldierKind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.client.RegisterRenderBuffersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Renders a soldier with the player humanoid model and the matching per-kind texture.
 * <p>
 * The soldier textures and the HK416 texture get dedicated render buffers, which
 * {@link AfterEntities} ends explicitly at the {@code AFTER_ENTITIES} /
 * {@code AFTER_BLOCK_ENTITIES} render stages.
 */
public class SoldierRenderer extends HumanoidMobRenderer<SoldierEntity, PlayerModel<SoldierEntity>> {

    /**
     * Filled once in the static block for every kind in values(), so getTextureLocation finds an
     * entry for each kind.
     */
    private static final Map<SoldierKind, ResourceLocation> TEXTURES = new EnumMap<>(SoldierKind.class);
    private static final List<RenderType> BATCHED_TYPES = new ArrayList<>();
    static {
        for (SoldierKind kind : SoldierKind.values()) {
            TEXTURES.put(kind, ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                    "textures/entity/soldier/" + kind.id + ".png"));
        }
        // Translucent batches for the soldier textures, plus a cutout batch for the held HK416.
        for (ResourceLocation texture : TEXTURES.values()) {
            BATCHED_TYPES.add(RenderType.entityTranslucent(texture));
        }
        // Added after the soldier textures, so the list holds one translucent type per kind
        // followed by one cutout type.
        BATCHED_TYPES.add(RenderType.entityCutoutNoCull(Hk416Renderer.TEXTURE));
    }

    public SoldierRenderer(EntityRendererProvider.Context context) {
        // The false flag builds the wide-arm player model rather than the slim one, and 0.5f is
        // the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    static void registerBuffers(RegisterRenderBuffersEvent event) {
        for (RenderType renderType : BATCHED_TYPES) {
            event.registerRenderBuffer(renderType);
        }
    }

    /**
     * Ends the soldier's batches after the entity and block-entity render stages.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class AfterEntities {
        @SubscribeEvent
        public static void onRenderLevelStage(net.minecraftforge.client.event.RenderLevelStageEvent event) {
            // Every other stage returns at once. Flushing at both stages also draws buffers filled
            // during block-entity rendering.
            if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES
                    && event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                return;
            }
            MultiBufferSource.BufferSource bufferSource =
                    net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
            // endBatch draws and clears whatever is queued for that render type, and a type with
            // nothing queued has nothing to draw.
            for (RenderType renderType : BATCHED_TYPES) {
                bufferSource.endBatch(renderType);
            }
        }

        private AfterEntities() {}
    }

    @Override
    public ResourceLocation getTextureLocation(SoldierEntity entity) {
        return TEXTURES.get(entity.kind());
    }

    @Override
    public void render(SoldierEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // One model instance is shared by every soldier this renderer draws, so both arm poses are
        // set on each call before super.render reads them. For example, an aiming soldier with an
        // empty main hand gets EMPTY, not CROSSBOW_HOLD.
        PlayerModel<SoldierEntity> model = getModel();
        // Aiming holds the gun up; otherwise the arm holds the item or hangs empty.
        model.rightArmPose = entity.isAiming() && !entity.getMainHandItem().isEmpty()
                ? HumanoidModel.ArmPose.CROSSBOW_HOLD
                : (entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM);
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
