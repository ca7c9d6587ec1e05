/*
 * Draws a full-screen overlay while PhyllosensGazeEdge reports the player as watched: a dark
 * vignette that can pulse like a heartbeat, a swarm of eyes set along the screen edges, and now
 * and then a single eye nearer the centre. All state is static and is advanced by render, once per
 * frame. Each frame it turns wall-clock time into capped seconds, moves presence and habit toward
 * their targets, rebuilds the seeded layout when the wanted eye count changes, and batches every
 * eye into one textured quad buffer. ensureShape reads the eye shape from the atlas lazily before
 * the first draw. eye() sets shared transform fields that quad() and vertex() read while that
 * eye's rows are emitted.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** 見られているとき画面の端から無数の目 */
public final class PhyllosensGazeEyes {
    /**
     * Upper bound of the edge swarm; render scales it by the clamped eyeScale, so 0.5 gives 20
     * eyes.
     */
    static final int EYES = 40;
    static final float FULL_SECONDS = 6.0F;
    static final float LINGER_SECONDS = 4.0F;
    /**
     * Eye size per atlas texel is base = min(sw, sh) / 360 * DOT, so a short side of 1080 gives
     * 2.7 units per texel before each eye's scale.
     */
    static final float DOT = 0.9F;
    /**
     * Squared in build, so base sizes spread only ±0.36 around 1 before the big-eye factor.
     */
    static final float SIZE_SPREAD = 0.6F;
    static final float BIG_CHANCE = 0.12F;
    static final float ANGLE_DEG = 70.0F;
    /**
     * Largest inset from the screen edge, as a fraction of the short side.
     */
    static final float BAND = 0.16F;
    static final float EYE_ALPHA = 0.7F;
    static final float EDGE_DARK = 0.6F;
    static final long LAYOUT_SEED = 7L;
    static final float OPEN_SPEED = 3.5F;
    static final float CLOSE_SPEED = 2.2F;
    static final float STUBBORN_CLOSE_SPEED = 9.0F;
    static final float STUBBORN_CHANCE = 0.1F;
    /**
     * Length in seconds of the shared blink after a mark; eyes are fully shut at its midpoint,
     * 0.11 s.
     */
    static final float MARK_BLINK = 0.22F;
    /**
     * After a mark, each eye waits up to SNAP_DELAY, then turns its pupil to the screen centre
     * over SNAP_TURN seconds.
     */
    static final float SNAP_DELAY = 0.12F;
    static final float SNAP_TURN = 0.08F;
    /**
     * Pupil offsets are in atlas texels: WANDER bounds idle drifting, LOOK bounds the look-at
     * offset.
     */
    static final float WANDER_X = 9.0F;
    static final float WANDER_Y = 3.0F;
    static final float LOOK_X = 11.0F;
    static final float LOOK_Y = 4.0F;
    static final float TWITCH_SECONDS = 0.12F;
    static final float TWITCH_MIN = 2.0F;
    static final float TWITCH_RANGE = 7.0F;
    /**
     * Heart rate is 50 bpm at zero presence and 110 at full, eased toward HABIT_BPM as habit
     * grows.
     */
    static final float BPM_MIN = 50.0F;
    static final float BPM_RANGE = 60.0F;
    static final float BEAT_BASE = 0.72F;
    static final float BEAT_GAIN = 0.4F;
    static final float STEADY = 0.85F;
    /**
     * Centre eyes only start once presence passes INNER_FROM; the first waits INNER_FIRST seconds,
     * later ones INNER_MIN plus up to INNER_RANGE.
     */
    static final float INNER_FROM = 0.5F;
    static final float INNER_FIRST = 3.0F;
    static final float INNER_MIN = 3.0F;
    static final float INNER_RANGE = 5.0F;
    static final float INNER_LIFE = 0.55F;
    static final float INNER_NEAR = 0.12F;
    static final float INNER_FAR = 0.24F;
    static final float INNER_WIDE = 1.6F;
    static final float INNER_ALPHA = 0.7F;
    /**
     * Habit only starts growing once ticksSinceMark reaches this count.
     */
    static final int HABIT_AFTER_TICKS = 200;
    static final float HABIT_FADE_SECONDS = 8.0F;
    static final float HABIT_CLOSE_SPEED = 0.8F;
    static final float HABIT_BPM = 46.0F;
    static final float HABIT_BEAT_GAIN = 0.4F;
    static final float HABIT_INNER_SLOWER = 1.5F;
    private static final ResourceLocation ATLAS = OvergrownVegetation.id("textures/gui/phyllosens_gaze_eyes.png");
    private static final float ATLAS_W = 128.0F;
    private static final float ATLAS_H = 64.0F;
    /**
     * The top-left 64 by 32 texels hold the lid frame, texels INSIDE_U further right hold the
     * inside, and pupils start at PUPIL_U, PUPIL_V, the large one PUPIL_STEP further right.
     */
    private static final int INSIDE_U = 64;
    private static final int PUPIL_U = 2;
    private static final int PUPIL_V = 34;
    private static final int PUPIL_STEP = 12;
    private static final int PUPIL_W = 9;
    private static final int PUPIL_H = 13;
    /**
     * One texel sampled for the flat inside fill of partly open eyes, tinted by IN_R, IN_G, IN_B
     * at IN_A times the eye alpha.
     */
    private static final float WHITE_U = 31.0F / 128.0F;
    private static final float WHITE_V = 37.0F / 64.0F;
    private static final float IN_R = 8.0F / 255.0F;
    private static final float IN_G = 10.0F / 255.0F;
    private static final float IN_B = 3.0F / 255.0F;
    private static final float IN_A = 0.92F;
    private static final int RING_SEGMENTS = 64;
    /**
     * Column bounds of the pupil's elliptical mask for each pupil row, filled by the static block.
     */
    private static final int[] PUPIL_C0 = new int[PUPIL_H];
    private static final int[] PUPIL_C1 = new int[PUPIL_H];
    /**
     * Per atlas row, flat pairs of [start, end) columns where the inside shows; null until
     * ensureShape runs, which also makes it the load-once flag.
     */
    private static int[][] inside;
    /**
     * True for rows holding at least one opaque lid texel.
     */
    private static boolean[] lidRow;

    private static final class Eye {
        /**
         * Position along the screen perimeter, 0 to 1, clockwise from the top-left corner.
         */
        float t;
        float depth;
        float scale;
        float rot;
        /**
         * Presence level at which this eye opens.
         */
        float appear;
        float blinkPhase;
        float blinkEvery;
        float wanderA, wanderB;
        float wanderS;
        float twitchNext;
        float twitch;
        float snapDelay;
        /**
         * Current openness 0 to 1, stepped toward the wanted value in render each frame.
         */
        float open;
        boolean flip;
        /**
         * Stubborn eyes stay open while unwatched presence remains above 0.02, then shut at the
         * fast STUBBORN_CLOSE_SPEED.
         */
        boolean stubborn;
        /**
         * Calm eyes close once habit exceeds calmAt.
         */
        boolean calm;
        float calmAt;
        float jx, jy, jp; // けいれん中のずれ（フレームごとに振り直す）
    }
    /**
     * Sorted by scale so larger eyes are drawn later and cover smaller ones; depth testing is off
     * while drawing.
     */
    private static Eye[] eyes = new Eye[0];
    /**
     * Eye count the current layout was built for; -1 forces a build on the first frame that gets
     * that far.
     */
    private static int builtFor = -1;
    private static final Random RNG = new Random();
    /**
     * Last frame's millisecond time; negative makes the first frame's dt zero.
     */
    private static long lastMillis = -1L;
    private static float presence; // 0→1で群れが湧く（6秒でマックス、4秒で引く）
    private static float habit;    // 見られたまま放置したときの慣れ（0→1）
    /**
     * Heartbeat position in [0, 1), advanced by bpm / 60 per second.
     */
    private static float beatPhase;
    /**
     * Seconds of accumulated dt; drives blinks, wander and the jitter reroll, and reset does not
     * clear it.
     */
    private static float clock;
    /**
     * Seconds until the next centre eye may appear; it keeps falling while one is shown, so an
     * overdue one spawns as soon as the slot frees.
     */
    private static float innerNext = INNER_FIRST;
    /**
     * Index of the 1/60 s step the twitch offsets were last rolled for.
     */
    private static int jitterFrame = -1;
    private static float[] inner; // {x, y, 年齢(秒), 基準角}
    /**
     * Count and total nanoseconds of render calls that reach the end of drawing; early returns are
     * not counted.
     */
    public static long perfFrames;
    public static long perfNanos;

    // 瞳の楕円の各行で塗る列の範囲 [C0, C1)
    static {
        // Example: row 0 has ny = -0.923, so only |x - 4| <= 1.73 fits, giving columns 3 to 5 (C0
        // = 3, C1 = 6), while row 6 spans all 9 columns.
        for (int y = 0; y < PUPIL_H; y++) {
            int c0 = PUPIL_W;
            int c1 = 0;
            for (int x = 0; x < PUPIL_W; x++) {
                double nx = (x - 4) / 4.5;
                double ny = (y - 6) / 6.5;
                if (!(nx * nx + ny * ny > 1.0)) {
                    c0 = Math.min(c0, x);
                    c1 = Math.max(c1, x + 1);
                }
            }
            PUPIL_C0[y] = c0;
            PUPIL_C1[y] = c1;
        }
    }

    private PhyllosensGazeEyes() {
    }

    /** アトラスから内部の形を1回だけ読み、各行にまぶたがあるかも覚える */
    private static void ensureShape() {
        // After the first call, whether or not the read worked, inside is set and later calls
        // return here.
        if (inside != null) {
            return;
        }

        var lit = new boolean[32][64];
        // If the atlas cannot be read, lit stays all false, so no row gets a lid and the inside
        // becomes the whole lens shape.
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(ATLAS);
             NativeImage img = NativeImage.m_85058_(in)) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    lit[y][x] = ((img.m_84985_(x, y) >>> 24) != 0); // false=透明／true=不透明
                }
            }
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.warn("見られているときの目の絵を読めない: {}", e.toString());
        }
        inside = new int[32][];
        lidRow = new boolean[32];
        var buf = new int[64];
        for (int y = 0; y < 32; y++) {
            int n = 0;
            int start = -1;
            // x runs one past the last column so a run touching the right edge is still closed and
            // stored.
            for (int x = 0; x <= 64; x++) {
                boolean in = false;
                if (x < 64) {
                    lidRow[y] |= lit[y][x];
                    // The lens is centred on column 32 with half-width 22, and on row 16 with
                    // half-height floor(8.5 * (1 - nx^2)); at x = 32 it covers rows 8 to 23, and
                    // by x = 11 the span is 0. A texel counts as inside only where the lid is
                    // transparent.
                    var nx = (x - 32) / 22.0;
                    if (Math.abs(nx) < 1.0) {
                        int span = (int) Math.floor(8.5 * (1.0 - nx * nx));
                        in = span >= 1 && y >= 16 - span && y < 16 + span && !lit[y][x];
                    }
                }
                if (in && start < 0) {
                    start = x;
                }
                if (!in && start >= 0) {
                    buf[n++] = start;
                    buf[n++] = x;
                    start = -1;
                }
            }
            // Trimmed copy so each row holds exactly its pairs; buf is reused across rows.
            inside[y] = Arrays.copyOf(buf, n);
        }
    }
    /**
     * Makes n eyes from the fixed seed, drawing 15 values per eye in the same order, so eye i gets
     * the same attributes whatever n is and a change of count only adds or drops eyes. New Eye
     * objects start closed, so a rebuild restarts every eye's opening.
     */
    private static void build(int n) {
        builtFor = n;
        long[] s = {LAYOUT_SEED};
        Eye[] arr = new Eye[n];
        for (int i = 0; i < n; i++) {
            Eye e = new Eye();
            // With SIZE_SPREAD 0.6 the base size ranges 0.64 to 1.36; about one eye in eight is
            // then scaled by 1.6.
            float size = 1.0F + (rnd(s) * 2.0F - 1.0F) * SIZE_SPREAD * SIZE_SPREAD;
            float factor = rnd(s) < BIG_CHANCE ? 1.6F : 1.0F;
            e.t = rnd(s);
            // Power 1.8 pushes most eyes close to the edge: a draw of 0.5 gives 0.29 of BAND.
            e.depth = (float) Math.pow(rnd(s), 1.8) * BAND;
            e.scale = Math.max(0.5F, size * factor);
            e.rot = (rnd(s) * 2.0F - 1.0F) * ANGLE_DEG * Mth.DEG_TO_RAD;
            e.flip = rnd(s) < 0.5F;
            e.appear = (float) Math.pow(rnd(s), 0.9);
            e.blinkPhase = rnd(s) * 10.0F;
            e.blinkEvery = 4.0F + rnd(s) * 6.0F;
            e.wanderA = rnd(s) * 6.28F;
            e.wanderB = rnd(s) * 6.28F;
            e.wanderS = 0.4F + rnd(s) * 0.8F;
            e.stubborn = rnd(s) < STUBBORN_CHANCE;
            e.twitchNext = 1.0F + rnd(s) * 6.0F;
            e.snapDelay = rnd(s) * SNAP_DELAY;
            arr[i] = e;
        }
        // 慣れで閉じる目（出現位置順に一つおき）
        Eye[] byT = arr.clone();
        // Every second eye in perimeter order becomes calm, so eyes closing from habit alternate
        // around the edge; calmAt = 0.9 * appear makes early-appearing ones calm first.
        Arrays.sort(byT, Comparator.comparingDouble(x -> x.t));
        for (int i = 0; i < n; i++) {
            byT[i].calm = (i & 1) == 1;

            byT[i].calmAt = byT[i].appear * 0.9F;
        }
        Arrays.sort(arr, Comparator.comparingDouble(x -> x.scale));
        eyes = arr;
    }

    /**
     * Park–Miller generator: multiply by 16807 modulo 2^31 - 1, then map the state to a float from
     * about 0 to 1; the state stays nonzero because the seed is nonzero and the modulus is prime.
     */
    private static float rnd(long[] s) {
        s[0] = s[0] * 16807L % 2147483647L;
        return (float) (s[0] - 1L) / 2.1474836E9F;
    }
    /**
     * Clears presence, habit and the centre eye and closes all eyes, so the next sighting starts
     * from nothing; clock, beatPhase and the layout are kept.
     */
    private static void reset() {
        presence = 0.0F;
        habit = 0.0F;
        inner = null;
        innerNext = INNER_FIRST;

        for (Eye e : eyes) {
            e.open = 0.0F;

        }
    }
    /** 群れを今すぐ全部出す */
    public static void showAllNow() {
        // Only presence jumps; eyes still open at OPEN_SPEED, so the swarm arrives within about
        // 0.3 s.
        presence = 1.0F;

    }

    /**
     * Timing and state updates run before the GUI-option check, so presence, habit and the beat
     * keep advancing even when nothing is drawn.
     */
    static void render(GuiGraphics graphics, float partialTick) {
        long start = System.nanoTime();
        Minecraft minecraft = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // dt is capped at 0.1 s so a stall does not jump presence or habit; lastMillis is stored
        // before any early return.
        float dt = lastMillis < 0L ? 0.0F : Math.min(0.1F, (now - lastMillis) / 1000.0F);
        lastMillis = now;
        boolean seen = PhyllosensGazeEdge.visible();
        // Fully off: clear state once and draw nothing. Unwatched with a nonnegative lostTicks,
        // the swarm stays and fades instead.
        if (!seen && PhyllosensGazeEdge.lostTicks() < 0L) {
            if (presence > 0.0F || inner != null) {
                reset();
            }

            return;
        }
        float pt = partialTick;
        float impact = PhyllosensGazeEdge.strength(pt);
        boolean marked = seen && PhyllosensGazeEdge.markTick() >= 0L;
        // Seconds since the mark, from game ticks plus partial tick at 20 per second; 3 ticks and
        // pt 0.4 give 0.17 s.
        float markAge = marked ? (PhyllosensGazeEdge.now() - PhyllosensGazeEdge.markTick() + pt) / 20.0F : 0.0F;
        clock += dt;
        if (seen) {
            // Presence climbs 1/6 per second while watched and falls 1/4 per second when not.
            presence = Math.min(1.0F, presence + dt / FULL_SECONDS);
        } else {
            presence = Math.max(0.0F, presence - dt / LINGER_SECONDS);
        }
        // Habit grows over 8 s once the mark is old enough, resets to 0 when watched without a
        // mark, and otherwise holds.
        if (marked && PhyllosensGazeEdge.ticksSinceMark() >= HABIT_AFTER_TICKS) {
            habit = Math.min(1.0F, habit + dt / HABIT_FADE_SECONDS);
        } else if (seen && !marked) {
            habit = 0.0F;
        }
        // A change of eye count rebuilds the layout and closes every eye.
        int target = Math.round(EYES * Mth.m_14036_(PhyllosensGazeEdge.eyeScale(), 0.0F, 1.0F));
        if (target != builtFor) {
            build(target);
        }
        boolean heart = PhyllosensGazeEdge.pulse();
        // With habit 0 and presence 1 this is 110 bpm; at habit 1 it is 46 whatever the presence.
        float bpm = Mth.m_14179_(habit, BPM_MIN + BPM_RANGE * presence, HABIT_BPM);
        beatPhase = (beatPhase + dt * bpm / 60.0F) % 1.0F;
        if (minecraft.f_91066_.f_92062_) {
            return;
        }
        // Impact alone can show the vignette at up to 0.6, even with no presence.
        float show = Math.max(presence, impact * 0.6F);
        // Keeps drawing while any eye or the centre eye is still closing, even after show reaches
        // zero.
        boolean anyOpen = inner != null;
        for (Eye e : eyes) {
            anyOpen |= e.open > 0.01F;
        }
        if (show <= 0.001F && !anyOpen) {
            return;
        }
        ensureShape();
        graphics.m_280262_();
        // Layout below uses these unscaled window sizes; vertex() and the vignette call divide by
        // scale.
        float scale = (float) minecraft.m_91268_().m_85449_();
        float sw = minecraft.m_91268_().m_85441_();
        float sh = minecraft.m_91268_().m_85442_();
        Matrix4f m = graphics.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (show > 0.001F) {
            float beat;
            if (heart) {
                // Two Gaussian bumps per beat at phase 0.05 and 0.25, the second 0.7 as tall; with
                // habit 0, beat peaks near 0.72 + 0.4 = 1.12 and rests at 0.72, and full habit
                // cuts the pulse gain to 0.4 of that.
                float b1 = (float) Math.exp(-Math.pow((beatPhase - 0.05F) / 0.05F, 2.0));
                float b2 = (float) Math.exp(-Math.pow((beatPhase - 0.25F) / 0.06F, 2.0)) * 0.7F;
                beat = BEAT_BASE + BEAT_GAIN * Mth.m_14179_(habit, 1.0F, HABIT_BEAT_GAIN) * (b1 + b2);
            } else {
                beat = STEADY;
            }
            // At full show and beat 1 the edge strength is 0.6.
            vignette(m, sw / scale, sh / scale, EDGE_DARK * ease(Mth.m_14036_(show, 0.0F, 1.0F)) * beat);
        }
        // Twitch offsets are rerolled once per 1/60 s of clock rather than per frame.
        if (jitterFrame != (int) (clock * 60.0F)) {
            jitterFrame = (int) (clock * 60.0F);
            for (Eye e : eyes) {
                e.jx = RNG.nextBoolean() ? -1.0F : 1.0F;
                e.jy = RNG.nextBoolean() ? -1.0F : 0.0F;
                e.jp = (RNG.nextFloat() * 2.0F - 1.0F) * 2.0F;
            }
        }
        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Screen units per atlas texel for an eye of scale 1.
        float base = Math.min(sw, sh) / 360.0F * DOT;
        for (Eye e : eyes) {
            boolean chill = e.calm && habit > e.calmAt;
            float want;
            // While watched, an eye opens at 98% of its appear value; once unwatched, a
            // non-stubborn eye stays open only while presence is at least appear.
            if (seen) {
                want = presence >= e.appear * 0.98F ? 1.0F : 0.0F;
            } else if (e.stubborn) {
                // A stubborn eye stays wanted while presence exceeds 0.02, or while it is nearly
                // open and presence is not yet zero.
                want = presence > 0.02F || e.open > 0.9F && presence > 0.0F ? 1.0F : 0.0F;
            } else {
                want = presence >= e.appear ? 1.0F : 0.0F;
            }
            if (chill) {
                want = 0.0F;
            }
            // Opening always uses OPEN_SPEED; closing uses the slow habit rate for calm eyes still
            // watched, the fast rate for stubborn eyes, otherwise CLOSE_SPEED.
            float rate = want > e.open ? OPEN_SPEED : chill && seen ? HABIT_CLOSE_SPEED : e.stubborn ? STUBBORN_CLOSE_SPEED : CLOSE_SPEED;
            // Steps toward want without overshoot: with dt 0.05 and rate 3.5, open rises 0.175 a
            // frame and reaches 1 in about 0.29 s.
            e.open += Math.signum(want - e.open) * Math.min(Math.abs(want - e.open), dt * rate);
            if (e.open <= 0.01F) {
                continue;
            }
            float apparent = e.open;
            float openness = ease(e.open);
            // Blinks fill the last 3% of each blinkEvery period: openness scales by |blink -
            // 0.985| / 0.015, shut at 0.985, so a 6 s period gives a 0.18 s blink.
            float blink = (clock + e.blinkPhase) % e.blinkEvery / e.blinkEvery;
            if (blink > 0.97F) {
                openness *= Math.abs((blink - 0.985F) / 0.015F);
            }
            if (marked && markAge < MARK_BLINK) {
                // V-shaped blink on mark: shut at markAge 0.11 s and open again by 0.22 s.
                openness *= Math.abs((markAge - MARK_BLINK / 2.0F) / (MARK_BLINK / 2.0F));
            }
            float ePix = Math.max(1.0F, base * e.scale);
            // Perimeter walk: top edge left to right, right edge down, bottom right to left, left
            // edge up, each inset by depth. At 1920 by 1080 with t 0.6, dist is 3600 and lands on
            // the bottom edge at x 1320.
            float dist = e.t * 2.0F * (sw + sh);
            float ex;
            float ey;
            float inset = e.depth * Math.min(sw, sh);
            if (dist < sw) {
                ex = dist;
                ey = inset;
            } else if ((dist -= sw) < sh) {
                ex = sw - inset;
                ey = dist;
            } else if ((dist -= sh) < sw) {
                ex = sw - dist;
                ey = sh - inset;
            } else {
                ex = inset;
                ey = sh - (dist - sw);
            }
            e.twitchNext -= dt;
            // A twitch lasts 0.12 s and the next comes 2 to 9 s later; the countdown only runs on
            // frames where this eye is open.
            if (e.twitchNext <= 0.0F) {
                e.twitch = TWITCH_SECONDS;

                e.twitchNext = TWITCH_MIN + RNG.nextFloat() * TWITCH_RANGE;
            }
            boolean jit = e.twitch > 0.0F;
            if (jit) {
                e.twitch -= dt;
                // During a twitch the eye shifts one texel size left or right and up by one or
                // zero, and the pupil shifts by jp texels.
                ex += e.jx * ePix;
                ey += e.jy * ePix;
            }
            float px = Mth.m_14031_(clock * e.wanderS + e.wanderA) * WANDER_X;
            float py = Mth.m_14031_(clock * e.wanderS * 0.7F + e.wanderB) * WANDER_Y;
            float snap = marked ? Mth.m_14036_((markAge - e.snapDelay) / SNAP_TURN, 0.0F, 1.0F) : 0.0F;
            if (snap > 0.0F) {
                // Angle to the screen centre minus the eye's own rotation, putting the pupil
                // offset in the eye's local frame; x is negated for flipped eyes because vertex()
                // mirrors local x.
                float raw = (float) Math.atan2(sh / 2.0F - ey, sw / 2.0F - ex) - e.rot;

                float ltx = Mth.m_14089_(raw) * LOOK_X;
                float lty = Mth.m_14031_(raw) * LOOK_Y;
                if (e.flip) {
                    ltx = -ltx;
                }
                // Blends from the wander offset to the look target as snap goes from 0 to 1.
                px += (ltx - px) * snap;
                py += (lty - py) * snap;
            }
            if (jit) {
                px += e.jp;
            }
            // Alpha reaches EYE_ALPHA once the eye is about 71% open.
            float a = EYE_ALPHA * Mth.m_14036_(apparent * 1.4F, 0.0F, 1.0F);
            // 瞳の位置は整数ピクセルに丸める
            int ppx = jsRound(px);
            int ppy = jsRound(py);
            // Pupil switches to the large sprite once the snap is past halfway.
            eye(bufferBuilder, m, scale, ex, ey, ePix, e.rot, e.flip, openness,
                    ppx, ppy, snap > 0.5F, a);
        }
        // 画面の中央寄りにときどき一つだけ目が開く
        if (target > 0 && PhyllosensGazeEdge.innerEyes()) {
            // The centre-eye timer runs only above INNER_FROM presence, and full habit slows it
            // 2.5 times.
            if (presence > INNER_FROM) {
                innerNext -= dt / (1.0F + HABIT_INNER_SLOWER * habit);
                if (inner == null && innerNext <= 0.0F) {
                    float at = RNG.nextFloat() * Mth.TWO_PI;
                    // Radius is 12% to 24% of the short side, stretched 1.6 times horizontally;
                    // the fourth entry is a rotation within ±0.8 rad.
                    float r = Math.min(sw, sh) * (INNER_NEAR + RNG.nextFloat() * (INNER_FAR - INNER_NEAR));
                    inner = new float[] {sw / 2.0F + Mth.m_14089_(at) * r * INNER_WIDE,
                            sh / 2.0F + Mth.m_14031_(at) * r,
                            0.0F, (RNG.nextFloat() * 2.0F - 1.0F) * 0.8F};

                    innerNext = INNER_MIN + RNG.nextFloat() * INNER_RANGE;
                }
            }
        } else {
            // Turning centre eyes off, or having no edge eyes, removes any centre eye at once.
            inner = null;
        }
        if (inner != null) {
            inner[2] += dt;
            float age = inner[2];
            // Opens over 0.12 s, stays open until 0.45 s, closes by 0.55 s, and is dropped on the
            // first frame past INNER_LIFE.
            float open = age < 0.12F ? age / 0.12F : age > INNER_LIFE - 0.1F ? Math.max(0.0F, (INNER_LIFE - age) / 0.1F) : 1.0F;
            // The centre eye always looks at the screen centre, with the large pupil and no wander
            // or flip.
            float raw = (float) Math.atan2(sh / 2.0F - inner[1], sw / 2.0F - inner[0]) - inner[3];
            // 中央寄りの目は薄めに描く
            eye(bufferBuilder, m, scale, inner[0], inner[1], Math.max(1.0F, base * 0.9F), inner[3],
                    false, open, jsRound(Mth.m_14089_(raw) * LOOK_X),
                    jsRound(Mth.m_14031_(raw) * LOOK_Y), true, INNER_ALPHA * 0.7F);
            if (age > INNER_LIFE) {
                inner = null;
            }
        }
        // Edge eyes and the centre eye share this one buffer, drawn with the atlas bound only when
        // the builder returns one.
        BufferBuilder.RenderedBuffer built = bufferBuilder.m_231168_();
        if (built != null) {
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, ATLAS);
            BufferUploader.m_231202_(built);
        }
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        perfFrames++;
        perfNanos += System.nanoTime() - start;
    }
    /**
     * Darkens the screen with two rings of 64 quads between 0.32, 0.694 and 1.0 of the
     * half-diagonal, so the outer ring reaches the corners. Alpha is 0 inside, 0.55 * edgeAlpha
     * mid and min(1, 1.2 * edgeAlpha) outside, interpolated across each quad; edgeAlpha 0.6 gives
     * 0.33 and 0.72. It ends its batch before render begins the eye batch on the same Tesselator
     * builder.
     */
    private static void vignette(Matrix4f m, float w, float h, float edgeAlpha) {
        float cx = w / 2.0F;
        float cy = h / 2.0F;
        float dx = (float) Math.hypot(w, h) / 2.0F;
        float[] rad = {0.32F * dx, 0.694F * dx, dx};
        float[] alp = {0.0F, edgeAlpha * 0.55F, Math.min(1.0F, edgeAlpha * 1.2F)};
        float[][] tone = {{14.0F / 255.0F, 10.0F / 255.0F, 4.0F / 255.0F}, {14.0F / 255.0F, 10.0F / 255.0F, 4.0F / 255.0F}, {6.0F / 255.0F, 5.0F / 255.0F, 2.0F / 255.0F}};
        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int r = 0; r < 2; ++r) {

            for (int segment = 0; segment < 64; ++segment) {

                float a0 = Mth.TWO_PI * segment / 64.0F;

                float a1 = Mth.TWO_PI * (segment + 1) / 64.0F;

                float cos0 = Mth.m_14089_(a0);

                float sin0 = Mth.m_14031_(a0);

                float cos1 = Mth.m_14089_(a1);

                float sin1 = Mth.m_14031_(a1);
                bufferBuilder.m_252986_(m, cx + cos0 * rad[r], cy + sin0 * rad[r], 0.0F).m_85950_(tone[r][0], tone[r][1], tone[r][2], alp[r]).m_5752_();
                bufferBuilder.m_252986_(m, cx + cos0 * rad[r + 1], cy + sin0 * rad[r + 1], 0.0F).m_85950_(tone[r + 1][0], tone[r + 1][1], tone[r + 1][2], alp[r + 1]).m_5752_();
                bufferBuilder.m_252986_(m, cx + cos1 * rad[r + 1], cy + sin1 * rad[r + 1], 0.0F).m_85950_(tone[r + 1][0], tone[r + 1][1], tone[r + 1][2], alp[r + 1]).m_5752_();
                bufferBuilder.m_252986_(m, cx + cos1 * rad[r], cy + sin1 * rad[r], 0.0F).m_85950_(tone[r][0], tone[r][1], tone[r][2], alp[r]).m_5752_();
            }
        }
        BufferBuilder.RenderedBuffer built = bufferBuilder.m_231168_();
        if (built == null) {
            return;
        }

        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferUploader.m_231202_(built);
    }
    // eye() で決めた配置・回転・反転を vertex() に渡す
    private static float ex, ey, eCos, eSin, ePix, eOx, eOy, eInv, eFlip;

    /**
     * Draws one eye in a 64 by 32 texel frame: stores centre, rotation, texel size, mirror and
     * 1/scale for vertex(), then emits quads. Openness squashes the eye to h rows centred on row
     * 16; the pupil keeps its size and only its vertical offset scales. Fully open eyes use a few
     * large quads and one lid quad; partly open ones go row by row.
     */
    private static void eye(BufferBuilder bufferBuilder, Matrix4f m, float scale,
                            float cx, float cy, float s, float rotation, boolean mirror,
                            float openness, int tgtX, int tgtY, boolean large, float a) {

        if (openness <= 0.02F || a <= 0.0F) {
            return;
        }

        // Example: openness 0.25 gives h 8 and top 12, so rows 12 to 19 are drawn.
        int h = Math.max(1, jsRound(32.0F * openness));
        int top = jsRound(16.0F - h / 2.0F);
        boolean showPupil = openness > 0.25F;
        // The pupil sits at frame column 28 + tgtX and row 10 + tgtY * openness.
        int ox = PUPIL_U + (large ? PUPIL_STEP : 0);

        int oy = PUPIL_V;
        int pDestX = 28 + tgtX;

        int pDestY = jsRound(10.0F + tgtY * openness);
        ex = cx;

        ey = cy;
        eCos = Mth.m_14089_(rotation);

        eSin = Mth.m_14031_(rotation);

        ePix = s;
        // Offsets put texel (32, 16) at the eye centre, rounded to whole units.
        eOx = jsRound(-64.0F * s / 2.0F);
        eOy = jsRound(-32.0F * s / 2.0F);
        eInv = 1.0F / scale;

        eFlip = mirror ? -1.0F : 1.0F;
        float va = IN_A * a;
        // 内部→瞳→上下まぶたの順
        if (h >= 32) {
            // Pupil rectangle clipped to the frame; it is empty if the pupil is pushed fully off.
            int px0 = Mth.m_14045_(pDestX, 0, 64);
            int px1 = Mth.m_14045_(pDestX + PUPIL_W, 0, 64);
            int py0 = Mth.m_14045_(pDestY, 0, 32);
            int py1 = Mth.m_14045_(pDestY + PUPIL_H, 0, 32);
            // 内部は瞳の矩形を除いた4枚の帯で塗る
            insideQuad(bufferBuilder, m, 0, 0, 64, py0, va);
            // The four strips around the pupil rectangle take their shape from the atlas region
            // INSIDE_U texels right, not from the inside runs.
            insideQuad(bufferBuilder, m, 0, py1, 64, 32, va);
            insideQuad(bufferBuilder, m, 0, py0, px0, py1, va);
            insideQuad(bufferBuilder, m, px1, py0, 64, py1, va);
            int run = -1;
            // Rows whose one inside run covers the whole pupil width merge into one tall pupil
            // quad; others clip the pupil to each run. The loop reaches py1, where full is false,
            // to flush a pending merged run.
            for (int dest = py0; dest <= py1; dest++) {
                boolean full = false;
                if (dest < py1 && px0 < px1) {
                    int[] sp = inside[dest];
                    for (int si = 0; si < sp.length; si += 2) {
                        full |= sp[si] <= px0 && sp[si + 1] >= px1;
                    }
                    if (!full) {
                        for (int si = 0; si < sp.length; si += 2) {
                            int lo = Math.max(sp[si], px0);
                            int hi = Math.min(sp[si + 1], px1);
                            if (lo < hi) {
                                pupilQuad(bufferBuilder, m, lo, dest, hi, dest + 1, ox - pDestX, oy - pDestY, va);
                            }
                        }
                    }
                }
                if (full && run < 0) {
                    run = dest;
                }
                if (!full && run >= 0) {
                    pupilQuad(bufferBuilder, m, px0, run, px1, dest, ox - pDestX, oy - pDestY, va);

                    run = -1;
                }
            }
            // The whole lid frame as one quad over everything else, from the top-left quarter of
            // the atlas.
            quad(bufferBuilder, m, 0.0F, 0.0F, 64.0F, 32.0F, 0.0F, 0.0F, 0.5F, 0.5F,
                    1.0F, 1.0F, 1.0F, a);
            return;
        }

        for (int i = 0; i < h; i++) {
            // Samples the 32 rows evenly into h rows: with h 8, rows 2, 6, 10 up to 30 are used,
            // so the shape is squashed, not cut.
            int dest = Math.min(31, (int) ((i + 0.5F) * 32.0F / h));
            int destY = top + i;
            int[] sp = inside[dest];
            // Pupil rows are tested on the screen row destY, not the sampled row, and use the
            // elliptical C0/C1 mask.
            boolean pupilRow = showPupil && destY >= pDestY && destY < pDestY + PUPIL_H;

            int c0 = pupilRow ? pDestX + PUPIL_C0[destY - pDestY] : 0;

            int c1 = pupilRow ? pDestX + PUPIL_C1[destY - pDestY] : 0;

            for (int si = 0; si < sp.length; si += 2) {
                int x0 = sp[si];
                int x1 = sp[si + 1];
                if (pupilRow && c1 > x0 && c0 < x1) {
                    // 瞳と重なる区間は左の内部・瞳・右の内部に分ける
                    int o0 = Math.max(x0, c0);
                    // Overlap of this run with the pupil; its quad samples the sprite texel at the
                    // same offset from pDestX and pDestY.
                    int o1 = Math.min(x1, c1);
                    if (x0 < o0) {

                        quad(bufferBuilder, m, x0, destY, o0, destY + 1, WHITE_U, WHITE_V, WHITE_U, WHITE_V, IN_R, IN_G, IN_B, va);
                    }

                    quad(bufferBuilder, m, o0, destY, o1, destY + 1,
                            (ox + o0 - pDestX) / ATLAS_W, (oy + destY - pDestY) / ATLAS_H,
                            (ox + o1 - pDestX) / ATLAS_W, (oy + destY - pDestY + 1) / ATLAS_H,
                            1.0F, 1.0F, 1.0F, va);
                    if (o1 < x1) {

                        quad(bufferBuilder, m, o1, destY, x1, destY + 1, WHITE_U, WHITE_V, WHITE_U, WHITE_V, IN_R, IN_G, IN_B, va);
                    }
                } else {
                    // Run untouched by the pupil, filled with the flat inside colour.
                    quad(bufferBuilder, m, x0, destY, x1, destY + 1, WHITE_U, WHITE_V, WHITE_U, WHITE_V, IN_R, IN_G, IN_B, va);
                }
            }
            // Lid texels of the sampled row cover the inside and pupil across the full width.
            if (lidRow[dest]) {
                float v = dest / ATLAS_H;
                quad(bufferBuilder, m, 0.0F, destY, 64.0F, destY + 1, 0.0F, v, 0.5F, v + 1.0F / ATLAS_H, 1.0F, 1.0F, 1.0F, a);
            }
        }

    }
    /** 内部の単色矩形（アトラスの右半分から取る） */
    private static void insideQuad(BufferBuilder bufferBuilder, Matrix4f m,
                                   int x0, int y0, int x1, int y1, float a) {

        // Skips empty strips, which occur when the pupil touches an edge of the frame.
        if (x0 >= x1 || y0 >= y1) {
            return;
        }

        quad(bufferBuilder, m, x0, y0, x1, y1, (INSIDE_U + x0) / ATLAS_W, y0 / ATLAS_H,
                (INSIDE_U + x1) / ATLAS_W, y1 / ATLAS_H, IN_R, IN_G, IN_B, a);
    }

    /**
     * du and dv shift a frame position to its sprite texel, so frame column pDestX maps to sprite
     * column ox.
     */
    private static void pupilQuad(BufferBuilder bufferBuilder, Matrix4f m,
                                  int x0, int y0, int x1, int y1, int du, int dv, float a) {

        quad(bufferBuilder, m, x0, y0, x1, y1,
                (x0 + du) / ATLAS_W, (y0 + dv) / ATLAS_H,
                (x1 + du) / ATLAS_W, (y1 + dv) / ATLAS_H, 1.0F, 1.0F, 1.0F, a);
    }

    /**
     * Emits the corners of one quad in outline order, in eye-local texel coordinates.
     */
    private static void quad(BufferBuilder bufferBuilder, Matrix4f m,
                             float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1,
                             float r, float g, float b, float a) {
        vertex(bufferBuilder, m, x0, y0, u0, v0, r, g, b, a);
        vertex(bufferBuilder, m, x0, y1, u0, v1, r, g, b, a);
        vertex(bufferBuilder, m, x1, y1, u1, v1, r, g, b, a);
        vertex(bufferBuilder, m, x1, y0, u1, v0, r, g, b, a);
    }

    /**
     * Local texel point to screen: scale by texel size plus the centre offset, mirror x, rotate
     * about the eye centre, then divide by the GUI scale.
     */
    private static void vertex(BufferBuilder bufferBuilder, Matrix4f m,
                               float lx, float ly, float u, float v, float r, float g, float b, float a) {

        float tx = (eOx + lx * ePix) * eFlip;

        float ty = eOy + ly * ePix;
        bufferBuilder.m_252986_(m, (ex + eCos * tx - eSin * ty) * eInv, (ey + eSin * tx + eCos * ty) * eInv, 0.0F)
                .m_7421_(u, v).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Smoothstep: 0, 0.5 and 1 stay fixed, while 0.25 becomes 0.156.
     */
    private static float ease(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Used for every pixel snap in eye() and for pupil offsets, so they all round the same way;
     * 2.5 gives 3.
     */
    private static int jsRound(float v) {
        return Mth.m_14143_(v + 0.5F); // .5 は上へ丸める
    }
}
