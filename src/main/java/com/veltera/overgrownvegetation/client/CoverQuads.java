package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.corruption.CoverCreep;
import com.veltera.overgrownvegetation.corruption.CoverLook;
import com.veltera.overgrownvegetation.data.CoverTable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Quad maths for cover overlays: retexturing a quad onto cover sprites, pushing it out along
 * its face normal, darkening a copy, and placing creep sprites.
 */
public final class CoverQuads {

    private CoverQuads() {}

    /** True for the solid and cutout-mipped layers. */
    public static boolean drawnBeforeCover(RenderType rt) {
        // Quads on these layers are already drawn under the cover, so cover copies of them are not
        // pushed outward.
        return rt == RenderType.m_110451_() || rt == RenderType.m_110457_();
    }

    /** Plain overlay: no water faces, no ground top. */
    public static BakedQuad overlay(BakedQuad quad, boolean solid, int x, int y, int z,
                                    CoverSprites.Set set, CoverTable t) {
        // Cloned because retexture rewrites the array in place; the baked quad's own data stays
        // intact.
        return retexture(quad, quad.m_111303_().clone(), solid, x, y, z, set, t,
                0, false, false);
    }

    /** Faces flagged in facingBits take the sea sprites when deep, else the water sprites. */
    public static BakedQuad overlay(BakedQuad quad, boolean solid, int x, int y, int z,
                                    CoverSprites.Set set, CoverTable t, int facingBits, boolean deep) {
        return retexture(quad, quad.m_111303_().clone(), solid, x, y, z, set, t,
                facingBits, deep, false);
    }

    /** As above; with groundTop an up face prefers the ground-top sprites when available. */
    public static BakedQuad overlay(BakedQuad quad, boolean solid, int x, int y, int z,
                                    CoverSprites.Set set, CoverTable t, int facingBits, boolean deep,
                                    boolean groundTop) {
        return retexture(quad, quad.m_111303_().clone(), solid, x, y, z, set, t,
                facingBits, deep, groundTop);
    }

    /**
     * Retextures a quad after clipping side faces: vertices above the cap from
     * {@link CoverLook#clipTop} are lowered to it.
     */
    public static BakedQuad overlayLower(BakedQuad quad, boolean solid, int x, int y, int z,
                                         CoverSprites.Set set, CoverTable t, float keep) {
        int[] vertices = quad.m_111303_().clone();
        // Only horizontal-axis (side) faces are clipped. Up and down faces keep their height.
        if (quad.m_111306_().m_122434_().m_122479_()) {
            // Four vertices per quad. Each vertex starts with x, y, z, so y sits at offset 1.
            int stride = vertices.length / 4;
            float low = Float.MAX_VALUE;
            float high = -Float.MAX_VALUE;
            for (int vertex = 0; vertex < 4; vertex++) {
                float yy = Float.intBitsToFloat(vertices[vertex * stride + 1]);
                low = Math.min(low, yy);
                high = Math.max(high, yy);
            }
            float cap = CoverLook.clipTop(low, high, keep);
            for (int vertex = 0; vertex < 4; vertex++) {
                int base = vertex * stride;
                float yy = Float.intBitsToFloat(vertices[base + 1]);
                // Vertices are lowered, never raised. For example, Y values 0 and 1 with a cap of
                // 0.6 become 0 and 0.6.
                if (yy > cap) vertices[base + 1] = Float.floatToRawIntBits(cap);
            }
        }
        return retexture(quad, vertices, solid, x, y, z, set, t, 0, false, false);
    }

    /**
     * A copy of one face with its vertex colour scaled by the table's base darken factor.
     * @return null when nothing darkens or the layer is translucent.
     */
    @Nullable
    public static BakedQuad darkened(BakedQuad quad, RenderType type, CoverTable t) {
        float f = (float) t.baseDarken();
        // A factor of 1 or more would not darken.
        if (f >= 1f || type == RenderType.m_110466_()) return null;

        Direction face = quad.m_111306_();
        // Layers drawn before the cover stay in place; others are pushed out by half the cover push.
        float d = drawnBeforeCover(type) ? 0f : (float) t.push() * 0.5f;

        int[] v = quad.m_111303_().clone();
        int stride = v.length / 4;
        for (int k = 0; k < 4; k++) {
            int o = k * stride;
            if (d > 0) {
                v[o] = Float.floatToRawIntBits(Float.intBitsToFloat(v[o]) + face.m_122429_() * d);
                v[o + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(v[o + 1]) + face.m_122430_() * d);
                v[o + 2] = Float.floatToRawIntBits(Float.intBitsToFloat(v[o + 2]) + face.m_122431_() * d);
            }
            // Packed colour: R at bits 0-7, alpha kept as is.
            int c = v[o + 3];
            // Each channel is scaled and rounded. For example, 200 at a factor of 0.5 becomes 100.
            int r = Math.round((c & 0xFF) * f);
            int g = Math.round(((c >> 8) & 0xFF) * f);
            int b = Math.round(((c >> 16) & 0xFF) * f);
            // Only the low 24 bits are rewritten; the top byte is masked through unchanged.
            v[o + 3] = (c & 0xFF000000) | (b << 16) | (g << 8) | r;
        }
        return new BakedQuad(v, quad.m_111305_(), face, quad.m_173410_(),
                quad.m_111307_(), quad.hasAmbientOcclusion());
    }

    /**
     * A creep sprite laid over one face, turned so its top points toward the given normal.
     * @return null when the sprite is missing or no quarter turn lines it up with the normal.
     */
    @Nullable
    public static BakedQuad creep(BakedQuad quad, int x, int y, int z,
                                  CoverSprites.Set set, CoverTable t,
                                  Direction normal, int coverage, int depth) {
        // The variant is taken as 1-based. Coverage is clamped to 1..8, so 0 uses column 0 and 12
        // uses column 7.
        TextureAtlasSprite sprite = set.creep()[CoverCreep.variant(x, y, z) - 1][Mth.m_14045_(coverage, 1, 8) - 1];
        if (sprite == null) return null;

        Direction face = quad.m_111306_();
        // The normal becomes a point on the unit cube's surface, for example (0.5, 1, 0.5) for UP.
        // Its face UV marks which edge the sprite top must reach.
        float[] out = faceUV(face, 0.5f + 0.5f * normal.m_122429_(), 0.5f + 0.5f * normal.m_122430_(),
                0.5f + 0.5f * normal.m_122431_());
        int turns = 0;
        // Quarter turns until V reaches 1. Example: on a NORTH face with normal UP, (0.5, 0)
        // becomes (1, 0.5) and then (0.5, 1), so turns is 2.
        while (turns < 4 && Math.abs(out[1] - 1f) > 0.01f) {
            float u = out[0];
            out[0] = 1f - out[1];
            out[1] = u;
            turns++;
        }
        // A normal along the face's own axis maps to the face centre (0.5, 0.5). That point never
        // turns to V = 1, so this returns null.
        if (turns == 4) return null;
        // Pushed out a little further per depth step to keep stacked layers apart.
        float push = (float) t.creepPush() + 0.001f * depth;

        int[] v = quad.m_111303_().clone();
        int stride = v.length / 4;
        for (int k = 0; k < 4; k++) {
            int o = k * stride;
            float x0 = Float.intBitsToFloat(v[o]);
            float y0 = Float.intBitsToFloat(v[o + 1]);
            float z0 = Float.intBitsToFloat(v[o + 2]);

            float[] uv = faceUV(face, x0, y0, z0);
            for (int n = 0; n < turns; n++) {
                float u = uv[0];
                uv[0] = 1f - uv[1];
                uv[1] = u;
            }

            v[o] = Float.floatToRawIntBits(x0 + face.m_122429_() * push);
            v[o + 1] = Float.floatToRawIntBits(y0 + face.m_122430_() * push);
            v[o + 2] = Float.floatToRawIntBits(z0 + face.m_122431_() * push);
            // Vertex colour is forced to opaque white, so no darkening carries over from the
            // source quad.
            v[o + 3] = 0xFFFFFFFF;
            v[o + 4] = Float.floatToRawIntBits(
                    sprite.m_118367_(Mth.m_14036_(uv[0], 0f, 1f) * 16f));
            v[o + 5] = Float.floatToRawIntBits(
                    sprite.m_118393_(Mth.m_14036_(uv[1], 0f, 1f) * 16f));
        }
        // Tint index -1 leaves the overlay untinted.
        return new BakedQuad(v, -1, face, sprite, quad.m_111307_(), quad.hasAmbientOcclusion());
    }

    /** Face-local U/V of a model-space position. */
    static float[] faceUV(Direction face, float x, float y, float z) {
        return switch (face) {
            case DOWN -> new float[]{x, 1f - z};
            case UP -> new float[]{x, z};
            case NORTH -> new float[]{1f - x, 1f - y};
            case SOUTH -> new float[]{x, 1f - y};
            case WEST -> new float[]{z, 1f - y};
            case EAST -> new float[]{1f - z, 1f - y};
        };
    }

    /** @param v the quad's vertex data, rewritten in place. */
    private static BakedQuad retexture(BakedQuad quad, int[] v, boolean solid,
                                       int x, int y, int z, CoverSprites.Set set, CoverTable t,
                                       int facingBits, boolean deep, boolean groundTop) {
        Direction face = quad.m_111306_();

        // One bit per Direction ordinal: DOWN is bit 0, UP bit 1, and so on up to EAST at bit 5.
        // For example, 0b100 flags NORTH only.
        TextureAtlasSprite[] trade = (facingBits & (1 << face.ordinal())) == 0
                ? null
                : (deep ? set.sea() : set.water());
        int look;
        TextureAtlasSprite sprite;
        // An empty water or sea array falls back to the ordinary sprites.
        if (trade != null && trade.length > 0) {
            look = CoverLook.pick(x, y, z, face, trade.length, t.rotate());
            sprite = trade[CoverLook.index(look)];
        } else {
            // The pick is sized by the side sprites for top faces too. set.top() therefore needs
            // at least as many entries as set.side(), while groundTop is bounds-checked.
            look = CoverLook.pick(x, y, z, face, set.side().length, t.rotate());
            int idx = CoverLook.index(look);
            TextureAtlasSprite[] coat = set.groundTop();
            sprite = switch (face) {
                case UP -> (groundTop && coat != null && idx < coat.length)
                        ? coat[idx] : set.top()[idx];
                default -> set.side()[idx];
            };
        }
        int rot = CoverLook.rotation(look);

        // Solid quads stay in place; other quads are pushed out by the table's push distance.
        float push = solid ? 0f : (float) t.push();

        int stride = v.length / 4;
        for (int k = 0; k < 4; k++) {
            int o = k * stride;
            float x0 = Float.intBitsToFloat(v[o]);
            float y0 = Float.intBitsToFloat(v[o + 1]);
            float z0 = Float.intBitsToFloat(v[o + 2]);

            float[] uv = faceUV(face, x0, y0, z0);
            float uu = uv[0];
            float vv = uv[1];

            // Turn the UVs by the look's quarter-turn count.
            for (int i = 0; i < rot; i++) {
                float u = uu;
                uu = 1f - vv;
                vv = u;
            }

            // The clamp comes after the turns, so positions slightly outside the block still map
            // inside the sprite.
            uu = Mth.m_14036_(uu, 0f, 1f);
            vv = Mth.m_14036_(vv, 0f, 1f);

            if (push > 0) {
                v[o] = Float.floatToRawIntBits(x0 + face.m_122429_() * push);
                v[o + 1] = Float.floatToRawIntBits(y0 + face.m_122430_() * push);
                v[o + 2] = Float.floatToRawIntBits(z0 + face.m_122431_() * push);
            }

            v[o + 3] = 0xFFFFFFFF;
            v[o + 4] = Float.floatToRawIntBits(sprite.m_118367_(uu * 16f));
            v[o + 5] = Float.floatToRawIntBits(sprite.m_118393_(vv * 16f));
        }

        return new BakedQuad(v, -1, face, sprite, quad.m_111307_(), quad.hasAmbientOcclusion());
    }
}
