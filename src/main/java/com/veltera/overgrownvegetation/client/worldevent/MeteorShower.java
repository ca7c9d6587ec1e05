/*
 * Draws a client-side meteor shower while the current world event is METEOR_SHOWER. The tick
 * handler ages meteors and removes expired ones, then derives a shower rate from the event's
 * progress. It re-picks the radiant once per in-game day, rolls per-tick chances for ordinary
 * meteors and counts down to fireballs. The AFTER_SKY render handler turns each meteor into a
 * tapered strip of quads along a great circle through the radiant, with glow discs on fireball
 * heads, all batched into one buffer. METEORS, RADIANT, nextFireball and broken are static state
 * shared by both handlers; logging out clears the list and the fireball countdown.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CloudHaze;
import com.veltera.overgrownvegetation.client.atmosphere.DenseFog;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.client.sky.CloudInterior;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
    流れ星群。空の一点（輻射点）から星があちこちへ流れ、ときどき火球が頭上を大きく横切る。
    輻射点はゲーム内の一日ごとに決め直す。

    粒子やレンダータイプは使わない。シェーダーが入っている間、効果が無効な間、地下では静か。
    ログアウト時に流れ星と次の火球までの猶予を初期化する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class MeteorShower {
    private MeteorShower() {}

    /**
     * Positions are unit directions: RADIANT rotated by an angle (radians) about axis, so a meteor
     * moves along the great circle through the radiant perpendicular to axis.
     */
    private static final class Meteor {
        final Vector3f axis = new Vector3f(); // その星の回転軸
        float from; // 光り始めの位置（輻射点からの角度）
        float travel; // 光っている間に進む量（rad）
        float age; // 経過（秒: 20tick = 1）
        float life; // 寿命（秒）
        float tail; // 光跡の長さ（rad）
        float width; // 帯の太さ（rad）
        float bright; // 共通の明るさ
        /**
         * A fireball stays in the list 2 s past its life for the afterglow, uses its own colour,
         * gets a growing tail and a glowing head.
         */
        boolean fireball;
    }

    /**
     * Only ordinary spawns check the 24-meteor cap, so a fireball can be added when the list
     * already holds 24.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    /**
     * Used for spawn rolls and meteor shapes; the daily radiant uses its own seeded Random
     * instead.
     */
    private static final Random RANDOM = new Random();

    private static final Vector3f RADIANT = new Vector3f(0f, 1f, 0f); // 輻射点（初期値は天頂）
    /**
     * Long.MIN_VALUE differs from every real day index, so the first tick of a shower always picks
     * a radiant.
     */
    private static long radiantDay = Long.MIN_VALUE; // 輻射点を作ったゲーム内日
    /**
     * Negative means no countdown is running; the tick handler then starts one with nextGap.
     */
    private static float nextFireball = -1f; // 次の火球までの猶予
    private static boolean broken; // 描画の例外で強制 OFF（レンダーは毎フレーム走るのでログは1回だけ）
    /**
     * Read only by describe.
     */
    private static int spawned; // 起動からの出現数（確認用）

    /** 0〜1: 流星群の強さ。盛りはイベントの中央にある。 */
    private static float rate(float partialTick) {
        if (!WorldEventClient.is(WorldEventKind.METEOR_SHOWER)) return 0f;
        float elapsed = WorldEventClient.elapsedTicks(partialTick);
        float length = WorldEventClient.lengthTicks();
        // A zero length yields norm 0 instead of a division by zero.
        float norm = length > 0f ? elapsed / length : 0f;
        // Gaussian around the event's midpoint with a 0.35 floor: norm 0.5 gives 1.0, norm 0.28
        // gives 0.35 + 0.65·e⁻¹ ≈ 0.59, and the ends give about 0.354.
        float bell = 0.35f + 0.65f * (float) Math.exp(-Math.pow((norm - 0.5f) / 0.22f, 2));
        return WorldEventSky.envelope(elapsed, length, 600f, 600f) * bell;
    }

    /** 毎 tick。流れ星を進め、新しく出す。 */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level there is nothing to draw, and clearing keeps old meteors from reappearing
        // in the next world.
        if (level == null) {
            METEORS.clear();
            return;
        }
        if (mc.m_91104_()) return; // 一時停止中は流れ星も止まる

        // 流れ星を進め、寿命を過ぎたものを消す（火球は残光のぶん長く残る）
        final float dt = 0.05f;
        // Walking backwards lets remove(i) run without skipping the next element; dt is 0.05
        // because age counts seconds at 20 ticks per second.
        for (int i = METEORS.size() - 1; i >= 0; i--) {
            Meteor met = METEORS.get(i);
            met.age += dt;
            if (met.age > met.life + (met.fireball ? 2f : 0f)) METEORS.remove(i);
        }

        // Aging above runs even when the rate is zero, so meteors already in flight finish after
        // the shower ends.
        float rate = rate(0f);
        WorldEventLooks.Meteors look = DesignData.sky().events.meteors;
        if (rate <= 0f || look.strength <= 0f) {
            // Resetting makes the next shower start with a freshly rolled fireball gap.
            nextFireball = -1f;
            return;
        }

        // 輻射点はゲーム内の一日ごとに、その日の種で決め直す
        long day = Math.floorDiv(level.m_46468_() + 6000L, 24000L);
        if (day != radiantDay) {
            radiantDay = day;
            // A seed derived only from the day gives the same radiant every time that day index is
            // computed.
            Random dayRandom = new Random(day * -7046029254386353131L + 77L);
            double azimuth = dayRandom.nextDouble() * Math.PI * 2.0;
            // The altitude lies between 35° and 60°, so the radiant always sits well above the
            // horizon.
            double altitude = Math.toRadians(35.0 + dayRandom.nextDouble() * 25.0);
            RADIANT.set((float) (Math.cos(azimuth) * Math.cos(altitude)), (float) Math.sin(altitude),
                    (float) (Math.sin(azimuth) * Math.cos(altitude)));
        }

        // 普通の流れ星: 強さに比例した確率で出す
        final int maxMeteors = 24;
        if (METEORS.size() < maxMeteors) {
            // perMinute is spread over 1200 ticks: perMinute 30 at rate 1 gives a 0.025 chance per
            // tick, about 30 a minute; at most one spawns per tick.
            float chance = look.perMinute * rate / (60f * 20f); // 毎 tick
            if (RANDOM.nextFloat() < chance) {
                METEORS.add(make(false));
                spawned++;
            }
        }

        // 火球: 強さに応じて猶予を減らし、尽きたら1つ出す
        if (nextFireball < 0f) nextFireball = nextGap(look);
        // The countdown drains by 0.05·rate per tick, so a weaker shower stretches the real wait.
        nextFireball -= dt * rate;
        if (nextFireball <= 0f) {
            nextFireball = nextGap(look);
            METEORS.add(make(true));
            spawned++;
        }
    }

    private static float nextGap(WorldEventLooks.Meteors look) {
        // A fireballMinutes value of 2 gives a gap of 60 to 180 s; the 5 s floor holds for zero or
        // tiny settings.
        return Math.max(5f, look.fireballMinutes * 60f * (0.5f + RANDOM.nextFloat())); // 半分から1.5倍のばらつき
    }

    private static Meteor make(boolean fireball) {
        Meteor met = new Meteor();
        met.fireball = fireball;
        // ランダムな向きと輻射点の外積を回転軸にする
        Vector3f perpendicular = new Vector3f(RANDOM.nextFloat() - 0.5f, RANDOM.nextFloat() - 0.5f, RANDOM.nextFloat() - 0.5f);
        // An axis built from a near-vertical vector makes the great circle pass close to the
        // zenith, so fireballs cross overhead.
        if (fireball) {
            // 火球は天頂に近い向きを少しばらして使う
            perpendicular.set(0f, 1f, 0f).add((RANDOM.nextFloat() - 0.5f) * 0.5f, 0f, (RANDOM.nextFloat() - 0.5f) * 0.5f);
        }
        // The cross product is perpendicular to RADIANT, so rotating RADIANT about it starts the
        // path exactly at the radiant.
        met.axis.set(RADIANT).cross(perpendicular);
        // A nearly parallel random vector leaves a near-zero cross product that cannot be
        // normalized, hence the fixed fallback axis.
        if (met.axis.lengthSquared() < 1e-4f) met.axis.set(1f, 0f, 0f);
        met.axis.normalize();
        if (fireball) {
            // Flipping the axis reverses which way along the circle the fireball travels.
            if (RANDOM.nextBoolean()) met.axis.negate();
            // Fireballs start 8–28° from the radiant and sweep 55–90° over 2.6–4.2 s.
            met.from = (float) Math.toRadians(8 + RANDOM.nextDouble() * 20);
            met.travel = (float) Math.toRadians(55 + RANDOM.nextDouble() * 35);
            met.life = 2.6f + RANDOM.nextFloat() * 1.6f;
            met.tail = (float) Math.toRadians(16.0);
            met.width = (float) Math.toRadians(0.6);
            met.bright = 1f;
        } else {
            // Ordinary meteors start 6–66° out and travel 6–26° in 0.35–1.05 s, with 4–9° tails
            // and 0.17–0.30° widths.
            met.from = (float) Math.toRadians(6 + RANDOM.nextDouble() * 60);
            met.travel = (float) Math.toRadians(6 + RANDOM.nextDouble() * 20);
            met.life = 0.35f + RANDOM.nextFloat() * 0.7f;
            met.tail = (float) Math.toRadians(4 + RANDOM.nextDouble() * 5);
            met.width = (float) Math.toRadians(0.17 + RANDOM.nextDouble() * 0.13);
            // The product of two uniforms skews brightness toward the 0.45 floor and rarely
            // reaches 1.
            met.bright = 0.45f + 0.55f * RANDOM.nextFloat() * RANDOM.nextFloat();
        }
        return met;
    }

    /** ログアウト時に初期化する（前回のワールドの流れ星を持ち越さない）。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        METEORS.clear();
        nextFireball = -1f;
    }

    /**
     * Each gate below returns before any render state changes, so nothing needs restoring on those
     * paths.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        if (broken || METEORS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || ShaderPacks.active() || !VisualQuality.effects()) return;
        // Any fog type other than NONE hides the sky effect.
        if (event.getCamera().m_167685_() != FogType.NONE) return;
        if (!level.m_6042_().f_223549_()) return; // 流れ星は空のあるディメンションだけ
        try {
            draw(event, level);
        } catch (RuntimeException ex) {
            broken = true;
            OvergrownVegetation.LOGGER.error("流星群で例外が出たので、このセッションでは描かない", ex);
        }
    }

    private static void draw(RenderLevelStageEvent event, ClientLevel level) {
        float partialTick = event.getPartialTick();
        WorldEventLooks.Meteors look = DesignData.sky().events.meteors;
        // Each atmosphere term scales the design strength; if any one of them reaches zero, the
        // whole product is zero.
        float strength = look.strength
                * SunLight.night(level, partialTick)
                * (1f - level.m_46722_(partialTick))
                * (1f - DenseFog.skyFillPublic())
                * (1f - Mth.m_14036_(CloudInterior.amount(partialTick) * 2f, 0f, 1f))
                * (1f - ForestPresence.underground())
                * (1f - 0.6f * CloudHaze.wall());
        if (strength <= 0.01f) return;

        Vector3f cam = event.getCamera().m_253058_();
        // pushSkyView must be matched by popSkyView at the end; the early return above comes
        // before the push, so the pair stays balanced.
        WorldEventSky.pushSkyView(event);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Colour is added weighted by source alpha, while the destination alpha is left untouched.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // Every strip segment and every glow wedge emits exactly four vertices to fit QUADS.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Unit directions are scaled by radius; widths are angles times radius, so they are sized
        // at the same distance.
        final float radius = 100f;
        final int segments = 8;
        Vector3f p0 = new Vector3f(), p1 = new Vector3f(), u = new Vector3f();
        for (Meteor met : METEORS) {
            // partialTick times 0.05 s interpolates age between ticks.
            float age = met.age + partialTick * 0.05f; // tick の間を補間
            // Clamping holds the head at its end point once age passes life.
            float progress = Mth.m_14036_(age / met.life, 0f, 1f);
            // 明るさ: 出はじめにふくらみ、終わりに消える
            float activeTail = SunLight.smooth(Mth.m_14036_(progress / 0.15f, 0f, 1f))
                    * (1f - SunLight.smooth(Mth.m_14036_((progress - 0.75f) / 0.25f, 0f, 1f)));
            // The flash peaks at progress 0.72 with a factor of 1.8, and gives about 1.29 at 0.79;
            // once progress reaches 1, activeTail is 0 and only linger remains.
            if (met.fireball) activeTail *= 1f + 0.8f * (float) Math.exp(-Math.pow((progress - 0.72f) / 0.07f, 2)); // 途中の閃光
            // 火球は寿命の後もしばらく残光が残る
            float linger = met.fireball ? 0.22f
                    * Mth.m_14036_(1f - (age - met.life * 0.5f) / (met.life * 0.5f + 2f), 0f, 1f) : 0f;
            // linger starts at 0.22 at half life and falls to 0 at life + 2 s: with a life of 3,
            // age 5 gives 1 − 3.5/3.5 = 0.
            float bodyAngle = met.from + met.travel * progress;
            // An ordinary tail grows up to met.tail; after 30% of its life a fireball's tail
            // covers the whole arc travelled, so travel 70° at progress 0.5 gives max(16°, 35°) =
            // 35°.
            float tail = met.fireball && age > met.life * 0.3f ? Math.max(met.tail, met.travel * progress) : Math.min(met.tail, met.travel * progress);
            // 色はデザインデータから。火球は専用の色
            float red = look.color[0], green = look.color[1], blue = look.color[2];
            if (met.fireball) {
                red = look.fireballColor[0];
                green = look.fireballColor[1];
                blue = look.fireballColor[2];
            }
            // fa runs from 0 at the head to 1 at the tail end.
            for (int s = 0; s < segments; s++) {
                float fa = s / (float) segments;
                float fb = (s + 1) / (float) segments;
                point(met, bodyAngle - tail * fa, p0);
                point(met, bodyAngle - tail * fb, p1);
                // 地平線下になったら描かない
                if (p0.y < 0.02f && p1.y < 0.02f) continue;
                // 帯の向き: 進行方向と位置の外積
                u.set(p0).sub(p1).cross(p0).normalize();
                // Half-width tapers to 20% at the tail end: a width of 0.6° at the head gives
                // 0.0105·100·0.5 ≈ 0.52 blocks.
                float w0 = met.width * (1f - 0.8f * fa) * radius * 0.5f; // 尾で先細り
                float w1 = met.width * (1f - 0.8f * fb) * radius * 0.5f;
                // With a fireball tail of 35° and met.tail 16°, relTail is 0.457, so the bright
                // trail fades out halfway along and linger carries the rest.
                float relTail = met.tail / Math.max(tail, 1e-4f);
                float a0 = alpha(fa, relTail, activeTail, linger) * met.bright * strength * horizon(p0.y);
                float a1 = alpha(fb, relTail, activeTail, linger) * met.bright * strength * horizon(p1.y);
                // The corners go p0−, p0+, p1+, p1−, around the quad's edge.
                buffer.m_5483_(p0.x * radius - u.x * w0, p0.y * radius - u.y * w0, p0.z * radius - u.z * w0)
                        .m_85950_(red, green, blue, a0).m_5752_();
                buffer.m_5483_(p0.x * radius + u.x * w0, p0.y * radius + u.y * w0, p0.z * radius + u.z * w0)
                        .m_85950_(red, green, blue, a0).m_5752_();
                buffer.m_5483_(p1.x * radius + u.x * w1, p1.y * radius + u.y * w1, p1.z * radius + u.z * w1)
                        .m_85950_(red, green, blue, a1).m_5752_();
                buffer.m_5483_(p1.x * radius - u.x * w1, p1.y * radius - u.y * w1, p1.z * radius - u.z * w1)
                        .m_85950_(red, green, blue, a1).m_5752_();
            }
            // 火球の頭: 飛跡の先に光を2枚重ねる
            if (met.fireball && activeTail > 0.01f) {
                // The head sits at bodyAngle, the point where fa is 0.
                point(met, bodyAngle, p0);
                if (p0.y > 0.02f) {
                    // A wide coloured halo at 5× width is laid under a small near-white core at
                    // 1.6× width.
                    glow(buffer, p0, cam, radius, met.width * radius * 5f, red, green, blue, 0.55f * activeTail * strength * horizon(p0.y));
                    glow(buffer, p0, cam, radius, met.width * radius * 1.6f, 1f, 1f, 0.95f, 0.9f * activeTail * strength * horizon(p0.y));
                }
            }
        }
        // Only a non-null result is uploaded; the state changes are then undone in reverse order.
        BufferBuilder.RenderedBuffer built = buffer.m_231168_();
        if (built != null) BufferUploader.m_231202_(built);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        WorldEventSky.popSkyView();
    }

    /** 帯の位置から強さ（先頭が最も明るく、尾で薄れる。残光は尾ほど弱い）。 */
    private static float alpha(float t, float relTail, float active, float linger) {
        // With relTail ≥ 1 the fade spans the whole strip; at relTail 0.457 and t 0.25, trail is
        // 0.453 and its square is 0.205.
        float trail = Math.max(0f, 1f - t / Math.min(1f, relTail));
        return trail * trail * active + linger * (1f - t);
    }

    /** 地平線すれすれで止める（薄く伸びる線が地平の向こうから出る見え方を避ける）。 */
    private static float horizon(float y) {
        // Output is 0 at y ≤ 0.02 and 1 at y ≥ 0.12; y 0.07 gives 0.5.
        return Mth.m_14036_((y - 0.02f) / 0.1f, 0f, 1f);
    }

    /** 軸まわりの回転。axis は正規化済みで代入先と違う Vector3f。 */
    private static void point(Meteor met, float angle, Vector3f out) {
        // An angle of 0 returns the radiant itself.
        out.set(RADIANT).rotateAxis(angle, met.axis.x, met.axis.y, met.axis.z);
    }

    /** 頭の星の輝き: 視線に向いた小さな円盤（中心が明るく、縁で透明になる）。 */
    private static void glow(BufferBuilder buffer, Vector3f p, Vector3f cam, float radius, float size,
                             float red, float green, float blue, float alpha) {
        // 視線に直交する水平の軸と、それに組む縦の軸
        float sideX = -cam.z();
        // side is (−cam.z, 0, cam.x), a horizontal vector perpendicular to cam; if cam is
        // vertical, it falls back to the x axis.
        float sideZ = cam.x();
        float len = Mth.m_14116_(sideX * sideX + sideZ * sideZ);
        if (len < 1e-4f) {
            sideX = 1f;
            sideZ = 0f;
            len = 1f;
        }
        sideX /= len;
        sideZ /= len;
        // up is side × cam, perpendicular to both, so the disc faces along cam.
        float upX = -cam.y() * sideZ;
        float upY = cam.x() * sideZ - cam.z() * sideX;
        float upZ = cam.y() * sideX;
        float cx = p.x * radius, cy = p.y * radius, cz = p.z * radius;
        // Eight 45° wedges each repeat the centre vertex to make a degenerate quad, with full
        // alpha at the centre and 0 at the rim.
        for (int s = 0; s < 8; s++) {
            double a0 = s * Math.PI / 4.0;
            double a1 = (s + 1) * Math.PI / 4.0;
            float cos0 = (float) Math.cos(a0) * size, sin0 = (float) Math.sin(a0) * size;
            float cos1 = (float) Math.cos(a1) * size, sin1 = (float) Math.sin(a1) * size;
            buffer.m_5483_(cx, cy, cz).m_85950_(red, green, blue, alpha).m_5752_();
            buffer.m_5483_(cx + sideX * cos0 + upX * sin0, cy + upY * sin0, cz + sideZ * cos0 + upZ * sin0)
                    .m_85950_(red, green, blue, 0f).m_5752_();
            buffer.m_5483_(cx + sideX * cos1 + upX * sin1, cy + upY * sin1, cz + sideZ * cos1 + upZ * sin1)
                    .m_85950_(red, green, blue, 0f).m_5752_();
            buffer.m_5483_(cx, cy, cz).m_85950_(red, green, blue, alpha).m_5752_();
        }
    }

    /** 状態行（確認用）。 */
    public static String describe() {
        // spawned counts every spawn since startup and survives logout; broken adds a note when
        // drawing has stopped.
        return "流星群: いま " + METEORS.size() + " 本・これまで " + spawned + " 本" + (broken ? "・例外で止めた" : "");
    }
}
