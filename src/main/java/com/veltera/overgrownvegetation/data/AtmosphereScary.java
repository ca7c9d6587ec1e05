/*
 * Builds settings for three effects (a passing shadow, distant figures and a far sound) from
 * nullable sections into bounded records. Params.of accepts a missing top-level object or any
 * missing section and substitutes empty ones, so each field falls back to its default before every
 * number is clamped into a fixed range. Shadow and figures default to enabled, while the far sound
 * stays off unless enabled is explicitly true.
 */
package com.veltera.overgrownvegetation.data;

import java.util.List;

public final class AtmosphereScary {
    public static final class Json { public ShadowJson shadow; public FiguresJson figures; public FarSoundJson farSound; }
    public static final class ShadowJson { public Boolean enabled; public Double everyDays, speed, span, chord, strength, dim; }
    public static final class FiguresJson { public Boolean enabled; public Double everySeconds, nearFraction, farFraction, vanishFraction,
            vanishBand, lifeSeconds, darkness, hazeEase, minFog; public List<String> species; public double[] color; }
    public static final class FarSoundJson { public Boolean enabled; public Double everySeconds, denseEverySeconds, minDistance, maxDistance, volume, darkLight; }

    public record Shadow(boolean enabled,float everyDays,float speed,float span,float chord,float strength,float dim){}
    public record Figures(boolean enabled,float everySeconds,float nearFraction,float farFraction,float vanishFraction,float vanishBand,float lifeSeconds,
            float darkness,float hazeEase,float minFog,List<String> species,float red,float green,float blue){}
    public record FarSound(boolean enabled,float everySeconds,float denseEverySeconds,float minDistance,float maxDistance,float volume,int darkLight){}
    public record Params(Shadow shadow,Figures figures,FarSound farSound){
        static Params of(Json j){var s=j!=null&&j.shadow!=null?j.shadow:new ShadowJson();var f=j!=null&&j.figures!=null?j.figures:new FiguresJson();
            // The figure colour needs at least three entries, otherwise the default is used whole;
            // each component is then clamped to 0..1.
            var d=j!=null&&j.farSound!=null?j.farSound:new FarSoundJson();double[] c=f.color!=null&&f.color.length>=3?f.color:new double[]{.15,.12,.17};
            // A non-empty species list is copied into an unmodifiable list, so later changes to
            // the settings object do not reach Params; List.copyOf throws if an element is null.
            // The default repeats one name, and duplicates in a given list are kept.
            var species=f.species!=null&&!f.species.isEmpty()?List.copyOf(f.species):List.of("clipeimnes","clipeimnes","falcimnes");
            // darkLight is clamped to 0..15 as a float and then rounded to an int: 7.4 becomes 7
            // and 7.5 becomes 8.
            return new Params(new Shadow(s.enabled==null||s.enabled,c(s.everyDays,3,1,1000),c(s.speed,25,2,200),c(s.span,120,16,600),c(s.chord,80,8,300),c(s.strength,.9,0,1),c(s.dim,.45,0,1)),
                    new Figures(f.enabled==null||f.enabled,c(f.everySeconds,90,1,36000),c(f.nearFraction,.72,.2,2),c(f.farFraction,.92,.2,2),c(f.vanishFraction,.6,.05,1.5),
                    c(f.vanishBand,.15,.01,1),c(f.lifeSeconds,60,2,3600),c(f.darkness,.95,0,1),c(f.hazeEase,1,.1,1),c(f.minFog,.5,0,1),species,
                    c(c[0],.15,0,1),c(c[1],.12,0,1),c(c[2],.17,0,1)),
                    new FarSound(d.enabled!=null&&d.enabled,c(d.everySeconds,300,5,36000),c(d.denseEverySeconds,150,5,36000),c(d.minDistance,20,4,128),c(d.maxDistance,40,4,128),c(d.volume,.6,0,2),Math.round(c(d.darkLight,7,0,15))));}}
    /**
     * A null or non-finite v yields d before bounding, so c(null,3,1,1000) gives 3 and
     * c(0.5,3,1,1000) gives 1.
     */
    private static float c(Double v,double d,double min,double max){double out=v!=null&&Double.isFinite(v)?v:d;return(float)Math.max(min,Math.min(max,out));}
    /**
     * Prevents instantiation.
     */
    private AtmosphereScary(){}
}
