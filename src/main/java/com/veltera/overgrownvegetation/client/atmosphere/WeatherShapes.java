package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.shader.PortRender;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Soft-edged weather primitives in camera-relative coordinates: the outer edges
 * of each shape fade to zero alpha so no hard polygon outline shows.
 *
 * <ul>
 *   <li>{@link #glowLine} — a camera-facing ribbon between two points, with its own
 *     width and colour at each end.</li>
 *   <li>{@link #glowDisc} — a disc whose rim is transparent, drawn as a fan.</li>
 *   <li>{@link #softEllipse} — a flat horizontal ellipse with a transparent rim.</li>
 *   <li>{@link #softStreak} — a segment between two points with a soft cross-section.</li>
 *   <li>{@link #quad} — a quad with per-corner alpha.</li>
 * </ul>
 *
 * <p>The last three feed one shared triangle stream opened by {@link #begin} and
 * drawn by {@link #end}.</p>
 */
final class WeatherShapes {
    private WeatherShapes() {
    }

    /**
     * A glowing ribbon from {@code (p0x, p0y, p0z)} to {@code (p1x, p1y, p1z)},
     * width tapering linearly from {@code width0} (at the start) to {@code width1}.
     * The cross direction is derived from the camera position, so the ribbon always
     * faces the viewer.
     */
    static void glowLine(VertexConsumer buffer, float p0x, float p0y, float p0z,
                         float p1x, float p1y, float p1z, float width0, float width1,
                         float[] core, float[] rim) {
        // Writes to the caller's buffer, not the shared stream, so it neither needs begin() nor
        // sets any.
        float dx = p1x - p0x, dy = p1y - p0y, dz = p1z - p0z;
        // The midpoint stands in as the view point for the whole ribbon, so it faces the camera
        // squarely at its middle.
        float mx = (p0x + p1x) * 0.5f, my = (p0y + p1y) * 0.5f, mz = (p0z + p1z) * 0.5f;
        // View direction is -(mx, my, mz) in camera space; cross gives the face plane.
        float cx = dy * mz - dz * my;
        float cy = dz * mx - dx * mz;
        float cz = dx * my - dy * mx;
        float len = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
        // len is zero when the segment has no length or points straight at the camera; there is no
        // face plane then, so nothing is drawn.
        if (len < 1.0e-6f) {
            return;
        }
        // Dividing by len normalises the cross vector and scales it to half the width: width0 2
        // and len 4 give r0 0.25, an offset of length 1 on each side.
        float r0 = width0 * 0.5f / len;
        float r1 = width1 * 0.5f / len;
        // Four corners; the start corners take the first colour, the end corners the second.
        buffer.m_5483_(p0x - cx * r0, p0y - cy * r0, p0z - cz * r0).m_85950_(core[0], core[1], core[2], core[3]).m_5752_();
        buffer.m_5483_(p0x + cx * r0, p0y + cy * r0, p0z + cz * r0).m_85950_(core[0], core[1], core[2], core[3]).m_5752_();
        buffer.m_5483_(p1x + cx * r1, p1y + cy * r1, p1z + cz * r1).m_85950_(rim[0], rim[1], rim[2], rim[3]).m_5752_();
        buffer.m_5483_(p1x - cx * r1, p1y - cy * r1, p1z - cz * r1).m_85950_(rim[0], rim[1], rim[2], rim[3]).m_5752_();
    }

    /**
     * A soft glowing oval drawn at {@code (cx, cy, cz)} spanning {@code radius}
     * along {@code tangent} and {@code radius * ratio} along {@code binormal}.
     * The centre carries {@code alpha}, the rim is fully transparent. Drawn as
     * eight slices, four vertices each.
     */
    static void glowDisc(VertexConsumer buffer, float cx, float cy, float cz,
                         float radius, float ratio, Vector3f tangent, Vector3f binormal,
                         float r, float g, float b, float alpha) {
        // Near-invisible discs are skipped. Like glowLine, this writes to the caller's buffer and
        // ignores begin() and end().
        if (alpha <= 0.002f) {
            return;
        }
        final int slices = 8;
        for (int i = 0; i < slices; i++) {
            float a1 = i * Mth.TWO_PI / slices;
            float a2 = (i + 1) * Mth.TWO_PI / slices;
            // A unit-circle point stretched to radius along tangent and radius * ratio along
            // binormal; ratio 0.5 gives a half-height oval.
            float t1 = Mth.m_14089_(a1) * radius, b1 = Mth.m_14031_(a1) * radius * ratio;
            float t2 = Mth.m_14089_(a2) * radius, b2 = Mth.m_14031_(a2) * radius * ratio;
            // The centre is sent twice so each slice has four vertices; they collapse to the
            // triangle centre, rim, rim, with alpha falling to zero outward.
            buffer.m_5483_(cx, cy, cz).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_5483_(cx + tangent.x() * t1 + binormal.x() * b1,
                    cy + tangent.y() * t1 + binormal.y() * b1,
                    cz + tangent.z() * t1 + binormal.z() * b1).m_85950_(r, g, b, 0f).m_5752_();
            buffer.m_5483_(cx + tangent.x() * t2 + binormal.x() * b2,
                    cy + tangent.y() * t2 + binormal.y() * b2,
                    cz + tangent.z() * t2 + binormal.z() * b2).m_85950_(r, g, b, 0f).m_5752_();
            buffer.m_5483_(cx, cy, cz).m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    /**
     * Shared triangle stream for the soft shapes: {@link #begin} opens it each frame,
     * the emitters append to it, and {@link #end} draws it in one call.
     */
    private static BufferBuilder own;
    private static BufferBuilder builder;
    private static Matrix4f modelView;
    private static Matrix4f projection;
    private static boolean any;

    /**
     * Created once on first use with 1 << 15 = 32768 bytes and reused every frame.
     */
    private static BufferBuilder own() {
        if (own == null) {
            own = new BufferBuilder(1 << 15);
        }
        return own;
    }

    /** Open one accumulation for this frame and capture the frame's matrices. */
    static void begin(RenderLevelStageEvent event) {
        // A non-null builder marks the stream as open; every emitter checks it and drops its shape
        // otherwise.
        builder = PortRender.begin(own(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Copies, so end() draws with this frame's matrices even if the sources change before it
        // runs.
        modelView = new Matrix4f(PortRender.modelView(event));
        projection = new Matrix4f(event.getProjectionMatrix());
        // end() only draws when an emitter has set this since begin().
        any = false;
    }

    /** Draw the frame's soft geometry in one blended, depth-tested call and close up. */
    static void end() {
        if (builder == null) {
            return;
        }
        BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
        // Cleared right after finishing, so later emitters drop their shapes and a repeated end()
        // returns at once.
        builder = null;
        // With nothing emitted, the finished buffer goes to m_231200_, the same path taken when no
        // shader is bound, instead of being drawn.
        if (rendered == null || !any) {
            if (rendered != null) {
                rendered.m_231200_();
            }
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent shapes all blend instead of
        // hiding each other.
        RenderSystem.depthMask(false);
        // Culling is off because winding varies: the two halves of a softStreak come out in
        // opposite orders.
        RenderSystem.disableCull();
        ShaderInstance shader = GameRenderer.m_172811_();
        if (shader == null) {
            rendered.m_231200_();
        } else {
            PortRender.setDefaultUniforms(
                    shader, VertexFormat.Mode.TRIANGLES, modelView, projection,
                    Minecraft.m_91087_().m_91268_());
            shader.m_173363_();
            BufferUploader.m_231209_(rendered);
            shader.m_173362_();
        }
        // Restores cull, depth write and blend; depth testing is left enabled.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * Assumes the stream is open; every caller checks builder first.
     */
    private static void vertex(float x, float y, float z, float r, float g, float b, float a) {
        builder.m_5483_(x, y, z).m_85950_(r, g, b, a).m_5752_();
    }

    /** A flat horizontal ellipse centred at {@code (cx, cy, cz) * scale}, with
        semi-axis {@code along} in the direction {@code (dirX, dirZ)} and {@code across}
        perpendicular to it, both times {@code scale}. The rim fades to zero alpha;
        drawn as a fan of twelve slices. */
    static void softEllipse(float cx, float cy, float cz, float dirX, float dirZ, float along,
                            float across, float scale, float r, float g, float b, float alpha) {
        if (builder == null || alpha <= 0.002f) {
            return;
        }
        any = true;
        float centerX = cx * scale, centerY = cy * scale, centerZ = cz * scale;
        float tangentX = dirX * along * scale, tangentZ = dirZ * along * scale;
        // (-dirZ, dirX) is (dirX, dirZ) turned a quarter turn in the xz plane. With dir (1, 0),
        // along 2, across 1, scale 1: tangent (2, 0), binormal (0, 1).
        float binormalX = -dirZ * across * scale, binormalZ = dirX * across * scale;
        final int slices = 12;
        for (int i = 0; i < slices; i++) {
            float a1 = i * Mth.TWO_PI / slices;
            float a2 = (i + 1) * Mth.TWO_PI / slices;
            // Three vertices per slice: the opaque centre, then two transparent rim points, one
            // triangle each.
            vertex(centerX, centerY, centerZ, r, g, b, alpha);
            vertex(centerX + tangentX * Mth.m_14089_(a1) + binormalX * Mth.m_14031_(a1),
                    centerY, centerZ + tangentZ * Mth.m_14089_(a1) + binormalZ * Mth.m_14031_(a1), r, g, b, 0f);
            vertex(centerX + tangentX * Mth.m_14089_(a2) + binormalX * Mth.m_14031_(a2),
                    centerY, centerZ + tangentZ * Mth.m_14089_(a2) + binormalZ * Mth.m_14031_(a2), r, g, b, 0f);
        }
    }

    /** A streak from a to b, camera-facing, opaque along its start point and fading to
        zero alpha at both sides and at the end. */
    static void softStreak(float ax, float ay, float az, float bx, float by, float bz,
                           float width, float r, float g, float b, float alpha) {
        if (builder == null || alpha <= 0.002f) {
            return;
        }
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        // Unlike glowLine, the cross uses the start point a as the view direction, not the
        // midpoint.
        float cx = dy * az - dz * ay;
        float cy = dz * ax - dx * az;
        float cz = dx * ay - dy * ax;
        float len = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
        if (len < 1.0e-6f) {
            return;
        }
        any = true;
        float half = width * 0.5f / len;
        float wx = cx * half, wy = cy * half, wz = cz * half;
        // side -1 and +1 build one half each; per half, two triangles span a to b with only a's
        // centre opaque, so the streak fades sideways and toward b.
        for (int side = -1; side <= 1; side += 2) {
            float ox = wx * side, oy = wy * side, oz = wz * side;
            vertex(ax, ay, az, r, g, b, alpha);
            vertex(ax + ox, ay + oy, az + oz, r, g, b, 0f);
            vertex(bx + ox, by + oy, bz + oz, r, g, b, 0f);
            vertex(ax, ay, az, r, g, b, alpha);
            vertex(bx + ox, by + oy, bz + oz, r, g, b, 0f);
            vertex(bx, by, bz, r, g, b, 0f);
        }
    }

    /** Quad with per-corner alpha at a, b, c, d, drawn as two triangles. */
    static void quad(float[] a, float[] b, float[] c, float[] d, float r, float g,
                     float bl, float alphaA, float alphaB, float alphaC, float alphaD) {
        // Unlike the other shapes there is no alpha cutoff, so any call marks the frame as drawn.
        if (builder == null) {
            return;
        }
        any = true;
        // Split as a-b-c and a-c-d, so the corners must be given in order around the quad.
        vertex(a[0], a[1], a[2], r, g, bl, alphaA);
        vertex(b[0], b[1], b[2], r, g, bl, alphaB);
        vertex(c[0], c[1], c[2], r, g, bl, alphaC);
        vertex(a[0], a[1], a[2], r, g, bl, alphaA);
        vertex(c[0], c[1], c[2], r, g, bl, alphaC);
        vertex(d[0], d[1], d[2], r, g, bl, alphaD);
    }
}
