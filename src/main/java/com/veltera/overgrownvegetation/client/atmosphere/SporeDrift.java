/*
 * Keeps a set of soft streaks around the player and draws them drifting with the cloud field's
 * wind. tick must run each client tick: it stores the strength, derives the downwind direction
 * from the cloud offset change over 20 ticks, resizes the list to driftCount, and re-places
 * streaks that leave a window around the player. Positions are held in cloud-field coordinates,
 * and render adds the current cloud offset, so streaks move with the clouds between re-placements.
 * render reads WISPS, shown, dirX and dirZ as left by the last tick.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.data.WeatherLookEye;
import com.veltera.overgrownvegetation.sky.CloudField;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 胞子の雲 — プレイヤーの周りに置いた筋を雲と同じ風で流して描く。
 */
final class SporeDrift {
    private SporeDrift() {
    }

    /**
     * len and wid size the base ellipse. tone in [0, 1) varies brightness and alpha. seed
     * reproduces the same sub-ellipse layout every frame.
     */
    private static final class Wisp {
        double fx, fz;     // 雲の場の座標での位置
        float y, len, wid, tone;
        long seed;
    }

    private static final List<Wisp> WISPS = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Unit downwind vector. It keeps its old value when the cloud field does not move.
     */
    private static float dirX = 1.0f;
    private static float dirZ = 0.0f;
    /**
     * Strength from the last tick, or 0 after clear.
     */
    private static float shown;

    static void clear() {
        WISPS.clear();
        shown = 0.0f;
    }

    static void tick(ClientLevel level, LocalPlayer player, float strength) {
        shown = strength;
        // Dropping every streak means they are all placed fresh when strength returns.
        if (strength <= 0.004f) {
            WISPS.clear();
            return;
        }
        WeatherLookEye.Params wl = WeatherLook.storm();
        // 風下の向きは雲の流れから求める
        long t = level.m_46467_();
        double ddx = CloudField.offsetX(t + 20.0) - CloudField.offsetX(t);
        double ddz = CloudField.offsetZ(t + 20.0) - CloudField.offsetZ(t);
        double len = Math.hypot(ddx, ddz);
        if (len > 1.0e-6) {
            dirX = (float) (ddx / len);
            dirZ = (float) (ddz / len);
        }
        double pvx = CloudField.fieldX(player.m_20185_(), t, 0.0f);
        double pvz = CloudField.fieldZ(player.m_20189_(), t, 0.0f);
        int want = Math.round(wl.f("driftCount"));
        float range = wl.f("driftRange");
        // Trims from the end or appends new streaks until the list matches driftCount.
        while (WISPS.size() > want) {
            WISPS.remove(WISPS.size() - 1);
        }
        while (WISPS.size() < want) {
            Wisp w = new Wisp();
            place(w, pvx, pvz, wl, range, false);
            WISPS.add(w);
        }
        for (Wisp w : WISPS) {
            double ax = w.fx - pvx;
            double az = w.fz - pvz;
            // Projects the offset onto the downwind axis and its perpendicular.
            double along = ax * dirX + az * dirZ;
            double cross = -ax * dirZ + az * dirX;
            // 範囲を外れた筋は置き直す
            if (along > range * 1.1 || along < -range * 0.3 || Math.abs(cross) > range * 0.9) {
                // 風下へ流れ去った筋はプレイヤーの近くに戻す
                boolean passedDownwind = along > range;
                place(w, pvx, pvz, wl, range, passedDownwind);
            }
        }
    }

    private static void place(Wisp w, double pvx, double pvz, WeatherLookEye.Params wl,
                              float range, boolean ahead) {
        // 風向き軸に沿った位置: 通常は [-0.15R, 1.0R]、ahead の時は [-0.15R, 0.15R]
        double along = (ahead ? -0.15 + RANDOM.nextDouble() * 0.3
                : -0.15 + RANDOM.nextDouble() * 1.15) * range;
        // 風下ほど横に広く置く
        double spread = 0.25 + 0.50 * Math.max(0.0, along) / range;
        double cross = (RANDOM.nextDouble() - 0.5) * 2.0 * spread * range;
        // Inverts the projection used in tick, rotating (along, cross) back into field
        // coordinates.
        w.fx = pvx + dirX * along - dirZ * cross;
        w.fz = pvz + dirZ * along + dirX * cross;
        w.y = Mth.m_14179_(RANDOM.nextFloat(), wl.f("driftLow"), wl.f("driftHigh"));
        w.len = wl.f("driftLength") * (0.6f + 0.9f * RANDOM.nextFloat());
        w.wid = wl.f("driftWidth") * (0.6f + 0.8f * RANDOM.nextFloat());
        w.tone = RANDOM.nextFloat();
        w.seed = RANDOM.nextLong();
    }

    static void render(RenderLevelStageEvent evt) {
        if (WISPS.isEmpty() || shown <= 0.004f) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        WeatherLookEye.Params wl = WeatherLook.storm();
        float partial = evt.getPartialTick();
        // 濃霧・地下・霧の森では薄める
        float strength = wl.f("driftAlpha") * shown
                * (1.0f - DenseFog.amount())
                * (1.0f - ForestPresence.underground())
                * (1.0f - 0.9f * ForestPresence.fogForest());
        if (strength <= 0.004f) {
            return;
        }
        Vec3 cam = evt.getCamera().m_90583_();
        // Adding partial lets the cloud offset, and the streaks with it, move smoothly between
        // ticks.
        double tt = level.m_46467_() + partial;
        double offX = CloudField.offsetX(tt);
        double offZ = CloudField.offsetZ(tt);
        float nightness = SunLight.night(level, partial);
        // Goes from 1 toward driftNight as nightness rises, then is cut by up to 30% as the
        // level's rain value reaches 1.
        float night = Mth.m_14179_(nightness, 1.0f, wl.f("driftNight")) * (1.0f - 0.3f * level.m_46722_(partial));
        float[] driftColor = wl.rgb("driftColor");
        float[] fog = RenderSystem.getShaderFogColor();
        float range = wl.f("driftRange");
        float haze = mc.f_91063_.m_172790_() * 0.8f;
        for (Wisp w : WISPS) {
            float lx = (float) (w.fx + offX - cam.f_82479_);
            float ly = (float) (w.y - cam.f_82480_);
            float lz = (float) (w.fz + offZ - cam.f_82481_);
            float dist = Mth.m_14116_(lx * lx + ly * ly + lz * lz);
            float hdist = Mth.m_14116_(lx * lx + lz * lz);
            // 範囲の外縁と、カメラのすぐ近くでは消える
            float fire = (1.0f - SunLight.smooth(Mth.m_14036_((hdist - range * 0.75f) / (range * 0.35f), 0.0f, 1.0f)))
                    * SunLight.smooth(Mth.m_14036_(dist / 160.0f, 0.0f, 1.0f));
            float alpha = strength * fire * (0.7f + 0.3f * w.tone);
            if (alpha <= 0.004f) {
                continue;
            }
            // Colour shifts toward the fog colour by up to 55% at the range edge.
            float warm = Mth.m_14036_(hdist / range, 0.0f, 1.0f) * 0.55f;
            float scale = 0.88f + 0.24f * w.tone;
            float r = Math.min(1.0f, Mth.m_14179_(warm, driftColor[0] * night * scale, fog[0]));
            float gg = Math.min(1.0f, Mth.m_14179_(warm, driftColor[1] * night * scale, fog[1]));
            float b = Math.min(1.0f, Mth.m_14179_(warm, driftColor[2] * night * scale, fog[2]));
            // Capped at 1 and shrinks with distance; a distance under 1 counts as 1.
            float hint = Math.min(1.0f, haze / Math.max(dist, 1.0f));
            // 下地の楕円1枚と、その上に散らした小さな楕円6枚
            Random rng = new Random(w.seed);
            WeatherShapes.softEllipse(lx, ly, lz, dirX, dirZ, w.len * 0.5f, w.wid * 0.5f,
                    hint, r, gg, b, alpha * 0.55f);
            int wisps = 6;
            for (int i = 0; i < wisps; i++) {
                float u = (rng.nextFloat() - 0.5f) * w.len * 0.90f;
                float v = (rng.nextFloat() - 0.5f) * w.wid * 0.80f;
                float vy = (rng.nextFloat() - 0.5f) * 18.0f;
                WeatherShapes.softEllipse(lx + dirX * u - dirZ * v, ly + vy, lz + dirZ * u + dirX * v,
                        dirX, dirZ,
                        w.len * (0.10f + 0.16f * rng.nextFloat()),
                        w.wid * (0.16f + 0.22f * rng.nextFloat()),
                        hint, r, gg, b,
                        alpha * (0.6f + 0.4f * rng.nextFloat()));
            }
        }
    }

    /**
     * One-line status of strength, streak count and downwind direction.
     */
    static String describe() {
        return String.format("胞子の雲 %.2f・筋 %d・風下 (%.2f, %.2f)", shown, WISPS.size(), dirX, dirZ);
    }
}
