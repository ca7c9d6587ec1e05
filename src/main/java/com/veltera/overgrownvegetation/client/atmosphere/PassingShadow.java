/*
 * Simulates a rare band of canopy shadow that sweeps past the camera and darkens the view while it
 * covers it. The client tick handler uses a hash of the cloud seed and the day number to decide
 * whether a pass starts that day and at which daytime tick. It stores at most one pass in shared
 * static state. at() evaluates the band's shape at any point and time; the render handler samples
 * it at the camera, scales it by sun height and configuration, and draws a black translucent
 * full-screen quad at a projected depth. The strength used is kept so renderHandDim can darken
 * hand rendering in the same frame, and any rendering exception disables dimming for the session.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereScary;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.sky.CloudField;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 林冠の影。昼の途中でだけ、ごく稀に、薄い影の帯がカメラの辺りを通り過ぎる。
 *
 * <h2>方針</h2>
 * <ul>
 *   <li>影は画面全面の黒い四角で表し、カメラ前方の一定距離より手前の景色だけを暗くする。
 *       手持ち描画にも同じ強さの減光を掛ける。</li>
 *   <li>出現は<b>昼の途中にだけ</b>、日ごとのハッシュで決まる時刻で高々1回。</li>
 *   <li>帯の縁は必ずぼかす。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class PassingShadow {

    /** 通過パス。along は帯の中心までの進行方向の位置(開始時は -lead)。 */
    private record Pass(double x0, double z0, double dirX, double dirZ, double born,
                        double lead, float speedPerTick, float span, float chord, float strength) {
        /**
         * Centre position along the heading relative to the start point, growing from -lead at
         * birth; e.g. with lead 300 and speedPerTick 1 it reaches the start point after 300 ticks
         * and END after 720.
         */
        double along(double t) { return -lead + (t - born) * speedPerTick; }
    }

    /** 開始時、帯の中心がカメラの手前どれだけ離れているか(ブロック)。 */
    private static final double LEAD = 300.0;
    /** カメラを過ぎてこの位置まで進んだら終了。 */
    private static final double END = 420.0;
    /**
     * Width in blocks of the smooth ramp soft() uses for every band edge: it spans from -9 to +9
     * around the edge.
     */
    private static final float EDGE = 18.0f;

    /**
     * The single active pass, written by the tick handler or force() and read by rendering; while
     * it is set no new pass is scheduled.
     */
    private static Pass pass;
    /** 前tickの日内時刻(発生時刻を踏んだかの判定用)。 */
    private static long lastDayTime = -1L;
    private static int passes;
    /**
     * Latched true once dimQuad throws; both dimming paths then return early.
     */
    private static boolean dimBroken;
    /** 手持ち描画に乗せる減光(AFTER_SKY で毎フレーム0に戻す)。 */
    private static float frameDim;

    private PassingShadow() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Leaving a world drops the pass and the previous time, so the first tick in the next
        // world only records a baseline.
        if (level == null || mc.f_91074_ == null) {
            pass = null;
            lastDayTime = -1L;
            return;
        }
        // 一時停止中は何もしない
        if (mc.m_91104_()) return;

        double t = Atmosphere.time(0f);
        Pass p = pass;
        // A pass ends once its centre is beyond END, or when the clock has gone back before its
        // birth.
        if (p != null && (p.along(t) > END || t < p.born())) {
            pass = null;
            p = null;
        }

        long dayTime = level.m_46468_();
        long prevDay = lastDayTime;
        // Stored before the early returns below, so every tick compares with the tick just before
        // it.
        lastDayTime = dayTime;

        AtmosphereScary.Shadow cfg = DesignData.atmosphere().scary().shadow();

        // 時刻が戻った、または大きく飛んだときは見送る。
        if (prevDay < 0 || dayTime <= prevDay || dayTime - prevDay > 200L) return;
        if (p != null) return;
        if (!cfg.enabled()) return;

        // floorDiv keeps the day index correct for negative times as well.
        long day = Math.floorDiv(dayTime, 24000L);
        long seed = CloudField.seed();
        long hash = mix(seed * -7046029254386353131L + day);

        // 発生率: everyDays日に1回の割合を、日ごとのハッシュで決定的に選ぶ。
        double u = (hash >>> 11) * 0x1.0p-53;
        // The top 53 bits give u in [0,1); with everyDays 4 a day qualifies when u < 0.25, and
        // values below 1 are raised to 1, so every day then qualifies.
        if (u >= 1.0 / Math.max(1f, cfg.everyDays())) return;

        // 発生時刻: 日内 2500〜9500 tick の1点。
        long offset = 2500L + Math.floorMod(hash >>> 3, 7000L);
        // True only on the tick whose step crosses the target; e.g. on day 3 with offset 4000 it
        // fires when the time moves from below 76000 to 76000 or more, so at most once a day.
        if (prevDay < day * 24000L + offset && dayTime >= day * 24000L + offset) {
            if (visibleHere(level)) {
                // 進行方向(ラジアン)
                double turn = Math.floorMod(hash >>> 20, 6283L) / 1000.0;
                Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
                start(eye.f_82479_, eye.f_82481_, turn, LEAD, cfg);
            }
        }
    }

    /** 見える条件: 森の中・地上・雨がない・濃霧がない。 */
    private static boolean visibleHere(ClientLevel level) {
        return ForestPresence.overgrown() > 0.3f
                && ForestPresence.underground() < 0.5f
                && level.m_46722_(1f) < 0.2f
                && DenseFog.level() < 0.2f;
    }

    /**
     * dirX, dirZ is the unit heading; the origin is shifted along the perpendicular (-sin, cos),
     * so the camera is not always on the band's centre line.
     */
    private static void start(double x, double z, double turn, double lead,
                              AtmosphereScary.Shadow cfg) {
        // 横方向の位置を turn から決定的にずらす(±span/4)。
        double off = ((Math.floorMod((long) (turn * 7919.0), 1000L) / 1000.0) - 0.5)
                * cfg.span() * 0.5;
        double px = x - Math.sin(turn) * off;
        double pz = z + Math.cos(turn) * off;
        pass = new Pass(px, pz, Math.cos(turn), Math.sin(turn), Atmosphere.time(0f),
                lead, cfg.speed() / 20f, cfg.span(), cfg.chord(), cfg.strength());
        passes++;
    }

    /** デバッグ用: カメラ位置を通る影を、日ごとの判定を待たずに即座に発生させる。 */
    public static String force(double lead) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return "ワールドの中で";
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // 向きはゲーム時刻から決める。
        double turn = (double) ((mc.f_91073_.m_46467_()) % 6283L) / 1000.0;
        start(eye.f_82479_, eye.f_82481_, turn, lead, DesignData.atmosphere().scary().shadow());
        return describe();
    }

    static boolean active() { return pass != null; }

    /** (x,z)・時刻での影の濃さ(0..strength)。 */
    static float at(double x, double z, double timeTicks) {
        Pass p = pass;
        if (p == null) return 0f;
        // along is the signed distance ahead of the band centre and across the unsigned sideways
        // distance, both in blocks.
        double dx = x - p.x0(), dz = z - p.z0();
        double along = dx * p.dirX() + dz * p.dirZ() - p.along(timeTicks);
        double across = Math.abs(-dx * p.dirZ() + dz * p.dirX());
        float halfSpan = p.span() * 0.5f;
        // 帯から十分に離れていれば0。
        if (across > halfSpan + 20.0 || Math.abs(along) > p.chord() * 1.6 + 20.0) return 0f;

        // 帯の本体: 横へ離れるほど細くなり、後ろへ弓なりに反る。
        float m = (float) Math.min(1.0, across / halfSpan);
        float body = (float) ((p.chord() * (1.0f - 0.78f * (float) Math.pow(m, 1.4))) * 0.5
                - Math.abs(along - (-0.55 * p.chord() * m * m)));
        float bandM = soft(body, EDGE) * soft((float) (halfSpan - across), EDGE);
        // 中心の濃い芯(楕円)。
        double spikeU = along / (p.chord() * 0.6);
        double spikeV = across / (p.chord() * 0.10 + 4.0);
        // The ellipse has radii 0.6 chord along and 0.1 chord + 4 across; the factor 14 makes it
        // fully dark inside about a third of those radii.
        float spikeM = soft((float) (1.0 - Math.sqrt(spikeU * spikeU + spikeV * spikeV)) * 14.0f, EDGE);
        // 発生直後は40 tickかけて現れる。
        float soften = SunLight.smooth(Mth.m_14036_((float) ((timeTicks - p.born()) / 40.0), 0f, 1f));
        // The stronger of band and core wins, so the two never add up.
        return p.strength() * Math.max(bandM, spikeM) * soften;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // フレームの始めに手持ち用の減光を戻す。
            frameDim = 0f;
            return;
        }
        Pass p = pass;
        // Only the AFTER_LEVEL stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || p == null || dimBroken) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !Atmosphere.enabled(level)) return;

        float pt = event.getPartialTick();
        Vec3 eye = event.getCamera().m_90583_();
        // The sun factor is 0 while the sun direction's height is below 0.12 and 1 above 0.31,
        // smoothed in between.
        float sun = SunLight.smooth(Mth.m_14036_(((float) SunLight.sunDirection(level, pt).f_82480_ - 0.12f) / 0.19f, 0f, 1f))
                * (1f - level.m_46722_(pt));
        float dim = at(eye.f_82479_, eye.f_82481_, Atmosphere.time(pt)) * sun
                * (1f - ForestPresence.underground())
                * DesignData.atmosphere().scary().shadow().dim();
        // Nothing is drawn below this, and frameDim keeps the 0 set at AFTER_SKY, so the hand
        // stays undimmed as well.
        if (dim <= 0.004f) return;

        // カメラ前方160ブロックの深度をNDCへ射影し、それより手前の景色だけを暗くする。
        Vector4f p4 = new Vector4f(0f, 0f, -160f, 1f).mul(event.getProjectionMatrix());
        float ndcZ = Mth.m_14036_(p4.z() / p4.w(), -1f, 0.99999f);
        if (dimQuad(ndcZ, dim)) {
            frameDim = dim; // 同じ強度を手持ち描画へも
        }
    }

    /** 手持ち描画にも同じ減光を掛ける。 */
    public static void renderHandDim() {
        float dim = frameDim;
        // Cleared on read, so one recorded strength darkens the hand at most once.
        frameDim = 0f;
        if (dim <= 0.004f || dimBroken) return;
        // メインの描画先をビューポートを変えずに書き込み先へ戻す。
        Minecraft.m_91087_().m_91385_().m_83947_(false);
        // At depth 0.99999 the greater-than test passes for almost every fragment already drawn
        // with depth.
        dimQuad(0.99999f, dim);
    }

    /** 画面全面の黒い四角を指定NDC深度へ敷く。 */
    private static boolean dimQuad(float ndcZ, float dim) {
        ShaderInstance shader = GameRenderer.m_172811_();
        if (shader == null) return false;
        try {
            BufferBuilder buffer = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // Vertices are given directly in NDC; the identity matrices below leave them
            // unchanged.
            buffer.m_5483_(-1.0, -1.0, ndcZ).m_85950_(0f, 0f, 0f, dim).m_5752_();
            buffer.m_5483_(1.0, -1.0, ndcZ).m_85950_(0f, 0f, 0f, dim).m_5752_();
            buffer.m_5483_(1.0, 1.0, ndcZ).m_85950_(0f, 0f, 0f, dim).m_5752_();
            buffer.m_5483_(-1.0, 1.0, ndcZ).m_85950_(0f, 0f, 0f, dim).m_5752_();
            RenderSystem.enableDepthTest();
            // 516 is GL_GREATER, so the quad only covers pixels where existing geometry is nearer
            // than it; depth writes are off so the depth buffer is left as it was.
            RenderSystem.depthFunc(516);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            Matrix4f identity = new Matrix4f();
            PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS, identity, identity,
                    Minecraft.m_91087_().m_91268_());
            shader.m_173363_();
            BufferUploader.m_231209_(buffer.m_231175_());
            shader.m_173362_();
            // 515 is GL_LEQUAL; these calls restore the state changed above.
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            return true;
        } catch (RuntimeException e) {
            dimBroken = true;
            OvergrownVegetation.LOGGER.error("林冠の影の陰りで例外が出たので、このセッションでは掛けない", e);
            return false;
        }
    }

    private static float soft(float signed, float edge) {
        // Maps a signed distance to 0..1 through a smoothed ramp centred on zero; with edge 18, -9
        // or less gives 0 and 9 or more gives 1.
        return SunLight.smooth(Mth.m_14036_(signed / edge + 0.5f, 0f, 1f));
    }

    private static long mix(long v) {
        // Xor-shift and multiply rounds spread every input bit over the result, so consecutive day
        // numbers give unrelated hashes.
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }

    /** 状態の説明(デバッグ用)。 */
    public static String describe() {
        Pass p = pass;
        return String.format("林冠の影 %s(これまで %d 回・カメラの所の日差し %.2f)",
                p == null ? "なし"
                        : String.format("通過中 真ん中まで %.0f ブロック", -p.along(Atmosphere.time(0f))),
                passes, CloudShadows.sunVisibility());
    }
}
