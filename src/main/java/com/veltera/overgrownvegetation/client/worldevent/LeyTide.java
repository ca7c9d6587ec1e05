/*
 * Client-side visual for the ley tide world event: while the event is active, columns of light
 * rise from the ground along the ley veins. On unpaused client ticks with a level loaded,
 * onClientTick periodically calls scan, which walks an even-aligned grid around the camera, keeps
 * cells near a vein that pass a per-cell hash threshold, lowers each to standing ground and stores
 * up to MAX emitters. At the after-particles stage onRenderLevel passes those emitters to draw,
 * which fades them by event strength, night, fog and range edge and emits three swaying ribbons
 * per emitter through ribbon. The emitter list, tick counter, broken flag and last-draw statistics
 * are static state shared by these handlers and read by describe.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.PortStageView;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.LeyVeins;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 地脈の大潮 — 地脈に沿って地面から光の帯を立てる、見た目だけの効果。
 *
 * <p>ここはサーバーとやり取りしない。光の発生点は地脈のデータから選ぶだけである。
 */
@Mod.EventBusSubscriber(
        modid = "overgrown_vegetation",
        value = Dist.CLIENT)
public final class LeyTide {

    private LeyTide() {
    }

    /** 光を立てる 1 地点。地面から立ち上げる光の帯のもとになる。 */
    private record Emitter(double x, double y, double z, boolean polluted, float seed) {
    }

    /** 2 ブロックごとの格子で地脈をなぞる。 */
    private static final int CELL = 2;
    /** 光の立つ点の上限。 */
    private static final int MAX = 90;

    /**
     * Replaced as a whole and never changed in place: empty when the event is inactive or after
     * logout, otherwise the list built by the latest scan, which is assigned only after its loop
     * finishes.
     */
    private static List<Emitter> emitters = List.of();
    /**
     * Counts only ticks where a level exists and the game is not paused; the modulo checks in
     * onClientTick time scans from it.
     */
    private static int ticks;
    /**
     * Set when draw throws; onLoggingOut clears only emitters, so this flag stays set across a
     * world change.
     */
    private static boolean broken;

    /** 地脈の大潮の強さ 0-1。イベントの経過から、出入り 600 tick ずつの包絡で求める。 */
    public static float amount(float partialTick) {
        // Returns 0 outside the event, so callers can treat a non-positive value as off.
        if (!WorldEventClient.is(WorldEventKind.LEY_TIDE)) {
            return 0f;
        }
        return WorldEventSky.envelope(
                WorldEventClient.elapsedTicks(partialTick), WorldEventClient.lengthTicks(), 600f, 600f);
    }

    /**
     * 地脈の見え方を全体で濃くする倍率。大潮の強さに応じて設定の倍率まで上がる。
     * 平常は 1。
     */
    public static float veinBoost() {
        float a = amount(0f);
        // With a configured veinBoost of 3 and a = 0.5 this gives 1 + 2 * 0.5 = 2; a configured
        // value below 1 is raised to 1, so the boost then stays at 1.
        return a <= 0f ? 1f
                : 1f + (Math.max(1f, DesignData.sky().events.leyTide.veinBoost) - 1f) * a;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) {
            return;
        }
        ticks++;
        // Clearing the list when the event ends means the first active tick afterwards falls into
        // the faster 10-tick rescan branch.
        if (amount(0f) <= 0f) {
            emitters = List.of();
            return;
        }
        // 地脈をなぞり直すのは 2 秒に一度。点がまだ無いうちは 0.5 秒に一度。
        if (ticks % 40 == 3 || (emitters.isEmpty() && ticks % 10 == 3)) {
            // The grid is centred on this position, so emitters follow the camera only in steps of
            // one rescan.
            scan(level, mc.f_91063_.m_109153_().m_90583_());
        }
    }

    /**
     * 地脈をなぞり、地脈に近く密度の選別を通った格子点から最大 {@link #MAX} 個の
     * 光の立つ点を選ぶ。
     */
    private static void scan(ClientLevel level, Vec3 eye) {
        WorldEventLooks.LeyTide lt = DesignData.sky().events.leyTide;
        // The configured range is clamped, so 8 becomes 16 and 200 becomes 96 blocks.
        int r = Mth.m_14045_((int) lt.range, 16, 96);
        // Snaps to the even grid: x = 7.3 gives floor(3.65) * 2 = 6, and x = -0.5 gives
        // floor(-0.25) * 2 = -2.
        int cx = Mth.m_14107_(eye.f_82479_ / CELL) * CELL;
        int cz = Mth.m_14107_(eye.f_82481_ / CELL) * CELL;
        List<Emitter> out = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Cells are visited row by row from the most negative dz, and both loops stop at MAX, so
        // when more than 90 cells qualify the kept emitters lie toward the negative-z side of the
        // area.
        for (int dz = -r; dz <= r && out.size() < MAX; dz += CELL) {
            for (int dx = -r; dx <= r && out.size() < MAX; dx += CELL) {
                int x = cx + dx;
                int z = cz + dz;
                float t = LeyVeins.distanceAt(x + 0.5, z + 0.5);
                // A negative distance is treated like no vein and the cell is skipped.
                if (t < 0f || t > lt.lineWidth) {
                    continue;
                }
                float u = hash(x, z);
                // hash gives a value in [0, 1), so a density of 1 or more keeps every vein cell.
                if (u > lt.density) {
                    continue; // 密度の選別から外れた格子点は飛ばす
                }
                pos.m_122178_(x, 0, z);
                if (!level.m_46805_(pos)) {
                    continue;
                }
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                int guard = 0;
                // 葉や丸太の上には立たず、足もとの乗れる地面まで下ろす。
                while (guard++ < 48 && y > level.m_141937_()) {
                    BlockState s = level.m_8055_(pos.m_122178_(x, y - 1, z));
                    if (!s.m_204336_(BlockTags.f_13035_)
                            && !s.m_204336_(BlockTags.f_13106_)
                            && s.m_280555_()) {
                        break;
                    }
                    y--;
                }
                // The 0.05 lifts the base just above the block top; seed is u rescaled into [0, 1]
                // by density, e.g. u = 0.15 with density 0.3 gives 0.5.
                out.add(new Emitter(x + 0.5, y + 0.05, z + 0.5,
                        LeyVeins.pollutedAt(x + 0.5, z + 0.5), u / Math.max(0.001f, lt.density)));
            }
        }
        emitters = out;
    }

    /** 格子点ごとに決まるばらつきの種 0-1 (密度の選別と揺れの種に使う)。 */
    private static float hash(int gx, int gz) {
        // The multiplications may overflow and wrap; masking with 0x7fffffff clears the sign bit,
        // so dividing by 2^31 yields a value in [0, 1) that is identical for the same cell on
        // every scan.
        int h = gx * 73856093 ^ gz * 19349663;
        h = h << 13 ^ h;
        return (h * (h * h * 15731 + 789221) + 1376312589 & 0x7fffffff) / 2147483648f;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        emitters = List.of(); // 前の世界の点を引きずらない
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || broken || emitters.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // シェーダー使用中や効果を切っているときは描かない。
        if (ShaderPacks.active()
                || !VisualQuality.effects()) {
            return;
        }
        try {
            draw(event, level);
        } catch (RuntimeException e) {
            // 例外が出たら 1 行ログして、このセッションでは描かない。
            broken = true;
            OvergrownVegetation.LOGGER.error("地脈の大潮の光で例外が出たので、このセッションでは描かない", e);
        }
    }

    /**
     * Statistics of the latest draw, read only by describe; they keep their old values when draw
     * returns early.
     */
    private static int drawn;
    private static float maxAlpha;

    private static void draw(RenderLevelStageEvent event, ClientLevel level) {
        float tickDelta = event.getPartialTick();
        WorldEventLooks.LeyTide lt = DesignData.sky().events.leyTide;
        float night = SunLight.night(level, tickDelta);
        // Event strength times the configured strength, scaled by Mth.m_14179_ of night,
        // dayStrength and 1; at or below 0.01 nothing is drawn.
        float a = amount(tickDelta) * lt.strength * Mth.m_14179_(night, lt.dayStrength, 1f);
        if (a <= 0.01f) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        // Taking world time modulo 1,728,000 ticks keeps seconds below 86,400 so the float stays
        // precise for the sine phases.
        float seconds = (level.m_46467_() % 1_728_000L + tickDelta) / 20f;

        // 描画先の切り替えは EventLight に任せる。
        boolean needMain = EventLight.drawToMainTarget();
        MultiBufferSource.BufferSource buffers = EventLight.buffers();
        VertexConsumer vc = buffers.m_6299_(EventLight.renderType());

        drawn = 0;
        maxAlpha = 0f;
        for (Emitter em : emitters) {
            float dx = (float) (em.x - cam.f_82479_);
            float dy = (float) (em.y - cam.f_82480_);
            float dz = (float) (em.z - cam.f_82481_);
            float dist = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            // 霧に合わせて遠くの光を薄める。
            float fog = EventLight.fogKeep(dist);
            // 範囲の端 12 ブロックで薄れて消える。
            float horiz = Mth.m_14116_(dx * dx + dz * dz);
            // With range 48, a point 42 blocks away horizontally gets (48 - 42) / 12 = 0.5; at 48
            // or more it gets 0 and is skipped.
            float edge = Mth.m_14036_((lt.range - horiz) / 12f, 0f, 1f);
            float alpha = a * fog * edge;
            if (alpha <= 0.01f) {
                continue;
            }
            drawn++;
            maxAlpha = Math.max(maxAlpha, alpha);

            float r = em.polluted ? lt.pollutedColor[0] : lt.color[0];
            float g = em.polluted ? lt.pollutedColor[1] : lt.color[1];
            float b = em.polluted ? lt.pollutedColor[2] : lt.color[2];
            // 帯を広げる向き: 視線に垂直な水平の向き。3 本の帯を少しずつずらして脈打たせる。
            float bx = horiz > 0.001f ? -dz / horiz : 1f;
            float bz = horiz > 0.001f ? dx / horiz : 0f;
            float seed = em.seed * 37f;
            float pulse = 0.6f + 0.4f * Mth.m_14031_(seconds * 0.7f + seed);
            // Ribbon s = 0 is the brightest (0.42 of alpha), the others 0.24; widths scale by 0.7,
            // 1.0 and 1.3 and sway offsets by -0.45, 0 and 0.45.
            for (int s = 0; s < 3; s++) {
                float q = seed + s * 2.1f;
                // Example: with a = 1, s = 2 and the sine at 1, the factor is (0.55 + 0.225 +
                // 0.25) * 1.0 = 1.025 times lt.height.
                float height = lt.height
                        * (0.55f + 0.45f * Mth.m_14031_(seconds * 0.31f + q) * 0.5f
                                + 0.25f * s / 2f)
                        * (0.6f + 0.4f * a);
                float width = lt.width * (0.7f + 0.3f * s);
                float sway = Mth.m_14031_(seconds * 0.23f + q) * 0.5f + (s - 1) * 0.45f;
                ribbon(vc, dx + bx * sway, dy, dz + bz * sway, bx, bz,
                        width, height, seconds, q, r, g, b,
                        alpha * pulse * (s == 0 ? 0.42f : 0.24f));
            }
        }
        // All ribbons are only queued until here; the buffer is flushed between PortStageView push
        // and pop, and the target is restored last.
        boolean pushed = PortStageView.push(event);
        buffers.m_109912_(EventLight.renderType());
        PortStageView.pop(pushed);
        EventLight.restoreTarget(needMain);
    }

    /**
     * 地面から上向きに立つ帯 — 根もとが濃く、上にいくほど薄く、幅が広がる。
     * 揺れは上ほど大きく、根もとは動かない。方向は水平の ({@code bx,bz})。
     */
    private static void ribbon(VertexConsumer vc, float ox, float oy, float oz,
            float bx, float bz, float halfW, float height,
            float seconds, float seed, float r, float g, float b, float baseAlpha) {
        // Five segments, each emitting two quads of four vertices (one per side), so one ribbon
        // makes 40 vertices and one emitter 120.
        final int seg = 5;
        float bw0 = 0f; // 根もとは揺れない
        float a0 = baseAlpha;
        for (int k = 1; k <= seg; k++) {
            float u = k / (float) seg;
            float bw = Mth.m_14031_(seconds * 0.9f + seed + u * 2.4f) * 0.35f * u; // 揺れは上ほど大きい
            // Alpha falls with the square of height fraction: at u = 0.4 it is 0.36 of baseAlpha,
            // and the top edge at u = 1 is fully transparent.
            float a = baseAlpha * (1f - u) * (1f - u);
            float y0 = oy + height * (k - 1) / seg;
            float y1 = oy + height * u;
            // Half-width runs from 0.5 * halfW at the base to 0.75 * halfW at the top.
            float hw0 = halfW * (1f + 0.5f * (k - 1) / seg) * 0.5f;
            float hw1 = halfW * (1f + 0.5f * u) * 0.5f;
            for (int side = -1; side <= 1; side += 2) {
                // Each quad goes centre (coloured), outer bottom and outer top (alpha 0), then
                // centre top, so light fades out toward both edges.
                vc.m_5483_(ox + bx * bw0, y0, oz + bz * bw0).m_85950_(r, g, b, a0).m_5752_();
                vc.m_5483_(ox + bx * (bw0 + side * hw0), y0, oz + bz * (bw0 + side * hw0))
                        .m_85950_(r, g, b, 0f).m_5752_();
                vc.m_5483_(ox + bx * (bw + side * hw1), y1, oz + bz * (bw + side * hw1))
                        .m_85950_(r, g, b, 0f).m_5752_();
                vc.m_5483_(ox + bx * bw, y1, oz + bz * bw).m_85950_(r, g, b, a).m_5752_();
            }
            bw0 = bw;
            a0 = a;
        }
    }

    /** デバッグ用の問い合わせ: 大潮の強さと光の立つ数。 */
    public static String describe() {
        // Reading emitters once into a local keeps size and elements from the same list; mid is
        // the element at index size / 2 (index 3 for seven points), not a geometric centre.
        List<Emitter> e = emitters;
        // 抽出した点の中央の座標を添える。
        String mid = e.isEmpty() ? "なし" : String.format("%.0f %.0f %.0f",
                e.get(e.size() / 2).x, e.get(e.size() / 2).y, e.get(e.size() / 2).z);
        return String.format("地脈の大潮: %.2f・光の立つ所 %d(描いた %d・いちばん濃い %.2f・1 つの場所 %s)%s",
                amount(0f), e.size(), drawn, maxAlpha, mid,
                broken ? "・例外で止めた" : "");
    }
}
