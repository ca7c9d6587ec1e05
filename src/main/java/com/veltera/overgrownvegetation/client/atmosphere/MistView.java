/*
 * Steers the client's fog color and fog distances for the mod's atmosphere. computeFogColor
 * rebuilds the color each frame from murky or clear water, forest, spore, air, glow, dense-fog and
 * cave layers, and clears the cave, dim and aerial flags; renderFog then sets near and far
 * distances for water, sky and terrain and raises those flags. For terrain it can pack haze
 * density and aerial settings into a fog start far below zero, which decodeMark, markK, hazeActive
 * and fogAmount read back from RenderSystem. beginClouds and endClouds swap in the surface fog
 * recorded by renderFog around cloud drawing and are meant to be called as a pair.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.data.AtmosphereAir;
import com.veltera.overgrownvegetation.data.AtmosphereCave;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

final class MistView {
    private MistView() { }

    /**
     * Spore fog strength is zero when the configured forest fog end is not positive or the dev
     * switch turns forest fog off; otherwise it is forest presence scaled by the spore fade.
     */
    static float sporeFog() {
        return DesignData.atmosphere().fog().forestFogEnd() > 0
                && !MistFog.devForestOff
                ? ForestPresence.fogForest() * MistFog.sporeFade() : 0;
    }

    /**
     * Frame on which noteTerrainFog last saw a fog end below 1e9, the same bound renderFog uses to
     * tell a real far plane from fog turned off.
     */
    private static long terrainFogSeen = -10;

    static void noteTerrainFog() {
        if (RenderSystem.getShaderFogEnd() < 1_000_000_000f) {
            terrainFogSeen = MistFog.frame();
        }
    }

    /**
     * Stays true while the last note is at most two frames old, e.g. noted on frame 100 it holds
     * through frame 102.
     */
    static boolean vanillaTerrainFog() {
        return MistFog.frame() - terrainFogSeen <= 2;
    }

    /**
     * Fog starts below HAZE_MARK are packed marks rather than distances; HAZE_SCALE turns haze
     * density into whole units, so density is stored in steps of 0.00001.
     */
    private static final float HAZE_MARK = -1000;
    private static final float HAZE_SCALE = 100_000f;

    /**
     * A dev override of zero or more replaces the configured density, and spore at or below 0.001
     * gives no haze at all.
     */
    private static float hazeK(float spore, float reach) {
        float density = MistFog.devForestDensity >= 0
                ? MistFog.devForestDensity
                : DesignData.atmosphere().fog().forestFogDensity();
        return spore > 0.001f ? density * spore * reach : 0;
    }

    // Packs haze density, aerial strength and aerial start into a fog start below HAZE_MARK.
    private static float encodeMark(float haze, float aerial, float aerialStart) {
        int hk = Mth.m_14045_(Math.round(haze * HAZE_SCALE), 0, 9999);
        int a = Mth.m_14045_(Math.round(aerial * 50), 0, 50);
        // Fields are haze units in 0..9999, aerial in 1/50 steps in 0..50 and start in 1/20 steps
        // in 0..20, stacked with bases 10,000 then 51; the start field is dropped when aerial is
        // zero. E.g. haze 0.002, aerial 0.5, start 0.25 give 200 + 10,000 * (25 + 51 * 5) =
        // 2,800,200 and a fog start of -2,801,200. The largest sum, 10,709,999, stays below 2^24,
        // so a float holds it exactly.
        int s = hk + 10_000 * (a + 51 * (a == 0 ? 0 : Mth.m_14045_(Math.round(aerialStart * 20), 0, 20)));
        // An all-zero mark yields NaN, which callers take as no mark and keep the ordinary start.
        return s == 0 ? Float.NaN : HAZE_MARK - s;
    }

    /**
     * Reverses encodeMark into {haze density, aerial strength, aerial start fraction}, and starts
     * at or above HAZE_MARK give null. The +0.5 before each floor keeps a value just under a field
     * boundary from dropping a step. E.g. -2,801,200 gives s 2,800,200, a 280, d 5, hence {0.002,
     * 0.5, 0.25}.
     */
    private static float[] decodeMark(float start) {
        if (start >= HAZE_MARK) return null;
        float s = HAZE_MARK - start;
        float a = (float) Math.floor((s + 0.5f) / 10_000f);
        float d = (float) Math.floor((a + 0.5f) / 51f);
        return new float[] { (s - a * 10_000f) / HAZE_SCALE, (a - d * 51f) / 50f, d / 20f };
    }

    /**
     * When devRecord is set, renderFog writes a one-line breakdown of the terrain fog factors into
     * devLast.
     */
    static String devLast = "";
    static boolean devRecord;

    /**
     * HEAVY_RAIN_AERIAL adds 0.9 to the aerial multiplier per unit of RainFeel.heavy();
     * CLEAR_WATER_FOG_END caps the far plane in non-murky water.
     */
    static final float HEAVY_RAIN_AERIAL = 0.9f;
    static final float CLEAR_WATER_FOG_END = 48;

    /**
     * Haze density of the mark currently set as shader fog start, or 0 when the start is a plain
     * distance.
     */
    static float markK() {
        float[] mark = decodeMark(RenderSystem.getShaderFogStart());
        return mark != null ? mark[0] : 0;
    }

    /**
     * Haze counts as active only when the shader start carries a positive haze density and spore
     * fog is also above 0.001.
     */
    static boolean hazeActive() {
        float[] mark = decodeMark(RenderSystem.getShaderFogStart());
        return mark != null && mark[0] > 0 && sporeFog() > 0.001f;
    }

    /**
     * With a mark, the start is rebuilt as the point where fogAmount's linear ramp begins: end
     * less a band of end/10 bounded by 4 and 64, e.g. end 200 gives 180 and end 30 gives 26.
     */
    static float fogStart() {
        float start = RenderSystem.getShaderFogStart();
        if (start >= HAZE_MARK) return start;
        float end = RenderSystem.getShaderFogEnd();
        return end - Mth.m_14036_(end / 10f, 4, 64);
    }

    /**
     * Fraction of fog at a distance. With a mark, three transmittances multiply: the short ramp
     * before end, exp(-k*dist) for haze, and 1 - aerial*t^2 where t climbs from the aerial start
     * (a fraction of end) to end. E.g. end 200, k 0.002, aerial 0.5 from 0.25: at 100 the ramp is
     * 0, haze leaves 0.819, aerial leaves 0.944, so fog is about 0.227. Without a mark it is a
     * smoothed ramp from start to end.
     */
    static float fogAmount(float dist) {
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        float[] mark = decodeMark(start);
        if (mark != null) {
            float edge = end - Mth.m_14036_(end / 10f, 4, 64);
            float linear = dist <= edge ? 0 : dist >= end ? 1 : SunLight.smooth((dist - edge) / (end - edge));
            // The divisor floor of 1 keeps t finite when the aerial start sits at end.
            float t = Mth.m_14036_((dist - mark[2] * end) / Math.max(end * (1 - mark[2]), 1), 0, 1);
            return 1 - (1 - linear) * (float) Math.exp(-mark[0] * dist) * (1 - mark[1] * t * t);
        }
        return dist <= start ? 0
                : dist >= end ? 1
                : SunLight.smooth((dist - start) / Math.max(end - start, 0.001f));
    }

    /**
     * Aerial strength in 0..1 is zero with no world, the atmosphere off,
     * world.m_6042_().f_63856_() true, a non-positive configured strength, or the player under
     * either listed effect. Otherwise the configured strength is weighted by night and wetness
     * through aerialNight and aerialRain, raised by heavy rain and the weather scale, and cut by
     * underground, cave and spore presence, each as a (1 - x) factor.
     */
    static float aerial(float spore, float cave) {
        AtmosphereTable.FogParams fog = DesignData.atmosphere().fog();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (!(fog.aerialStrength() <= 0) && world != null && Atmosphere.enabled(world)
                && !world.m_6042_().f_63856_() && (mc.f_91074_ == null
                || !mc.f_91074_.m_21023_(MobEffects.f_19610_)
                && !mc.f_91074_.m_21023_(MobEffects.f_216964_))) {
            float night = SunLight.night(world, 1);
            float wet = Math.max(world.m_46722_(1), world.m_46661_(1));
            return Mth.m_14036_(fog.aerialStrength() * Mth.m_14179_(night, 1, fog.aerialNight())
                    * Mth.m_14179_(wet, 1, fog.aerialRain()) * (1 + HEAVY_RAIN_AERIAL * RainFeel.heavy())
                    * WeatherLook.aerialScale() * (1 - ForestPresence.underground()) * (1 - cave) * (1 - spore),
                    0, 1);
        }
        return 0;
    }

    /**
     * Multiplies the SporeAir level by airGate, so every gate that zeroes airGate also zeroes the
     * air haze and color mix.
     */
    static float airAmount(float spore, float cave) {
        return SporeAir.level() * airGate(spore, cave);
    }

    /**
     * Uses the same world, atmosphere, f_63856_ and effect checks as aerial, then weights by the
     * configured night value and cuts by spore, underground and cave presence, held to 0..1.
     */
    static float airGate(float spore, float cave) {
        AtmosphereAir.SporeAirParams air = DesignData.atmosphere().sporeAir();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (air.enabled() && world != null && Atmosphere.enabled(world) && !world.m_6042_().f_63856_()
                && (mc.f_91074_ == null || !mc.f_91074_.m_21023_(MobEffects.f_19610_)
                && !mc.f_91074_.m_21023_(MobEffects.f_216964_))) {
            return Mth.m_14036_(Mth.m_14179_(SunLight.night(world, 1), 1, air.night()) * (1 - spore)
                    * (1 - ForestPresence.underground()) * (1 - cave), 0, 1);
        }
        return 0;
    }

    // Spore air tint rescaled to the luminance of the given color.
    static float[] airColor(float r, float g, float b) {
        float[] tint = DesignData.atmosphere().sporeAir().color();
        // Scale is input luma over tint luma with Rec. 601 weights, the tint luma floored at 0.001
        // so a black tint cannot divide by zero, and channels capped at 1. E.g. input gray 0.5 and
        // tint (0.2, 0.4, 0.1), luma 0.306, give about (0.327, 0.654, 0.163), whose luma is again
        // 0.5.
        float scale = (0.299f * r + 0.587f * g + 0.114f * b)
                / Math.max(0.001f, 0.299f * tint[0] + 0.587f * tint[1] + 0.114f * tint[2]);
        return new float[] { Math.min(1, tint[0] * scale), Math.min(1, tint[1] * scale), Math.min(1, tint[2] * scale) };
    }

    static float cloudWall() {
        return whiteSky();
    }

    /**
     * Cloud haze density is the terrain haze from spore fog and forest reach alone, without the
     * spore air, gale or dense fog terms renderFog adds.
     */
    static float cloudK() {
        return hazeK(sporeFog(), MistFog.forestReach());
    }

    /**
     * The larger of forest fog times the configured forest sky amount and DenseFog's sky fill.
     */
    private static float whiteSky() {
        return Math.max(ForestPresence.fogForest() * DesignData.atmosphere().fog().forestSky(), DenseFog.skyFill());
    }

    /**
     * Returns the camera's biome when the camera is in water fog, a world is loaded, no listed
     * effect is active and that biome has a positive water fog end; any other case gives null.
     */
    private static Holder<Biome> murkyWater(Camera camera) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (camera.m_167685_() == FogType.WATER && world != null && (mc.f_91074_ == null
                || !mc.f_91074_.m_21023_(MobEffects.f_19610_)
                && !mc.f_91074_.m_21023_(MobEffects.f_216964_))) {
            Holder<Biome> biome = world.m_204166_(BlockPos.m_274446_(camera.m_90583_()));
            return waterFogEnd(biome) > 0 ? biome : null;
        }
        return null;
    }

    /**
     * Covers water that murkyWater rejects for its biome, not for a missing world or an active
     * listed effect.
     */
    static boolean clearWater(Camera camera) {
        Minecraft mc = Minecraft.m_91087_();
        return camera.m_167685_() == FogType.WATER && mc.f_91073_ != null && murkyWater(camera) == null
                && (mc.f_91074_ == null || !mc.f_91074_.m_21023_(MobEffects.f_19610_)
                && !mc.f_91074_.m_21023_(MobEffects.f_216964_));
    }

    /**
     * Murky water handling also needs the fog quality setting on.
     */
    static boolean inMurkyWater(Camera camera) {
        return VisualQuality.fog() && murkyWater(camera) != null;
    }

    /**
     * The first matching biome wins; any biome outside these six gives 0, which murkyWater reads
     * as not murky.
     */
    private static float waterFogEnd(Holder<Biome> biome) {
        AtmosphereTable.FogParams fog = DesignData.atmosphere().fog();
        if (biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)) return fog.waterFogOvergrownOcean();
        if (biome.m_203565_(ModBiomes.OVERGROWTH_OCEAN)) return fog.waterFogOvergrowthOcean();
        if (biome.m_203565_(ModBiomes.OVERGROWN_RIVER)) return fog.waterFogOvergrownRiver();
        if (biome.m_203565_(ModBiomes.OVERGROWTH_RIVER)) return fog.waterFogOvergrowthRiver();
        if (biome.m_203565_(ModBiomes.OVERGROWN)) return fog.waterFogOvergrown();
        return biome.m_203565_(ModBiomes.OVERGROWTH) ? fog.waterFogOvergrowth() : 0;
    }

    /**
     * Callers pass only biomes murkyWater accepted; anything not matched before falls to the
     * overgrowth color.
     */
    private static float[] waterFogColor(Holder<Biome> biome) {
        AtmosphereTable.FogParams fog = DesignData.atmosphere().fog();
        if (biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)) return fog.waterOvergrownOceanColor();
        if (biome.m_203565_(ModBiomes.OVERGROWTH_OCEAN)) return fog.waterOvergrowthOceanColor();
        if (biome.m_203565_(ModBiomes.OVERGROWN_RIVER)) return fog.waterOvergrownRiverColor();
        if (biome.m_203565_(ModBiomes.OVERGROWTH_RIVER)) return fog.waterOvergrowthRiverColor();
        return biome.m_203565_(ModBiomes.OVERGROWN) ? fog.waterOvergrownColor() : fog.waterOvergrowthColor();
    }

    private static final int DEPTH_SCAN = 96;

    /**
     * Returns 0 when the eye block is not water; otherwise the scan climbs to the first non-water
     * block and takes the top water block's Y plus the value its fluid state returns there, less
     * eye Y. E.g. eye 60.3 with water 60 to 64 and a value of 0.89 gives 4.59; a column deeper
     * than DEPTH_SCAN returns 96.
     */
    static float waterDepth(ClientLevel world, Vec3 eye) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.m_14107_(eye.f_82479_),
                Mth.m_14107_(eye.f_82480_), Mth.m_14107_(eye.f_82481_));
        if (!world.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return 0;
        int baseY = pos.m_123342_();
        for (int i = 0; i < DEPTH_SCAN; i++) {
            pos.m_142448_(baseY + i + 1);
            if (!world.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                pos.m_142448_(baseY + i);
                // Floored at 0 so an eye above the reported surface reads as no depth.
                return Math.max(0, baseY + i + world.m_6425_(pos).m_76155_(world, pos) - (float) eye.f_82480_);
            }
        }
        return DEPTH_SCAN;
    }

    /**
     * A non-positive darken depth returns 1 before the division; otherwise depth over darken
     * depth, held to 0..1, moves the result from 1 toward waterDepthDarkenMin.
     */
    static float depthFactor(ClientLevel world, Vec3 eye) {
        AtmosphereTable.FogParams fog = DesignData.atmosphere().fog();
        if (fog.waterDepthDarkenBlocks() <= 0) return 1;
        float t = Mth.m_14036_(waterDepth(world, eye) / fog.waterDepthDarkenBlocks(), 0, 1);
        return Mth.m_14179_(t, 1, fog.waterDepthDarkenMin());
    }

    /**
     * waterEnd and WATER_COLOR are eased murky water values kept across frames, valid while
     * waterSeen is set. The flags and surface start and end are cleared in computeFogColor, set in
     * renderFog and read by beginClouds; savedStart and savedEnd hold the fog replaced during the
     * cloud pass.
     */
    private static float waterEnd;
    private static final float[] WATER_COLOR = new float[3];
    private static boolean waterSeen;
    private static long waterMillis;
    private static boolean caveFogOn;
    private static boolean forestDimOn;
    private static boolean aerialOn;
    private static boolean cloudPass;
    private static float surfaceStart;
    private static float surfaceEnd;
    private static float savedStart;
    private static float savedEnd;

    /**
     * The first murky frame after waterSeen is cleared snaps to the target; later frames ease end
     * and color toward it over the configured transition, with each step capped at 0.5 s so a long
     * stall cannot jump the whole way.
     */
    private static void followWater(Holder<Biome> biome) {
        float targetEnd = waterFogEnd(biome);
        float[] targetColor = waterFogColor(biome);
        long now = Util.m_137550_();
        if (!waterSeen) {
            waterEnd = targetEnd;
            System.arraycopy(targetColor, 0, WATER_COLOR, 0, 3);
        } else {
            float dt = Math.min((now - waterMillis) / 1000f, 0.5f);
            float transition = DesignData.atmosphere().fog().transitionWaterSeconds();
            waterEnd = ForestPresence.approach(waterEnd, targetEnd, dt, transition);
            for (int i = 0; i < 3; i++) {
                WATER_COLOR[i] = ForestPresence.approach(WATER_COLOR[i], targetColor[i], dt, transition);
            }
        }
        waterSeen = true;
        waterMillis = now;
    }

    /**
     * Clearing the flags first means beginClouds acts only on flags renderFog raised after this
     * call.
     */
    static void computeFogColor(ViewportEvent.ComputeFogColor event) {
        cloudPass = false;
        caveFogOn = false;
        forestDimOn = false;
        aerialOn = false;
        if (!VisualQuality.fog()) {
            // Turning fog off, or leaving murky water below, clears waterSeen so the next entry
            // snaps instead of easing from stale values.
            waterSeen = false;
            return;
        }
        Holder<Biome> water = murkyWater(event.getCamera());
        if (water == null) {
            waterSeen = false;
        }
        // Clear water keeps the incoming color, darkened by depth and, in caves, by cave light.
        if (water == null && clearWater(event.getCamera())) {
            float depth = depthFactor(Minecraft.m_91087_().f_91073_, event.getCamera().m_90583_());
            if (CaveLights.mix() > 0.001f) {
                depth *= caveWaterFactor(event.getCamera().m_90583_());
            }
            event.setRed(event.getRed() * depth);
            event.setGreen(event.getGreen() * depth);
            event.setBlue(event.getBlue() * depth);
            return;
        }
        if (water != null) {
            followWater(water);
            float[] color = WATER_COLOR;
            ClientLevel world = Minecraft.m_91087_().f_91073_;
            // Near the world bottom the murky color fades with the square of scaledHeight, e.g.
            // 0.5 gives 0.25; at 1 or more it stays full.
            float scaledHeight = (float) (event.getCamera().m_90583_().f_82480_ - world.m_141937_()) * world.m_6106_().m_205519_();
            float seaDeep = scaledHeight < 1 ? Math.max(0, scaledHeight) * Math.max(0, scaledHeight) : 1;
            float depth = seaDeep * depthFactor(world, event.getCamera().m_90583_())
                    * caveWaterFactor(event.getCamera().m_90583_());
            event.setRed(color[0] * depth);
            event.setGreen(color[1] * depth);
            event.setBlue(color[2] * depth);
            return;
        }
        // Surface layers mix in a fixed order, so a later layer such as glow, dense fog or cave
        // color is laid over the earlier ones.
        float inside = MistFog.cameraInside();
        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();
        if (inside > 0.001f) {
            float[] far = MistFog.farColor();
            r = Mth.m_14179_(inside, r, far[0]);
            g = Mth.m_14179_(inside, g, far[1]);
            b = Mth.m_14179_(inside, b, far[2]);
        }
        float whiteFill = whiteSky();
        if (whiteFill > 0.001f) {
            float[] white = MistFog.forestSkyColor();
            r = Mth.m_14179_(whiteFill, r, white[0]);
            g = Mth.m_14179_(whiteFill, g, white[1]);
            b = Mth.m_14179_(whiteFill, b, white[2]);
        }
        float spore = sporeFog();
        if (spore > 0.001f) {
            float[] fogColor = MistFog.sporeColor();
            r = Mth.m_14179_(spore, r, fogColor[0]);
            g = Mth.m_14179_(spore, g, fogColor[1]);
            b = Mth.m_14179_(spore, b, fogColor[2]);
        }
        float airMix = airAmount(spore, CaveLights.mix())
                * DesignData.atmosphere().sporeAir().colorMix();
        if (airMix > 0.001f) {
            float[] airColor = airColor(r, g, b);
            r = Mth.m_14179_(airMix, r, airColor[0]);
            g = Mth.m_14179_(airMix, g, airColor[1]);
            b = Mth.m_14179_(airMix, b, airColor[2]);
        }
        float near = MistFog.viewGlow(event.getCamera().m_253058_());
        if (near > 0.001f) {
            float[] nearColor = MistFog.nearColor();
            // The near glow color is warmed and lifted before mixing, each channel capped at 1.
            r = Mth.m_14179_(near, r, Math.min(1, nearColor[0] * 1.15f + 0.06f));
            g = Mth.m_14179_(near, g, Math.min(1, nearColor[1] * 1.08f + 0.05f));
            b = Mth.m_14179_(near, b, Math.min(1, nearColor[2] * 0.95f + 0.02f));
        }
        // Dense fog tints only when the camera fog type is NONE and a world is loaded.
        if (event.getCamera().m_167685_() == FogType.NONE && DenseFog.amount() > 0.001f
                && Minecraft.m_91087_().f_91073_ != null) {
            float[] rgb = { r, g, b };
            DenseFog.tint(Minecraft.m_91087_().f_91073_, (float) event.getPartialTick(),
                    event.getCamera().m_253058_(), rgb);
            r = rgb[0];
            g = rgb[1];
            b = rgb[2];
        }
        float mix = CaveLights.mix();
        FogType typed = event.getCamera().m_167685_();
        // Cave treatment depends on the camera fog type: water is darkened by cave light, other
        // non-NONE types mix toward the cave color, and NONE uses the separate CaveLights color
        // weight.
        if (mix > 0.001f && typed == FogType.WATER) {
            float caveFog = caveWaterFactor(event.getCamera().m_90583_());
            r *= caveFog;
            g *= caveFog;
            b *= caveFog;
        } else if (mix > 0.001f && typed != FogType.NONE) {
            AtmosphereCave.CaveParams cave = DesignData.atmosphere().cave();
            r = Mth.m_14179_(mix, r, cave.r());
            g = Mth.m_14179_(mix, g, cave.g());
            b = Mth.m_14179_(mix, b, cave.b());
        } else if (typed == FogType.NONE && CaveLights.dhCaveColor() > 0.001f) {
            float p = CaveLights.dhCaveColor();
            r = Mth.m_14179_(p, r, CaveLights.fogColor(0));
            g = Mth.m_14179_(p, g, CaveLights.fogColor(1));
            b = Mth.m_14179_(p, b, CaveLights.fogColor(2));
        }
        event.setRed(r);
        event.setGreen(g);
        event.setBlue(b);
    }

    /**
     * Cancelling the event is what makes Forge apply the distances set here, so each branch that
     * changes them cancels it.
     */
    static void renderFog(ViewportEvent.RenderFog event) {
        Holder<Biome> water = VisualQuality.fog() ? murkyWater(event.getCamera()) : null;
        if (water != null) {
            float end = waterSeen ? waterEnd : waterFogEnd(water);
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), end));
            // Near becomes a fraction of the eased end; before the first eased frame the biome's
            // own end is used.
            event.setNearPlaneDistance(end * DesignData.atmosphere().fog().waterFogNearFraction());
            event.setCanceled(true);
            return;
        }
        // Clear water only lowers a far plane above 48 blocks, and near is never raised.
        if (VisualQuality.fog() && clearWater(event.getCamera()) && event.getFarPlaneDistance() > CLEAR_WATER_FOG_END) {
            event.setFarPlaneDistance(CLEAR_WATER_FOG_END);
            event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(),
                    CLEAR_WATER_FOG_END * DesignData.atmosphere().fog().waterFogNearFraction()));
            event.setCanceled(true);
            return;
        }
        if (event.getType() != FogType.NONE || !VisualQuality.fog()) return;
        // In the sky pass, white sky fill pulls far toward 1 and near toward 0, covering the sky
        // with fog color.
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            float whiteFill = whiteSky();
            if (whiteFill > 0.001f) {
                event.setFarPlaneDistance(Mth.m_14179_(whiteFill, event.getFarPlaneDistance(), 1));
                event.setNearPlaneDistance(Mth.m_14179_(whiteFill, event.getNearPlaneDistance(), 0));
                event.setCanceled(true);
            }
            return;
        }
        float inside = MistFog.cameraInside();
        float storm = MistFog.stormNear();
        float spore = sporeFog();
        float mix = CaveLights.mix();
        float inCave = CaveLights.fogMix();
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        // Far planes at or above 1e9 mean fog is off and get no aerial, air, gale or dense haze;
        // during the cloud pass only dense haze is added.
        float aerial = !cloudPass && event.getFarPlaneDistance() < 1_000_000_000f ? aerial(spore, mix) : 0;
        float air = !cloudPass && event.getFarPlaneDistance() < 1_000_000_000f
                ? DesignData.atmosphere().sporeAir().hazeDensity() * airAmount(spore, mix) : 0;
        if (!cloudPass && event.getFarPlaneDistance() < 1_000_000_000f) {
            air += SporeGale.fogK() * (1 - mix);
        }
        if (event.getFarPlaneDistance() < 1_000_000_000f) {
            air += DenseFog.hazeK() * (1 - Math.max(mix, ForestPresence.underground()));
        }
        // With every factor negligible the incoming distances stay, and outside the cloud pass
        // they are still recorded as surface fog for CaveLights.
        if (inside <= 0.001f && storm <= 0.001f && spore <= 0.001f && mix <= 0.001f && inCave <= 0.001f
                && aerial <= 0.001f && air <= 0) {
            if (!cloudPass) {
                float[] c = RenderSystem.getShaderFogColor();
                CaveLights.setSurfaceFog(event.getNearPlaneDistance(), event.getFarPlaneDistance(), c[0], c[1], c[2]);
            }
            return;
        }
        AtmosphereTable.FogParams f = DesignData.atmosphere().fog();
        float end = event.getFarPlaneDistance();
        float start = event.getNearPlaneDistance();
        float reach = MistFog.forestReach();
        // Spore fog pulls end toward forestFogEnd over forest reach and start toward the smaller
        // of forest start and end, never past the incoming values; inside and storm then cap end,
        // and the stronger of the two pulls start toward a fraction of the new end.
        end = Mth.m_14179_(spore, end, Math.min(end, f.forestFogEnd() / reach));
        start = Mth.m_14179_(spore, start,
                Math.min(start, Math.min(f.forestFogStart(), f.forestFogEnd()) / reach));
        float insideEnd = Mth.m_14179_(inside, end, Math.min(end, f.insideFogEnd()));
        float newEnd = Mth.m_14179_(storm, insideEnd, Math.min(insideEnd, f.stormFogEnd()));
        float veil = Math.max(inside, storm);
        float newStart = Mth.m_14179_(veil, start, Math.min(start, newEnd * f.insideNearFraction()));
        boolean cave = inCave > 0.001f && !cloudPass;
        float haze = hazeK(spore, reach) + air;
        // When SodiumTerrain reports no support both planes are NaN and plain starts are used.
        // hazePlane carries haze only and becomes the cloud surface start, while aerialPlane also
        // carries aerial and becomes the terrain start and the recorded surface-fog start.
        boolean packed = SodiumTerrain.unsupported();
        float aerialPlane = packed ? Float.NaN : encodeMark(haze, aerial, f.aerialStart());
        float hazePlane = packed ? Float.NaN : encodeMark(haze, 0, 0);
        float aerialStart = Float.isNaN(hazePlane) ? newStart : hazePlane;
        if (aerial > 0 && !Float.isNaN(aerialPlane)) {
            surfaceEnd = newEnd;
            surfaceStart = aerialStart;
            aerialOn = true;
        }
        float cloudEnd = newEnd;
        float cloudStart = Float.isNaN(aerialPlane) ? newStart : aerialPlane;
        // Surface values are saved before the cave limits, so the cloud pass shows the sky-side
        // fog rather than the cave's.
        if (cave) {
            surfaceEnd = newEnd;
            surfaceStart = aerialStart;
            AtmosphereCave.CaveParams cp = DesignData.atmosphere().cave();
            newEnd = Mth.m_14179_(inCave, newEnd, Math.min(newEnd, CaveLights.fogEnd()));
            newStart = Mth.m_14179_(inCave, newStart, Math.min(newStart, CaveLights.fogStart()));
        }
        // A mark replaces even the cave start, since with a mark the ramp is measured back from
        // end, as in fogAmount.
        if (!Float.isNaN(aerialPlane)) newStart = aerialPlane;
        if (devRecord && !cloudPass) {
            devLast = String.format(" 霧の内訳 中 %.3f 嵐 %.3f 森 %.3f 洞 %.3f/%.3f 遠 %.3f 胞子 %.4f k %.5f 終わり %.1f 始まり %.1f",
                    inside, storm, spore, mix, inCave, aerial, air, haze, newEnd, newStart);
        }
        event.setFarPlaneDistance(newEnd);
        event.setNearPlaneDistance(newStart);
        event.setCanceled(true);
        // Spore away from caves pulls intensity from 1 toward shadeFloor, while an open sky
        // (cameraSky 1) leaves it at 1; e.g. spore 1, no cave, cameraSky 0 and floor 0.6 give 0.6.
        float intensity = Mth.m_14179_(spore * (1 - mix), 1, Mth.m_14179_(MistFog.cameraSky(),
                DesignData.atmosphere().fog().shadeFloor(), 1));
        if (haze > 0 && intensity < 0.999f && !cloudPass
                && DesignData.atmosphere().fog().forestDim()) {
            if (!cave) {
                surfaceEnd = newEnd;
                surfaceStart = aerialStart;
            }
            FogRenderer.m_109036_();
            float[] c = RenderSystem.getShaderFogColor();
            RenderSystem.setShaderFogColor(c[0] * intensity, c[1] * intensity, c[2] * intensity, c[3]);
            forestDimOn = true;
        }
        // Surface fog is recorded before the cave recolor, so CaveLights receives the pre-cave
        // color along with the cloud start and end.
        if (!cloudPass) {
            float[] c = RenderSystem.getShaderFogColor();
            CaveLights.setSurfaceFog(cloudStart, cloudEnd, c[0], c[1], c[2]);
        }
        if (cave) {
            AtmosphereCave.CaveParams cp = DesignData.atmosphere().cave();
            float[] c = RenderSystem.getShaderFogColor();
            RenderSystem.setShaderFogColor(
                    Mth.m_14179_(inCave, c[0], CaveLights.fogColor(0)),
                    Mth.m_14179_(inCave, c[1], CaveLights.fogColor(1)),
                    Mth.m_14179_(inCave, c[2], CaveLights.fogColor(2)),
                    Math.min(c[3], 0.999f));
            caveFogOn = true;
        }
    }

    private static final float[] SAVED_COLOR = new float[4];

    /**
     * Does nothing unless renderFog raised a flag; otherwise it saves the current shader fog and
     * applies the pre-cave surface distances. Setting cloudPass also makes renderFog skip aerial,
     * air and surface recording until endClouds.
     */
    static void beginClouds() {
        if (!caveFogOn && !forestDimOn && !aerialOn) return;
        cloudPass = true;
        savedStart = RenderSystem.getShaderFogStart();
        savedEnd = RenderSystem.getShaderFogEnd();
        System.arraycopy(RenderSystem.getShaderFogColor(), 0, SAVED_COLOR, 0, 4);
        RenderSystem.setShaderFogStart(surfaceStart);
        RenderSystem.setShaderFogEnd(surfaceEnd);
        FogRenderer.m_109036_();
    }

    /**
     * Restores what beginClouds saved; without a matching beginClouds it returns at once.
     */
    static void endClouds() {
        if (!cloudPass) return;
        cloudPass = false;
        RenderSystem.setShaderFogStart(savedStart);
        RenderSystem.setShaderFogEnd(savedEnd);
        RenderSystem.setShaderFogColor(SAVED_COLOR[0], SAVED_COLOR[1], SAVED_COLOR[2], SAVED_COLOR[3]);
    }

    private static final float CAVE_WATER_MIN = 0.15f;

    /**
     * Returns 1 outside caves, and that early return also keeps the division by mix away from
     * zero. Otherwise the eye's light over mix sets a level of 0.15 plus ambient plus light times
     * gain, held to 0..1, and mix pulls the result from 1 toward it; e.g. mix 1, ambient 0.1,
     * light 0.5 and gain 0.4 give 0.45.
     */
    static float caveWaterFactor(Vec3 eye) {
        float mix = CaveLights.mix();
        if (mix <= 0.001f) return 1;
        AtmosphereCave.CaveParams cp = DesignData.atmosphere().cave();
        float lum = CaveLights.intensityAt(eye.f_82479_, eye.f_82480_, eye.f_82481_) / mix;
        return Mth.m_14179_(mix, 1, Mth.m_14036_(CAVE_WATER_MIN + cp.ambient() + lum * cp.lightGain(), 0, 1));
    }
}
