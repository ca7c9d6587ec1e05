/*
 * Builds the cell list of a spore gland tower relative to an origin. Twisted strands and a
 * widening root disc are first drawn into a byte volume whose values tell empty, root or strand
 * number. Each filled voxel is then given a part from its surface exposure and a coordinate-seeded
 * noise. Finally the first cell met on the highest layer becomes the GLAND apex. The noise is
 * deterministic, so the same seed and origin always give the same parts.
 */
package com.veltera.overgrownvegetation.organ.shape;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganTable;
import com.veltera.overgrownvegetation.organ.OrganCell;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 胞子腺の塔。複数の縄が縒り合わさって立ち、上へ行くほど細くなる。根元には底盤を敷く。
 * 最も高い段のセルを頂点の GLAND とする。
 */
public final class SporeGlandTower {
    /**
     * Volume marker for root disc voxels; strands use 1 and up, and 0 is empty.
     */
    private static final byte ROOT = -1;

    private SporeGlandTower() {
    }

    public static List<OrganCell> build(long seed, int originX, int originY, int originZ) {
        return build(seed, originX, originY, originZ, DesignData.organs().sporeGland().tower());
    }

    /**
     * 数値仕様から塔を作る本体。外形をボリュームへ描き(0 は空、ROOT は底盤、1 以上は縄の番号)、
     * セルごとに表面判定と素材選びを行う。
     */
    public static List<OrganCell> build(long seed, int originX, int originY, int originZ, OrganTable.Tower t) {
        int h = t.height();
        // Half-width of the volume, one block past the widest point; for example rootRadius 3,
        // radius 2, amplitude 1, thickness 1.5 gives ceil(max(3, 4.5)) + 1 = 6 and side 13.
        int reach = (int) Math.ceil(Math.max(t.rootRadius(), t.radius() + t.braidAmplitude() + t.strandThickness())) + 1;
        int side = reach * 2 + 1;
        byte[] solid = new byte[side * h * side];

        fillBraid(solid, t, reach, side, h);
        // Root runs after the braid, so in the root layers root overwrites strand numbers wherever
        // the two overlap.
        fillRoot(solid, t, reach, side, h);

        List<OrganCell> cells = new ArrayList<>();
        int topY = -1;
        int topX = 0;
        int topZ = 0;
        for (int y = 0; y < h; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    if (solid[index(x, y, z, reach, side)] == 0) {
                        continue;
                    }
                    boolean surface = isSurface(solid, x, y, z, reach, side, h);
                    OrganCell.Part part = part(seed, originX + x, originY + y, originZ + z, t, surface, solid[index(x, y, z, reach, side)]);
                    cells.add(new OrganCell(x, y, z, part));
                    // The strict comparison keeps the first cell met on the highest layer, which
                    // is the one with the smallest x, then the smallest z.
                    if (y > topY) {
                        topY = y;
                        topX = x;
                        topZ = z;
                    }
                }
            }
        }
        if (topY >= 0) {
            OrganCell apex = new OrganCell(topX, topY, topZ, OrganCell.Part.GLAND);
            // Drops the ordinary cell at the apex position so that only one cell is left at that
            // spot.
            cells.removeIf(cell -> cell.x() == apex.x() && cell.y() == apex.y() && cell.z() == apex.z());
            cells.add(apex);
        }
        return cells;
    }

    /**
     * 根元の底盤。rootRadius から塔の半径へ段ごとに半径を変えた円盤を積む。
     */
    private static void fillRoot(byte[] solid, OrganTable.Tower t, int reach, int side, int h) {
        int rootHeight = Math.min(t.rootHeight(), h);
        for (int y = 0; y < rootHeight; y++) {
            // Interpolates from rootRadius at y 0 to the tower radius on the last root layer; with
            // rootHeight 3, y 1 sits halfway between the two.
            double progress = rootHeight <= 1 ? 1.0 : (double) y / (rootHeight - 1);
            double radius = t.rootRadius() + (t.radius() - t.rootRadius()) * progress;
            disc(solid, 0.0, 0.0, radius, y, reach, side, h, ROOT);
        }
    }

    /**
     * ボリュームへ縄を描く。各段で縄ごとの中心を半径・振幅・捩れ・編み角から求め、
     * その周りに円盤を置く。
     */
    private static void fillBraid(byte[] solid, OrganTable.Tower t, int reach, int side, int h) {
        int strands = Math.max(1, t.strands());
        double twistRadians = Math.toRadians(t.twistDegrees());
        double weaveRadians = Math.toRadians(t.weaveDegrees());
        for (int y = 0; y < h; y++) {
            // Progress runs from 0 at the bottom to 1 at the top; the trunk shrinks by taper times
            // that, and each strand narrows to 55% of its thickness at the top.
            double progress = h <= 1 ? 0.0 : (double) y / (h - 1);
            double trunkRadius = t.radius() * (1.0 - t.taper() * progress);
            double strandRadius = t.strandThickness() * (1.0 - 0.45 * progress);
            for (int i = 0; i < strands; i++) {
                double base = 2.0 * Math.PI * i / strands;
                // Each strand completes one full wave every braidPeriod layers, with strands
                // spread evenly by their base angle; the max guards against a period below 1.
                double phase = base + 2.0 * Math.PI * y / Math.max(1.0, t.braidPeriod());
                double wave = Math.sin(phase);
                double angle = base + twistRadians * y + weaveRadians * wave;
                double radius = Math.max(0.0, trunkRadius + t.braidAmplitude() * wave);
                // Strand i is written as 1 + i, and a later strand overwrites an earlier one where
                // their discs overlap.
                disc(solid, radius * Math.cos(angle), radius * Math.sin(angle), strandRadius, y, reach, side, h, (byte) (1 + i));
            }
        }
    }

    private static void disc(byte[] solid, double cx, double cz, double radius, int y, int reach, int side, int h, byte value) {
        if (y < 0 || y >= h || radius <= 0.0) {
            return;
        }
        // Scans a square around the rounded centre and keeps the points within radius of the exact
        // centre, clipped to the volume; a radius of 0 or less draws nothing.
        int min = (int) Math.floor(-radius);
        int max = (int) Math.ceil(radius);
        double threshold = radius * radius;
        for (int dx = min; dx <= max; dx++) {
            for (int dz = min; dz <= max; dz++) {
                int x = (int) Math.round(cx) + dx;
                int z = (int) Math.round(cz) + dz;
                if (x < -reach || x > reach || z < -reach || z > reach) {
                    continue;
                }
                double ox = x - cx;
                double oz = z - cz;
                if (ox * ox + oz * oz <= threshold) {
                    solid[index(x, y, z, reach, side)] = value;
                }
            }
        }
    }

    private static boolean isSurface(byte[] solid, int x, int y, int z, int reach, int side, int h) {
        return open(solid, x + 1, y, z, reach, side, h)
                || open(solid, x - 1, y, z, reach, side, h)
                || open(solid, x, y, z + 1, reach, side, h)
                || open(solid, x, y, z - 1, reach, side, h)
                || open(solid, x, y + 1, z, reach, side, h)
                || open(solid, x, y - 1, z, reach, side, h);
    }

    private static boolean open(byte[] solid, int x, int y, int z, int reach, int side, int h) {
        // Positions outside the volume count as open, so voxels on its boundary or its top and
        // bottom layers are always surface.
        if (x < -reach || x > reach || z < -reach || z > reach || y < 0 || y >= h) {
            return true;
        }
        return solid[index(x, y, z, reach, side)] == 0;
    }

    /**
     * セルの素材を選ぶ。表面ではノイズで GLAND になることがある。底盤はつると素地が半々、
     * 縄は番号の偶奇で主な素材が決まり、ノイズが vineRatio を超えると入れ替わる。
     */
    private static OrganCell.Part part(long seed, int x, int y, int z, OrganTable.Tower t, boolean surface, byte value) {
        if (surface && noise(seed, x, y, z, 7) < t.glandChance()) {
            return OrganCell.Part.GLAND;
        }
        boolean bridgeIsVine;
        // Root voxels are split about evenly between vine and overgrown, whatever vineRatio is.
        if (value == ROOT) {
            bridgeIsVine = noise(seed, x, y, z, 1) < 0.5;
        } else {
            // Odd strand numbers (1, 3, ...) are mainly vine and even ones are mainly overgrown;
            // noise above vineRatio swaps the material.
            boolean primaryIsVine = (value - 1) % 2 == 0;
            bridgeIsVine = noise(seed, x, y, z, 1) > t.vineRatio() ? !primaryIsVine : primaryIsVine;
        }
        return bridgeIsVine ? OrganCell.Part.VINE : OrganCell.Part.OVERGROWN;
    }

    private static int index(int x, int y, int z, int reach, int side) {
        return (y * side + (z + reach)) * side + (x + reach);
    }

    /** 座標からの決定的な乱数(0 以上 1 未満)。 */
    public static double noise(long seed, int x, int y, int z, int salt) {
        // Mixes the seed, salt and coordinates with multiplications and xor-shifts, then scales
        // the top 53 bits by 2^-53 into a double from 0 up to but not including 1.
        long v = seed ^ ((long) salt * 0x9E3779B97F4A7C15L) ^ ((long) x * 0xC2B2AE3D27D4EB4FL)
                ^ ((long) y * 0x165667B19E3779F9L) ^ ((long) z * 0x27D4EB2F165667C5L);
        v = (v ^ (v >>> 29)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 32)) * 0x94D049BB133111EBL;
        return ((v ^ (v >>> 29)) >>> 11) * 0x1.0p-53;
    }
}
