/*
 * Builds a client screen for editing the visual options in OvergrownClientConfig.CLIENT. Each
 * option is wrapped in a Setting object that keeps a pending copy of its value, and the widgets
 * edit only that copy. SettingList turns the settings into rows in this order: a note, the quality
 * preset row, then a SettingEntry per setting, with a section title row wherever one is set. Each
 * row's refresh updates its own reset button and then calls updateDoneButton, which re-enables
 * Done and retitles the preset row. The preset row writes preset-owned values into the settings
 * and resyncs the rows, and done() writes everything to the spec only when every setting is valid.
 */
package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.client.GeoStaticGeometry;
import com.veltera.overgrownvegetation.client.RenderTierNotice;
import com.veltera.overgrownvegetation.client.crowd.HordeLook;
import com.veltera.overgrownvegetation.config.AtmosphereQuality;
import com.veltera.overgrownvegetation.config.CurledFernDetail;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;
import com.veltera.overgrownvegetation.config.QualityPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-only visual settings: everything in {@link OvergrownClientConfig.Client},
 * grouped into sections, with a quality preset on top. Gameplay settings live in
 * {@link WorldDifficultyScreen}.
 */
public final class VisualSettingsScreen extends Screen {

    /**
     * Used both as the screen title passed to super and as the header text widget.
     */
    private static final Component TITLE =
            Component.m_237115_("gui.overgrown_vegetation.visual_settings.title");
    /**
     * Prefix for this screen's translation keys: a row label is KEY + id, its tooltip text KEY +
     * id + ".desc", and a choice option KEY + id + "." + the lowercased constant name.
     */
    private static final String KEY = "gui.overgrown_vegetation.visual_settings.";
    /**
     * Prefix shared with the gameplay screen for the reset label and the tooltip's default and
     * range lines.
     */
    private static final String COMMON_KEY = "gui.overgrown_vegetation.world_difficulty.";

    /**
     * Fixed row width; labels wrap to what remains after the input, the reset button and three
     * gaps: 310 - 64 - 50 - 12 = 184 pixels.
     */
    private static final int ROW_WIDTH = 310;
    /**
     * Rows are 24 tall and the buttons 20, which leaves GAP pixels between consecutive rows.
     */
    private static final int ITEM_HEIGHT = 24;
    private static final int INPUT_WIDTH = 64;
    private static final int RESET_WIDTH = 50;
    private static final int GAP = 4;
    private static final int TOOLTIP_WIDTH = 220;

    private static final int LABEL_COLOR = 0xFFFFFF;
    /**
     * Marks labels whose value differs from the default; section titles are also drawn in it.
     */
    private static final int LABEL_CHANGED_COLOR = 0xFFFF55;
    private static final int INPUT_COLOR = 0xE0E0E0;
    /**
     * Text colour of a number box whose contents fail Percent.parsed.
     */
    private static final int INPUT_INVALID_COLOR = 0xFF5555;
    private static final int NOTE_COLOR = 0xA0A0A0;

    /** Every setting in display order; a section title goes above each one that opens a section. */
    private static List<Setting> settings() {
        // Config values the pending settings are read from and later saved back to.
        var c = OvergrownClientConfig.CLIENT;
        // Kept in a local so other toggles can depend on it through alsoUnder.
        var visual = new Toggle("visual_effects", c.visualEffects);
        // On under every preset except "No visual effects".
        visual.preset(p -> p != QualityPreset.NONE);
        // Atmosphere and fog are held in locals because later entries name them as parents; fog
        // only joins the list further down, under its own section.
        var atmosphere = new Toggle("atmosphere_enabled", c.atmosphereEnabled);
        var fog = new Toggle("fog", c.fog, atmosphere).alsoUnder(visual);
        // List order is row order, and section(...) inserts a title row before that entry. Entries
        // given preset(...) are the ones a quality preset writes; the others keep their values
        // when a preset is applied and never stop a preset from matching.
        return List.of(
                visual.section("general"),
                atmosphere,
                new Choice<>("atmosphere_quality", c.atmosphereQuality, AtmosphereQuality.values())
                        .preset(p -> p.atmosphere),
                new Choice<>("curled_fern", c.curledFernDetail, CurledFernDetail.values())
                        .preset(p -> p.curledFern),
                new Toggle("effects_with_shader_pack", c.effectsWithShaderPack),
                new Toggle("ambient_insects", c.ambientInsects, atmosphere).section("sound"),
                new Toggle("ambient_wind", c.ambientWind, atmosphere),
                new Toggle("ambient_cave", c.ambientCave, atmosphere),
                new Toggle("ambient_underwater", c.ambientUnderwater, atmosphere),
                new Toggle("light_shafts", c.lightShafts, atmosphere)
                        .alsoUnder(visual).preset(p -> p.lightShafts).section("light"),
                new Toggle("canopy_dapple", c.canopyDapple, atmosphere)
                        .alsoUnder(visual).preset(p -> p.canopyDapple),
                new Toggle("canopy_light", c.canopyLight, atmosphere).alsoUnder(visual),
                new Toggle("clouds", c.clouds).alsoUnder(visual).preset(p -> p.clouds),
                fog.section("fog"),
                new Toggle("fog_detail", c.fogDetail, fog).alsoUnder(visual),
                new Toggle("motes", c.motes, atmosphere).alsoUnder(visual).section("motion"),
                new Toggle("critters", c.critters, atmosphere).alsoUnder(visual),
                new Toggle("leaf_sway", c.leafSway, atmosphere).alsoUnder(visual),
                new Toggle("water_life", c.waterLife, atmosphere).alsoUnder(visual),
                new Toggle("underwater", c.underwater, atmosphere)
                        .alsoUnder(visual).section("underwater"),
                new Toggle("cave_light", c.caveLight, atmosphere)
                        .alsoUnder(visual).section("cave"),
                new Toggle("glow_bloom", c.glowBloom, atmosphere)
                        .alsoUnder(visual).preset(p -> p.glowBloom),
                new Toggle("surface_bump", c.surfaceBump, atmosphere)
                        .alsoUnder(visual).preset(p -> p.surfaceBump),
                new Toggle("simple_ao", c.simpleAo, atmosphere)
                        .alsoUnder(visual).preset(p -> p.simpleAo),
                new Percent("gaze_eye_scale", c.gazeEyeScale, 0, 100).section("watched"),
                new Toggle("gaze_inner_eyes", c.gazeInnerEyes),
                new Toggle("gaze_pulse", c.gazePulse),
                new Toggle("crowd_gpu", c.crowdGpuSkinning).section("horde"),
                new Choice<>("horde_look", c.hordeLook, HordeLook.values())
                        .preset(p -> p.hordeLook));
    }

    /**
     * The preset the settings currently match, or null when they've been tuned
     * by hand — the preset row's label. "No visual effects" tracks the one
     * master switch rather than the individual units it stands for.
     */
    @Nullable
    private QualityPreset currentPreset() {
        // The master switch being off wins over every other value, so with visual effects off the
        // row always reads NONE.
        if (settings.stream().anyMatch(s -> s.id.equals("visual_effects")
                && Boolean.FALSE.equals(s.value()))) {
            return QualityPreset.NONE;
        }
        // Presets are tried in enum order and the first whose owned values all match is returned,
        // so two presets with identical owned values would always report the earlier one. NONE is
        // skipped because it is reached only through the master-switch check above.
        for (QualityPreset preset : QualityPreset.values()) {
            if (preset != QualityPreset.NONE
                    && settings.stream().allMatch(s -> s.matches(preset))) {
                return preset;
            }
        }
        // Null makes the preset row show Custom.
        return null;
    }

    /**
     * Base of every pending value: the id that builds the translation keys, an optional section
     * title, an optional preset mapping, and abstract access to the value. Subclasses keep their
     * pending state apart from the spec value until save runs.
     */
    private abstract static class Setting {
        final String id;
        /** The section title shown just above this entry, if any. */
        @Nullable String section;
        /** The value each quality preset holds this entry at, or null when presets don't own it. */
        @Nullable Function<QualityPreset, ?> presetValue;

        Setting(String id) {
            this.id = id;
        }

        /** Whether the value can be saved as-is. */
        boolean valid() {
            // Only Percent overrides this; toggles and choices can never hold an invalid value.
            return true;
        }

        /** Whether the value is already the default — what enables the reset button. */
        abstract boolean isDefault();

        /** Snap back to the default — settings edit in memory until done. */
        abstract void reset();

        /** Write the value to the config spec — done does this for the whole screen. */
        abstract void save();

        /** The default value as it appears in the tooltip. */
        abstract Component defaultDisplay();

        /** The accepted range, shown in the tooltip — null when there isn't one. */
        @Nullable Component range() {
            return null;
        }

        /**
         * Builder-style setter returning this so entries can be chained inside settings().
         */
        Setting section(String section) {
            this.section = section;
            return this;
        }

        /** false while a setting this one depends on is off, so the nesting reads in the row. */
        boolean active() {
            // Only Toggle overrides this; other settings are always editable.
            return true;
        }

        /** This entry is owned by the quality presets, at {@code value} under each one. */
        Setting preset(Function<QualityPreset, ?> value) {
            this.presetValue = value;
            return this;
        }

        /** Whether the settings already hold {@code preset}'s value for this entry. */
        boolean matches(QualityPreset preset) {
            // Entries with no mapping match every preset. The mapped value must not be null, and
            // its boxed type must equal what value() returns for equals to succeed, for example a
            // Boolean for a Toggle.
            return presetValue == null || presetValue.apply(preset).equals(value());
        }

        /** Set this entry to {@code preset}'s value — the preset row's buttons. */
        void applyPreset(QualityPreset preset) {
            // Unowned entries keep their pending value.
            if (presetValue != null) {
                set(presetValue.apply(preset));
            }
        }

        /** The pending value, for {@link #matches} and {@link #applyPreset}. */
        abstract Object value();

        /** Replace the pending value. */
        abstract void set(Object value);
    }

    /**
     * A switch that can depend on others: while {@code parent} or {@code also} is
     * off the row won't take input, so what each toggle actually drives reads at a
     * glance.
     */
    private static final class Toggle extends Setting {
        /**
         * The spec value; it is read once in the constructor and written only by save.
         */
        final ForgeConfigSpec.BooleanValue value;
        @Nullable final Toggle parent;
        /** A second switch this toggle depends on, besides {@code parent}. */
        @Nullable Toggle also;
        /**
         * Pending state: flipped by the row's button, reset to the default, or set by a preset.
         */
        boolean current;

        Toggle(String id, ForgeConfigSpec.BooleanValue value) {
            this(id, value, null);
        }
        Toggle(String id, ForgeConfigSpec.BooleanValue value, @Nullable Toggle parent) {
            super(id);
            this.value = value;
            this.parent = parent;
            // Pending state is copied from the config when the setting is built, which happens
            // once per screen instance.
            this.current = value.get();
        }

        /** This toggle only acts while {@code also} is on too. */
        Toggle alsoUnder(Toggle also) {
            this.also = also;
            return this;
        }

        @Override boolean active() {
            // Both dependency chains are checked recursively. fog_detail needs fog on and active,
            // and fog needs atmosphere and visual on, so turning atmosphere off also greys
            // fog_detail. Each half reads "no dependency, or it is on and itself active".
            return (parent == null || parent.current && parent.active())
                    && (also == null || also.current && also.active());
        }
        Component display() { return current ? CommonComponents.f_130653_ : CommonComponents.f_130654_; }
        /**
         * Compares the pending value with the spec default, not with the saved value, so the reset
         * button and the changed-label colour track distance from the default.
         */
        @Override boolean isDefault() { return current == value.getDefault(); }
        @Override void reset() { current = value.getDefault(); }
        @Override void save() { value.set(current); }
        @Override Component defaultDisplay() {
            return value.getDefault() ? CommonComponents.f_130653_ : CommonComponents.f_130654_;
        }

        @Override Object value() { return current; }
        /**
         * The cast requires a Boolean; a preset mapping such as p != QualityPreset.NONE autoboxes
         * to one.
         */
        @Override void set(Object value) { current = (Boolean) value; }
    }

    /** An integer typed into a box, checked against a range and shown with a unit. */
    private static final class Percent extends Setting {
        final ForgeConfigSpec.IntValue value;
        final int min;
        final int max;
        final String unit;
        /**
         * Raw box text, kept as a string so out-of-range or empty input can be held, shown in red
         * and reset, without being saved.
         */
        String text;

        /**
         * The shorter constructors default to the range 0 to 100 and the unit "%".
         */
        Percent(String id, ForgeConfigSpec.IntValue value) {
            this(id, value, 0, 100);
        }
        Percent(String id, ForgeConfigSpec.IntValue value, int min, int max) {
            this(id, value, min, max, "%");
        }
        Percent(String id, ForgeConfigSpec.IntValue value, int min, int max, String unit) {
            super(id);
            this.unit = unit;
            this.value = value;
            this.min = min;
            this.max = max;
            this.text = Integer.toString(value.get());
        }

        /** The value the box holds, or -1 when it isn't an in-range number. */
        int parsed() {
            try {
                // Example: " 42 " trims to 42 and is returned; "150" is over a max of 100 and
                // gives -1; an empty box throws NumberFormatException and gives -1.
                int v = Integer.parseInt(text.trim());
                return v >= min && v <= max ? v : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * Because -1 is the failure marker, validity assumes min is not negative.
         */
        @Override boolean valid() { return parsed() >= 0; }
        /**
         * Invalid text parses to -1, so it never counts as the default when the default is in
         * range.
         */
        @Override boolean isDefault() { return parsed() == (int) value.getDefault(); }
        @Override void reset() { text = Integer.toString(value.getDefault()); }
        /**
         * Reached only from done(), after every setting passed valid(), so parsed() here is within
         * the range.
         */
        @Override void save() { value.set(parsed()); }

        @Override Object value() { return parsed(); }
        /**
         * Expects an Integer; the new text reaches the box only through the row's sync.
         */
        @Override void set(Object value) { text = Integer.toString((Integer) value); }
        @Override
        Component defaultDisplay() {
            return Component.m_237113_(value.getDefault() + unit);
        }
        /**
         * Tooltip line filled with the min and max as plain numbers, e.g. 0 and 100 for
         * gaze_eye_scale.
         */
        @Override Component range() {
            return Component.m_237110_(COMMON_KEY + "range",
                    Integer.toString(min), Integer.toString(max));
        }
    }

    /** One of a fixed set of modes, cycled through on button presses. */
    private static final class Choice<E extends Enum<E>> extends Setting {
        final ForgeConfigSpec.EnumValue<E> value;
        /**
         * Expected to be the enum's full values() array, so an ordinal doubles as an index into
         * it.
         */
        final E[] options;
        E current;

        Choice(String id, ForgeConfigSpec.EnumValue<E> value, E[] options) {
            super(id);
            this.value = value;
            this.options = options;
            this.current = value.get();
        }

        Component display() { return name(current); }
        Component name(E option) {
            // For id "horde_look" and a constant named FOO, the key is KEY + "horde_look.foo".
            return Component.m_237115_(KEY + id + "." + option.name().toLowerCase(Locale.ROOT));
        }

        /**
         * Wraps by ordinal: with three options, ordinal 2 gives (2 + 1) % 3 = 0, back to the
         * first.
         */
        void next() { current = options[(current.ordinal() + 1) % options.length]; }

        @Override boolean isDefault() { return current == value.getDefault(); }
        @Override void reset() { current = value.getDefault(); }
        @Override void save() { value.set(current); }
        @Override Component defaultDisplay() { return name(value.getDefault()); }

        @Override Object value() { return current; }
        /**
         * Unchecked cast; a preset mapping for a Choice must return a constant of the same enum,
         * or later reads of current fail.
         */
        @SuppressWarnings("unchecked")
        @Override void set(Object value) { current = (E) value; }
    }

    /**
     * Screen that done() and m_7379_ return to, and that decides whether the gameplay button steps
     * back or opens a new screen.
     */
    private final Screen parent;
    /**
     * Built fresh per instance, so pending values start from the config as it is when the screen
     * is created.
     */
    private final List<Setting> settings = settings();
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    @Nullable private SettingList list;
    @Nullable private Button doneButton;
    @Nullable private PresetEntry presetEntry;
    /** The rows below the preset — the ones its switches set — in entry order. */
    private final List<SettingEntry> settingEntries = new ArrayList<>();

    public VisualSettingsScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Header: the title text.
        layout.m_269471_(new StringWidget(TITLE, this.f_96547_));

        // Registered as a child widget. Its constructor rebuilds settingEntries and presetEntry
        // from the same Setting objects, so if init runs again the new rows show the pending edits
        // rather than the saved config.
        list = this.m_142416_(new SettingList(this.f_96541_));

        // Footer: one row of three buttons spaced 8 apart.
        GridLayout grid = layout.m_269281_(new GridLayout().m_267749_(8));
        GridLayout.RowHelper links = grid.m_264606_(3);
        // Opens the gameplay settings; only available with a world loaded.
        Button gameplay = links.m_264139_(Button.m_253074_(
                Component.m_237115_("gui.overgrown_vegetation.gameplay_settings.open"),
                button -> {
                    if (parent instanceof WorldDifficultyScreen) {
                        // Opened from the gameplay screen: step back to it
                        // instead of opening another.
                        this.f_96541_.m_91152_(parent);
                    } else {
                        // Outside the gameplay screen, the hand-off goes to ClientWorldDifficulty
                        // with this screen.
                        ClientWorldDifficulty.request(this);
                    }
                })
                .m_252780_(100).m_253136_());
        // Enabled only when coming from the gameplay screen or when ClientWorldDifficulty reports
        // a loaded world; otherwise a tooltip explains why it is greyed.
        gameplay.f_93623_ = parent instanceof WorldDifficultyScreen || ClientWorldDifficulty.inWorld();
        if (!gameplay.f_93623_) {
            gameplay.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    "gui.overgrown_vegetation.gameplay_settings.open_no_world")));
        }

        // Kept in a field so updateDoneButton can enable and disable it.
        doneButton = links.m_264139_(Button.m_253074_(
                CommonComponents.f_130655_, button -> done())
                .m_253136_());
        // Routes through m_7379_, so pending edits are discarded.
        links.m_264139_(Button.m_253074_(
                CommonComponents.f_130656_, button -> this.m_7379_())
                .m_253136_());
        // Each widget placed in the header and footer is registered with the screen so it renders
        // and gets input.
        layout.m_264134_(widget -> this.m_142416_(widget));
        // Arranges the layout and fits the list into the space between header and footer.
        this.m_267719_();
        // The list was built before doneButton existed, so Done's state is set here for the first
        // time.
        updateDoneButton();
    }

    @Override
    protected void m_267719_() {
        layout.m_264036_();
        if (list != null) {
            // The list spans the full width and runs from the header's bottom to the footer's top.
            list.m_93437_(this.f_96543_, this.f_96544_,
                    layout.m_269355_(), this.f_96544_ - layout.m_269040_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
        // Background first so the widgets draw on top of it.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mx, my, partialTick);
    }

    /** Closing returns to the parent screen and discards every pending change. */
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    /** Done commits the whole screen at once, so tuning is all-or-nothing. */
    private void done() {
        // With any invalid value nothing is saved and the screen stays open; Done is already
        // greyed in that case.
        if (!settings.stream().allMatch(Setting::valid)) {
            return;
        }
        // The master switch is read before saving so RenderTierNotice gets both the old and the
        // new state.
        boolean wasOn = OvergrownClientConfig.CLIENT.visualEffects.get();
        // Each save writes one spec value, then SPEC.save persists the config file once for all of
        // them.
        settings.forEach(Setting::save);
        OvergrownClientConfig.SPEC.save();
        RenderTierNotice.afterChange(wasOn, OvergrownClientConfig.CLIENT.visualEffects.get());
        GeoStaticGeometry.applyDetailChange();
        this.f_96541_.m_91152_(parent);
    }

    /** Done stays greyed out while any setting holds an invalid value; also retitles the preset row. */
    private void updateDoneButton() {
        if (doneButton != null) {
            // Rechecks every setting, so one bad box anywhere disables Done.
            doneButton.f_93623_ = settings.stream().allMatch(Setting::valid);
        }
        if (presetEntry != null) {
            presetEntry.refresh();
        }
    }

    private final class SettingList extends ContainerObjectSelectionList<VisualSettingsScreen.Entry> {

        SettingList(Minecraft minecraft) {
            // The list covers the same area that m_267719_ later resizes it to.
            super(minecraft, VisualSettingsScreen.this.f_96543_, VisualSettingsScreen.this.f_96544_,
                    VisualSettingsScreen.this.layout.m_269355_(),
                    VisualSettingsScreen.this.f_96544_ - VisualSettingsScreen.this.layout.m_269040_(),
                    ITEM_HEIGHT);
            // Cleared first because a rebuilt list must not keep rows from an earlier list.
            settingEntries.clear();
            // Assigned before any SettingEntry is built, because each entry's constructor calls
            // refresh, which reaches presetEntry through updateDoneButton.
            presetEntry = new PresetEntry();
            this.m_7085_(new NoteEntry());
            this.m_7085_(presetEntry);
            // A setting with a section first gets a title row, so titles appear directly above the
            // entry that opens the group.
            for (Setting setting : VisualSettingsScreen.this.settings) {
                if (setting.section != null) {
                    this.m_7085_(new SectionEntry(setting.section));
                }
                SettingEntry entry = new SettingEntry(setting);
                settingEntries.add(entry);
                this.m_7085_(entry);
            }
        }

        @Override
        public int m_5759_() {
            // Rows stay 310 wide whatever the screen width.
            return ROW_WIDTH;
        }

        @Override
        protected int m_5756_() {
            // Places the scrollbar 10 pixels to the right of the centred 310-wide row.
            return this.f_93393_ + this.f_93388_ / 2 + this.m_5759_() / 2 + 10;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
            super.m_88315_(graphics, mx, my, partialTick);
            // The tooltip covers the whole hovered row, label included, not just its widgets.
            VisualSettingsScreen.Entry hovered = this.m_168795_();
            if (hovered != null && hovered.tooltip() != null) {
                VisualSettingsScreen.this.m_257959_(hovered.tooltip());
            }
        }
    }

    private static abstract class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        /** The row's description, wrapped — section titles and the note carry none. */
        @Nullable
        List<FormattedCharSequence> tooltip() {
            return null;
        }
    }

    /** The screen's opening note, centred, at most two lines. */
    private final class NoteEntry extends Entry {

        private final Component note = Component.m_237115_("gui.overgrown_vegetation.visual_settings.note");
        private final List<FormattedCharSequence> lines = VisualSettingsScreen.this.f_96547_.m_92923_(note, ROW_WIDTH);

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Wrapped lines past the second are dropped. For two lines in a 24-tall row: (24 - 4 -
            // 20) / 2 + 1 = 1, so text sits at top + 1 and top + 11; one line gives (24 - 4 - 10)
            // / 2 + 1 = 6.
            int count = Math.min(2, lines.size());
            int lineTop = top + (height - GAP - count * 10) / 2 + 1;
            for (int i = 0; i < count; i++) {
                graphics.m_280364_(VisualSettingsScreen.this.f_96547_, lines.get(i),
                        left + width / 2, lineTop + i * 10, NOTE_COLOR);
            }
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            // The note takes no input.
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            // The note is narrated as a title when hovered.
            return List.of(new NarratableEntry() {
                @Override
                public NarratableEntry.NarrationPriority m_142684_() {
                    return NarratableEntry.NarrationPriority.HOVERED;
                }

                @Override
                public void m_142291_(NarrationElementOutput output) {
                    output.m_169146_(NarratedElementType.TITLE, note);
                }
            });
        }
    }

    /** A bold section title above a group of settings. */
    private final class SectionEntry extends Entry {

        private final Component name;

        SectionEntry(String section) {
            this.name = Component.m_237115_(KEY + "section." + section).m_130940_(ChatFormatting.BOLD);
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The title sits low in its row, at top + 24 - 4 - 9 - 2 = top + 9, so it reads as the
            // heading of the entries below.
            graphics.m_280653_(VisualSettingsScreen.this.f_96547_, name, left + width / 2,
                    top + height - GAP - 9 - 2, LABEL_CHANGED_COLOR);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return List.of(new NarratableEntry() {
                @Override
                public NarratableEntry.NarrationPriority m_142684_() {
                    return NarratableEntry.NarrationPriority.HOVERED;
                }

                @Override
                public void m_142291_(NarrationElementOutput output) {
                    output.m_169146_(NarratedElementType.TITLE, name);
                }
            });
        }
    }

    /**
     * The quality row: a button that steps through the presets, filling in the
     * settings each one owns (editable after), and a reset back to High. The name
     * shown is the preset the settings currently match, or Custom. "No visual
     * effects" only turns the master switch off.
     */
    private final class PresetEntry extends Entry {

        private final Component name = Component.m_237115_(KEY + "quality");
        /**
         * Wrapped to the same 184 pixels as setting labels so the widgets line up.
         */
        private final List<FormattedCharSequence> label =
                VisualSettingsScreen.this.f_96547_.m_92923_(name, ROW_WIDTH - INPUT_WIDTH - RESET_WIDTH - 3 * GAP);
        private final List<FormattedCharSequence> tooltip;
        private final Button button;
        private final Button reset;
        private final List<AbstractWidget> children;

        PresetEntry() {
            // Tooltip: the description, then one grey line per preset in enum order, then a grey
            // line naming High as the default.
            List<FormattedCharSequence> tip = new ArrayList<>(VisualSettingsScreen.this.f_96547_
                    .m_92923_(Component.m_237115_(KEY + "quality.desc"), TOOLTIP_WIDTH));
            for (QualityPreset preset : QualityPreset.values()) {
                tip.addAll(VisualSettingsScreen.this.f_96547_.m_92923_(
                        Component.m_237115_(KEY + "quality." + key(preset) + ".gpu")
                                .m_130940_(ChatFormatting.GRAY),
                        TOOLTIP_WIDTH));
            }
            tip.add(Component.m_237110_(COMMON_KEY + "default", presetName(QualityPreset.HIGH))
                    .m_130940_(ChatFormatting.GRAY).m_7532_());
            this.tooltip = tip;

            // Steps to the previous preset, wrapping around; from Custom it
            // jumps to High.
            this.button = Button.m_253074_(CommonComponents.f_237098_, b -> {
                // Adding the length before subtracting keeps the index non-negative: from ordinal
                // 0 with n presets, (0 + n - 1) % n = n - 1, the last preset.
                QualityPreset current = currentPreset();
                apply(current == null ? QualityPreset.HIGH
                        : QualityPreset.values()[(current.ordinal() + QualityPreset.values().length - 1)
                                % QualityPreset.values().length]);
            }).m_253046_(INPUT_WIDTH, 20).m_253136_();
            this.reset = Button.m_253074_(Component.m_237115_(COMMON_KEY + "reset"),
                            b -> apply(QualityPreset.HIGH))
                    .m_253046_(RESET_WIDTH, 20).m_253136_();
            this.children = List.of(button, reset);
        }

        /**
         * Set every setting {@code preset} owns to its value, then sync the rows;
         * "No visual effects" only sets the master switch.
         */
        private void apply(QualityPreset preset) {
            for (Setting setting : settings) {
                // Under NONE only the master switch changes; the other settings keep their pending
                // values.
                if (preset == QualityPreset.NONE && !setting.id.equals("visual_effects")) {
                    continue;
                }
                setting.applyPreset(preset);
            }
            // Preset values were written straight into the settings, so each row pushes them into
            // its widgets and rechecks its reset button.
            for (SettingEntry entry : settingEntries) {
                entry.sync();
            }
            // Retitles the button even if there are no setting rows to trigger it.
            refresh();
        }

        /** Retitle, and grey Reset out at High. */
        void refresh() {
            // currentPreset rescans every setting, so the title always matches the pending values.
            QualityPreset current = currentPreset();
            button.m_93666_(current == null
                    ? Component.m_237115_(KEY + "quality.custom")
                    : presetName(current));
            // Reset stays enabled for every state except High, Custom included.
            reset.f_93623_ = current != QualityPreset.HIGH;
        }

        private static String key(QualityPreset preset) {
            return preset.name().toLowerCase(Locale.ROOT);
        }

        private static Component presetName(QualityPreset preset) {
            return Component.m_237115_(KEY + "quality." + key(preset));
        }

        @Override
        List<FormattedCharSequence> tooltip() {
            return tooltip;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The label is highlighted for anything but High, including other named presets;
            // currentPreset is recomputed every frame.
            boolean custom = currentPreset() != QualityPreset.HIGH;
            int labelColor = custom ? LABEL_CHANGED_COLOR : LABEL_COLOR;
            int count = Math.min(2, label.size());
            // A single line at top + 6 sits level with the 20-tall button; two lines start at top
            // + 1 and top + 11.
            int lineTop = count == 1 ? top + 6 : top + 1;
            for (int i = 0; i < count; i++) {
                graphics.m_280649_(VisualSettingsScreen.this.f_96547_, label.get(i),
                        left, lineTop + i * 10, labelColor, false);
            }
            int right = left + width;
            // Both buttons are right-aligned: reset at the row's right edge, the preset button GAP
            // pixels to its left.
            reset.m_264152_(right - RESET_WIDTH, top);
            button.m_264152_(right - RESET_WIDTH - GAP - INPUT_WIDTH, top);
            button.m_88315_(graphics, mouseX, mouseY, partialTick);
            reset.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return children;
        }
    }

    private final class SettingEntry extends Entry {

        private final Setting setting;
        private final List<FormattedCharSequence> label;
        private final List<FormattedCharSequence> tooltip;
        @Nullable private final EditBox input;
        @Nullable private final Button button;
        /**
         * Whichever widget edits the value, the box or the button, so render and children treat
         * both kinds alike.
         */
        private final AbstractWidget field;
        private final Button reset;
        private final List<AbstractWidget> children;

        SettingEntry(Setting setting) {
            this.setting = setting;

            MutableComponent name = Component.m_237115_(KEY + setting.id);
            this.label = VisualSettingsScreen.this.f_96547_.m_92923_(name,
                    ROW_WIDTH - INPUT_WIDTH - RESET_WIDTH - 3 * GAP);
            // The tooltip is built once per row, so text that depends only on the spec, such as
            // the default and range, is fixed while the row exists.
            this.tooltip = buildTooltip(setting);

            if (setting instanceof Percent percent) {
                this.button = null;
                EditBox box = new EditBox(VisualSettingsScreen.this.f_96547_, 0, 0, INPUT_WIDTH, 20, name);
                // Three characters and a digits-only filter mean the box can hold 0 to 999; parsed
                // still range-checks, so "150" can be typed but is invalid.
                box.m_94199_(3);
                // An empty string passes allMatch, so the box can be cleared; the empty text then
                // fails parsed and shows red.
                box.m_94153_(s -> s.chars().allMatch(c -> c >= '0' && c <= '9'));
                // Text is set before the responder is attached, so filling the box does not
                // trigger refresh.
                box.m_94144_(percent.text);
                // Each edit copies the text into the pending value, then recolours the box and
                // updates Done and the preset row.
                box.m_94151_(text -> {
                    percent.text = text;
                    refresh();
                });
                this.input = box;
                this.field = box;
            } else {
                this.input = null;
                this.button = Button.m_253074_(CommonComponents.f_237098_, b -> {
                    // One button serves both kinds: a Toggle flips, a Choice steps to the next
                    // option.
                    if (setting instanceof Toggle toggle) {
                        toggle.current = !toggle.current;
                    } else if (setting instanceof Choice<?> choice) {
                        choice.next();
                    }
                    refresh();
                }).m_253046_(INPUT_WIDTH, 20).m_253136_();
                this.field = button;
            }

            this.reset = Button.m_253074_(Component.m_237115_(COMMON_KEY + "reset"), b -> {
                setting.reset();
                // Reset changed percent.text without touching the widget, so the box is updated to
                // show the default.
                if (input != null && setting instanceof Percent percent) {
                    input.m_94144_(percent.text);
                }
                refresh();
            }).m_253046_(RESET_WIDTH, 20).m_253136_();
            this.children = List.of(field, reset);
            // Runs during list construction, when doneButton is still null; updateDoneButton skips
            // it until init sets it.
            refresh();
        }

        private void refresh() {
            if (input != null) {
                // Red while the text fails parsed, normal otherwise.
                input.m_94202_(setting.valid() ? INPUT_COLOR : INPUT_INVALID_COLOR);
            }
            if (button != null) {
                if (setting instanceof Toggle toggle) {
                    button.m_93666_(toggle.display());
                } else if (setting instanceof Choice<?> choice) {
                    button.m_93666_(choice.display());
                }
            }
            // Reset stays enabled for invalid input even if it is not the default, so a bad value
            // can always be cleared.
            reset.f_93623_ = !setting.valid() || !setting.isDefault();
            // Any row change rechecks every setting for Done and retitles the preset row.
            VisualSettingsScreen.this.updateDoneButton();
        }

        /** The preset row just rewrote this entry behind the widgets' backs. */
        void sync() {
            if (input != null && setting instanceof Percent percent) {
                input.m_94144_(percent.text);
            }
            refresh();
        }

        @Override
        List<FormattedCharSequence> tooltip() {
            return tooltip;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Computed every frame, so flipping a parent greys its dependants immediately without
            // a refresh.
            boolean active = setting.active();
            // Inactive rows are grey; otherwise a valid value that differs from the default is
            // highlighted.
            int labelColor = !active ? NOTE_COLOR
                    : setting.valid() && !setting.isDefault() ? LABEL_CHANGED_COLOR : LABEL_COLOR;
            int count = Math.min(2, label.size());
            int lineTop = count == 1 ? top + 6 : top + 1;
            for (int i = 0; i < count; i++) {
                graphics.m_280649_(VisualSettingsScreen.this.f_96547_, label.get(i),
                        left, lineTop + i * 10, labelColor, false);
            }
            int right = left + width;
            // Only the field is disabled while inactive; its reset button stays usable.
            field.f_93623_ = active;
            reset.m_264152_(right - RESET_WIDTH, top);
            field.m_264152_(right - RESET_WIDTH - GAP - INPUT_WIDTH, top);
            field.m_88315_(graphics, mouseX, mouseY, partialTick);
            reset.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return children;
        }
    }

    private List<FormattedCharSequence> buildTooltip(Setting setting) {
        // Tooltip: the wrapped description, a grey default line, and a grey range line when the
        // setting has a range. For gaze_eye_scale this gives the description, its default with "%"
        // appended, and the 0 to 100 range.
        List<FormattedCharSequence> tip = new ArrayList<>(VisualSettingsScreen.this.f_96547_
                .m_92923_(Component.m_237115_(KEY + setting.id + ".desc"), TOOLTIP_WIDTH));
        tip.add(Component.m_237110_(COMMON_KEY + "default", setting.defaultDisplay())
                .m_130940_(ChatFormatting.GRAY).m_7532_());
        Component range = setting.range();
        if (range != null) {
            // Copied before styling so the component returned by range() is left unchanged.
            tip.add(range.m_6881_().m_130940_(ChatFormatting.GRAY).m_7532_());
        }
        return tip;
    }
}
