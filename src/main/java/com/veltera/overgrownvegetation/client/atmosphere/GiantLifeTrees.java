/*
 * Filters the scanned giant trees by horizontal distance from a point, sorts them nearest first,
 * and builds a stable per-tree key.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 走査済みの巨大樹を水平距離で選ぶ補助。
 */
public final class GiantLifeTrees {

    /** 走査済みで水平距離 maxDist 以内の巨大樹を、近い順に最大 cap 本返す。 */
    public static List<GiantTrees.Info> nearest(double x, double z, double maxDist, int cap) {
        List<GiantTrees.Info> hits = new ArrayList<>();
        for (var info : GiantTrees.all()) {
            if (info.scanned() && distSqr(info, x, z) <= maxDist * maxDist) hits.add(info);
        }
        hits.sort((Comparator<GiantTrees.Info>) (a, b) -> Double.compare(distSqr(a, x, z), distSqr(b, x, z)));
        // Past the cap, a copy of the first cap entries is returned; otherwise the filtered list
        // itself is returned.
        return hits.size() > cap ? new ArrayList<>(hits.subList(0, cap)) : hits;
    }

    public static double distSqr(GiantTrees.Info info, double x, double z) {
        double dx = x - info.axisX(), dz = z - info.axisZ();
        return dx * dx + dz * dz;
    }

    /** 原点座標から作る木ごとのキー。 */
    public static long key(GiantTrees.Info info) {
        // Z is masked to 32 bits so a negative Z cannot overwrite the high X bits; for example, X
        // 1 and Z -1 give 0x00000001FFFFFFFF.
        return ((long) info.originX() << 32) ^ (info.originZ() & 0xFFFFFFFFL);
    }

    private GiantLifeTrees() {}
}
