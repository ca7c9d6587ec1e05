/*
 * Builds copies of a block's quads that carry the layer sprite, and caches them per source quad.
 * Callers go through dress or dressAll, which take the cache for the current layer sprite and
 * build on a miss. A plain quad becomes one retextured copy. A beveled quad goes through Patch.of,
 * silhouette and Patch.slice, which turn it into one quad per opaque rectangle of its own sprite;
 * if any step fails, it falls back to the whole copy. Both paths write each vertex through write,
 * which sets position, colour and layer UV. The cache is one volatile reference that is replaced
 * whenever the atlas returns a different sprite instance.
 */
package com.veltera.overgrownvegetation.client;

import com.google.common.collect.MapMaker;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** The overgrown_layer sprite, emitted as copies of a block's own quads.
 * <p>
 * A plain quad is copied whole and retextured with the layer sprite. A beveled quad is cut along the opaque part of its own
 * sprite: the sprite is sampled on a coarse grid, the opaque cells are merged into rectangles, and each rectangle is mapped
 * back into the quad's plane. */
public final class OvergrownLayerQuads {
    /** The sprite drawn over covered blocks. */
    public static final ResourceLocation LAYER_TEXTURE = OvergrownVegetation.id("block/overgrown_layer");

    /** Outward normal offset, so the layer sits just off the face it covers. */
    private static final float PUSH = 0.002F;

    /** Most cells per side of the silhouette mask. */
    private static final int MASK_CELLS = 32;

    /** Looks the layer sprite up in the block atlas. */
    public static TextureAtlasSprite sprite() {
        // The sprite is looked up again on every call, and cache() compares its identity to spot
        // an atlas reload.
        return Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(LAYER_TEXTURE);
    }

    /** Dresses one source quad. Results are cached per quad, with weak keys. */
    public static List<BakedQuad> dress(BakedQuad quad, boolean beveled) {
        // Passes decor as false, so the copies sit PUSH off the face.
        return dress(cache(), quad, beveled, false);
    }

    /** Dresses a whole model's quads, appending to {@code out}. */
    public static void dressAll(List<BakedQuad> quads, boolean beveled, List<BakedQuad> out) {
        dressAll(quads, beveled, false, out);
    }

    /**
     * With decor true, the copies use the flush cache maps and a zero offset, so they lie exactly
     * on the source face.
     */
    public static void dressAll(List<BakedQuad> quads, boolean beveled, boolean decor, List<BakedQuad> out) {
        // An empty list returns before cache(), so no atlas lookup happens.
        if (quads.isEmpty()) {
            return;
        }

        // Taking the cache once means every quad of the model is read from and stored into the
        // same snapshot, even if the static field is replaced meanwhile.
        var cache = cache();
        for (var quad : quads) {
            out.addAll(dress(cache, quad, beveled, decor));
        }
    }

    private static List<BakedQuad> dress(Cache cache, BakedQuad quad, boolean beveled, boolean decor) {
        // One map for each decor and beveled combination, because the same source quad gives
        // different output for each pair of flags.
        var slice = decor ? beveled ? cache.beveledFlush() : cache.plainFlush() : beveled ? cache.beveled() : cache.plain();
        var dressed = slice.get(quad);
        // On a miss the list is built and stored; build only returns immutable lists, so callers
        // cannot change a cached entry.
        if (dressed == null) {
            dressed = build(quad, cache.sprite(), beveled, decor);
            slice.put(quad, dressed);
        }

        return dressed;
    }

    private static Cache cache() {
        var atlas = sprite();
        var local = cache;
        // Reference comparison: a new sprite instance discards all four maps at once, because
        // cached UVs point into the old atlas.
        if (local == null || local.sprite() != atlas) {
            local = new Cache(atlas, weakQuadMap(), weakQuadMap(), weakQuadMap(), weakQuadMap());
            cache = local;
        }

        return local;
    }

    private static Map<BakedQuad, List<BakedQuad>> weakQuadMap() {
        // Guava weak keys compare by identity, and an entry disappears once its source quad is
        // garbage collected.
        return new MapMaker().weakKeys().makeMap();
    }

    /**
     * Volatile, so a Cache swapped in by one thread is seen by the others.
     */
    private static volatile Cache cache;

    /** Dressed quads for one layer sprite, split by beveled and flush; rebuilt when the sprite changes. */
    private record Cache(TextureAtlasSprite sprite, Map<BakedQuad, List<BakedQuad>> plain, Map<BakedQuad, List<BakedQuad>> beveled,
                         Map<BakedQuad, List<BakedQuad>> plainFlush, Map<BakedQuad, List<BakedQuad>> beveledFlush) {
    }

    private OvergrownLayerQuads() {
    }

    private static List<BakedQuad> build(BakedQuad quad, TextureAtlasSprite atlas, boolean beveled, boolean decor) {
        // Decor copies get no outward offset and lie flush with the source face.
        var drop = decor ? 0F : PUSH;
        if (!beveled) {
            return List.of(whole(quad, atlas, drop));
        }

        var patch = Patch.of(quad);
        // Null means the quad's sprite has no UV span, or no vertex pair spans a usable UV area,
        // so the plain copy is used.
        if (patch == null) {
            return List.of(whole(quad, atlas, drop));
        }

        var strips = silhouette(patch);
        // Null means every cell is opaque, and a single whole quad covers the same area.
        if (strips == null) {
            return List.of(whole(quad, atlas, drop));
        }

        // A fully transparent area yields no quads at all.
        if (strips.isEmpty()) {
            return List.of();
        }

        var quads = new ArrayList<BakedQuad>(strips.size());
        for (var strip : strips) {
            quads.add(patch.slice(quad, atlas, strip));
        }
        return List.copyOf(quads);
    }

    /** The whole quad, retextured with the layer sprite projected along the face's axis. */
    private static BakedQuad whole(BakedQuad quad, TextureAtlasSprite atlas, float drop) {
        // Vertex data holds four vertices of equal int stride: position in ints 0 to 2, colour in
        // 3, UV in 4 and 5.
        var data = quad.getVertices();
        var out = data.clone();
        var stride = out.length / 4;
        var face = quad.getDirection();
        for (var v = 0; v < 4; v++) {
            var i = v * stride;
            write(out, i, face, atlas, Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]),
                    Float.intBitsToFloat(data[i + 2]), drop);
        }
        // Tint index -1 keeps the layer free of block tinting; shading and ambient occlusion flags
        // are copied from the source quad.
        return new BakedQuad(out, -1, face, atlas, quad.isShade(), quad.hasAmbientOcclusion());
    }

    /**
     * Writes one vertex at offset i: the position moved by drop along the face normal, colour -1,
     * and layer UV projected from the unmoved position.
     */
    private static void write(int[] data, int i, Direction face, TextureAtlasSprite atlas, float x, float y, float z, float drop) {
        data[i] = Float.floatToRawIntBits(drop == 0 ? x : x + face.getStepX() * drop);
        data[i + 1] = Float.floatToRawIntBits(drop == 0 ? y : y + face.getStepY() * drop);
        data[i + 2] = Float.floatToRawIntBits(drop == 0 ? z : z + face.getStepZ() * drop);
        data[i + 3] = -1;

        float width;
        float depth;
        // X faces map z to U and 1 - y to V, Z faces map x and 1 - y, and Y faces map x and z. For
        // example, a north-face vertex at y = 1 gets V0, the top of the sprite.
        switch (face.getAxis()) {
            case X -> {
                width = z;
                depth = 1F - y;
            }
            case Z -> {
                width = x;
                depth = 1F - y;
            }
            default -> {
                width = x;
                depth = z;
            }
        }

        data[i + 4] = Float.floatToRawIntBits(lerp(atlas.getU0(), atlas.getU1(), width));
        data[i + 5] = Float.floatToRawIntBits(lerp(atlas.getV0(), atlas.getV1(), depth));
    }

    private static float lerp(float from, float to, float alpha) {
        // Alpha is clamped to 0 to 1, so a coordinate outside the unit block sticks to the sprite
        // edge; alpha 1.2 gives exactly to.
        return from + Math.max(0F, Math.min(1F, alpha)) * (to - from);
    }

    /** Rectangles covering the opaque part of the quad's sprite, in pixel coordinates: {@code [x0, y0, x1, y1]}.
     * Returns null when every cell is opaque, and an empty list when none is. */
    private static List<int[]> silhouette(Patch patch) {
        var contents = patch.quadSprite().contents();
        // Width and height are at least 1, because Patch.of forces x1 >= x0 + 1 and y1 >= y0 + 1.
        var width = patch.x1() - patch.x0();
        var height = patch.y1() - patch.y0();
        // Cell size is the ceiling of size / MASK_CELLS, which keeps each side at or below 32
        // cells. A 16-pixel side gives cell 1 and 16 columns; a 100-pixel side gives cell 4 and 25
        // columns.
        var cellWidth = Math.max(1, (width + MASK_CELLS - 1) / MASK_CELLS);
        var cellHeight = Math.max(1, (height + MASK_CELLS - 1) / MASK_CELLS);
        var columns = (width + cellWidth - 1) / cellWidth;
        var rows = (height + cellHeight - 1) / cellHeight;

        var mask = new boolean[columns * rows];
        var any = false;
        var all = true;
        for (var row = 0; row < rows; row++) {
            for (var column = 0; column < columns; column++) {
                var opaque = cellIsOpaque(contents, patch, column * cellWidth, row * cellHeight, cellWidth, cellHeight, width, height);
                mask[(row * columns) + column] = opaque;
                any |= opaque;
                all &= opaque;
            }
        }

        // Whole-area and empty-area outcomes are told apart before merging, so build can answer
        // them without producing strips.
        if (all) {
            return null;
        }

        if (!any) {
            return List.of();
        }

        // Greedy merge in row-major order: at each opaque cell the run grows right while cells
        // stay opaque, then grows down while every cell under the run is opaque.
        var strips = new ArrayList<int[]>();
        for (var row = 0; row < rows; row++) {
            var column = 0;
            while (column < columns) {
                if (!mask[(row * columns) + column]) {
                    column++;
                    continue;
                }

                var runWidth = 1;
                while (column + runWidth < columns && mask[(row * columns) + column + runWidth]) {
                    runWidth++;
                }

                var runHeight = 1;
                grow:
                while (row + runHeight < rows) {
                    for (var i = 0; i < runWidth; i++) {
                        if (!mask[((row + runHeight) * columns) + column + i]) {
                            break grow;
                        }
                    }

                    runHeight++;
                }

                // Cells already taken are cleared, so later scans never emit overlapping
                // rectangles.
                for (var y = 0; y < runHeight; y++) {
                    for (var x = 0; x < runWidth; x++) {
                        mask[((row + y) * columns) + column + x] = false;
                    }
                }

                // Cell bounds become sprite pixels, and the far edge is clamped because the last
                // cell can be partial: width 33 gives cell 2 and 17 columns, so the end 34 is cut
                // to 33.
                strips.add(new int[] {
                        patch.x0() + (column * cellWidth),
                        patch.y0() + (row * cellHeight),
                        patch.x0() + Math.min(width, (column + runWidth) * cellWidth),
                        patch.y0() + Math.min(height, (row + runHeight) * cellHeight)
                });
                // Jumps past the run; the cleared cells would be skipped anyway.
                column += runWidth;
            }
        }

        return strips;
    }

    /**
     * A cell counts as opaque if any sampled pixel is not transparent.
     */
    private static boolean cellIsOpaque(SpriteContents contents, Patch patch, int left, int top, int width, int height,
                                        int areaWidth, int areaHeight) {
        // Samples about four points per side: an 8-pixel cell reads offsets 0, 2, 4 and 6, and any
        // cell under 8 pixels reads every pixel.
        var stepX = Math.max(1, width / 4);
        var stepY = Math.max(1, height / 4);
        for (var y = top; y < Math.min(areaHeight, top + height); y += stepY) {
            for (var x = left; x < Math.min(areaWidth, left + width); x += stepX) {
                // Coordinates are shifted by x0 and y0 into the sprite's pixel space, and only
                // frame 0 is read.
                if (!contents.isTransparent(0, patch.x0() + x, patch.y0() + y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** A quad's pixel rectangle in its own sprite, and the mapping from pixel coordinates back into the quad's plane. */
    private record Patch(TextureAtlasSprite quadSprite, int x0, int y0, int x1, int y1,
                         float u0, float v0, float[] origin, float[] dPdU, float[] dPdV,
                         boolean[] maxU, boolean[] maxV) {
        static Patch of(BakedQuad quad) {
            var atlas = quad.getSprite();
            var spanU = atlas.getU1() - atlas.getU0();
            var spanV = atlas.getV1() - atlas.getV0();
            // A zero span would divide by zero in the pixel conversion below.
            if (spanU == 0F || spanV == 0F) {
                return null;
            }

            var texture = atlas.contents();
            var pixelWidth = texture.width();
            var pixelHeight = texture.height();
            var data = quad.getVertices();
            var stride = data.length / 4;

            var u = new float[4];
            var v = new float[4];
            var pos = new float[4][3];
            for (var i = 0; i < 4; i++) {
                var at = i * stride;
                pos[i][0] = Float.intBitsToFloat(data[at]);
                pos[i][1] = Float.intBitsToFloat(data[at + 1]);
                pos[i][2] = Float.intBitsToFloat(data[at + 2]);
                // Atlas UV becomes sprite pixels; on a 16-pixel sprite, a u halfway through the
                // span gives 8.
                u[i] = (Float.intBitsToFloat(data[at + 4]) - atlas.getU0()) / spanU * pixelWidth;
                v[i] = (Float.intBitsToFloat(data[at + 5]) - atlas.getV0()) / spanV * pixelHeight;
            }

            var minU = Math.min(Math.min(u[0], u[1]), Math.min(u[2], u[3]));
            var maxU = Math.max(Math.max(u[0], u[1]), Math.max(u[2], u[3]));
            var minV = Math.min(Math.min(v[0], v[1]), Math.min(v[2], v[3]));
            var maxV = Math.max(Math.max(v[0], v[1]), Math.max(v[2], v[3]));
            // The 0.0001 margin keeps float error just past a pixel edge from adding a whole
            // pixel, and the clamps keep the rectangle inside the sprite with at least one pixel
            // per side.
            var x0 = clamp((int) Math.floor(minU + 0.0001F), 0, pixelWidth - 1);
            var y0 = clamp((int) Math.floor(minV + 0.0001F), 0, pixelHeight - 1);
            var x1 = clamp((int) Math.ceil(maxU - 0.0001F), x0 + 1, pixelWidth);
            var y1 = clamp((int) Math.ceil(maxV - 0.0001F), y0 + 1, pixelHeight);

            // Position derivatives along U and V, taken from the vertex pair with the largest UV area.
            float[] dPdU = null;
            float[] dPdV = null;
            var best = 0.001F;
            // Every pair of vertices 1 to 3 is measured against vertex 0, and det is twice the UV
            // area of the triangle they form.
            for (var p = 1; p < 4; p++) {
                for (var q = p + 1; q < 4; q++) {
                    var du1 = u[p] - u[0];
                    var dv1 = v[p] - v[0];
                    var du2 = u[q] - u[0];
                    var dv2 = v[q] - v[0];
                    var det = (du1 * dv2) - (du2 * dv1);

                    // Near-zero areas (collinear UVs) are skipped; best rises after each hit, so
                    // only a larger area replaces an earlier pick.
                    if (Math.abs(det) <= best) {
                        continue;
                    }

                    best = Math.abs(det);
                    dPdU = new float[3];
                    dPdV = new float[3];
                    for (var c = 0; c < 3; c++) {
                        var d1 = pos[p][c] - pos[0][c];
                        var d2 = pos[q][c] - pos[0][c];
                        // Cramer's rule solves d1 = dPdU * du1 + dPdV * dv1 and d2 = dPdU * du2 +
                        // dPdV * dv2 for each position axis.
                        dPdU[c] = ((d1 * dv2) - (d2 * dv1)) / det;
                        dPdV[c] = ((d2 * du1) - (d1 * du2)) / det;
                    }
                }
            }

            // No pair exceeded 0.001 UV area, so the mapping cannot be inverted.
            if (dPdU == null) {
                return null;
            }

            // Each vertex is marked as sitting on the high or low side of the UV bounds, so slice
            // can move it to the matching corner of a strip.
            var centreU = (minU + maxU) * 0.5F;
            var centreV = (minV + maxV) * 0.5F;
            var maxU2 = new boolean[4];
            var maxV2 = new boolean[4];
            for (var i = 0; i < 4; i++) {
                maxU2[i] = u[i] > centreU;
                maxV2[i] = v[i] > centreV;
            }

            // Vertex 0's position and pixel UV anchor the mapping, so any pixel point maps to
            // origin + dPdU * du + dPdV * dv.
            return new Patch(atlas, x0, y0, x1, y1, u[0], v[0], pos[0], dPdU, dPdV, maxU2, maxV2);
        }

        /** One strip of the source quad. Every vertex is rewritten in the source quad's plane. */
        BakedQuad slice(BakedQuad quad, TextureAtlasSprite atlas, int[] strip) {
            var out = quad.getVertices().clone();
            var stride = out.length / 4;
            var face = quad.getDirection();

            for (var v = 0; v < 4; v++) {
                // Each vertex takes the strip's far or near pixel edge from its marks. For
                // example, with u0 = 0 and dPdU x = 1/16, a strip edge at pixel 8 moves x by 0.5.
                var pixelU = maxU[v] ? (float) strip[2] : (float) strip[0];
                var pixelV = maxV[v] ? (float) strip[3] : (float) strip[1];
                var du = pixelU - u0;
                var dv = pixelV - v0;
                var at = v * stride;
                write(out, at, face, atlas, origin[0] + (dPdU[0] * du) + (dPdV[0] * dv),
                        origin[1] + (dPdU[1] * du) + (dPdV[1] * dv),
                        origin[2] + (dPdU[2] * du) + (dPdV[2] * dv), PUSH);
            }

            return new BakedQuad(out, -1, face, atlas, quad.isShade(), quad.hasAmbientOcclusion());
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
