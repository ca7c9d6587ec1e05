/*
 * Keeps a 160 by 160 grayscale map of cloud thickness, one cell per 8 blocks, and feeds it to
 * terrain and foliage shaders so clouds cast shadows along the sun or moon direction. On each
 * render stage, apply centres the map on the point where the light meets cloud height and starts a
 * rebuild on the cloud executor when the map has drifted or the cloud state has changed. It then
 * swaps in a finished map, cross-fades from the old one over 40 ticks, redraws the texture and
 * sets the shader uniforms. tick samples the shown map under the camera to ease visibility, the
 * share of sunlight not blocked by cloud. All state is static and shared between these calls, and
 * a runtime exception in upload turns the shadows off for the rest of the session.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.client.sky.CloudRenderers;
import com.veltera.overgrownvegetation.client.sky.CloudThread;
import com.veltera.overgrownvegetation.client.sky.SkyColors;
import com.veltera.overgrownvegetation.client.sky.VoxelClouds;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudShape;
import com.veltera.overgrownvegetation.sky.CloudSky;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 1280x1280 ブロックの雲の厚さを 160x160 の濃淡画像にして持ち、それを地形と木の葉の
 * シェーダーに貼る。地面に落ちる雲のかげは、この画像を太陽の方向へ影広げるだけで作る。
 * 雲の形そのものは CloudField が持ち、ここは形を見て転写しているだけ。
 *
 * データは自分の立つところではなく太陽の側へ寄せて作る。雲の端の絶え間ない移り変わりに
 * 対しては、毎フレーム無理に直すのではなく地図が 8 マスを超えて動いたか雲の尺度が 0.02 を
 * 超えて変わったときだけ作り直す。
 */
public final class CloudShadows {

    /**
     * Map edge length in cells; at 8 blocks per cell the map spans 1280 blocks, which is the span
     * sent to the shaders.
     */
    public static final int SIZE = 160;
    /** かげを落とす雲の高さ。 */
    public static final float SHADOW_Y = 308.0f;
    /**
     * The target origin may drift up to 8 cells, or 64 blocks, from the shown map before a new
     * build starts.
     */
    static final int REBUILD_CELLS = 8;
    /**
     * Passed unchanged as the fourth component of OvCloudB.
     */
    static final float EDGE = 32.0f;
    /**
     * The largest share of sunlight a full shadow removes in tick; with b at 1 and a fully covered
     * sample, the target visibility bottoms out at 0.15.
     */
    public static final float SUN_BLOCK = 0.85f;

    /** 描画に使う地図。作り直しのたびに新しく作って差し替え、作りかけのものは触らない。 */
    static final class Map {
        /**
         * Cell index of the map's first column and row in cloud-field space; multiply by 8 to get
         * blocks.
         */
        int originX;
        int originZ;
        /**
         * Coverage, style and stormKey are the inputs the map was built with, compared on each
         * frame to decide whether it is stale.
         */
        float coverage;
        int style;
        /** この地図がどの種類の形とどの世界から作られたか。変わったら作り直す。 */
        long seed = CloudField.seed();
        /**
         * Both this and seed are captured when the Map is constructed, which in build happens on
         * the cloud executor thread.
         */
        CloudShape shape = CloudShape.current();
        int stormKey;
        /**
         * Row-major grid indexed z * SIZE + x, holding values from 0 for no cloud to 1 for a full
         * shadow.
         */
        float[] values;
    }

    private static Map shown;
    /** 切り替え中だけ残す古い地図。新しい地図と混ぜて境目のちらつきを消す。 */
    private static Map prevMap;
    /**
     * Game time, in ticks plus partial tick, when the current cross-fade began.
     */
    private static double blendStart;
    static final double BLEND_TICKS = 40.0;
    /**
     * The background build in flight, or null; a new build starts only while this is null, so at
     * most one runs.
     */
    private static CompletableFuture<Map> pending;
    private static DynamicTexture texture;
    /**
     * Set when the texture must be redrawn: a new map, a fade step, a new texture or a change in
     * omen state.
     */
    private static boolean uploadPending;
    /**
     * Set on the first runtime exception in upload and never cleared, even by clear, so tick and
     * upload stay disabled afterwards.
     */
    private static boolean broken;
    /**
     * The level the shown map belongs to; meeting a different level triggers clear.
     */
    private static ClientLevel lastLevel;

    /** 今出ている地図。作りかけの地図ではない。 */
    static Map current() {
        return shown;
    }

    /** 最後に描画へ使った日差しの強さ。かげを出さなかったフレームでは 0。 */
    static float base() {
        return lastBase;
    }

    public static float sunVisibility() {
        return visibility;
    }

    /** 前の世界で作られた地図を切り替わりで引きずらない。 */
    static void clear() {
        // The texture and the broken flag are kept, so a level change reuses the texture and a
        // failure stays in force.
        shown = null;
        prevMap = null;
        pending = null;
        visibility = 1f;
        lastBase = 0f;
    }

    /** 夜 (GlowNight が効いているとき) は太陽の反対側、月の向きから影を落とす。 */
    static Vec3 lightDirection(ClientLevel level, float partialTick) {
        Vec3 s = SunLight.sunDirection(level, partialTick);
        // The vector is flipped only when the sun is below the horizon and GlowNight is above
        // 0.001.
        return s.f_82480_ < 0.0 && GlowNight.amount() > 0.001f ? s.m_82490_(-1.0) : s;
    }

    /**
     * Zero while the cloud renderer is inactive; otherwise a smoothed ramp on the light height,
     * from 0 at y 0.12 to 1 at y 0.31 (y 0.215 gives a ramp input of 0.5). At night the ramp is
     * returned as is while GlowNight is on; by day it is scaled by daylight.
     */
    private static float base(ClientLevel level, Vec3 s, float partialTick) {
        if (!CloudRenderers.current().active()) return 0f;
        float prominence = SunLight.smooth(Mth.m_14036_(
                ((float) s.f_82480_ - 0.12f) / 0.19f, 0f, 1f));
        if (SunLight.sunDirection(level, partialTick).f_82480_ < 0.0)
            return GlowNight.amount() > 0.001f ? prominence : 0f;
        return prominence * SunLight.daylight(level, s, partialTick);
    }

    /** 影の濃さの設定値。夜は月の影の割合と GlowNight の強さを掛ける。 */
    private static float shadowSetting(ClientLevel level, float partialTick) {
        if (SunLight.sunDirection(level, partialTick).f_82480_ < 0.0)
            return DesignData.sky().shadows * DesignData.atmosphere().glowNight().moonShadow()
                    * GlowNight.amount();
        return DesignData.sky().shadows;
    }

    /** 太陽がどれだけ雲に隠れていないか (1 で全く隠れていない)。地図から引いてなめらかに追う。 */
    private static float visibility = 1f;
    private static float lastBase;
    private static long lastBuildTick;
    /** オーメンを重ねて上げた最後のティック。同じティックのうちは引き直さない。 */
    private static long omenTick = Long.MIN_VALUE;
    private static boolean omenShown;

    /**
     * Moves visibility 15 percent of the way toward its target on each call, so a change in cover
     * fades in over several ticks. The target is computed only while a map exists and the sun
     * itself is above the horizon, which also keeps the division in sample away from zero.
     */
    static void tick(ClientLevel level, Vec3 cameraPos) {
        if (broken) return;
        float target = 1f;
        Map m = shown;
        Vec3 s = SunLight.sunDirection(level, 1f);
        float b = base(level, s, 1f) * shadowSetting(level, 1f)
                * (1f - ForestPresence.underground());
        if (m != null && b > 0f && s.f_82480_ > 0.0) {
            target = 1f - SUN_BLOCK * Math.min(1f, b * 1.5f)
                    * sample(m, level, cameraPos.f_82479_, cameraPos.f_82480_, cameraPos.f_82481_, s, 1f);
        }
        // Going from 1 toward a target of 0.15, the first tick gives 0.8725.
        visibility += (target - visibility) * 0.15f;
    }

    /** かげを落とす面の上でのかげの濃さ (0..1)。地図の値を影先から拾う。 */
    private static float sample(Map m, ClientLevel level,
            double x, double y, double z, Vec3 s, float partialTick) {
        // Horizontal blocks per block of rise along the light: for a light of (0.6, 0.8, 0) influx
        // is 0.75, so a point at y 68 rises 240 blocks and moves 180 blocks along x to reach its
        // cloud.
        double influx = s.f_82479_ / s.f_82480_;
        double influz = s.f_82481_ / s.f_82480_;
        long gameTime = level.m_46467_();
        double cloudX = CloudField.fieldX(x + influx * (SHADOW_Y - y), gameTime, partialTick);
        double cloudZ = CloudField.fieldZ(z + influz * (SHADOW_Y - y), gameTime, partialTick);
        // Subtracting 0.5 puts cell centres on whole numbers; a field x of originX * 8 + 100 gives
        // fx 12.0, exactly cell 12 with tx 0.
        double fx = cloudX / 8.0 - m.originX - 0.5;
        double fz = cloudZ / 8.0 - m.originZ - 0.5;
        int ix = Mth.m_14107_(fx);
        int iz = Mth.m_14107_(fz);
        // Interpolation reads ix + 1, so the last row and column count as outside, and outside
        // points return 0 before the omen and passing-shadow terms are looked at.
        if (ix < 0 || iz < 0 || ix >= SIZE - 1 || iz >= SIZE - 1) return 0f;
        float tx = (float) (fx - ix);
        float tz = (float) (fz - iz);
        float a = m.values[iz * SIZE + ix];
        float c = m.values[iz * SIZE + ix + 1];
        float e = m.values[(iz + 1) * SIZE + ix];
        float f = m.values[(iz + 1) * SIZE + ix + 1];
        float cover = Mth.m_14179_(tz,
                Mth.m_14179_(tx, a, c),
                Mth.m_14179_(tx, e, f));
        // Omen and passing shadow are looked up at the ground point rather than the cloud point,
        // and the strongest of the three values wins.
        return Math.max(cover, Math.max(SporeGale.omenAt(x, z, Atmosphere.time(partialTick)),
                PassingShadow.at(x, z, Atmosphere.time(partialTick))));
    }

    /** 雲の影の値を渡すシェーダー。 */
    private static ShaderInstance[] shaders() {
        // Entries may be null and callers skip them; a new array is built on each call.
        return new ShaderInstance[] {
                GameRenderer.m_172640_(),
                GameRenderer.m_172646_(),
                GameRenderer.m_172643_(),
                GameRenderer.m_172649_(),
                ModShaders.lianaCanopyLit()
        };
    }

    /**
     * Render-stage entry point: when lit is false, broken is set or Sodium terrain is unsupported,
     * the uniforms are zeroed and visibility is reset to 1. A RuntimeException from apply disables
     * the shadows and is logged.
     */
    static void upload(RenderLevelStageEvent e, boolean lit) {
        ShaderInstance[] shaders = shaders();
        /* 故障中や Sodium の地形で使えないときは影を切る。 */
        if (broken || !lit || SodiumTerrain.unsupported()) {
            off(shaders);
            lastBase = 0f;
            visibility = 1f;
            return;
        }
        try {
            if (!apply(e, shaders)) off(shaders);
        } catch (RuntimeException ex) {
            broken = true;
            visibility = 1f;
            off(shaders);
            OvergrownVegetation.LOGGER.error(
                    "雲の影で例外が出たので、このセッションでは使わない", ex);
        }
    }

    /**
     * Zeroes OvCloudA, whose fourth component carries the shadow strength, on each non-null
     * shader.
     */
    private static void off(ShaderInstance[] shaders) {
        for (ShaderInstance s : shaders)
            if (s != null) s.m_173356_("OvCloudA").m_5805_(0f, 0f, 0f, 0f);
    }

    /**
     * 地図を用意して今のかげをシェーダーへ渡す。かげを出さないときは false。
     */
    private static boolean apply(RenderLevelStageEvent e, ShaderInstance[] shaders) {
        // The level is read from the client so that a switch of level can be caught here and the
        // old maps dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return false;
        if (level != lastLevel) {
            lastLevel = level;
            CloudShadows.clear();
        }
        float partialTick = e.getPartialTick();
        Vec3 s = lightDirection(level, partialTick);
        float b = base(level, s, partialTick);
        // Reset first so every early return leaves base() at 0; it is set to b only once a map is
        // ready.
        lastBase = 0f;
        float strength = b * shadowSetting(level, partialTick);
        float coverage = VoxelClouds.coverage(level, partialTick);
        // Nothing is done when the light is too low, when there is neither cloud nor a passing
        // shadow, or when neither shadows nor rays would use the result.
        if (b <= 0.001f || (coverage <= 0f && !PassingShadow.active())
                || strength <= 0f && DesignData.sky().rays <= 0f) return false;
        Vec3 cam = e.getCamera().m_90583_();
        long gameTime = level.m_46467_();
        /* 地図はカメラの真上ではなく、影を落とす高さで太陽の側へ寄せた地点を中心に作る。 */
        double influx = s.f_82479_ / s.f_82480_;
        double influz = s.f_82481_ / s.f_82480_;
        double originWx = CloudField.fieldX(cam.f_82479_ + influx * (SHADOW_Y - cam.f_82480_),
                gameTime, partialTick);
        double originWz = CloudField.fieldZ(cam.f_82481_ + influz * (SHADOW_Y - cam.f_82480_),
                gameTime, partialTick);
        // Floors to cells and steps back half the map so the projected point sits at the centre; a
        // field x of 1000 gives cell 125 and origin 45, covering blocks 360 to 1640.
        int originX = Mth.m_14107_(originWx / 8.0) - SIZE / 2;
        int originZ = Mth.m_14107_(originWz / 8.0) - SIZE / 2;
        int style = CloudSky.style();
        double span = SIZE * 8.0;
        /* 嵐の影は地図の外から斜めに落ちてくるので、太陽の傾きに応じた余白を付けて嵐を集める。 */
        double margin = Math.min(3000.0, Math.max(Math.abs(influx), Math.abs(influz))
                * 2692.0 + 200.0);
        // Storms are gathered from the map rectangle widened by the margin; with influx 0.5 the
        // margin is 0.5 * 2692 + 200 = 1546 blocks, and it is capped at 3000.
        List<CloudField.Storm> storms = VoxelClouds.storms(level, partialTick, coverage,
                originX * 8.0 - margin, originZ * 8.0 - margin,
                (originX + SIZE) * 8.0 + margin, (originZ + SIZE) * 8.0 + margin);
        // An order-dependent hash of storm ids and of maturity rounded to 1/32 steps, so small
        // maturity changes can leave the key unchanged.
        int stormKey = 0;
        for (CloudField.Storm st : storms)
            stormKey = stormKey * 31 + Math.round(st.maturity() * 32f) + (int) st.id();
        double now = (double) gameTime + partialTick;
        // A finished build is swapped in here on the render thread; join does not wait because
        // isDone was checked first.
        if (pending != null && pending.isDone()) {
            Map fresh = pending.join();
            pending = null;
            // The old map is kept for the fade only when the two overlap, with both origins less
            // than SIZE cells apart; otherwise the new map appears at once.
            prevMap = shown != null
                    && Math.abs(fresh.originX - shown.originX) < SIZE
                    && Math.abs(fresh.originZ - shown.originZ) < SIZE ? shown : null;
            blendStart = now;
            shown = fresh;
            uploadPending = true;
        }
        float blend = 1f;
        if (prevMap != null) {
            // t runs from 0 to 1 over BLEND_TICKS, and a negative t from game time going backwards
            // also ends the fade. The redraw flag is set on every fade frame, including the one
            // that drops prevMap, so the last draw shows the new map alone.
            double t = (now - blendStart) / BLEND_TICKS;
            if (t >= 1.0 || t < 0.0) prevMap = null;
            else blend = (float) t;
            uploadPending = true;
        }
        boolean stale = shown == null
                || Math.abs(originX - shown.originX) > REBUILD_CELLS
                || Math.abs(originZ - shown.originZ) > REBUILD_CELLS
                || Math.abs(coverage - shown.coverage) > 0.02f
                || shown.style != style
                || shown.seed != CloudField.seed()
                || !shown.shape.equals(CloudShape.current());
        /* 嵐の変化による作り直しは 200 ティックに 1 回まで。 */
        boolean stormChanged = shown != null && stormKey != shown.stormKey
                && gameTime - lastBuildTick >= 200L;
        // No build starts while one is in flight or a fade is running, so a fresh map never
        // replaces one that is still fading in.
        if ((stale || stormChanged) && pending == null && prevMap == null) {
            float coverageCopy = coverage;
            int originXCopy = originX;
            int originZCopy = originZ;
            int styleCopy = style;
            double ixCopy = influx;
            double izCopy = influz;
            List<CloudField.Storm> stormsCopy = storms;
            int stormKeyCopy = stormKey;
            // Recorded for every build, so a storm-only rebuild also waits 200 ticks after a build
            // started for any other reason.
            lastBuildTick = gameTime;
            pending = CompletableFuture.supplyAsync(() -> build(originXCopy, originZCopy,
                    coverageCopy, styleCopy, stormsCopy, stormKeyCopy, ixCopy, izCopy),
                    CloudThread.EXECUTOR);
        }
        Map m = shown;
        if (m == null) return false;
        lastBase = b;
        // Created on first use and kept across levels; a new texture always needs a full draw.
        if (texture == null) {
            texture = new DynamicTexture(SIZE, SIZE, false);
            uploadPending = true;
        }
        /* オーメンや通り影が出ている間はティックごとに描き直し、消えたら一度だけ描き直す。 */
        boolean omen = SporeGale.omenActive() || PassingShadow.active();
        // && binds before ||: the texture is redrawn once per game tick while an omen or passing
        // shadow is active, and once more after both have gone.
        if (omen && gameTime != omenTick || !omen && omenShown) uploadPending = true;
        if (uploadPending) {
            NativeImage image = texture.m_117991_();
            if (image != null) {
                double wp = CloudField.offsetX((double) gameTime + partialTick);
                double wq = CloudField.offsetZ((double) gameTime + partialTick);
                double t = Atmosphere.time(partialTick);
                double height = SHADOW_Y - cam.f_82480_;
                Map p = prevMap;
                // Offset from new cells to old ones: if the new origin is 5 cells east of the old
                // one, new cell 0 reads old cell 5.
                int pdx = p == null ? 0 : m.originX - p.originX;
                int pdz = p == null ? 0 : m.originZ - p.originZ;
                for (int z = 0; z < SIZE; z++) {
                    for (int x = 0; x < SIZE; x++) {
                        float v = m.values[z * SIZE + x];
                        /* 切り替え中は古い地図を位置をずらして重ね、新しい地図へ混ぜていく。 */
                        if (p != null) {
                            int sx = x + pdx, sz = z + pdz;
                            // Cells with no counterpart in the old map use the new value, so only
                            // the overlap fades.
                            float old = sx < 0 || sz < 0 || sx >= SIZE || sz >= SIZE
                                    ? v : p.values[sz * SIZE + sx];
                            v = Mth.m_14179_(blend, old, v);
                        }
                        if (omen) {
                            /* オーメンと通り影は影先のワールド座標で引く。 */
                            double wx = (m.originX + x + 0.5) * 8.0 + wp - influx * height;
                            double wz = (m.originZ + z + 0.5) * 8.0 + wq - influz * height;
                            v = Math.max(v, Math.max(SporeGale.omenAt(wx, wz, t),
                                    PassingShadow.at(wx, wz, t)));
                        }
                        // The shade goes in the lowest byte with alpha forced to 255, so v 0.5
                        // becomes 128.
                        image.m_84988_(x, z, 0xFF000000 | Math.round(v * 255f));
                    }
                }
                texture.m_117966_();
                image.m_85013_(0, 0, 0, 0, 0, SIZE, SIZE, true, true, false, false);
            }
            uploadPending = false;
            omenTick = gameTime;
            omenShown = omen;
        }
        double wx = CloudField.offsetX((double) gameTime + partialTick);
        double wz = CloudField.offsetZ((double) gameTime + partialTick);
        // Map corner in blocks relative to the camera, including the current field offset.
        float ox = (float) (m.originX * 8.0 + wx - cam.f_82479_);
        float oz = (float) (m.originZ * 8.0 + wz - cam.f_82481_);
        for (ShaderInstance shader : shaders) {
            if (shader == null) continue;
            shader.m_173350_("OvCloudMap", texture.m_117963_());
            // OvCloudA holds the light slope on x and z, the height from the camera to SHADOW_Y,
            // and the strength; OvCloudC carries the unscaled light direction.
            shader.m_173356_("OvCloudA").m_5805_((float) influx, (float) influz,
                    (float) (SHADOW_Y - cam.f_82480_), strength);
            shader.m_173356_("OvCloudB").m_5805_(ox, oz, (float) span, EDGE);
            shader.m_173356_("OvCloudC").m_5805_((float) s.f_82479_, (float) s.f_82480_, (float) s.f_82481_, 0f);
        }
        return true;
    }

    /**
     * Cells with cloud get 0.45 plus a fortieth of the column's thickness, clamped to 1, so 10
     * blocks give 0.7 and 22 or more give 1; cells without cloud stay 0.
     */
    private static Map build(int originX, int originZ, float coverage, int style,
            List<CloudField.Storm> storms, int stormKey, double influx, double influz) {
        Map m = new Map();
        m.originX = originX;
        m.originZ = originZ;
        m.coverage = coverage;
        m.style = style;
        m.values = new float[SIZE * SIZE];
        m.stormKey = stormKey;
        float surface = CloudField.threshold(coverage);
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                CloudField.Column col = CloudField.column(originX + x, originZ + z,
                        surface, coverage, storms, style);
                if (col.present()) {
                    float v = 0.45f + (col.top() - col.bottom()) / 40f;
                    m.values[z * SIZE + x] = Mth.m_14036_(v, 0f, 1f);
                }
                /* 嵐の影の線に掛かるマスは真っ黒にする。 */
                if (!storms.isEmpty() && m.values[z * SIZE + x] < 1f
                        && CloudField.shadowLine(storms, (originX + x + 0.5) * 8.0,
                        (originZ + z + 0.5) * 8.0, SHADOW_Y, influx, influz))
                    m.values[z * SIZE + x] = 1f;
            }
        }
        return m;
    }

    public static String describe() {
        // A debug line that joins this class's state with other atmosphere summaries.
        return String.format("雲の影 地図 %s 昼 %.2f 日差し %.2f 薄明光線 %d 本",
                shown != null, lastBase, visibility, CrepuscularRays.count())
                + " / " + GiantTreeLight.describe() + " / " + SkyColors.describe()
                + " / " + GlowBloom.describe() + " / " + OreSparkle.describe()
                + " / " + LeyVeins.describe() + " / " + PhaseCue.describe()
                + " / " + DenseFog.describe() + " / " + StormStrikes.describe();
    }

    private CloudShadows() {}
}
