/*
 * Presents the quality preset as a video-settings option. get builds one cached OptionInstance
 * lazily and on later calls resets its value to now(). Choosing an entry calls apply, which writes
 * the preset to the client config and applies the detail change. apply then asks RenderTierNotice
 * whether to show a restart toast, comparing visualEffects from before and after the write.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;
import com.veltera.overgrownvegetation.config.QualityPreset;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 描画品質（{@link QualityPreset}）をビデオ設定の選択肢として表示するオプション。
 * 設定がどのプリセットとも一致しない場合は {@link Shown#CUSTOM} を表示する。
 */
public final class RenderTierOption {

    private static final String KEY = "options.overgrown_vegetation.render_tier";

    /**
     * The codec stores the constant's name and reads it back with valueOf, so an unknown stored
     * name throws IllegalArgumentException.
     */
    private static final OptionInstance.Enum<Shown> VALUES = new OptionInstance.Enum<>(
            List.of(Shown.NONE, Shown.LOW, Shown.MEDIUM, Shown.HIGH, Shown.CUSTOM),
            Codec.STRING.xmap(Shown::valueOf, Enum::name));

    @Nullable
    private static OptionInstance<Shown> instance;

    private RenderTierOption() {}

    /**
     * Shown reuses QualityPreset's constant names. of and preset both map by name through valueOf,
     * so every preset needs a Shown constant with the same name, and every Shown except CUSTOM
     * needs a matching preset, or the mapping throws.
     */
    public enum Shown {
        NONE, LOW, MEDIUM, HIGH, CUSTOM;

        static Shown of(@Nullable QualityPreset preset) {
            return preset == null ? CUSTOM : valueOf(preset.name());
        }

        @Nullable
        QualityPreset preset() {
            return this == CUSTOM ? null : QualityPreset.valueOf(name());
        }

        public Component caption() {
            return Component.m_237115_(KEY + "." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Option インスタンスを返す（作成済みなら現在値に合わせて更新する）。 */
    public static OptionInstance<Shown> get() {
        Shown now = now();
        if (instance == null) {
            instance = new OptionInstance<>(
                    KEY,
                    v -> Tooltip.m_257550_(Component.m_237115_(KEY + ".tooltip").m_130946_("\n\n")
                            .m_7220_(Component.m_237115_(KEY + "." + v.name().toLowerCase(Locale.ROOT) + ".desc"))),
                    (component, v) -> Options.m_231921_(component, v.caption()),
                    VALUES,
                    now,
                    RenderTierOption::apply);
        } else {
            instance.m_231514_(now);
        }
        return instance;
    }

    public static Shown now() {
        // Until the config spec is loaded, HIGH is shown without reading any preset.
        return OvergrownClientConfig.SPEC.isLoaded() ? Shown.of(QualityPreset.current()) : Shown.HIGH;
    }

    /**
     * 選ばれたプリセットを設定へ書き込み、詳細度の変更を反映して、必要なら再起動の通知を出す。
     * {@link Shown#CUSTOM}・設定未読込・既に同じプリセットの場合はなにもしない。
     */
    public static void apply(Shown chosen) {
        QualityPreset target = chosen.preset();
        if (target == null || !OvergrownClientConfig.SPEC.isLoaded()
                || QualityPreset.current() == target) {
            return;
        }
        // visualEffects is read before writeToConfig so the notice can compare the old and new
        // values; reading it after the write would lose the old value.
        boolean before = OvergrownClientConfig.CLIENT.visualEffects.get();
        target.writeToConfig();
        GeoStaticGeometry.applyDetailChange();
        RenderTierNotice.afterChange(before, OvergrownClientConfig.CLIENT.visualEffects.get());
    }
}
