/*
 * Client-side St. Elmo's fire effects, driven by one shared tick counter. tick() advances that
 * counter, fires any omens whose delay has run out, turns storm strength into `amount`, expires
 * old tips and looks for new ones on tree crests around the player. render() draws the tips, the
 * flames over giant tree crowns and the flames on held conductors. renderOmens() draws the pending
 * omen glows. Every flame goes through glow(), whose flicker and streak shapes are seeded so they
 * stay steady between frames within a tick bucket. clear() empties both lists and zeroes `amount`
 * but leaves the tick counter running.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.WeatherLookEye;
import com.veltera.overgrownvegetation.network.CloudStrikePayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * St. Elmo's fire: flickering glows on the crests of jutting trees, omen glows before
 * cloud strikes, and flames on held conductors. Client-only cosmetics with a bounded tip list.
 */
final class StElmo {
    private StElmo() {}

    /** Items that carry a flame at their tip when held. */
    static final TagKey<Item> CONDUCTORS = TagKey.m_203882_(Registries.f_256913_,
            OvergrownVegetation.id("st_elmo_conductors"));

    /**
     * Lightning omen: queues a glow above the strike target that grows for the configured
     * number of ticks, then runs {@code fire}.
     * Returns whether an omen was queued (target is a tree block), so the caller knows
     * whether it still has to strike by itself.
     */
    static boolean omen(CloudStrikePayload cloud, Runnable fire) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // A hitY of Integer.MIN_VALUE marks a strike with no target. At most six omens can wait at
        // once. Any false return means the caller has to strike by itself.
        if (level == null || mc.f_91074_ == null || !Atmosphere.enabled(level)
                || cloud.hitY() == Integer.MIN_VALUE || OMENS.size() >= 6) return false;
        WeatherLookEye.Params eye = WeatherLook.storm();
        int duration = Math.round(eye.f("elmoOmenTicks"));
        double px = cloud.x() - mc.f_91074_.m_20185_();
        double pz = cloud.z() - mc.f_91074_.m_20189_();
        // Compares squared distances, so no square root is needed. A configured duration of zero
        // or less turns omens off.
        if (duration <= 0 || px * px + pz * pz > eye.f("elmoOmenRange") * eye.f("elmoOmenRange")) return false;
        // Only leave tells on trees.
        BlockState under = level.m_8055_(BlockPos.m_274561_(cloud.x(), cloud.hitY() - 1, cloud.z()));
        if (!under.m_204336_(BlockTags.f_13035_) && !under.m_204336_(ModTags.OVERGROWN_LEAVES)
                && !under.m_204336_(BlockTags.f_13106_) && !under.m_204336_(ModTags.GIANT_WOOD)) return false;
        Omen o = new Omen();
        o.x = cloud.x(); o.y = cloud.hitY() + 0.2; o.z = cloud.z();
        // `born` holds the current tick count, and tickOmens() measures elapsed time against it.
        o.born = ticks; o.life = duration; o.seed = cloud.seed(); o.fire = fire;
        OMENS.add(o);
        return true;
    }
    private static final class Omen { double x; double y; double z; int born; int life; long seed; Runnable fire; }
    private static final List<Omen> OMENS = new ArrayList<>();

    /**
     * Runs each client tick from tick(). Each omen is removed through the iterator before its
     * strike runs, so a strike runs only once.
     */
    private static void tickOmens() {
        Iterator<Omen> it = OMENS.iterator();
        while (it.hasNext()) {
            Omen o = it.next();
            // This uses >=. An omen born at tick 100 with life 30 fires on the tick when the
            // counter reaches 130.
            if (ticks - o.born >= o.life) {
                it.remove();
                o.fire.run(); // the strike itself
            }
        }
    }

    /**
     * Render the omen glows. They grow and brighten as the strike approaches,
     * and their flicker speeds up.
     */
    static void renderOmens(RenderLevelStageEvent event, VertexConsumer lines) {
        if (OMENS.isEmpty()) return;
        WeatherLookEye.Params eye = WeatherLook.storm();
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        Vector3f right = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();
        double t = ticks + pt;
        float[] color = eye.rgb("elmoColor");
        // A dense-fog amount of 1 leaves 30% of the brightness.
        float gate = (1f - ForestPresence.underground()) * (1f - 0.7f * DenseFog.amount());
        for (Omen o : OMENS) {
            // The Math.max keeps a zero life from dividing by zero. frac goes from 0 at queue time
            // to 1 at the strike.
            float frac = Mth.m_14036_((float) (t - o.born) / Math.max(1f, o.life), 0f, 1f);
            float distCam = (float) Math.sqrt(cam.m_82531_(o.x, o.y, o.z));
            // Size grows with frac squared, from 35% to 100% of elmoOmenSize. It is then scaled up
            // with camera distance, doubling at 60 blocks.
            float size = eye.f("elmoOmenSize") * (0.35f + 0.65f * frac * frac) * (1f + distCam / 60f);
            // Brightness rises linearly from 35% to 100%. The flicker clock runs up to four times
            // faster as frac reaches 1.
            float alpha = gate * (0.35f + 0.65f * frac)
                    * (0.7f + 0.3f * flicker(o.seed, t * (1.0 + 3.0 * frac)));
            glow(lines, (float) (o.x - cam.f_82479_), (float) (o.y - cam.f_82480_), (float) (o.z - cam.f_82481_),
                    size, alpha, color, right, up, o.seed, t * (1.0 + 2.0 * frac));
        }
    }

    /**
     * A single crest glow, in block-centre world coordinates, with a lifetime in ticks and its own
     * flicker seed.
     */
    private static final class Tip {
        double x; double y; double z;
        int born; int life; long seed;
    }
    private static final List<Tip> TIPS = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Shared clock for tip and omen ages. It only ever increments.
     */
    private static int ticks;
    /**
     * Effect strength from 0 to 1, set in tick() and read by render() and describe().
     */
    private static float amount;

    static void clear() {
        TIPS.clear();
        OMENS.clear();
        amount = 0f;
    }

    static void tick(ClientLevel level, LocalPlayer player, float strength) {
        ticks++;
        tickOmens();
        WeatherLookEye.Params eye = WeatherLook.storm();
        float from = eye.f("elmoFrom");
        // Strength maps linearly from elmoFrom to 1. For example, from = 0.5 and strength = 0.75
        // give 0.25 / 0.5 = 0.5. The 0.05 floor keeps the divisor from nearing zero when elmoFrom
        // is close to 1.
        amount = strength <= from ? 0f
                : Mth.m_14036_((strength - from) / Math.max(0.05f, 1f - from), 0f, 1f);
        // Tips expire once their age is strictly greater than their life. Expiry runs even when
        // amount is zero, so the tips die out.
        TIPS.removeIf(t -> ticks - t.born > t.life);
        if (amount <= 0f) return;
        // The cap ranges from 40% to 100% of elmoCount. For example, a count of 20 at amount 0.5
        // gives round(20 × 0.7) = 14.
        int cap = Math.round(eye.f("elmoCount") * (0.4f + 0.6f * amount));
        int range = Math.round(eye.f("elmoRange"));
        // At most six random columns are tried per tick.
        for (int attempt = 0; attempt < 6 && TIPS.size() < cap; attempt++) {
            // Picks a column in a square of side 2·range+1 centred on the player. Random.nextInt
            // throws unless range is at least zero.
            int x = Mth.m_14107_(player.m_20185_()) + RANDOM.nextInt(range * 2 + 1) - range;
            int z = Mth.m_14107_(player.m_20189_()) + RANDOM.nextInt(range * 2 + 1) - range;
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Skips columns whose surface lies at or just above the world floor.
            if (top <= level.m_141937_() + 1) continue;
            // top is the first free Y, so top-1 is the highest blocking block in the column.
            BlockState state = level.m_8055_(new BlockPos(x, top - 1, z));
            if (!state.m_204336_(BlockTags.f_13035_) && !state.m_204336_(ModTags.OVERGROWN_LEAVES)
                    && !state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(ModTags.GIANT_WOOD)) continue;
            // local high point (+-4 ring), and jutting enough to see
            boolean crest = true;
            int ringLow = top;
            for (int i = 0; i < 8 && crest; i++) {
                // Eight ring points, 45 degrees apart at radius 4. For example, i = 1 gives
                // round(2.83) = 3 on each axis.
                int rx = x + Math.round(Mth.m_14089_(i * (float) Math.PI / 4f) * 4f);
                int rz = z + Math.round(Mth.m_14031_(i * (float) Math.PI / 4f) * 4f);
                int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, rx, rz);
                // The loop stops at the first ring column taller than this one.
                crest = h <= top;
                ringLow = Math.min(ringLow, h);
            }
            // The column must stand at least 3 blocks above the lowest ring column.
            if (!crest || top - ringLow < 3) continue;
            boolean crowded = false;
            for (Tip t : TIPS) {
                // This is a square test: a tip within 3 blocks on both axes counts as crowding.
                crowded |= Math.abs(t.x - (x + 0.5)) < 3 && Math.abs(t.z - (z + 0.5)) < 3;
            }
            if (crowded) continue;
            Tip tip = new Tip();
            tip.x = x + 0.5; tip.y = top + 0.15; tip.z = z + 0.5;
            // Lifetimes run from 80 to 279 ticks.
            tip.born = ticks; tip.life = 80 + RANDOM.nextInt(200); tip.seed = RANDOM.nextLong();
            TIPS.add(tip);
        }
    }

    /** Per-tip flicker: slow wave + rare hard stutters (the discharge glitch). */
    private static float flicker(long seed, double t) {
        // Only the low 16 bits of the seed set the phase, so each tip waves out of step with the
        // others.
        double phase = (seed & 0xffff) * 0.001;
        // The two sines give a value between 0.24 and 1.0 around 0.62.
        double wave = 0.62 + 0.22 * Math.sin(t * 1.9 + phase * 7)
                + 0.16 * Math.sin(t * 4.3 + phase * 13);
        // The hash changes every two ticks. About 12% of those buckets drop the brightness to 15%.
        long h = (long) Math.floor(t / 2.0) * 0x9e3779b97f4a7c15L + seed;
        h = (h ^ (h >>> 29)) * 0xbf58476d1ce4e5b9L;
        float stutter = ((h ^ (h >>> 32)) & 0xffff) / 65535f < 0.12f ? 0.15f : 1f;
        return (float) Mth.m_14008_(wave, 0.0, 1.0) * stutter;
    }

    static void render(RenderLevelStageEvent event, VertexConsumer lines) {
        if (amount <= 0f) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return;
        WeatherLookEye.Params eye = WeatherLook.storm();
        float pt = event.getPartialTick();
        float night = SunLight.night(level, pt);
        // Daytime brightness is elmoDay, interpolated up to full strength at night, then dimmed
        // underground and in dense fog.
        float alpha = eye.f("elmoAlpha") * amount
                * Mth.m_14179_(night, eye.f("elmoDay"), 1f)
                * (1f - ForestPresence.underground()) * (1f - 0.7f * DenseFog.amount());
        // Nearly invisible glows are skipped before any geometry work.
        if (alpha <= 0.004f) return;

        Vec3 cam = event.getCamera().m_90583_();
        Vector3f right = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();
        double t = ticks + pt;
        float size = eye.f("elmoSize");
        float[] color = eye.rgb("elmoColor");
        for (Tip tip : TIPS) {
            float life = (float) (t - tip.born);
            // Fades in over the first 8 ticks and out over the last 12. For example, with life 80
            // at age 74, the fade is (80 − 74) / 12 = 0.5.
            float fade = Mth.m_14036_(life / 8f, 0f, 1f)
                    * Mth.m_14036_((tip.life - life) / 12f, 0f, 1f);
            // Distance scaling doubles the size at 20 blocks, which keeps far tips visible.
            float distCam = (float) Math.sqrt(cam.m_82531_(tip.x, tip.y, tip.z));
            glow(lines, (float) (tip.x - cam.f_82479_), (float) (tip.y - cam.f_82480_),
                    (float) (tip.z - cam.f_82481_), size * (1f + distCam / 20f),
                    alpha * fade * flicker(tip.seed, t), color, right, up, tip.seed, t);
        }
        // Giant tree crowns within range get a flame above their top.
        float giantRange = eye.f("elmoGiantRange");
        if (giantRange > 0f) {
            for (GiantTrees.Info giant : GiantTrees.all()) {
                double dx = giant.axisX() - cam.f_82479_;
                double dz = giant.axisZ() - cam.f_82481_;
                double horiz = Math.hypot(dx, dz);
                if (horiz > giantRange || giant.topY() <= 0) continue;
                // Derived from the crown's origin, so each giant keeps the same flicker from frame
                // to frame.
                long seed = giant.originX() * 341873128712L + giant.originZ() * 132897987541L;
                float distCam = (float) Math.sqrt(dx * dx + dz * dz
                        + (giant.topY() - cam.f_82480_) * (giant.topY() - cam.f_82480_));
                // Full strength within 70% of the range, smoothly fading over the outer 30%.
                float inRange = 1f - SunLight.smooth(
                        Mth.m_14036_((float) (horiz / giantRange - 0.7) / 0.3f, 0f, 1f));
                // The flame sits 1.2 blocks above the crown top. Its size doubles at 90 blocks
                // from the camera.
                glow(lines, (float) dx, (float) (giant.topY() + 1.2 - cam.f_82480_), (float) dz,
                        eye.f("elmoGiantSize") * (1f + distCam / 90f),
                        alpha * inRange * flicker(seed, t),
                        color, right, up, seed, t);
            }
        }
        // Held conductors under open sky: a flame at the held tip.
        for (Player other : level.m_6907_()) {
            // Players beyond 48 blocks of the camera are skipped, compared as squared distance
            // (2304).
            if (other.m_5833_() || other.m_20145_()
                    || other.m_20238_(cam) > 48 * 48) continue;
            if (!other.m_21205_().m_204117_(CONDUCTORS)) continue;
            if (!level.m_45527_(BlockPos.m_274561_(other.m_20185_(), other.m_20188_() + 0.5, other.m_20189_()))) continue;
            Vec3 tip = heldTip(mc, event, other, pt);
            // True only for the local player in first-person view.
            boolean self = other == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            // In first person the flame is drawn smaller.
            glow(lines, (float) (tip.f_82479_ - cam.f_82479_), (float) (tip.f_82480_ - cam.f_82480_),
                    (float) (tip.f_82481_ - cam.f_82481_),
                    self ? size * 0.14f : size * 0.5f,
                    alpha * flicker(other.m_19879_() * 7919L, t), color, right, up, other.m_19879_(), t);
        }
    }

    /** Tip of the held rod in world space. */
    private static Vec3 heldTip(Minecraft mc, RenderLevelStageEvent event, Player player, float pt) {
        // +1 for the right arm and −1 for the left. This flips the sideways offset in both views.
        float side = player.m_5737_() == HumanoidArm.RIGHT ? 1f : -1f;
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            // First person: in front of the camera, offset toward the holding hand.
            Vec3 cam = event.getCamera().m_90583_();
            Vector3f look = event.getCamera().m_253058_();
            Vector3f right = event.getCamera().m_252775_();
            Vector3f up = event.getCamera().m_253028_();
            float ahead = 0.62f;
            float sideways = 0.33f * side;
            float lift = 0.05f;
            // The point is 0.62 ahead along the look vector and 0.33 along the camera's side
            // vector, signed by the arm, plus a slight lift.
            return new Vec3(cam.f_82479_ + look.x() * ahead - right.x() * sideways + up.x() * lift,
                    cam.f_82480_ + look.y() * ahead - right.y() * sideways + up.y() * lift,
                    cam.f_82481_ + look.z() * ahead - right.z() * sideways + up.z() * lift);
        }
        // The interpolated body yaw gives the forward vector (−sin, cos) and the side vector
        // (−cos, −sin). Together they place the flame 0.5 ahead, 0.38 to the side and 1.45 above
        // the player's position.
        float bodyYaw = Mth.m_14179_(pt, player.f_20884_, player.f_20883_) * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(bodyYaw);
        double fz = Mth.m_14089_(bodyYaw);
        double rx = -Mth.m_14089_(bodyYaw);
        double rz = -Mth.m_14031_(bodyYaw);
        Vec3 feet = player.m_20318_(pt);
        return new Vec3(feet.f_82479_ + rx * 0.38 * side + fx * 0.5, feet.f_82480_ + 1.45,
                feet.f_82481_ + rz * 0.38 * side + fz * 0.5);
    }

    /**
     * Draws a flame: a wide tinted halo, a brighter core above it, and four
     * flickering streaks rising from the base.
     */
    private static void glow(VertexConsumer lines, float cx, float cy, float cz, float size,
                             float alpha, float[] color, Vector3f right, Vector3f up,
                             long seed, double t) {
        // Shares the 0.004 cut-off used in render().
        if (alpha <= 0.004f) return;
        // Each core channel is raised and clamped at 1, so the core is brighter than the halo.
        float heartR = Math.min(1f, color[0] + 0.30f);
        float heartG = Math.min(1f, color[1] + 0.20f);
        float heartB = Math.min(1f, color[2] + 0.10f);
        // Wide tinted halo.
        WeatherShapes.glowDisc(lines, cx, cy + size * 0.4f, cz, size * 4.5f, 1.25f, right, up,
                color[0], color[1], color[2], alpha * 0.22f);
        // Brighter core.
        WeatherShapes.glowDisc(lines, cx, cy + size * 0.3f, cz, size * 1.30f,
                1.30f, right, up, heartR, heartG, heartB, alpha * 0.85f);
        // Streaks re-roll their direction every two ticks.
        Random rnd = new Random(seed * 31L + (long) Math.floor(t / 2.0));
        // Streaks fade from the core colour at the base to a transparent tail.
        float[] tip = {heartR, heartG, heartB, alpha * 0.8f};
        float[] tail = {color[0], color[1], color[2], 0f};
        for (int i = 0; i < 4; i++) {
            // The tilt is within ±0.75 radians of vertical, and the length is 2 to 5 times size.
            // Sideways reach uses sin and height uses cos.
            float spread = (rnd.nextFloat() - 0.5f) * 1.5f;
            float reach = size * (2.0f + 3.0f * rnd.nextFloat());
            float alongNow = Mth.m_14031_(spread) * reach;
            float upNow = Mth.m_14089_(spread) * reach;
            WeatherShapes.glowLine(lines,
                    cx, cy, cz,
                    cx + right.x() * alongNow + up.x() * upNow * 0.2f,
                    cy + upNow,
                    cz + right.z() * alongNow + up.z() * upNow * 0.2f,
                    size * 0.45f, size * 0.08f, tip, tail);
        }
    }

    /** Debug text: position and distance of the nearest tip, and the yaw/pitch to look at it. */
    static String nearest(LocalPlayer player) {
        Tip best = null;
        for (Tip tip : TIPS) {
            // Compares squared distances to find the closest tip. It returns the fallback text
            // when there are no tips.
            if (best == null || player.m_20275_(tip.x, tip.y, tip.z) < player.m_20275_(best.x, best.y, best.z)) {
                best = tip;
            }
        }
        if (best == null) return "木の先なし";
        double dx = best.x - player.m_20185_();
        double dy = best.y - player.m_20188_();
        double dz = best.z - player.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Minecraft convention: yaw 0 = south(+Z), east = -90 / west = 90; pitch 0 = horizontal.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is negative when the tip is above the eye, so looking up is negative.
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        return String.format("木の先 %.1f %.1f %.1f 距離 %.0f 見る向き yaw %.0f pitch %.0f",
                best.x, best.y, best.z, dist, yaw, pitch);
    }

    static String describe() {
        return String.format("セントエルモ %.2f・木の先 %d", amount, TIPS.size());
    }
}
