/*
 * Keeps the latest per-chunk spore-air map from the server and turns it into a level at the
 * camera. accept replaces the grid, percentAt samples it between chunk centres, and the client
 * tick eases the shown level toward the value at the eye. upload writes the grid into a texture
 * that setUniforms binds for shaders. The map is used only while the current client level is the
 * one that was present when the map arrived, the sporeAir settings are enabled and at least one
 * cell is above 0; logging out clears it.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.data.AtmosphereAir;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.SporeAirMapPayload;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * サーバーから送られるチャンク単位の胞子の空気マップを保持し、
 * カメラ位置での濃さとシェーダー用のテクスチャを提供します。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class SporeAir {
    private SporeAir() {
    }

    // チャンクごとの割合 (size × size, 原点は minCx/minCz)
    private static float[] percent = new float[0];
    /**
     * These are the grid origin in chunk coordinates and the side length; cell (cx, cz) is stored
     * at percent[cz * size + cx].
     */
    private static int minCx, minCz, size;
    // 0 より大きいセルが一つでもあるか
    private static boolean any;
    // マップを受け取ったときのワールド
    private static ClientLevel level;

    private static DynamicTexture texture;
    /**
     * Set whenever the grid changes, so that upload rewrites the pixels.
     */
    private static boolean dirty;
    /**
     * The origin and size that were written into the texture; setUniforms uses these rather than
     * the live grid fields.
     */
    private static int texMinCx, texMinCz, texSize;
    private static AtmosphereAir.SporeAirParams texParams;

    // 表示中の (平滑化された) 濃さ
    private static float shown;
    /**
     * A value of 0 means there is no earlier sample, so the first tick after a pause or without a
     * level uses dt 0.
     */
    private static long lastMillis;

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing any and level makes current() false, so sampling and upload stop until a new
        // map arrives.
        percent = new float[0];
        size = 0;
        any = false;
        level = null;
        shown = 0;
        dirty = true;
    }

    public static void accept(SporeAirMapPayload payload) {
        level = Minecraft.m_91087_().f_91073_;
        // If levels is shorter than size × size, the remaining cells stay 0; extra entries are
        // ignored.
        int n = payload.size() * payload.size();
        float[] p = new float[n];
        boolean found = false;
        for (int i = 0; i < n && i < payload.levels().length; i++) {
            p[i] = SporeAirMapPayload.decode(payload.levels()[i]);
            found |= p[i] > 0;
        }
        // The array is filled completely before it replaces the old one, and any is recomputed, so
        // a map of all zeros turns sampling off.
        SporeAir.percent = p;
        minCx = payload.minCx();
        minCz = payload.minCz();
        size = payload.size();
        any = found;
        dirty = true;
    }

    private static boolean current(ClientLevel level) {
        return any && level != null && level == SporeAir.level
                && DesignData.atmosphere().sporeAir().enabled();
    }

    /**
     * ワールド座標での割合を、チャンク中心の間で双線形補間して返します。
     */
    public static float percentAt(double x, double z) {
        if (!current(Minecraft.m_91087_().f_91073_)) return 0;
        // Example with minCx 0: x = 40 gives 40/16 − 0.5 = 2.0, exactly the centre of chunk 2; x =
        // 48 gives 2.5, halfway between chunks 2 and 3.
        double gx = x / 16.0 - 0.5 - minCx;
        double gz = z / 16.0 - 0.5 - minCz;
        int ix = Mth.m_14107_(gx);
        int iz = Mth.m_14107_(gz);
        float fx = (float) (gx - ix);
        float fz = (float) (gz - iz);
        return (cell(ix, iz) * (1 - fx) + cell(ix + 1, iz) * fx) * (1 - fz)
                + (cell(ix, iz + 1) * (1 - fx) + cell(ix + 1, iz + 1) * fx) * fz;
    }

    private static float cell(int cx, int cz) {
        // Cells outside the grid read as 0, so values fade toward 0 past the map's edge.
        if (cx < 0 || cz < 0 || cx >= size || cz >= size) return 0;
        return percent[cz * size + cx];
    }

    /**
     * ワールド座標での割合を設定に従って濃さに変換します。
     */
    public static float levelAt(double x, double z) {
        return DesignData.atmosphere().sporeAir().level(percentAt(x, z));
    }

    /** 現在の濃さ。devLevel が設定されていればそちらを返します。 */
    public static float level() {
        return devLevel >= 0 ? devLevel : shown;
    }

    /** 開発用の濃さの上書き。-1 で無効。 */
    static float devLevel = -1f;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level, the shown value resets to 0; in the other case it only stops changing and
        // dt starts again from 0.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            lastMillis = 0;
            if (mc.f_91073_ == null) shown = 0;
            return;
        }
        // 経過時間 (最大 0.5 秒) でカメラ位置の濃さへ近づける。
        long now = Util.m_137550_();
        // The step is limited to 0.5 s, so one long gap cannot move the value by more than half a
        // second's worth.
        float dt = lastMillis == 0 ? 0 : Math.min((now - lastMillis) / 1000f, 0.5f);
        lastMillis = now;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Only x and z are used because the map has no height.
        float target = levelAt(eye.f_82479_, eye.f_82481_);
        shown = ForestPresence.approach(shown, target, dt,
                DesignData.atmosphere().sporeAir().smoothSeconds());
    }

    /** マップをテクスチャへ書き込みます。使えるテクスチャがあれば true。 */
    private static boolean upload() {
        if (!current(Minecraft.m_91087_().f_91073_) || size <= 0) {
            return false;
        }
        AtmosphereAir.SporeAirParams params =
                DesignData.atmosphere().sporeAir();
        // The texture is recreated only when the grid size changes, and the old one is closed
        // first.
        if (texture == null || texSize != size) {
            if (texture != null) texture.close();
            texture = new DynamicTexture(size, size, false);
            texture.m_117960_(true, false);
            texSize = size;
            dirty = true;
        }
        // Pixels are rewritten only when the grid changed or a different params instance is in
        // use; the check is by identity.
        if (!dirty && texParams == params) return true;

        NativeImage image = texture.m_117991_();
        if (image == null) return false;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // Each cell becomes an opaque pixel whose low byte is level × 255, rounded and
                // clamped to 0..255; level 0.5 gives 128.
                int value = Mth.m_14045_(
                        Math.round(params.level(percent[z * size + x]) * 255f), 0, 255);
                image.m_84988_(x, z, 0xFF000000 | value);
            }
        }
        texture.m_117985_();
        // Records the origin that matches the pixels just written, for use by setUniforms.
        texMinCx = minCx;
        texMinCz = minCz;
        texParams = params;
        dirty = false;
        return true;
    }

    /**
     * シェーダーに胞子の空気マップと関連する uniform を設定します。
     * 使えないときは OvAirB を 0 にします。
     */
    static void setUniforms(ShaderInstance shader, Vec3 eye, float fade,
                                    float[] fogColor) {
        // upload is tried only when fade is positive; otherwise, or when upload fails, OvAirB is
        // set to all zeros.
        if (!(fade > 0 && upload())) {
            shader.m_173356_("OvAirB").m_5805_(0, 0, 0, 0);
            return;
        }
        shader.m_173350_("OvAirMap", texture.m_117963_());
        // xy = マップ原点 (カメラ相対), z = チャンクの大きさ, w = マップの大きさ
        shader.m_173356_("OvAirA").m_5805_(
                (float) (texMinCx * 16.0 - eye.f_82479_),
                (float) (texMinCz * 16.0 - eye.f_82481_),
                16, texSize);
        shader.m_173356_("OvAirB").m_5805_(fade, level(), 0, 0);
        shader.m_173356_("OvAirC").m_5805_(
                fogColor[0], fogColor[1], fogColor[2], 0);
    }

    /** デバッグ表示用の説明文。 */
    static String describe() {
        Vec3 eye = Minecraft.m_91087_()
                .f_91063_.m_109153_().m_90583_();
        return String.format("胞子の空気 %.1f%% → %.2f(升 %d%s)",
                percentAt(eye.f_82479_, eye.f_82481_), level(), size,
                any ? "" : "・全部 0");
    }
}
