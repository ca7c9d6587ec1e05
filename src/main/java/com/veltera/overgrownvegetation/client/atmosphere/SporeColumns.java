/*
 * Draws translucent ribbons that rise from giant-tree canopies and bend downwind. render draws one
 * column for each tree in GiantTrees.all() that passes its checks. tick keeps per-level state: it
 * records the last tick that had rain, and it drops that record and the cached canopy-height
 * guesses whenever the client level object changes. render chooses each tree's shape from scanned
 * data or from a heightmap guess, scales it by strength, and passes it to drawColumn. drawColumn
 * builds three strands, and ribbon turns each strand into camera-facing quads. DRAWN counts the
 * columns drawn in the latest render call.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereGiantTree;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.spore.field.SporeField;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 巨樹の天蓋から風下へ立ち昇る胞子の柱を描く。
 */
final class SporeColumns {
    private SporeColumns() {
    }

    /** 柱一本あたりの区間数。 */
    private static final int NODES = 20;

    /**
     * Returns the count from the latest render call. render resets it to zero before any early
     * return, so the count is 0 when nothing was drawn.
     */
    static int drawn() {
        return DRAWN;
    }

    /**
     * Must run every client tick so that LAST_RAIN keeps the latest raining tick, which strength
     * uses to detect the after-rain window.
     */
    static void tick(ClientLevel level) {
        // A different level instance makes the stored rain time and the guessed heights stale, so
        // both are discarded.
        if (level != RAIN_LEVEL) {
            RAIN_LEVEL = level;
            LAST_RAIN = Long.MIN_VALUE;
            GUESSED.clear();
        }
        if (level.m_46471_()) {
            LAST_RAIN = level.m_46467_();
        }
        // Only when the ov.devbridge system property is set, this logs every tree's data once
        // every 100 ticks.
        if (DEV_LOG && level.m_46467_() % 100 == 0) {
            StringBuilder sb = new StringBuilder();
            AtmosphereGiantTree.SporeColumnParams sc = DesignData.atmosphere().giantTree().sporeColumn();
            for (GiantTrees.Info t : GiantTrees.all()) {
                sb.append(String.format(" [根元 %d %d・軸 %.0f %.0f・高さ %d〜%d・傘 %.0f・形 %s・胞子 %.2f(濃さ %.2f)・地脈 %.2f]",
                        t.originX(), t.originZ(), t.axisX(), t.axisZ(), t.baseY(), t.topY(),
                        t.crownRadius(), t.scanned() ? "有" : "無",
                        t.spore(), strength(level, t.spore(), sc), t.ley()));
            }
            OvergrownVegetation.LOGGER.info("GiantTrees 場 {}・柱 {}・光 {}{}",
                    GiantTrees.fieldRunning() ? "動" : "止", DRAWN, LeyPulses.drawn(), sb);
        }
    }

    /**
     * 柱の濃さ = 巨樹と天蓋の胞子供給の比 × 天候による沈着の補正
     * （晴れた昼の沈着を基準とする）。
     */
    static float strength(ClientLevel level, float spore, AtmosphereGiantTree.SporeColumnParams sc) {
        // A non-negative dev override replaces the computed value for every tree.
        if (devStrength >= 0.0f) {
            return devStrength;
        }
        // The negated test also sends NaN to zero.
        if (!(spore > 0.0f)) {
            return 0.0f;
        }
        SporeFieldTable sft = DesignData.sporeField();
        // giantHigh is the per-day supply at an unbounded input, floored at 1e-6 so that later
        // divisions never divide by zero. canopyHigh adds eight times the canopy morning rate and
        // serves as the full-supply reference.
        double giantHigh = Math.max(1.0e-6, sft.giantTreePerDay(Double.MAX_VALUE));
        double canopyHigh = giantHigh + sft.canopyMorningPerDay() * 8.0;
        double gained = spore * giantHigh + SporeFieldServer.canopyMorningPerDay(sft, level.m_46468_());
        SporeField.Params field = sft.field();
        boolean rain = level.m_46471_();
        boolean thunder = level.m_46470_();
        // after is true only when it is not raining and the last raining tick is less than
        // afterRainTicks ago. While no rain has been seen, LAST_RAIN stays at MIN_VALUE and after
        // stays false.
        boolean after = !rain && LAST_RAIN != Long.MIN_VALUE
                && level.m_46467_() - LAST_RAIN < field.afterRainTicks;
        double dayNow = SporeField.dayness(Math.floorMod(level.m_46468_(), 24000L));
        double depNow = SporeField.deposition(field, dayNow, rain, thunder, after);
        double pow = sc.weatherPower();
        // The weather factor is depDay/depNow capped at 1 and raised to weatherPower. It is
        // divided by the same factor for clear weather at dayness(1500). Example: with gained
        // equal to canopyHigh, depNow twice depDay, pow 1 and a reference factor of 1, the result
        // is 1 × 0.5 / 1 = 0.5.
        return (float) (gained / canopyHigh
                * Math.pow(Math.min(1.0, field.depDay / Math.max(1.0e-6, depNow)), pow)
                / Math.max(0.001, Math.pow(Math.min(1.0,
                        field.depDay / Math.max(1.0e-6, SporeField.deposition(field, SporeField.dayness(1500.0), false, false, false))), pow)));
    }

    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");
    private static long LAST_RAIN = Long.MIN_VALUE;
    private static ClientLevel RAIN_LEVEL;
    /**
     * A negative value turns the override off. Any value of 0 or more also lets render draw while
     * the spore field is stopped.
     */
    static float devStrength = -1.0f;
    static boolean devOff;
    static boolean devAdd;
    /** 根元ごとに推定した天蓋の高さ（キーは根元の XZ）。 */
    private static final Long2IntOpenHashMap GUESSED = new Long2IntOpenHashMap();
    /** 推定時に使う天蓋半径。 */
    private static final double GUESS_CROWN = 60.0;

    /** 形の読み取りがない根元について、地表の高さから天蓋を推定する。読めない時は null。 */
    private static GiantTrees.Info estimated(ClientLevel level, GiantTrees.Info t) {
        // Packs origin X into the high 32 bits and Z into the low 32 bits. The mask stops a
        // negative Z from sign-extending over X; for example, Z = -1 becomes the low bits
        // 0xFFFFFFFF.
        long key = (long) t.originX() << 32 | (t.originZ() & 0xFFFFFFFFL);
        // MIN_VALUE means no guess yet. Failed guesses are never cached, so they are retried on
        // the next call.
        int top = GUESSED.getOrDefault(key, Integer.MIN_VALUE);
        if (top == Integer.MIN_VALUE) {
            // Chunk coordinates come from the origin shifted right by 4. If that chunk is
            // unavailable, no guess is made.
            if (!level.m_7232_(t.originX() >> 4, t.originZ() >> 4)) {
                return null;
            }
            // The canopy top is taken as 12 blocks below the surface height at the origin.
            top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, t.originX(), t.originZ()) - 12;
            // 低すぎる推定値は信用しない
            if (top < level.m_141937_() + 64) {
                return null;
            }
            GUESSED.put(key, top);
        }
        // The result is marked unscanned, uses GUESS_CROWN as its radius and keeps spore and ley.
        // MIN_VALUE and null fill the remaining fields.
        return new GiantTrees.Info(t.originX(), t.originZ(), t.fromServer(),
                false, t.axisX(), t.axisZ(),
                Integer.MIN_VALUE, top, GUESS_CROWN, Integer.MIN_VALUE, null, t.spore(), t.ley());
    }

    private static int DRAWN;

    static void render(RenderLevelStageEvent evt) {
        DRAWN = 0;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        AtmosphereGiantTree.SporeColumnParams sc = DesignData.atmosphere().giantTree().sporeColumn();
        // Skips drawing when switched off, when there is no level, under a shader pack, when
        // underground presence is above one half, or when the spore field is stopped and no dev
        // strength is set.
        if (devOff || !sc.enabled() || level == null || ShaderPacks.active()
                || ForestPresence.underground() > 0.5f
                || !(GiantTrees.fieldRunning() || !(devStrength < 0.0f))) {
            return;
        }
        float pt = evt.getPartialTick();
        Vec3 cam = evt.getCamera().m_90583_();
        // The render distance option multiplied by 16, which turns chunks into blocks.
        double clearR = mc.f_91066_.m_193772_() * 16.0;
        // 高空では柱を薄める
        float hide = (float) Mth.m_14008_((cam.f_82480_ - 300.0) / 80.0, 0.0, 1.0);
        if (hide >= 1.0f) {
            return;
        }
        double farR = clearR * sc.farFade();
        float sky = level.m_104805_(pt);
        float[] clear = RenderSystem.getShaderFogColor();
        double wa = PrevailingWindClient.angle(level);
        double ws = PrevailingWindClient.strength(level);
        // With no wind data, the columns lean toward +X at a strength of 0.3.
        if (Double.isNaN(wa)) {
            wa = 0.0;
            ws = 0.3;
        }
        double downX = Math.cos(wa);
        double downZ = Math.sin(wa);
        double time = Atmosphere.time(pt) / 20.0;
        MultiBufferSource.BufferSource buf = AddLight.buffers();
        VertexConsumer vc = null;
        for (GiantTrees.Info serverTree : GiantTrees.all()) {
            // Unscanned trees use the heightmap guess. Trees whose guess fails are skipped.
            GiantTrees.Info tr = serverTree.scanned() ? serverTree : estimated(level, serverTree);
            if (tr == null) {
                continue;
            }
            // Strength is capped at 1.5 and faded by altitude. Columns at or below 0.01 are
            // skipped.
            float st = Math.min(1.5f, strength(level, tr.spore(), sc)) * (1.0f - hide);
            if (st <= 0.01f) {
                continue;
            }
            double dx = tr.axisX() - cam.f_82479_;
            double dz = tr.axisZ() - cam.f_82481_;
            // Uses horizontal distance to the trunk axis. The trail allowance keeps a tree whose
            // column drifts toward the camera from being culled.
            if (Math.sqrt(dx * dx + dz * dz) > farR + sc.trail()) {
                continue;
            }
            // The buffer is requested lazily, so nothing is opened or flushed when no tree
            // qualifies.
            if (vc == null) {
                vc = buf.m_6299_(renderType());
            }
            drawColumn(vc, tr, st, sc, cam, downX, downZ, ws, time, farR, clearR, sky, clear);
            DRAWN++;
        }
        if (vc != null) {
            buf.m_109912_(renderType());
        }
    }

    /**
     * 帯3本（中心＋左＋右）で一本の柱を描く。各帯は風下へ流れながら昇り、
     * 先端ほど細く薄くなる。
     */
    private static void drawColumn(VertexConsumer vc, GiantTrees.Info t, float st,
                                   AtmosphereGiantTree.SporeColumnParams sc,
                                   Vec3 cam, double downX, double downZ, double ws, double time,
                                   double farR, double clearR, float sky, float[] clear) {
        // % keeps the sign, so the phase lies in (-17, 17). This puts neighbouring trees out of
        // step.
        double phase = (t.originX() * 0.37 + t.originZ() * 0.61) % 17.0;
        // Rise height runs from riseMin to riseMax as strength goes from 0 to 1. Strength is
        // clamped at 1.
        double reach = Mth.m_14179_(Math.min(1.0f, st), sc.riseMin(), sc.riseMax());
        // Wind strength is capped at 3 here and in flow.
        double trailLen = sc.trail() + sc.windTrail() * Math.min(ws, 3.0);
        double headY = t.topY() + 8.0;
        // Base width is never under 6 blocks.
        double baseW = Math.max(6.0, t.crownRadius() * sc.widthBase());
        boolean haze = MistView.hazeActive();
        double flow = time * sc.drift() * (0.4 + Math.min(ws, 3.0));
        Vec3[] curve = new Vec3[NODES + 1];
        float[] wid = new float[NODES + 1];
        float[] al = new float[NODES + 1];
        float[] recede = new float[NODES + 1];
        // s = 0 is the centre strand. s = 1 and s = 2 sit 0.38 of the width to either side at 0.55
        // alpha.
        for (int s = 0; s < 3; s++) {
            double oside = s == 0 ? 0.0 : (s == 1 ? -0.38 : 0.38);
            double pairOfs = phase + s * 2.3;
            float strandA = s == 0 ? 1.0f : 0.55f;
            for (int i = 0; i <= NODES; i++) {
                double tt = i / (double) NODES;
                // 根元で速く昇り、上では緩やかに伸び続ける
                double rise = reach * (1.0 - Math.exp(-6.0 * tt)) / (1.0 - Math.exp(-6.0)) + reach * 0.25 * tt;
                // The exponent 1.6 keeps the base nearly vertical; for example, tt = 0.5 gives
                // about 0.33 of trailLen.
                double trail = trailLen * Math.pow(tt, 1.6);
                double width = Mth.m_14139_(Math.pow(tt, 0.8), baseW, sc.widthEnd());
                double side = Math.sin(tt * 5.0 + time * 0.05 + pairOfs) * (4.0 + 26.0 * tt)
                        + oside * width;
                // trail runs along (downX, downZ) and side runs along its perpendicular (-downZ,
                // downX).
                double px = t.axisX() + downX * trail - downZ * side;
                double pz = t.axisZ() + downZ * trail + downX * side;
                double py = headY + rise + Math.sin(tt * 3.0 + time * 0.03 + pairOfs) * 6.0 * tt;
                curve[i] = new Vec3(px, py, pz);
                wid[i] = (float) (width * (s == 0 ? 0.65 : 0.45));
                // channel stays within 0.3 to 1.0. Its two sines scroll with flow, so bands travel
                // up the column.
                double channel = 0.65
                        + 0.35 * Math.sin((trail + rise - flow) / 23.0 + pairOfs * 3.0)
                        * Math.sin((trail + rise - flow * 0.8) / 57.0 + pairOfs);
                // Alpha fades in over the first tenth of the length, falls linearly to zero at the
                // tip, and never exceeds 0.85.
                double base = Math.min(0.85, sc.alpha() * st * strandA
                        * smooth(tt / 0.1) * Math.pow(1.0 - tt, 1.0) * channel);
                double dist = Math.sqrt((px - cam.f_82479_) * (px - cam.f_82479_)
                        + (pz - cam.f_82481_) * (pz - cam.f_82481_)
                        + (py - cam.f_82480_) * (py - cam.f_82480_));
                // 遠方では消える
                double a = base * (1.0 - smooth((dist - farR * 0.6) / (farR * 0.4)));
                if (haze) {
                    a *= (double) (1.0f - MistView.fogAmount((float) dist));
                }
                al[i] = (float) Math.max(0.0, a);
                // Colour moves toward the fog colour by up to 40%, reaching that cap at 2 ×
                // clearR.
                recede[i] = (float) Math.min(0.4, dist / (clearR * 5.0));
            }
            ribbon(vc, curve, wid, al, recede, cam, sc.color(), sky, clear);
        }
    }

    private static float[] rel(Vec3 p, Vec3 cam) {
        return new float[]{(float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_),
                (float) (p.f_82481_ - cam.f_82481_)};
    }

    /**
     * Smoothstep of x clamped to [0, 1]: 0 at or below 0, 0.5 at 0.5, 1 at or above 1.
     */
    private static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    /** 曲線に沿ってカメラを向いたリボンを描く（中央が濃く、両端は透明）。 */
    private static void ribbon(VertexConsumer vc, Vec3[] curve, float[] wid, float[] al, float[] recede,
                               Vec3 cam, float[] color, float sky, float[] clear) {
        // Gives 0.25 when sky is 0 and 1 when sky is 1.
        final float boost = 0.25f + 0.75f * sky;
        float[] prevA = null, prevM = null, prevB = null;
        float pa = 0.0f;
        float[] pc = null;
        for (int i = 0; i < curve.length; i++) {
            Vec3 p = curve[i];
            // The cross product of the curve direction and the vector to the camera is
            // perpendicular to both, which makes the ribbon face the camera. The last node uses
            // the backward difference.
            Vec3 tangent = (i + 1 < curve.length ? curve[i + 1].m_82546_(p) : p.m_82546_(curve[i - 1]))
                    .m_82537_(cam.m_82546_(p));
            double len = tangent.m_82553_();
            // A degenerate axis breaks the strip, so no quad spans the gap.
            if (len < 1.0e-6) {
                prevA = null;
                continue;
            }
            // off has length wid[i]. a and b are the two edges and d is the centre.
            Vec3 off = tangent.m_82490_(wid[i] / len);
            float[] a = rel(p.m_82546_(off), cam);
            float[] d = rel(p, cam);
            float[] b = rel(p.m_82549_(off), cam);
            float re = recede[i];
            float[] c = new float[]{
                    Mth.m_14179_(re, color[0] * boost, clear[0]),
                    Mth.m_14179_(re, color[1] * boost, clear[1]),
                    Mth.m_14179_(re, color[2] * boost, clear[2])
            };
            float lgt = al[i];
            // Each segment draws two edge-to-centre quads, with alpha 0 at the edges and al at the
            // centre, which gives the soft sides. Segments whose both ends are nearly transparent
            // are skipped.
            if (prevA != null && (lgt > 0.002f || pa > 0.002f)) {
                quad(vc, prevA, prevM, d, a, pc, c, 0.0f, pa, lgt, 0.0f);
                quad(vc, prevM, prevB, b, d, pc, c, pa, 0.0f, 0.0f, lgt);
            }
            prevA = a;
            prevM = d;
            prevB = b;
            pa = lgt;
            pc = c;
        }
    }

    private static void quad(VertexConsumer vc, float[] a0, float[] a1, float[] a2, float[] a3,
                             float[] c0, float[] c1, float al0, float al1, float al2, float al3) {
        // The first two vertices take colour c0 from the previous node and the last two take c1
        // from the current node.
        vc.m_5483_(a0[0], a0[1], a0[2]).m_85950_(c0[0], c0[1], c0[2], al0).m_5752_();
        vc.m_5483_(a1[0], a1[1], a1[2]).m_85950_(c0[0], c0[1], c0[2], al1).m_5752_();
        vc.m_5483_(a2[0], a2[1], a2[2]).m_85950_(c1[0], c1[1], c1[2], al2).m_5752_();
        vc.m_5483_(a3[0], a3[1], a3[2]).m_85950_(c1[0], c1[1], c1[2], al3).m_5752_();
    }

    private static RenderType renderType() {
        // devAdd swaps in AddLight's type. Otherwise the type is built on first use and cached.
        if (devAdd) {
            return AddLight.renderType();
        }
        if (RENDER_TYPE == null) {
            RENDER_TYPE = RenderType.m_173215_("overgrown_vegetation_spore_column",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 64 * 1024,
                    false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(PortRender.Shards.POSITION_COLOR_SHADER)
                            .m_110685_(PortRender.Shards.TRANSLUCENT_TRANSPARENCY)
                            .m_110661_(PortRender.Shards.NO_CULL)
                            .m_110687_(PortRender.Shards.COLOR_WRITE)
                            .m_110691_(false));
        }
        return RENDER_TYPE;
    }

    private static RenderType RENDER_TYPE;
}
