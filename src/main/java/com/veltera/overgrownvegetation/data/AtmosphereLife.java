/*
 * Turns loosely filled settings objects for several ambient effects (wetness, water glints, rain
 * look, steam, ripples, gnats, algae, creaks) into immutable parameter records in which every
 * value is present and bounded. Each mutable *Json class holds nullable fields. The matching
 * record's static of method accepts that object or null. It fills each missing or non-finite
 * number with a built-in default through c and clamps it into a fixed range. For paired lower and
 * upper values it raises the upper one so it never falls below the lower. Out-of-range input is
 * clamped rather than rejected.
 */
package com.veltera.overgrownvegetation.data;

public final class AtmosphereLife {
    /**
     * Fields are boxed so that an absent entry stays null and can be told apart from an explicit
     * zero; the same holds for every *Json class below.
     */
    public static final class WetJson { public Double minutes, highlight, sharpness, groundDarken, rainHighlight, faceOn, fresnelPower, nearFrom, nearTo, rainWetDarken,
            rainWetSpecular, rainWetSaturate, rainWetIn, rainWetOut, rainWetSkyFrom, rainWetSkyTo; }
    public static final class WaterGlintJson { public Double sunSpecular, moonSpecular, shininess, ripple, rainRipple, rainDim; public double[] moonColor; }
    public static final class RainLookJson { public Boolean enabled; public Double windTilt, snowTiltScale, snowTiltMax, snowSway, skyTintShare, alpha,
            sporeTint, puddleRadius, puddleDarken, puddleSheen, puddleIn, puddleOut;
        public Integer rainPuddleMax, rainPuddleTries; public Double rainPuddleSpacing, dripSeconds, dripRainRate, dripAfterRate, dripMinHeight, dripPuddleSpacing;
        public Integer dripMaxPoints, dripTries, dripPuddleMax; public double[] sporeColor; }
    public static final class SteamJson { public Double minutes, radius, presenceFrom, presenceTo, riseSpeed, height, size, alpha; public int[] counts; }
    public static final class RipplesJson { public Double radius, ringsPerMinute, bubblesPerMinute, floatSecondsMin, floatSecondsMax, floatSpeed,
            rainRingsPerSecond, rainRadius; }
    public static final class DropRippleJson { public Integer rings; public Double speed, seconds, alpha, darkAlpha, widthGrow, scale; }
    public static final class RainRippleJson { public Double sizeMin, sizeMax, secondsMin, secondsMax, alpha, darkAlpha, splash; }
    public static final class GnatsJson { public Double fromHour, toHour, radius, height, width, size, speed, wobble; public Integer columns; public int[] counts; }
    public static final class AlgaeJson { public Double radius, depthMin, depthMax, size, alpha, drift, lifeMin, lifeMax; public int[] counts; public double[] color; }
    public static final class CreakJson { public Boolean enabled; public Double intervalMin, intervalMax, distanceMin, distanceMax, delay, volume;
        public Integer pieces; }

    public record WetParams(float minutes,float highlight,float sharpness,float groundDarken,float rainHighlight,float faceOn,float fresnelPower,
            float nearFrom,float nearTo,float rainWetDarken,float rainWetSpecular,float rainWetSaturate,float rainWetIn,float rainWetOut,float rainWetSkyFrom,
            float rainWetSkyTo){
        /**
         * A null settings object is replaced by an empty one, so every field takes its default.
         * The sky start is computed first because the sky end is derived from it.
         */
        static WetParams of(WetJson j){j=j!=null?j:new WetJson();float skyFrom=c(j.rainWetSkyFrom,14.6,0,15);
            // The sky end is kept at least 0.1 above the start: with rainWetSkyFrom 15 and
            // rainWetSkyTo 14 the end becomes 15.1. Its clamp ceiling of 15.5 leaves room above
            // the start's ceiling of 15.
            return new WetParams(c(j.minutes,3,0,60),c(j.highlight,.6,0,2),c(j.sharpness,60,1,256),c(j.groundDarken,.22,0,.8),c(j.rainHighlight,.6,0,2),
            c(j.faceOn,.15,0,1),c(j.fresnelPower,3,.5,8),c(j.nearFrom,2,0,16),c(j.nearTo,6,.1,32),c(j.rainWetDarken,.85,.2,1),c(j.rainWetSpecular,.2,0,2),
            c(j.rainWetSaturate,.15,0,1),c(j.rainWetIn,20,.5,600),c(j.rainWetOut,60,.5,1800),skyFrom,Math.max(skyFrom+.1f,c(j.rainWetSkyTo,15,0,15.5)));}}
    public record WaterGlintParams(float sunSpecular,float moonSpecular,float shininess,float ripple,float rainRipple,float rainDim,float[] moonColor){
        /**
         * moonColor is used only when it has at least three entries; a null or shorter array falls
         * back to the whole default colour, and entries past the third are ignored. Each component
         * is then clamped to 0..2 on its own, and a non-finite component takes its own default.
         */
        static WaterGlintParams of(WaterGlintJson j){j=j!=null?j:new WaterGlintJson();double[] c=j.moonColor!=null&&j.moonColor.length>=3?j.moonColor:new double[]{.75,.82,1};
            return new WaterGlintParams(c(j.sunSpecular,1,0,4),c(j.moonSpecular,.35,0,4),c(j.shininess,300,1,2048),c(j.ripple,.15,0,1),c(j.rainRipple,2.5,1,10),c(j.rainDim,.3,0,1),
            new float[]{c(c[0],.75,0,2),c(c[1],.82,0,2),c(c[2],1,0,2)});}}
    public record RainLookParams(boolean enabled,float windTilt,float snowTiltScale,float snowTiltMax,float snowSway,float skyTintShare,float alpha,float sporeTint,
            float[] sporeColor,float puddleRadius,float puddleDarken,float puddleSheen,float puddleIn,float puddleOut,int rainPuddleMax,int rainPuddleTries,
            float rainPuddleSpacing,float dripSeconds,float dripRainRate,float dripAfterRate,float dripMinHeight,float dripPuddleSpacing,int dripMaxPoints,int dripTries,int dripPuddleMax){
        /**
         * enabled is true unless it is explicitly false. The spore colour follows the same
         * three-entry rule as the moon colour.
         */
        static RainLookParams of(RainLookJson j){j=j!=null?j:new RainLookJson();double[] c=j.sporeColor!=null&&j.sporeColor.length>=3?j.sporeColor:new double[]{.8,.92,.55};
            // Integer settings are clamped inline because c only yields floats: rainPuddleMax -5
            // becomes 0, 500 becomes 200, and null gives 20.
            return new RainLookParams(j.enabled==null||j.enabled,c(j.windTilt,30,0,80),c(j.snowTiltScale,1.5,0,4),c(j.snowTiltMax,45,0,80),c(j.snowSway,.3,0,2),
            c(j.skyTintShare,.5,0,1),c(j.alpha,.58,0,2),c(j.sporeTint,.25,0,1),new float[]{c(c[0],.8,0,2),c(c[1],.92,0,2),c(c[2],.55,0,2)},
            c(j.puddleRadius,1.3,.1,4),c(j.puddleDarken,.6,0,1),c(j.puddleSheen,.5,0,1),c(j.puddleIn,30,.5,600),c(j.puddleOut,60,.5,1800),
            j.rainPuddleMax!=null?Math.max(0,Math.min(200,j.rainPuddleMax)):20,j.rainPuddleTries!=null?Math.max(0,Math.min(64,j.rainPuddleTries)):6,
            c(j.rainPuddleSpacing,3,.5,32),c(j.dripSeconds,150,1,1800),c(j.dripRainRate,4,0,40),c(j.dripAfterRate,1.5,0,40),c(j.dripMinHeight,12,2,128),
            c(j.dripPuddleSpacing,2,.5,16),j.dripMaxPoints!=null?Math.max(0,Math.min(400,j.dripMaxPoints)):60,j.dripTries!=null?Math.max(0,Math.min(128,j.dripTries)):12,
            j.dripPuddleMax!=null?Math.max(0,Math.min(200,j.dripPuddleMax)):30);}}
    public record SteamParams(float minutes,int[] counts,float radius,float presenceFrom,float presenceTo,float riseSpeed,float height,float size,float alpha){
        /**
         * tiers fills short arrays from the defaults, so counts {50} gives {50,12,5}. presenceTo
         * is kept 0.05 above presenceFrom even past the clamp ceiling: presenceFrom 1 yields
         * presenceTo 1.05.
         */
        static SteamParams of(SteamJson j){j=j!=null?j:new SteamJson();float f=c(j.presenceFrom,.2,0,1);return new SteamParams(c(j.minutes,3,.5,60),
            tiers(j.counts,new int[]{20,12,5},256),c(j.radius,14,4,32),f,Math.max(f+.05f,c(j.presenceTo,1,0,1)),c(j.riseSpeed,.35,.02,3),
            c(j.height,2.6,.5,10),c(j.size,.8,.05,3),c(j.alpha,.14,0,1));}}
    public record RipplesParams(float radius,float ringsPerMinute,float bubblesPerMinute,float floatSecondsMin,float floatSecondsMax,
            float floatSpeed,float rainRingsPerSecond,float rainRadius){
        static RipplesParams of(RipplesJson j){j=j!=null?j:new RipplesJson();float a=c(j.floatSecondsMin,10,0,120);
            // floatSecondsMax is raised to floatSecondsMin when lower, so a minimum of 30 and a
            // maximum of 20 both end as 30.
            return new RipplesParams(c(j.radius,16,4,48),c(j.ringsPerMinute,.5,0,120),c(j.bubblesPerMinute,2,0,120),a,Math.max(a,c(j.floatSecondsMax,20,0,180)),
            c(j.floatSpeed,.35,0,3),c(j.rainRingsPerSecond,160,0,400),c(j.rainRadius,8,2,24));}}
    public record DropRippleParams(int rings,float speed,float seconds,float alpha,float darkAlpha,float widthGrow,float scale){
        /**
         * rings is clamped to 1..6 with a default of 3, so a zero or negative count becomes 1
         * rather than 0.
         */
        static DropRippleParams of(DropRippleJson j){j=j!=null?j:new DropRippleJson();return new DropRippleParams(j.rings!=null?Math.max(1,Math.min(6,j.rings)):3,c(j.speed,.45,.05,3),c(j.seconds,1.8,.3,10),c(j.alpha,.6,0,1),c(j.darkAlpha,.4,0,1),c(j.widthGrow,.18,0,1),c(j.scale,1,.1,5));}}
    public record RainRippleParams(float sizeMin,float sizeMax,float secondsMin,float secondsMax,float alpha,float darkAlpha,float splash){
        /**
         * sizeMax and secondsMax are each raised to their minimum when given lower; for example,
         * sizeMin 0.5 with sizeMax 0.3 gives 0.5 for both.
         */
        static RainRippleParams of(RainRippleJson j){j=j!=null?j:new RainRippleJson();float a=c(j.sizeMin,.2,.02,2),b=c(j.secondsMin,.3,.05,5);return new RainRippleParams(a,Math.max(a,c(j.sizeMax,.4,.02,2)),b,Math.max(b,c(j.secondsMax,.5,.05,5)),c(j.alpha,.4,0,1),c(j.darkAlpha,.35,0,1),c(j.splash,.6,0,1));}}
    public record GnatsParams(float fromHour,float toHour,int columns,int[] counts,float radius,float height,float width,float size,float speed,float wobble){
        /**
         * The two hours are clamped to 0..24 independently of each other. columns is clamped to
         * 0..8 with a default of 3, and each count is capped at 128.
         */
        static GnatsParams of(GnatsJson j){j=j!=null?j:new GnatsJson();return new GnatsParams(c(j.fromHour,9,0,24),c(j.toHour,16,0,24),j.columns!=null?Math.max(0,Math.min(8,j.columns)):3,tiers(j.counts,new int[]{36,24,12},128),c(j.radius,20,4,48),c(j.height,2.2,.5,8),c(j.width,.6,.1,3),c(j.size,.025,.005,.2),c(j.speed,.4,.05,2),c(j.wobble,.5,0,2));}}
    public record AlgaeParams(int[] counts,float radius,float depthMin,float depthMax,float size,float alpha,float drift,float lifeMin,float lifeMax,float r,float g,float b){
        /**
         * Colour components here are clamped to 0..1, unlike the 0..2 used for the glint and spore
         * colours, and the default third component is 0. depthMax and lifeMax are raised to their
         * minimums.
         */
        static AlgaeParams of(AlgaeJson j){j=j!=null?j:new AlgaeJson();float a=c(j.depthMin,.15,0,4),life=c(j.lifeMin,20,1,300);double[] c=j.color!=null&&j.color.length>=3?j.color:new double[]{.675,.89,0};
            return new AlgaeParams(tiers(j.counts,new int[]{40,24,10},256),c(j.radius,16,4,48),a,Math.max(a,c(j.depthMax,1,0,6)),c(j.size,.07,.01,.5),c(j.alpha,.35,0,1),c(j.drift,.03,0,1),life,Math.max(life,c(j.lifeMax,40,1,600)),c(c[0],.675,0,1),c(c[1],.89,0,1),c(c[2],0,0,1));}}
    public record CreakParams(boolean enabled,float intervalMin,float intervalMax,float distanceMin,float distanceMax,float delay,float volume,int pieces){
        /**
         * Unlike the rain look, creaks stay off unless enabled is explicitly true. The interval
         * and distance maxima are raised to their minimums, and distanceMax may reach 128 while
         * distanceMin stops at 96.
         */
        static CreakParams of(CreakJson j){j=j!=null?j:new CreakJson();float a=c(j.intervalMin,600,10,7200),d=c(j.distanceMin,24,4,96);return new CreakParams(j.enabled!=null&&j.enabled,a,Math.max(a,c(j.intervalMax,1200,10,7200)),d,Math.max(d,c(j.distanceMax,48,4,128)),c(j.delay,3,0,20),c(j.volume,.5,0,2),j.pieces!=null?Math.max(0,Math.min(200,j.pieces)):40);}}

    // Clamps v to [min,max], using d when v is missing or not finite.
    static float c(Double v,double d,double min,double max){double out=v!=null&&Double.isFinite(v)?v:d;return(float)Math.max(min,Math.min(max,out));}
    // Three clamped counts, taken from v where present, otherwise from d.
    static int[] tiers(int[] v,int[] d,int max){int[] out=new int[3];for(int i=0;i<3;i++)out[i]=Math.max(0,Math.min(max,v!=null&&v.length>i?v[i]:d[i]));return out;}
    /**
     * The private constructor blocks instantiation; the class only groups nested types and
     * helpers.
     */
    private AtmosphereLife(){}
}
