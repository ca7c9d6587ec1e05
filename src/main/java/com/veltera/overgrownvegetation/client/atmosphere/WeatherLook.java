/*
 * Turns the weather values received by WeatherClient into smoothed 0–1 strengths and feeds them to
 * each weather effect. Each tick, tick first wraps WeatherClient.strikeListener so that a strike
 * can be held back by StElmo or passed on to Sprites. It then eases the strengths toward their
 * targets and pushes them to GustField, HorizonLightning, SporeDrift, StElmo and ArcusCloud. The
 * OFF role names, the dev overrides and the smoothed strengths are static state shared with
 * WeatherLookDev. The three render methods draw the effects in the opaque, translucent and
 * additive stages.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WeatherLookEye;
import com.veltera.overgrownvegetation.network.CloudStrikePayload;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * 天気の見た目の強さをまとめる。
 *
 * 受け取った天気の数を、そのまま見た目の強さに直さないのがここの仕事。
 */
public final class WeatherLook {
    private WeatherLook() {}

    /** 止めているもの（役割名）。 */
    static final Set<String> OFF = new HashSet<>();
    /**
     * The role names checked in this file are calm, gale, far, drift, elmo, arcus and sprite; a
     * name that is not in the set leaves its layer running.
     */
    static boolean off(String role) { return OFF.contains(role); }

    /** 開発中に上書きした嵐の値。null なら {@link DesignData#atmosphere()} の {@code stormExtras}。 */
    static WeatherLookEye.Params devStorm;
    /** 開発中に上書きした凪の値。null なら {@code calmLook}。 */
    static WeatherLookEye.Params devCalm;
    /** 開発中に上書きした強風の値。null なら {@code galeLook}。 */
    static WeatherLookEye.Params devGale;

    static WeatherLookEye.Params storm() {
        // The dev override wins while it is set; setting it back to null falls back to the design
        // data on the next call.
        return devStorm != null ? devStorm : DesignData.atmosphere().stormExtras();
    }
    static WeatherLookEye.Params calmParams() {
        return devCalm != null ? devCalm : DesignData.atmosphere().calmLook();
    }
    static WeatherLookEye.Params gale() {
        return devGale != null ? devGale : DesignData.atmosphere().galeLook();
    }

    /** 滑らかにした強さ（急に切り替えず沁みさせる）。0〜1。
     *  OFF の層の強さは 0。 */
    private static float calm, gale, after, thunder, pre;
    public static float calmAmount() { return off("calm") ? 0f : calm; }
    public static float galeAmount() { return off("gale") ? 0f : gale; }
    public static float stormAfter() { return after; }
    public static float thunderAmount() { return thunder; }
    public static float preStorm() { return pre; }

    /** 遠くの稲妻を動かす強さ。雷雨・前触れ・雷雨の後のいちばん大きいもの。 */
    static float stormDrive() {
        WeatherLookEye.Params gal = storm();
        // Example: thunder 0.2, pre 0.8 with farPre 0.5 gives 0.4, and after 0 gives 0, so the
        // result is 0.4; the clamp keeps large far factors within 0–1.
        return Mth.m_14036_(Math.max(thunder,
                Math.max(pre * gal.f("farPre"), after * gal.f("farAfter"))), 0f, 1f);
    }

    /** 凪が強いほど下がる係数。 */
    static float aerialScale() { return 1f - calmParams().f("farClear") * calmAmount(); }

    /** 森の届きに掛ける係数。凪で伸び、強風で縮む。 */
    static float forestReachScale() {
        // Example: forestThicken 0.5 at calm 1 and gale 0 gives 1.5 × 1 = 1.5; both factors apply
        // together when calm and gale overlap.
        return (1f + calmParams().f("forestThicken") * calmAmount())
                * (1f - gale().f("forestClear") * galeAmount());
    }

    /** 各効果と、なじませ中の強さを捨てる。別世界に嵐を引きずらない。 */
    static void clear() {
        HorizonLightning.clear();
        Sprites.clear();
        SporeDrift.clear();
        StElmo.clear();
        ArcusCloud.clear();
        // Resetting primed makes the first values received afterwards snap into place instead of
        // fading in from zero.
        primed = false;
        calm = gale = after = thunder = pre = 0f;
    }

    private static float ease(float from, float to) {
        // 毎回差の 1.7% だけ近づき、十分近ければ目標に揃える。
        float next = from + (to - from) * 0.017f;
        // Without the snap the value would only approach the target and never reach it; from 0
        // toward 1 the first step gives 0.017.
        return Math.abs(to - next) < 0.002f ? to : next;
    }

    /** 天気の受け取り役を組み、見た目の強さを毎 tick 練る。 */
    static void tick(Minecraft mc, ClientLevel level, LocalPlayer player, double time) {
        // The wrapper is compared by reference, so it is rebuilt only when something else has
        // replaced the listener; this keeps wrappers from nesting on every tick.
        if (WeatherClient.strikeListener != wrapper) {
            final Consumer<CloudStrikePayload> inner = WeatherClient.strikeListener;
            // St. Elmo が前触れとして抱えた落雷は、あとで元の受け取り役へ渡される。
            wrapper = p -> {
                // When omen returns true, StElmo keeps the strike and later calls the inner
                // listener itself; a held strike never reaches Sprites.
                boolean held = !off("elmo")
                        && StElmo.omen(p, () -> inner.accept(p));
                if (held) return;
                inner.accept(p);
                if (!off("sprite")) Sprites.onStrike(p);
            };
            WeatherClient.strikeListener = wrapper;
        }

        // Until data has been received, every target is 0, so the strengths ease toward zero
        // instead of keeping stale values.
        boolean got = WeatherClient.received();
        float tCalm = got ? Mth.m_14036_(WeatherClient.calm(), 0f, 1f) : 0f;
        float tGale = got ? Mth.m_14036_(WeatherClient.gale(), 0f, 1f) : 0f;
        float tAfter = got ? Mth.m_14036_(WeatherClient.stormAfter(), 0f, 1f) : 0f;
        float tThunder = got ? Mth.m_14036_(WeatherClient.thunder(), 0f, 1f) : 0f;
        float tPre = got ? Mth.m_14036_(WeatherClient.preStorm(), 0f, 1f) : 0f;
        // 最初に受け取った値は、切り替わる道中を見せずにそのまま使う。
        if (!primed && got) {
            calm = tCalm; gale = tGale; after = tAfter; thunder = tThunder; pre = tPre;
            primed = true;
        } else {
            calm = ease(calm, tCalm);
            gale = ease(gale, tGale);
            after = ease(after, tAfter);
            thunder = ease(thunder, tThunder);
            pre = ease(pre, tPre);
        }

        // 凪・強風の強さと値を突風に渡す。
        WeatherLookEye.Params cl = calmParams();
        WeatherLookEye.Params gl = gale();
        // The amounts passed here are the OFF-aware ones, so turning off calm or gale also quiets
        // the gusts.
        GustField.INSTANCE.setWeather(calmAmount(), galeAmount(), cl.f("gustStop"),
                cl.f("breathScale"), gl.f("gustInterval"), gl.f("gustBonus"),
                gl.f("between"));

        // 地下にいるほど遠くの稲妻と St. Elmo を弱める。
        float inEarth = 1f - ForestPresence.underground();
        HorizonLightning.tick(level, player, off("far") ? 0f : stormDrive() * inEarth);
        SporeDrift.tick(level, player, off("drift") ? 0f : after);
        // St. Elmo は雷雨の強さか、前触れが 0.7 を越えてから滑らかに上がる値の大きいほうで出る。
        float elmoGate = Math.max(thunder, SunLight.smooth(Mth.m_14036_((pre - 0.7f) / 0.3f, 0f, 1f)));
        StElmo.tick(level, player, off("elmo") ? 0f : elmoGate * inEarth);
        // Turning arcus off zeroes only the pre-storm input; thunder is still passed through.
        ArcusCloud.tick(level, player, off("arcus") ? 0f : pre, thunder);
    }

    /** 不透明な段——アーク雲。 */
    static void renderOpaque(RenderLevelStageEvent event) {
        ArcusCloud.render(event);
    }

    /** 半透明の段——胞子。 */
    static void render(RenderLevelStageEvent event) {
        // The finally block runs end even when the spore render throws, so begin and end always
        // come in pairs.
        WeatherShapes.begin(event);
        try {
            SporeDrift.render(event);
        } finally {
            WeatherShapes.end();
        }
    }

    /** 加算の段——スプライトと St. Elmo。 */
    static void renderGlow(RenderLevelStageEvent event) {
        // Sprites and St. Elmo share one buffer of the additive render type; the final call
        // submits everything written to it in one batch.
        MultiBufferSource.BufferSource source = AddLight.buffers();
        VertexConsumer buffer = source.m_6299_(AddLight.renderType());
        if (!off("sprite")) Sprites.render(event, buffer);
        if (!off("elmo")) { StElmo.render(event, buffer); StElmo.renderOmens(event, buffer); }
        source.m_109912_(AddLight.renderType());
    }

    /** 現在の強さと各効果の状態。 */
    public static String describe() {
        // The numbers shown are the raw smoothed strengths, so they do not reflect OFF.
        return String.format("天気の見た目 凪 %.2f 強風 %.2f 雷雨 %.2f 前触れ %.2f 雷雨の後 %.2f / %s / %s / %s / %s / %s / %s",
                calm, gale, thunder, pre, after,
                HorizonLightning.describe(), Sprites.describe(), SporeDrift.describe(),
                StElmo.describe(), ArcusCloud.describe(), CalmLayers.describe());
    }

    /**
     * primed turns true on the first received values and goes back to false in clear.
     */
    private static boolean primed;
    private static Consumer<CloudStrikePayload> wrapper;
}
