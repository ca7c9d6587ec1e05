/*
 * Turns a grid map sent by the server into a texture and the uniforms that let a shader draw ley
 * veins, and answers distance and pollution lookups for world positions. accept() checks the
 * payload and keeps its raw distance and pollution bytes. It blurs the pollution, packs both
 * values into one pixel per cell and uploads the texture. distanceAt() and pollutedAt() read the
 * raw bytes through the same cell origin and size that accept() stored. onRenderLevel() binds the
 * texture each frame at the AFTER_SKY stage, or sends zero strength when nothing should be drawn.
 * forget() sets size to 0, which turns off lookups and drawing until the next accept().
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.client.worldevent.LeyTide;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.LeyVeinMapPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 地脈の筋の描画。サーバーから届く地図（筋までの距離と汚染）をテクスチャに描き、
 * シェーダーの uniform へ渡す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class LeyVeins {

    /** 地図を描いたテクスチャと、その一辺のピクセル数。 */
    private static DynamicTexture texture;
    /**
     * Lets accept() keep the current texture and build a new one only when the cell count per side
     * changes.
     */
    private static int textureSize;
    /** 地図を受け取ったときのワールドと、地図の左上（ブロック）・一辺のセル数。 */
    private static ClientLevel level;
    /**
     * A size of 0 means there is no usable map, and every reader checks for it.
     */
    private static int minX, minZ, size;
    /** 受け取った最新の地図（距離と汚染）。 */
    private static byte[] rawDistance = new byte[0];
    /**
     * Starting as empty arrays makes the length checks fail before the first map arrives.
     */
    private static byte[] rawPolluted = new byte[0];
    /** 1セルはこのブロック数。 */
    private static final float PX = 4f;

    private LeyVeins() {
    }

    /** この位置から筋までの距離（ブロック）。地図の外なら -1。 */
    public static float distanceAt(double x, double z) {
        // Uses floor instead of truncation so positions west or north of the map give negative
        // cells. With minX=100 and x=99, (−1)/4 = −0.25, which floors to −1 (outside the map),
        // where truncation would give 0.
        int gx = (int) Math.floor((x - minX) / PX);
        int gz = (int) Math.floor((z - minZ) / PX);
        // Also returns −1 when the level read now is not the one stored by accept(), so a map from
        // another world is never read.
        if (size <= 0 || gx < 0 || gz < 0 || gx >= size || gz >= size
                || rawDistance.length < size * size || level != Minecraft.m_91087_().f_91073_) {
            return -1f;
        }
        // The byte is read as unsigned and divided by 4, so distances are stored in quarter
        // blocks. For example, 100 gives 25 blocks, and the largest value, 255, gives 63.75.
        return (rawDistance[gz * size + gx] & 0xFF) / 4f;
    }

    /** この位置のセルが汚染されているか。 */
    public static boolean pollutedAt(double x, double z) {
        int gx = (int) Math.floor((x - minX) / PX);
        int gz = (int) Math.floor((z - minZ) / PX);
        // A cell counts as polluted only when its unsigned byte is 128 to 255.
        return size > 0 && gx >= 0 && gz >= 0 && gx < size && gz < size
                && rawPolluted.length >= size * size && (rawPolluted[gz * size + gx] & 0xFF) > 127;
    }

    /** 地図を捨てる（次の地図が届くまで描かない）。 */
    static void forget() {
        // Keeps the texture and the raw arrays. With size 0, distanceAt gives −1, pollutedAt gives
        // false and onRenderLevel draws nothing.
        level = null;
        size = 0;
    }

    /** サーバーから届いた地図をテクスチャに描く。 */
    public static void accept(LeyVeinMapPayload payload) {
        // These fields are set before the payload is checked. A payload that is too short
        // therefore leaves size 0, and the older arrays can no longer be reached.
        level = Minecraft.m_91087_().f_91073_;
        size = payload.size();
        minX = payload.minX();
        minZ = payload.minZ();
        if (size <= 0 || payload.distance().length < size * size || payload.polluted().length < size * size) {
            size = 0;
            return;
        }
        rawDistance = payload.distance();
        rawPolluted = payload.polluted();
        try {
            // Closes the old texture before replacing it, so only one texture of the current size
            // is kept.
            if (texture == null || textureSize != size) {
                if (texture != null) {
                    texture.close();
                }
                texture = new DynamicTexture(size, size, false);
                texture.m_117960_(true, false);
                textureSize = size;
            }
            NativeImage img = texture.m_117991_();
            // Without an image to write to, the map is turned off and not drawn.
            if (img == null) {
                size = 0;
                return;
            }

            // 汚染を 0〜1 へ。
            float[] af = new float[size * size];
            for (int i = 0; i < af.length; i++) {
                float a = (payload.polluted()[i] & 0xFF) / 255f;
                af[i] = a;
            }
            // 3×3 のぼかしを2回（セルの段差を見せない）。
            for (int pass = 0; pass < 2; pass++) {
                // Each pass writes to a fresh array, so all reads come from the previous pass.
                // Neighbours past the edge are clamped, so an edge cell counts itself more than
                // once. A lone 1.0 cell among zeros becomes about 0.111 in each of the nine cells
                // after one pass.
                float[] next = new float[af.length];
                for (int z = 0; z < size; z++) {
                    for (int x = 0; x < size; x++) {
                        float sum = 0;
                        for (int dz = -1; dz <= 1; dz++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                int sx = Math.max(0, Math.min(size - 1, x + dx));
                                int sz = Math.max(0, Math.min(size - 1, z + dz));
                                sum += af[sz * size + sx];
                            }
                        }
                        next[z * size + x] = sum / 9f;
                    }
                }
                af = next;
            }
            // Counted again on every accept. A raw value under 96 means under 24 blocks (96/4).
            // For example, 95 is 23.75 blocks and is counted.
            nearCells = 0;
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    int d = payload.distance()[z * size + x] & 0xFF;
                    if (d < 96) {
                        nearCells++;
                    }
                    // ぼかした汚染と距離を1ピクセルに詰める。
                    int a = Math.round(af[z * size + x] * 255f);
                    // The low byte holds the raw distance, the next byte the blurred pollution
                    // (0–255, because an average of values up to 1 stays at or below 1) and the
                    // top byte 0xFF.
                    img.m_84988_(x, z, 0xFF000000 | (a << 8) | d);
                }
            }
            // Uploads the image only after every pixel has been written.
            texture.m_117985_();
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.error("地脈の筋の升を絵にできなかった", e);
            // On any runtime error the map is turned off, so a half-written texture is never
            // drawn.
            size = 0;
        }
    }

    /** 筋から 24 ブロック以内のセルの数。 */
    private static int nearCells;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs only at the AFTER_SKY stage, so the uniforms are set once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        ShaderInstance shader = GameRenderer.m_172640_();
        if (shader == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        AtmosphereEye.LeyVeinsParams fieldParams = DesignData.atmosphere().leyVeins();
        boolean drawField = texture != null && size > 0 && mc.f_91073_ != null && mc.f_91073_ == level
                && fieldParams.enabled() && fieldParams.strength() > 0 && VisualQuality.caveLight()
                && !ShaderPacks.active();
        if (!drawField) {
            // 描かないときは強さ 0 を渡す。
            shader.m_173356_("OvLey").m_5805_(0f, 0f, 192f, 0f);
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        // For example, 64 cells × 4 = 256 blocks per side.
        float ext = size * PX; // 地図の1辺（ブロック）

        // Time of day plus the partial tick, turned into seconds. For example, dayTime 6000 gives
        // 300 s. The value wraps back to 0 at 24000.
        long dayTime = mc.f_91073_.m_46467_() % 24000L;
        float tt = (float) ((dayTime + event.getPartialTick()) / 20.0);
        shader.m_173350_("OvLeyMap", texture.m_117963_());
        float bsurge = LeyTide.veinBoost();
        // The map origin is sent relative to the camera. The strength is multiplied by the tide
        // boost.
        shader.m_173356_("OvLey").m_5805_((float) (minX - cam.f_82479_), (float) (minZ - cam.f_82481_), ext,
                fieldParams.strength() * bsurge);
        // Each camera axis is wrapped into 0 to 256 to keep the floats small. For example, x=−10
        // gives −10 − (−1 × 256) = 246.
        shader.m_173356_("OvLeyB").m_5805_(
                (float) (cam.f_82479_ - Math.floor(cam.f_82479_ / 256.0) * 256.0),
                (float) (cam.f_82480_ - Math.floor(cam.f_82480_ / 256.0) * 256.0),
                (float) (cam.f_82481_ - Math.floor(cam.f_82481_ / 256.0) * 256.0), tt);
        // 届く範囲も潮の倍率で広げる（w）。
        shader.m_173356_("OvLeyC").m_5805_(fieldParams.color()[0], fieldParams.color()[1], fieldParams.color()[2],
                fieldParams.reach() * (1f + 0.5f * (bsurge - 1f)));
        // The w component is always 0 here.
        shader.m_173356_("OvLeyD").m_5805_(fieldParams.pollutedColor()[0], fieldParams.pollutedColor()[1],
                fieldParams.pollutedColor()[2], 0f);
    }

    /** 状態を文字列で返す。 */
    public static String describe() {
        // nearCells keeps its value after forget() until the next successful accept.
        return String.format("地脈の筋 升 %d(左上 %d %d・線から 24 ブロック以内の升 %d)",
                size, minX, minZ, nearCells);
    }
}
