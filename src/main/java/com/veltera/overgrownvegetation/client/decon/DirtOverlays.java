/*
 * Builds and caches dirt overlay textures for item sprites and armor textures. Each request makes
 * a key from the source image and the dirt stage. build scatters dust-coloured pixels over the
 * opaque pixels of the source, choosing each pixel with a hash of its position and the key, so the
 * same key always gives the same pattern. The pattern is registered as a dynamic texture. Every
 * result, including an empty one for a failure, stays in the static cache until clear() releases
 * the textures.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

/** 道具の汚れの絵を作る。元の絵の形に合わせて汚れの点を置いた絵を作り、作った絵は使い回す。 */
public final class DirtOverlays {
    private DirtOverlays() {}

    /**
     * Dust colours packed as 0xRRGGBB; build picks one per pixel by hash.
     */
    static final int[] DUST = {11980602, 10468140, 13229148, 8823327, 14082687};
    /**
     * Colour used instead of dust for part of the dirtied pixels at stage 3 only.
     */
    static final int GRIME = 6253346;
    /**
     * Indexed by stage - 1: the share of opaque pixels dirtied at stages 1 to 3, before any fade.
     */
    static final double[] DENSITY = {0.10, 0.24, 0.42};

    // 作った絵(empty=作れなかった)を覚えておく場所
    private static final Map<String, Optional<ResourceLocation>> CACHE = new HashMap<>();

    /** 作った絵をすべて外し、覚えた分を忘れる */
    public static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        // Empty entries registered nothing, so only present ones are released.
        for (Optional<ResourceLocation> o : CACHE.values()) o.ifPresent(mc.m_91097_()::m_118513_);
        CACHE.clear();
    }

    public record Overlay(ResourceLocation texture, int width, int height) {}

    /** アイテムの絵の上に乗せる汚れの絵を返す(無ければnull) */
    public static Overlay itemOverlay(ItemStack stack, int stage) {
        // The sprite comes from the model the item renderer picks for the stack, with no level or
        // entity and seed 0.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91291_()
                .m_174264_(stack, null, null, 0).m_6160_();
        if (sprite == null) return null;
        NativeImage base = sprite.m_245424_().getOriginalImage();
        int w = sprite.m_245424_().m_246492_(), h = sprite.m_245424_().m_245330_();
        String key = "item/" + sprite.m_245424_().m_246162_() + "/" + stage;
        // The cache is keyed by sprite name, so items sharing a sprite share one overlay; items
        // fade toward the bottom rows.
        return CACHE.computeIfAbsent(key, k -> build(k, base, w, h, stage, true))
                .map(rl -> new Overlay(rl, w, h)).orElse(null);
    }

    /** 防具の絵の上に乗せる汚れの絵を返す(無ければnull) */
    public static ResourceLocation armorOverlay(ResourceLocation texture, int stage) {
        String key = "armor/" + texture + "/" + stage;
        Optional<ResourceLocation> done = CACHE.get(key);
        // Null means never tried, while a stored empty is a cached failure.
        if (done != null) return done.orElse(null);
        Optional<ResourceLocation> result = Optional.empty();
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(texture);
            if (res.isPresent()) {
                // The source image and stream close when build returns, because build copies
                // pixels into its own new image.
                try (InputStream in = res.get().m_215507_(); NativeImage img = NativeImage.m_85058_(in)) {
                    result = build(key, img, img.m_84982_(), img.m_85084_(), stage, false);
                }
            }
        } catch (Exception e) {
            // Any failure falls through with an empty result, which is cached below so the texture
            // is not reread on later calls.
            OvergrownVegetation.LOGGER.warn("汚れの絵を作れない(防具の絵 {} が読めない)", texture, e);
        }
        CACHE.put(key, result);
        return result.orElse(null);
    }

    /** 元の絵sから汚れの絵を作り、その在処を返す(汚れの点が一つも無ければempty) */
    private static Optional<ResourceLocation> build(String key, NativeImage s, int w, int h,
                                                     int stage, boolean fadeTowardToes) {
        // A stage outside 1 to 3 yields empty, which also keeps the DENSITY index in range.
        if (s == null || w <= 0 || h <= 0 || stage < 1 || stage > 3) return Optional.empty();
        NativeImage overlay = new NativeImage(NativeImage.Format.RGBA, w, h, true);
        double density = DENSITY[stage - 1];
        // The mask keeps the salt non-negative; the same key gives the same pattern after clear().
        int salt = key.hashCode() & 0x7FFFFFFF;
        int count = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if ((s.m_84985_(x, y) >>> 24) < 128) continue;
                // The multiplier runs from 0.55 on the top row to 1.45 on the bottom; at stage 2
                // with h = 16, y = 0 gives 0.132 and y = 15 gives 0.348. Math.max avoids dividing
                // by zero when h = 1.
                double d = fadeTowardToes ? density * (0.55 + 0.9 * y / Math.max(1, h - 1)) : density;
                // Different salts keep the dirty, grime and colour choices independent of each
                // other.
                if (unit(x, y, salt ^ 0x51ED) >= d) continue;
                boolean grime = stage == 3 && unit(x, y, salt ^ 0x7A3) < 0.18;
                // unit is below 1, so the index is 0 to 4.
                int rgb = grime ? GRIME : DUST[(int) (unit(x, y, salt ^ 0x1234) * DUST.length) % DUST.length];
                overlay.m_84988_(x, y, rgb2abgr(rgb));
                count++;
            }
        // With no dirty pixel, the image is closed and nothing is registered.
        if (count == 0) { overlay.close(); return Optional.empty(); }
        ResourceLocation rl = OvergrownVegetation.id("dynamic/gear_dirt/" + sanitize(key));
        Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(overlay));
        return Optional.of(rl);
    }

    private static int rgb2abgr(int rgb) {
        // Swaps the red and blue bytes and sets full alpha, for example 0x123456 becomes
        // 0xFF563412.
        return 0xFF000000 | ((rgb & 0xFF) << 16) | (((rgb >> 8) & 0xFF) << 8) | ((rgb >> 16) & 0xFF);
    }

    /** 点(x,y)とsaltから決まる 0以上1未満の数 */
    static double unit(int x, int y, int salt) {
        // Mixes the coordinates and the salt by multiplying and shifting; the low 24 bits divided
        // by 2^24 give [0, 1), so 0x800000 gives 0.5.
        int h = x * 0x27D4EB2D ^ y * 0x165667B1 ^ salt * 0x9E3779B1;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        h = (h ^ (h >>> 12)) * 0x297A2D39;
        h ^= h >>> 15;
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    private static String sanitize(String s) {
        // Lowercases the key and maps every character outside a-z, 0-9, '.' and '-' to '_', so
        // "armor/x:y.png/1" becomes "armor_x_y.png_1".
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray())
            b.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '-' ? c : '_');
        return b.toString();
    }
}
