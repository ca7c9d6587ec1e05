/*
 * Shows up to four short-lived light sprites above the clouds after strikes. onStrike() and
 * maybeSpawn() filter a strike by night level, a random chance and horizontal distance from the
 * player, and spawn() stores position, size, height, a seed and a start time in LIVE, dropping the
 * oldest past four. render() prunes expired sprites by wall-clock time, scales alpha down by fog,
 * underground and forest factors, and rebuilds each sprite's plumes from its seed so the shape
 * holds from frame to frame. All tuning comes from WeatherLook's storm parameters.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.data.WeatherLookEye;
import com.veltera.overgrownvegetation.network.CloudStrikePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * スプライト。夜の落雷に合わせて雲の上に短く現れ、下へ垂れる光の筋を描いてフェードする。
 * 同時に残すのは最大4つまで。
 */
final class Sprites {
    /**
     * Set once in spawn(); y is topY raised by a random share of spriteAbove, startNanos is a
     * System.nanoTime() reading used for age, and seed fixes the shape.
     */
    private static final class Sprite {
        double x;
        double z;
        float y;
        float size;
        long seed;
        long startNanos;
    }

    /**
     * Kept oldest first, which spawn() relies on when trimming.
     */
    private static final List<Sprite> LIVE = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Counts every spawn since class load; clear() does not reset it.
     */
    private static int seen;

    private Sprites() {
    }

    static void clear() {
        LIVE.clear();
    }

    static void maybeSpawn(ClientLevel level, LocalPlayer player, double x, double z, float topY) {
        WeatherLookEye.Params p = WeatherLook.storm();
        if (SunLight.night(level, 1.0F) < 0.3F) {
            return;
        }
        // nextFloat is in [0, 1), so a spriteChance of 0.25 passes about one strike in four and 0
        // passes none.
        if (RANDOM.nextFloat() >= p.f("spriteChance")) {
            return;
        }
        // Only horizontal distance counts; the player's height plays no part.
        if (Math.hypot(x - player.m_20185_(), z - player.m_20189_()) < p.f("spriteMinDistance")) {
            return;
        }
        spawn(x, z, topY);
    }

    static void onStrike(CloudStrikePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        // The payload gives no height here, so a fixed top of 1200 is used.
        maybeSpawn(minecraft.f_91073_, minecraft.f_91074_, payload.x(), payload.z(), 1200.0f);
    }

    static void spawn(double x, double z, float topY) {
        WeatherLookEye.Params p = WeatherLook.storm();
        Sprite sprite = new Sprite();
        sprite.x = x;
        sprite.z = z;
        // Size is spriteSize times a factor in [0.75, 1.25); with spriteAbove 100 and topY 1200, y
        // lands between 1280 and 1320.
        sprite.size = p.f("spriteSize") * (0.75f + 0.5f * RANDOM.nextFloat());
        sprite.y = topY + p.f("spriteAbove") * (0.8f + 0.4f * RANDOM.nextFloat());
        sprite.seed = RANDOM.nextLong();
        sprite.startNanos = System.nanoTime();
        LIVE.add(sprite);
        // Removing index 0 drops the oldest spawn once a fifth is added.
        if (LIVE.size() > 4) {
            LIVE.remove(0);
        }
        seen++;
    }

    static void render(RenderLevelStageEvent event, VertexConsumer consumer) {
        if (LIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        WeatherLookEye.Params p = WeatherLook.storm();
        float life = p.f("spriteLife");
        long now = System.nanoTime();
        // Expiry uses System.nanoTime(), so sprites keep ageing while the game is paused, and they
        // are pruned even when nothing is drawn below.
        LIVE.removeIf(sprite -> (now - sprite.startNanos) / 1.0e9 > life);

        float partialTick = event.getPartialTick();
        // With night 1, fog 0.5, underground 0 and fogForest 0.5, intensity is spriteAlpha × 0.5 ×
        // 0.55.
        float intensity = p.f("spriteAlpha")
                * SunLight.night(level, partialTick)
                * (1.0f - DenseFog.amount())
                * (1.0f - ForestPresence.underground())
                * (1.0f - 0.9f * ForestPresence.fogForest());
        if (intensity <= 0.004f) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();
        Vector3f look = camera.m_252775_();
        Vector3f right = camera.m_253028_();
        float scale = minecraft.f_91063_.m_172790_() * 0.8f;
        float[] glow = p.rgb("spriteColor");
        float[] tail = p.rgb("spriteTailColor");

        for (Sprite sprite : LIVE) {
            float elapsed = (float) ((now - sprite.startNanos) / 1.0e9);
            float age;
            // Fades in linearly over 0.03 s, then follows the remaining life fraction to the power
            // 1.4; with life 1.0 at 0.515 s, lifeLeft is 0.5 and age about 0.38. The 0.05 floor
            // keeps a tiny or zero life from dividing by zero.
            if (elapsed < 0.03f) {
                age = elapsed / 0.03f;
            } else {
                float lifeLeft = 1.0f - (elapsed - 0.03f) / Math.max(0.05f, life - 0.03f);
                age = (float) Math.pow(Math.max(0.0f, lifeLeft), 1.4);
            }
            // Plume length is driven by elapsed / 0.1 and bounded by the 0.15 and 1 arguments, so
            // plumes appear short and reach full length by 0.1 s.
            float growth = Mth.m_14036_(elapsed / 0.1f, 0.15f, 1.0f);
            float alpha = intensity * age;
            if (alpha <= 0.004f) {
                continue;
            }

            double relX = sprite.x - camPos.f_82479_;
            double relY = sprite.y - camPos.f_82480_;
            double relZ = sprite.z - camPos.f_82481_;
            double distance = Math.sqrt(relX * relX + relY * relY + relZ * relZ);
            // Sprites farther than scale are pulled in: position and size are both multiplied by
            // k, so direction and apparent size stay the same while the geometry stays near the
            // camera.
            float k = (float) Math.min(1.0, scale / Math.max(distance, 1.0));
            float cx = (float) relX * k;
            float cy = (float) relY * k;
            float cz = (float) relZ * k;
            float size = sprite.size * k;

            // A unit horizontal vector perpendicular to the line of sight, so plumes spread across
            // the view; the 1.0e-6 floor covers a sprite straight overhead.
            double horiz = Math.max(1.0e-6, Math.hypot(relX, relZ));
            float sideX = (float) (-relZ / horiz);
            float sideZ = (float) (relX / horiz);

            // Reseeding from the stored seed replays the same random sequence each frame, so plume
            // count and layout stay fixed; the order of rng calls below must not change or the
            // shape would jump.
            Random rng = new Random(sprite.seed);

            // 中心の光芒。
            WeatherShapes.glowDisc(consumer, cx, cy + size * 0.22f, cz, size * 0.62f, 0.62f,
                    look, right, glow[0], glow[1], glow[2], alpha * 0.5f);
            WeatherShapes.glowDisc(consumer, cx, cy + size * 0.20f, cz, size * 0.30f, 0.70f,
                    look, right, glow[0], glow[1] + 0.1f, glow[2] + 0.06f, alpha * 0.6f);

            // Between 6 and 10 plumes per sprite.
            int billowCount = 6 + rng.nextInt(5);
            for (int i = 0; i < billowCount; i++) {
                // 横幅いっぱいに散らばり、中央ほど高い位置から下へ垂れる。
                float u = (rng.nextFloat() - 0.5f) * 0.95f * size;
                float v = (rng.nextFloat() - 0.5f) * 0.20f * size;
                // arch is 1 at the centre and about 0.525 at the edge, since |u| stays below 0.475
                // × size, so central plumes start higher.
                float arch = 1.0f - Math.abs(u) / size;
                float crownY = cy + size * (0.18f + 0.22f * rng.nextFloat()) * arch;
                float plumeLen = size * (0.45f + 0.75f * rng.nextFloat()) * growth;
                float drift = (rng.nextFloat() - 0.5f) * 0.12f * size;
                float bright = 0.55f + 0.45f * rng.nextFloat();

                float headX = cx + sideX * u;
                float headY = crownY;
                float headZ = cz + sideZ * u;
                float midX = cx + sideX * (u + drift * 0.4f);
                float midY = crownY - plumeLen * 0.4f;
                float midZ = cz + sideZ * (u + drift * 0.4f);
                float tipX = cx + sideX * (u + drift);
                float tipY = crownY - plumeLen;
                float tipZ = cz + sideZ * (u + drift);

                float thick = size * (0.035f + 0.030f * rng.nextFloat());
                float[] headCol = {glow[0], glow[1], glow[2], alpha * bright};
                float[] midCol = {(glow[0] + tail[0]) * 0.5f, (glow[1] + tail[1]) * 0.5f,
                        (glow[2] + tail[2]) * 0.5f, alpha * bright * 0.7f};
                // The tip's alpha is 0, so each plume fades out at its lower end.
                float[] tipCol = {tail[0], tail[1], tail[2], 0.0f};

                WeatherShapes.glowLine(consumer, headX, headY, headZ, midX, midY, midZ,
                        thick, thick * 0.55f, headCol, midCol);
                WeatherShapes.glowLine(consumer, midX, midY, midZ, tipX, tipY, tipZ,
                        thick * 0.55f, thick * 0.15f, midCol, tipCol);

                // 筋の後光と、上端の明るい核。
                WeatherShapes.glowLine(consumer, headX, headY, headZ, midX, midY, midZ,
                        thick * 3.2f, thick * 2.0f,
                        new float[]{glow[0], glow[1], glow[2], alpha * bright * 0.2f},
                        new float[]{(glow[0] + tail[0]) * 0.5f, (glow[1] + tail[1]) * 0.5f,
                                (glow[2] + tail[2]) * 0.5f, 0.0f});
                WeatherShapes.glowDisc(consumer, headX, headY, headZ, thick * 1.6f, 1.0f,
                        look, right, glow[0], glow[1] + 0.12f, glow[2] + 0.08f, alpha * bright * 0.55f);

                // 多くの筋には上端から上へ伸びる細い線を添える。
                if (rng.nextFloat() < 0.7f) {
                    float waveLen = size * (0.10f + 0.16f * rng.nextFloat());
                    WeatherShapes.glowLine(consumer, headX + sideX * v, headY + waveLen, headZ + sideZ * v,
                            headX, headY, headZ, thick * 0.2f, thick * 0.5f,
                            new float[]{glow[0], glow[1], glow[2], 0.0f},
                            new float[]{glow[0], glow[1], glow[2], alpha * bright * 0.45f});
                }
            }
        }
    }

    static String describe() {
        return "スプライト いま " + LIVE.size() + "・これまで " + seen;
    }
}
