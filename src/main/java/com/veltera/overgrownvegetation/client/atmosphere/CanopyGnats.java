/*
 * Draws gnat swarms around the crowns of up to three nearby giant trees. tick() eases separate day
 * and night strengths toward targets set by the time of day and rain, and re-picks the nearest
 * trees every 20 ticks. render() and renderGlow() then draw a dark or a glowing pass through
 * draw(), which times drawInner(). Every swarm and particle position is computed fresh each frame
 * from the time and hashed seeds, so no per-particle state is kept.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereGiantLife;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 巨大樹の樹冠のまわりを飛ぶ羽虫の群れ。
 *
 * 昼は暗い粒、夜は光る粒で描く。
 */
final class CanopyGnats {
    /** 群れをつける巨大樹の最大本数。 */
    private static final int MAX_TREES = 3;

    /** 近くの巨大樹。20 tick ごとに選び直す。 */
    private static List<GiantTrees.Info> trees = List.of();
    /** 昼と夜の群れの濃さ。0〜1。 */
    private static float day;
    private static float night;

    private CanopyGnats() {}

    static void clear() {
        trees = List.of();
        day = 0.0F;
        night = 0.0F;
    }

    static String describe() {
        GiantTrees.Info t = trees.isEmpty() ? null : trees.get(0);
        // Calling describe() also resets the timing counters through timing(). Tree details are
        // shown for the first listed tree only.
        String head = String.format("傘の羽虫 昼 %.2f 夜 %.2f 木 %d 描画 %s", day, night,
                trees.size(), timing());
        return head + (t == null ? ""
                : String.format("(軸 %.0f %.0f 根元 %d 先 %d 傘 %.0f)", t.axisX(), t.axisZ(),
                t.baseY(), t.topY(), t.crownRadius()));
    }

    /** 時刻と雨から昼・夜の濃さを更新し、近くの巨大樹を選び直す。 */
    static void tick(ClientLevel level, LocalPlayer player) {
        // With critters off, state is reset so swarms fade in from zero when critters are turned
        // back on.
        if (!VisualQuality.critters()) {
            clear();
            return;
        }
        AtmosphereGiantLife.GnatsParams gp = DesignData.atmosphere().giantLife().gnats();
        // 昼: fromHour から 0.75 時間で立ち上がり、toHour までの 0.75 時間で消える
        float hour = (float) (Math.floorMod(level.m_46468_(), 24000L) / 1000.0 + 6.0) % 24F;
        // This is the product of a rise ramp and a fall ramp. With fromHour 7, hour 7.3 gives 0.4
        // on the rise; the product is 1 only from fromHour + 0.75 to toHour - 0.75.
        float tod = Mth.m_14036_((hour - gp.fromHour()) / 0.75F, 0.0F, 1.0F)
                * Mth.m_14036_((gp.toHour() - hour) / 0.75F, 0.0F, 1.0F);
        // 雨の間は薄くする
        float wet = 1.0F - 0.8F * level.m_46722_(1.0F);
        // wet keeps 0.2 of the strength at full rain. day then moves 2% of the way to its target
        // each tick, giving a time constant of about 50 ticks.
        day += (tod * wet - day) * 0.02F;
        // 夜: toHour の後と fromHour の前で 1 時間かけて立ち上がる
        float night2day = Mth.m_14036_(((hour >= 12.0F ? hour - gp.toHour() : gp.fromHour() - hour)) / 1.0F, 0.0F, 1.0F);
        // Hours of 12 and later measure the time past toHour, and earlier hours the time before
        // fromHour, each ramping over one hour. With toHour 19, hour 19.5 gives 0.5. nightGlow
        // scales the peak, and night eases like day.
        night += (night2day * gp.nightGlow() * wet - night) * 0.02F;
        // While the list is empty it is refreshed every tick until some tree is found.
        if (level.m_46467_() % 20L == 0L || trees.isEmpty()) {
            trees = GiantLifeTrees.nearest(player.m_20185_(), player.m_20189_(), gp.maxDistance(), MAX_TREES);
        }
    }

    /** 昼の群れを描く。 */
    static void render(float partialTick, Vec3 cam, Vector3f viewRight, Vector3f viewUp) {
        // Below 0.01 the pass is skipped entirely.
        if (day > 0.01F) draw(partialTick, cam, viewRight, viewUp, false, day);
    }

    /** 夜の光る群れを描く。 */
    static void renderGlow(float partialTick, Vec3 cam, Vector3f viewRight, Vector3f viewUp) {
        if (night > 0.01F) draw(partialTick, cam, viewRight, viewUp, true, night);
    }

    /** 夜の光る群れが出ているか。 */
    static boolean glowing() {
        return night > 0.01F && !trees.isEmpty();
    }

    /** 描画時間の計測。timing() を呼ぶたびにリセットする。 */
    private static long nanos;
    private static int frames;

    static String timing() {
        // The average covers draw calls since the last report, with render() and renderGlow() each
        // counting as one.
        String report = frames > 0 ? String.format("%.3f ms/フレーム", nanos / 1.0E6 / frames) : "-";
        nanos = 0L;
        frames = 0;
        return report;
    }

    private static void draw(float partialTick, Vec3 cam, Vector3f viewRight, Vector3f viewUp, boolean glow, float strength) {
        long t0 = System.nanoTime();
        try {
            drawInner(partialTick, cam, viewRight, viewUp, glow, strength);
        } finally {
            // finally keeps the timing even if drawing throws.
            nanos += System.nanoTime() - t0;
            frames++;
        }
    }

    /**
     * 巨大樹ごとに swarms 個の群れを描く。最後の群れは幹の近く、ほかは樹冠の縁を回る。
     * 粒は群れの中心のまわりを回り、位置はすべて時刻とハッシュから決まる。
     */
    private static void drawInner(float partialTick, Vec3 cam, Vector3f viewRight, Vector3f viewUp, boolean glow, float strength) {
        if (!VisualQuality.critters() || trees.isEmpty()) {
            return;
        }
        AtmosphereGiantLife.GnatsParams gp = DesignData.atmosphere().giantLife().gnats();
        // The particle count per swarm comes from the quality tier, with the index capped at 2.
        int n = gp.counts()[Math.min(2, VisualQuality.atmosphereTier())];
        if (glow) {
            n = Math.max(1, n / 4); // 夜は粒を減らす
        }
        double time = Atmosphere.time(partialTick) / 20.0 * gp.speed();
        for (GiantTrees.Info t : trees) {
            // 木ごとの種
            float seed = Math.floorMod(GiantLifeTrees.key(t) * -7046029254386353131L >>> 40, 10000L) * 0.01F;
            // seed is the tree key mixed by a multiply, with its top 24 bits taken mod 10000 and
            // scaled to 0..99.99, so each tree gets a stable swarm layout.
            double r = t.crownRadius();
            double span = t.topY() - t.baseY();
            for (int i = 0; i < gp.swarms(); i++) {
                // Three hashes per swarm: h1 sets the start angle, h2 the turning direction and
                // height, and h3 the radius.
                float h1 = hash(seed + i * 7.31F), h2 = hash(seed + i * 3.17F + 5F), h3 = hash(seed + i * 1.91F + 9F);
                // The swarm centre slowly orbits the trunk axis, clockwise or counter-clockwise
                // depending on h2.
                double swirl = h1 * Mth.TWO_PI + time * 0.02 * (h2 < 0.5 ? -1.0 : 1.0);
                double bx, bz, by;
                // The last swarm index is the trunk swarm; with swarms = 1 it is the only swarm.
                if (i == gp.swarms() - 1) {
                    // 幹の近く、樹の高さの6割ほど
                    double radius = Math.max(6.0, r * 0.12) + h3 * 2.0;
                    // The radius is at least 6 or 12% of the crown radius, plus up to 2. The
                    // height is 60 to 75% of the trunk span above the base.
                    bx = t.axisX() + Math.cos(swirl) * radius;
                    bz = t.axisZ() + Math.sin(swirl) * radius;
                    by = t.baseY() + span * (0.6 + h2 * 0.15);
                } else {
                    // 樹冠の縁
                    double radius = r * (0.82 + h3 * 0.2);
                    // The centre sits at 82 to 102% of the crown radius and 0.3 to 0.5 crown radii
                    // below the top, bobbing ±2 blocks.
                    bx = t.axisX() + Math.cos(swirl) * radius;
                    bz = t.axisZ() + Math.sin(swirl) * radius;
                    by = t.topY() - r * (0.3 + h2 * 0.2) + Math.sin(time * 0.13 + i) * 2.0;
                }
                // 粒の大きさは距離に比例させ、遠くでも見える大きさを保つ
                double d = Math.sqrt((bx - cam.f_82479_) * (bx - cam.f_82479_) + (by - cam.f_82480_) * (by - cam.f_82480_)
                        + (bz - cam.f_82481_) * (bz - cam.f_82481_));
                // The half size is d × angular: with angular 0.01, a swarm 100 blocks away gives
                // 1.0 unless minHalf is larger. Glow then multiplies it by 1.4.
                float half = (float) Math.max(gp.minHalf(), d * gp.angular()) * (glow ? 1.4F : 1.0F); // 夜の粒はひと回り大きく
                float spread = gp.spread();
                for (int k = 0; k < n; k++) {
                    // r1 sets orbit distance and phase and also mixes in the tree seed, r2 sets
                    // direction and height offset, and r3 sets speed. r2 and r3 depend only on the
                    // swarm and particle index.
                    float r1 = hash(i * 13.7F + k * 1.7F + seed), r2 = hash(i * 5.9F + k * 3.1F + 11F), r3 = hash(i * 2.3F + k * 5.3F + 23F);
                    // 外側の粒ほど遅く回る
                    double off = spread * (0.15 + 0.85 * Math.sqrt(r1));
                    // Distance runs from 0.15 to 1.0 of spread. The speed divisor goes from 0.55
                    // at the inside to 1.4 at the rim, so rim particles turn about 2.5 times
                    // slower.
                    double ang = time * ((r2 < 0.5 ? -1.0 : 1.0) * (1.2 + 2.0 * r3) / (0.4 + off / spread)) + r1 * 40.0;
                    double gx = bx + Math.cos(ang) * off;
                    // Z is squashed to 0.8, making the orbit an ellipse.
                    double gz = bz + Math.sin(ang) * off * 0.8;
                    // The vertical offset is ±depth/2 from r2, plus a ±0.4 sine bob.
                    double gyo = by + (r2 - 0.5) * gp.depth() + Math.sin(time * (1.5 + 2.5 * r1) + k) * 0.4;
                    if (glow) {
                        // 粒ごとに位相をずらして明滅させる
                        float twinkle = 0.5F + 0.5F * Mth.m_14031_((float) (time * (2.0 + 3.0 * r3) + k * 1.3));
                        // twinkle is squared, so dim phases last longer and alpha peaks at 0.8 ×
                        // strength.
                        LifeSprites.dot(gx, gyo, gz, half, viewRight, viewUp, 0.45F, 0.95F, 0.75F, 0.8F * strength * twinkle * twinkle);
                    } else {
                        LifeSprites.dot(gx, gyo, gz, half, viewRight, viewUp, 0.07F, 0.07F, 0.05F, 0.8F * strength);
                    }
                }
            }
        }
    }

    private static float hash(float seed) {
        // Returns the fractional part of a scaled sine, a value in [0, 1) that repeats for the
        // same seed.
        float v = Mth.m_14031_(seed * 12.9898F) * 43758.547F;
        return v - Mth.m_14143_(v);
    }

}
