/*
 * Draws a hive vine entity as a square textured tube that follows a quadratic Bézier curve from
 * the entity's origin to its anchor, bent so its midpoint passes through the center of the
 * entity's bounding box. render samples the curve at SEGMENTS + 1 points and builds a ring of four
 * corners around each sample. It then joins each pair of neighbouring rings with four quads
 * through addQuad. lightAt supplies the light for each ring from the block that holds its sample
 * point, and that value is reused while consecutive samples stay in the same block.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.HiveVineEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class HiveVineRenderer extends EntityRenderer<HiveVineEntity> {
    /**
     * Number of curve intervals; the loop samples SEGMENTS + 1 points, so 20 gives 21 rings and 20
     * tube sections of four quads each, 80 quads in all.
     */
    private static final int SEGMENTS = 20;
    /**
     * World length covered by one repeat of the texture along V; with this at 1, a vine whose ends
     * are 6 blocks apart repeats the texture 6 times.
     */
    private static final float TILE_LENGTH = 1.0F;
    /**
     * Cross-section size before thickness scaling; render halves it, so the default thickness of 1
     * gives a half-width of 0.45 and a tube 0.9 blocks across.
     */
    private static final float BASE_WIDTH = 0.9F;
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/overgrown_liana_vine.png");
    /**
     * Quads carry position, color, UV and lightmap and use the text shader with translucent
     * blending; culling is off so each face shows from both sides whatever its winding.
     */
    private static final RenderType VINE_TYPE = RenderType.create(
            "overgrown_vegetation_hive_vine",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_TEXT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false)
    );

    public HiveVineRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The vine casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(HiveVineEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(HiveVineEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Vec3 origin = entity.getOrigin();
        Vec3 anchor = entity.getAnchor();

        // If either endpoint is exactly the world origin, nothing is drawn, and super.render is
        // skipped as well.
        if (origin.lengthSqr() == 0.0D || anchor.lengthSqr() == 0.0D) {
            return;
        }

        // Control point chosen so the quadratic curve passes through the entity's center at its midpoint
        Vec3 control = new Vec3(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ())
                .scale(2.0D)
                .subtract(origin.add(anchor).scale(0.5D));
        // Curve points are in world coordinates, so subtracting the entity position makes them
        // local to where the pose matrix draws this entity.
        Vec3 renderOrigin = new Vec3(entity.getX(), entity.getY(), entity.getZ());
        // Half-width of the tube, with the config thickness clamped to at least 1; a thickness of
        // 3 gives 0.9 * 3 * 0.5 = 1.35, a tube 2.7 blocks across.
        float width = BASE_WIDTH * Math.max(1, OvergrownVegetationConfig.COMMON.hiveNodeVineThickness.get()) * 0.5F;
        VertexConsumer buffer = bufferSource.getBuffer(VINE_TYPE);
        Matrix4f matrix4f = poseStack.last().pose();
        float tileRepeat = TILE_LENGTH;
        // V is scaled by the straight distance between the ends, not by the curve's length, so on
        // a strongly bent vine the texture is stretched a little.
        float tailLength = (float) origin.distanceTo(anchor);
        // Each array holds one ring's four corners as x, y, z triples; the two arrays are swapped
        // after each sample so the loop allocates nothing.
        float[] previous = new float[12];
        float[] current = new float[12];
        int previousLight = packedLight;
        float previousV = 0.0F;
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        // Block of the last light sample; these zeros are never read, because the reuse check
        // requires i > 0.
        int previousLightX = 0;
        int previousLightY = 0;
        int previousLightZ = 0;

        for (int i = 0; i <= SEGMENTS; i++) {
            float progress = i / (float) SEGMENTS;
            float inverse = 1.0F - progress;
            // B(t) = (1-t)²·origin + 2(1-t)t·control + t²·anchor; at t = 0.5 this is 0.25·origin +
            // 0.5·control + 0.25·anchor, which equals the entity center given how control was
            // built.
            double x = inverse * inverse * origin.x + 2.0F * inverse * progress * control.x + progress * progress * anchor.x;
            double y = inverse * inverse * origin.y + 2.0F * inverse * progress * control.y + progress * progress * anchor.y;
            double z = inverse * inverse * origin.z + 2.0F * inverse * progress * control.z + progress * progress * anchor.z;
            float localX = (float) (x - renderOrigin.x);
            float localY = (float) (y - renderOrigin.y);
            float localZ = (float) (z - renderOrigin.z);
            int lx = Mth.floor(x);
            int ly = Mth.floor(y);
            int lz = Mth.floor(z);
            // The first sample always queries the level; later ones reuse the previous light when
            // they fall in the same block, which saves lookups on short or slow-rising vines.
            int light = i > 0 && lx == previousLightX && ly == previousLightY && lz == previousLightZ
                    ? previousLight
                    : lightAt(entity, lightPos.set(lx, ly, lz), packedLight);
            // For example, ends 5 blocks apart at progress 0.5 give v = 2.5.
            float v = progress * tailLength / tileRepeat;
            float dirX;
            float dirZ;

            // The direction is the step to the next sample; the last sample has no next one, so it
            // uses the straight origin-to-anchor direction. Only X and Z are needed.
            if (i < SEGMENTS) {
                float nextProgress = (i + 1) / (float) SEGMENTS;
                float nextInverse = 1.0F - nextProgress;
                dirX = (float) (nextInverse * nextInverse * origin.x + 2.0F * nextInverse * nextProgress * control.x + nextProgress * nextProgress * anchor.x - x);
                dirZ = (float) (nextInverse * nextInverse * origin.z + 2.0F * nextInverse * nextProgress * control.z + nextProgress * nextProgress * anchor.z - z);
            } else {
                dirX = (float) (anchor.x - origin.x);
                dirZ = (float) (anchor.z - origin.z);
            }

            // The side offset is the horizontal direction turned 90 degrees, (-dirZ, dirX), scaled
            // to width; a near-vertical step falls back to the +X axis. Y is always ±width, so the
            // cross-section stays upright instead of tilting with the slope.
            float horizontalLength = Mth.sqrt(dirX * dirX + dirZ * dirZ);
            float sideX = horizontalLength > 0.0001F ? -dirZ / horizontalLength * width : width;
            float sideZ = horizontalLength > 0.0001F ? dirX / horizontalLength * width : 0.0F;

            // Corner order around the ring: 0 is +side top, 1 is +side bottom, 2 is -side bottom,
            // 3 is -side top.
            current[0] = localX + sideX;
            current[1] = localY + width;
            current[2] = localZ + sideZ;
            current[3] = localX + sideX;
            current[4] = localY - width;
            current[5] = localZ + sideZ;
            current[6] = localX - sideX;
            current[7] = localY - width;
            current[8] = localZ - sideZ;
            current[9] = localX - sideX;
            current[10] = localY + width;
            current[11] = localZ - sideZ;

            // The first ring has nothing behind it. From then on, each side joins corner k to
            // corner (k + 1) % 4, so side 3 links corner 3 back to corner 0 and closes the tube.
            if (i > 0) {
                for (int side = 0; side < 4; side++) {
                    int previousIndex = side * 3;
                    int nextIndex = ((side + 1) % 4) * 3;
                    // U runs 0 to 1 across each face, and V runs from the previous ring's v to
                    // this ring's v, so the texture wraps each face and tiles along the length.
                    addQuad(
                            buffer, matrix4f,
                            previous[previousIndex], previous[previousIndex + 1], previous[previousIndex + 2], 0.0F, previousV, previousLight,
                            previous[nextIndex], previous[nextIndex + 1], previous[nextIndex + 2], 1.0F, previousV, previousLight,
                            current[nextIndex], current[nextIndex + 1], current[nextIndex + 2], 1.0F, v, light,
                            current[previousIndex], current[previousIndex + 1], current[previousIndex + 2], 0.0F, v, light
                    );
                }
            }

            float[] temp = previous;
            previous = current;
            current = temp;
            previousLight = light;
            previousV = v;
            previousLightX = lx;
            previousLightY = ly;
            previousLightZ = lz;
        }

        // Runs after the vine geometry so the base renderer can add its own extras, such as the
        // name tag.
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Packs the block and sky light at pos; if there is no level, or the chunk at pos isn't
     * loaded, it returns fallback, which render passes as the entity's own packed light.
     */
    private static int lightAt(HiveVineEntity hive, BlockPos pos, int fallback) {
        if (hive.level() == null) {
            return fallback;
        }
        if (!hive.level().hasChunkAt(pos)) {
            return fallback;
        }
        return LightTexture.pack(
                hive.level().getBrightness(LightLayer.BLOCK, pos),
                hive.level().getBrightness(LightLayer.SKY, pos)
        );
    }

    /**
     * In QUADS mode each four consecutive vertices form one face, so the four corners must be
     * emitted in order around the quad; the color is opaque white, so the texture shows unchanged.
     */
    private static void addQuad(
            VertexConsumer consumer, Matrix4f matrix4f,
            float x1, float y1, float z1, float u1, float v1, int light1,
            float x2, float y2, float z2, float u2, float v2, int light2,
            float x3, float y3, float z3, float u3, float v3, int light3,
            float x4, float y4, float z4, float u4, float v4, int light4
    ) {
        consumer.addVertex(matrix4f, x1, y1, z1).setColor(1.0F, 1.0F, 1.0F, 1.0F).setUv(u1, v1).setLight(light1);
        consumer.addVertex(matrix4f, x2, y2, z2).setColor(1.0F, 1.0F, 1.0F, 1.0F).setUv(u2, v2).setLight(light2);
        consumer.addVertex(matrix4f, x3, y3, z3).setColor(1.0F, 1.0F, 1.0F, 1.0F).setUv(u3, v3).setLight(light3);
        consumer.addVertex(matrix4f, x4, y4, z4).setColor(1.0F, 1.0F, 1.0F, 1.0F).setUv(u4, v4).setLight(light4);
    }
}
