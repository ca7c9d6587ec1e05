/*
 * Bakes a traced climbing liana into cached tube, trim and canopy-leaf geometry and draws it each
 * frame with sway and interpolated light. build reads the block entity's climb path (five floats
 * per point: a local position, then an anchor x and z) and produces a ring of tube vertices per
 * point from a parallel-transported frame, per-point sway weights, light-probe positions, and trim
 * quads stored as four (x, y, z, u, v) corners plus a point index and a shade. The result is kept
 * in a weak map keyed by the entity. render looks up or builds that geometry, sets the static
 * alpha for canopy fading, samples light at the probes and interpolates it per point, offsets
 * every ring by the breeze scaled by its weight, and emits quads into three render types. vertex
 * reads the alpha that render set just before.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.CorruptedLianaBlockEntity;
import com.veltera.overgrownvegetation.client.atmosphere.Atmosphere;
import com.veltera.overgrownvegetation.client.atmosphere.LeafSway;
import com.veltera.overgrownvegetation.worldgen.ClimbingVine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders a traced climbing liana ({@link CorruptedLianaBlockEntity} with {@code climbPath} set):
 * a swept tube whose radius follows {@link ClimbingVine#radiusAt}, plus trims (moss cushions, moss
 * sleeves, leaf tufts) and, for canopy ropes, canopy leaves.
 *
 * The whole liana sways with the shared leaf breeze: tube rings and the trims attached to them are
 * displaced together. The static geometry is cached per entity, so per frame only the sway offsets
 * and lighting are recomputed. Lighting is sampled at points along the path and interpolated per
 * ring. Canopy ropes fade out with the camera's distance from their bounds.
 */
public final class ClimbingVineRenderer {
    /** angular sides of the swept tube for main lianas. */
    private static final int SIDES = 6;
    /** path length per texture repeat along the tube. */
    private static final float TILE_LENGTH = 2.0f;
    /** leaf-tuft spacing along main lianas (then jittered). */
    private static final float NODE_MIN = 3.0f;
    /**
     * Upper bound of that spacing: each node advances nextLeaf by NODE_MIN plus a random fraction
     * of the difference, so nodes fall 3 to 5 blocks apart.
     */
    private static final float NODE_MAX = 5.0f;
    /** base size of a leaf quad. */
    private static final float LEAF_SIZE = 0.34f;
    /** base size of a moss patch. */
    private static final float MOSS_SIZE = 0.5f;
    /** sway amplitude multiplier. */
    private static final float ROPE_SWAY = 2.0f;
    /** path length over which a bridge's pinned ends blend into the swayed middle. */
    private static final float PINNED_RAMP = 1.5f;
    /** path points between light probes. */
    private static final int LIGHT_STRIDE = 4;

    static final ResourceLocation BODY_TEXTURE = OvergrownVegetation.id("textures/entity/overgrown_liana_climb.png");
    static final ResourceLocation TRIM_TEXTURE = OvergrownVegetation.id("textures/entity/overgrown_liana_climb_trim.png");
    private static final RenderStateShard.ShaderStateShard CANOPY_LIT_SHADER = CorruptedLianaRenderer.CANOPY_LIT_SHADER;
    /**
     * All three render types share the canopy-lit shader taken from CorruptedLianaRenderer and
     * differ only in name and texture.
     */
    static final RenderType BODY_RENDER_TYPE =
            CorruptedLianaRenderer.createRenderType("overgrown_vegetation_liana_climb", BODY_TEXTURE, CANOPY_LIT_SHADER);
    static final RenderType TRIM_RENDER_TYPE =
            CorruptedLianaRenderer.createRenderType("overgrown_vegetation_liana_climb_trim", TRIM_TEXTURE, CANOPY_LIT_SHADER);
    static final ResourceLocation CANOPY_LEAF_TEXTURE = OvergrownVegetation.id("textures/entity/overgrown_liana_climb_leaf_1.png");
    static final RenderType CANOPY_LEAF_RENDER_TYPE =
            CorruptedLianaRenderer.createRenderType("overgrown_vegetation_liana_climb_leaf", CANOPY_LEAF_TEXTURE, CANOPY_LIT_SHADER);

    /**
     * Weak keys let an entry go once its block entity is no longer referenced; nothing in this
     * class removes entries, so each entity instance is baked once and later changes to its climb
     * data are not rebuilt here.
     */
    private static final Map<CorruptedLianaBlockEntity, Geometry> CACHE = new WeakHashMap<>();
    /** canopy ropes are fully visible within this distance of their bounds. */
    public static final float CANOPY_VIEW_DISTANCE = 20.0F;
    /** distance over which canopy ropes fade out beyond {@link #CANOPY_VIEW_DISTANCE}. */
    private static final float CANOPY_FADE = 2.0F;
    /** alpha of the liana currently being rendered. */
    private static float alpha = 1.0F;

    /** the static (unswayed) baked liana plus everything a frame needs. */
    private record Geometry(int count, int sides, float[] ring, float[] shade, float[] v, float[] sway,
                            float[] center, BlockPos[] lightPos, List<float[]> trims, List<float[]> canopyLeaves,
                            AABB box, float[] face) {
    }

    // directional face shading: 0.6 on x-facing, 0.8 on z-facing, full on top, half underneath
    // unless full is set.
    private static float faceShade(float nx, float ny, float nz, boolean full) {
        float len2 = nx * nx + ny * ny + nz * nz;
        if (len2 < 1.0E-8f) return 1.0f; // degenerate normal: no shade
        // Worked values: normal (1, 0, 0) gives 0.6, straight up gives 1.0, straight down gives
        // 0.5 unless full, and (1, 1, 0) gives 0.6 / 2 + 1 / 2 = 0.8.
        float top = ny * ny / len2 * (full || ny > 0.0f ? 1.0f : 0.5f);
        return (nx * nx * 0.6f + nz * nz * 0.8f) / len2 + top;
    }

    // multiplies each quad's shade (slot 21) by the face shade of its normal.
    private static void applyFaceShade(List<float[]> shapes) {
        for (float[] quad : shapes) {
            // Two edges from corner 0 (floats 0 to 2) to corners 1 and 2 (floats 5 and 10); their
            // cross product is the quad normal. With full set, only squared components matter, so
            // the quad's winding does not change the result.
            float ax = quad[5] - quad[0], ay = quad[6] - quad[1], az = quad[7] - quad[2];
            float bx = quad[10] - quad[0], by = quad[11] - quad[1], bz = quad[12] - quad[2];
            quad[21] *= faceShade(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx, true);
        }
    }

    private static final float[] SWAY = new float[3];
    /**
     * Scratch output of LeafSway.displacement, overwritten for each path point; being static it is
     * shared by every render call.
     */
    private static final double[] SWAY_TMP = new double[3];

    private ClimbingVineRenderer() {
    }

    /** render bounds of the liana, falling back to the block's own box. */
    public static AABB box(CorruptedLianaBlockEntity be) {
        // Asking for bounds bakes and caches the geometry if it is not cached yet.
        Geometry g = geometry(be);
        return g != null ? g.box() : new AABB(be.m_58899_());
    }

    private static Geometry geometry(CorruptedLianaBlockEntity be) {
        // build runs only on the first request for an entity; later calls return the cached
        // record.
        return CACHE.computeIfAbsent(be, ClimbingVineRenderer::build);
    }

    public static void render(CorruptedLianaBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        Level level = be.m_58904_();
        if (level == null) return;
        Geometry g = geometry(be);
        // Reset for every liana so a faded canopy rope does not leave a lower alpha for the next
        // one drawn.
        alpha = 1.0f;
        if (be.isClimbCanopy()) {
            // fade by the camera's distance to the liana's bounds
            Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            AABB b = g.box();
            // Per axis, the gap is how far the camera lies outside the box's min/max interval,
            // zero when inside; the three gaps give the distance to the box.
            double dx = Math.max(0.0, Math.max(b.f_82288_ - cam.f_82479_, cam.f_82479_ - b.f_82291_));
            double dy = Math.max(0.0, Math.max(b.f_82289_ - cam.f_82480_, cam.f_82480_ - b.f_82292_));
            double dz = Math.max(0.0, Math.max(b.f_82290_ - cam.f_82481_, cam.f_82481_ - b.f_82293_));
            // Worked values: distance 19 gives (20 - 19) / 2 = 0.5; distance 18 or less clamps to
            // 1, and 20 or more clamps to 0.
            alpha = Mth.m_14036_((CANOPY_VIEW_DISTANCE - (float) Math.sqrt(dx * dx + dy * dy + dz * dz)) / CANOPY_FADE, 0.0f, 1.0f);
            // Returns before any buffer is requested, so a fully faded rope costs no light
            // sampling or sway work.
            if (alpha <= 0.0f) return;
        }
        int count = g.count();
        BlockPos pos = be.m_58899_();
        int[] light = new int[count];
        int probes = g.lightPos().length;
        int[] probeLight = new int[probes];
        for (int i = 0; i < probes; i++) {
            BlockPos p = g.lightPos()[i];
            // Each probe stores the packed block and sky levels at its position; the two are
            // unpacked again below so they can be interpolated separately.
            probeLight[i] = LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, p), level.m_45517_(LightLayer.SKY, p));
        }
        // interpolate block and sky light between neighbouring probes
        for (int i = 0; i < count; i++) {
            // Worked example with LIGHT_STRIDE 4: point 6 has lo 1, hi 2 and t 0.5, halfway
            // between probes. With count 10 there are probes for points 0, 4 and 8, so point 9
            // gets lo = hi = 2 and simply copies the last probe.
            int lo = Math.min(probes - 1, i / LIGHT_STRIDE);
            int hi = Math.min(probes - 1, lo + 1);
            float t = (i - lo * LIGHT_STRIDE) / (float) LIGHT_STRIDE;
            light[i] = LightTexture.m_109885_(
                    Math.round(Mth.m_14179_(t, LightTexture.m_109883_(probeLight[lo]), LightTexture.m_109883_(probeLight[hi]))),
                    Math.round(Mth.m_14179_(t, LightTexture.m_109894_(probeLight[lo]), LightTexture.m_109894_(probeLight[hi]))));
        }
        // New arrays start at zero, so points with weight zero, and every point when the breeze
        // amount is not positive, keep their baked positions.
        float[] swayX = new float[count];
        float[] swayY = new float[count];
        float[] swayZ = new float[count];
        float amount = LeafSway.amount(partialTick);
        if (amount > 0.0f) {
            double time = Atmosphere.time(partialTick);
            for (int i = 0; i < count; i++) {
                float s = g.sway()[i];
                if (s <= 0.0f) continue;
                // The breeze is sampled at the point's world position (block position plus local
                // center), not at the local offset.
                LeafSway.displacement((double) pos.m_123341_() + g.center()[i * 3],
                        (double) pos.m_123342_() + g.center()[i * 3 + 1],
                        (double) pos.m_123343_() + g.center()[i * 3 + 2], time, amount, SWAY_TMP);
                // Example: the free end of a hanging rope has weight 1.6, so it moves 2.0 * 1.6 =
                // 3.2 times the raw displacement.
                float k = ROPE_SWAY * s;
                swayX[i] = (float) SWAY_TMP[0] * k;
                swayY[i] = (float) SWAY_TMP[1] * k;
                swayZ[i] = (float) SWAY_TMP[2] * k;
            }
        }
        // Vertices are given in block-local coordinates through the current pose; this push is
        // matched by the pop after the last quad.
        poseStack.m_85836_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer body = buffers.m_6299_(BODY_RENDER_TYPE);
        float[] ring = g.ring();
        int sides = g.sides();
        for (int i = 0; i < count - 1; i++) {
            for (int s = 0; s < sides; s++) {
                // Each ring holds sides + 1 vertices because the seam vertex is repeated so u can
                // run from 0 to 1; vertex s of ring i starts at float (i * (sides + 1) + s) * 3.
                // Example with 6 sides: ring 1, side 2 starts at float 27.
                int a = (i * (sides + 1) + s) * 3;
                int b = (i * (sides + 1) + s + 1) * 3;
                int c = ((i + 1) * (sides + 1) + s + 1) * 3;
                int d = ((i + 1) * (sides + 1) + s) * 3;
                float u0 = (float) s / sides;
                float u1 = (float) (s + 1) / sides;
                float[] face = g.face();
                int f0 = i * (sides + 1) + s;
                int f1 = (i + 1) * (sides + 1) + s;
                // The two corners on ring i take point i's sway and light, the two on ring i + 1
                // take those of point i + 1, so rings move and light as whole units. Brightness
                // multiplies the per-side shade ring by the per-vertex face shade.
                vertex(body, matrix, ring[a] + swayX[i], ring[a + 1] + swayY[i], ring[a + 2] + swayZ[i], u0,
                        g.v()[i], g.shade()[s] * face[f0], light[i]);
                vertex(body, matrix, ring[b] + swayX[i], ring[b + 1] + swayY[i], ring[b + 2] + swayZ[i], u1,
                        g.v()[i], g.shade()[s + 1] * face[f0 + 1], light[i]);
                vertex(body, matrix, ring[c] + swayX[i + 1], ring[c + 1] + swayY[i + 1], ring[c + 2] + swayZ[i + 1], u1,
                        g.v()[i + 1], g.shade()[s + 1] * face[f1 + 1], light[i + 1]);
                vertex(body, matrix, ring[d] + swayX[i + 1], ring[d + 1] + swayY[i + 1], ring[d + 2] + swayZ[i + 1], u0,
                        g.v()[i + 1], g.shade()[s] * face[f1], light[i + 1]);
            }
        }
        if (!g.trims().isEmpty()) {
            VertexConsumer trim = buffers.m_6299_(TRIM_RENDER_TYPE);
            for (float[] quad : g.trims()) {
                // Slot 20 holds the index of the path point a trim was attached to, so the trim
                // takes that point's sway and light and moves with its ring.
                int seg = (int) quad[20];
                for (int k = 0; k < 4; k++) {
                    // outer corners follow the sway further than the attached ones
                    float reach = k >= 2 ? 1.6f : 1.0f;
                    int o = k * 5;
                    vertex(trim, matrix, quad[o] + swayX[seg] * reach, quad[o + 1] + swayY[seg] * reach,
                            quad[o + 2] + swayZ[seg] * reach, quad[o + 3], quad[o + 4], quad[21], light[seg]);
                }
            }
        }
        // Canopy leaves use the same layout and sway rule as trims, drawn with their own texture.
        if (!g.canopyLeaves().isEmpty()) {
            VertexConsumer leaves = buffers.m_6299_(CANOPY_LEAF_RENDER_TYPE);
            for (float[] quad : g.canopyLeaves()) {
                int seg = (int) quad[20];
                for (int k = 0; k < 4; k++) {
                    float reach = k >= 2 ? 1.6f : 1.0f;
                    int o = k * 5;
                    vertex(leaves, matrix, quad[o] + swayX[seg] * reach, quad[o + 1] + swayY[seg] * reach,
                            quad[o + 2] + swayZ[seg] * reach, quad[o + 3], quad[o + 4], quad[21], light[seg]);
                }
            }
        }
        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z, float u,
                               float v, float shade, int light) {
        // Position is transformed by the pose matrix, the colour is grey at the shade value with
        // the current alpha, then texture coordinates and packed light follow before the vertex is
        // closed.
        consumer.m_252986_(matrix, x, y, z).m_85950_(shade, shade, shade, alpha).m_7421_(u, v).m_85969_(light).m_5752_();
    }

    /**
     * Builds the swept tube along the traced path using a parallel-transported frame, the per-side
     * shade ring, texture v along the path, per-point sway weights, light probe positions and the
     * trim and canopy-leaf quads.
     */
    private static Geometry build(CorruptedLianaBlockEntity be) {
        float[] path = be.getClimbPath();
        // Five floats per point; any trailing partial point is dropped by the integer division.
        int count = path.length / 5;
        float[] x = new float[count];
        float[] y = new float[count];
        float[] z = new float[count];
        float[] dist = new float[count];
        for (int i = 0; i < count; i++) {
            x[i] = path[i * 5];
            y[i] = path[i * 5 + 1];
            z[i] = path[i * 5 + 2];
            // dist is cumulative arc length: points (0,0,0), (0,3,0), (4,3,0) give 0, 3 and 7.
            if (i > 0) dist[i] = dist[i - 1] + Mth.m_14116_(sq(x[i] - x[i - 1]) + sq(y[i] - y[i - 1]) + sq(z[i] - z[i - 1]));
        }
        // Total length; each point's distance and this value are passed to radiusAt, so the radius
        // profile depends on position along the whole rope.
        float dLen = dist[count - 1];
        float vineScale = be.getClimbScale();

        // Main lianas get 6 sides, canopy ropes 3 and all others 4.
        int sides = be.isClimbMain() ? SIDES : be.isClimbCanopy() ? 3 : 4;
        float scale = vineScale;
        float[] ring = new float[count * (sides + 1) * 3];
        float[] center = new float[count * 3];
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        // cached per-point tangents (t) and frame normals (f)
        float[] tx = new float[count], ty = new float[count], tz = new float[count];
        float[] fx = new float[count], fy = new float[count], fz = new float[count];
        // frame seeded from the first point's anchor direction
        float px = path[3], py = 0, pz = path[4];
        for (int i = 0; i < count; i++) {
            // smoothed tangent from the neighbouring points
            int lo = Math.max(0, i - 1), hi = Math.min(count - 1, i + 1);
            float ux = x[hi] - x[lo], uy = y[hi] - y[lo], uz = z[hi] - z[lo];
            float tl = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
            // Coincident neighbours give no direction, so the tangent falls back to straight up.
            if (tl < 1.0E-5f) { ux = 0; uy = 1; uz = 0; tl = 1; }
            ux /= tl; uy /= tl; uz /= tl;
            // project the previous frame normal onto the plane normal to the tangent
            float dotPrev = px * ux + py * uy + pz * uz;
            // Parallel transport: removing the tangent component from the previous normal carries
            // the frame from ring to ring without the twist a fixed reference axis would produce
            // on bends.
            float ux0 = px - ux * dotPrev, uy0 = py - uy * dotPrev, uz0 = pz - uz * dotPrev;
            float ul = Mth.m_14116_(ux0 * ux0 + uy0 * uy0 + uz0 * uz0);
            // When the previous normal is nearly parallel to the new tangent, a horizontal
            // perpendicular (-uz, 0, ux) is used instead, and the x axis when the tangent is
            // vertical as well.
            if (ul < 1e-4f) {
                ux0 = -uz; uy0 = 0; uz0 = ux;
                ul = Mth.m_14116_(ux0 * ux0 + uz0 * uz0);
                if (ul < 1e-4f) { ux0 = 1; ul = 1; }
            }
            px = ux0 / ul; py = uy0 / ul; pz = uz0 / ul;
            // v is tangent cross normal, completing the orthonormal frame; side s sits at center +
            // (p cos a + v sin a) * radius.
            float vx = uy * pz - uz * py, vy = uz * px - ux * pz, vz = ux * py - uy * px;
            float radius = ClimbingVine.radiusAt(dist[i], dLen) * scale;
            for (int s = 0; s <= sides; s++) {
                // s == sides gives a full turn and repeats the position of side 0 as the seam
                // vertex.
                double ang = 2 * Math.PI * s / sides;
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                int ri = (i * (sides + 1) + s) * 3;
                ring[ri] = x[i] + (px * cs + vx * sn) * radius;
                ring[ri + 1] = y[i] + (py * cs + vy * sn) * radius;
                ring[ri + 2] = z[i] + (pz * cs + vz * sn) * radius;
            }
            center[i * 3] = x[i];
            center[i * 3 + 1] = y[i];
            center[i * 3 + 2] = z[i];
            tx[i] = ux; ty[i] = uy; tz[i] = uz;
            fx[i] = px; fy[i] = py; fz[i] = pz;
            // Bounds track the path centers only; the box built later is grown by one block on
            // every side to cover the radius and trims.
            minX = Math.min(minX, x[i]); minY = Math.min(minY, y[i]); minZ = Math.min(minZ, z[i]);
            maxX = Math.max(maxX, x[i]); maxY = Math.max(maxY, y[i]); maxZ = Math.max(maxZ, z[i]);
        }
        float[] shade = new float[sides + 1];
        for (int s = 0; s <= sides; s++) {
            // Per-side brightness between 0.62 and 1.0, peaking at 0.6 radians around the ring.
            // Example with 6 sides: side 0 gives 0.62 + 0.38 * (0.5 + 0.5 * cos(-0.6)) ≈ 0.967.
            shade[s] = 0.62f + 0.38f * (float) (0.5 + 0.5 * Math.cos(2 * Math.PI * s / sides - 0.6));
        }

        float[] v = new float[count];
        // v counts texture repeats: a point 7 blocks along gets v 3.5.
        for (int i = 0; i < count; i++) v[i] = dist[i] / TILE_LENGTH;
        // per-point sway weight: 0 where the liana is pinned
        float[] sway = new float[count];
        int bridgeStart = be.getClimbBridgeStart(), bridgeEnd = be.getClimbBridgeEnd();
        // Weights stay 0 for non-hanging paths without a valid bridge span, so those lianas do not
        // sway at all.
        if (be.isClimbHanging()) {
            float deepest = 1.6f, hang = be.getClimbHangTop();
            for (int i = 0; i < count; i++) {
                if (be.isClimbCanopy() && hang <= 0.0f) {
                    // only the free end sways, ramping in over the last 2.5 blocks
                    sway[i] = deepest * smooth(Mth.m_14036_(1.0f - (dLen - dist[i]) / 2.5f, 0.0f, 1.0f));
                } else {
                    // Linear from hang at the start to 1.6 at the end: hang 0.4 gives 1.0 halfway
                    // along. For a fully hanging canopy rope of length 10, a point at 8.75 gets 1
                    // - 1.25 / 2.5 = 0.5, smoothed to 0.5, times 1.6 = 0.8.
                    float frac = dist[i] / Math.max(dLen, 0.001f);
                    sway[i] = hang + (deepest - hang) * frac;
                }
            }
        } else if (bridgeStart >= 0 && bridgeEnd > bridgeStart && bridgeEnd < count) {
            // bridge: pinned at both ends, blending to full sway in between
            for (int i = bridgeStart + 1; i < bridgeEnd; i++) {
                // rise is the arc distance to the nearer pinned end; full weight 1 is reached 1.5
                // blocks in, and a rise of 0.75 gives smooth(0.5) = 0.5. The end points themselves
                // stay at 0.
                float rise = Math.min(dist[i] - dist[bridgeStart], dist[bridgeEnd] - dist[i]);
                sway[i] = smooth(Mth.m_14036_(rise / PINNED_RAMP, 0.0f, 1.0f));
            }
        }

        BlockPos pos = be.m_58899_();
        // One probe every LIGHT_STRIDE points starting at point 0: 10 points give probes at points
        // 0, 4 and 8.
        BlockPos[] lightPos = new BlockPos[(count - 1) / LIGHT_STRIDE + 1];
        for (int i = 0; i < lightPos.length; i++) {
            int j = Math.min(count - 1, i * LIGHT_STRIDE);
            // nudged slightly up and out along the anchor direction
            lightPos[i] = BlockPos.m_274561_((double) pos.m_123341_() + (x[j] + path[j * 5 + 3] * 0.4f),
                    (double) pos.m_123342_() + (y[j] + 0.1f),
                    (double) pos.m_123343_() + (z[j] + path[j * 5 + 4] * 0.4f));
            // a probe inside a solid block reads no light: use the path point or a non-solid neighbour
            Level level = be.m_58904_();
            // Candidates are tried in order, first the path point's own block, then its six
            // neighbours; the first that fails the block test becomes the probe, and if all fail
            // the nudged position stays.
            if (level != null && level.m_8055_(lightPos[i]).m_60804_(level, lightPos[i])) {
                BlockPos e = BlockPos.m_274561_((double) pos.m_123341_() + x[j],
                        (double) pos.m_123342_() + y[j], (double) pos.m_123343_() + z[j]);
                for (BlockPos a : new BlockPos[]{e, e.m_7495_(), e.m_7494_(), e.m_122012_(), e.m_122019_(), e.m_122029_(), e.m_122024_()}) {
                    if (!level.m_8055_(a).m_60804_(level, a)) { lightPos[i] = a; break; }
                }
            }
        }
        List<float[]> trims = new ArrayList<>();
        List<float[]> canopyLeaves = new ArrayList<>();
        // seeded from the block position so the trims are stable across rebuilds
        RandomSource rng = RandomSource.m_216335_(pos.m_121878_() * -7046029254386353131L + 49435L);
        boolean main = be.isClimbMain();
        boolean canopy = be.isClimbCanopy();
        boolean hanging = be.isClimbHanging();
        // First leaf node falls 1.2 to 2.7 blocks along the path and the first moss patch 0.6 to
        // 1.6 blocks along.
        float nextLeaf = 1.2f + rng.m_188501_() * 1.5f;
        float nextPatch = 0.6f + rng.m_188501_();
        if (canopy) {
            float nextCanopyLeaf = 0.8f + rng.m_188501_() * 1.5f;
            // The first and last points never get canopy leaves.
            for (int i = 1; i < count - 1; i++) {
                if (dist[i] < nextCanopyLeaf) continue;
                // Later canopy clusters are 2 to 4 blocks apart, each of one or two leaves.
                nextCanopyLeaf = dist[i] + 2.0f + rng.m_188501_() * 2.0f;
                float anchX = path[i * 5 + 3], anchZ = path[i * 5 + 4];
                float tubeR = ClimbingVine.radiusAt(dist[i], dLen) * scale;
                int clusterSize = 1 + rng.m_188503_(2);
                for (int k = 0; k < clusterSize; k++) {
                    // Canopy leaves use the full texture width (uMax 1) and may sit on either side
                    // of the rope.
                    addLeaf(canopyLeaves, i, x[i], y[i], z[i], anchX, anchZ, tx[i], ty[i], tz[i], tubeR, true, rng, 1.0f, 1.0f);
                }
            }
            // a larger cluster at the free end of a fully hanging canopy rope
            if (hanging && be.getClimbHangTop() <= 0.0f && count > 3) {
                // count - 2 is the last point the loop above could use; this end cluster has 3 or
                // 4 leaves at 1.1 times the normal size.
                int i = count - 2;
                float tubeR = ClimbingVine.radiusAt(dist[i], dLen) * scale;
                int clusterSize = 3 + rng.m_188503_(2);
                for (int k = 0; k < clusterSize; k++) {
                    addLeaf(canopyLeaves, i, x[i], y[i], z[i], path[i * 5 + 3], path[i * 5 + 4], tx[i], ty[i], tz[i], tubeR, true, rng, 1.0f, 1.1f);
                }
            }
        } else for (int i = 1; i < count - 2; i++) {
            float anchX = path[i * 5 + 3], anchZ = path[i * 5 + 4];
            // A point counts as decorative when it can move or lies inside a bridge span;
            // decorative trims may face either side or sit on top instead of only toward the
            // anchor.
            boolean decorative = hanging || sway[i] > 0.0f || (bridgeStart >= 0 && i > bridgeStart && i < bridgeEnd);
            float tubeR = ClimbingVine.radiusAt(dist[i], dLen) * scale;
            // Reaching a leaf node also pushes the next moss patch 0.8 to 1.4 blocks further, so a
            // patch does not land right on the sleeve.
            if (main && dist[i] >= nextLeaf) {
                // moss sleeve plus a leaf cluster
                nextLeaf = dist[i] + NODE_MIN + rng.m_188501_() * (NODE_MAX - NODE_MIN);
                nextPatch = dist[i] + 0.8f + rng.m_188501_() * 0.6f;
                float tbx = tx[i], tby = ty[i], tbz = tz[i];
                float tnx = fx[i], tny = fy[i], tnz = fz[i];
                // binormal: tangent x frame normal
                float atx = tby * tnz - tbz * tny;
                float aty = tbz * tnx - tbx * tnz;
                float atz = tbx * tny - tby * tnx;
                addMossSleeve(trims, i, x[i], y[i], z[i], tbx, tby, tbz, tnx, tny, tnz,
                        atx, aty, atz, anchX, anchZ, tubeR, decorative, rng);
                int clusterSize = 2 + rng.m_188503_(2);
                for (int k = 0; k < clusterSize; k++) {
                    addLeaf(trims, i, x[i], y[i], z[i], anchX, anchZ, tx[i], ty[i], tz[i], tubeR, decorative, rng);
                }
            } else if (dist[i] >= nextPatch) {
                // Patch spacing is 1.0 to 1.8 blocks on main lianas and 1.5 to 2.5 on others;
                // non-main patches add a leaf 30% of the time.
                nextPatch = dist[i] + (main ? 1.0f + rng.m_188501_() * 0.8f : 1.5f + rng.m_188501_() * 1.0f);
                addMoss(trims, i, x[i], y[i], z[i], anchX, anchZ, tx[i], ty[i], tz[i], tubeR, decorative, rng, main ? 0.55f : 0.4f);
                if (!main && rng.m_188501_() < 0.3f) {
                    addLeaf(trims, i, x[i], y[i], z[i], anchX, anchZ, tx[i], ty[i], tz[i], tubeR, decorative, rng);
                }
            }
        }

        // Local bounds are moved to world coordinates by the block position, then inflated by one
        // block on each side.
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_82400_(1.0);
        // per-ring-vertex face shade from the outward radial direction
        float[] faceShade = new float[count * (sides + 1)];
        for (int i = 0; i < count; i++) {
            for (int s = 0; s <= sides; s++) {
                int ri = (i * (sides + 1) + s) * 3;
                // The radial offset from the center is the outward normal of each tube vertex;
                // with full unset, vertices facing down get half of the vertical term, so the
                // underside reads 0.5.
                faceShade[i * (sides + 1) + s] = faceShade(
                        ring[ri] - center[i * 3], ring[ri + 1] - center[i * 3 + 1], ring[ri + 2] - center[i * 3 + 2], false);
            }
        }
        // Applied once after every trim and leaf exists, so each quad's random shade is scaled by
        // its face shade exactly once.
        applyFaceShade(trims);
        applyFaceShade(canopyLeaves);
        return new Geometry(count, sides, ring, shade, v, sway, center, lightPos, trims, canopyLeaves, box, faceShade);
    }

    private static void addLeaf(List<float[]> leaves, int seg, float px, float py, float pz,
                                float nx, float nz, float fx, float fy, float fz, float tubeR, boolean decorative, RandomSource rng) {
        // Defaults to the left half of the trim texture (u 0 to 0.5) at normal size; moss quads
        // use u 0.5 to 1 of the same texture.
        addLeaf(leaves, seg, px, py, pz, nx, nz, fx, fy, fz, tubeR, decorative, rng, 0.5f, 1.0f);
    }

    /**
     * One leaf quad: placed on the anchor side of the tube (either side when decorative), its
     * width axis the tangent rotated by a random tilt, drooping outward and down.
     * Layout: four corners of (x, y, z, u, v), then segment index and shade.
     */
    private static void addLeaf(List<float[]> leaves, int seg, float px, float py, float pz,
                                float nx, float nz, float fx, float fy, float fz, float tubeR, boolean decorative,
                                RandomSource rng, float uMax, float sizeScale) {
        // The side is drawn even when not decorative, so every leaf consumes the same sequence of
        // random values.
        float side = rng.m_188499_() ? 1 : -1;
        if (decorative) { nx *= side; nz *= side; }
        float along = (rng.m_188501_() - 0.5f) * 0.3f;
        // The leaf's attached edge sits 0.8 of the tube radius out along the anchor direction,
        // shifted along the tangent by up to 0.15 either way.
        float cx = px + nx * tubeR * 0.80f + fx * along, cy = py + fy * along, cz = pz + nz * tubeR * 0.80f + fz * along;
        float tilt = (rng.m_188501_() - 0.5f) * 1.6f, ct = (float) Math.cos(tilt), st = (float) Math.sin(tilt);
        // The tangent is mixed with the horizontal perpendicular of the anchor (-nz, 0, nx) by a
        // tilt of up to 0.8 radians, then normalised below with a floor on the length.
        float ux = fx * ct + -nz * st, uy = fy * ct, uz = fz * ct + nx * st;
        float ul = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
        float leafSize = LEAF_SIZE * sizeScale * (0.8f + rng.m_188501_() * 0.4f);
        float half = leafSize / 2.0f;
        float hx = ux / Math.max(ul, 0.0001f) * half;
        float hy = uy / Math.max(ul, 0.0001f) * half;
        float hz = uz / Math.max(ul, 0.0001f) * half;
        // droop and lift form a unit pair: droop 0.6 gives lift 0.8, so the outer edge sits 0.6
        // leaf sizes outward and 0.8 down.
        float droop = 0.45f + rng.m_188501_() * 0.3f;
        float lift = Mth.m_14116_(Math.max(0.0f, 1.0f - droop * droop));
        float dx = nx * droop * leafSize;
        float dy = -lift * leafSize;
        float dz = nz * droop * leafSize;
        float leafShade = 0.82f + rng.m_188501_() * 0.18f;
        // Corners 0 and 1 are the attached edge at v 0; corners 2 and 3 are that edge moved by the
        // droop offset at v 1, which is the edge render swings 1.6 times further.
        leaves.add(new float[]{cx - hx, cy - hy, cz - hz, 0.0f, 0.0f, cx + hx, cy + hy, cz + hz, uMax, 0.0f,
                cx + hx + dx, cy + hy + dy, cz + hz + dz, uMax, 1.0f, cx - hx + dx, cy - hy + dy,
                cz - hz + dz, 0.0f, 1.0f, seg, leafShade});
    }

    /**
     * Three moss quads wrapped around the tube a third of a turn apart (those facing away from the
     * anchor skipped unless decorative), plus a moss patch.
     */
    private static void addMossSleeve(List<float[]> trims, int seg, float px, float py, float pz,
                                      float tx, float ty, float tz, float fx, float fy, float fz,
                                      float bx, float by, float bz, float nx, float nz, float tubeR,
                                      boolean decorative, RandomSource rng) {
        // Sleeve quads are 0.55 to 0.85 blocks long along the tangent.
        float length = 0.55f + rng.m_188501_() * 0.3f;
        float phase = rng.m_188501_() * (float) Math.PI * 2.0f;
        for (int k = 0; k < 3; k++) {
            float a = phase + k * (float) Math.PI * 2.0f / 3.0f;
            // Here fx..fz is the frame normal and bx..bz the binormal, so o is the unit radial
            // direction of sleeve quad k at angle a.
            float ox = fx * Mth.m_14089_(a) + bx * Mth.m_14031_(a);
            float oy = fy * Mth.m_14089_(a) + by * Mth.m_14031_(a);
            float oz = fz * Mth.m_14089_(a) + bz * Mth.m_14031_(a);
            // A quad is dropped only when its radial direction points away from the anchor by more
            // than 0.35 in dot product, and never when decorative.
            if (decorative || !(ox * nx + oz * nz < -0.35f)) {
                float wx = ty * oz - tz * oy;
                float wy = tz * ox - tx * oz;
                float wz = tx * oy - ty * ox;
                // Width is 1.1 times the radius plus 0.06 each way: radius 0.1 gives a half-width
                // of 0.17.
                float halfW = (tubeR * 2.2f + 0.12f) / 2.0f;
                float r = tubeR + 0.025f;
                float cx = px + ox * r;
                float cy = py + oy * r;
                float cz = pz + oz * r;
                float halfL = length / 2.0f;
                // Only corners 0 and 1, the end behind the point along the tangent, are pushed out
                // by 0.06 to 0.12, flaring that end away from the tube.
                float push = 0.06f + rng.m_188501_() * 0.06f;
                float mossShade = 0.8f + rng.m_188501_() * 0.2f;
                trims.add(new float[]{cx - wx * halfW - tx * halfL + ox * push, cy - wy * halfW - ty * halfL + oy * push,
                        cz - wz * halfW - tz * halfL + oz * push, 0.5f, 1.0f, cx + wx * halfW - tx * halfL + ox * push,
                        cy + wy * halfW - ty * halfL + oy * push, cz + wz * halfW - tz * halfL + oz * push, 1.0f, 1.0f,
                        cx + wx * halfW + tx * halfL, cy + wy * halfW + ty * halfL, cz + wz * halfW + tz * halfL, 1.0f, 0.0f,
                        cx - wx * halfW + tx * halfL, cy - wy * halfW + ty * halfL, cz - wz * halfW + tz * halfL, 0.5f, 0.0f,
                        seg, mossShade});
            }
        }
        // Every sleeve also gets a regular patch at 0.7 scale at the same point.
        addMoss(trims, seg, px, py, pz, nx, nz, tx, ty, tz, tubeR, decorative, rng, 0.7f);
    }

    /**
     * A moss patch: one quad along the tube on its anchor side (on top when decorative) and a
     * second one rising from it.
     */
    private static void addMoss(List<float[]> trims, int seg, float px, float py, float pz, float nx, float nz,
                                float tx, float ty, float tz, float tubeR, boolean decorative, RandomSource rng, float scale) {
        // Patch size is MOSS_SIZE times scale times 0.8 to 1.2.
        float size = MOSS_SIZE * scale * (0.8f + rng.m_188501_() * 0.4f);
        float half = size / 2.0f;
        // width axis: tangent x anchor direction
        float wx = ty * nz;
        float wy = tz * nx - tx * nz;
        float wz = -ty * nx;
        float wl = Mth.m_14116_(wx * wx + wy * wy + wz * wz);
        // When the tangent runs along the anchor direction their cross product vanishes, so the
        // horizontal perpendicular of the anchor is used instead.
        if (wl < 0.0001f) {
            wx = -nz;
            wy = 0.0f;
            wz = nx;
            wl = 1.0f;
        }
        float hx = wx / wl * half;
        float hy = wy / wl * half;
        float hz = wz / wl * half;
        float lx = tx * half;
        float ly = ty * half;
        float lz = tz * half;
        // A non-decorative patch sits just outside the tube on the anchor side; a decorative one
        // is centred over the path point and raised by the radius plus 0.02.
        float out = decorative ? 0.0f : tubeR + 0.03f;
        float cx = px + nx * out;
        float cy = py + (decorative ? tubeR + 0.02f : 0.0f);
        float cz = pz + nz * out;
        if (decorative) {
            // lie flat on top of the tube
            float ax = -tz;
            hy = 0.0f;
            float az = tx;
            float al = Math.max(0.0001f, Mth.m_14116_(ax * ax + az * az));
            hx = ax / al * half;
            hz = az / al * half;
        }
        float mossShade = 0.85f + rng.m_188501_() * 0.15f;
        trims.add(new float[]{cx - hx - lx, cy - hy - ly, cz - hz - lz, 0.5f, 1.0f, cx + hx - lx,
                cy + hy - ly, cz + hz - lz, 1.0f, 1.0f, cx + hx + lx, cy + hy + ly, cz + hz + lz, 1.0f,
                0.0f, cx - hx + lx, cy - hy + ly, cz - hz + lz, 0.5f, 0.0f, seg, mossShade});
        // The second quad shares the first one's center line and rises from it: outward 0.6 and up
        // 0.15 patch sizes when attached, straight up half a size when decorative, and slightly
        // darker.
        float ex = decorative ? 0.0f : nx * size * 0.6f;
        float ey = decorative ? size * 0.5f : size * 0.15f;
        float ez = decorative ? 0.0f : nz * size * 0.6f;
        trims.add(new float[]{cx - lx, cy - ly, cz - lz, 0.5f, 1.0f, cx + lx, cy + ly, cz + lz, 1.0f, 1.0f,
                cx + lx + ex, cy + ly + ey, cz + lz + ez, 1.0f, 0.0f, cx - lx + ex, cy - ly + ey,
                cz - lz + ez, 0.5f, 0.0f, seg, mossShade * 0.95f});
    }

    private static float sq(float f) {
        return f * f;
    }

    private static float smooth(float f) {
        // Smoothstep 3f² - 2f³ on an input already clamped to 0..1: 0.5 stays 0.5 and 0.25 becomes
        // 0.15625.
        return f * f * (3.0f - 2.0f * f);
    }
}
