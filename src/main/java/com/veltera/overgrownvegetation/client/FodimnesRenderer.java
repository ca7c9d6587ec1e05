/*
 * Draws the Fodimnes as a head, drawn by the regular GeckoLib entity path, plus seventeen
 * separately drawn body parts. Each part's position and orientation come from the entity every
 * frame. render chooses between an egg preview, which is shifted as one unit, and the live case,
 * where a buried head is not drawn and casts no shadow. renderBody walks parts 1 to 17, builds
 * each part's transform on the pose stack and hands it to the segment or tail renderer. partLight
 * samples world light at each part and looks ahead and behind when the part sits inside earth.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.entity.FodimnesEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FodimnesRenderer extends GeoEntityRenderer<FodimnesEntity> {

    // Parts 1 to 16 share the segment model; part 17 is the tail.
    private final FodimnesPartRenderer segmentRenderer =
            new FodimnesPartRenderer(new FodimnesPartModel("fodimnes_segment"));
    private final FodimnesPartRenderer tailRenderer =
            new FodimnesPartRenderer(new FodimnesPartModel("fodimnes_tail"));

    // Render-time position and orientation scratch, reused for every part.
    private final Vector3d partAxis = new Vector3d();
    /**
     * partAxis is filled in renderBody and then read by partLight for the same part, so partLight
     * gives the right answer only right after renderAxis has run for that segment.
     */
    private final Quaternionf partFrame = new Quaternionf();
    /**
     * headFrame is used only by applyRotations, which keeps the head's orientation apart from the
     * body loop's partFrame.
     */
    private final Quaternionf headFrame = new Quaternionf();

    public FodimnesRenderer(EntityRendererProvider.Context context) {
        super(context, new FodimnesModel());
        // 0.35 is also the radius that render restores each frame while the head is not buried.
        this.shadowRadius = 0.35f;
    }

    @Override
    public void render(FodimnesEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Nothing at all is drawn until the entity reports that it is visually ready.
        if (!entity.isVisualReady()) {
            return;
        }

        // In egg preview, the head is drawn without the burial check and the body without the
        // invisibility check, both inside one pushed pose moved by eggShift; the pop undoes that
        // shift.
        if (entity.isEggPreview()) {
            Vec3 shift = entity.eggShift();
            poseStack.pushPose();
            poseStack.translate(shift.x, shift.y, shift.z);
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            renderBody(entity, partialTick, poseStack, bufferSource, packedLight);
            poseStack.popPose();
            return;
        }

        // Part 0 is the head. The shadow is set again every frame, so it comes back as soon as the
        // head surfaces, while the body can still show around a buried head.
        boolean headVisible = !entity.isPartBuried(0);
        this.shadowRadius = headVisible ? 0.35f : 0.0f;
        if (headVisible) {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }

        // The body segments are skipped while the entity is invisible.
        if (!entity.isInvisible()) {
            renderBody(entity, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    @Override
    protected void applyRotations(FodimnesEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float scale) {
        // Rotate the head about its pivot height.
        float pivotY = 0.26875f;
        poseStack.translate(0.0f, pivotY, 0.0f);
        poseStack.mulPose(entity.renderFrame(0, partialTick, headFrame));
        poseStack.translate(0.0f, -pivotY, 0.0f);
    }

    private void renderBody(FodimnesEntity entity, float partialTick, PoseStack poseStack,
                            MultiBufferSource bufferSource, int packedLight) {
        // Part positions are in world space; offset them by the interpolated entity position.
        double rootX = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double rootY = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double rootZ = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        // getScale is applied to every part below and also stretches the light probe distance in
        // partLight.
        float uniformScale = entity.getScale();
        // Same pivot height as the head.
        float pivotY = 0.26875f;

        // Index 17 is the tail and 1 to 16 are segments. Buried parts are skipped entirely,
        // including their light lookup.
        for (int segment = 1; segment <= 17; segment++) {
            if (entity.isPartBuried(segment)) {
                continue;
            }

            // Both calls fill the reused scratch objects: partAxis gets the part's world position
            // and partFrame its orientation at this partial tick.
            entity.renderAxis(segment, partialTick, partAxis);
            entity.renderFrame(segment, partialTick, partFrame);

            // The taper scales only the cross-section, not the length.
            float squash = FodimnesEntity.partTaper(segment);

            // The order matters: move to the part relative to the entity origin, rotate by its
            // frame, scale, squash X and Y, then drop by the pivot so the model's pivot lands on
            // the part. For example, with scale 2 and taper 0.5, X and Y end at 1 and Z stays at
            // 2.
            poseStack.pushPose();
            poseStack.translate(partAxis.x - rootX, partAxis.y - rootY, partAxis.z - rootZ);
            poseStack.mulPose(partFrame);
            poseStack.scale(uniformScale, uniformScale, uniformScale);
            poseStack.scale(squash, squash, 1.0f);
            poseStack.translate(0.0f, -pivotY, 0.0f);

            // This runs after renderAxis, so partLight reads this part's position from partAxis.
            int partLight = partLight(entity, segment, packedLight);
            FodimnesPartRenderer renderer = segment <= 16 ? segmentRenderer : tailRenderer;
            renderer.renderPart(poseStack, entity.part(segment), bufferSource, partLight, partialTick);

            poseStack.popPose();
        }
    }

    /**
     * Returns the given light unchanged in egg preview; otherwise, when the part's block is not
     * earth, it returns the world light at that block.
     */
    private int partLight(FodimnesEntity entity, int segment, int packedLight) {
        if (entity.isEggPreview()) {
            return packedLight;
        }

        Level level = entity.level();
        BlockPos at = BlockPos.containing(partAxis.x, partAxis.y, partAxis.z);
        if (!FodimnesEntity.isEarth(level, at)) {
            return LevelRenderer.getLightColor(level, at);
        }

        // Inside earth, take the brightest light just ahead of or behind the part,
        // falling back to the entity's light if both are earth too.
        Vec3 forward = entity.partForward(segment);
        // The probes sit 0.4 blocks times the scale along the part's forward vector, once behind
        // it (sign -1) and once ahead (sign 1); a scale of 2 puts them 0.8 blocks each way.
        double reach = 0.4 * entity.getScale();
        // -1 means no open probe has been found yet; any real sample is 0 or more and replaces it.
        int block = -1;
        int sky = -1;
        for (int sign = -1; sign <= 1; sign += 2) {
            BlockPos probe = BlockPos.containing(
                    partAxis.x + forward.x * reach * sign,
                    partAxis.y + forward.y * reach * sign,
                    partAxis.z + forward.z * reach * sign);
            if (FodimnesEntity.isEarth(level, probe)) {
                continue;
            }
            int light = LevelRenderer.getLightColor(level, probe);
            // The block and sky maxima are kept apart, so the result can mix block light from one
            // probe with sky light from the other.
            block = Math.max(block, LightTexture.block(light));
            sky = Math.max(sky, LightTexture.sky(light));
        }
        return block < 0 ? packedLight : LightTexture.pack(block, sky);
    }

    // Also consider the light at the mouth probe position.
    @Override
    protected int getBlockLightLevel(FodimnesEntity entity, BlockPos pos) {
        // Because the maximum is taken, the mouth probe can only brighten the head and never
        // darken it: block light 3 at pos and 12 at the probe gives 12.
        return Math.max(super.getBlockLightLevel(entity, pos),
                entity.level().getBrightness(LightLayer.BLOCK, entity.mouthLightProbe()));
    }

    @Override
    protected int getSkyLightLevel(FodimnesEntity entity, BlockPos pos) {
        // The same maximum rule applies to sky light, read at the same probe position.
        return Math.max(super.getSkyLightLevel(entity, pos),
                entity.level().getBrightness(LightLayer.SKY, entity.mouthLightProbe()));
    }

    // No death tilt.
    @Override
    protected float getDeathMaxRotation(FodimnesEntity entity) {
        return 0.0f;
    }
}
