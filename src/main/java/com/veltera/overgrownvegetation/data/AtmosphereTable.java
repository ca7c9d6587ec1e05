/*
 * Turns a settings tree of nested holder classes, whose fields may be null, into an
 * AtmosphereTable of ready-to-use floats, ints and colour arrays held in final fields. Each
 * section has a holder class and a matching record whose static of() uses an empty holder when
 * given null, swaps each null or non-finite number for a default, clamps it to a range and, for
 * min/max pairs, raises the max to at least the min. The light section is handled differently: the
 * private constructor reads it field by field into the table's own fields and then builds each
 * other section through its factory, passing null when the whole Json is null. fromJson is the
 * entry point: null yields the shared DEFAULT, anything else a new table.
 */
package com.veltera.overgrownvegetation.data;

import java.util.Map;

public final class AtmosphereTable {
    /**
     * Built from a null Json, so every light value and every section takes its fallback. fromJson
     * hands back this same instance whenever it gets null, so all callers of the default share one
     * object and its arrays.
     */
    public static final AtmosphereTable DEFAULT = new AtmosphereTable(null);

    /**
     * Holder for the whole settings tree. Every field is a reference, so null marks an absent
     * section; the constructor passes null down to the section factory, and the factories in this
     * file then use their defaults.
     */
    public static final class Json {
        public Light light;
        public WindJson wind;
        public SwayJson sway;
        public LeavesJson leaves;
        public SoundJson sound;
        public SporesJson spores;
        public FogJson fog;
        public MarchJson fogMarch;
        public SilhouetteJson silhouette;
        public DropsJson drops;
        public DustJson dust;
        public DuskJson dusk;
        public WaterJson water;
        public InsectsJson insects;
        public AtmosphereLife.WetJson wet;
        public AtmosphereLife.WaterGlintJson waterGlint;
        public AtmosphereLife.RainLookJson rainLook;
        public AtmosphereAir.SporeAirJson sporeAir;
        public AtmosphereEye.EyeAdaptJson eyeAdapt;
        public AtmosphereEye.BloomJson bloom;
        public AtmosphereEye.OreSparkleJson oreSparkle;
        public AtmosphereEye.CaveWetJson caveWet;
        public AtmosphereEye.LeyVeinsJson leyVeins;
        public AtmosphereEye.SurfaceBumpJson surfaceBump;
        public AtmosphereEye.SimpleAoJson simpleAo;
        public AtmosphereEye.PhaseCueJson phaseCue;
        public AtmosphereEye.DenseFogJson denseFog;
        public AtmosphereScary.Json scary;
        /**
         * These three sections are plain maps rather than holder classes; the constructor hands
         * them unchanged to WeatherLookEye.storm, calm and gale.
         */
        public Map<String, Object> stormExtras;
        public Map<String, Object> calmLook;
        public Map<String, Object> galeLook;
        public AtmosphereEye.CaveOpenJson caveOpen;
        public AtmosphereEye.CaveShaftsJson caveShafts;
        public AtmosphereEye.CaveBreathJson caveBreath;
        public AtmosphereEye.HeldLightsJson heldLights;
        public AtmosphereLife.SteamJson steam;
        public AtmosphereLife.RipplesJson ripples;
        public AtmosphereLife.GnatsJson gnats;
        public AtmosphereLife.DropRippleJson dropRipple;
        public AtmosphereLife.RainRippleJson rainRipple;
        public AtmosphereLife.AlgaeJson algae;
        public AtmosphereLife.CreakJson creak;
        public AtmosphereGiantLife.Json giantLife;
        public AtmosphereCaveLife.Json caveLife;
        public AtmosphereCritters.Json smallCritters;
        public AtmosphereGiantTree.Json giantTree;
        public AtmosphereEvents.GaleJson gale;
        public AtmosphereEvents.GlowNightJson glowNight;
        public AtmosphereWater.CausticsJson caustics;
        public AtmosphereWater.ShaftsJson underwaterShafts;
        public AtmosphereCave.CaveJson cave;
    }

    /**
     * Raw light values. Unlike the other sections they do not become a params record: the
     * constructor clamps each one into a field on the table, which the table's own getters then
     * expose.
     */
    public static final class Light {
        public Double coverStart;
        public Double coverFull;
        public Double presenceSmoothSeconds;
        public Double swampPresence;
        public Double skyLift;
        public Double skyLiftDark;
        public Double shade;
        public Double shadeBacklit;
        public Double shadeTint;
        public Double forestTint;
        public Double surfaceShade;
        public Double phaseMin;
        public Double phaseMax;
        public Double phasePower;
        public Double intensity;
        public Double noonSoftness;
        public Double moonStrength;
        /**
         * Integer caps, clamped in the constructor: maxShafts to [0, 14] with default 14, maxMotes
         * to [0, 896] with default 420, maxDapples to [0, 2000] with default 420.
         */
        public Integer maxShafts;
        public Integer maxMotes;
        public Integer maxDapples;
        public Double noonShaftStrength;
        public Double noonShaftShorten;
        public Double hazeDry;
        public Double afterRainMinutes;
        public Double sporeHazeFrom;
        public Double sporeHazeFull;
        public Double dappleLowScale;
        public Double dappleHighScale;
        public Double dappleHighRise;
        public Double dappleLowSharpness;
        /**
         * Colour arrays here need exactly three entries or they fall back. duskTint, nightTint,
         * shadeHue, the three sky tints and moonMapColor go through ratio. sunWarm is cast to
         * float with no clamping or normalising. skyTintHeights is not a colour; it goes through
         * descending and must have five entries.
         */
        public double[] duskTint;
        public double[] nightTint;
        public Double nightTintStrength;
        public double[] shadeHue;
        public double[] sunWarm;
        public Double sunWarmStrength;
        public Double greenBounce;
        public double[] skyTintGold;
        public double[] skyTintDusk;
        public double[] skyTintTwilight;
        public double[] skyTintHeights;
        public Double skyTintStrength;
        public Double skyTintShade;
        public Double skyTintOvercast;
        public Double skyLiftNightFull;
        public Double skyLiftNightNew;
        public Double skyLiftDarkNight;
        public Double skyLiftNightFullOpen;
        public Double skyLiftNightNewOpen;
        public Double skyLiftOpen;
        public Double trunkShadow;
        public Double terrainShadowReach;
        public Double trunkShadowSoft;
        public Double giantOutsideSky;
        public Double moonShadeSide;
        public Double moonShadeBack;
        public Double moonShadeDown;
        public Double moonShadeStrength;
        public Double moonMapStrength;
        public Double moonMapPhaseMin;
        public Double nightDesaturate;
        public Double mobNightFull;
        public Double mobNightNew;
        public double[] moonMapColor;
    }

    /**
     * Most values come in Min/Max pairs; WindParams.of raises each Max to at least its Min, so a
     * Max below the Min collapses the range to that Min.
     */
    public static final class WindJson {
        public Double gustIntervalMin;
        public Double gustIntervalMax;
        public Double stormIntervalScale;
        public Double calmMin;
        public Double calmMax;
        public Double gustStrengthMin;
        public Double gustStrengthMax;
        public Double frontSpeedMin;
        public Double frontSpeedMax;
        public Double frontHalfWidthMin;
        public Double frontHalfWidthMax;
        public Double frontAheadMin;
        public Double frontAheadMax;
        public Double frontBehindMin;
        public Double frontBehindMax;
        public Double spawnDistanceMin;
        public Double spawnDistanceMax;
        public Double stormCalm;
        public Double afterglowSeconds;
        public Double strength;
    }

    public static final class SwayJson {
        public Double amount;
        public Double gateFullLevel;
        public Double riseSeconds;
        public Double fallSeconds;
        public Double push;
        public Double branchCalm;
        public Double branchGust;
        public Double flutter;
        public Double fringeBend;
        public Double fringeLift;
        public Double kelpAmount;
        public Double kelpHz;
    }

    public static final class LeavesJson {
        public Double radius;
        public Double perSecondGust;
        public Double perSecondCalm;
        public Double toneStrength;
        public Double youngStrength;
        public Double fallSigillaria;
        public Double fallTreeFern;
        public Integer maxAlive;
    }

    /**
     * The nested cave and water holders are parsed by AtmosphereSound.CaveSoundParams.of and
     * WaterSoundParams.of, not here.
     */
    public static final class SoundJson {
        public Double volume;
        public Double calmThreshold;
        public Double stormVolume;
        public AtmosphereSound.CaveSoundJson cave;
        public AtmosphereSound.WaterSoundJson water;
    }

    public static final class SporesJson {
        /**
         * Three tier counts; SporesParams.of ignores entries past the third and takes defaults for
         * missing ones.
         */
        public int[] counts;
        public Double size;
        public Double boxHalf;
        public Double boxHeight;
        public Double undergroundKeep;
        public Double nightBrightness;
        public Double litBoost;
        public Double wobbleCalm;
        public Double wobbleGust;
        public Double spinCalm;
        public Double spinPerBlock;
    }

    public static final class FogJson {
        public Double density;
        public Double falloff;
        public Double depthMin;
        public Double depthRange;
        public Double lowPercentile;
        public Double canopyPercentile;
        public Double highPercentile;
        public Double seaAbove;
        public Double aboveBoost;
        public Double aboveRamp;
        public Double insideFogEnd;
        public Double insideNearFraction;
        public Double insideSoft;
        public Double noonDensity;
        public Double noonDepth;
        public Double afterRainDensity;
        public Double afterRainDepth;
        public Double weakMorning;
        public Double colorDistance;
        public Double sunLobe;
        public Double noise;
        public Double noiseScale;
        public Double proxCells;
        public Double proxCellsFlat;
        public Double mistAfterRainMinutes;
        public Double afterRainLinger;
        public Double stormDensity;
        public Double stormDepth;
        public Double stormDarken;
        public Double sporeHaze;
        public Double forestFogDark;
        public Double shadeFloor;
        public Double forestSky;
        public Double stormFogEnd;
        public Double sunGlow;
        public Double farDesat;
        public Double desatFrom;
        public Double desatTo;
        public Double forestFogEnd;
        public Double forestFogStart;
        public Double forestFogAbove;
        public Double forestFogDensity;
        public Double waterFogOvergrownOcean;
        public Double waterFogOvergrowthOcean;
        public Double waterFogOvergrownRiver;
        public Double waterFogOvergrowthRiver;
        public Double waterFogNearFraction;
        public Double waterFogOvergrown;
        public Double waterFogOvergrowth;
        public Double transitionForestSeconds;
        public Double transitionCaveSeconds;
        public Double transitionWaterSeconds;
        public Double waterDepthDarkenBlocks;
        public Double waterDepthDarkenMin;
        public Double forestSkyGreen;
        public Double forestHazeGreen;
        /**
         * Boxed so absence can be told apart from false; FogParams treats null as true.
         */
        public Boolean forestDim;
        public double[] hazeSunColor;
        public Double hazeSunMix;
        public Double hazeSunReach;
        public Double hazeTintMix;
        public double[] nightColorFull;
        public double[] nightColorNew;
        public double[] hazeMoonColor;
        public Double hazeMoonMix;
        public Double hazeMoonBright;
        public Double aerialStrength;
        public Double aerialStart;
        public Double aerialNight;
        public Double aerialRain;
        public double[] nearColor;
        public double[] farColor;
        public double[] nightColor;
        public double[] hazeColor;
        public double[] forestSkyColor;
        public double[] forestFogDayColor;
        public double[] forestFogDawnColor;
        public double[] waterOvergrownOceanColor;
        public double[] waterOvergrowthOceanColor;
        public double[] waterOvergrownRiverColor;
        public double[] waterOvergrowthRiverColor;
        public double[] waterOvergrownColor;
        public double[] waterOvergrowthColor;
    }

    public static final class MarchJson {
        public Integer steps;
        public Double distance;
        public Double fadeFrom;
        public Double noise;
        public Double noiseScale;
        public Double sunScatter;
        public Double scatterG;
        public Double resolution;
        public Double shaftYield;
    }

    public static final class WaterJson {
        /**
         * Null counts as false, so the water section is off unless this is set to true.
         */
        public Boolean enabled;
        public Double volume;
        public Double radius;
        public Double minBlocks;
        public Double fullBlocks;
        public Double flowingWeight;
    }

    public static final class SilhouetteJson {
        public Double cutAt;
        public Double cutBand;
        public Double hazeStretch;
        public Double mistStretch;
        public Double forestHazeStretch;
    }

    public static final class DropsJson {
        /**
         * Three tier counts, read through tierCounts with a cap of 1000.
         */
        public int[] counts;
        public Double perSecond;
        public Double range;
        public Double duringRain;
        public Double afterMinutes;
    }

    public static final class DustJson {
        public Double minPercent;
        public Double gamma;
        public Double leafFactor;
        public Double waterFactor;
        public Double maxAlpha;
        public double[] thinColor;
        public double[] thickColor;
    }

    public static final class DuskJson {
        /**
         * Three tier counts, read through tierCounts with a cap of 512.
         */
        public int[] counts;
        public Double size;
        public Double fromHour;
        public Double fullHour;
        public Double fadeHour;
        public Double toHour;
        public Double heightMin;
        public Double heightMax;
        public Double boxHalf;
        public Double blinkSeconds;
        public Double brightness;
        public double[] warmColor;
        public double[] coolColor;
    }

    /**
     * Voice, click and phrase counts are Double here but become ints in InsectsParams by rounding
     * after the clamp.
     */
    public static final class InsectsJson {
        public Double minForest;
        public Double hushRadius;
        public Double cricketFromHour;
        public Double cricketToHour;
        public Double cricketVoicesMin;
        public Double cricketVoicesMax;
        public Double cricketDistanceMin;
        public Double cricketDistanceMax;
        public Double cricketQuietDistance;
        public Double cricketResumeSeconds;
        public Double cricketVolume;
        public Double geckoFromHour;
        public Double geckoToHour;
        public Double geckoIntervalMin;
        public Double geckoIntervalMax;
        public Double geckoClicksMin;
        public Double geckoClicksMax;
        public Double geckoDistanceMin;
        public Double geckoDistanceMax;
        public Double geckoVolume;
        public Double maxVoices;
        public Double chorusFromHour;
        public Double chorusToHour;
        public Double chorusIntervalMin;
        public Double chorusIntervalMax;
        public Double chorusDistanceMin;
        public Double chorusDistanceMax;
        public Double chorusVolume;
        public Double katydidFromHour;
        public Double katydidToHour;
        public Double katydidIntervalMin;
        public Double katydidIntervalMax;
        public Double katydidDistanceMin;
        public Double katydidDistanceMax;
        public Double katydidPhrasesMin;
        public Double katydidPhrasesMax;
        public Double katydidVoicesMax;
        public Double katydidVolume;
        public Double rustleFromHour;
        public Double rustleToHour;
        public Double rustleIntervalMin;
        public Double rustleIntervalMax;
        public Double rustleDistanceMin;
        public Double rustleDistanceMax;
        public Double rustleVolume;
        public Double reptileFromHour;
        public Double reptileToHour;
        public Double reptileIntervalMin;
        public Double reptileIntervalMax;
        public Double reptileDistanceMin;
        public Double reptileDistanceMax;
        public Double reptileVolume;
        public Double canopyFromHour;
        public Double canopyToHour;
        public Double canopyIntervalMin;
        public Double canopyIntervalMax;
        public Double canopyDistanceMin;
        public Double canopyDistanceMax;
        public Double canopyVolume;
        public Double twigFromHour;
        public Double twigToHour;
        public Double twigIntervalMin;
        public Double twigIntervalMax;
        public Double twigDistanceMin;
        public Double twigDistanceMax;
        public Double twigVolume;
        public Double cricketSingMin;
        public Double cricketSingMax;
        public Double cricketRestMin;
        public Double cricketRestMax;
        public Double katydidSingMin;
        public Double katydidSingMax;
        public Double lullIntervalMin;
        public Double lullIntervalMax;
        public Double lullMin;
        public Double lullMax;
    }

    /**
     * Five floats, each clamped on its own; no pair is ordered against another.
     */
    public record SilhouetteParams(float cutAt, float cutBand, float hazeStretch, float mistStretch,
            float forestHazeStretch) {
        /**
         * Example: cutAt 1.2 clamps to 0.95, a null cutBand becomes 8, a NaN mistStretch fails the
         * finite check and becomes 3.
         */
        static SilhouetteParams of(SilhouetteJson json) {
            SilhouetteJson source = json != null ? json : new SilhouetteJson();
            return new SilhouetteParams(clamp(source.cutAt, 0.55D, 0.05D, 0.95D),
                    clamp(source.cutBand, 8.0D, 0.5D, 64.0D),
                    clamp(source.hazeStretch, 3.2D, 1.0D, 20.0D),
                    clamp(source.mistStretch, 3.0D, 1.0D, 20.0D),
                    clamp(source.forestHazeStretch, 16.0D, 1.0D, 50.0D));
        }
    }

    /**
     * The counts array is the record component itself, so callers read the same array the factory
     * built.
     */
    public record DropsParams(int[] counts, float perSecond, float range, float duringRain, float afterMinutes) {
        static DropsParams of(DropsJson json) {
            DropsJson source = json != null ? json : new DropsJson();
            // Example: counts {300} gives {300, 120, 50}; {-5, 2000, 40, 9} gives {0, 1000, 40},
            // the fourth entry being ignored.
            return new DropsParams(tierCounts(source.counts, new int[] { 200, 120, 50 }, 1000),
                    clamp(source.perSecond, 100.0D, 0.0D, 1000.0D),
                    clamp(source.range, 14.0D, 4.0D, 32.0D),
                    clamp(source.duringRain, 0.25D, 0.0D, 1.0D),
                    clamp(source.afterMinutes, 3.0D, 0.0D, 60.0D));
        }
    }

    /**
     * Both colours are arrays of three floats in [0, 1], built by the outer rgb.
     */
    public record DustParams(float minPercent, float gamma, float leafFactor, float waterFactor, float maxAlpha,
            float[] thinColor, float[] thickColor) {
        static DustParams of(DustJson json) {
            DustJson source = json != null ? json : new DustJson();
            // minPercent is clamped on a 0 to 100 scale, while the two factors and maxAlpha are
            // clamped to [0, 1].
            return new DustParams(clamp(source.minPercent, 1.0D, 0.0D, 100.0D),
                    clamp(source.gamma, 1.2D, 0.1D, 5.0D),
                    clamp(source.leafFactor, 0.6D, 0.0D, 1.0D),
                    clamp(source.waterFactor, 0.4D, 0.0D, 1.0D),
                    clamp(source.maxAlpha, 0.42D, 0.0D, 1.0D),
                    rgb(source.thinColor, 0.88D, 0.92D, 0.78D),
                    rgb(source.thickColor, 0.76D, 0.85D, 0.5D));
        }
    }

    /**
     * The four hours are kept in order: fromHour < fullHour <= fadeHour < toHour, with heightMin
     * <= heightMax.
     */
    public record DuskParams(int[] counts, float size, float fromHour, float fullHour, float fadeHour, float toHour,
            float heightMin, float heightMax, float boxHalf, float blinkSeconds, float brightness, float[] warmColor,
            float[] coolColor) {
        static DuskParams of(DuskJson json) {
            DuskJson source = json != null ? json : new DuskJson();
            // fromHour is clamped first because each later hour is raised relative to the one
            // before it.
            float fromHour = clamp(source.fromHour, 17.0D, 0.0D, 24.0D);
            // fullHour is at least 0.05 after fromHour. Example: fromHour 20 and fullHour 19 give
            // 20.05.
            float fullHour = Math.max(fromHour + 0.05F, clamp(source.fullHour, 18.0D, 0.0D, 24.0D));
            // fadeHour may equal fullHour but never come before it; with the example above a null
            // fadeHour (20) is raised to 20.05.
            float fadeHour = Math.max(fullHour, clamp(source.fadeHour, 20.0D, 0.0D, 24.0D));
            // toHour must be at least 0.05 after fadeHour, and its clamp allows up to 26 rather
            // than 24; in the example a null toHour stays at 21.
            float toHour = Math.max(fadeHour + 0.05F, clamp(source.toHour, 21.0D, 0.0D, 26.0D));
            // heightMin is kept in a local so heightMax below can be raised to it, e.g. heightMin
            // 5 and heightMax 3 give heightMax 5.
            float heightMin = clamp(source.heightMin, 1.0D, 0.0D, 8.0D);
            return new DuskParams(tierCounts(source.counts, new int[] { 60, 35, 15 }, 512),
                    clamp(source.size, 0.06D, 0.01D, 0.3D), fromHour, fullHour, fadeHour, toHour, heightMin,
                    Math.max(heightMin, clamp(source.heightMax, 3.0D, 0.0D, 12.0D)),
                    clamp(source.boxHalf, 16.0D, 4.0D, 32.0D),
                    clamp(source.blinkSeconds, 4.0D, 0.5D, 30.0D),
                    clamp(source.brightness, 1.0D, 0.0D, 3.0D),
                    rgb(source.warmColor, 0.8D, 0.95D, 0.42D),
                    rgb(source.coolColor, 0.55D, 0.95D, 0.6D));
        }
    }

    public record WaterParams(boolean enabled, float volume, float radius, float minBlocks, float fullBlocks,
            float flowingWeight) {
        /**
         * A null section gives enabled false and every other value at its default.
         */
        static WaterParams of(WaterJson json) {
            WaterJson source = json != null ? json : new WaterJson();
            // minBlocks is kept in a local because fullBlocks must exceed it by at least one
            // block.
            float minBlocks = clamp(source.minBlocks, 4.0D, 0.0D, 1000.0D);
            // Example: minBlocks 100 and fullBlocks 50 give fullBlocks 101; with minBlocks at its
            // cap of 1000 fullBlocks becomes at least 1001.
            return new WaterParams(source.enabled != null && source.enabled,
                    clamp(source.volume, 0.35D, 0.0D, 2.0D),
                    clamp(source.radius, 12.0D, 4.0D, 32.0D), minBlocks,
                    Math.max(minBlocks + 1.0F, clamp(source.fullBlocks, 60.0D, 1.0D, 4000.0D)),
                    clamp(source.flowingWeight, 3.0D, 0.0D, 20.0D));
        }
    }

    /**
     * Holds the cricket and gecko settings as flat components and the other call types as
     * CallParams; counts are ints rounded from the clamped floats.
     */
    public record InsectsParams(float minForest, float hushRadius, float cricketFromHour, float cricketToHour,
            int cricketVoicesMin, int cricketVoicesMax, float cricketDistanceMin, float cricketDistanceMax,
            float cricketQuietDistance, float cricketResumeSeconds, float cricketVolume, float geckoFromHour,
            float geckoToHour, float geckoIntervalMin, float geckoIntervalMax, int geckoClicksMin, int geckoClicksMax,
            float geckoDistanceMin, float geckoDistanceMax, float geckoVolume, int maxVoices, CallParams chorus,
            CallParams katydid, int katydidPhrasesMin, int katydidPhrasesMax, int katydidVoicesMax, CallParams rustle,
            CallParams reptile, CallParams canopy, CallParams twig, float cricketSingMin, float cricketSingMax,
            float cricketRestMin, float cricketRestMax, float katydidSingMin, float katydidSingMax,
            float lullIntervalMin, float lullIntervalMax, float lullMin, float lullMax) {
        /**
         * Builds a fresh CallParams from the flat gecko components on each call. It skips
         * CallParams.of, so the gecko volume keeps its own [0, 2] clamp instead of the [0, 1] that
         * CallParams.of applies.
         */
        public CallParams gecko() {
            return new CallParams(geckoFromHour, geckoToHour, geckoIntervalMin, geckoIntervalMax, geckoDistanceMin,
                    geckoDistanceMax, geckoVolume);
        }

        /**
         * Each Min is clamped into a local first so the matching Max can be raised to it with
         * Math.max; the from and to hours are not ordered against each other, and several defaults
         * have from greater than to.
         */
        static InsectsParams of(InsectsJson json) {
            InsectsJson source = json != null ? json : new InsectsJson();
            // Math.round on the float rounds half up: a cricketVoicesMin of 2.5 becomes 3, and a
            // cricketVoicesMax of 2 is then raised to 3.
            int cricketVoicesMin = Math.round(clamp(source.cricketVoicesMin, 1.0D, 0.0D, 6.0D));
            int geckoClicksMin = Math.round(clamp(source.geckoClicksMin, 3.0D, 1.0D, 12.0D));
            float cricketDistanceMin = clamp(source.cricketDistanceMin, 8.0D, 2.0D, 48.0D);
            float geckoDistanceMin = clamp(source.geckoDistanceMin, 6.0D, 2.0D, 48.0D);
            float geckoIntervalMin = clamp(source.geckoIntervalMin, 120.0D, 5.0D, 3600.0D);
            int katydidPhrasesMin = Math.round(clamp(source.katydidPhrasesMin, 3.0D, 1.0D, 40.0D));
            float cricketSingMin = clamp(source.cricketSingMin, 20.0D, 1.0D, 3600.0D);
            float cricketRestMin = clamp(source.cricketRestMin, 15.0D, 0.0D, 3600.0D);
            float katydidSingMin = clamp(source.katydidSingMin, 10.0D, 1.0D, 3600.0D);
            float lullIntervalMin = clamp(source.lullIntervalMin, 180.0D, 10.0D, 7200.0D);
            float lullMin = clamp(source.lullMin, 30.0D, 0.0D, 3600.0D);
            // minForest is a [0, 1] fraction and hushRadius runs from 0 to 128.
            return new InsectsParams(clamp(source.minForest, 0.3D, 0.0D, 1.0D),
                    clamp(source.hushRadius, 24.0D, 0.0D, 128.0D),
                    clamp(source.cricketFromHour, 17.0D, 0.0D, 24.0D),
                    clamp(source.cricketToHour, 6.0D, 0.0D, 24.0D), cricketVoicesMin,
                    Math.max(cricketVoicesMin, Math.round(clamp(source.cricketVoicesMax, 3.0D, 0.0D, 6.0D))),
                    cricketDistanceMin,
                    Math.max(cricketDistanceMin, clamp(source.cricketDistanceMax, 20.0D, 2.0D, 64.0D)),
                    clamp(source.cricketQuietDistance, 4.0D, 0.0D, 16.0D),
                    clamp(source.cricketResumeSeconds, 30.0D, 0.0D, 600.0D),
                    clamp(source.cricketVolume, 0.25D, 0.0D, 2.0D),
                    clamp(source.geckoFromHour, 20.0D, 0.0D, 24.0D),
                    clamp(source.geckoToHour, 4.0D, 0.0D, 24.0D), geckoIntervalMin,
                    Math.max(geckoIntervalMin, clamp(source.geckoIntervalMax, 300.0D, 5.0D, 3600.0D)),
                    geckoClicksMin,
                    Math.max(geckoClicksMin, Math.round(clamp(source.geckoClicksMax, 6.0D, 1.0D, 12.0D))),
                    geckoDistanceMin,
                    Math.max(geckoDistanceMin, clamp(source.geckoDistanceMax, 12.0D, 2.0D, 64.0D)),
                    clamp(source.geckoVolume, 0.3D, 0.0D, 2.0D),
                    Math.round(clamp(source.maxVoices, 4.0D, 0.0D, 12.0D)),
                    CallParams.of(source.chorusFromHour, source.chorusToHour, source.chorusIntervalMin,
                            source.chorusIntervalMax, source.chorusDistanceMin, source.chorusDistanceMax,
                            source.chorusVolume, new double[] { 10.0D, 16.0D, 90.0D, 240.0D, 30.0D, 60.0D, 0.6D }),
                    CallParams.of(source.katydidFromHour, source.katydidToHour, source.katydidIntervalMin,
                            source.katydidIntervalMax, source.katydidDistanceMin, source.katydidDistanceMax,
                            source.katydidVolume, new double[] { 19.0D, 4.0D, 20.0D, 60.0D, 10.0D, 24.0D, 0.5D }),
                    katydidPhrasesMin,
                    Math.max(katydidPhrasesMin, Math.round(clamp(source.katydidPhrasesMax, 8.0D, 1.0D, 40.0D))),
                    Math.round(clamp(source.katydidVoicesMax, 2.0D, 0.0D, 6.0D)),
                    CallParams.of(source.rustleFromHour, source.rustleToHour, source.rustleIntervalMin,
                            source.rustleIntervalMax, source.rustleDistanceMin, source.rustleDistanceMax,
                            source.rustleVolume, new double[] { 0.0D, 24.0D, 120.0D, 360.0D, 4.0D, 8.0D, 0.4D }),
                    CallParams.of(source.reptileFromHour, source.reptileToHour, source.reptileIntervalMin,
                            source.reptileIntervalMax, source.reptileDistanceMin, source.reptileDistanceMax,
                            source.reptileVolume, new double[] { 17.0D, 5.0D, 240.0D, 600.0D, 6.0D, 14.0D, 0.5D }),
                    CallParams.of(source.canopyFromHour, source.canopyToHour, source.canopyIntervalMin,
                            source.canopyIntervalMax, source.canopyDistanceMin, source.canopyDistanceMax,
                            source.canopyVolume, new double[] { 0.0D, 24.0D, 240.0D, 600.0D, 10.0D, 20.0D, 0.5D }),
                    CallParams.of(source.twigFromHour, source.twigToHour, source.twigIntervalMin,
                            source.twigIntervalMax, source.twigDistanceMin, source.twigDistanceMax,
                            source.twigVolume, new double[] { 0.0D, 24.0D, 300.0D, 720.0D, 8.0D, 24.0D, 0.6D }),
                    cricketSingMin,
                    Math.max(cricketSingMin, clamp(source.cricketSingMax, 60.0D, 1.0D, 3600.0D)),
                    cricketRestMin,
                    Math.max(cricketRestMin, clamp(source.cricketRestMax, 40.0D, 0.0D, 3600.0D)),
                    katydidSingMin,
                    Math.max(katydidSingMin, clamp(source.katydidSingMax, 30.0D, 1.0D, 3600.0D)),
                    lullIntervalMin,
                    Math.max(lullIntervalMin, clamp(source.lullIntervalMax, 360.0D, 10.0D, 7200.0D)),
                    lullMin,
                    Math.max(lullMin, clamp(source.lullMax, 90.0D, 0.0D, 3600.0D)));
        }
    }

    /**
     * One timed call type: an hour window, an interval range, a distance range and a volume.
     */
    public record CallParams(float fromHour, float toHour, float intervalMin, float intervalMax, float distanceMin,
            float distanceMax, float volume) {
        /** Defaults are ordered like the components: from, to, interval min/max, distance min/max, volume. */
        static CallParams of(Double fromHour, Double toHour, Double intervalMin, Double intervalMax,
                Double distanceMin, Double distanceMax, Double volume, double[] defaults) {
            // The Min values are clamped first so each Max can be raised to them; intervalMin and
            // intervalMax share the range 5 to 3600, but distanceMin stops at 96 while distanceMax
            // may reach 128.
            float minInterval = clamp(intervalMin, defaults[2], 5.0D, 3600.0D);
            float minDistance = clamp(distanceMin, defaults[4], 2.0D, 96.0D);
            // Example with the katydid defaults {19, 4, 20, 60, 10, 24, 0.5}: intervalMin 500 with
            // a null intervalMax gives 500 for both, and distanceMin 100 clamps to 96 and lifts a
            // null distanceMax (24) to 96.
            return new CallParams(clamp(fromHour, defaults[0], 0.0D, 24.0D),
                    clamp(toHour, defaults[1], 0.0D, 24.0D), minInterval,
                    Math.max(minInterval, clamp(intervalMax, defaults[3], 5.0D, 3600.0D)), minDistance,
                    Math.max(minDistance, clamp(distanceMax, defaults[5], 2.0D, 128.0D)),
                    clamp(volume, defaults[6], 0.0D, 1.0D));
        }
    }

    public record MarchParams(int steps, float distance, float fadeFrom, float noise, float noiseScale,
            float sunScatter, float scatterG, float resolution, float shaftYield) {
        /**
         * distance is clamped first because fadeFrom must stay at least one block below it.
         */
        static MarchParams of(MarchJson json) {
            MarchJson source = json != null ? json : new MarchJson();
            float distance = clamp(source.distance, 48.0D, 8.0D, 128.0D);
            // A null steps gives 10; other values are held to [4, 32], so 50 becomes 32 and 0
            // becomes 4. Example for fadeFrom: distance 8 with the default fadeFrom 40 gives
            // min(7, 40) = 7.
            return new MarchParams(source.steps != null ? Math.max(4, Math.min(32, source.steps)) : 10, distance,
                    Math.min(distance - 1.0F, clamp(source.fadeFrom, 40.0D, 0.0D, 128.0D)),
                    clamp(source.noise, 0.7D, 0.0D, 1.0D),
                    clamp(source.noiseScale, 10.0D, 1.0D, 100.0D),
                    clamp(source.sunScatter, 1.2D, 0.0D, 5.0D),
                    clamp(source.scatterG, 0.6D, 0.0D, 0.95D),
                    clamp(source.resolution, 0.5D, 0.25D, 1.0D),
                    clamp(source.shaftYield, 0.5D, 0.0D, 1.0D));
        }
    }

    /**
     * Flat record of fog values and colours; unlike the wind and insect sections, no pair here is
     * ordered, so desatFrom may exceed desatTo and forestFogStart may exceed forestFogEnd.
     */
    public record FogParams(float density, float falloff, float depthMin, float depthRange, float lowPercentile,
            float canopyPercentile, float highPercentile, float seaAbove, float aboveBoost, float aboveRamp,
            float insideFogEnd, float insideNearFraction, float insideSoft, float noonDensity, float noonDepth,
            float afterRainDensity, float afterRainDepth, float weakMorning, float colorDistance, float sunLobe,
            float noise, float noiseScale, float proxCells, float proxCellsFlat, float mistAfterRainMinutes,
            float afterRainLinger, float stormDensity, float stormDepth, float stormDarken, float sporeHaze,
            float forestFogDark, float shadeFloor, float forestSky, float stormFogEnd, float sunGlow, float farDesat,
            float desatFrom, float desatTo, float forestFogEnd, float forestFogStart, float forestFogAbove,
            float forestFogDensity, float waterFogOvergrownOcean, float waterFogOvergrowthOcean,
            float waterFogOvergrownRiver, float waterFogOvergrowthRiver, float waterFogNearFraction, float[] nearColor,
            float[] farColor, float[] nightColor, float[] nightColorFull, float[] nightColorNew, float[] hazeColor,
            float[] forestSkyColor, float[] forestFogDayColor, float[] forestFogDawnColor, float waterFogOvergrown,
            float waterFogOvergrowth, float[] waterOvergrownOceanColor, float[] waterOvergrowthOceanColor,
            float[] waterOvergrownRiverColor, float[] waterOvergrowthRiverColor, float[] waterOvergrownColor,
            float[] waterOvergrowthColor, float transitionForestSeconds, float transitionCaveSeconds,
            float transitionWaterSeconds, float waterDepthDarkenBlocks, float waterDepthDarkenMin, float forestSkyGreen,
            float forestHazeGreen, boolean forestDim, float[] hazeSunColor, float hazeSunMix, float hazeSunReach,
            float hazeTintMix, float[] hazeMoonColor, float hazeMoonMix, float hazeMoonBright, float aerialStrength,
            float aerialStart, float aerialNight, float aerialRain) {
        // Each value is clamped on its own. Inside this record, rgb calls resolve to FogParams'
        // own rgb, while the two haze tints use the outer ratio and so come out at unit luminance.
        static FogParams of(FogJson json) {
            FogJson source = json != null ? json : new FogJson();
            // density defaults to 0.0045 and is stored as a float, so the value read back is the
            // nearest float, not the exact decimal.
            return new FogParams(clamp(source.density, 0.0045D, 0.0D, 0.2D),
                    clamp(source.falloff, 0.35D, 0.02D, 5.0D),
                    clamp(source.depthMin, 5.0D, 0.5D, 40.0D),
                    clamp(source.depthRange, 5.0D, 0.0D, 40.0D),
                    clamp(source.lowPercentile, 0.4D, 0.0D, 1.0D),
                    clamp(source.canopyPercentile, 0.75D, 0.0D, 1.0D),
                    clamp(source.highPercentile, 0.9D, 0.0D, 1.0D),
                    clamp(source.seaAbove, 3.0D, -10.0D, 20.0D),
                    clamp(source.aboveBoost, 8.0D, 1.0D, 40.0D),
                    clamp(source.aboveRamp, 24.0D, 1.0D, 200.0D),
                    clamp(source.insideFogEnd, 64.0D, 8.0D, 1024.0D),
                    clamp(source.insideNearFraction, 0.3D, 0.0D, 1.0D),
                    clamp(source.insideSoft, 3.0D, 0.1D, 20.0D),
                    clamp(source.noonDensity, 0.25D, 0.0D, 1.0D),
                    clamp(source.noonDepth, 2.5D, 0.0D, 40.0D),
                    clamp(source.afterRainDensity, 1.4D, 0.0D, 5.0D),
                    clamp(source.afterRainDepth, 3.0D, 0.0D, 40.0D),
                    clamp(source.weakMorning, 0.45D, 0.0D, 1.0D),
                    clamp(source.colorDistance, 60.0D, 1.0D, 1000.0D),
                    clamp(source.sunLobe, 0.6D, 0.0D, 3.0D),
                    clamp(source.noise, 0.6D, 0.0D, 1.0D),
                    clamp(source.noiseScale, 24.0D, 2.0D, 400.0D),
                    clamp(source.proxCells, 5.0D, 0.0D, 16.0D),
                    clamp(source.proxCellsFlat, 1.5D, 0.0D, 16.0D),
                    clamp(source.mistAfterRainMinutes, 20.0D, 0.0D, 240.0D),
                    clamp(source.afterRainLinger, 0.6D, 0.0D, 1.0D),
                    clamp(source.stormDensity, 1.3D, 1.0D, 10.0D),
                    clamp(source.stormDepth, 4.0D, 0.0D, 40.0D),
                    clamp(source.stormDarken, 0.5D, 0.0D, 1.0D),
                    clamp(source.sporeHaze, 0.35D, 0.0D, 2.0D),
                    clamp(source.forestFogDark, 1.0D, 0.0D, 1.0D),
                    clamp(source.shadeFloor, 0.3D, 0.0D, 1.0D),
                    clamp(source.forestSky, 1.0D, 0.0D, 1.0D),
                    clamp(source.stormFogEnd, 40.0D, 8.0D, 1024.0D),
                    clamp(source.sunGlow, 0.8D, 0.0D, 3.0D),
                    clamp(source.farDesat, 0.3D, 0.0D, 1.0D),
                    clamp(source.desatFrom, 48.0D, 0.0D, 1024.0D),
                    clamp(source.desatTo, 192.0D, 1.0D, 2048.0D),
                    clamp(source.forestFogEnd, 96.0D, 0.0D, 1024.0D),
                    clamp(source.forestFogStart, 86.4D, 0.0D, 1024.0D),
                    clamp(source.forestFogAbove, 4.0D, -8.0D, 40.0D),
                    clamp(source.forestFogDensity, 0.03D, 0.0D, 0.2D),
                    clamp(source.waterFogOvergrownOcean, 14.0D, 0.0D, 256.0D),
                    clamp(source.waterFogOvergrowthOcean, 20.0D, 0.0D, 256.0D),
                    clamp(source.waterFogOvergrownRiver, 18.0D, 0.0D, 256.0D),
                    clamp(source.waterFogOvergrowthRiver, 24.0D, 0.0D, 256.0D),
                    clamp(source.waterFogNearFraction, 0.2D, 0.0D, 1.0D),
                    rgb(source.nearColor, 1.0D, 1.0D, 0.96D), rgb(source.farColor, 0.9D, 0.93D, 0.88D),
                    rgb(source.nightColor, 0.1D, 0.15D, 0.1D), rgb(source.nightColorFull, 0.11D, 0.12D, 0.13D),
                    rgb(source.nightColorNew, 0.03D, 0.04D, 0.03D), rgb(source.hazeColor, 0.94D, 0.96D, 0.86D),
                    rgb(source.forestSkyColor, 1.0D, 1.0D, 0.96D), rgb(source.forestFogDayColor, 0.74D, 0.9D, 0.52D),
                    rgb(source.forestFogDawnColor, 0.9D, 0.93D, 0.88D),
                    clamp(source.waterFogOvergrown, 18.0D, 0.0D, 256.0D),
                    clamp(source.waterFogOvergrowth, 24.0D, 0.0D, 256.0D),
                    rgb(source.waterOvergrownOceanColor, 0.184D, 0.376D, 0.345D),
                    rgb(source.waterOvergrowthOceanColor, 0.227D, 0.439D, 0.408D),
                    rgb(source.waterOvergrownRiverColor, 0.306D, 0.478D, 0.149D),
                    rgb(source.waterOvergrowthRiverColor, 0.353D, 0.541D, 0.188D),
                    rgb(source.waterOvergrownColor, 0.306D, 0.478D, 0.149D),
                    rgb(source.waterOvergrowthColor, 0.353D, 0.541D, 0.188D),
                    clamp(source.transitionForestSeconds, 4.0D, 0.0D, 60.0D),
                    clamp(source.transitionCaveSeconds, 4.0D, 0.0D, 60.0D),
                    clamp(source.transitionWaterSeconds, 5.0D, 0.0D, 60.0D),
                    clamp(source.waterDepthDarkenBlocks, 24.0D, 0.0D, 256.0D),
                    clamp(source.waterDepthDarkenMin, 0.4D, 0.0D, 1.0D),
                    clamp(source.forestSkyGreen, 0.6D, 0.0D, 1.0D),
                    clamp(source.forestHazeGreen, 0.6D, 0.0D, 1.0D),
                    source.forestDim == null || source.forestDim,
                    ratio(source.hazeSunColor, 1.0D, 0.72D, 0.52D),
                    clamp(source.hazeSunMix, 0.8D, 0.0D, 1.0D),
                    clamp(source.hazeSunReach, 10.0D, 1.0D, 1024.0D),
                    clamp(source.hazeTintMix, 0.3D, 0.0D, 1.0D),
                    ratio(source.hazeMoonColor, 0.85D, 0.92D, 1.0D),
                    clamp(source.hazeMoonMix, 0.4D, 0.0D, 1.0D),
                    clamp(source.hazeMoonBright, 1.4D, 1.0D, 3.0D),
                    clamp(source.aerialStrength, 0.35D, 0.0D, 1.0D),
                    clamp(source.aerialStart, 0.35D, 0.0D, 0.95D),
                    clamp(source.aerialNight, 0.5D, 0.0D, 2.0D),
                    clamp(source.aerialRain, 1.3D, 0.0D, 3.0D));
        }

        // Shadows the outer rgb for calls made inside FogParams and behaves the same: an array of
        // exactly three values is clamped channel by channel, anything else falls back to the
        // given colour.
        private static float[] rgb(double[] values, double red, double green, double blue) {
            // A two- or four-element array counts as absent, so the whole default colour is used
            // rather than a partial mix.
            double[] source = values != null && values.length == 3 ? values : new double[] { red, green, blue };
            return new float[] {
                (float) Math.max(0.0D, Math.min(1.0D, source[0])),
                (float) Math.max(0.0D, Math.min(1.0D, source[1])),
                (float) Math.max(0.0D, Math.min(1.0D, source[2]))
            };
        }
    }

    public record WindParams(float gustIntervalMin, float gustIntervalMax, float stormIntervalScale, float calmMin,
            float calmMax, float gustStrengthMin, float gustStrengthMax, float frontSpeedMin, float frontSpeedMax,
            float frontHalfWidthMin, float frontHalfWidthMax, float frontAheadMin, float frontAheadMax,
            float frontBehindMin, float frontBehindMax, float spawnDistanceMin, float spawnDistanceMax, float stormCalm,
            float afterglowSeconds, float strength) {
        /**
         * Every Min is clamped into a local first so its Max can be raised to it.
         */
        static WindParams of(WindJson json) {
            WindJson source = json != null ? json : new WindJson();
            // Example: gustIntervalMin 200 with a null gustIntervalMax (120) gives 200 for both,
            // so the interval becomes fixed.
            float gustIntervalMin = clamp(source.gustIntervalMin, 60.0D, 5.0D, 3600.0D);
            float gustStrengthMin = clamp(source.gustStrengthMin, 0.3D, 0.0D, 1.2D);
            float frontSpeedMin = clamp(source.frontSpeedMin, 3.0D, 0.5D, 30.0D);
            float frontHalfWidthMin = clamp(source.frontHalfWidthMin, 40.0D, 4.0D, 400.0D);
            float frontAheadMin = clamp(source.frontAheadMin, 4.0D, 0.5D, 100.0D);
            float frontBehindMin = clamp(source.frontBehindMin, 12.0D, 0.5D, 200.0D);
            float spawnDistanceMin = clamp(source.spawnDistanceMin, 45.0D, 8.0D, 200.0D);
            float calmMin = clamp(source.calmMin, 0.07D, 0.0D, 0.5D);
            // stormIntervalScale has a floor of 0.1 and a ceiling of 1.0, and stormCalm may go up
            // to 1.2 like the gust strengths.
            return new WindParams(gustIntervalMin,
                    Math.max(gustIntervalMin, clamp(source.gustIntervalMax, 120.0D, 5.0D, 3600.0D)),
                    clamp(source.stormIntervalScale, 0.7D, 0.1D, 1.0D), calmMin,
                    Math.max(calmMin, clamp(source.calmMax, 0.17D, 0.0D, 0.5D)), gustStrengthMin,
                    Math.max(gustStrengthMin, clamp(source.gustStrengthMax, 0.75D, 0.0D, 1.2D)), frontSpeedMin,
                    Math.max(frontSpeedMin, clamp(source.frontSpeedMax, 6.0D, 0.5D, 30.0D)), frontHalfWidthMin,
                    Math.max(frontHalfWidthMin, clamp(source.frontHalfWidthMax, 70.0D, 4.0D, 400.0D)), frontAheadMin,
                    Math.max(frontAheadMin, clamp(source.frontAheadMax, 6.0D, 0.5D, 100.0D)), frontBehindMin,
                    Math.max(frontBehindMin, clamp(source.frontBehindMax, 20.0D, 0.5D, 200.0D)), spawnDistanceMin,
                    Math.max(spawnDistanceMin, clamp(source.spawnDistanceMax, 60.0D, 8.0D, 200.0D)),
                    clamp(source.stormCalm, 0.45D, 0.0D, 1.2D),
                    clamp(source.afterglowSeconds, 10.0D, 0.0D, 60.0D),
                    clamp(source.strength, 1.0D, 0.0D, 3.0D));
        }
    }

    /**
     * Twelve values, each clamped on its own; several have non-zero floors (gateFullLevel 0.01,
     * rise and fall 0.05, kelpHz 0.02).
     */
    public record SwayParams(float amount, float gateFullLevel, float riseSeconds, float fallSeconds, float push,
            float branchCalm, float branchGust, float flutter, float fringeBend, float fringeLift, float kelpAmount,
            float kelpHz) {
        static SwayParams of(SwayJson json) {
            SwayJson source = json != null ? json : new SwayJson();
            return new SwayParams(clamp(source.amount, 1.0D, 0.0D, 3.0D),
                    clamp(source.gateFullLevel, 0.15D, 0.01D, 1.0D),
                    clamp(source.riseSeconds, 0.6D, 0.05D, 10.0D),
                    clamp(source.fallSeconds, 1.3D, 0.05D, 10.0D),
                    clamp(source.push, 0.05D, 0.0D, 0.3D),
                    clamp(source.branchCalm, 0.012D, 0.0D, 0.2D),
                    clamp(source.branchGust, 0.04D, 0.0D, 0.3D),
                    clamp(source.flutter, 0.015D, 0.0D, 0.2D),
                    clamp(source.fringeBend, 1.5D, 0.0D, 4.0D),
                    clamp(source.fringeLift, 2.0D, 0.0D, 6.0D),
                    clamp(source.kelpAmount, 0.18D, 0.0D, 0.6D),
                    clamp(source.kelpHz, 0.2D, 0.02D, 1.0D));
        }
    }

    public record LeavesParams(float radius, int maxAlive, float perSecondGust, float perSecondCalm, float toneStrength,
            float youngStrength, float fallSigillaria, float fallTreeFern) {
        /**
         * The record lists maxAlive second, ahead of the per-second rates, unlike the holder's
         * field order.
         */
        static LeavesParams of(LeavesJson json) {
            LeavesJson source = json != null ? json : new LeavesJson();
            // maxAlive is an Integer: null gives 90, others are held to [0, 400], so 1000 becomes
            // 400 and -3 becomes 0.
            return new LeavesParams(clamp(source.radius, 16.0D, 4.0D, 48.0D),
                    source.maxAlive != null ? Math.max(0, Math.min(400, source.maxAlive)) : 90,
                    clamp(source.perSecondGust, 24.0D, 0.0D, 200.0D),
                    clamp(source.perSecondCalm, 0.3D, 0.0D, 20.0D),
                    clamp(source.toneStrength, 1.0D, 0.0D, 1.0D),
                    clamp(source.youngStrength, 1.0D, 0.0D, 1.0D),
                    clamp(source.fallSigillaria, 0.6D, 0.0D, 4.0D),
                    clamp(source.fallTreeFern, 0.4D, 0.0D, 4.0D));
        }
    }

    public record SoundParams(float volume, float calmThreshold, float stormVolume,
            AtmosphereSound.CaveSoundParams cave, AtmosphereSound.WaterSoundParams water) {
        /**
         * The three scalar values are clamped here; the cave and water parts are built by their
         * own AtmosphereSound factories from the nested holders, null included.
         */
        static SoundParams of(SoundJson json) {
            SoundJson source = json != null ? json : new SoundJson();
            return new SoundParams(clamp(source.volume, 1.0D, 0.0D, 2.0D),
                    clamp(source.calmThreshold, 0.22D, 0.0D, 1.0D),
                    clamp(source.stormVolume, 1.5D, 0.0D, 4.0D),
                    AtmosphereSound.CaveSoundParams.of(source.cave), AtmosphereSound.WaterSoundParams.of(source.water));
        }
    }

    /**
     * Same holder-to-record pattern as the other sections, but the three counts are capped at 4096
     * by an inline loop instead of tierCounts.
     */
    public record SporesParams(int[] counts, float size, float boxHalf, float boxHeight, float undergroundKeep,
            float nightBrightness, float litBoost, float wobbleCalm, float wobbleGust, float spinCalm,
            float spinPerBlock) {
        static SporesParams of(SporesJson json) {
            SporesJson source = json != null ? json : new SporesJson();
            // Defaults for the three tiers, used entry by entry for whatever the holder's array
            // does not provide.
            int[] defaults = { 1500, 900, 400 };
            int[] counts = new int[3];
            for (int i = 0; i < 3; i++) {
                // Example: counts {5000} gives {4096, 900, 400}; a negative entry becomes 0.
                counts[i] = Math.max(0,
                        Math.min(4096, source.counts != null && source.counts.length > i ? source.counts[i] : defaults[i]));
            }
            return new SporesParams(counts, clamp(source.size, 0.045D, 0.01D, 0.3D),
                    clamp(source.boxHalf, 20.0D, 4.0D, 64.0D),
                    clamp(source.boxHeight, 14.0D, 4.0D, 48.0D),
                    clamp(source.undergroundKeep, 0.25D, 0.0D, 1.0D),
                    clamp(source.nightBrightness, 0.35D, 0.0D, 1.0D),
                    clamp(source.litBoost, 0.5D, 0.0D, 2.0D),
                    clamp(source.wobbleCalm, 0.05D, 0.0D, 2.0D),
                    clamp(source.wobbleGust, 0.15D, 0.0D, 4.0D),
                    clamp(source.spinCalm, 0.06D, 0.0D, 10.0D),
                    clamp(source.spinPerBlock, 0.15D, 0.0D, 10.0D));
        }
    }

    /** Three quality-tier counts, each clamped to [0, max]; missing entries take the defaults. */
    private static int[] tierCounts(int[] values, int[] defaults, int max) {
        // Always three entries whatever the input length: each comes from values when present,
        // otherwise from defaults, and is then held to [0, max]; defaults must have at least three
        // entries.
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            counts[i] = Math.max(0, Math.min(max, values != null && values.length > i ? values[i] : defaults[i]));
        }
        return counts;
    }

    /** Colour with each channel clamped to [0, 1]; anything but three values falls back to the default. */
    private static float[] rgb(double[] values, double red, double green, double blue) {
        // Anything other than an array of exactly three values falls back to the whole default
        // colour.
        double[] source = values != null && values.length == 3 ? values : new double[] { red, green, blue };
        // Each channel is clamped to [0, 1] before narrowing to float, e.g. {1.4, 0.5, -0.2}
        // becomes {1.0, 0.5, 0.0}.
        return new float[] {
            (float) Math.max(0.0D, Math.min(1.0D, source[0])),
            (float) Math.max(0.0D, Math.min(1.0D, source[1])),
            (float) Math.max(0.0D, Math.min(1.0D, source[2]))
        };
    }

    /**
     * Clamped light values, one per field of the Light holder, set once in the constructor.
     */
    private final float coverStart;
    private final float coverFull;
    private final float presenceSmoothSeconds;
    private final float swampPresence;
    private final float skyLift;
    private final float skyLiftDark;
    private final float skyLiftNightFull;
    private final float skyLiftNightNew;
    private final float skyLiftDarkNight;
    private final float skyLiftNightFullOpen;
    private final float skyLiftNightNewOpen;
    private final float skyLiftOpen;
    private final float trunkShadow;
    private final float terrainShadowReach;
    private final float trunkShadowSoft;
    private final float giantOutsideSky;
    private final float moonShadeSide;
    private final float moonShadeBack;
    private final float moonShadeDown;
    private final float moonShadeStrength;
    private final float moonMapStrength;
    private final float moonMapPhaseMin;
    private final float nightDesaturate;
    private final float mobNightFull;
    private final float mobNightNew;
    private final float[] moonMapColor;
    private final float shade;
    private final float shadeBacklit;
    private final float shadeTint;
    private final float forestTint;
    private final float surfaceShade;
    private final float phaseMin;
    private final float phaseMax;
    private final float phasePower;
    private final float intensity;
    private final float noonSoftness;
    private final float moonStrength;
    /**
     * Colour and height arrays built in the constructor; their getters return these arrays
     * themselves, so a caller that writes into one changes it for every later reader.
     */
    private final float[] duskTint;
    private final float[] nightTint;
    private final float nightTintStrength;
    private final float[] shadeHue;
    private final float[] sunWarm;
    private final float sunWarmStrength;
    private final float greenBounce;
    private final float[] skyTintGold;
    private final float[] skyTintDusk;
    private final float[] skyTintTwilight;
    private final float[] skyTintHeights;
    private final float skyTintStrength;
    private final float skyTintShade;
    private final float skyTintOvercast;
    /**
     * Caps clamped from the Integer fields, never negative.
     */
    private final int maxShafts;
    private final int maxMotes;
    private final int maxDapples;
    private final float noonShaftStrength;
    private final float noonShaftShorten;
    private final float hazeDry;
    private final float afterRainMinutes;
    private final float sporeHazeFrom;
    private final float sporeHazeFull;
    private final float dappleLowScale;
    private final float dappleHighScale;
    private final float dappleHighRise;
    private final float dappleLowSharpness;
    /**
     * One parsed record per section of the Json holder, each built by that section's factory in
     * the constructor.
     */
    private final WindParams wind;
    private final SwayParams sway;
    private final LeavesParams leaves;
    private final SoundParams sound;
    private final SporesParams spores;
    private final FogParams fog;
    private final MarchParams fogMarch;
    private final SilhouetteParams silhouette;
    private final DropsParams drops;
    private final DustParams dust;
    private final DuskParams dusk;
    private final WaterParams water;
    private final InsectsParams insects;
    private final AtmosphereLife.WetParams wet;
    private final AtmosphereLife.WaterGlintParams waterGlint;
    private final AtmosphereLife.RainLookParams rainLook;
    private final AtmosphereAir.SporeAirParams sporeAir;
    private final AtmosphereEye.EyeAdaptParams eyeAdapt;
    private final AtmosphereEye.BloomParams bloom;
    private final AtmosphereEye.OreSparkleParams oreSparkle;
    private final AtmosphereEye.CaveWetParams caveWet;
    private final AtmosphereEye.LeyVeinsParams leyVeins;
    private final AtmosphereEye.SurfaceBumpParams surfaceBump;
    private final AtmosphereEye.SimpleAoParams simpleAo;
    private final AtmosphereEye.PhaseCueParams phaseCue;
    private final AtmosphereEye.DenseFogParams denseFog;
    private final AtmosphereScary.Params scary;
    private final WeatherLookEye.Params stormExtras;
    private final WeatherLookEye.Params calmLook;
    private final WeatherLookEye.Params galeLook;
    private final AtmosphereEye.CaveOpenParams caveOpen;
    private final AtmosphereEye.CaveShaftsParams caveShafts;
    private final AtmosphereEye.CaveBreathParams caveBreath;
    private final AtmosphereEye.HeldLightsParams heldLights;
    private final AtmosphereLife.SteamParams steam;
    private final AtmosphereLife.RipplesParams ripples;
    private final AtmosphereLife.GnatsParams gnats;
    private final AtmosphereLife.DropRippleParams dropRipple;
    private final AtmosphereLife.RainRippleParams rainRipple;
    private final AtmosphereLife.AlgaeParams algae;
    private final AtmosphereLife.CreakParams creak;
    private final AtmosphereGiantLife.Params giantLife;
    private final AtmosphereCaveLife.Params caveLife;
    private final AtmosphereCritters.Params smallCritters;
    private final AtmosphereGiantTree.Params giantTree;
    private final AtmosphereEvents.GaleParams gale;
    private final AtmosphereEvents.GlowNightParams glowNight;
    private final AtmosphereWater.CausticsParams caustics;
    private final AtmosphereWater.ShaftsParams underwaterShafts;
    private final AtmosphereCave.CaveParams cave;

    /**
     * Section getters return the record built at construction; every one is set by the
     * constructor, so a table from fromJson has a value for each section.
     */
    public WindParams wind() {
        return wind;
    }

    public SwayParams sway() {
        return sway;
    }

    public LeavesParams leaves() {
        return leaves;
    }

    public SoundParams sound() {
        return sound;
    }

    public SporesParams spores() {
        return spores;
    }

    public FogParams fog() {
        return fog;
    }

    public MarchParams fogMarch() {
        return fogMarch;
    }

    public SilhouetteParams silhouette() {
        return silhouette;
    }

    public DropsParams drops() {
        return drops;
    }

    public DustParams dust() {
        return dust;
    }

    public DuskParams dusk() {
        return dusk;
    }

    public WaterParams water() {
        return water;
    }

    public InsectsParams insects() {
        return insects;
    }

    public AtmosphereEye.HeldLightsParams heldLights() {
        return heldLights;
    }

    public AtmosphereEye.CaveShaftsParams caveShafts() {
        return caveShafts;
    }

    public AtmosphereEye.CaveBreathParams caveBreath() {
        return caveBreath;
    }

    public AtmosphereEye.CaveOpenParams caveOpen() {
        return caveOpen;
    }

    public AtmosphereEye.EyeAdaptParams eyeAdapt() {
        return eyeAdapt;
    }

    public AtmosphereEye.BloomParams bloom() {
        return bloom;
    }

    public AtmosphereEye.OreSparkleParams oreSparkle() {
        return oreSparkle;
    }

    public AtmosphereEye.CaveWetParams caveWet() {
        return caveWet;
    }

    public AtmosphereEye.LeyVeinsParams leyVeins() {
        return leyVeins;
    }

    public AtmosphereEye.SurfaceBumpParams surfaceBump() {
        return surfaceBump;
    }

    public AtmosphereEye.SimpleAoParams simpleAo() {
        return simpleAo;
    }

    public AtmosphereEye.PhaseCueParams phaseCue() {
        return phaseCue;
    }

    public AtmosphereEye.DenseFogParams denseFog() {
        return denseFog;
    }

    public AtmosphereScary.Params scary() {
        return scary;
    }

    public WeatherLookEye.Params stormExtras() {
        return stormExtras;
    }

    public WeatherLookEye.Params calmLook() {
        return calmLook;
    }

    public WeatherLookEye.Params galeLook() {
        return galeLook;
    }

    public AtmosphereAir.SporeAirParams sporeAir() {
        return sporeAir;
    }

    public AtmosphereLife.RainLookParams rainLook() {
        return rainLook;
    }

    public AtmosphereLife.WaterGlintParams waterGlint() {
        return waterGlint;
    }

    public AtmosphereLife.WetParams wet() {
        return wet;
    }

    public AtmosphereLife.SteamParams steam() {
        return steam;
    }

    public AtmosphereLife.RipplesParams ripples() {
        return ripples;
    }

    public AtmosphereLife.GnatsParams gnats() {
        return gnats;
    }

    public AtmosphereLife.DropRippleParams dropRipple() {
        return dropRipple;
    }

    public AtmosphereLife.RainRippleParams rainRipple() {
        return rainRipple;
    }

    public AtmosphereLife.AlgaeParams algae() {
        return algae;
    }

    public AtmosphereCaveLife.Params caveLife() {
        return caveLife;
    }

    public AtmosphereCritters.Params smallCritters() {
        return smallCritters;
    }

    public AtmosphereGiantLife.Params giantLife() {
        return giantLife;
    }

    public AtmosphereGiantTree.Params giantTree() {
        return giantTree;
    }

    public AtmosphereEvents.GaleParams gale() {
        return gale;
    }

    public AtmosphereEvents.GlowNightParams glowNight() {
        return glowNight;
    }

    public AtmosphereLife.CreakParams creak() {
        return creak;
    }

    public AtmosphereWater.CausticsParams caustics() {
        return caustics;
    }

    public AtmosphereWater.ShaftsParams underwaterShafts() {
        return underwaterShafts;
    }

    public AtmosphereCave.CaveParams cave() {
        return cave;
    }

    /**
     * Private: tables come only from DEFAULT or fromJson. The light section is read first into the
     * flat fields, then each other section is built by its factory; the order among the factory
     * calls does not matter because none reads another's result.
     */
    private AtmosphereTable(Json json) {
        // A missing Json or a missing light section both become an empty Light, so each light
        // value below takes its fallback.
        Light light = json != null && json.light != null ? json.light : new Light();
        // coverStart is set before coverFull because coverFull must exceed it by at least 0.01.
        this.coverStart = clamp(light.coverStart, 0.15D, 0.0D, 1.0D);
        // Example: coverStart 0.8 and coverFull 0.5 give coverFull 0.81. Because the lift comes
        // after the clamp, coverStart 1.0 yields coverFull 1.01, above coverFull's own clamp
        // range.
        this.coverFull = Math.max(this.coverStart + 0.01F, clamp(light.coverFull, 0.7D, 0.0D, 1.0D));
        this.presenceSmoothSeconds = clamp(light.presenceSmoothSeconds, 1.5D, 0.0D, 60.0D);
        this.noonShaftStrength = clamp(light.noonShaftStrength, 0.6D, 0.0D, 2.0D);
        this.noonShaftShorten = clamp(light.noonShaftShorten, 0.25D, 0.0D, 0.7D);
        this.hazeDry = clamp(light.hazeDry, 0.45D, 0.0D, 1.0D);
        this.afterRainMinutes = clamp(light.afterRainMinutes, 4.0D, 0.0D, 60.0D);
        this.sporeHazeFrom = clamp(light.sporeHazeFrom, 60.0D, 0.0D, 1000.0D);
        // sporeHazeFull is at least one unit above sporeHazeFrom; with sporeHazeFrom at its cap of
        // 1000, sporeHazeFull becomes 1001.
        this.sporeHazeFull = Math.max(this.sporeHazeFrom + 1.0F, clamp(light.sporeHazeFull, 200.0D, 0.0D, 1000.0D));
        this.dappleLowScale = clamp(light.dappleLowScale, 0.75D, 0.1D, 5.0D);
        this.dappleHighScale = clamp(light.dappleHighScale, 1.6D, 0.1D, 5.0D);
        this.dappleHighRise = clamp(light.dappleHighRise, 60.0D, 4.0D, 400.0D);
        this.dappleLowSharpness = clamp(light.dappleLowSharpness, 0.7D, 0.0D, 0.95D);
        // Tints go through ratio, so they come out with a weighted luminance of 1. The default
        // (0.98, 0.90, 1.10) has luminance 0.946 and becomes about (1.036, 0.951, 1.163).
        this.duskTint = ratio(light.duskTint, 0.98D, 0.90D, 1.10D);
        this.nightTint = ratio(light.nightTint, 0.86D, 0.96D, 1.12D);
        this.nightTintStrength = clamp(light.nightTintStrength, 0.6D, 0.0D, 1.0D);
        this.shadeHue = ratio(light.shadeHue, 0.92D, 1.0D, 0.78D);
        // Only an array of exactly three values is used, cast channel by channel to float without
        // clamping or normalising; any other length gives the default (1.10, 1.06, 0.90).
        this.sunWarm = light.sunWarm != null && light.sunWarm.length == 3
            ? new float[] { (float) light.sunWarm[0], (float) light.sunWarm[1], (float) light.sunWarm[2] }
            : new float[] { 1.10F, 1.06F, 0.90F };
        this.sunWarmStrength = clamp(light.sunWarmStrength, 1.0D, 0.0D, 2.0D);
        this.greenBounce = clamp(light.greenBounce, 0.03D, 0.0D, 0.5D);
        // Example: the default gold (1.0, 0.88, 0.66) has luminance 0.8918 and becomes about
        // (1.121, 0.987, 0.740).
        this.skyTintGold = ratio(light.skyTintGold, 1.0D, 0.88D, 0.66D);
        this.skyTintDusk = ratio(light.skyTintDusk, 1.0D, 0.74D, 0.60D);
        this.skyTintTwilight = ratio(light.skyTintTwilight, 0.70D, 0.85D, 1.0D);
        // The list must have five strictly falling values after clamping to [-1, 1]; otherwise the
        // whole default list is used, not a partial mix.
        this.skyTintHeights = descending(light.skyTintHeights, new float[] { 0.35F, 0.15F, 0.0F, -0.15F, -0.35F });
        this.skyTintStrength = clamp(light.skyTintStrength, 1.0D, 0.0D, 1.0D);
        this.skyTintShade = clamp(light.skyTintShade, 0.7D, 0.0D, 1.0D);
        this.skyTintOvercast = clamp(light.skyTintOvercast, 0.8D, 0.0D, 1.0D);

        this.swampPresence = clamp(light.swampPresence, 0.45D, 0.0D, 1.0D);
        this.skyLift = clamp(light.skyLift, 1.0D, 0.0D, 1.0D);
        this.skyLiftDark = clamp(light.skyLiftDark, 0.8D, 0.0D, 1.0D);
        this.skyLiftNightFull = clamp(light.skyLiftNightFull, 0.35D, 0.0D, 1.0D);
        this.skyLiftNightNew = clamp(light.skyLiftNightNew, 0.05D, 0.0D, 1.0D);
        this.skyLiftNightFullOpen = clamp(light.skyLiftNightFullOpen, 0.45D, 0.0D, 1.0D);
        this.skyLiftNightNewOpen = clamp(light.skyLiftNightNewOpen, 0.12D, 0.0D, 1.0D);
        this.skyLiftOpen = clamp(light.skyLiftOpen, 0.5D, 0.0D, 1.0D);
        this.giantOutsideSky = clamp(light.giantOutsideSky, 0.8D, 0.0D, 1.0D);
        this.trunkShadow = clamp(light.trunkShadow, 0.25D, 0.0D, 0.9D);
        this.terrainShadowReach = clamp(light.terrainShadowReach, 32.0D, 2.0D, 64.0D);
        this.trunkShadowSoft = clamp(light.trunkShadowSoft, 0.5D, 0.0D, 1.0D);
        this.skyLiftDarkNight = clamp(light.skyLiftDarkNight, 0.30D, 0.0D, 1.0D);
        this.moonShadeSide = clamp(light.moonShadeSide, 0.8D, 0.0D, 1.0D);
        this.moonShadeBack = clamp(light.moonShadeBack, 0.5D, 0.0D, 1.0D);
        this.moonShadeDown = clamp(light.moonShadeDown, 0.35D, 0.0D, 1.0D);
        this.moonShadeStrength = clamp(light.moonShadeStrength, 1.0D, 0.0D, 1.0D);
        this.moonMapStrength = clamp(light.moonMapStrength, 0.15D, 0.0D, 1.0D);
        this.moonMapPhaseMin = clamp(light.moonMapPhaseMin, 0.5D, 0.0D, 0.99D);
        this.nightDesaturate = clamp(light.nightDesaturate, 0.4D, 0.0D, 1.0D);
        this.mobNightFull = clamp(light.mobNightFull, 0.5D, 0.0D, 1.0D);
        this.mobNightNew = clamp(light.mobNightNew, 0.35D, 0.0D, 1.0D);
        this.moonMapColor = ratio(light.moonMapColor, 0.75D, 0.85D, 1.00D);
        this.shade = clamp(light.shade, 0.96D, 0.0D, 1.0D);
        this.shadeBacklit = clamp(light.shadeBacklit, 0.86D, 0.0D, 1.0D);
        this.shadeTint = clamp(light.shadeTint, 1.0D, 0.0D, 2.0D);
        this.forestTint = clamp(light.forestTint, 1.0D, 0.0D, 1.0D);
        this.surfaceShade = clamp(light.surfaceShade, 1.0D, 0.0D, 1.0D);
        this.phaseMin = clamp(light.phaseMin, 0.06D, 0.0D, 1.0D);
        this.phaseMax = clamp(light.phaseMax, 3.0D, 0.0D, 10.0D);
        this.phasePower = clamp(light.phasePower, 2.2D, 0.1D, 10.0D);
        this.intensity = clamp(light.intensity, 1.0D, 0.0D, 3.0D);
        this.noonSoftness = clamp(light.noonSoftness, 0.4D, 0.0D, 1.0D);
        this.moonStrength = clamp(light.moonStrength, 0.5D, 0.0D, 1.0D);
        // Null gives 14; other values are held to [0, 14], so the default is also the cap.
        this.maxShafts = light.maxShafts != null ? Math.max(0, Math.min(14, light.maxShafts)) : 14;
        // maxMotes allows up to 896 and defaults to 420; maxDapples allows up to 2000 with the
        // same default.
        this.maxMotes = light.maxMotes != null ? Math.max(0, Math.min(896, light.maxMotes)) : 420;
        this.maxDapples = light.maxDapples != null ? Math.max(0, Math.min(2000, light.maxDapples)) : 420;

        // Each section factory gets null when the whole Json is null, and the factories in this
        // file then use an empty holder, so DEFAULT's sections are all their defaults.
        this.wind = WindParams.of(json != null ? json.wind : null);
        this.sway = SwayParams.of(json != null ? json.sway : null);
        this.leaves = LeavesParams.of(json != null ? json.leaves : null);
        this.sound = SoundParams.of(json != null ? json.sound : null);
        this.spores = SporesParams.of(json != null ? json.spores : null);
        this.fog = FogParams.of(json != null ? json.fog : null);
        this.fogMarch = MarchParams.of(json != null ? json.fogMarch : null);
        this.silhouette = SilhouetteParams.of(json != null ? json.silhouette : null);
        this.drops = DropsParams.of(json != null ? json.drops : null);
        this.dust = DustParams.of(json != null ? json.dust : null);
        this.dusk = DuskParams.of(json != null ? json.dusk : null);
        this.water = WaterParams.of(json != null ? json.water : null);
        this.insects = InsectsParams.of(json != null ? json.insects : null);
        this.wet = AtmosphereLife.WetParams.of(json != null ? json.wet : null);
        this.waterGlint = AtmosphereLife.WaterGlintParams.of(json != null ? json.waterGlint : null);
        this.rainLook = AtmosphereLife.RainLookParams.of(json != null ? json.rainLook : null);
        this.sporeAir = AtmosphereAir.SporeAirParams.of(json != null ? json.sporeAir : null);
        this.eyeAdapt = AtmosphereEye.EyeAdaptParams.of(json != null ? json.eyeAdapt : null);
        this.bloom = AtmosphereEye.BloomParams.of(json != null ? json.bloom : null);
        this.oreSparkle = AtmosphereEye.OreSparkleParams.of(json != null ? json.oreSparkle : null);
        this.caveWet = AtmosphereEye.CaveWetParams.of(json != null ? json.caveWet : null);
        this.leyVeins = AtmosphereEye.LeyVeinsParams.of(json != null ? json.leyVeins : null);
        this.surfaceBump = AtmosphereEye.SurfaceBumpParams.of(json != null ? json.surfaceBump : null);
        this.simpleAo = AtmosphereEye.SimpleAoParams.of(json != null ? json.simpleAo : null);
        this.phaseCue = AtmosphereEye.PhaseCueParams.of(json != null ? json.phaseCue : null);
        this.denseFog = AtmosphereEye.DenseFogParams.of(json != null ? json.denseFog : null);
        this.scary = AtmosphereScary.Params.of(json != null ? json.scary : null);
        // The three map sections are passed as-is; how their keys are read is up to
        // WeatherLookEye.
        this.stormExtras = WeatherLookEye.storm(json != null ? json.stormExtras : null);
        this.calmLook = WeatherLookEye.calm(json != null ? json.calmLook : null);
        this.galeLook = WeatherLookEye.gale(json != null ? json.galeLook : null);
        this.caveOpen = AtmosphereEye.CaveOpenParams.of(json != null ? json.caveOpen : null);
        this.caveShafts = AtmosphereEye.CaveShaftsParams.of(json != null ? json.caveShafts : null);
        this.caveBreath = AtmosphereEye.CaveBreathParams.of(json != null ? json.caveBreath : null);
        this.heldLights = AtmosphereEye.HeldLightsParams.of(json != null ? json.heldLights : null);
        this.steam = AtmosphereLife.SteamParams.of(json != null ? json.steam : null);
        this.ripples = AtmosphereLife.RipplesParams.of(json != null ? json.ripples : null);
        this.gnats = AtmosphereLife.GnatsParams.of(json != null ? json.gnats : null);
        this.dropRipple = AtmosphereLife.DropRippleParams.of(json != null ? json.dropRipple : null);
        this.rainRipple = AtmosphereLife.RainRippleParams.of(json != null ? json.rainRipple : null);
        this.algae = AtmosphereLife.AlgaeParams.of(json != null ? json.algae : null);
        this.creak = AtmosphereLife.CreakParams.of(json != null ? json.creak : null);
        this.giantLife = AtmosphereGiantLife.Params.of(json != null ? json.giantLife : null);
        this.caveLife = AtmosphereCaveLife.Params.of(json != null ? json.caveLife : null);
        this.smallCritters = AtmosphereCritters.Params.of(json != null ? json.smallCritters : null);
        this.giantTree = AtmosphereGiantTree.Params.of(json != null ? json.giantTree : null);
        this.gale = AtmosphereEvents.GaleParams.of(json != null ? json.gale : null);
        this.glowNight = AtmosphereEvents.GlowNightParams.of(json != null ? json.glowNight : null);
        this.caustics = AtmosphereWater.CausticsParams.of(json != null ? json.caustics : null);
        this.underwaterShafts = AtmosphereWater.ShaftsParams.of(json != null ? json.underwaterShafts : null);
        this.cave = AtmosphereCave.CaveParams.of(json != null ? json.cave : null);
    }

    /** Colour divided by its luminance, so it tints without changing brightness. */
    private static float[] ratio(double[] values, double red, double green, double blue) {
        // Anything but exactly three values uses the default colour, which is then normalised like
        // a supplied one.
        double[] source = values != null && values.length == 3 ? values : new double[] { red, green, blue };
        // Luminance uses the weights 0.30, 0.59 and 0.11. The floor of 0.001 keeps the divide
        // below finite when all three channels are zero or the sum is tiny.
        double luminance = Math.max(0.001D, 0.30D * source[0] + 0.59D * source[1] + 0.11D * source[2]);
        // Dividing each channel by the luminance makes the weighted sum of the result 1, so only
        // the hue changes. Channels are not clamped, so values above 1 are expected.
        return new float[] {
            (float) (source[0] / luminance),
            (float) (source[1] / luminance),
            (float) (source[2] / luminance)
        };
    }

    /** Values clamped to [-1, 1]; falls back unless the list has the same length and strictly descends. */
    private static float[] descending(double[] values, float[] fallback) {
        // A null list or one of the wrong length gives the fallback array itself, not a copy.
        if (values == null || values.length != fallback.length) return fallback;
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Clamped before the order check, so values beyond the range can collapse into a tie.
            result[i] = (float) Math.max(-1.0D, Math.min(1.0D, values[i]));
            // Each value must be strictly below the one before it once clamped. Example: {2, 1.5,
            // 0, -0.2, -0.5} clamps to 1 and 1, ties, and the whole fallback is returned; {0.5,
            // 0.2, 0, -0.2, -0.5} is kept.
            if (i > 0 && result[i] >= result[i - 1]) return fallback;
        }
        return result;
    }

    /**
     * Shared clamp for every scalar: a null, NaN or infinite input is swapped for the fallback,
     * and the result is held to [min, max] and narrowed to float.
     */
    private static float clamp(Double raw, double fallback, double min, double max) {
        // Double.isFinite unboxes raw, which is why the null check must come first in the
        // condition.
        double value = raw != null && Double.isFinite(raw) ? raw : fallback;
        // The fallback is clamped too, so a fallback outside [min, max] would still come back
        // inside it. Example: clamp(2.0, 0.55, 0.05, 0.95) gives 0.95; clamp(null, 0.55, 0.05,
        // 0.95) gives 0.55.
        return (float) Math.max(min, Math.min(max, value));
    }

    /**
     * Null reuses DEFAULT instead of building an equal table; any other Json, even one with every
     * section null, builds a new table with the same default values.
     */
    public static AtmosphereTable fromJson(Json json) {
        return json == null ? DEFAULT : new AtmosphereTable(json);
    }

    public float coverStart() {
        return coverStart;
    }

    /**
     * Always at least 0.01 above coverStart.
     */
    public float coverFull() {
        return coverFull;
    }

    public float presenceSmoothSeconds() {
        return presenceSmoothSeconds;
    }

    public float surfaceShade() {
        return surfaceShade;
    }

    public float noonShaftStrength() {
        return noonShaftStrength;
    }

    public float noonShaftShorten() {
        return noonShaftShorten;
    }

    public float hazeDry() {
        return hazeDry;
    }

    public float afterRainMinutes() {
        return afterRainMinutes;
    }

    public float sporeHazeFrom() {
        return sporeHazeFrom;
    }

    /**
     * Always at least 1 above sporeHazeFrom.
     */
    public float sporeHazeFull() {
        return sporeHazeFull;
    }

    public float dappleLowScale() {
        return dappleLowScale;
    }

    public float dappleHighScale() {
        return dappleHighScale;
    }

    public float dappleHighRise() {
        return dappleHighRise;
    }

    public float dappleLowSharpness() {
        return dappleLowSharpness;
    }

    /**
     * Returns the stored array itself; the same holds for the other float[] getters below, so
     * callers should treat them as read-only.
     */
    public float[] duskTint() {
        return duskTint;
    }

    public float[] nightTint() {
        return nightTint;
    }

    public float[] shadeHue() {
        return shadeHue;
    }

    /**
     * Unlike the other tints, this array is neither clamped nor normalised to unit luminance.
     */
    public float[] sunWarm() {
        return sunWarm;
    }

    public float sunWarmStrength() {
        return sunWarmStrength;
    }

    public float greenBounce() {
        return greenBounce;
    }

    public float[] skyTintGold() {
        return skyTintGold;
    }

    public float[] skyTintDusk() {
        return skyTintDusk;
    }

    public float[] skyTintTwilight() {
        return skyTintTwilight;
    }

    /** Sky tint height thresholds, high to low. */
    public float[] skyTintHeights() {
        // Exactly five values, each in [-1, 1] and strictly falling, or the five defaults.
        return skyTintHeights;
    }

    public float skyTintStrength() {
        return skyTintStrength;
    }

    public float skyTintShade() {
        return skyTintShade;
    }

    public float skyTintOvercast() {
        return skyTintOvercast;
    }

    public float nightTintStrength() {
        return nightTintStrength;
    }

    public float swampPresence() {
        return swampPresence;
    }

    public float shade() {
        return shade;
    }

    public float shadeBacklit() {
        return shadeBacklit;
    }

    public float skyLift() {
        return skyLift;
    }

    public float skyLiftDark() {
        return skyLiftDark;
    }

    public float skyLiftNightFull() {
        return skyLiftNightFull;
    }

    public float skyLiftNightNew() {
        return skyLiftNightNew;
    }

    public float skyLiftNightFullOpen() {
        return skyLiftNightFullOpen;
    }

    public float skyLiftNightNewOpen() {
        return skyLiftNightNewOpen;
    }

    public float giantOutsideSky() {
        return giantOutsideSky;
    }

    public float skyLiftOpen() {
        return skyLiftOpen;
    }

    public float trunkShadow() {
        return trunkShadow;
    }

    public float terrainShadowReach() {
        return terrainShadowReach;
    }

    public float trunkShadowSoft() {
        return trunkShadowSoft;
    }

    public float skyLiftDarkNight() {
        return skyLiftDarkNight;
    }

    public float moonShadeSide() {
        return moonShadeSide;
    }

    public float moonShadeBack() {
        return moonShadeBack;
    }

    public float moonShadeDown() {
        return moonShadeDown;
    }

    public float moonShadeStrength() {
        return moonShadeStrength;
    }

    public float moonMapStrength() {
        return moonMapStrength;
    }

    public float moonMapPhaseMin() {
        return moonMapPhaseMin;
    }

    public float mobNightFull() {
        return mobNightFull;
    }

    public float mobNightNew() {
        return mobNightNew;
    }

    public float nightDesaturate() {
        return nightDesaturate;
    }

    public float[] moonMapColor() {
        return moonMapColor;
    }

    public float shadeTint() {
        return shadeTint;
    }

    public float forestTint() {
        return forestTint;
    }

    public float phaseMin() {
        return phaseMin;
    }

    public float phaseMax() {
        return phaseMax;
    }

    public float phasePower() {
        return phasePower;
    }

    public float intensity() {
        return intensity;
    }

    public float noonSoftness() {
        return noonSoftness;
    }

    public float moonStrength() {
        return moonStrength;
    }

    /**
     * Between 0 and 14; the two caps below are likewise never negative, at most 896 and 2000.
     */
    public int maxShafts() {
        return maxShafts;
    }

    public int maxMotes() {
        return maxMotes;
    }

    public int maxDapples() {
        return maxDapples;
    }
}
