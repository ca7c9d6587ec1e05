/*
 * Adds an options page to Sodium's settings screen. One group holds a render-tier dropdown and a
 * show-all-ferns toggle. Each option reads its current value and writes it through static getters
 * and setters on RenderTierOption and CurledFernOption. Both options share save, which writes the
 * client config spec to disk only once it is loaded. A second group holds a button that opens
 * VisualSettingsScreen, passing Sodium's screen as the parent. The dropdown's allowed values are
 * recomputed from allowed() rather than fixed at build time.
 */
package com.veltera.overgrownvegetation.client.compat;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.CurledFernOption;
import com.veltera.overgrownvegetation.client.RenderTierOption;
import com.veltera.overgrownvegetation.client.difficulty.VisualSettingsScreen;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;

import java.util.EnumSet;
import java.util.Set;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ExternalButtonOptionBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Sodium 设置页：渲染档位与全部蕨叶显示两个选项，外加一个跳到「视觉设定」屏的按钮。 */
public final class SodiumOptionsPage implements ConfigEntryPoint {

    /**
     * Prefix for all translation keys; for example, KEY + "render_tier.tooltip" gives
     * "options.overgrown_vegetation.render_tier.tooltip".
     */
    private static final String KEY = "options.overgrown_vegetation.";

    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Sodium writes the option through RenderTierOption::apply and reads it through
        // RenderTierOption::now. The value shown is therefore whatever the tier currently is, with
        // HIGH used only as Sodium's default. The allowed set comes from allowed() on each query.
        EnumOptionBuilder<RenderTierOption.Shown> tier =
                builder.createEnumOption(OvergrownVegetation.id("render_tier"),
                                RenderTierOption.Shown.class)
                        .setName(Component.translatable(KEY + "render_tier"))
                        .setTooltip(Component.translatable(KEY + "render_tier.tooltip"))
                        .setElementNameProvider(RenderTierOption.Shown::caption)
                        .setAllowedValuesProvider(cfg -> allowed())
                        .setDefaultValue(RenderTierOption.Shown.HIGH)
                        .setBinding(RenderTierOption::apply, RenderTierOption::now)
                        .setStorageHandler(SodiumOptionsPage::save)
                        .setImpact(OptionImpact.HIGH);

        // Bound to CurledFernOption in the same setter/getter way, with false as the default.
        BooleanOptionBuilder curl =
                builder.createBooleanOption(OvergrownVegetation.id("show_all_ferns"))
                        .setName(Component.translatable(KEY + "show_all_ferns"))
                        .setTooltip(Component.translatable(KEY + "show_all_ferns.tooltip"))
                        .setDefaultValue(false)
                        .setBinding(CurledFernOption::apply, CurledFernOption::showAll)
                        .setStorageHandler(SodiumOptionsPage::save)
                        .setImpact(OptionImpact.MEDIUM);

        // 其余细项由视觉设定屏处理，这里只放一个跳转按钮。
        ExternalButtonOptionBuilder more =
                builder.createExternalButtonOption(OvergrownVegetation.id("visual_settings"))
                        .setName(Component.translatable(KEY + "sodium.more"))
                        .setTooltip(Component.translatable(KEY + "sodium.more.tooltip"))
                        .setScreenConsumer(p -> Minecraft.getInstance()
                                .setScreen(new VisualSettingsScreen(p)));

        // The tier option and the fern option share one group, and the button sits in its own
        // group below them, all on a single page under the mod's own entry.
        builder.registerOwnModOptions()
                .addPage(builder.createOptionPage()
                        .setName(Component.translatable(KEY + "sodium.page"))
                        .addOptionGroup(builder.createOptionGroup()
                                .addOption(tier).addOption(curl))
                        .addOptionGroup(builder.createOptionGroup()
                                .addOption(more)));
    }

    /** 下拉可选的档位；自定义档仅在当前已在用时列出。 */
    private static Set<RenderTierOption.Shown> allowed() {
        // EnumSet.of returns a mutable set, so CUSTOM can be added below. If now() returns CUSTOM
        // the list has five entries, otherwise four. CUSTOM can therefore be displayed while
        // active but never chosen from the dropdown.
        Set<RenderTierOption.Shown> s = EnumSet.of(RenderTierOption.Shown.NONE,
                RenderTierOption.Shown.LOW, RenderTierOption.Shown.MEDIUM,
                RenderTierOption.Shown.HIGH);
        if (RenderTierOption.now() == RenderTierOption.Shown.CUSTOM) {
            s.add(RenderTierOption.Shown.CUSTOM);
        }
        return s;
    }

    private static void save() {
        // Before the spec is loaded, saving is skipped and nothing is written to the file.
        if (OvergrownClientConfig.SPEC.isLoaded()) {
            OvergrownClientConfig.SPEC.save();
        }
    }
}
