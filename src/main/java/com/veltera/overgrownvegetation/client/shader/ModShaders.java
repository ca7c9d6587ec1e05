/*
 * Registers the mod's core shaders when the client mod bus fires RegisterShadersEvent, and hands
 * each loaded instance out through a static getter. Every shader is built from the event's
 * resource provider under the overgrown_vegetation namespace. The consumer passed to
 * registerShader stores the shader in the matching static field. Shaders used together as a set
 * share one try block, and that block's catch nulls every field of the set. Any getter may return
 * null, so callers have to check before binding.
 */
package com.veltera.overgrownvegetation.client.shader;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * この MOD のコアシェーダーを登録して持っておく。読み込めなかったシェーダーは null のまま。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ModShaders {

    /**
     * Static default is null. Each field is set only by its registration consumer below, or reset
     * to null by the matching catch.
     */
    private static ShaderInstance gpuMotes;
    private static ShaderInstance ambientSpores;
    private static ShaderInstance waterMotes;
    private static ShaderInstance mistMarch;
    private static ShaderInstance mistComposite;
    private static ShaderInstance cloudSkyMask;
    private static ShaderInstance giantSilhouette;
    private static ShaderInstance duskMotes;
    private static ShaderInstance lianaCanopyLit;
    private static ShaderInstance rainWhite;
    private static ShaderInstance eyeAdapt;
    private static ShaderInstance bloomBright;
    private static ShaderInstance bloomComposite;
    private static ShaderInstance aoCompute;
    private static ShaderInstance aoComposite;
    private static ShaderInstance phaseTint;
    private static ShaderInstance phaseTintBlit;
    private static ShaderInstance fogSea;

    /**
     * Returns null until registration has stored the gpu_motes shader, or after it failed to load.
     * Every getter in this class has the same contract.
     */
    public static ShaderInstance gpuMotes() {
        return gpuMotes;
    }

    public static ShaderInstance ambientSpores() {
        return ambientSpores;
    }

    public static ShaderInstance waterMotes() {
        return waterMotes;
    }

    public static ShaderInstance mistMarch() {
        return mistMarch;
    }

    public static ShaderInstance mistComposite() {
        return mistComposite;
    }

    public static ShaderInstance cloudSkyMask() {
        return cloudSkyMask;
    }

    public static ShaderInstance giantSilhouette() {
        return giantSilhouette;
    }

    public static ShaderInstance duskMotes() {
        return duskMotes;
    }

    public static ShaderInstance lianaCanopyLit() {
        return lianaCanopyLit;
    }

    public static ShaderInstance rainWhite() {
        return rainWhite;
    }

    /**
     * コアシェーダーを登録する。まとめて使うシェーダーは同じ try で読み込み、
     * どれかが読み込めなければその組をすべて null にする。
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Each try covers one shader or one set, so an IOException from one shader only clears
        // that entry and registration goes on with the next. Only IOException is caught: any other
        // exception leaves this method, and the shaders after it are not registered in that pass.
        try {
            // Plain ShaderInstance: binding it leaves Iris's write lock alone, unlike the
            // OwnShaderInstance entries further down.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "rain_white"),
                            DefaultVertexFormat.f_85813_),
                    rainWhite -> ModShaders.rainWhite = rainWhite);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("白い雨のシェーダーを読み込めなかったので、雨と水滴はバニラの青のまま", e);
            // Nulling here also drops any instance kept from an earlier firing of this event, such
            // as a resource reload, so an old shader is not handed out after a failed reload.
            rainWhite = null;
        }
        try {
            // liana_canopy_lit is the only shader here built with DefaultVertexFormat.f_85820_,
            // and rain_white is the only one with f_85813_.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                                    "liana_canopy_lit"),
                            DefaultVertexFormat.f_85820_),
                    lianaCanopyLit -> ModShaders.lianaCanopyLit = lianaCanopyLit);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "登る蔓のシェーダーを読み込めなかったので、蔓は文字のシェーダーで描く"
                            + "(林冠の影は付かない)", e);
            lianaCanopyLit = null;
        }
        try {
            // mist_march and mist_composite form one set. If building either throws, the catch
            // clears both fields, even when mist_march had already been built and passed to the
            // event.
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "mist_march"),
                            DefaultVertexFormat.f_85814_),
                    mistMarch -> ModShaders.mistMarch = mistMarch);
            // mist_composite is registered second, so if its constructor throws, mist_march's
            // consumer has already been handed to the event.
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "mist_composite"),
                            DefaultVertexFormat.f_85814_),
                    mistComposite -> ModShaders.mistComposite = mistComposite);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("霧の細部のシェーダーを読み込めなかったので、細部は描かない(土台の霧だけ)", e);
            mistMarch = null;
            mistComposite = null;
        }
        try {
            // From here through dusk_motes the shaders are OwnShaderInstance. When bound, they try
            // to lift Iris's write lock while ShaderPacks.ownEffects() is true.
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "cloud_sky_mask"),
                            DefaultVertexFormat.f_85814_),
                    cloudSkyMask -> ModShaders.cloudSkyMask = cloudSkyMask);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("遠くの雲の型のシェーダーを読み込めなかったので、遠くの雲は空と一緒に描く(前の描き方)", e);
            cloudSkyMask = null;
        }
        try {
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "gpu_motes"),
                            DefaultVertexFormat.f_85814_),
                    gpuMotes -> ModShaders.gpuMotes = gpuMotes);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("光る胞子の束のシェーダーを読み込めなかったので、光る胞子は描かない", e);
            gpuMotes = null;
        }
        try {
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "ambient_spores"),
                            DefaultVertexFormat.f_85814_),
                    ambientSpores -> ModShaders.ambientSpores = ambientSpores);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("環境の胞子のシェーダーを読み込めなかったので、環境の胞子は描かない", e);
            ambientSpores = null;
        }
        try {
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "water_motes"),
                            DefaultVertexFormat.f_85814_),
                    waterMotes -> ModShaders.waterMotes = waterMotes);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("水中の浮遊物のシェーダーを読み込めなかったので、バニラの水中の粒のままにする", e);
            waterMotes = null;
        }
        try {
            // giant_silhouette passes DefaultVertexFormat.f_85815_, while every other
            // OwnShaderInstance entry passes f_85814_.
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                                    "giant_silhouette"),
                            DefaultVertexFormat.f_85815_),
                    giantSilhouette -> ModShaders.giantSilhouette = giantSilhouette);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "巨大樹のシルエットのシェーダーを読み込めなかったので、シルエットは描かない", e);
            giantSilhouette = null;
        }
        try {
            event.registerShader(new OwnShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                                    "dusk_motes"),
                            DefaultVertexFormat.f_85814_),
                    duskMotes -> ModShaders.duskMotes = duskMotes);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "夕方の光の粒のシェーダーを読み込めなかったので、光の粒は描かない", e);
            duskMotes = null;
        }
        try {
            // eye_adapt and every shader after it use plain ShaderInstance again, so binding them
            // does not lift Iris's lock.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "eye_adapt"),
                            DefaultVertexFormat.f_85814_),
                    eyeAdapt -> ModShaders.eyeAdapt = eyeAdapt);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "目の慣れのシェーダーを読み込めなかったので、洞窟の出入りの画面の補正は掛けない", e);
            eyeAdapt = null;
        }
        try {
            // bloom_bright and bloom_composite are one set: a failure on either clears both
            // fields.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "bloom_bright"),
                            DefaultVertexFormat.f_85814_),
                    bloomBright -> ModShaders.bloomBright = bloomBright);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                                    "bloom_composite"),
                            DefaultVertexFormat.f_85814_),
                    bloomComposite -> ModShaders.bloomComposite = bloomComposite);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("光のにじみのシェーダーを読み込めなかったので、にじみは掛けない", e);
            bloomBright = null;
            bloomComposite = null;
        }
        try {
            // ao_compute and ao_composite follow the same rule as the bloom pair.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "ao_compute"),
                            DefaultVertexFormat.f_85814_),
                    aoCompute -> ModShaders.aoCompute = aoCompute);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "ao_composite"),
                            DefaultVertexFormat.f_85814_),
                    aoComposite -> ModShaders.aoComposite = aoComposite);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("簡易 AO のシェーダーを読み込めなかったので、隙間と根元の陰りは掛けない", e);
            aoCompute = null;
            aoComposite = null;
        }
        try {
            // phase_tint, phase_tint_blit and fog_sea are a set of three in one try. A missing
            // fog_sea file also clears both phase tint fields, and a failure in either phase tint
            // shader clears fog_sea.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "phase_tint"),
                            DefaultVertexFormat.f_85814_),
                    phaseTint -> ModShaders.phaseTint = phaseTint);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                                    "phase_tint_blit"),
                            DefaultVertexFormat.f_85814_),
                    phaseTintBlit -> ModShaders.phaseTintBlit = phaseTintBlit);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "fog_sea"),
                            DefaultVertexFormat.f_85814_),
                    fogSea -> ModShaders.fogSea = fogSea);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error(
                    "フェーズの合図の空のにじみのシェーダーを読み込めなかったので、にじみは掛けない", e);
            phaseTint = null;
            phaseTintBlit = null;
            fogSea = null;
        }
    }

    /**
     * These getters, like those above the handler, read fields written during registration and may
     * return null.
     */
    public static ShaderInstance eyeAdapt() {
        return eyeAdapt;
    }

    public static ShaderInstance bloomBright() {
        return bloomBright;
    }

    public static ShaderInstance bloomComposite() {
        return bloomComposite;
    }

    public static ShaderInstance aoCompute() {
        return aoCompute;
    }

    public static ShaderInstance aoComposite() {
        return aoComposite;
    }

    public static ShaderInstance fogSea() {
        return fogSea;
    }

    public static ShaderInstance phaseTint() {
        return phaseTint;
    }

    public static ShaderInstance phaseTintBlit() {
        return phaseTintBlit;
    }

    /**
     * The class has only static members, and the private constructor stops instances from being
     * made.
     */
    private ModShaders() {}
}
