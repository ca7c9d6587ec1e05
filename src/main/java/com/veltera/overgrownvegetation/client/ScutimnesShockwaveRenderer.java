package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.ScutimnesShockwave;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Quaternionf;

/**
 * Draws a Scutimnes shockwave: the blocks of each column lift as the wave
 * reaches them and then set back down, tilting while they move.
 *
 * <p>Blocks are drawn as block models from the block atlas.
 */
public class ScutimnesShockwaveRenderer extends EntityRenderer<ScutimnesShockwave> {
    /** Exponent applied to the lift progress before it is fed to the sine curves. */
    private static final double CURVE_SKEW = 0.65;
    private static final float TILT_MAX_DEG = 20.0F;
    /** {@link #TILT_MAX_DEG} in radians. */
    private static final float TILT_MAX = 0.34906584F;

    /**
     * Below this lift a block is indistinguishable from unmoved, so it is
     * skipped rather than drawn at (or right at) its resting height.
     */
    private static final float MIN_VISIBLE_LIFT = 0.02F;

    /**
     * Cached because an enum's values() returns a fresh array on every call.
     */
    private static final Direction[] SIDES = Direction.values();

    private final BlockRenderDispatcher blocks;
    private final BlockColors colors;
    /**
     * Private generator, reseeded before each model query so the random variant always matches the
     * one the block's position seed selects.
     */
    private final RandomSource random = RandomSource.create();

    public ScutimnesShockwaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockRenderDispatcher();
        this.colors = Minecraft.getInstance().getBlockColors();
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(ScutimnesShockwave entity) {
        // The block quads carry block-atlas UVs, so the entity's texture is the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public void render(ScutimnesShockwave shockwave, float yaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        final Level level = shockwave.level();
        final double time = shockwave.f_19797_ + partialTicks;

        // The pose stack is relative to the entity, so block positions are
        // offset by its interpolated position.
        final double dx = Mth.lerp(partialTicks, shockwave.f_19854_, shockwave.getX());
        final double dy = Mth.lerp(partialTicks, shockwave.f_19855_, shockwave.getY());
        final double dz = Mth.lerp(partialTicks, shockwave.f_19856_, shockwave.getZ());

        for (ScutimnesShockwave.Column column : shockwave.columns()) {
            // Progress through an 8-tick window from the column's arrival, e.g. time 13.5 with
            // arriveTick 10 gives p = 0.4375. Columns outside (0, 1) are either not reached yet or
            // already settled.
            final double p = (time - column.arriveTick()) / 8.0;
            if (p <= 0.0 || p >= 1.0) {
                continue;
            }

            // One bump, up and back down, over the column's lift window.
            final float eased = (float) Math.pow(p, CURVE_SKEW);
            // eased reaches 0.5, the full lift, at p ≈ 0.344, so a block rises faster than it
            // settles.
            final float lift = column.lift() * Mth.sin((float) Math.PI * eased);
            if (lift < MIN_VISIBLE_LIFT) {
                continue;
            }

            // Only MODEL-shaped states have baked quads to draw. The identity comparison works
            // because block states are shared canonical instances.
            final BlockState state = column.state();
            final BlockPos foot = column.pos();
            // A column whose block has been changed mid-wave has nothing left to show; drawing
            // the stale state would put the missing block back.
            if (state.getRenderShape() != RenderShape.MODEL || level.getBlockState(foot) != state) {
                continue;
            }

            // Tilt swings one way during the first half of the lift and back the other way
            // during the second, scaled by the column's lift up to 1.
            final float tilt = ScutimnesShockwaveRenderer.TILT_MAX * Mth.sin((float) (2.0 * Math.PI) * eased)
                    * Math.min(1.0F, column.lift());

            // Every push must be matched by the pop below; all the skips above happen before the
            // push.
            poseStack.pushPose();
            // Move to the block's centre, raised by the lift, so the tilt and the narrowing pivot
            // there.
            poseStack.translate(foot.getX() - dx + 0.5, foot.getY() - dy + lift + 0.5, foot.getZ() - dz + 0.5);
            // Tilt peaks at eased 0.25 and 0.75 and is zero at the lift peak (0.5). Near-zero
            // angles skip the rotation.
            if (Math.abs(tilt) > 0.001F) {
                // The horizontal perpendicular of the column's outward direction, found by
                // rotating it a quarter turn.
                poseStack.mulPose(new Quaternionf().rotationAxis(tilt, column.outZ(), 0.0F, -column.outX()));
            }
            // Narrow the block horizontally about its centre.
            poseStack.scale(column.inset(), 1.0F, column.inset());
            // Back to the block's corner, since baked quads span 0 to 1 in model space.
            poseStack.translate(-0.5, -0.5, -0.5);

            // Light is sampled above the foot because the block's own cell is usually unlit once
            // it is solid.
            drawBlock(level, state, foot, poseStack.last(), buffers,
                    LevelRenderer.getLightColor(level, foot.above()));

            poseStack.popPose();
        }
    }

    /**
     * Draws all six sides plus the unculled quads with no face culling, because the lifted block
     * has no neighbours hiding its faces.
     */
    private void drawBlock(Level level, BlockState state, BlockPos pos, PoseStack.Pose pose,
                           MultiBufferSource buffers, int packedLight) {
        final BakedModel model = blocks.getBlockModel(state);
        final long seed = state.getSeed(pos);
        this.random.setSeed(seed);

        for (RenderType renderType : model.getRenderTypes(state, this.random, ModelData.EMPTY)) {
            final VertexConsumer consumer = buffers.getBuffer(
                    RenderTypeHelper.getEntityRenderType(renderType, false));
            for (Direction direction : SIDES) {
                // Reset so each face query sees the same seed, as placed-block rendering does.
                this.random.setSeed(seed);
                emit(level, state, pos, pose, consumer,
                        model.getQuads(state, direction, this.random, ModelData.EMPTY, renderType), packedLight);
            }
            this.random.setSeed(seed);
            // The null direction yields the quads that are not tied to any face.
            emit(level, state, pos, pose, consumer,
                    model.getQuads(state, null, this.random, ModelData.EMPTY, renderType), packedLight);
        }
    }

    /**
     * Untinted quads stay white so the texture colours pass through unchanged; alpha is always 1.
     */
    private void emit(Level level, BlockState state, BlockPos pos, PoseStack.Pose pose,
                      VertexConsumer consumer, List<BakedQuad> quads, int packedLight) {
        for (BakedQuad quad : quads) {
            float red = 1.0F;
            float green = 1.0F;
            float blue = 1.0F;
            if (quad.isTinted()) {
                // The tint is packed 0xRRGGBB, e.g. 0x80FF00 gives red 128/255 ≈ 0.502, green 1.0
                // and blue 0.
                final int tint = this.colors.getColor(state, level, pos, quad.getTintIndex());
                red = (tint >> 16 & 255) / 255.0F;
                green = (tint >> 8 & 255) / 255.0F;
                blue = (tint & 255) / 255.0F;
            }
            consumer.putBulkData(pose, quad, red, green, blue, 1.0F, packedLight, OverlayTexture.NO_OVERLAY);
        }
    }
}
