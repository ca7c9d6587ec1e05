/*
 * Renders the overgrown chest block entity as a vanilla-style chest model drawn in two passes. The
 * first uses the chest's own material, tinted green. If the block state has an overgrowth tier
 * above zero, a second pass draws a slightly enlarged overlay texture picked by that tier. Both
 * passes share one facing rotation, one lid angle and one light value, and go through the same
 * part-selection helper so single, left and right halves stay in step. Without a level, the state
 * falls back to a south-facing chest at overgrowth tier 3.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.OvergrownChestBlockEntity;
import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BrightnessCombiner;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public class OvergrownChestRenderer implements BlockEntityRenderer<OvergrownChestBlockEntity> {
    /**
     * Opaque ARGB multiplier for the base pass; renderParts turns it into about 0.56 red, 0.72
     * green and 0.48 blue.
     */
    private static final int BASE_TINT = 0xFF8FB77A;
    /**
     * Indexed by overgrowth tier; slot 0 stays null because tier 0 never reaches the lookup, and
     * higher tiers clamp to the last slot.
     */
    private static final ResourceLocation[] OVERLAYS = new ResourceLocation[] {
            null,
            OvergrownVegetation.id("textures/entity/chest/overgrowth_overlay_1.png"),
            OvergrownVegetation.id("textures/entity/chest/overgrowth_overlay_2.png"),
            OvergrownVegetation.id("textures/entity/chest/overgrowth_overlay_3.png")
    };
    /**
     * Applied about the block centre, so the overlay shell is 3% larger than the base model and
     * sits just outside it rather than on its faces.
     */
    private static final float OVERLAY_SCALE = 1.03F;

    private final ModelPart lid;
    private final ModelPart bottom;
    private final ModelPart lock;
    private final ModelPart doubleLeftLid;
    private final ModelPart doubleLeftBottom;
    private final ModelPart doubleLeftLock;
    private final ModelPart doubleRightLid;
    private final ModelPart doubleRightBottom;
    private final ModelPart doubleRightLock;

    /**
     * Each of the three chest layers supplies its own bottom, lid and lock, kept so renderParts
     * can pick the set that matches the chest type.
     */
    public OvergrownChestRenderer(BlockEntityRendererProvider.Context context) {
        ModelPart single = context.m_173582_(ModelLayers.f_171275_);
        this.bottom = single.m_171324_("bottom");
        this.lid = single.m_171324_("lid");
        this.lock = single.m_171324_("lock");

        ModelPart left = context.m_173582_(ModelLayers.f_171133_);
        this.doubleLeftBottom = left.m_171324_("bottom");
        this.doubleLeftLid = left.m_171324_("lid");
        this.doubleLeftLock = left.m_171324_("lock");

        ModelPart right = context.m_173582_(ModelLayers.f_171134_);
        this.doubleRightBottom = right.m_171324_("bottom");
        this.doubleRightLid = right.m_171324_("lid");
        this.doubleRightLock = right.m_171324_("lock");
    }

    @Override
    public void m_6922_(OvergrownChestBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // No level means the entity is drawn outside the world, as the item renderer does, so a
        // fixed display state is built instead.
        boolean hasLevel = blockEntity.m_58904_() != null;
        BlockState state = hasLevel
                ? blockEntity.m_58900_()
                : ModBlocks.OVERGROWN_CHEST.get().m_49966_()
                    .m_61124_(ChestBlock.f_51478_, Direction.SOUTH)
                    .m_61124_(OvergrownContainers.OVERGROWTH, 3);
        // Skips drawing when the state's block is not a chest block, which the combiner call below
        // needs.
        if (!(state.m_60734_() instanceof AbstractChestBlock<?> chestBlock)) {
            return;
        }

        // States without the chest-type property draw as a single chest.
        ChestType chestType = state.m_61138_(ChestBlock.f_51479_) ? state.m_61143_(ChestBlock.f_51479_) : ChestType.SINGLE;
        poseStack.m_85836_();
        float yaw = state.m_61143_(ChestBlock.f_51478_).m_122435_();
        // Translating to the centre before the yaw rotation and back after it turns the model
        // about the block's middle rather than its corner.
        poseStack.m_252880_(0.5F, 0.5F, 0.5F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);

        DoubleBlockCombiner.NeighborCombineResult<? extends ChestBlockEntity> neighbour = hasLevel
                ? (DoubleBlockCombiner.NeighborCombineResult<? extends ChestBlockEntity>) chestBlock.m_5641_(state, blockEntity.m_58904_(), blockEntity.m_58899_(), true)
                : DoubleBlockCombiner.Combiner::m_6502_;
        // Inverted cubic ease: a lid progress of 0.5 gives raw 0.5 and openness 1 - 0.125 = 0.875,
        // so the lid swings fast and then settles.
        float raw = 1.0F - neighbour.m_5649_(ChestBlock.m_51517_(blockEntity)).get(partialTicks);
        float openness = 1.0F - raw * raw * raw;
        int light = neighbour.m_5649_(new BrightnessCombiner<>()).applyAsInt(packedLight);
        Material material = Sheets.m_110767_(blockEntity, chestType, false);
        VertexConsumer baseConsumer = material.m_119194_(buffers, RenderType::m_110452_);
        renderParts(poseStack, baseConsumer, chestType, openness, light, packedOverlay, BASE_TINT);

        // Reads the tier only when the property exists; tier 0 skips the overlay pass.
        int tier = state.m_61138_(OvergrownContainers.OVERGROWTH) ? state.m_61143_(OvergrownContainers.OVERGROWTH) : 0;
        if (tier > 0) {
            ResourceLocation overlay = OVERLAYS[Math.min(tier, OVERLAYS.length - 1)];
            // Its own push/pop keeps the overlay scale from affecting anything after this pass;
            // the outer pop still undoes the facing rotation.
            poseStack.m_85836_();
            poseStack.m_252880_(0.5F, 0.5F, 0.5F);
            poseStack.m_85841_(OVERLAY_SCALE, OVERLAY_SCALE, OVERLAY_SCALE);
            poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
            VertexConsumer overlayConsumer = buffers.m_6299_(RenderType.m_110458_(overlay));
            renderParts(poseStack, overlayConsumer, chestType, openness, light, packedOverlay, 0xFFFFFFFF);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    private void renderParts(PoseStack poseStack, VertexConsumer consumer, ChestType type, float openness, int light, int overlay, int color) {
        if (type == ChestType.LEFT) {
            renderParts(poseStack, consumer, this.doubleLeftLid, this.doubleLeftLock, this.doubleLeftBottom, openness, light, overlay, color);
        } else if (type == ChestType.RIGHT) {
            renderParts(poseStack, consumer, this.doubleRightLid, this.doubleRightLock, this.doubleRightBottom, openness, light, overlay, color);
        } else {
            renderParts(poseStack, consumer, this.lid, this.lock, this.bottom, openness, light, overlay, color);
        }
    }

    private static void renderParts(PoseStack poseStack, VertexConsumer consumer, ModelPart lidPart, ModelPart lockPart, ModelPart bottomPart, float openness, int light, int overlay, int color) {
        // Openness 0 keeps the lid flat and 1 tilts it by -π/2, a quarter turn; the lock copies
        // the angle so it moves with the lid.
        lidPart.f_104203_ = -(openness * ((float)Math.PI / 2F));
        lockPart.f_104203_ = lidPart.f_104203_;
        float r = (float)(color >> 16 & 255) / 255.0F;
        float g = (float)(color >> 8 & 255) / 255.0F;
        float b = (float)(color & 255) / 255.0F;
        // The unsigned shift keeps alpha positive, so 0xFF gives 1.0 rather than a sign-extended
        // negative value.
        float a = (float)(color >>> 24) / 255.0F;
        lidPart.m_104306_(poseStack, consumer, light, overlay, r, g, b, a);
        lockPart.m_104306_(poseStack, consumer, light, overlay, r, g, b, a);
        bottomPart.m_104306_(poseStack, consumer, light, overlay, r, g, b, a);
    }
}
