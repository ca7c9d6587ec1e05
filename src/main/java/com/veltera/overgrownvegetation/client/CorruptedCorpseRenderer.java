/*
 * Draws corpse block entities through GeckoLib using per-species assets from CorruptedCorpseModel.
 * Bodies whose block has no species are skipped. Three layers are added: glow (lit while the
 * species is unknown or the body is still intact), wool, and held item. Render types depend only
 * on the texture. They are precomputed in `BATCHED_TYPES`, handed out by `FixedBuffers`, and ended
 * by `AfterBlockEntities` once the block-entity stage is done. `rotateBlock` places and turns the
 * body by its exact offset or pose centre and its yaw, and `scaleModelForRender` applies the
 * pose's render scale.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.client.corpse.ClientCorpseCollapse;
import com.veltera.overgrownvegetation.client.corpse.CorpsePoses;
import com.veltera.overgrownvegetation.corpse.CorpseSpecies;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** Corpse renderer — {@link CorruptedCorpseModel}'s per-corpse assets, block-model fallback. */
public class CorruptedCorpseRenderer extends GeoBlockRenderer<CorruptedCorpseBlockEntity> {

    /**
     * Returned as this renderer's view distance in blocks.
     */
    private static final int VIEW_DISTANCE = 24;

    public CorruptedCorpseRenderer() {
        super(new CorruptedCorpseModel());
        // The glow shows while the block has no species or while `isIntact` reports that the burst
        // has not yet reached the texture swap.
        addRenderLayer(new G1Glow<>(this, block -> {
            String species = CorpseSpecies.speciesOf(block.m_58900_().m_60734_());
            return species == null || CorruptedCorpseModel.isIntact(block, species);
        }));
        addRenderLayer(new G1WoolLayer.Corpse(this));
        // An empty held stack becomes null, so the item layer gets nothing to draw.
        addRenderLayer(new G1HeldItemLayer<>(this, b -> b.heldItem().m_41619_() ? null : b.heldItem()));
    }

    public int m_142163_() {
        return VIEW_DISTANCE;
    }

    /**
     * `getRenderType` and `BATCHED_TYPES` both go through this method, so the types drawn into
     * match the ones handed out and ended.
     */
    static RenderType renderTypeFor(ResourceLocation texture) {
        return RenderType.m_110443_(texture, false);
    }

    /** The texture alone decides the render type, so corpses sharing a texture share one buffer. */
    @Override
    public RenderType getRenderType(CorruptedCorpseBlockEntity animatable,
                                    ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource,
                                    float partialTick) {
        // Only the texture is used; the block entity, buffer source and partial tick are ignored.
        return renderTypeFor(texture);
    }

    /** Hands every batched corpse render type to the given registrar. */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class FixedBuffers {
        private FixedBuffers() {}

        /**
         * Passes each precomputed type to the consumer once, in list order.
         */
        public static void onRegisterRenderBuffers(Consumer<RenderType> consumer) {
            for (RenderType rt : CorruptedCorpseRenderer.BATCHED_TYPES) consumer.accept(rt);
        }
    }

    /** One render type per distinct corpse texture, computed once. */
    static final List<RenderType> BATCHED_TYPES = CorruptedCorpseModel.textures().stream()
            .map(CorruptedCorpseRenderer::renderTypeFor).distinct().toList();

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation",
            bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class AfterBlockEntities {
        private AfterBlockEntities() {}

        // Ends every batched corpse buffer once block entities have been drawn.
        @SubscribeEvent
        public static void onCorruptedCorpseRendererAfterBlockEntities(RenderLevelStageEvent e) {
            // The event fires once per level stage, so every stage but `AFTER_BLOCK_ENTITIES`
            // returns at once.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            // Ends each corpse type's batch on the main buffer source, so geometry queued while
            // block entities were drawn is flushed at this stage.
            for (RenderType rt : CorruptedCorpseRenderer.BATCHED_TYPES) buffers.m_109912_(rt);
        }
    }

    @Override
    public void defaultRender(PoseStack poseStack, CorruptedCorpseBlockEntity animatable,
                              MultiBufferSource bufferSource,
                              @Nullable RenderType renderType,
                              @Nullable VertexConsumer buffer,
                              float yaw, float partialTick, int packedLight) {
        // A body block with no species has no geo model here, so this renderer draws nothing for
        // it.
        if (!CorruptedCorpseModel.hasGeoModel(animatable.m_58900_().m_60734_())) {
            return;
        }
        // Removed block entities are not drawn.
        if (animatable.m_58901_()) return;
        // Report where the body is actually drawn, with the level's game time.
        if (animatable.hasExactOffset() && animatable.m_58904_() != null) {
            BlockPos at = animatable.m_58899_();
            // X and Z take the block centre (+0.5) plus the offset, while Y starts at the block's
            // base. For example, block (10, 64, -3) with offsets (0.2, 0.1, -0.4) reports (10.7,
            // 64.1, -2.9).
            ClientCorpseCollapse.corpseDrawn(
                    at.m_123341_() + 0.5 + animatable.offsetX(),
                    at.m_123342_() + animatable.offsetY(),
                    at.m_123343_() + 0.5 + animatable.offsetZ(),
                    animatable.m_58904_().m_46467_());
        }
        super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
    }

    @Nullable
    private static CorpsePoses.Pose poseOf(CorruptedCorpseBlockEntity animatable) {
        String species = CorpseSpecies.speciesOf(animatable.m_58900_().m_60734_());
        // Null when the body block has no species.
        return species == null ? null : CorpsePoses.get(species);
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // `rotateBlock` gets no block entity, so it reads the renderer's current one. A null
        // entity or a missing pose falls back to the default facing rotation.
        CorruptedCorpseBlockEntity animatable = this.animatable;
        CorpsePoses.Pose pose = animatable == null ? null : poseOf(animatable);
        if (pose == null) { super.rotateBlock(facing, poseStack); return; }

        float scale = pose.renderScale();
        float yaw = animatable.yaw();
        // Rotates about Y by 180 minus yaw degrees; a yaw of 90 gives 90°, and a yaw of 180 gives
        // no turn.
        Quaternionf facingQuat = Axis.f_252436_.m_252977_(180.0F - yaw);

        // Offsets are divided by the scale so the later scaling restores them. With scale 1.5, an
        // offset of 0.6 is translated by 0.4.
        if (animatable.hasExactOffset()) {
            // Exact offset, divided by the render scale applied later.
            poseStack.m_85837_(
                    animatable.offsetX() / scale,
                    animatable.offsetY() / scale,
                    animatable.offsetZ() / scale);
        } else {
            // Recentre on the pose's centre, rotated with the corpse's yaw.
            Vector3f offset = new Vector3f(
                    -pose.center()[0] / 16.0F, 0.0F, pose.center()[1] / 16.0F);
            // Pose centres are in sixteenths of a block, so a centre of (8, 4) becomes (-0.5, 0,
            // 0.25). At yaw 180 the rotation leaves this unchanged, and the stack then moves by
            // (0.5, 0, -0.25).
            facingQuat.transform(offset);
            poseStack.m_252880_(-offset.x, 0.0F, -offset.z);
        }
        // The turn comes after the translation, so the model rotates about the shifted origin.
        poseStack.m_252781_(facingQuat);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    CorruptedCorpseBlockEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        CorpsePoses.Pose pose = poseOf(animatable);
        // The pose's render scale multiplies both width and height; with no pose, the scale stays
        // 1.
        float s = pose == null ? 1.0F : pose.renderScale();
        super.scaleModelForRender(widthScale * s, heightScale * s, poseStack, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }

    // The block's box grown by three blocks, so a posed body reaching past its block stays in bounds.
    public AABB getRenderBoundingBox(CorruptedCorpseBlockEntity animatable) {
        // A unit block box inflated by 3 on every side spans seven blocks along each axis.
        return new AABB(animatable.m_58899_()).m_82400_(3.0);
    }
}
