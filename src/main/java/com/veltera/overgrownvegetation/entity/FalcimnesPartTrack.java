/*
 * Loads one shared table of per-part position tracks from a JSON resource and samples it at
 * runtime. get() builds the table on first call; load() reads part names and sizes, named
 * animations made of frames at a fixed step, and optional posture and squeeze shapes. sample
 * overwrites an array with frames interpolated at a time, while addShape and addPosture add
 * weighted shape offsets on top, and squeezeArms blends the arm rotation keys. If the resource is
 * missing or fails to parse, a fallback table of nine parts with one idle frame is used instead.
 */
package com.veltera.overgrownvegetation.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * 部位の軌道表(falcimnes.parts.dat)の読み込みと補間サンプリング。
 * 読めない時は全部位を胴の芯に重ねる代替表を使う。
 */
public final class FalcimnesPartTrack {
    private static final String RESOURCE = "/assets/overgrown_vegetation/animations/falcimnes.parts.dat";
    static final String[] FALLBACK_NAMES = {"head", "neck_b", "neck_a", "arm_l", "blade_l", "arm_r", "blade_r", "abdomen_a", "abdomen_b"};
    /**
     * Built once by get() and kept for the rest of the run.
     */
    private static FalcimnesPartTrack instance;

    /**
     * Each frame row holds one value per component of every part, in part order.
     */
    private record Anim(double length, boolean loop, float[][] frames) {}

    /** 段階キーをqで補間して倍率を掛け、dstDへ加算またはdstFへ書き込む。 */
    private static void stepLerp(float[][] steps, float q, float scale, double[] dstD, float[] dstF) {
        // q is clamped to 0..1 and spread over the keys: with 5 keys, q = 0.3 gives tq = 1.2,
        // blending key 1 and key 2 at 0.2; q = 1 gives key 4 alone.
        float tq = Mth.m_14036_(q, 0, 1) * (steps.length - 1);
        int a0 = Math.min(steps.length - 1, (int) Math.floor(tq));
        int a1 = Math.min(steps.length - 1, a0 + 1);
        float at = tq - a0;
        float[] s0 = steps[a0], s1 = steps[a1];
        // A non-null dstD selects adding; otherwise dstF is overwritten.
        int n = dstD != null ? dstD.length : dstF.length;
        for (int i = 0; i < n && i < s0.length; i++) {
            float v = (s0[i] + (s1[i] - s0[i]) * at) * scale;
            if (dstD != null) dstD[i] += v;
            else dstF[i] = v;
        }
    }

    /** 締め付けの強さで腕の回転を補間して書き出す。表に無ければfalse。 */
    public boolean squeezeArms(float squeeze, float[] dstQuat) {
        if (squeezeArmRot == null) return false;
        // Each component is blended linearly between neighbouring keys.
        stepLerp(squeezeArmRot, squeeze, 1f, null, dstQuat);
        return true;
    }

    /** 締め付け(squeeze)と屈み(duck)の形状を強さに応じて加算する。 */
    public void addShape(double[] posed, float squeeze, float duck) {
        if (squeeze > 0f) {
            // Stepped squeeze keys take precedence over the single squeeze shape; duck is applied
            // independently below.
            if (squeezeSteps != null) stepLerp(squeezeSteps, squeeze, 1f, posed, null);
            else if (shapeSqueeze != null) for (int i = 0; i < posed.length && i < shapeSqueeze.length; i++)
                posed[i] += shapeSqueeze[i] * squeeze;
        }
        if (duck > 0f && shapeDuck != null) for (int i = 0; i < posed.length && i < shapeDuck.length; i++)
            posed[i] += shapeDuck[i] * duck;
    }

    private static float[] floats(JsonArray a) {
        float[] r = new float[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsFloat();
        return r;
    }

    /** 構え(guard/open/bold)の形状を重み付きで加算する。 */
    public void addPosture(double[] posed, float guard, float kamaeWide, float bold, float weight) {
        // Checking postureGuard alone is enough, because load sets guard, open and bold together.
        if (postureGuard == null || weight <= 0f) return;
        for (int i = 0; i < posed.length && i < postureGuard.length; i++)
            posed[i] += (postureGuard[i] * guard + postureOpen[i] * kamaeWide + postureBold[i] * bold) * weight;
    }
    /**
     * Time between frames, in the same units as the pt and length passed to sample.
     */
    final double step;
    public final String[] names;
    final float[] widths, heights;
    private final Map<String, Anim> anims;
    float[] postureGuard, postureOpen, postureBold; // 部位順
    float[] shapeSqueeze, shapeDuck;
    float[][] squeezeSteps; // 締め付けの段階キー(表にある場合のみ)
    float[][] squeezeArmRot; // 腕の回転の段階キー
    /**
     * Null unless the table has a squeezeArms section.
     */
    public @Nullable String[] squeezeArmBones; // squeezeArmRotの対象の骨名

    private FalcimnesPartTrack(double step, String[] names, float[] widths, float[] heights, Map<String, Anim> anims) {
        this.step = step;
        this.names = names;
        this.widths = widths;
        this.heights = heights;
        this.anims = anims;
    }

    /**
     * Synchronized so concurrent first callers load the table only once.
     */
    public static synchronized FalcimnesPartTrack get() {
        if (instance == null) instance = load();
        return instance;
    }

    public int count() {
        return names.length;
    }

    public boolean has(String tag) {
        return anims.containsKey(tag);
    }

    public double length(String tag) {
        Anim a = anims.get(tag);
        // 0 for unknown tags.
        return a == null ? 0 : a.length();
    }

    /** アニメtagの時刻ptの値を補間してoutへ書き出す。無ければfalse。 */
    public boolean sample(String tag, double pt, double[] out) {
        Anim a = anims.get(tag);
        if (a == null) return false;
        // Looping wraps pt into [0, length): with length 2, pt 5.5 becomes 1.5 and pt -0.5 also
        // becomes 1.5.
        if (a.loop() && a.length() > 0) pt -= Math.floor(pt / a.length()) * a.length();
        // Non-looping tracks hold their end value past length.
        pt = Mth.m_14008_(pt, 0, a.length());
        float[][] f = a.frames();
        // With step 0.05 and pt 0.12, u = 2.4, so frames 2 and 3 blend at 0.4; indices past the
        // last frame are held to it.
        double u = pt / step;
        int i0 = Math.min(f.length - 1, (int) Math.floor(u));
        int i1 = Math.min(f.length - 1, i0 + 1);
        double at = Mth.m_14008_(u - i0, 0, 1);
        float[] s0 = f[i0], s1 = f[i1];
        // Overwrites out, unlike addShape and addPosture, which add to their arrays.
        for (int i = 0; i < out.length && i < s0.length; i++)
            out[i] = s0[i] + (s1[i] - s0[i]) * at;
        return true;
    }

    private static FalcimnesPartTrack load() {
        try (InputStream in = FalcimnesPartTrack.class.getResourceAsStream(RESOURCE)) {
            // A missing resource only logs a warning and falls through to the fallback table.
            if (in == null) {
                OvergrownVegetation.LOGGER.warn("ファルキムネスの部位の軌道表 {} が無い。部位は胴の芯に重ねる", RESOURCE);
            } else {
                // step, parts, anims and every part's name, w and h are required; a missing key
                // throws and the exception is caught below.
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                double step = root.get("step").getAsDouble();
                JsonArray parts = root.getAsJsonArray("parts");
                String[] names = new String[parts.size()];
                float[] widths = new float[parts.size()], heights = new float[parts.size()];
                for (int i = 0; i < parts.size(); i++) {
                    JsonObject p = parts.get(i).getAsJsonObject();
                    names[i] = p.get("name").getAsString();
                    widths[i] = p.get("w").getAsFloat();
                    heights[i] = p.get("h").getAsFloat();
                }
                Map<String, Anim> anims = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("anims").entrySet()) {
                    JsonObject a = e.getValue().getAsJsonObject();
                    JsonArray f = a.getAsJsonArray("f");
                    float[][] frames = new float[f.size()][];
                    for (int i = 0; i < f.size(); i++) {
                        JsonArray row = f.get(i).getAsJsonArray();
                        frames[i] = new float[row.size()];
                        for (int k = 0; k < row.size(); k++) frames[i][k] = row.get(k).getAsFloat();
                    }
                    // Each animation needs length, loop and f; the map key becomes the tag used by
                    // has, length and sample.
                    anims.put(e.getKey(), new Anim(a.get("length").getAsDouble(), a.get("loop").getAsBoolean(), frames));
                }
                FalcimnesPartTrack track = new FalcimnesPartTrack(step, names, widths, heights, anims);
                // The posture section is optional, but if present it must have guard, open and
                // bold.
                if (root.has("posture")) {
                    JsonObject ps = root.getAsJsonObject("posture");
                    track.postureGuard = floats(ps.getAsJsonArray("guard"));
                    track.postureOpen = floats(ps.getAsJsonArray("open"));
                    track.postureBold = floats(ps.getAsJsonArray("bold"));
                    if (ps.has("squeeze")) track.shapeSqueeze = floats(ps.getAsJsonArray("squeeze"));
                    if (ps.has("duck")) track.shapeDuck = floats(ps.getAsJsonArray("duck"));
                    if (ps.has("squeezeSteps")) {
                        JsonArray sk = ps.getAsJsonArray("squeezeSteps");
                        track.squeezeSteps = new float[sk.size()][];
                        for (int i = 0; i < sk.size(); i++) track.squeezeSteps[i] = floats(sk.get(i).getAsJsonArray());
                    }
                    // The bone names and rotation keys are read as separate lists; squeezeArms
                    // blends the rotation keys only.
                    if (ps.has("squeezeArms")) {
                        JsonObject sa = ps.getAsJsonObject("squeezeArms");
                        JsonArray bones = sa.getAsJsonArray("bones"), steps = sa.getAsJsonArray("rot");
                        track.squeezeArmBones = new String[bones.size()];
                        for (int i = 0; i < bones.size(); i++) track.squeezeArmBones[i] = bones.get(i).getAsString();
                        track.squeezeArmRot = new float[steps.size()][];
                        for (int i = 0; i < steps.size(); i++) track.squeezeArmRot[i] = floats(steps.get(i).getAsJsonArray());
                    }
                }
                return track;
            }
        } catch (Exception e) {
            // Any exception during reading or parsing leads to the fallback table.
            OvergrownVegetation.LOGGER.error("ファルキムネスの部位の軌道表を読めない。部位は胴の芯に重ねる", e);
        }
        // 読めない時は全部位を胴の芯に重ねる代替表
        int n = FALLBACK_NAMES.length;
        float[] w = new float[n];
        float[] h = new float[n];
        Arrays.fill(w, 1f);
        Arrays.fill(h, 1f);
        float[] idle = new float[n * 3];
        // Every part sits at (0, 0, 1) in the fallback pose.
        for (int i = 0; i < n; i++) idle[i * 3 + 2] = 1f;
        Map<String, Anim> anims = new HashMap<>();
        // With length 0, sample always clamps pt to 0 and returns the single frame.
        anims.put("idle", new Anim(0, false, new float[][]{idle}));
        return new FalcimnesPartTrack(0.05, FALLBACK_NAMES, w, h, anims);
    }
}
