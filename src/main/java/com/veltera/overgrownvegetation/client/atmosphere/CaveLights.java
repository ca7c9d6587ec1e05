/*
 * Collects light-emitting blocks around the camera, picks the closest ones, fades them in and out
 * and packs them with cave settings into a 25×6 float texture and a set of shader uniforms. tick
 * eases the cave amount mix toward a target, takes a finished background scan into found, and
 * starts the next scan on ScanThread.EXECUTOR once none is running and SCAN_TICKS have passed.
 * upload ranks found against the camera, passes the targets through fade, puts held-item lights in
 * front, calls write to fill the texture and then sets uniforms on four GameRenderer shaders.
 * shown, shownWeight and shownHeld are replaced whole by upload and read by updateTint,
 * intensityAt and camState, so those readers see the previous upload's set. tintLightmap recolours
 * lightmap texels with TINT, which updateTint recomputes from those lights.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.LeyRootBlock;
import com.veltera.overgrownvegetation.block.OvergrownGlowVines;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereCave;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * 洞窟の発光ブロックを走査し、近いものを点光源としてシェーダーへ送る。
 */
public final class CaveLights {

    /**
     * Number of point-light slots in texture rows 0–2. Held and world lights share them: fade
     * receives MAX minus the held count. Glow rows 3–5 also use MAX columns each, giving GLOW_MAX
     * = 3 × 24 = 72.
     */
    public static final int MAX = 24;
    /**
     * Width passed to glTexImage2D. write puts exactly MAX light texels plus one settings texel
     * into every row, so this must stay MAX + 1 or the rows shift.
     */
    private static final int COLS = 25; // MAX + 1(末尾の設定列)
    /**
     * Minimum number of game ticks between the starts of two scans. tick also waits until the
     * previous scan has finished.
     */
    private static final int SCAN_TICKS = 40;

    /** 色と度数 */
    public record Kind(float radius, float r, float g, float b, float strength,
                       boolean vanilla, int family, boolean flame) {
        /**
         * Shorthand for this mod's own blocks: not vanilla, no flame, family −1. Family −1 keeps
         * them out of the family-4 spacing rule, and write sends −1 in row 2.
         */
        static Kind of(float radius, int rgb, float strength) {
            return of(radius, rgb, strength, false, -1, false);
        }

        static Kind of(float radius, int rgb, float strength,
                       boolean vanilla, int family, boolean flame) {
            // Splits a packed 0xRRGGBB value into 0..1 channels. For example 0x336699 gives 51/255
            // = 0.2, 102/255 = 0.4 and 153/255 = 0.6.
            return new Kind(radius, (rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f, strength, vanilla, family, flame);
        }
    }

    /**
     * Radius is in blocks and is compared against distances between block centres. spacing, scan
     * and isLavaKind compare these constants by identity (==), so each must stay a single shared
     * instance.
     */
    static final Kind TASSEL = Kind.of(22f, 0xACE300, 1f);
    static final Kind FOXFIRE = Kind.of(4f, 0x6FD08A, 0.5f);
    static final Kind LEY_NEAR = Kind.of(6f, 0xACE300, 0.6f);
    static final Kind LEY_FAR  = Kind.of(3f, 0x5F7D00, 0.25f);
    static final Kind VINE = Kind.of(6f, 0x9FC23A, 0.5f); // 実のなる洞窟藤
    static final Kind NET = Kind.of(6f, 0x7FA600, 0.4f); // 天井の網は間引いて灯す
    /**
     * scan keeps a net block only where floorMod(bx·7 + bz·13 + by·3, 4) is 0. For example (0, 0,
     * 4) gives 52 mod 4 = 0 and is kept, while (1, 1, 0) gives 10 mod 4 = 2 and is skipped. The
     * same test thins lava.
     */
    static final int NET_EVERY = 4;
    /**
     * Eased cave amount. tick moves it toward mixTarget, upload sends it to shaders, and
     * tintLightmap and intensityAt scale by it.
     */
    private static float mix;
    private static float mixTarget;

    public record Light(double x, double y, double z, Kind kind) {
    }

    /**
     * Starts far in the past, so the first idle tick passes gameTime − scannedAt ≥ SCAN_TICKS and
     * scans at once. clear restores the same value.
     */
    private static long scannedAt = -1_000_000L;
    @Nullable
    private static CompletableFuture<Light[]> scanning;
    /**
     * found and shown are always replaced by new arrays, never edited in place. volatile lets a
     * reader on another thread see a complete swap.
     */
    private static volatile Light[] found = new Light[0]; // 走査結果
    private static volatile Light[] shown = new Light[0]; // GPUへ送ったもの
    /**
     * Developer overrides. A negative value means "use the design data". devFalloff and devMouthTo
     * act only when above 0, and the others act from 0 upward.
     */
    static int devMaxLights = -1;
    static boolean devTint;
    static boolean devTintSink;
    static float devFalloff = -1f;
    static float devAmbient = -1f;
    static float devMouthFrom = -1f;
    static float devMouthTo = -1f;
    static float devLightSink = -1f;
    /**
     * GL texture name, created lazily on the first write. While it is 0, upload skips binding
     * OvCaveLights.
     */
    private static int texture;
    /**
     * Off-heap buffer of ROWS × COLS × 4 = 600 floats, allocated on the first write and refilled
     * on every later one.
     */
    private static FloatBuffer buffer;

    /**
     * An override of 0 or below falls back to the data value, so the falloff never becomes 0
     * through this path.
     */
    static float falloff(AtmosphereCave.CaveParams dataCave) {
        return devFalloff > 0f ? devFalloff : dataCave.falloff();
    }

    /**
     * The base ambient level, from the override or the data, is multiplied by
     * EyeAdaptation.ambientScale, so ambient and updateTint follow eye adaptation.
     */
    public static float ambient() {
        return (devAmbient >= 0f ? devAmbient : DesignData.atmosphere().cave().ambient())
                * EyeAdaptation.ambientScale();
    }

    private CaveLights() {
    }

    public static float mix() {
        return mix;
    }

    public static Light[] shown() {
        return shown;
    }

    public static void beginClouds() {
        MistView.beginClouds();
    }

    public static void endClouds() {
        MistView.endClouds();
    }

    // ===== ライトマップの色づけ =====

    private static final float[] TINT = {0.84f, 0.92f, 0.25f};
    /** 色づけが頭打ちになるブロック光の明るさ */
    private static final float TINT_FULL_LEVEL = 6.0f;
    /**
     * Summed light weight at which tintStrength reaches 1. A sum of 0.15 gives 0.15 / 0.3 = 0.5.
     */
    private static final float TINT_FULL_INTENSITY = 0.3f;
    /**
     * How strongly nearby lights colour the lightmap. updateTint sets it and tintLightmap reads
     * it.
     */
    private static float tintStrength;

    /**
     * Starts from the ambient colour times the ambient level. It then adds each shown light's
     * colour, whitened by lightWhiten, weighted by reach and that light's fade weight. Dividing
     * the sum by its Rec.709 luminance leaves TINT as a colour of luminance 1. For example, a sum
     * of (0.5, 0.5, 0.5) has luminance 0.5 and yields TINT (1, 1, 1).
     */
    private static void updateTint(Vec3 eye, AtmosphereCave.CaveParams dataCave) {
        float[] amb = ambientColor();
        float ambientLevel = ambient();
        float r = amb[0] * ambientLevel, g = amb[1] * ambientLevel, b = amb[2] * ambientLevel;
        float whiten = dataCave.lightWhiten();
        float strength = 0f;
        float falloff = falloff(dataCave);
        Light[] lights = shown;
        // shown and shownWeight are read as two separate volatile snapshots, so their lengths can
        // differ. A light without a weight counts as 1.
        float[] weights = shownWeight;
        for (int i = 0; i < lights.length; i++) {
            Light light = lights[i];
            double d = Math.sqrt(dist2(light, eye));
            float w = reach(light.kind, d, falloff) * (i < weights.length ? weights[i] : 1f);
            if (w <= 0f) continue;
            r += Mth.m_14179_(whiten, light.kind.r, 1f) * w;
            g += Mth.m_14179_(whiten, light.kind.g, 1f) * w;
            b += Mth.m_14179_(whiten, light.kind.b, 1f) * w;
            strength += w;
        }
        tintStrength = Mth.m_14036_(strength / TINT_FULL_INTENSITY, 0f, 1f);
        float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        // Near-black sums keep the previous TINT rather than dividing by a tiny luminance.
        if (lum > 0.0001f) {
            TINT[0] = r / lum;
            TINT[1] = g / lum;
            TINT[2] = b / lum;
        }
    }

    /**
     * rgb is a packed lightmap texel with red in the low byte; block and sky are light levels
     * 0–15. The blend factor t multiplies mix, tintStrength, an open-cave factor, min(1, block/6)
     * and 1 − sky/15. For example block 3 and sky 5 give 0.5 × 0.667 ≈ 0.33 for those two terms.
     */
    public static int tintLightmap(int rgb, int block, int sky) {
        if (mix <= 0.001f || block <= 0) return rgb;
        // ブロック光が強く、空の光が弱いほど色づける
        float t = mix * tintStrength * Mth.m_14179_(
                openShare(), 1f, DesignData.atmosphere().caveOpen().tint()) * Math.min(1f, block / TINT_FULL_LEVEL)
                * (1f - sky / 15f);
        if (t <= 0.001f) return rgb;
        // Red comes from bits 0–7 and blue from bits 16–23, the same order used when repacking at
        // the end.
        float r = (rgb & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = ((rgb >> 16) & 0xFF) / 255f;
        // 明るさを保ったまま色だけ差し替える
        float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        float tr = TINT[0] * lum;
        float tg = TINT[1] * lum;
        float tb = TINT[2] * lum;
        // If the luminance-matched tint pushes a channel above 1, all three are divided by that
        // channel so the hue holds. For example (1.4, 0.7, 0.2) becomes (1, 0.5, 0.14).
        float max = Math.max(tr, Math.max(tg, tb));
        if (max > 1f) {
            tr /= max;
            tg /= max;
            tb /= max;
        }
        int ri = Mth.m_14045_(Math.round(Mth.m_14179_(t, r, tr) * 255f), 0, 255);
        int gi = Mth.m_14045_(Math.round(Mth.m_14179_(t, g, tg) * 255f), 0, 255);
        int bi = Mth.m_14045_(Math.round(Mth.m_14179_(t, b, tb) * 255f), 0, 255);
        // The top byte of rgb is kept, and only the low 24 colour bits are replaced.
        return (rgb & ~0xFFFFFF) | (bi << 16) | (gi << 8) | ri;
    }

    /**
     * Resets the eased values, scan state, fade map and CaveMap. ogBlend goes back to NaN, so the
     * next blendOpen snaps instead of easing. The GL texture and buffer are left in place for
     * later writes.
     */
    static void clear() {
        mix = 0f;
        night = 0f;
        mixTarget = 0f;
        scanning = null;
        found = new Light[0];
        shown = new Light[0];
        shownWeight = new float[0];
        fading.clear();
        scannedAt = -1_000_000L;
        ogBlend = Float.NaN;
        camLocal = 0f;
        CaveMap.clear();
    }

    // ===== 走査 =====

    /** ブロックから光り方を引く。光らないものは null */
    @Nullable
    static Kind lookup(BlockState state) {
        // Own blocks are tested first. Anything else goes to vanilla, which rejects the mod's own
        // namespace, so own blocks not listed here (such as the plain tassel) give null.
        if (state.m_60713_(ModBlocks.GLOW_TASSEL_TIP.get())) return TASSEL;
        if (state.m_60713_(ModBlocks.CEILING_ROOT_NET.get())) return NET;
        if (state.m_60713_(ModBlocks.FOXFIRE.get())) return FOXFIRE;
        if (state.m_60713_(ModBlocks.LEY_ROOT.get())) {
            return switch (state.m_61143_(LeyRootBlock.GLOW)) {
                case NEAR -> LEY_NEAR;
                case FAR -> LEY_FAR;
                case NONE -> null;
            };
        }
        if ((state.m_60713_(ModBlocks.OVERGROWN_GLOW_VINES.get())
                || state.m_60713_(ModBlocks.OVERGROWN_GLOW_VINES_PLANT.get()))
                && OvergrownGlowVines.hasGlowBerries(state)) {
            return VINE;
        }
        return vanilla(state);
    }

    /** 6族: 炎/松明/その他/冷光/苔・スカルク/水晶 */
    private static final int[] FAMILY_RGB = {0xFF7A1E, 0xFFC46A, 0xFFE3A0, 0xA8DCFF, 0x8FE0C8, 0xC79BFF};

    /**
     * Indexed by family, in step with FAMILY_RGB; family 4 uses 0.35.
     */
    private static final float[] FAMILY_STRENGTH = {0.6f, 0.6f, 0.5f, 0.5f, 0.35f, 0.35f};

    /**
     * Static fields initialise in textual order, so FAMILY_RGB and FAMILY_STRENGTH must stay above
     * these tables or vanillaKinds would read null arrays.
     */
    private static final Kind[][] VANILLA = vanillaKinds(false);
    private static final Kind[][] VANILLA_FLAME = vanillaKinds(true);
    private static float night;
    /**
     * Night value sent by the last write. upload keeps writing while it is above 0, so the texture
     * receives one more write after night ends.
     */
    private static float nightWritten;
    /**
     * Times within the 24000-tick day. The night factor rises between DUSK_FROM and DUSK_TO and
     * falls between DAWN_FROM and DAWN_TO.
     */
    private static final float DUSK_FROM = 12500.0f;
    private static final float DUSK_TO = 13500.0f;
    private static final float DAWN_FROM = 22500.0f;
    private static final float DAWN_TO = 23500.0f;
    /**
     * FLICKER_A and FLICKER_B are sine periods and FLICKER_NOISE is the length of one noise cell,
     * all in the time units write passes.
     */
    private static final double FLICKER_A = 0.9;
    private static final double FLICKER_B = 2.3;
    private static final double FLICKER_NOISE = 0.7;

    /** 族ごとに光量レベル1〜15の光り方を用意する */
    private static Kind[][] vanillaKinds(boolean flame) {
        // Slot 0 stays null; levels 1–15 get radius 0.7·lv and the family's strength scaled by
        // lv/15. For example family 1 at level 15 gives radius 10.5 and strength 0.6, and at level
        // 5 radius 3.5 and strength 0.2.
        Kind[][] arr = new Kind[FAMILY_RGB.length][16];
        for (int f = 0; f < FAMILY_RGB.length; f++)
            for (int lv = 1; lv < 16; lv++)
                arr[f][lv] = Kind.of(0.7f * lv, FAMILY_RGB[f],
                        FAMILY_STRENGTH[f] * lv / 15f, true, f, flame);
        return arr;
    }

    static boolean isLavaKind(Kind kind) {
        // Any family-0 kind at level 15, flame or not, counts as lava, whatever block produced it.
        // spacing uses this for thinning.
        return kind == VANILLA_FLAME[0][15] || kind == VANILLA[0][15];
    }

    /** 他のブロックはIDの名前から族を決める。光量5未満と自前のブロックは対象外 */
    @Nullable
    static Kind vanilla(BlockState state) {
        // Anything below level 5 is ignored, so the index at the end is always between 5 and 15
        // and never reaches the null slot 0.
        int light = state.m_60791_();
        if (light < 5) return null;
        // The registry id as "namespace:path" text; every family test below is a substring match
        // on it.
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        if (id.startsWith("overgrown_vegetation:")) return null;
        boolean flame = false;
        int family;
        // The first matching branch wins, so the order decides overlaps. For example
        // "soul_lantern" and "soul_torch" land in family 3 with no flame before the torch/lantern
        // test runs, and "jack_o_lantern" is caught before "lantern".
        if (id.contains("soul") || id.contains("sea_lantern") || id.contains("end_rod") || id.contains("beacon")
                || id.contains("conduit")) {
            family = 3;
        } else if (id.contains("jack_o_lantern")) {
            family = 0;
            flame = true;
        } else if (id.contains("lava") || id.contains("magma") || id.contains("fire") || id.contains("furnace")
                || id.contains("smoker")) {
            family = 0;
            // Furnaces and smokers share the fire colour but do not flicker.
            flame = !id.contains("furnace") && !id.contains("smoker");
        } else if (id.contains("torch") || id.contains("lantern") || id.contains("candle")) {
            family = 1;
            // Lanterns and redstone torches stay steady; candles and other torches flicker.
            flame = id.contains("candle") || (id.contains("torch") && !id.contains("redstone"));
        } else if (!devOvergrownOnly && (id.contains("glow_lichen") || id.contains("sculk"))) {
            family = 4;
        } else if (!devOvergrownOnly && id.contains("amethyst")) {
            family = 5;
        } else {
            family = 2;
        }
        return (flame ? VANILLA_FLAME : VANILLA)[family][Math.min(15, light)];
    }

    static void tick(ClientLevel level, Vec3 eye, long gameTime) {
        // With cave lighting off, all state is cleared, but the cave amount is still followed for
        // sound.
        if (!VisualQuality.caveLight()) {
            clear();
            soundTick(level, eye, gameTime);
            return;
        }
        AtmosphereCave.CaveParams dataCave = DesignData.atmosphere().cave();
        // The target is only resampled on odd game times, because spreadTarget can call target
        // five times.
        if (gameTime % 2 == 1) {
            float spread = devCamSpread >= 0f ? devCamSpread : dataCave.camSpread();
            // Time spent and call count go into targetNanos and targetCount.
            long t = System.nanoTime();
            mixTarget = spread > 0f ? spreadTarget(level, eye, dataCave, spread) : target(level, eye, dataCave);
            targetNanos += System.nanoTime() - t;
            targetCount++;
        }
        mix = ForestPresence.approach(mix, mixTarget, 0.05f,
                EyeAdaptation.transitionSeconds(DesignData.atmosphere().fog().transitionCaveSeconds()));
        // Mirrors the lit values into the sound fields, so switching lighting off hands soundTick
        // a continuous value.
        soundMix = mix;
        soundTarget = mixTarget;
        camLocal = ForestPresence.approach(camLocal, mixTarget, 0.05f, devCamSeconds >= 0f ? devCamSeconds : 0.3f);
        // Texel of the cave map under the camera. A first value below −9000 is treated as no data.
        // The third value maps 8 → 0 and 24 → 1 through (v − 8)/16; for example 16 gives 0.5
        // before smoothing.
        float[] metric = CaveMap.texel(Mth.m_14107_(eye.f_82479_), Mth.m_14107_(eye.f_82481_));
        float covering = (metric == null || metric[0] < -9000f) ? 0f
                : SunLight.smooth(Mth.m_14036_((metric[2] - 8f) / 16f, 0f, 1f));
        camDeep = ForestPresence.approach(camDeep, covering, 0.05f, 1f);
        // TINT is skipped when mix is tiny; tintLightmap returns early at that level anyway.
        if (mix > 0.001f) updateTint(eye, dataCave);
        night = nightFactor(level);
        blendOpen(eye);
        // Picks up a finished scan. exceptionally turns a failure into null, which keeps the
        // previous found.
        if (scanning != null && scanning.isDone()) {
            Light[] done = scanning.getNow(null);
            scanning = null;
            if (done != null) found = done; // 失敗時は前回の結果を使い回す
        }
        // The same dimension flag gates target and nightFactor; without it the cave map is
        // emptied.
        if (level.m_6042_().f_223549_()) {
            CaveMap.tick(level, eye, gameTime);
        } else {
            CaveMap.clear();
        }
        // With no cave, no roof nearby and no night, the lights are dropped and no scan starts.
        if (mix <= 0f && mixTarget <= 0f && !CaveMap.nearRoof() && night <= 0f) {
            found = new Light[0];
            return;
        }
        // Only one scan runs at a time, and scannedAt records the start, so the interval is
        // measured from start to start.
        boolean idle = scanning == null && gameTime - scannedAt >= SCAN_TICKS;
        if (!idle) return;
        scannedAt = gameTime;
        // The eye position is copied into locals so the lambda captures fixed values; scan then
        // reads level on the executor's thread.
        int x = Mth.m_14107_(eye.f_82479_);
        int y = Mth.m_14107_(eye.f_82480_);
        int z = Mth.m_14107_(eye.f_82481_);
        int radius = Math.round(dataCave.radius());
        // 走査は重いので別スレッドで行う
        scanning = CompletableFuture.supplyAsync(() -> scan(level, x, y, z, radius), ScanThread.EXECUTOR)
                .exceptionally(ex -> {
                    OvergrownVegetation.LOGGER.warn("地下の光源を集められなかった", ex);
                    return null;
                });
    }

    /** 日没から夜明けまでの夜らしさ(0〜1) */
    static float nightFactor(ClientLevel level) {
        // floorMod keeps negative day time within 0..23999. For example t = 13000 gives dusk 0.5
        // and dawn 1, so the minimum is 0.5. t = 23000 gives dusk 1 and dawn 0.5. t = 6000 gives
        // dusk 0 and so 0.
        if (!level.m_6042_().f_223549_()) return 0f;
        float t = Math.floorMod(level.m_46468_(), 24000L);
        float dusk = Mth.m_14036_((t - DUSK_FROM) / (DUSK_TO - DUSK_FROM), 0f, 1f);
        float dawn = 1f - Mth.m_14036_((t - DAWN_FROM) / (DAWN_TO - DAWN_FROM), 0f, 1f);
        return SunLight.smooth(Math.min(dusk, dawn));
    }

    public static float night() {
        return night;
    }

    static float devFlicker = -1f;

    /** 炎の揺らぎ。座標から種を作り、同じ光源は同じ揺れ方をする */
    static float flicker(Light light, double time, float amount) {
        // The seed hashes the floored position, so each light keeps its own phase across frames
        // and scans. The two sines (amplitudes 0.6 and 0.4) and the noise (0.3) reach at most 1.3,
        // which the division by 1.3 maps into −1..1. The result is 1 ± amount; for example amount
        // 0.2 gives 0.8..1.2.
        if (!light.kind.flame() || amount <= 0f) return 1f;
        int seed = Mth.m_14183_((int) Math.floor(light.x) * 73856093
                ^ (int) Math.floor(light.y) * 19349663
                ^ (int) Math.floor(light.z) * 83492791);
        // 周期の違う2つの波を重ねる
        double f = 0.6 * Math.sin(2 * Math.PI * time / FLICKER_A + (seed & 0xFFFF) / 65536.0 * Math.PI * 2)
                + 0.4 * Math.sin(2 * Math.PI * time / FLICKER_B + (seed >>> 16 & 0xFFFF) / 65536.0 * Math.PI * 2);
        // 滑らかに補間した値ノイズを足して周期感を崩す
        double pos = time / FLICKER_NOISE + (seed & 0xFF) / 256.0;
        // frac·frac·(3 − 2·frac) eases between neighbouring cell values, so the noise has no kinks
        // at cell borders.
        long whole = (long) Math.floor(pos);
        double frac = pos - whole;
        frac = frac * frac * (3 - 2 * frac);
        double noise = noise(seed, whole);
        noise += (noise(seed, whole + 1) - noise) * frac;
        f += 0.3 * noise;
        return (float) (1 + amount * Mth.m_14008_(f / 1.3, -1, 1));
    }

    /**
     * Takes the low 16 bits of a hash of seed and cell, giving 0..65535, and maps them to −1..1
     * (65535 / 32767.5 − 1 = 1).
     */
    private static double noise(int seed, long cell) {
        return (Mth.m_14183_(seed ^ (int) (cell * 2654435761L)) & 0xFFFF) / 32767.5 - 1;
    }

    // ===== 洞窟らしさ =====

    /** 標本の輪: {半径, 重み} */
    private static final float[][] RINGS = {{0f, 3f}, {4f, 1.5f}, {9f, 1f}};
    /**
     * Eight compass directions. A ring of radius 0 uses only the first one, so the centre is
     * sampled once.
     */
    private static final int[][] DIRS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    static boolean devCamOverhang;

    /** 周囲の標本のうち、厚い天井に覆われている割合(重み付き) */
    static float roofFraction(ClientLevel level, Vec3 eye) {
        float covered = 0f;
        float total = 0f;
        for (float[] ring : RINGS) {
            for (int i = 0; i < (ring[0] == 0f ? 1 : DIRS.length); i++) {
                double norm = DIRS[i][0] != 0 && DIRS[i][1] != 0 ? Math.sqrt(2.0) : 1.0;
                Vec3 sample = new Vec3(eye.f_82479_ + DIRS[i][0] * ring[0] / norm, eye.f_82480_,
                        eye.f_82481_ + DIRS[i][1] * ring[0] / norm);
                total += ring[1];
                // Checks from the block above the eye upward, with 4096 passed as the last
                // argument.
                if (CaveMap.thickRoofAbove(level, Mth.m_14107_(sample.f_82479_), Mth.m_14107_(sample.f_82480_) + 1,
                        Mth.m_14107_(sample.f_82481_), 4096)) {
                    covered += ring[1];
                }
            }
        }
        return total > 0f ? covered / total : 0f;
    }

    /**
     * dark comes from sky light between skyFrom and skyTo. For example, with skyFrom 10 and skyTo
     * 2, sky 6 gives (10 − 6)/8 = 0.5. The roof share is rescaled between thresholds that shift
     * with dark, and standing under an overhang zeroes it. As a side effect, overgrownHere is
     * updated on every call.
     */
    private static float target(ClientLevel level, Vec3 eye, AtmosphereCave.CaveParams dataCave) {
        if (!level.m_6042_().f_223549_()) {
            overgrownHere = false;
            return 0f;
        }
        BlockPos pos = BlockPos.m_274446_(eye);
        float sky = level.m_45517_(LightLayer.SKY, pos);
        float dark = Mth.m_14036_((dataCave.skyFrom() - sky) / (dataCave.skyFrom() - dataCave.skyTo()), 0f, 1f);
        // 暗いほど、少ない天井でも洞窟とみなす
        float roofFrom = devHalfRoof ? 0.3f : Mth.m_14179_(dark, 0.3f, 0.05f);
        float roofTo = devHalfRoof ? 0.9f : Mth.m_14179_(dark, 0.9f, 0.35f);
        float roof = SunLight.smooth(Mth.m_14036_((roofFraction(level, eye) - roofFrom) / (roofTo - roofFrom), 0f, 1f));
        boolean underOverhang = devCamOverhang
                ? CaveMap.overhangAt(pos.m_123341_(), pos.m_123343_())
                        || CaveMap.overhangShare(pos.m_123341_(), pos.m_123343_(), 2) >= 0.5f
                : CaveMap.cameraBelowOverhang(pos.m_123341_(), pos.m_123343_(), eye.f_82480_);
        if (underOverhang) roof = 0f;
        boolean overgrown = ModBiomes.isOvergrownLike(level.m_204166_(pos));
        if (!overgrown) {
            // 地下では地表のバイオームも見る
            int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) - 1;
            overgrown = surface > pos.m_123342_()
                    && ModBiomes.isOvergrownLike(level.m_204166_(new BlockPos(pos.m_123341_(), surface, pos.m_123343_())));
        }
        overgrownHere = overgrown;
        // && binds tighter than ||, so 0 is returned when there is no roof, or when
        // devOvergrownOnly is set outside overgrown biomes.
        if (roof <= 0f || devOvergrownOnly && !overgrown) return 0f;
        return roof * SunLight.smooth(dark);
    }

    static float devCamSeconds = -1f;
    static float devCamSpread = -1f;
    static long targetNanos;
    static long targetCount;
    /**
     * The centre and the four spread samples from the last spreadTarget call, reported by
     * camState.
     */
    static final float[] lastSamples = new float[5];

    /**
     * Diagnostic line. The hash mixes the floored positions of shown in order, masked to 24 bits,
     * so any change in the light set or its order changes the printed value.
     */
    static String camState() {
        Light[] lights = shown;
        float[] weights = shownWeight;
        long hash = 0L;
        float weightSum = 0f;
        for (int i = 0; i < lights.length; i++) {
            hash = hash * 31L + (long) Math.floor(lights[i].x()) * 73856093L
                    + (long) Math.floor(lights[i].y()) * 19349663L
                    + (long) Math.floor(lights[i].z()) * 83492791L;
            weightSum += i < weights.length ? weights[i] : 0f;
        }
        return String.format("CAMSTATE 場所 %.3f 目標 %.3f mix %.3f 5点 %.2f %.2f %.2f %.2f %.2f 光 %d 重み %.2f 組 %x 目 %.3f/%.3f 霧 %.1f〜%.1f",
                camLocal, mixTarget, mix, lastSamples[0], lastSamples[1], lastSamples[2], lastSamples[3],
                lastSamples[4], lights.length, weightSum, hash & 0xFFFFFFL, EyeAdaptation.glare(),
                EyeAdaptation.dark(), fogStart(), fogEnd()) + uniformState();
    }

    /**
     * Prints the first four floats of each of three uniforms on the m_172640_ shader and skips any
     * uniform it lacks.
     */
    private static String uniformState() {
        ShaderInstance shader = GameRenderer.m_172640_();
        if (shader == null) return " uniform -";
        StringBuilder builder = new StringBuilder();
        for (String name : new String[]{"OvCaveLocal", "OvCaveMouth", "OvCave"}) {
            Uniform uniform = shader.m_173348_(name);
            if (uniform == null) continue;
            FloatBuffer values = uniform.m_166761_();
            builder.append(String.format(" %s %.3f/%.3f/%.1f/%.1f", name, values.get(0), values.get(1),
                    values.get(2), values.get(3)));
        }
        return builder.toString();
    }

    /** 中心と前後左右の4点を平均する。固体の中の点は中心の値で代える */
    private static float spreadTarget(ClientLevel level, Vec3 eye, AtmosphereCave.CaveParams dataCave, float spread) {
        float center = target(level, eye, dataCave);
        lastSamples[0] = center;
        // Each target call rewrites overgrownHere, so the centre's value is saved and restored
        // after the side samples.
        boolean overgrown = overgrownHere; // 周りの標本で上書きさせない
        float sum = center;
        for (int i = 0; i < 4; i++) {
            Vec3 sample = eye.m_82520_(i == 0 ? spread : i == 1 ? -spread : 0.0, 0.0,
                    i == 2 ? spread : i == 3 ? -spread : 0.0);
            BlockPos pos = BlockPos.m_274446_(sample);
            float value = level.m_8055_(pos).m_60804_(level, pos) ? center : target(level, sample, dataCave);
            lastSamples[i + 1] = value;
            sum += value;
        }
        overgrownHere = overgrown;
        return sum / 5f;
    }

    static float devFoliageFacing = -1f;
    static float devOverhangLights = -1f;
    static float devOverhangLift = -1f;
    /**
     * Set by target; read by overgrownMix, overgrownSoundMix, blendOpen, upload's canopy and
     * describe.
     */
    private static boolean overgrownHere;
    static boolean devOvergrownOnly;
    static boolean devHalfRoof;
    static boolean devNoCavern;
    private static float soundMix;
    private static float soundTarget;
    /**
     * Cap on held lights; heldSeeds is sized by it.
     */
    static final int HELD_MAX = 4;
    /**
     * Number of leading entries in shown that are held lights; intensityAt and write treat those
     * entries separately.
     */
    private static volatile int shownHeld;
    /**
     * True while the last write carried held lights, so one more write follows after they
     * disappear.
     */
    private static boolean heldWritten;

    public static float overgrownMix() {
        return overgrownHere ? mix : 0f;
    }

    public static float soundMix() {
        return soundMix;
    }

    public static float overgrownSoundMix() {
        return overgrownHere ? soundMix : 0f;
    }

    /** 照明を切っているときも、音のために洞窟らしさだけは追う */
    private static void soundTick(ClientLevel level, Vec3 eye, long gameTime) {
        if (!VisualQuality.atmosphere()) {
            soundMix = 0f;
            soundTarget = 0f;
            return;
        }
        AtmosphereCave.CaveParams dataCave = DesignData.atmosphere().cave();
        if (gameTime % 2 == 1) soundTarget = target(level, eye, dataCave);
        soundMix = ForestPresence.approach(soundMix, soundTarget, 0.05f,
                DesignData.atmosphere().fog().transitionCaveSeconds());
    }

    // ===== 手持ち(持ち運べる光) =====

    private static final int[] heldSeeds = new int[HELD_MAX];
    static boolean devNoHeld;
    private static float camLocal;
    private static float camDeep;
    static boolean devNoLocal;
    static boolean devMobFogMix;

    public static int heldCount() {
        return shownHeld;
    }

    @Nullable
    private static Kind heldKind(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem item)) return null;
        BlockState state = item.m_40614_().m_49966_();
        Kind kind = lookup(state);
        if (kind == null && state.m_60791_() >= 5) kind = vanilla(state);
        if (kind == null && state.m_60713_(ModBlocks.GLOW_TASSEL.get())) kind = TASSEL;
        return kind;
    }

    /**
     * Returns nothing when disabled, when there is no level or local player, or when
     * atmosphereTier is 2 or more. Each light sits 0.35 blocks ahead along the horizontal look
     * direction and 0.45 below eye height. It is weakened by sky light in daylight, then only the
     * four closest to the camera are kept. heldSeeds receives entity ids in the same order.
     */
    private static Light[] heldLights(RenderLevelStageEvent event, AtmosphereCave.CaveParams dataCave) {
        AtmosphereEye.HeldLightsParams held = DesignData.atmosphere().heldLights();
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (!held.enabled() || devNoHeld || level == null || minecraft.f_91074_ == null
                || VisualQuality.atmosphereTier() >= 2) return new Light[0];
        float partialTick = event.getPartialTick();
        Vec3 eye = event.getCamera().m_90583_();
        // For example a reading of 0.6 gives (0.6 − 0.2)/0.8 = 0.5, and readings at or below 0.2
        // give 0.
        float daylight = level.m_6042_().f_223549_()
                ? Mth.m_14036_((level.m_104805_(1f) - 0.2f) / 0.8f, 0f, 1f) : 0f;
        List<Light> raw = new ArrayList<>();
        List<Integer> seedList = new ArrayList<>();
        for (Player player : level.m_6907_()) {
            boolean mine = player == minecraft.f_91074_;
            // 他人は設定で許されたときだけ、範囲内で見えている者に限る
            if (!mine && (!held.otherPlayers()
                    || player.m_20238_(eye) > (double) held.otherRange() * held.otherRange()
                    || player.m_20145_())) continue;
            Kind kind = heldKind(player.m_21205_());
            if (kind == null) kind = heldKind(player.m_21206_());
            if (kind == null) continue;
            Vec3 feet = player.m_20318_(partialTick);
            Vec3 look = player.m_20252_(partialTick);
            double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            double ahead = 0.35; // 体の中心より視線の手前へ
            // Looking straight up or down leaves no horizontal direction, so no forward offset is
            // applied.
            double hx = horizontal > 0.0001 ? look.f_82479_ / horizontal * ahead : 0;
            double hz = horizontal > 0.0001 ? look.f_82481_ / horizontal * ahead : 0;
            double y = feet.f_82480_ + player.m_20192_() - 0.45; // 目線より低い、手の高さ
            // その場の空の明るさで日中は弱める
            BlockPos seat = BlockPos.m_274561_(feet.f_82479_, y, feet.f_82481_);
            // For example sky light 15, daylight 1 and daylightCut 0.8 give 1 − 0.8 = 0.2.
            float openFactor = 1f - Mth.m_14036_(
                    level.m_45517_(LightLayer.SKY, seat) / 15f * daylight, 0f, 1f) * held.daylightCut();
            float strength = kind.strength() * held.strength() * openFactor;
            if (strength < 0.01f) continue;
            // The copy is marked non-vanilla, so write sends its radius as positive, and it is a
            // new instance that identity checks such as spacing never match.
            kind = new Kind(kind.radius() * held.radiusScale(), kind.r(), kind.g(), kind.b(), strength,
                    false, kind.family(), kind.flame());
            raw.add(new Light(feet.f_82479_ + hx, y, feet.f_82481_ + hz, kind));
            seedList.add(player.m_19879_());
        }
        // 近い順に上限まで残す
        Integer[] order = new Integer[raw.size()];
        // Indices are sorted rather than the lights, so each seed stays paired with its light.
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(
                dist2(raw.get(a), eye), dist2(raw.get(b), eye)));
        int keep = Math.min(HELD_MAX, order.length);
        Light[] result = new Light[keep];
        for (int i = 0; i < keep; i++) {
            result[i] = raw.get(order[i]);
            heldSeeds[i] = seedList.get(order[i]);
        }
        return result;
    }

    /** 手持ちの炎の揺らぎ。種はプレイヤーのIDから作る */
    private static float heldFlicker(Light light, int seedBase, double time, float amount) {
        // The seed comes from the entity id rather than a position, so a held flame keeps its
        // rhythm while the player moves. The wave and noise formula matches flicker.
        if (!light.kind.flame() || amount <= 0f) return 1f;
        int cell = Mth.m_14183_(seedBase * -1640531535);
        double f = 0.6 * Math.sin(2 * Math.PI * time / FLICKER_A + (cell & 0xFFFF) / 65536.0 * Math.PI * 2)
                + 0.4 * Math.sin(2 * Math.PI * time / FLICKER_B + (cell >>> 16) / 65536.0 * Math.PI * 2);
        double pos = time / FLICKER_NOISE + (cell & 0xFF) / 256.0;
        long whole = (long) Math.floor(pos);
        double frac = pos - whole;
        frac = frac * frac * (3 - 2 * frac);
        f += 0.3 * (noise(cell, whole) + (noise(cell, whole + 1) - noise(cell, whole)) * frac);
        return (float) (1 + amount * Mth.m_14008_(f / 1.3, -1, 1));
    }

    public static float dhCaveColor() {
        // camLocal × camDeep, sent only when DistantHorizonsFog is loaded and devNoLocal is off.
        return DistantHorizonsFog.loaded() && !devNoLocal ? camLocal * camDeep : 0f;
    }

    public static void setSurfaceFog(float start, float end, float r, float g, float b) {
        // Writes OvCaveLocal with first component 1 and the given fog range. upload writes the
        // same uniform with 0 and 0..1000, so the value in force is whichever call ran last.
        if (devNoLocal || !VisualQuality.caveLight() || !CaveMap.ready()) return;
        for (ShaderInstance shader : new ShaderInstance[]{GameRenderer.m_172640_(), GameRenderer.m_172646_(),
                GameRenderer.m_172643_(), GameRenderer.m_172649_()}) {
            if (shader == null) continue;
            shader.m_173356_("OvCaveLocal").m_5805_(1f, camLocal, start, end);
            shader.m_173356_("OvCaveSurfColor")
                    .m_5805_(r, g, b, VisualQuality.atmosphereTier() >= 2 ? 1f : 0f);
        }
    }

    static float camLocal() {
        return camLocal;
    }

    public static float fogMix() {
        // Uses camLocal once the cave map is ready, otherwise mix.
        return !devNoLocal && !devMobFogMix && CaveMap.ready() ? camLocal : mix;
    }

    // ===== 過繁茂と開けた洞窟の混ぜ合わせ =====

    private static float ogBlend = Float.NaN;
    static boolean devNoOpen;
    private static volatile long scanMicros;
    /**
     * Seconds to ramp a fade weight from 0 to 1.
     */
    static final float FADE_SECONDS = 0.7f;
    /**
     * Weights start to fall at 75 % of the rank cutoff and at 75 % of the scan radius.
     */
    static final float RANK_FADE_FROM = 0.75f;
    static final float EDGE_FADE_FROM = 0.75f;
    /**
     * Equals GLOW_ROWS × MAX, the number of glow slots in rows 3–5.
     */
    static final int GLOW_MAX = 72;
    private static final int GLOW_ROWS = 3;
    private static final int ROWS = 6;

    private static void blendOpen(Vec3 eye) {
        AtmosphereEye.CaveOpenParams openPresentation = DesignData.atmosphere().caveOpen();
        float goal = devOvergrownOnly || overgrownHere ? 1f : 0f;
        // The first call snaps to the goal, and later calls ease over blendSeconds.
        ogBlend = Float.isNaN(ogBlend) ? goal
                : ForestPresence.approach(ogBlend, goal, 0.05f, openPresentation.blendSeconds());
    }

    /** 過繁茂でない洞窟の割合 */
    public static float openShare() {
        return devNoOpen || Float.isNaN(ogBlend) ? 0f : 1f - ogBlend;
    }

    public static float fogStart() {
        // Both the cave fog and the open-cave fog scale are blended by openShare; fogEnd does the
        // same.
        return DesignData.atmosphere().cave().fogStart()
                * Mth.m_14179_(openShare(), 1f, DesignData.atmosphere().caveOpen().fogScale());
    }

    public static float fogEnd() {
        return DesignData.atmosphere().cave().fogEnd()
                * Mth.m_14179_(openShare(), 1f, DesignData.atmosphere().caveOpen().fogScale());
    }

    public static float fogColor(int index) {
        AtmosphereCave.CaveParams c = DesignData.atmosphere().cave();
        // Index 0 picks red, 1 green, and any other value blue.
        return (index == 0 ? c.r() : index == 1 ? c.g() : c.b())
                * Mth.m_14179_(openShare(), 1f, DesignData.atmosphere().caveOpen().fogDarken());
    }

    public static float lightGain() {
        return DesignData.atmosphere().cave().lightGain()
                * Mth.m_14179_(openShare(), 1f, DesignData.atmosphere().caveOpen().lightGain());
    }

    static float[] ambientColor() {
        float[] cave = DesignData.atmosphere().cave().ambientColor();
        float[] open = DesignData.atmosphere().caveOpen().ambientColor();
        float share = openShare();
        return new float[]{Mth.m_14179_(share, cave[0], open[0]), Mth.m_14179_(share, cave[1], open[1]),
                Mth.m_14179_(share, cave[2], open[2])};
    }

    /** 半径内の発光ブロックを集める。走査スレッドで動く */
    private static Light[] scan(ClientLevel level, int x, int y, int z, int radius) {
        long start = System.nanoTime();
        List<Light> lights = new ArrayList<>();
        int radius2 = radius * radius;
        int minChunkX = SectionPos.m_123171_(x - radius);
        int maxChunkX = SectionPos.m_123171_(x + radius);
        int minChunkZ = SectionPos.m_123171_(z - radius);
        int maxChunkZ = SectionPos.m_123171_(z + radius);
        int minSection = Math.max(level.m_151560_(), SectionPos.m_123171_(y - radius));
        int maxSection = Math.min(level.m_151561_() - 1, SectionPos.m_123171_(y + radius));
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int sy = minSection; sy <= maxSection; sy++) {
                    // Section y is converted to an array index before indexing the chunk's section
                    // array.
                    LevelChunkSection section = sections[level.m_151566_(sy)];
                    if (section == null || section.m_188008_()
                            || !section.m_63002_(candidate -> lookup(candidate) != null)) continue;
                    int baseX = SectionPos.m_123223_(cx);
                    int baseY = SectionPos.m_123223_(sy);
                    int baseZ = SectionPos.m_123223_(cz);
                    for (int ly = 0; ly < 16; ly++) {
                        for (int lz = 0; lz < 16; lz++) {
                            for (int lx = 0; lx < 16; lx++) {
                                BlockState state = section.m_62982_(lx, ly, lz);
                                Kind kind = lookup(state);
                                if (kind == null) continue;
                                int bx = baseX + lx;
                                int by = baseY + ly;
                                int bz = baseZ + lz;
                                int dx = bx - x;
                                int dy = by - y;
                                int dz = bz - z;
                                // Distance runs from the block's corner to the floored eye, while
                                // the light is placed at the block centre.
                                if (dx * dx + dy * dy + dz * dz > radius2) continue;
                                boolean picked = Math.floorMod(bx * 7 + bz * 13 + by * 3, NET_EVERY) == 0;
                                if (kind == NET && !picked) continue;
                                // 溶岩は間引いたうえで表面だけ
                                if (state.m_60713_(Blocks.f_49991_) && (!picked || ly < 15
                                        && section.m_62982_(lx, ly + 1, lz).m_60713_(Blocks.f_49991_))) continue;
                                lights.add(new Light(bx + 0.5, by + 0.5, bz + 0.5, kind));
                            }
                        }
                    }
                }
            }
        }
        // Thinning follows scan order (chunk x, chunk z, section, then y, z, x), so which light of
        // a crowded group survives depends on that order.
        Light[] result = thin(lights).toArray(new Light[0]);
        // Written on the scan thread and read by describe, hence volatile.
        scanMicros = (System.nanoTime() - start) / 1000L;
        return result;
    }

    /** 同じ種類が近すぎる光源を間引く */
    static List<Light> thin(List<Light> lights) {
        List<Light> kept = new ArrayList<>(lights.size());
        for (Light light : lights) {
            double spacing = spacing(light.kind);
            boolean crowded = false;
            if (spacing > 0.0) {
                for (Light other : kept) {
                    if (other.kind == light.kind && sqDist(other, light) < spacing * spacing) {
                        crowded = true;
                        break;
                    }
                }
            }
            if (!crowded) kept.add(light);
        }
        return kept;
    }

    private static double spacing(Kind kind) {
        if (kind == TASSEL) return 6.0;
        if (kind == LEY_NEAR || kind == LEY_FAR) return 4.0;
        if (kind == FOXFIRE) return 3.0;
        if (isLavaKind(kind)) return 5.0;
        // The family-4 spacing applies only when devOvergrownOnly is off, matching vanilla's
        // family assignment.
        if (kind.family() == 4 && !devOvergrownOnly) return 4.0;
        return 0.0;
    }

    private static double sqDist(Light a, Light b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** 半径で割った距離の近い順に count 個 */
    static Light[] nearest(Light[] lights, Vec3 eye, int count) {
        if (lights.length == 0 || count <= 0) return new Light[0];
        Light[] sorted = lights.clone();
        Arrays.sort(sorted, (a, b) -> Double.compare(dist2(a, eye) / sq(a.kind.radius()),
                dist2(b, eye) / sq(b.kind.radius())));
        return sorted.length <= count ? sorted : Arrays.copyOf(sorted, count);
    }

    private static double sq(float value) {
        return (double) value * value;
    }

    private static double dist2(Light light, Vec3 eye) {
        double dx = light.x - eye.f_82479_;
        double dy = light.y - eye.f_82480_;
        double dz = light.z - eye.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** 距離に応じた光の届き方。半径の1.5倍で0になる */
    static float reach(Kind kind, double distance, float falloff) {
        // falloff stretches only the inverse-square term; the edge term uses the raw radius. For
        // example radius 4, falloff 1, distance 2 gives scaled 0.5 and strength / 1.25. The edge
        // argument (2 − 4)/2 = −1 sits below the 0..1 bounds passed to m_14008_.
        double scaled = distance / (kind.radius() * falloff);
        double edge = 1.0 - SunLight.smooth((float) Mth.m_14008_(
                (distance - kind.radius()) / (0.5 * kind.radius()), 0.0, 1.0));
        return (float) (kind.strength() / (1.0 + scaled * scaled) * edge);
    }

    public static float intensityAt(double x, double y, double z) {
        Light[] lights = shown;
        float[] weights = shownWeight;
        // && binds tighter, so 0 is returned when there are no lights, or when mix is 0 and none
        // are held.
        if (lights.length == 0 || mix <= 0f && shownHeld == 0) return 0f;
        float world = 0f;
        float held = 0f;
        float falloff = falloff(DesignData.atmosphere().cave());
        for (int i = 0; i < lights.length; i++) {
            Light light = lights[i];
            float weight = i < weights.length ? weights[i] : 1f;
            boolean isHeld = i < shownHeld;
            double dx = x - light.x;
            double dy = y - light.y;
            double dz = z - light.z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Lights 1.5 radii or more away are skipped, which also avoids the square root.
            double limit = 1.5 * light.kind.radius();
            if (d2 >= limit * limit) continue;
            // Scaled by the light's brightest channel and its fade weight.
            float value = reach(light.kind, Math.sqrt(d2), falloff)
                    * Math.max(light.kind.r, Math.max(light.kind.g, light.kind.b)) * weight;
            if (isHeld) held += value;
            else world += value;
        }
        // 手持ちは洞窟の混ざり具合に関係なく効く
        return world * mix + held;
    }

    // ===== 出し入れのフェード =====

    private static final LinkedHashMap<Light, float[]> fading = new LinkedHashMap<>();
    /**
     * Fade weights in step with shown. fade replaces it, and upload may replace it again with the
     * held weights in front.
     */
    private static volatile float[] shownWeight = new float[0];
    /**
     * 0 means no earlier fade call, so the first step is 0.
     */
    private static long lastFadeNanos;
    static boolean devNoFade;
    /**
     * Running totals of lights entering and leaving the fade map, reported by describe.
     */
    private static int enteredCount;
    private static int leftCount;

    private static double key(Light light, Vec3 eye) {
        // Same ordering as nearest, without squaring.
        return Math.sqrt(dist2(light, eye)) / light.kind.radius();
    }

    /** 打ち切り順位の境と走査半径の縁で重みを落とす */
    private static float goalWeight(Light light, Vec3 eye, double cutoff, float radius) {
        // The rank factor applies only when a cutoff exists. For example cutoff 2.0 starts the
        // fade at key 1.5 and completes it at 2.0. The edge factor does the same by distance, from
        // 18 to 24 for radius 24.
        float density = 1f;
        if (Double.isFinite(cutoff)) {
            double t = key(light, eye) - RANK_FADE_FROM * cutoff;
            density = 1f - SunLight.smooth((float) Mth.m_14008_(t / ((1.0 - RANK_FADE_FROM) * cutoff), 0, 1));
        }
        double d = Math.sqrt(dist2(light, eye));
        double t = d - EDGE_FADE_FROM * radius;
        return density * (1f - SunLight.smooth((float) Mth.m_14008_(t / ((1.0 - EDGE_FADE_FROM) * radius), 0, 1)));
    }

    /** 光源を目標の重みへ時間で寄せる。描画中の重みが大きいものから枠に入れる */
    private static Light[] fade(Light[] targets, float[] weights, int maxLights) {
        // Each fading entry holds {current weight, goal}. New targets start at 0, and lights that
        // are no longer targets get goal 0. Entries are sorted by current weight, so visible
        // lights keep their slots before newcomers. Lights past the slot limit snap to 0, and
        // entries at 0 with goal 0 are dropped. Light and Kind are records with value equality, so
        // a light rescanned at the same position keeps its entry.
        long now = System.nanoTime();
        // A pause longer than 0.1 s still advances only 0.1 s. For example a 16 ms frame moves
        // weights by 0.016 / 0.7 ≈ 0.023, about 44 frames from 0 to 1.
        float step = lastFadeNanos == 0L ? 0f : Mth.m_14036_((now - lastFadeNanos) / 1e9f, 0f, 0.1f);
        lastFadeNanos = now;
        float rate = devNoFade ? 1f : step / FADE_SECONDS;
        HashMap<Light, Float> goals = new HashMap<>(targets.length * 2);
        for (int i = 0; i < targets.length; i++) {
            if (weights[i] <= 0f) continue;
            goals.put(targets[i], weights[i]);
            if (!fading.containsKey(targets[i])) {
                fading.put(targets[i], new float[]{0f, 0f});
                enteredCount++;
            }
        }
        List<Map.Entry<Light, float[]>> sorted = new ArrayList<>(fading.entrySet());
        for (Map.Entry<Light, float[]> entry : sorted) {
            entry.getValue()[1] = goals.getOrDefault(entry.getKey(), 0f);
        }
        sorted.sort((a, b) -> Float.compare(b.getValue()[0], a.getValue()[0]));
        int[] shownCount = {0};
        Light[] out = new Light[Math.max(0, Math.min(maxLights, sorted.size()))];
        float[] outWeights = new float[out.length];
        for (Map.Entry<Light, float[]> entry : sorted) {
            float[] rampAndGoal = entry.getValue();
            // capped is true while fewer than maxLights entries have been placed; only those
            // entries move toward their goal.
            boolean capped = shownCount[0] < maxLights;
            if (capped) {
                rampAndGoal[0] = rampAndGoal[0] < rampAndGoal[1]
                        ? Math.min(rampAndGoal[1], rampAndGoal[0] + rate)
                        : Math.max(rampAndGoal[1], rampAndGoal[0] - rate);
            } else {
                rampAndGoal[0] = 0f;
            }
            // Removal is safe here because the loop walks the sorted copy, not fading itself.
            if (rampAndGoal[0] <= 0f && rampAndGoal[1] <= 0f) {
                fading.remove(entry.getKey());
                leftCount++;
                continue;
            }
            if (capped && rampAndGoal[0] > 0f) {
                out[shownCount[0]] = entry.getKey();
                outWeights[shownCount[0]] = rampAndGoal[0];
                shownCount[0]++;
            }
        }
        // Only filled slots are kept, so out and shownWeight have the same length.
        shownWeight = Arrays.copyOf(outWeights, shownCount[0]);
        return Arrays.copyOf(out, shownCount[0]);
    }

    private static Light[] glowLights = new Light[0];
    private static float[] glowWeights = new float[0];

    /** 自前の発光ブロックを近い順に GLOW_MAX 個選び、縁の重みをつける */
    private static int glowList(Vec3 eye, float radius) {
        // Uses found, or shown when devNoFade is set.
        Light[] baseNearest = devNoFade ? shown : found;
        List<Light> ownLights = new ArrayList<>();
        for (Light light : baseNearest) {
            // It holds the non-vanilla lights.
            if (!light.kind.vanilla()) ownLights.add(light);
        }
        ownLights.sort((a, b) -> Double.compare(dist2(a, eye), dist2(b, eye)));
        int glowCount = Math.min(GLOW_MAX, ownLights.size());
        // The distance of the 73rd closest light serves as the soft cutoff; with 72 or fewer
        // lights there is no cutoff.
        double glowCutoff = ownLights.size() > GLOW_MAX ? Math.sqrt(dist2(ownLights.get(GLOW_MAX), eye))
                : Double.POSITIVE_INFINITY;
        glowLights = ownLights.subList(0, glowCount).toArray(new Light[0]);
        glowWeights = new float[glowCount];
        for (int i = 0; i < glowCount; i++) {
            double d = Math.sqrt(dist2(glowLights[i], eye));
            float density = Double.isFinite(glowCutoff)
                    ? 1f - SunLight.smooth((float) Mth.m_14008_((d - 0.75 * glowCutoff) / (0.25 * glowCutoff), 0, 1)) : 1f;
            // Same 75 % shape as goalWeight, by plain distance: it fades before the cutoff and
            // before the scan radius.
            glowWeights[i] = density * (1f - SunLight.smooth((float) Mth.m_14008_((d - 0.75f * radius) / (0.25 * radius), 0, 1)));
        }
        return glowCount;
    }

    /**
     * Runs once per render call: it ranks and fades lights, puts held ones in front, writes the
     * texture when anything is or was lit, and then sets uniforms on each non-null program.
     */
    static void upload(RenderLevelStageEvent event, boolean enhanced) {
        ShaderInstance[] programs = {
                GameRenderer.m_172640_(),
                GameRenderer.m_172646_(),
                GameRenderer.m_172643_(),
                GameRenderer.m_172649_()
        };
        AtmosphereCave.CaveParams dataCave = DesignData.atmosphere().cave();
        Light[] nearest = new Light[0];
        Vec3 eye = event.getCamera().m_90583_();
        boolean useMap = enhanced && VisualQuality.caveLight();
        if (useMap) CaveMap.upload();
        boolean mapActive = useMap && CaveMap.ready();
        // && binds tighter, so mix above 0 alone is enough, and otherwise an active map with a
        // roof nearby is needed.
        boolean needMix = mix > 0f || mapActive && CaveMap.nearRoof();
        float nightNow = enhanced && VisualQuality.caveLight() ? night : 0f;
        Light[] targets = new Light[0];
        float[] targetWeights = new float[0];
        if (enhanced && VisualQuality.caveLight() && (needMix || nightNow > 0f)) {
            // Never more than 20 world lights, which leaves at least HELD_MAX = 4 of the 24 slots.
            // Without a cave or roof (night only), the smaller surfaceLights limit applies.
            int cap = Math.min(20, devMaxLights >= 0 ? devMaxLights
                    : needMix ? dataCave.maxLights()
                    : Math.min(dataCave.maxLights(), dataCave.surfaceLights()));
            // 1つ多く取り、打ち切られた先頭を境の目安にする
            Light[] collected = nearest(found, eye, cap + 1);
            // The key of the first light left out sets the rank fade, so lights near the cut thin
            // out gradually.
            double cutoff = collected.length > cap ? key(collected[cap], eye) : Double.POSITIVE_INFINITY;
            targets = collected.length > cap ? Arrays.copyOf(collected, cap) : collected;
            targetWeights = new float[targets.length];
            for (int i = 0; i < targets.length; i++)
                targetWeights[i] = devNoFade ? 1f : goalWeight(targets[i], eye, cutoff, dataCave.radius());
        }
        // With the effect off, the fade map is emptied so lights fade in from 0 when it returns.
        if (!enhanced || !VisualQuality.caveLight()) {
            fading.clear();
        }
        Light[] held = enhanced && VisualQuality.caveLight() ? heldLights(event, dataCave) : new Light[0];
        // World lights may use only the slots held lights leave free.
        Light[] combined = fade(targets, targetWeights, MAX - held.length);
        if (held.length > 0) {
            // 手持ちを先頭に置く
            Light[] all = new Light[held.length + combined.length];
            float[] allWeights = new float[all.length];
            System.arraycopy(held, 0, all, 0, held.length);
            System.arraycopy(combined, 0, all, held.length, combined.length);
            Arrays.fill(allWeights, 0, held.length, 1f);
            // Takes the weights fade just stored; held lights always weigh 1.
            System.arraycopy(shownWeight, 0, allWeights, held.length, combined.length);
            combined = all;
            shownWeight = allWeights;
        }
        shownHeld = held.length;
        shown = combined;
        float mixNow = enhanced && VisualQuality.caveLight() ? mix : 0f;
        // nightWritten and heldWritten allow one last write after night or held lights drop to
        // zero.
        if (mixNow > 0f || mapActive || nightNow > 0f || nightWritten > 0f || shownHeld > 0 || heldWritten) {
            heldWritten = shownHeld > 0;
            write(combined, shownWeight, glowList(eye, dataCave.radius()), eye, dataCave, nightNow);
        }
        float mapOriginX = mapActive ? (float) (CaveMap.originX() - eye.f_82479_) : 0f;
        float mapOriginZ = mapActive ? (float) (CaveMap.originZ() - eye.f_82481_) : 0f;
        // True whenever the camera sits in any fog type other than NONE.
        boolean fogged = event.getCamera().m_167685_() != FogType.NONE;
        float[] tint = MistFog.sporeColor();
        float canopy = DesignData.atmosphere().fog().forestFogDensity()
                * (devOvergrownOnly || overgrownHere ? 1f : ForestPresence.overgrown());
        for (ShaderInstance shader : programs) {
            if (shader == null) continue;
            // Until the first write creates the texture, OvCaveLights is left unbound.
            if (texture != 0) shader.m_173350_("OvCaveLights", texture);
            shader.m_173356_("OvCave").m_5805_((float) combined.length, mixNow, lightGain(), dataCave.glowThreshold());
            if (mapActive) shader.m_173350_("OvCaveMap", CaveMap.texture());
            shader.m_173356_("OvCaveMapA").m_5805_(mapOriginX, mapOriginZ, (float) -eye.f_82480_,
                    mapActive ? (CaveMap.nearRoof() ? 2f : 1f) : 0f);
            shader.m_173356_("OvCaveMapB").m_5805_(dataCave.roofFrom(), dataCave.roofTo(),
                    dataCave.skyFrom() / 15f, dataCave.skyTo() / 15f);
            shader.m_173356_("OvCaveFog").m_5805_(fogColor(0), fogColor(1), fogColor(2), 0f);
            shader.m_173356_("OvCaveFogD").m_5805_(fogStart(), fogEnd(),
                    fogged ? 1f : 0f,
                    (devTintSink ? 2f : devTint ? 1f : 0f) + (devNoCavern ? 10f : 0f));
            shader.m_173356_("OvCaveSurf").m_5805_(tint[0], tint[1], tint[2], canopy);
            float mouthFrom = devMouthFrom >= 0f ? devMouthFrom : dataCave.mouthFrom();
            // A developer mouthTo is forced to at least 0.5 above mouthFrom.
            float mouthTo = devMouthTo > 0f ? Math.max(mouthFrom + 0.5f, devMouthTo) : dataCave.mouthTo();
            shader.m_173356_("OvCaveLocal").m_5805_(0f, camLocal, 0f, 1000f);
            shader.m_173356_("OvCaveMouth").m_5805_(mouthFrom, mouthTo,
                    devLightSink >= 0f ? devLightSink : dataCave.mouthLightSink(),
                    mixNow > 0f ? mixTarget : 0f);
        }
    }

    /** 光源と設定を COLS×ROWS の浮動小数テクスチャに詰めて送る */
    private static void write(Light[] lights, float[] weights, int glowCount, Vec3 eye,
                               AtmosphereCave.CaveParams dataCave, float nightNow) {
        // Row layout: MAX light texels, then one settings texel. Row 0 holds position and radius,
        // row 1 colour and strength, row 2 family, flicker and flame, and rows 3–5 glow positions
        // and weights. Positions are sent relative to the eye to keep float precision. Empty slots
        // sit at y −10000. The 6 × 25 × 4 = 600 floats fill the buffer exactly.
        if (buffer == null) buffer = MemoryUtil.memAllocFloat(ROWS * COLS * 4);
        nightWritten = nightNow;
        // 1時間で折り返し、float精度が落ちないようにする
        double time = Util.m_137550_() % 3_600_000L / 1000.0;
        float flameAmount = devFlicker >= 0f ? devFlicker : dataCave.flameFlicker();
        float[] flicker = new float[lights.length];
        for (int i = 0; i < lights.length; i++) {
            // heldSeeds lines up with the first shownHeld entries because upload puts held lights
            // in front.
            flicker[i] = i < shownHeld
                    ? heldFlicker(lights[i], heldSeeds[i], time, flameAmount)
                    : flicker(lights[i], time, flameAmount);
        }
        // Resets position and limit so the buffer is refilled from the start.
        buffer.clear();
        // 行0: 位置と半径(バニラ由来は負の半径)
        for (int i = 0; i < MAX; i++) {
            if (i < lights.length) {
                Light light = lights[i];
                buffer.put((float) (light.x - eye.f_82479_)).put((float) (light.y - eye.f_82480_))
                        .put((float) (light.z - eye.f_82481_)).put(light.kind.vanilla() ? -light.kind.radius() : light.kind.radius());
            } else {
                buffer.put(0f).put(-10000f).put(0f).put(1f);
            }
        }
        float[] amb = ambientColor();
        float ambientLevel = ambient();
        buffer.put(amb[0] * ambientLevel).put(amb[1] * ambientLevel).put(amb[2] * ambientLevel).put(dataCave.clipKnee());
        // 行1: 色と強さ
        for (int i = 0; i < MAX; i++) {
            if (i < lights.length) {
                Kind kind = lights[i].kind;
                float whiten = dataCave.lightWhiten();
                buffer.put(Mth.m_14179_(whiten, kind.r, 1f)).put(Mth.m_14179_(whiten, kind.g, 1f))
                        .put(Mth.m_14179_(whiten, kind.b, 1f))
                        .put(kind.strength * flicker[i]
                                * (i < weights.length ? weights[i] : 1f));
            } else {
                buffer.put(0f).put(0f).put(0f).put(0f);
            }
        }
        buffer.put(dataCave.ambientDesaturate()).put(dataCave.clipDesaturate())
                .put(falloff(dataCave)).put(nightNow * dataCave.surfaceTint());
        // 行2: 族・揺らぎ・炎かどうか
        for (int i = 0; i < MAX; i++) {
            if (i < lights.length) {
                Kind kind = lights[i].kind;
                // The int family is stored as a float; own blocks send −1.
                buffer.put(kind.family).put(flicker[i]).put(kind.flame ? 1f : 0f).put(0f);
            } else {
                buffer.put(0f).put(1f).put(0f).put(0f);
            }
        }
        buffer.put(dataCave.waterDepthDarken()).put(dataCave.waterDepthFold())
                .put(dataCave.waterSpecular()).put(dataCave.waterShininess());
        // 行3〜5: 自前の発光ブロック
        for (int row = 0; row < GLOW_ROWS; row++) {
            for (int col = 0; col < MAX; col++) {
                int index = row * MAX + col;
                if (index < glowCount) {
                    Light lightRef = glowLights[index];
                    buffer.put((float) (lightRef.x - eye.f_82479_)).put((float) (lightRef.y - eye.f_82480_))
                            .put((float) (lightRef.z - eye.f_82481_)).put(glowWeights[index]);
                } else {
                    buffer.put(0f).put(-10000f).put(0f).put(0f);
                }
            }
            if (row == GLOW_ROWS - 1) {
                buffer.put(devFoliageFacing >= 0f ? devFoliageFacing : dataCave.foliageFacing())
                        .put(devOverhangLights >= 0f ? devOverhangLights : dataCave.overhangLights())
                        .put(devOverhangLift >= 0f ? devOverhangLift : dataCave.overhangLift()).put(1f);
            } else {
                // Row 3's settings texel carries the glow count and row 4's the held count.
                buffer.put(row == 0 ? (float) glowCount : (float) shownHeld).put(0f).put(0f).put(0f);
            }
        }
        buffer.flip();
        // The previous 2D binding is saved and restored afterwards, so other rendering keeps its
        // texture.
        int previousTexture = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (texture == 0) {
            texture = GlStateManager._genTexture();
            GlStateManager._bindTexture(texture);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Nearest filtering and a single mip level make the texture complete without mipmaps
            // and return exact texel values.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        } else {
            GlStateManager._bindTexture(texture);
        }
        // Unpack state is reset, since other code may have left it changed, so the buffer is read
        // as tightly packed rows.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        // Re-specifies the whole 25 × 6 RGBA32F image from the buffer on every write.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, COLS, ROWS, 0, GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
        GlStateManager._bindTexture(previousTexture);
    }

    static String describe() {
        // Counts lights whose fade has finished, with a weight of at least 0.999.
        int fullWeight = 0;
        for (float weight : shownWeight) {
            if (weight >= 0.999f) fullWeight++;
        }
        return String.format("地下 %.2f(目標 %.2f)夜 %.2f 光源 %d 個 / 渡した %d 個(重み 1 は %d 個)/ 光る画素 %d 個 / 入った %d・出た %d / 集め %d µs / "
                        + "過繁茂 %s(度合い %.2f・霧 %.0f〜%.0f)/ ",
                mix, mixTarget, night, found.length, shown.length, fullWeight, glowLights.length, enteredCount, leftCount, scanMicros,
                overgrownHere, 1f - openShare(), fogStart(), fogEnd())
                + EyeAdaptation.describe() + " / " + CaveMap.describe();
    }
}
