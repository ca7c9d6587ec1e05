/*
 * Loads the ritual timings and path samples once from a bundled JSON resource and answers
 * per-second queries by linear interpolation. The first call to get creates one shared instance,
 * and later calls return that same object. progress is indexed from ritual time zero, while x and
 * z are shifted by start_seconds before sampling; all three use rate frames per second. Any
 * failure while reading or parsing yields a default path with a single zero sample per curve, so
 * every query then returns a constant.
 */
package com.veltera.overgrownvegetation.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.util.Mth;

/**
 * 巣に向かって祈る儀式の経路 (assets/overgrown_vegetation/ritual/hive_ritual_path.json)。
 * 開始区間の progress と XZ の経路を、{@code rate} fps のサンプルから線形補間で返す。
 * 読み込みに失敗した場合は動かない既定の経路を使う。
 */
public final class HiveRitualPath {

    private static final String RESOURCE = "/assets/overgrown_vegetation/ritual/hive_ritual_path.json";

    /**
     * Null until the first get and never cleared afterwards.
     */
    private static HiveRitualPath instance;

    private final int rate;
    private final double introSeconds;
    private final double touchPx, strikeSeconds, wakeSeconds, lengthSeconds;
    private final float[] progress, x, z;
    private final double startSeconds;

    private HiveRitualPath(int rate, double introSeconds, double touchPx, double strikeSeconds, double wakeSeconds, double lengthSeconds,
            float[] progress, double startSeconds, float[] x, float[] z) {
        this.rate = rate;
        this.introSeconds = introSeconds;
        this.touchPx = touchPx;
        this.strikeSeconds = strikeSeconds;
        this.wakeSeconds = wakeSeconds;
        this.lengthSeconds = lengthSeconds;
        this.progress = progress;
        this.startSeconds = startSeconds;
        this.x = x;
        this.z = z;
    }

    /**
     * Synchronized so that simultaneous first calls read the file only once.
     */
    public static synchronized HiveRitualPath get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static HiveRitualPath load() {
        // With a leading slash, the class-relative lookup resolves from the classpath root.
        try (InputStream in = HiveRitualPath.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("resource not found: " + RESOURCE);
            }
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // progress is optional; its default of a single zero keeps the intro lerp at its start
            // point.
            float[] prog = json.has("progress")
                    ? floats(json.getAsJsonArray("progress")) : new float[]{ 0f };
            // rate, start_seconds, x and z have no fallbacks; if any is missing, the resulting
            // exception lands in the catch below and the default path is used.
            return new HiveRitualPath(
                    json.get("rate").getAsInt(),
                    num(json, "intro_seconds", 0.0D),
                    num(json, "touch_px", 0.0D),
                    num(json, "strike_seconds", 17.2),
                    num(json, "wake_seconds", 30.0),
                    num(json, "length_seconds", 37.0),
                    prog,
                    json.get("start_seconds").getAsDouble(),
                    floats(json.getAsJsonArray("x")),
                    floats(json.getAsJsonArray("z")));
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.error(
                    "HiveRitual: 道筋 {} を読めません。体は立ち位置から動きません。", RESOURCE, e);
            // Fallback path: 20 frames per second, no intro, and one zero sample per curve, so x
            // and z stay at 0 and the seat holds a fixed offset from its origin. The timing
            // defaults match the num fallbacks above.
            return new HiveRitualPath(20, 0.0D, 0.0D, 17.2D, 30.0D, 37.0D, new float[]{ 0f }, 0.0D,
                    new float[]{ 0f }, new float[]{ 0f });
        }
    }

    /**
     * Converts entries one by one; a non-numeric entry throws and, inside load, triggers the
     * fallback.
     */
    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    /** 開始区間の長さ (秒)。 */
    public double introSeconds() {
        return introSeconds;
    }

    private static double num(JsonObject json, String name, double fallback) {
        return json.has(name) ? json.get(name).getAsDouble() : fallback;
    }

    /** むくりの時刻 (儀式秒)。 */
    public double strikeSeconds() {
        return strikeSeconds;
    }

    /** 目覚めの時刻 (儀式秒)。 */
    public double wakeSeconds() {
        return wakeSeconds;
    }

    /** 儀式全体の長さ (秒)。 */
    public double lengthSeconds() {
        return lengthSeconds;
    }

    /** 接触距離 (px)。 */
    public double touchPx() {
        return touchPx;
    }

    /** 儀式秒 t の progress。サンプルを線形補間する。 */
    public float progress(double t) {
        // Unlike x and z there is no start_seconds shift, so frame 0 is ritual time 0.
        return sample(progress, t * rate);
    }

    /** 儀式秒 t の経路の X 座標 (px、線形補間)。 */
    public float x(double t) {
        // Example: with start_seconds 2 and rate 20, t = 3 samples frame 20.
        return sample(x, (t - startSeconds) * rate);
    }

    /** 儀式秒 t の経路の Z 座標。 */
    public float z(double t) {
        return sample(z, (t - startSeconds) * rate);
    }

    /**
     * frame may be fractional; for example, [0, 10, 20] at frame 1.25 gives lerp(0.25, 10, 20) =
     * 12.5. Frames at or below 0 clamp to the first value, and frames at or past the last index
     * clamp to the last, so times outside the samples hold the end positions. Expects at least one
     * value.
     */
    private static float sample(float[] values, double frame) {
        if (frame <= 0.0D || values.length == 1) {
            return values[0];
        }
        if (frame >= values.length - 1) {
            return values[values.length - 1];
        }
        int i = (int) frame;
        return Mth.lerp((float) (frame - i), values[i], values[i + 1]);
    }
}
