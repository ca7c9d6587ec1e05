/*
 * Draws a liana as a sagging ribbon between two anchor blocks, or between the two free end points
 * of a swag, together with hanging tendrils and small leaf and pod trims. The first render call
 * for a block entity builds a CurveGeometryCache, which holds the curve points, arc lengths, sway
 * weights and trim picks. Later calls reuse that cache and only recompute light and sway. Light
 * and sway go into static scratch arrays that every add* method reads, so render must fill them
 * before emitting any quad. Climbing vines are handed off to ClimbingVineRenderer. The custom
 * render types are listed for fixed buffers and submitted together at the after-block-entities
 * stage.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlockEntity;
import com.veltera.overgrownvegetation.client.atmosphere.Atmosphere;
import com.veltera.overgrownvegetation.client.atmosphere.LeafSway;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class CorruptedLianaRenderer implements BlockEntityRenderer<CorruptedLianaBlockEntity> {
  /**
   * Number of straight pieces along the curve; every per-vertex array holds SEGMENTS + 1 entries,
   * from index 0 at the start to SEGMENTS at the end.
   */
  private static final int SEGMENTS = 24;
  /**
   * Sets both the sideways spread and the vertical span of each ribbon quad; addTrim divides by
   * WIDTH / 2 to undo the halving stored in the cache.
   */
  private static final float WIDTH = 0.2f;
  /**
   * Arc length covered by one vertical repeat of the main texture, since ribbon V is arc length
   * divided by this.
   */
  private static final float TILE_LENGTH = 1.0f;
  private static final ResourceLocation MAIN_TEXTURE = OvergrownVegetation.id(
          "textures/entity/overgrown_liana_ribbon_a.png");
  private static final ResourceLocation DROOP_TEXTURE = OvergrownVegetation.id(
          "textures/entity/overgrown_liana_droop.png");
  private static final ResourceLocation DROOP_LIGHT_TEXTURE = OvergrownVegetation.id(
          "textures/entity/overgrown_liana_droop_light.png");
  // Trim sprite sheet split into three columns: leaf, then two pod variants.
  private static final ResourceLocation TRIM_TEXTURE = OvergrownVegetation.id(
          "textures/entity/overgrown_liana_trim.png");
  /**
   * Longest hanging tendril allowed for in the render box, which is stretched below the sag by
   * this much.
   */
  private static final float DROOP_MAX_LENGTH = 0.9f;
  /**
   * Raises a tendril's top edge above the curve point so its mount overlaps the ribbon.
   */
  private static final float DROOP_ORIGIN_LIFT = 0.15f;

  // Uses the custom canopy shader when it is loaded and no shader pack is active,
  // otherwise falls back to a vanilla shader.
  static final RenderStateShard.ShaderStateShard CANOPY_LIT_SHADER = new RenderStateShard.ShaderStateShard(() -> {
    // The supplier is asked for a shader rather than given a fixed instance, so the choice follows
    // the current ModShaders and ShaderPacks state.
    ShaderInstance shader = ModShaders.lianaCanopyLit();
    return shader != null && !ShaderPacks.active() ? shader : GameRenderer.m_172749_();
  });

  /**
   * All four liana types share the canopy shader and differ only in name and texture.
   */
  private static final RenderType MAIN_RENDER_TYPE =
          createRenderType("overgrown_vegetation_liana", MAIN_TEXTURE, CANOPY_LIT_SHADER);
  private static final RenderType DROOP_RENDER_TYPE =
          createRenderType("overgrown_vegetation_liana_droop", DROOP_TEXTURE, CANOPY_LIT_SHADER);
  private static final RenderType DROOP_LIGHT_RENDER_TYPE =
          createRenderType("overgrown_vegetation_liana_droop_light", DROOP_LIGHT_TEXTURE, CANOPY_LIT_SHADER);
  private static final RenderType TRIM_RENDER_TYPE =
          createRenderType("overgrown_vegetation_liana_trim", TRIM_TEXTURE, CANOPY_LIT_SHADER);

  // Shared scratch buffers to avoid per-frame allocations; rendering runs on one thread.
  private static final int[] SCRATCH_LIGHT = new int[SEGMENTS + 1];

  /**
   * Weak keys let an entry go once its block entity is no longer referenced elsewhere; render is
   * the only place that adds entries.
   */
  private static final Map<CorruptedLianaBlockEntity, CurveGeometryCache> GEOMETRY_CACHE = new WeakHashMap<>();

  // Atmosphere leaf sway gains. Vertices at solid attachments stay pinned so the
  // ribbon never visibly detaches from its blocks.
  private static final float ROPE_SWAY = 2.0f;
  private static final float DROOP_SWAY = 1.6f;
  private static final float PINNED_RAMP = 2.5f; // length over which pinned ends ease into full sway
  /**
   * Per-vertex sway offsets for the current render call; render overwrites all of them before any
   * add* method reads them.
   */
  private static final float[] SWAY_X = new float[SEGMENTS + 1];
  private static final float[] SWAY_Y = new float[SEGMENTS + 1];
  private static final float[] SWAY_Z = new float[SEGMENTS + 1];
  /**
   * Output slot for LeafSway.displacement, holding x, y and z in that order.
   */
  private static final double[] SWAY_TMP = new double[3];
  /**
   * Culling distance in blocks from the camera to the nearest point of the render box; canopy
   * crowns use 20 instead.
   */
  private static final int VIEW_DISTANCE = 32;

  /**
   * Trim counts: pickTrims draws 3 to 5 leaves and 0 to 2 pods, though it can place fewer.
   */
  private static final int TRIM_LEAVES_MIN = 3;
  private static final int TRIM_LEAVES_MAX = 5;
  private static final int TRIM_PODS_MAX = 2;
  private static final float TRIM_LEAF_SIZE = 0.45f;
  private static final float TRIM_POD_SIZE = 0.5f;

  /**
   * Shorthand that uses the text shader state from PortRenderStates in place of the canopy shader.
   */
  static RenderType createRenderType(String name, ResourceLocation texture) {
    return createRenderType(name, texture, PortRenderStates.RENDERTYPE_TEXT_SHADER);
  }

  static RenderType createRenderType(String name, ResourceLocation texture,
                                     RenderStateShard.ShaderStateShard shader) {
    // Quads with a 256 buffer size, translucent blending, the lightmap and no face culling.
    // Culling is off so that each single-sided ribbon plane shows from both sides. The vertex
    // format must take exactly what addQuad writes: position, colour, texture coordinate and
    // packed light.
    return RenderType.m_173215_(
            name,
            DefaultVertexFormat.f_85820_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(shader)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(PortRenderStates.TRANSLUCENT_TRANSPARENCY)
                    .m_110671_(PortRenderStates.LIGHTMAP)
                    .m_110661_(PortRenderStates.NO_CULL)
                    .m_110691_(false));
  }

  @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class FixedBuffers {
    /**
     * Hands every liana and climbing vine render type to the caller; it is a plain static method,
     * not an event handler, so something must call it with the registering consumer.
     */
    public static void onRegisterRenderBuffers(Consumer<RenderType> consumer) {
      consumer.accept(MAIN_RENDER_TYPE);
      consumer.accept(DROOP_RENDER_TYPE);
      consumer.accept(DROOP_LIGHT_RENDER_TYPE);
      consumer.accept(TRIM_RENDER_TYPE);
      consumer.accept(ClimbingVineRenderer.BODY_RENDER_TYPE);
      consumer.accept(ClimbingVineRenderer.TRIM_RENDER_TYPE);
      consumer.accept(ClimbingVineRenderer.CANOPY_LEAF_RENDER_TYPE);
    }

    private FixedBuffers() {
    }
  }

  @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
  public static final class AfterBlockEntities {
    @SubscribeEvent
    public static void onCorruptedLianaRendererAfterBlockEntities(RenderLevelStageEvent event) {
      // Every stage fires this handler, and only the after-block-entities stage should submit the
      // batches.
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
        return;
      }

      // Submits each custom type on the main buffer source, so everything queued while block
      // entities rendered is drawn at this stage.
      MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
      buffers.m_109912_(MAIN_RENDER_TYPE);
      buffers.m_109912_(DROOP_RENDER_TYPE);
      buffers.m_109912_(DROOP_LIGHT_RENDER_TYPE);
      buffers.m_109912_(TRIM_RENDER_TYPE);
      buffers.m_109912_(ClimbingVineRenderer.BODY_RENDER_TYPE);
      buffers.m_109912_(ClimbingVineRenderer.TRIM_RENDER_TYPE);
      buffers.m_109912_(ClimbingVineRenderer.CANOPY_LEAF_RENDER_TYPE);
    }

    private AfterBlockEntities() {
    }
  }

  /**
   * Bounds used for culling, memoized on the block entity once the real extent is known.
   */
  public AABB getRenderBoundingBox(CorruptedLianaBlockEntity blockEntity) {
    // Climbing vines use their own box.
    if (blockEntity.hasClimb()) {
      return ClimbingVineRenderer.box(blockEntity);
    }
    // A stored box is returned as-is, so moving the anchors or changing the sag shows only if the
    // block entity clears its cache.
    AABB cached = blockEntity.getRenderBoxCache();
    if (cached != null) {
      return cached;
    }

    Vec3 min;
    Vec3 max;
    if (blockEntity.hasSwag()) {
      min = blockEntity.getSwagStart();
      max = blockEntity.getSwagEnd();
    } else {
      BlockPos sourcePos = blockEntity.getSourcePos();
      BlockPos targetPos = blockEntity.getTargetPos();
      if (sourcePos == null || targetPos == null) {
        // Unit box at the block entity's own position, used while the anchors are still unknown.
        AABB fallback = new AABB(blockEntity.m_58899_());
        // Only memoize the fallback once the primary position is known, so the
        // full box is picked up as soon as the anchors arrive.
        if (blockEntity.getPrimaryPos() != null) {
          blockEntity.setRenderBoxCache(fallback);
        }
        return fallback;
      }
      // Example: anchors at (2, 64, 5) and (7, 60, 5) give a box from (2, 60, 5) to (8, 65, 6).
      min = new Vec3(Math.min(sourcePos.m_123341_(), targetPos.m_123341_()),
              Math.min(sourcePos.m_123342_(), targetPos.m_123342_()),
              Math.min(sourcePos.m_123343_(), targetPos.m_123343_()));
      // One is added to the larger corner so the box covers both anchor blocks whole.
      max = new Vec3(Math.max(sourcePos.m_123341_(), targetPos.m_123341_()) + 1.0D,
              Math.max(sourcePos.m_123342_(), targetPos.m_123342_()) + 1.0D,
              Math.max(sourcePos.m_123343_(), targetPos.m_123343_()) + 1.0D);
    }
    // The box is stretched by (0, -sag - DROOP_MAX_LENGTH, 0) to cover the lowest point of the
    // curve and its longest tendril, then padded by 0.5 on every side for sway and ribbon width.
    AABB rendered = new AABB(min, max)
            .m_82363_(0.0D, -blockEntity.getSag() - DROOP_MAX_LENGTH, 0.0D)
            .m_82400_(0.5D);
    blockEntity.setRenderBoxCache(rendered);
    return rendered;
  }

  public int m_142163_() {
    return VIEW_DISTANCE;
  }

  @Override
  public boolean m_142756_(CorruptedLianaBlockEntity blockEntity, Vec3 cameraPos) {
    // Distance is measured to the nearest face of the box, not to its centre. Along each axis the
    // gap is zero when the camera lies inside that range. Example: a box spanning x 0 to 5 with
    // the camera at x 10 gives dx 5.
    AABB renderBox = getRenderBoundingBox(blockEntity);
    double dx = Math.max(0.0D, Math.max(renderBox.f_82288_ - cameraPos.f_82479_, cameraPos.f_82479_ - renderBox.f_82291_));
    double dy = Math.max(0.0D, Math.max(renderBox.f_82289_ - cameraPos.f_82480_, cameraPos.f_82480_ - renderBox.f_82292_));
    double dz = Math.max(0.0D, Math.max(renderBox.f_82290_ - cameraPos.f_82481_, cameraPos.f_82481_ - renderBox.f_82293_));
    // Cull by distance from the camera to the render box; canopy crowns use a shorter limit.
    double limit = blockEntity.isClimbCanopy() ? 20.0D : (double) VIEW_DISTANCE;
    // Squared lengths are compared, so no square root is needed.
    if ((dx * dx + dy * dy + dz * dz) > limit * limit) {
      return false;
    }
    // Never render unanchored; geometry already built keeps drawing.
    return blockEntity.hasSwag()
            || (blockEntity.getSourcePos() != null && blockEntity.getTargetPos() != null)
            || GEOMETRY_CACHE.containsKey(blockEntity);
  }

  @Override
  public void m_6922_(CorruptedLianaBlockEntity blockEntity, float partialTick,
                      PoseStack poseStack, MultiBufferSource bufferSource,
                      int packedLight, int packedOverlay) {
    // Climbing vines share this block entity type but draw through a separate renderer.
    if (blockEntity.hasClimb()) {
      ClimbingVineRenderer.render(blockEntity, partialTick, poseStack, bufferSource);
      return;
    }

    Level level = blockEntity.m_58904_();
    if (level == null) {
      return;
    }

    // Geometry is built lazily on the first render and then reused. If the anchors are not ready
    // yet, buildGeometryCache returns null and nothing is drawn this frame.
    CurveGeometryCache geometry = GEOMETRY_CACHE.get(blockEntity);
    if (geometry == null) {
      geometry = buildGeometryCache(blockEntity);
      if (geometry == null) {
        return;
      }
      GEOMETRY_CACHE.put(blockEntity, geometry);
    }

    // Light is read fresh every frame at the two cached sample positions, so light changes show up
    // even though the curve itself is cached.
    int sourceBlockLight = level.m_45517_(LightLayer.BLOCK, geometry.sourceLightPos());
    int sourceSkyLight = level.m_45517_(LightLayer.SKY, geometry.sourceLightPos());
    int targetBlockLight = level.m_45517_(LightLayer.BLOCK, geometry.targetLightPos());
    int targetSkyLight = level.m_45517_(LightLayer.SKY, geometry.targetLightPos());
    // Fills SCRATCH_LIGHT, which addRibbonSegment, addDroopingTendril and addTrim read by segment
    // index.
    for (int segment = 0; segment <= SEGMENTS; segment++) {
      SCRATCH_LIGHT[segment] = lightAt(segment, sourceBlockLight, targetBlockLight, sourceSkyLight, targetSkyLight);
    }

    // When the sway amount is zero or below, the else branch clears the offsets, so values left
    // from another liana's render never leak in.
    float swayAmount = LeafSway.amount(partialTick);
    float[] swayWeight = geometry.swayWeight();
    if (swayAmount > 0.0f) {
      BlockPos pos = blockEntity.m_58899_();
      double originX = pos.m_123341_() + geometry.sx();
      double originY = pos.m_123342_() + geometry.sy();
      double originZ = pos.m_123343_() + geometry.sz();
      double time = Atmosphere.time(partialTick);
      for (int segment = 0; segment <= SEGMENTS; segment++) {
        // A weight of zero means a pinned vertex. Writing exact zeros keeps it locked to its
        // anchor block.
        if (swayWeight[segment] <= 0.0f) {
          SWAY_X[segment] = 0.0f;
          SWAY_Y[segment] = 0.0f;
          SWAY_Z[segment] = 0.0f;
          continue;
        }
        // Displacement is sampled at each vertex's world position, so neighbouring lianas and
        // vertices move together.
        LeafSway.displacement(originX + geometry.x()[segment],
                originY + geometry.y()[segment],
                originZ + geometry.z()[segment], time, swayAmount, SWAY_TMP);
        // Example: a displacement of 0.05 at weight 0.5 gives an offset of 0.05 * 2.0 * 0.5 =
        // 0.05.
        float rope = ROPE_SWAY * swayWeight[segment];
        SWAY_X[segment] = (float) SWAY_TMP[0] * rope;
        SWAY_Y[segment] = (float) SWAY_TMP[1] * rope;
        SWAY_Z[segment] = (float) SWAY_TMP[2] * rope;
      }
    } else {
      Arrays.fill(SWAY_X, 0.0f);
      Arrays.fill(SWAY_Y, 0.0f);
      Arrays.fill(SWAY_Z, 0.0f);
    }

    poseStack.m_85836_();
    // Every local coordinate in the cache is relative to the curve start, so the pose is moved
    // there first; the pop at the end of render restores it.
    poseStack.m_252880_(geometry.sx(), geometry.sy(), geometry.sz());
    Matrix4f transform = poseStack.m_85850_().m_252922_();

    VertexConsumer mainConsumer = bufferSource.m_6299_(MAIN_RENDER_TYPE);
    // SEGMENTS segments need SEGMENTS + 1 vertices, and segment i joins vertex i to vertex i + 1.
    for (int segment = 0; segment < SEGMENTS; segment++) {
      addRibbonSegment(mainConsumer, transform, geometry, segment);
    }

    // The droop positions come from the cache snapshot, while the light flags are read live from
    // the block entity.
    int[] droopIndices = geometry.droopIndices();
    float[] droopLengths = geometry.droopLengths();
    boolean[] droopIsLight = blockEntity.getDroopIsLight();

    VertexConsumer droopConsumer = null;
    for (int droop = 0; droop < droopIndices.length; droop++) {
      // Two passes keep each texture in its own consumer. A droop with no matching light flag uses
      // the normal texture.
      if (droop >= droopIsLight.length || !droopIsLight[droop]) {
        if (droopConsumer == null) {
          droopConsumer = bufferSource.m_6299_(DROOP_RENDER_TYPE);
        }
        addDroopingTendril(droopConsumer, transform, geometry, droopIndices[droop], droopLengths[droop]);
      }
    }

    VertexConsumer droopLightConsumer = null;
    for (int droop = 0; droop < droopIndices.length; droop++) {
      if (droop < droopIsLight.length && droopIsLight[droop]) {
        if (droopLightConsumer == null) {
          droopLightConsumer = bufferSource.m_6299_(DROOP_LIGHT_RENDER_TYPE);
        }
        addDroopingTendril(droopLightConsumer, transform, geometry, droopIndices[droop], droopLengths[droop]);
      }
    }

    // Trims are only drawn when pickTrims placed at least one.
    if (geometry.trimIndices().length > 0) {
      VertexConsumer trimConsumer = bufferSource.m_6299_(TRIM_RENDER_TYPE);
      for (int trim = 0; trim < geometry.trimIndices().length; trim++) {
        addTrim(trimConsumer, transform, geometry, geometry.trimIndices()[trim],
                geometry.trimKinds()[trim], trim);
      }
    }

    poseStack.m_85849_();
  }

  /**
   * Returns null when an anchored liana lacks either anchor. Otherwise it builds local coordinates
   * in which vertex 0 sits at (0, 0, 0), because the arrays start zeroed and the loop fills only
   * indices 1 and up.
   */
  @Nullable
  private static CurveGeometryCache buildGeometryCache(CorruptedLianaBlockEntity blockEntity) {
    boolean hasSwag = blockEntity.hasSwag();
    double originX;
    double originY;
    double originZ;
    double targetX;
    double targetY;
    double targetZ;
    BlockPos sourceLightPos;
    BlockPos targetLightPos;
    if (hasSwag) {
      Vec3 swagStart = blockEntity.getSwagStart();
      Vec3 swagEnd = blockEntity.getSwagEnd();
      originX = swagStart.f_82479_;
      originY = swagStart.f_82480_;
      originZ = swagStart.f_82481_;
      targetX = swagEnd.f_82479_;
      targetY = swagEnd.f_82480_;
      targetZ = swagEnd.f_82481_;
      // A swag's ends are free points, so light is sampled in the blocks that contain them.
      sourceLightPos = BlockPos.m_274446_(swagStart);
      targetLightPos = BlockPos.m_274446_(swagEnd);
    } else {
      BlockPos sourcePos = blockEntity.getSourcePos();
      BlockPos targetPos = blockEntity.getTargetPos();
      if (sourcePos == null || targetPos == null) {
        return null;
      }
      // Anchored ends sit at block centres.
      originX = sourcePos.m_123341_() + 0.5D;
      originY = sourcePos.m_123342_() + 0.5D;
      originZ = sourcePos.m_123343_() + 0.5D;
      targetX = targetPos.m_123341_() + 0.5D;
      targetY = targetPos.m_123342_() + 0.5D;
      targetZ = targetPos.m_123343_() + 0.5D;

      // Light is sampled one block in from each anchor toward the other end. Example: source (0,
      // 64, 0) and target (5, 62, 0) give a step of (1, -1, 0), so light comes from (1, 63, 0) and
      // (4, 63, 0). If both anchors are the same block, the step is zero and the anchor itself is
      // used.
      int directionX = Integer.signum(targetPos.m_123341_() - sourcePos.m_123341_());
      int directionY = Integer.signum(targetPos.m_123342_() - sourcePos.m_123342_());
      int directionZ = Integer.signum(targetPos.m_123343_() - sourcePos.m_123343_());
      sourceLightPos = sourcePos.m_7918_(directionX, directionY, directionZ);
      targetLightPos = targetPos.m_7918_(-directionX, -directionY, -directionZ);
    }

    // sx, sy and sz place the curve start relative to the block entity. Example: an entity at (10,
    // 64, 10) anchored at its own block gives (0.5, 0.5, 0.5).
    BlockPos entityPos = blockEntity.m_58899_();
    float sx = (float) (originX - entityPos.m_123341_());
    float sy = (float) (originY - entityPos.m_123342_());
    float sz = (float) (originZ - entityPos.m_123343_());
    float dx = (float) (targetX - originX);
    float dy = (float) (targetY - originY);
    float dz = (float) (targetZ - originZ);
    float sag = blockEntity.getSag();

    // The ribbon's sideways axis is the chord's horizontal direction turned a quarter turn, (dz,
    // -dx), scaled by the value derived from horiz2.
    float horiz2 = dx * dx + dz * dz;
    float px;
    float pz;
    if (horiz2 > 1.0e-5f) {
      float inv = Mth.m_264536_(horiz2);
      px = dz * inv;
      pz = -dx * inv;
    } else {
      // A nearly vertical chord has no horizontal direction, so the x axis is used instead.
      px = 1.0f;
      pz = 0.0f;
    }
    // The cache keeps the perpendicular already scaled to half the ribbon width, in its px and pz
    // fields.
    float pxHalf = px * WIDTH / 2.0f;
    float pzHalf = pz * WIDTH / 2.0f;
    // dirX and dirZ point along the horizontal chord. Tendrils and pods spread their width along
    // this direction.
    float dirX = -pz;
    float dirZ = px;

    float[] x = new float[SEGMENTS + 1];
    float[] y = new float[SEGMENTS + 1];
    float[] z = new float[SEGMENTS + 1];
    float[] length = new float[SEGMENTS + 1];
    for (int segment = 1; segment <= SEGMENTS; segment++) {
      float t = segment / (float) SEGMENTS;
      float tx = dx * t;
      // A parabola below the straight chord that is zero at both ends and drops by exactly sag at
      // t = 0.5. Example: with dy = 0 and sag = 1, the midpoint sits at y = -1.
      float ty = dy * t - 4.0f * sag * t * (1.0f - t);
      float tz = dz * t;
      float stepX = tx - x[segment - 1];
      float stepY = ty - y[segment - 1];
      float stepZ = tz - z[segment - 1];
      x[segment] = tx;
      y[segment] = ty;
      z[segment] = tz;
      // Cumulative arc length; length[0] stays zero. It drives both ribbon texture V and the
      // pinned sway ramp.
      length[segment] = length[segment - 1] + Mth.m_14116_(stepX * stepX + stepY * stepY + stepZ * stepZ);
    }

    // Atmosphere leaf sway weight: an end attached to an occluding block does
    // not move, and the sway eases in over PINNED_RAMP of arc length from it.
    Level level = blockEntity.m_58904_();
    boolean sourceFixed = !hasSwag && level != null
            && level.m_8055_(blockEntity.getSourcePos()).m_60815_();
    boolean targetFixed = !hasSwag && level != null
            && level.m_8055_(blockEntity.getTargetPos()).m_60815_();
    // Total arc length, used to measure each vertex's distance back from the target end.
    float totalLength = length[SEGMENTS];
    float[] swayWeight = new float[SEGMENTS + 1];
    // Each pinned end contributes a factor that is zero within 0.5 of that end and reaches one at
    // 3.0. Example: arc length 1.75 from a fixed source gives smooth(0.5) = 0.5.
    for (int segment = 0; segment <= SEGMENTS; segment++) {
      float weight = 1.0f;
      if (sourceFixed) {
        weight *= smooth(Mth.m_14036_((length[segment] - 0.5f) / PINNED_RAMP, 0.0f, 1.0f));
      }
      if (targetFixed) {
        weight *= smooth(Mth.m_14036_((totalLength - length[segment] - 0.5f) / PINNED_RAMP, 0.0f, 1.0f));
      }
      swayWeight[segment] = weight;
    }
    // Trim picks are made once per cache build and then kept with the geometry.
    int[][] trims = pickTrims(blockEntity);

    return new CurveGeometryCache(sx, sy, sz, pxHalf, pzHalf, dirX, dirZ,
            x, y, z, length, sourceLightPos, targetLightPos,
            blockEntity.getDroopIndices(), blockEntity.getDroopLengths(),
            blockEntity.getDroopIsLight(), swayWeight, trims[0], trims[1]);
  }

  /**
   * Smoothstep, 3t² - 2t³: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so
   * the sway eases in without a kink.
   */
  private static float smooth(float t) {
    return t * t * (3.0f - 2.0f * t);
  }

  /**
   * Blends block light and sky light on their own lines from source to target, truncating each
   * one, and then packs the pair. Example: block light 4 to 12 at segment 12 gives 8.
   */
  private static int lightAt(int segment, int sourceBlockLight, int targetBlockLight, int sourceSkyLight, int targetSkyLight) {
    float t = segment / (float) SEGMENTS;
    int blockLight = (int) Mth.m_14179_(t, sourceBlockLight, targetBlockLight);
    int skyLight = (int) Mth.m_14179_(t, sourceSkyLight, targetSkyLight);
    return LightTexture.m_109885_(blockLight, skyLight);
  }

  /**
   * Emits two quads over one segment, with lower and upper edges on opposite sides, so the two
   * planes cross along the curve.
   */
  private static void addRibbonSegment(VertexConsumer vertexConsumer, Matrix4f transform,
                                       CurveGeometryCache geometry, int segment) {
    float px = geometry.px();
    float pz = geometry.pz();
    float ax = geometry.x()[segment] + SWAY_X[segment];
    float ay = geometry.y()[segment] + SWAY_Y[segment];
    float az = geometry.z()[segment] + SWAY_Z[segment];
    float bx = geometry.x()[segment + 1] + SWAY_X[segment + 1];
    float by = geometry.y()[segment + 1] + SWAY_Y[segment + 1];
    float bz = geometry.z()[segment + 1] + SWAY_Z[segment + 1];
    // V counts arc length in tiles, so texture detail stays evenly spaced whatever the sag or
    // segment spacing.
    float v0 = geometry.length()[segment] / TILE_LENGTH;
    float v1 = geometry.length()[segment + 1] / TILE_LENGTH;
    int light0 = SCRATCH_LIGHT[segment];
    int light1 = SCRATCH_LIGHT[segment + 1];

    addQuad(vertexConsumer, transform,
            ax - px, ay + WIDTH, az + pz, 0.0f, v0, light0,
            ax + px, ay, az - pz, 1.0f, v0, light0,
            bx + px, by, bz - pz, 1.0f, v1, light1,
            bx - px, by + WIDTH, bz + pz, 0.0f, v1, light1);
    addQuad(vertexConsumer, transform,
            ax - px, ay, az + pz, 0.0f, v0, light0,
            ax + px, ay + WIDTH, az - pz, 1.0f, v0, light0,
            bx + px, by + WIDTH, bz - pz, 1.0f, v1, light1,
            bx - px, by, bz + pz, 0.0f, v1, light1);
  }

  /**
   * One quad hanging straight down from the curve point, as wide as it is long. Only its bottom
   * edge takes the extra sway.
   */
  private static void addDroopingTendril(VertexConsumer vertexConsumer, Matrix4f transform,
                                         CurveGeometryCache geometry, int segment, float droopLength) {
    // Lower ends of drapes swing a little further than their mount.
    float baseX = geometry.x()[segment] + SWAY_X[segment];
    float baseY = geometry.y()[segment] + DROOP_ORIGIN_LIFT + SWAY_Y[segment];
    float baseZ = geometry.z()[segment] + SWAY_Z[segment];
    float endX = SWAY_X[segment] * 0.6f;
    float endZ = SWAY_Z[segment] * 0.6f;
    int light = SCRATCH_LIGHT[segment];

    // Example: a droop length of 0.6 makes a 0.6 by 0.6 quad centred on the curve point along the
    // chord direction.
    float halfWidth = droopLength / 2.0f;
    float perpendicularX = geometry.dirX() * halfWidth;
    float perpendicularZ = geometry.dirZ() * halfWidth;
    float bottomV = 1.0f;

    addQuad(vertexConsumer, transform,
            baseX - perpendicularX, baseY, baseZ - perpendicularZ, 0.0f, 0.0f, light,
            baseX + perpendicularX, baseY, baseZ + perpendicularZ, 1.0f, 0.0f, light,
            baseX + perpendicularX + endX, baseY - droopLength, baseZ + perpendicularZ + endZ, 1.0f, bottomV, light,
            baseX - perpendicularX + endX, baseY - droopLength, baseZ - perpendicularZ + endZ, 0.0f, bottomV, light);
  }

  /**
   * Chooses trim segments and kinds in a way that repeats for each position, and returns them as
   * two arrays of equal length.
   */
  private static int[][] pickTrims(CorruptedLianaBlockEntity blockEntity) {
    // The seed depends only on the block position, so rebuilding the cache gives the same trims.
    RandomSource rng = RandomSource.m_216335_(blockEntity.m_58899_().m_121878_() * 0x9e3779b97f4a7c15L + 20973L);
    int leaves = TRIM_LEAVES_MIN + rng.m_188503_(TRIM_LEAVES_MAX - TRIM_LEAVES_MIN + 1);
    int pods = rng.m_188503_(TRIM_PODS_MAX + 1);
    // Segments holding droops are blocked from the start; out-of-range droop indices are ignored
    // here.
    boolean[] taken = new boolean[SEGMENTS + 1];
    for (int droop : blockEntity.getDroopIndices()) {
      if (droop >= 0 && droop <= SEGMENTS) {
        taken[droop] = true;
      }
    }
    int[] indices = new int[leaves + pods];
    int[] kinds = new int[leaves + pods];
    int count = 0;
    for (int trim = 0; trim < leaves + pods; trim++) {
      // A trim needs its segment and both neighbours free. It gets 12 tries, and a trim that finds
      // no room is dropped, which can leave fewer than the drawn count.
      for (int attempt = 0; attempt < 12; attempt++) {
        // Yields 2 through 22 for 24 segments, so checking segment - 1 and segment + 1 stays
        // inside the array, and trims keep off the very ends.
        int segment = 2 + rng.m_188503_(SEGMENTS - 3);
        if (taken[segment] || taken[segment - 1] || taken[segment + 1]) {
          continue;
        }
        taken[segment] = true;
        indices[count] = segment;
        // Leaves fill the first slots as kind 0; each pod is kind 1 or kind 2 on a coin flip.
        kinds[count] = trim < leaves ? 0 : (rng.m_188499_() ? 1 : 2);
        count++;
        break;
      }
    }
    // Both arrays are cut to the number of trims actually placed.
    return new int[][] {Arrays.copyOf(indices, count), Arrays.copyOf(kinds, count)};
  }

  /**
   * Draws one trim as a hanging quad from its column of the sprite sheet. The ordinal is the
   * trim's place in the cache order and chooses which leaves turn.
   */
  private static void addTrim(VertexConsumer vertexConsumer, Matrix4f transform,
                              CurveGeometryCache geometry, int segment, int kind, int ordinal) {
    float size = kind == 0 ? TRIM_LEAF_SIZE : TRIM_POD_SIZE;
    float baseX = geometry.x()[segment] + SWAY_X[segment];
    // The small lift keeps the trim's top edge just above the ribbon centre line.
    float baseY = geometry.y()[segment] + 0.09f + SWAY_Y[segment];
    float baseZ = geometry.z()[segment] + SWAY_Z[segment];
    float endX = SWAY_X[segment] * 0.6f;
    float endZ = SWAY_Z[segment] * 0.6f;
    int light = SCRATCH_LIGHT[segment];
    float halfSize = size / 2.0f;

    // Every other leaf is turned across the ribbon; pods keep the ribbon axis.
    boolean flip = kind == 0 && ordinal % 2 == 1;
    // Dividing the stored half-width perpendicular by WIDTH / 2 undoes the scaling from
    // buildGeometryCache, so the turned leaf has the same size as the others.
    float axX = flip ? geometry.px() / (WIDTH / 2.0f) : geometry.dirX();
    float axZ = flip ? geometry.pz() / (WIDTH / 2.0f) : geometry.dirZ();
    float perpendicularX = axX * halfSize;
    float perpendicularZ = axZ * halfSize;

    // Kind picks a third of the sheet: 0 gives U from 0 to 1/3, and 2 gives U from 2/3 to 1.
    float u0 = kind / 3.0f;
    float u1 = (kind + 1) / 3.0f;
    addQuad(vertexConsumer, transform,
            baseX - perpendicularX, baseY, baseZ - perpendicularZ, u0, 0.0f, light,
            baseX + perpendicularX, baseY, baseZ + perpendicularZ, u1, 0.0f, light,
            baseX + perpendicularX + endX, baseY - size, baseZ + perpendicularZ + endZ, u1, 1.0f, light,
            baseX - perpendicularX + endX, baseY - size, baseZ - perpendicularZ + endZ, u0, 1.0f, light);
  }

  /**
   * Vertices must come in the order the quad is wound; the colour is always opaque white, so the
   * texture and light alone decide the look.
   */
  private static void addQuad(VertexConsumer vertexConsumer, Matrix4f transform,
                              float x0, float y0, float z0, float u0, float v0, int light0,
                              float x1, float y1, float z1, float u1, float v1, int light1,
                              float x2, float y2, float z2, float u2, float v2, int light2,
                              float x3, float y3, float z3, float u3, float v3, int light3) {
    vertexConsumer.m_252986_(transform, x0, y0, z0).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_7421_(u0, v0).m_85969_(light0).m_5752_();
    vertexConsumer.m_252986_(transform, x1, y1, z1).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_7421_(u1, v1).m_85969_(light1).m_5752_();
    vertexConsumer.m_252986_(transform, x2, y2, z2).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_7421_(u2, v2).m_85969_(light2).m_5752_();
    vertexConsumer.m_252986_(transform, x3, y3, z3).m_85950_(1.0f, 1.0f, 1.0f, 1.0f).m_7421_(u3, v3).m_85969_(light3).m_5752_();
  }

  /**
   * px and pz hold the half-width perpendicular, not a unit vector. Arrays x, y, z, length and
   * swayWeight each have SEGMENTS + 1 entries, and trimIndices pairs index for index with
   * trimKinds.
   */
  private record CurveGeometryCache(float sx, float sy, float sz,
                                    float px, float pz,
                                    float dirX, float dirZ,
                                    float[] x, float[] y, float[] z, float[] length,
                                    BlockPos sourceLightPos, BlockPos targetLightPos,
                                    int[] droopIndices, float[] droopLengths,
                                    boolean[] droopIsLight,
                                    float[] swayWeight,
                                    int[] trimIndices, int[] trimKinds) {
  }
}
