/*
 * Gathers up to four nearest scanned giant trees and a brightness floor for the shader. prepare
 * has to run before set, because set only copies the static TREES and floor that prepare leaves.
 * Slots with radius 0 are unused, and an early return leaves all four unused with a floor of 0.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

/**
 * 巨大樹の樹冠の下の明るさの下限。
 * 外にいる時だけ、近い順に最大4本の巨大樹（カメラからの水平差・樹冠半径・根元の高さ差）を
 * シェーダーに渡す。
 */
final class GiantTreeLight {

    static final int MAX = 4;
    /** シェーダーへ渡す切り替えの始まりと終わりの値 */
    static final float FROM = 24.0f, FULL = 40.0f;

    private static final double REACH = 640.0; // これより水平に遠い木は数えない
    /** 近い順の4本。{dx, dz, 樹冠半径, 根元の高さ差} */
    private static final float[][] TREES = new float[MAX][4];
    private static float floor;

    private GiantTreeLight() {}

    static void prepare(ClientLevel level, Vec3 eye, boolean outside, float weather) {
        floor = 0f;
        // Only the radius is cleared, so dx, dz and height in unused slots may hold values from an
        // earlier call.
        for (var t : TREES) t[2] = 0f; // 半径0=無効
        if (!outside || level == null || !VisualQuality.canopyLight()
                || !level.m_6042_().f_223549_()) {
            return;
        }
        // Example: giantOutsideSky 0.5, weather 0.2 and openCover 0.5 give 0.5 × 0.8 × 0.5 = 0.2.
        float strength = DesignData.atmosphere().giantOutsideSky()
                * (1f - weather) * (1f - ForestPresence.openCover());
        if (strength <= 0.001f) return;
        int count = 0;
        double[] bestDist = new double[MAX];
        List<GiantTrees.Info> trees = GiantTrees.all();
        for (var info : trees) {
            if (!info.scanned()) continue;
            double dx = info.axisX() - eye.f_82479_, dz = info.axisZ() - eye.f_82481_;
            double d2 = dx * dx + dz * dz;
            if (d2 > REACH * REACH) continue;
            // 近い順に挿入（最大4本）
            int ins = count < MAX ? count : MAX - 1;
            // Until four are kept, a new tree starts in the next free slot. After that it starts
            // in the last slot and is skipped unless it is nearer than the current farthest.
            if (count >= MAX && d2 >= bestDist[MAX - 1]) continue;
            // Insertion sort: farther entries shift back one slot, so TREES stays ordered nearest
            // first.
            while (ins > 0 && bestDist[ins - 1] > d2) {
                bestDist[ins] = bestDist[ins - 1];
                System.arraycopy(TREES[ins - 1], 0, TREES[ins], 0, 4);
                ins--;
            }
            bestDist[ins] = d2;
            TREES[ins][0] = (float) dx;
            TREES[ins][1] = (float) dz;
            TREES[ins][2] = (float) info.crownRadius();
            TREES[ins][3] = (float) (info.baseY() - eye.f_82480_);
            if (count < MAX) count++;
        }
        floor = count > 0 ? strength : 0f;
    }

    static void set(ShaderInstance shader) {
        for (int i = 0; i < MAX; i++) {
            var u = shader.m_173356_("OvGiant" + i);
            float[] t = TREES[i];
            u.m_5805_(t[0], t[1], t[2], t[3]);
        }
        // OvGiantK carries the floor together with the FROM and FULL constants.
        shader.m_173356_("OvGiantK").m_5805_(floor, FROM, FULL, 0f);
    }

    static String describe() {
        int used = 0;
        for (float[] t : TREES) if (t[2] > 0f) used++;
        return String.format("巨大樹の下限 %.2f(%d 本・一番近い木 半径 %.0f 根元 %+.0f)覆い %.2f 森の霧 %.2f",
                floor, used, TREES[0][2], TREES[0][3], ForestPresence.openCover(), ForestPresence.fogForest());
    }
}
