/*
 * Computes custom mipmaps for cover moss sprites, whose texels hold alpha in the top byte and
 * three 8-bit channels below. level gives each target cell either its opaque alpha-weighted
 * average colour, computed in linear space, or the sprite-wide mean colour with alpha 0. How many
 * cells stay opaque follows the source's average coverage. vanillaLevel is a separate alpha-only
 * 2x2 reduction, and lin and pack convert between 8-bit values and a 2.2-power linear scale.
 */
package com.veltera.overgrownvegetation.corruption;

import java.util.Arrays;

/**
 * 覆い苔スプライト用の自前ミップマップ計算。色は線形空間で不透明度重み付き平均し、
 * 各レベルで残す画素数は元テクスチャの被覆率から決める。
 */
public final class CoverMipmap {

    private CoverMipmap() {}

    /** 覆い苔のスプライトかどうか。 */
    public static boolean isCoverSprite(String namespace, String path) {
        return "overgrown_vegetation".equals(namespace) && path.startsWith("block/cover/");
    }

    /** テクセルの平均不透明度（0～1）。空なら 0。 */
    public static double coverage(int[] texels) {
        double alpha = 0;
        for (int texel : texels) {
            // Alpha is the top byte, read with >>> so it stays in 0..255 even when the int is
            // negative.
            alpha += (texel >>> 24) / 255.0;
        }
        return texels.length == 0 ? 0 : alpha / texels.length;
    }

    /**
     * 覆い苔の指定レベルのミップマップを作る。
     *
     * <p>各セルの被覆率と線形空間での平均色を求め、被覆率の高い順（同率は位置ハッシュ順）に
     * 元の被覆率×maxCoverage 分のセルだけを不透明の平均色で残す。残りのセルは全体の平均色
     * （アルファ 0）で埋める。
     */
    public static int[] level(int[] texels, int width, int height, int level, double maxCoverage) {
        // Each level halves the grid, never below one cell; e.g. width 16 at level 2 gives 4 cells
        // across of 4 texels each. Texels left over when the size is not a multiple of the cell
        // count are not sampled.
        int coverWidth = Math.max(1, width >> level);
        int coverHeight = Math.max(1, height >> level);
        int blockWidth = width / coverWidth;
        int blockHeight = height / coverHeight;
        int cells = coverWidth * coverHeight;

        double[] coverage = new double[cells];
        int[] average = new int[cells];
        double[] brightness = new double[3];
        double total = 0;
        for (int cellY = 0; cellY < coverHeight; cellY++) {
            for (int cellX = 0; cellX < coverWidth; cellX++) {
                double alpha = 0;
                double[] lightness = new double[3];
                for (int texelY = 0; texelY < blockHeight; texelY++) {
                    for (int texelX = 0; texelX < blockWidth; texelX++) {
                        int texel = texels[(cellY * blockHeight + texelY) * width + cellX * blockWidth + texelX];
                        double a = (texel >>> 24) / 255.0;
                        // Fully transparent texels add neither weight nor colour, so their RGB
                        // cannot tint the average.
                        if (a <= 0) continue;
                        alpha += a;
                        for (int channel = 0; channel < 3; channel++) {
                            // Channel 0 is the low byte; each channel is linearized and weighted
                            // by alpha, so faint texels count less.
                            lightness[channel] += a * lin(texel >>> channel * 8 & 0xFF);
                        }
                    }
                }
                int cell = cellY * coverWidth + cellX;
                // Coverage is the mean alpha over the cell's texels, in the range 0..1.
                coverage[cell] = alpha / (blockWidth * blockHeight);
                average[cell] = alpha > 0 ? pack(lightness, alpha) : 0;
                for (int channel = 0; channel < 3; channel++) brightness[channel] += lightness[channel];
                total += alpha;
            }
        }
        // Sprite-wide alpha-weighted mean colour; 0 when the whole sprite is transparent.
        int mean = total > 0 ? pack(brightness, total) : 0;

        // 残すセル数は元の被覆率から求め、実際に何か描かれているセル数を上限にする。
        int coverCells = (int) Arrays.stream(coverage).filter(alpha -> alpha > 0).count();
        // Example: source coverage 0.4, maxCoverage 1 and 16 cells give round(6.4) = 6 opaque
        // cells, capped by the number of cells with any alpha.
        int cutoff = Math.max(
                0, Math.min((int) Math.round(coverage(texels) * maxCoverage * cells), coverCells));
        Integer[] order = new Integer[cells];
        for (int cell = 0; cell < cells; cell++) order[cell] = cell;
        // Highest coverage comes first; cells with equal coverage are ordered by tie's hash of
        // cell and level, so the surviving cells are fixed for a given level instead of favouring
        // the top-left.
        Arrays.sort(order, (a, b) -> {
            int c = Double.compare(coverage[b], coverage[a]);
            return c != 0 ? c : Integer.compare(tie(a, level), tie(b, level));
        });

        int[] result = new int[cells];
        for (int rank = 0; rank < cells; rank++) {
            int cell = order[rank];
            // Kept cells become fully opaque; the rest get the mean colour with no alpha bits,
            // since pack fills only the low 24 bits.
            result[cell] = rank < cutoff ? 0xFF000000 | average[cell] : mean;
        }
        return result;
    }

    /** アルファが 128 以上のテクセルの割合。空なら 0。 */
    public static double opaqueFraction(int[] texels) {
        int opaque = 0;
        for (int texel : texels) {
            if (texel >>> 24 >= 128) opaque++;
        }
        return texels.length == 0 ? 0 : (double) opaque / texels.length;
    }

    /** 2x2 をガンマ補正付きで平均した 1 段下のアルファのみのミップ。96 未満は透明にする。 */
    public static int[] vanillaLevel(int[] texels, int width, int height) {
        // Each output cell samples a 2x2 block, clamped to the last row and column so odd or
        // 1-pixel sizes still read valid texels.
        int coverWidth = Math.max(1, width >> 1);
        int coverHeight = Math.max(1, height >> 1);
        int[] result = new int[coverWidth * coverHeight];
        for (int cellY = 0; cellY < coverHeight; cellY++) {
            for (int cellX = 0; cellX < coverWidth; cellX++) {
                double alphaPow = 0;
                for (int texel = 0; texel < 4; texel++) {
                    int sampleX = Math.min(width - 1, cellX * 2 + (texel & 1));
                    int sampleY = Math.min(height - 1, cellY * 2 + (texel >> 1));
                    int alpha = texels[sampleY * width + sampleX] >>> 24;
                    if (alpha != 0) alphaPow += Math.pow(alpha / 255.0, 2.2);
                }
                // Alpha is averaged in 2.2-power space and converted back; e.g. one opaque texel
                // out of four gives 0.25^(1/2.2)*255 ≈ 135, which passes the 96 threshold. The
                // output carries alpha only, with RGB 0.
                int out = (int) (Math.pow(alphaPow / 4, 1 / 2.2) * 255);
                if (out < 96) out = 0;
                result[cellY * coverWidth + cellX] = out << 24;
            }
        }
        return result;
    }

    /**
     * Integer hash of cell and level, used only as the tie-break in level's sort.
     */
    private static int tie(int cell, int level) {
        int h = cell * 0x9E3779B1 + level * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        return h ^ (h >>> 12);
    }

    private static double lin(int c) {
        return Math.pow(c / 255.0, 2.2);
    }

    private static int pack(double[] lightness, double alpha) {
        int out = 0;
        for (int channel = 0; channel < 3; channel++) {
            // Divides the weighted sum by total alpha, returns it to 8-bit through the 1/2.2
            // power, and clamps the result to 0..255.
            int c = (int) Math.round(Math.pow(lightness[channel] / alpha, 1 / 2.2) * 255);
            out |= Math.max(0, Math.min(255, c)) << channel * 8;
        }
        return out;
    }
}
