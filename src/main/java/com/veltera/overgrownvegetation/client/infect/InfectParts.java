package com.veltera.overgrownvegetation.client.infect;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.PortVertex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Places small part models on baked skin quads and draws them. {@link #choose}
 * picks the anchors, {@link AnchorTap} captures the corners of the anchored
 * quads as they are drawn, and {@link #draw} / {@link #drawPosed} build the
 * parts either from the captured corners or through the owning ModelPart's
 * pose matrix.
 */
final class InfectParts {
    static boolean enabled = true;

    private static final int UP = 1, SIDE = 2; // Direction preference bits
    private static final int GLOW_TINT = 0xFF8C8C8C; // vertex colour of the glow pass

    private InfectParts() {}

    /**
     * One part placement on a baked quad. {@code part} is the part model's
     * name; {@code owner}/{@code local} are the owning ModelPart and the 4
     * corners packed as {@code [x0,y0,z0,…]} plus a normal at {@code [12..14]},
     * both null when the owning part is unknown.
     */
    record Anchor(int quad, float uc, float vc, float w0, float w1, float w2, float w3,
                  String part, float edgeUnits, float yaw,
                  float cx, float cy, float cz,
                  @Nullable ModelPart owner, @Nullable float[] local) {}

    // Centres and sizes of the g1 sacs, packed as [x, y, z, size] per sac.
    static float[] tears(List<Anchor> anchors, float s) {
        List<Anchor> sacs = new ArrayList<>();
        for (Anchor a : anchors) if (a.part.startsWith("g1_sac")) sacs.add(a);
        float[] out = new float[sacs.size() * 4];
        for (int i = 0; i < sacs.size(); i++) {
            Anchor a = sacs.get(i);
            float t = a.part.charAt(a.part.length() - 1) - 48; // _1.._3 -> 1..3
            out[i * 4] = a.cx;
            out[i * 4 + 1] = a.cy;
            out[i * 4 + 2] = a.cz;
            // With s=1, t=1 gives 2.2 and t=3 gives 3.4. Only a single-digit suffix is read.
            out[i * 4 + 3] = (1.6F + 0.6F * t) * s;
        }
        return out;
    }

    /**
     * Place one of each part if the mesh has room. The size band comes from
     * the model's extent: a fern on an upward face, a sac on a side face
     * (falling back to an upward one), and on larger models a spine (or ribs)
     * and a flap, plus a second fern on the largest.
     */
    static List<Anchor> choose(InfectSkins.FaceMap fm, List<InfectRender.Quad> quads, long seed) {
        List<Anchor> out = new ArrayList<>();
        List<float[]> taken = new ArrayList<>();
        boolean[] used = new boolean[quads.size()];
        // For example, extent 0.5 gives band 1, 1.0 gives band 2, and 2.0 gives band 3.
        int band = fm.extent < 0.8F ? 1 : fm.extent < 1.5F ? 2 : 3;
        place(out, taken, used, fm, quads, seed + 1, "curled_fern_" + band, UP, 0.5F, 4.0F);
        if (!place(out, taken, used, fm, quads, seed + 2, "g1_sac_" + band, SIDE, 0.45F, band + 2.0F)) {
            place(out, taken, used, fm, quads, seed + 3, "g1_sac_" + band, UP, 0.45F, band + 2.0F);
        }
        if (band >= 2) {
            // Spine when there is room, else ribs.
            if (!place(out, taken, used, fm, quads, seed + 4, "g1_spine", UP, 0.45F, 6.0F)) {
                place(out, taken, used, fm, quads, seed + 5, "g1_ribs", SIDE, 0.45F, 5.0F);
            }
            place(out, taken, used, fm, quads, seed + 6, "g1_flap", SIDE, 0.4F, 5.0F);
        }
        if (band >= 3) {
            place(out, taken, used, fm, quads, seed + 7, "curled_fern_2", UP, 0.5F, 4.0F);
        }
        return out;
    }

    /**
     * Tries up to 500 hashed cells for one part. A cell qualifies when it is
     * opaque, lies on a quad not used yet, faces one of {@code dirs}, sits at
     * least {@code minFit} up the model, and both edges of its quad are at
     * least {@code minShort} long. The spot is a random bilinear point inside
     * the quad, kept apart from earlier placements.
     */
    private static boolean place(List<Anchor> out, List<float[]> taken, boolean[] used,
                                 InfectSkins.FaceMap fm, List<InfectRender.Quad> quads, long seed,
                                 String part, int dirs, float minFit, float minShort) {
        int n = fm.w * fm.h;
        float spread = 0.16F * fm.extent; // minimum distance between placed parts
        for (int attempt = 0; attempt < 500; attempt++) {
            // Skips an index equal to n, which this product reaches if the hash returns 1.
            int ci = (int) (InfectPaint.hash(attempt, 31, seed) * n);
            if (ci >= n || fm.quad[ci] < 0 || used[fm.quad[ci]]) continue;
            if (fm.argb[ci] >>> 24 < 16) continue; // transparent cell
            float ny = fm.ny[ci];
            // Downward faces get 0 and so never match any dirs.
            int cf = ny > 0.5F ? UP : ny < -0.5F ? 0 : SIDE;
            if ((cf & dirs) == 0) continue;
            if (fm.yRel(ci) < minFit) continue;
            // Both quad edges, measured in cells, must be long enough for the part.
            var quad = quads.get(fm.quad[ci]);
            var uvs = quad.uv();
            float spanU = (uvs[2] - uvs[0]) * fm.w, spanV = (uvs[3] - uvs[1]) * fm.h;
            // Edge A runs from corner 0 to corner 1 and is stored as edgeUnits. emitNow measures
            // the same corner 0 to 1 edge on the drawn quad, so the two must stay the same edge
            // for the scale to hold.
            float edgeA = (float) Math.sqrt(spanU * spanU + spanV * spanV) / fm.k;
            spanU = (uvs[6] - uvs[0]) * fm.w;
            spanV = (uvs[7] - uvs[1]) * fm.h;
            float edgeB = (float) Math.sqrt(spanU * spanU + spanV * spanV) / fm.k;
            if (edgeA < minShort || edgeB < minShort) continue;
            // r1 and r2 stay within 0.3 to 0.7, which keeps the spot off the quad's border. With
            // r1 = r2 = 0.5, each weight is 0.25 and the spot is the mean of the four corners.
            float r1 = 0.3F + 0.4F * (float) InfectPaint.hash(attempt, 32, seed);
            float r2 = 0.3F + 0.4F * (float) InfectPaint.hash(attempt, 33, seed);
            // Bilinear weights over the recorded model-space corners; kept in
            // the anchor so the spot can be rebuilt from drawn corners.
            float w0 = (1 - r1) * (1 - r2), w1 = r1 * (1 - r2);
            float w2 = r1 * r2, w3 = (1 - r1) * r2;
            var pos = quad.pos();
            float px = w0 * pos[0 * 3] + w1 * pos[1 * 3] + w2 * pos[2 * 3] + w3 * pos[3 * 3];
            float py = w0 * pos[0 * 3 + 1] + w1 * pos[1 * 3 + 1] + w2 * pos[2 * 3 + 1] + w3 * pos[3 * 3 + 1];
            float pz = w0 * pos[0 * 3 + 2] + w1 * pos[1 * 3 + 2] + w2 * pos[2 * 3 + 2] + w3 * pos[3 * 3 + 2];
            // A true value here means the spot is too close to an earlier part and is rejected.
            boolean tooClose = false;
            for (float[] t : taken) {
                float dx = t[0] - px, dy = t[1] - py, dz = t[2] - pz;
                if (dx * dx + dy * dy + dz * dz < spread * spread) {
                    tooClose = true;
                    break;
                }
            }
            if (tooClose) continue;
            // At most one part per quad. This also keeps the quad index plus UV centre unique when
            // the Catcher matches anchors.
            used[fm.quad[ci]] = true;
            taken.add(new float[]{px, py, pz});
            var uv = quad.uv();
            float uc = (uv[0] + uv[2] + uv[4] + uv[6]) / 4, vc = (uv[1] + uv[3] + uv[5] + uv[7]) / 4;
            float yaw = (float) (InfectPaint.hash(attempt, 37, seed) * Math.PI * 2);
            out.add(new Anchor(fm.quad[ci], uc, vc, w0, w1, w2, w3, part, edgeA, yaw,
                    px, py, pz, quad.part(), quad.local()));
            return true;
        }
        return false;
    }

    /**
     * Forwards everything to the wrapped source and, for render types whose
     * texture has anchors, captures the corners and normal of each anchored
     * quad as it is drawn.
     */
    static final class AnchorTap implements MultiBufferSource {
        private final MultiBufferSource inner;
        /**
         * Render types are looked up by reference. Each keeps one Catcher, and its captures
         * persist for the life of the tap.
         */
        private final Map<RenderType, Catcher> catchers = new IdentityHashMap<>();

        AnchorTap(MultiBufferSource inner) {
            this.inner = inner;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            VertexConsumer vc = inner.m_6299_(type);
            Catcher c = catchers.get(type);
            if (c == null) {
                ResourceLocation loc = InfectRender.TYPE_TEXTURE.get(type);
                List<Anchor> anchors = loc == null ? null : InfectSkins.anchorsFor(loc);
                // No Catcher is stored for types without anchors, so later calls repeat this
                // lookup.
                if (anchors == null || anchors.isEmpty()) return vc; // pure pass-through
                catchers.put(type, c = new Catcher(anchors));
            }
            // Rebound on every call, because the wrapped source may hand out a different consumer
            // each time.
            c.out = vc;
            return c;
        }
    }

    private static final class Catcher implements VertexConsumer {
        private final List<Anchor> anchors;
        private final float[] caught;    // [i*15 + 0..11] corners, +12..14 normal
        private final boolean[] found;
        VertexConsumer out;              // rebound by AnchorTap.getBuffer
        /**
         * Anchor.quad is compared against this count of completed quads, so quads must reach this
         * consumer in the same order as the quad list that choose indexed.
         */
        private int quad, n;
        private final float[] pos = new float[12];
        private float us, vs, nx, ny, nz;

        Catcher(List<Anchor> anchors) {
            this.anchors = anchors;
            caught = new float[anchors.size() * 15];
            found = new boolean[anchors.size()];
        }

        private void vertex(float x, float y, float z) {
            // Covers a fifth vertex arriving when no normal call has closed the previous quad.
            if (n == 4) finish();
            pos[n * 3] = x;
            pos[n * 3 + 1] = y;
            pos[n * 3 + 2] = z;
            n++;
        }

        private void finish() {
            if (n == 4) {
                // us and vs hold the sums over the four vertices, so this is the UV centre. It is
                // compared with the centre stored in the Anchor.
                float uc = us * 0.25F, vc = vs * 0.25F;
                for (int i = 0; i < anchors.size(); i++) {
                    Anchor a = anchors.get(i);
                    // Matching needs both the quad count and the UV centre within 1e-3. If a quad
                    // is drawn again, the later capture overwrites the earlier one.
                    if (a.quad == quad && Math.abs(a.uc - uc) < 1e-3F && Math.abs(a.vc - vc) < 1e-3F) {
                        System.arraycopy(pos, 0, caught, i * 15, 12);
                        caught[i * 15 + 12] = nx;
                        caught[i * 15 + 13] = ny;
                        caught[i * 15 + 14] = nz;
                        found[i] = true;
                    }
                }
                quad++;
            }
            // A partial quad with fewer than four vertices is dropped here without advancing the
            // quad count.
            n = 0;
            us = vs = 0;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            vertex((float) x, (float) y, (float) z);
            out.m_5483_(x, y, z);
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            out.m_6122_(r, g, b, a);
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            us += u;
            vs += v;
            out.m_7421_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            out.m_7122_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            out.m_7120_(u, v);
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            out.m_5601_(x, y, z);
            // The normal ends a vertex: complete the quad once it has 4.
            if (n == 4) finish();
            return this;
        }

        @Override public void m_5752_() {
            out.m_5752_();
        }

        @Override public void m_7404_(int r, int g, int b, int a) {
            out.m_7404_(r, g, b, a);
        }

        @Override public void m_141991_() {
            out.m_141991_();
        }

        @Override public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                                      float u, float v, int o, int l, float nx, float ny, float nz) {
            vertex(x, y, z);
            us += u;
            vs += v;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            out.m_5954_(x, y, z, r, g, b, a, u, v, o, l, nx, ny, nz);
            if (n == 4) finish();
        }
    }

    /** Draws a part for every anchor whose quad the tap captured. */
    static void draw(AnchorTap tap, MultiBufferSource bs, int light, float age) {
        int k = 0;
        // k counts across all render types, so the growth stagger follows the overall draw order.
        for (Catcher c : tap.catchers.values()) {
            for (int i = 0; i < c.anchors.size(); i++) {
                if (!c.found[i]) continue;
                emit(c.anchors.get(i), c.caught, i * 15, bs, light, age, k++);
            }
        }
    }

    // Deferred parts, drawn grouped by part in flush().
    private record Queued(Anchor a, float[] c, int light, float age, int k) {}
    /**
     * This static list is shared by every caller. Entries stay until flush or discardQueue clears
     * them.
     */
    private static final List<Queued> QUEUE = new ArrayList<>();
    static boolean deferring;

    /**
     * Draws the anchors whose owning ModelPart was posed with this
     * {@code stamp}: the local corners and normal go through that part's
     * matrix, then the part is built as in {@link #draw}.
     */
    static void drawPosed(List<Anchor> anchors, Map<ModelPart, InfectRender.PoseSlot> slots,
                          int stamp, MultiBufferSource bs, int light, float age) {
        float[] c = new float[15];
        Vector3f tmp = new Vector3f();
        int k = 0;
        for (Anchor a : anchors) {
            if (a.owner == null || a.local == null) continue;
            InfectRender.PoseSlot s = slots.get(a.owner);
            // A pose left over from an earlier stamp is skipped, so a part is never placed with an
            // outdated matrix.
            if (s == null || s.stamp != stamp) continue; // stale pose
            for (int v = 0; v < 4; v++) {
                s.m.transformPosition(a.local[v * 3], a.local[v * 3 + 1], a.local[v * 3 + 2], tmp);
                c[v * 3] = tmp.x;
                c[v * 3 + 1] = tmp.y;
                c[v * 3 + 2] = tmp.z;
            }
            // Rotation-only (transformDirection, w=0): the normal must not pick up the translation.
            s.m.transformDirection(a.local[12], a.local[13], a.local[14], tmp);
            // A normal that collapses to zero cannot be normalised; that anchor is skipped.
            if (tmp.lengthSquared() < 1e-12F) continue;
            tmp.normalize();
            c[12] = tmp.x;
            c[13] = tmp.y;
            c[14] = tmp.z;
            emit(a, c, 0, bs, light, age, k++);
        }
    }

    /**
     * Draws the deferred parts sorted by part, ending each part's batch
     * before the next; then the glow pass the same way.
     */
    static void flush(MultiBufferSource.BufferSource bs) {
        if (QUEUE.isEmpty()) return;
        // List.sort is stable, so parts with the same name keep their queue order.
        QUEUE.sort(Comparator.comparing(q -> q.a.part));
        String done = null;
        for (Queued q : QUEUE) {
            // Ends the previous part's texture batch before the next part begins, so each batch
            // holds one part.
            if (done != null && !done.equals(q.a.part)) endBatch(bs, done);
            done = q.a.part;
            emitNow(q.a, q.c, 0, bs, q.light, q.age, q.k, false);
        }
        if (done != null) endBatch(bs, done);
        // Glow pass, only for parts that have a glow texture.
        done = null;
        for (Queued q : QUEUE) {
            PartModels.Model m = PartModels.get(q.a.part);
            if (m == null || m.glow() == null) continue;
            if (done != null && !done.equals(q.a.part)) endGlow(bs, done);
            done = q.a.part;
            emitNow(q.a, q.c, 0, bs, q.light, q.age, q.k, true);
        }
        if (done != null) endGlow(bs, done);
        QUEUE.clear();
    }

    private static void endBatch(MultiBufferSource.BufferSource bs, String part) {
        PartModels.Model m = PartModels.get(part);
        if (m != null) bs.m_109912_(RenderType.m_110458_(m.texture()));
    }

    private static void endGlow(MultiBufferSource.BufferSource bs, String part) {
        PartModels.Model m = PartModels.get(part);
        if (m != null && m.glow() != null) bs.m_109912_(RenderType.m_110488_(m.glow()));
    }

    static void discardQueue() {
        QUEUE.clear();
    }

    private static void emit(Anchor a, float[] c, int off, MultiBufferSource bs, int light, float age, int k) {
        if (deferring) {
            // Copy the corners: the caller reuses its array.
            float[] c2 = new float[15];
            System.arraycopy(c, off, c2, 0, 15);
            QUEUE.add(new Queued(a, c2, light, age, k));
            return;
        }
        emitNow(a, c, off, bs, light, age, k, false);
        // Same part again onto the glow buffer when the model has a glow texture.
        PartModels.Model m = PartModels.get(a.part);
        if (m != null && m.glow() != null) emitNow(a, c, off, bs, light, age, k, true);
    }

    /**
     * Anchor corners c[off..off+11] + normal c[off+12..14].
     *
     * @param k submission order — staggers parts in time while growing.
     */
    private static void emitNow(Anchor a, float[] c, int off, MultiBufferSource bs, int light, float age, int k, boolean glowPass) {
        PartModels.Model m = PartModels.get(a.part);
        if (m == null) return;
        float ox = a.w0 * c[off] + a.w1 * c[off + 3] + a.w2 * c[off + 6] + a.w3 * c[off + 9];
        float oy = a.w0 * c[off + 1] + a.w1 * c[off + 4] + a.w2 * c[off + 7] + a.w3 * c[off + 10];
        float oz = a.w0 * c[off + 2] + a.w1 * c[off + 5] + a.w2 * c[off + 8] + a.w3 * c[off + 11];
        float onx = c[off + 12], ony = c[off + 13], onz = c[off + 14];
        float ex = c[off + 3] - c[off], ey = c[off + 4] - c[off + 1], ez = c[off + 5] - c[off + 2];
        float edge = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        // A degenerate edge would divide by zero both for the scale and for the edge direction.
        if (edge < 1e-6F) return;
        // Back-out pop-in while growing; not born yet → skip this frame.
        float s = 1F;
        if (age < 1F) {
            // Each part starts growing 0.04 later in submission order and reaches full size 0.22
            // after it starts. For k=0, t is 0 at age 0.5 and 1 at age 0.72. For k=5 the span is
            // 0.7 to 0.92. From k=13 on, t stays negative for every age below 1, so those parts
            // stay hidden until age 1 and then appear at full size.
            float t = (age - 0.5F - k * 0.04F) / 0.22F;
            if (t <= 0F) return;
            if (t < 1F) {
                float p = t - 1F;
                // Overshooting ease-out: p=-1 gives 0 and p=0 gives 1. In between the size goes
                // past 1; for example t=0.7 gives p=-0.3 and s≈1.08.
                s = 1 + 2.70158F * p * p * p + 1.70158F * p * p;
            }
        }
        // Model units scale with the drawn quad's edge.
        float scale = edge / a.edgeUnits * s;
        float sx = ex / edge, sy = ey / edge, sz = ez / edge;
        float tx, ty, tz;
        // World up minus its component along the normal.
        float upx = onx * ony, upy = ony * ony - 1F, upz = onz * ony;
        float len = (float) Math.sqrt(upx * upx + upy * upy + upz * upz);
        if (len > 0.3F) {
            tx = -upx / len; ty = -upy / len; tz = -upz / len;
        } else {
            // Face points nearly up or down: turn the edge direction by the anchor's yaw.
            float crx = ony * sz - onz * sy, cry = onz * sx - onx * sz, crz = onx * sy - ony * sx;
            float cos = (float) Math.cos(a.yaw), sin = (float) Math.sin(a.yaw);
            tx = cos * sx + sin * crx; ty = cos * sy + sin * cry; tz = cos * sz + sin * crz;
        }
        // v = n̂ × t̂
        float vx = ony * tz - onz * ty, vy = onz * tx - onx * tz, vz = onx * ty - ony * tx;
        VertexConsumer vc = bs.m_6299_(glowPass ? RenderType.m_110488_(m.glow()) : RenderType.m_110458_(m.texture()));
        int color = glowPass ? GLOW_TINT : 0xFFFFFFFF;
        int overlay = OverlayTexture.f_118083_;
        float[] pos = m.pos(), uv = m.uv(), nrm = m.normal();
        for (int f = 0; f < m.quads(); f++) {
            // Baked face normal carried into the (v, n̂, t̂) basis.
            float bnx = nrm[f * 3], bny = nrm[f * 3 + 1], bnz = nrm[f * 3 + 2];
            // The baked normal goes through the same basis as the positions, so lighting follows
            // the part's placement.
            float fnx = bnx * vx + bny * onx + bnz * tx;
            float fny = bnx * vy + bny * ony + bnz * ty;
            float fnz = bnx * vz + bny * onz + bnz * tz;
            for (int v = 0; v < 4; v++) {
                // Per face, the model arrays hold 12 position floats, 8 UV floats and 3 normal
                // floats.
                int vi = f * 12 + v * 3, ui = f * 8 + v * 2;
                float du = pos[vi] * scale, dv = pos[vi + 1] * scale, dw = pos[vi + 2] * scale;
                PortVertex.addVertex(vc, ox + du * vx + dv * onx + dw * tx, oy + du * vy + dv * ony + dw * ty,
                        oz + du * vz + dv * onz + dw * tz, color, uv[ui], uv[ui + 1],
                        overlay, light, fnx, fny, fnz);
            }
        }
    }
}
