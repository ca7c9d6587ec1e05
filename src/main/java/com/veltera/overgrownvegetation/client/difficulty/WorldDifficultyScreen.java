/*
 * Edits one set of per-world difficulty values as a scrolling list of rows and returns the result
 * in one of two ways, picked by the factory used. forCreateWorld copies the result back into the
 * caller's values, and forServer sends it to the server in an apply payload. Each row keeps the
 * raw text the user typed in texts and writes a value into draft only when that text parses, so an
 * invalid row keeps its text through a rebuild. Tier changes and the mob details screen edit draft
 * and then call refreshFromDraft, which stores the scroll position and rebuilds the list. done
 * hands over a copy of draft only when no row is invalid and draft differs from the starting
 * values.
 */
package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.DifficultyValues;
import com.veltera.overgrownvegetation.difficulty.MobStrength;
import com.veltera.overgrownvegetation.difficulty.ModDifficulty;
import com.veltera.overgrownvegetation.network.WorldDifficultyApplyPayload;
import com.veltera.overgrownvegetation.network.WorldDifficultySyncPayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 世界难度设置屏(两种入口共用):
 * <ul>
 *   <li>创建世界时: 编辑{@link DifficultyValues}草稿,完成后经回调写回;</li>
 *   <li>联网中打开({@link WorldDifficultySyncPayload}): 有权限者完成时发送{@link WorldDifficultyApplyPayload}。</li>
 * </ul>
 * 每个设定格显示当前数值,恢复默认即填入该默认值;合法区间、默认值与说明在悬停提示中。
 */
public final class WorldDifficultyScreen extends Screen {

    /**
     * Prefix for every translation key the screen builds; it is package-visible so the related
     * screens can use it too.
     */
    static final String KEY = "gui.overgrown_vegetation.world_difficulty.";
    private static final Component TITLE = Component.m_237115_(KEY + "title");

    /**
     * Row geometry: a row is 330 wide, with a 64-wide input and a 50-wide reset button on the
     * right, so the label wraps at 330 - 64 - 50 - 3 * 4 = 204.
     */
    private static final int ROW_WIDTH = 330;
    private static final int ITEM_HEIGHT = 24;
    private static final int INPUT_WIDTH = 64;
    private static final int RESET_WIDTH = 50;
    private static final int GAP = 4;
    private static final int TOOLTIP_WIDTH = 220;
    private static final int FOOTER_HEIGHT = 33;

    /**
     * Text colours are RGB without alpha and are passed straight to the draw calls in the entries
     * below.
     */
    static final int LABEL_COLOR = 0xFFFFFF;
    /** 有覆盖的项名用黄色。 */
    static final int LABEL_CHANGED_COLOR = 0xFFFF55;
    static final int INPUT_COLOR = 0xE0E0E0;
    static final int INPUT_INVALID_COLOR = 0xFF5555;
    static final int NOTE_COLOR = 0xA0A0A0;
    private static final int HEADER_COLOR = 0x9FE07A;
    /** 不可逆设定的提示色(金)。 */
    private static final int WARN_COLOR = 0xFFAA55;

    /**
     * Screen that m_7379_ and done switch back to.
     */
    private final Screen parent;
    /**
     * When false, every input, toggle, tier and reset control is inactive, and the footer shows a
     * single button that only closes.
     */
    private final boolean editable;
    private final Component note;
    /** 默认值(创建世界=各设定自带默认;联网=服务端下发)。 */
    private final Map<DifficultySetting, Double> defaults;
    /** 生物类型id表;为空时详细设定钮不可用。 */
    private final List<String> mobs;
    /**
     * Snapshot taken at construction; done compares draft with it so that an unchanged draft
     * triggers no callback.
     */
    private final DifficultyValues initial;
    /** 编辑中的草稿;格值合法编辑后落入对应项(等于默认则清除覆盖)。 */
    final DifficultyValues draft;
    /**
     * Receives a copy of draft on a successful done; it either copies into the caller's values or
     * sends a packet.
     */
    private final Consumer<DifficultyValues> onDone;
    /**
     * Raw text for every setting; it holds the typed text even when that text does not parse,
     * which is what the entries colour and show.
     */
    private final EnumMap<DifficultySetting, String> texts = new EnumMap<>(DifficultySetting.class);
    /** 当前输入解析为NaN(不合法)的设定。 */
    private final EnumSet<DifficultySetting> invalid = EnumSet.noneOf(DifficultySetting.class);

    /**
     * Built here as well as in m_7856_ because the SettingList constructor reads the layout's
     * measurements for its bounds.
     */
    private HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, FOOTER_HEIGHT, FOOTER_HEIGHT);
    @Nullable private SettingList list;
    @Nullable private Button doneButton;
    /** 重建界面后恢复的滚动位置;负数表示无需恢复。 */
    private double restoreScroll = -1;

    private WorldDifficultyScreen(Screen parent, boolean editable, Component note,
                                  Map<DifficultySetting, Double> defaults, DifficultyValues values,
                                  List<String> mobs, Consumer<DifficultyValues> onDone) {
        super(TITLE);
        this.parent = parent;
        this.editable = editable;
        this.note = note;
        this.defaults = defaults;
        this.mobs = mobs;
        // initial and draft are separate copies, so edits to draft leave both the caller's values
        // and the comparison snapshot untouched.
        this.initial = values.copy();
        this.draft = values.copy();
        this.onDone = onDone;
        // Seeds every text from the current value, whether an override or the default, so each row
        // starts with a parseable string.
        for (DifficultySetting s : DifficultySetting.values()) {
            texts.put(s, s.format(current(s)));
        }
    }

    /** 创建世界入口: 默认值取各设定自带默认,完成后写回传入的草稿。 */
    public static WorldDifficultyScreen forCreateWorld(Screen parent, DifficultyValues values) {
        // Each setting's own default, since the new world has no server-side defaults yet.
        EnumMap<DifficultySetting, Double> defaults = new EnumMap<>(DifficultySetting.class);
        for (DifficultySetting s : DifficultySetting.values()) {
            defaults.put(s, s.defaultValue());
        }
        return new WorldDifficultyScreen(parent, true,
                Component.m_237115_(KEY + "note_create"), defaults, values,
                MobStrength.roster(), values::copyFrom);
    }

    /** 联网入口: 按同步包的权限决定能否编辑,完成时发送应用包。 */
    public static WorldDifficultyScreen forServer(Screen parent, WorldDifficultySyncPayload payload) {
        // Picks the note key from the payload's permission, so a read-only viewer sees a different
        // explanation in the first row.
        Component note = Component.m_237115_(KEY + (payload.canEdit() ? "note" : "note_read_only"));
        return new WorldDifficultyScreen(parent, payload.canEdit(), note,
                payload.defaults(), payload.values(), payload.mobs(),
                values -> PacketDistributor.sendToServer(new WorldDifficultyApplyPayload(values)));
    }

    /**
     * Falls back to the setting's built-in default when the map has no entry, for example when a
     * server payload omits a setting.
     */
    double defaultOf(DifficultySetting s) {
        return defaults.getOrDefault(s, s.defaultValue());
    }

    /** 某设定的当前值(有覆盖取覆盖,否则取默认)。 */
    double current(DifficultySetting s) {
        // The default is passed in as the fallback, so a setting with no override shows its
        // default.
        return draft.valueOr(s, defaultOf(s));
    }

    boolean editable() {
        return editable;
    }

    List<String> mobs() {
        return mobs;
    }

    @Override
    protected void m_7856_() {
        // The layout is created anew on every build because refreshFromDraft rebuilds the whole
        // screen after each tier change.
        this.layout = new HeaderAndFooterLayout(this, FOOTER_HEIGHT, FOOTER_HEIGHT);
        this.layout.m_269471_(new StringWidget(TITLE, this.f_96547_));

        this.list = this.m_142416_(new SettingList(this.f_96541_));

        GridLayout footer = this.layout.m_269281_(new GridLayout().m_267749_(8));
        GridLayout.RowHelper buttons = footer.m_264606_(3);
        // 打开视觉设定窗
        buttons.m_264139_(Button.m_253074_(Component.m_237115_("gui.overgrown_vegetation.gameplay_settings.visuals"),
                b -> this.f_96541_.m_91152_(new VisualSettingsScreen(this))).m_252780_(100).m_253136_());
        // Editable: Done applies and Cancel closes. Read-only: one Done-labelled button that only
        // closes, and doneButton stays null so updateDoneButton has nothing to toggle.
        if (this.editable) {
            this.doneButton = buttons.m_264139_(
                    Button.m_253074_(CommonComponents.f_130655_, b -> this.done()).m_253136_());
            buttons.m_264139_(
                    Button.m_253074_(CommonComponents.f_130656_, b -> this.m_7379_()).m_253136_());
        } else {
            // 只读: 仅保留关闭用的完成钮
            this.doneButton = null;
            buttons.m_264139_(
                    Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_()).m_253136_());
        }
        this.layout.m_264134_(this::m_142416_);
        this.m_267719_();
        // Restores the scroll offset saved by refreshFromDraft once, then sets it back to -1 so a
        // later plain build starts at the default position.
        if (this.restoreScroll >= 0 && this.list != null) {
            this.list.m_93410_(this.restoreScroll);
            this.restoreScroll = -1;
        }
        // Runs after doneButton is recreated, so a rebuilt screen with an invalid row still comes
        // up with Done inactive.
        this.updateDoneButton();
    }

    @Override
    protected void m_267719_() {
        this.layout.m_264036_();
        if (this.list != null) {
            // Fits the list between the header and footer: its top comes from m_269355_ and its
            // bottom is the screen height minus m_269040_.
            this.list.m_93437_(this.f_96543_, this.f_96544_, this.layout.m_269355_(),
                    this.f_96544_ - this.layout.m_269040_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        // Drawn before super, so the widgets that super draws end up on top of it.
        this.m_280273_(g);
        super.m_88315_(g, mx, my, delta);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.parent);
    }

    /** 按草稿刷新各格文本(不合法的格保留原文),保持滚动位置并重建界面。 */
    void refreshFromDraft() {
        // Invalid rows are skipped so their typed text survives the rebuild instead of being
        // replaced by the formatted draft value.
        for (DifficultySetting s : DifficultySetting.values()) {
            if (!this.invalid.contains(s)) {
                this.texts.put(s, s.format(this.current(s)));
            }
        }
        if (this.list != null) {
            // Saved before m_232761_ because the rebuild creates a new list, which m_7856_ then
            // scrolls back to this offset.
            this.restoreScroll = this.list.m_93517_();
        }
        this.m_232761_();
    }

    private void done() {
        // Also checked here, apart from the button's active state, so no invalid draft is ever
        // applied.
        if (!this.invalid.isEmpty()) {
            return;
        }
        // An unchanged draft closes the screen without calling onDone, so no apply packet is sent
        // and the caller's values are not rewritten.
        if (!this.draft.equals(this.initial)) {
            this.onDone.accept(this.draft.copy());
        }
        this.f_96541_.m_91152_(this.parent);
    }

    private void updateDoneButton() {
        if (this.doneButton != null) {
            this.doneButton.f_93623_ = this.invalid.isEmpty();
        }
    }

    /**
     * 格值编辑: 合法时写入草稿(等于默认则清除覆盖),不合法时只记原文并标记错误。
     */
    private void edited(DifficultySetting s, String text) {
        // Stores the text first, even when it fails to parse, so refresh in the row can colour it
        // red and rebuilds keep it.
        this.texts.put(s, text);
        double parsed = s.parse(text);
        if (Double.isNaN(parsed)) {
            this.invalid.add(s);
        } else {
            this.invalid.remove(s);
            // A value equal to the default, judged by s.same, is stored as NaN instead of the
            // number, so the draft only keeps values that differ from the default.
            double value = s.same(parsed, this.defaultOf(s)) ? Double.NaN : parsed;
            // Mob stats go through setGlobalMobStat, which keeps them separate from the per-mob
            // overrides that the row checks with hasMobOverrides.
            if (s.mobStat()) {
                this.draft.setGlobalMobStat(s, value);
            } else {
                this.draft.set(s, value);
            }
        }
        // Runs on every edit, valid or not, so Done turns active again as soon as the last invalid
        // row is fixed.
        this.updateDoneButton();
    }

    private final class SettingList extends ContainerObjectSelectionList<Entry> {

        SettingList(Minecraft mc) {
            super(mc, WorldDifficultyScreen.this.f_96543_, WorldDifficultyScreen.this.f_96544_,
                    WorldDifficultyScreen.this.layout.m_269355_(),
                    WorldDifficultyScreen.this.f_96544_ - WorldDifficultyScreen.this.layout.m_269040_(),
                    ITEM_HEIGHT);
            // The note is grey when editable and yellow when read-only, so the read-only message
            // stands out.
            this.m_7085_(new TextEntry(WorldDifficultyScreen.this.note,
                    WorldDifficultyScreen.this.editable ? NOTE_COLOR : LABEL_CHANGED_COLOR, true));
            this.m_7085_(new TierEntry());
            // Rows are added in Section order. A section with no settings adds no header, a MOBS
            // section with settings ends with the details button, and any section with an
            // irreversible setting ends with the warning line.
            for (DifficultySetting.Section section : DifficultySetting.Section.values()) {
                boolean any = false;
                boolean irreversible = false;
                for (DifficultySetting s : DifficultySetting.values()) {
                    if (s.section() == section) {
                        if (!any) {
                            this.m_7085_(new TextEntry(Component.m_237115_(section.translationKey())
                                    .m_130940_(ChatFormatting.BOLD), HEADER_COLOR, false));
                            any = true;
                        }
                        this.m_7085_(new SettingEntry(s));
                        irreversible |= s.irreversible();
                    }
                }
                // The details button is tied to the MOBS section, so it appears only when that
                // section actually has rows.
                if (section == DifficultySetting.Section.MOBS && any) {
                    this.m_7085_(new DetailEntry());
                }
                if (irreversible) {
                    this.m_7085_(new TextEntry(
                            Component.m_237115_(WorldDifficultyScreen.KEY + "irreversible_note"),
                            WARN_COLOR, true));
                }
            }
        }

        @Override
        public int m_5759_() {
            return ROW_WIDTH;
        }

        @Override
        protected int m_5756_() {
            // Places this position 175 pixels right of f_93393_ plus half of f_93388_, which is
            // half the 330 row width plus 10.
            return this.f_93393_ + this.f_93388_ / 2 + this.m_5759_() / 2 + 10;
        }

        /** 行本身没有悬停提示,按悬停行的说明设置下一帧的提示。 */
        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Draws the rows first, then asks for the hovered row's tooltip, which is shown on the
            // next frame, as the doc comment says.
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            WorldDifficultyScreen.Entry hovered = this.m_168795_();
            if (hovered != null && hovered.tooltip() != null) {
                WorldDifficultyScreen.this.m_257959_(hovered.tooltip());
            }
        }
    }

    private abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        /** 行悬停提示;无说明即null。 */
        @Nullable
        List<FormattedCharSequence> tooltip() {
            return null;
        }
    }

    private final class TextEntry extends Entry {
        private final Component text;
        /** 换行后的文本,最多绘制前两行。 */
        private final List<FormattedCharSequence> lines;
        private final int color;
        private final boolean centered;

        TextEntry(Component text, int color, boolean centered) {
            this.text = text;
            // Wrapped once at the 330 row width when the row is created; later text changes would
            // not re-wrap it.
            this.lines = WorldDifficultyScreen.this.f_96547_.m_92923_(text, ROW_WIDTH);
            this.color = color;
            this.centered = centered;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int y, int left, int w, int h,
                            int mx, int my, boolean hovered, float dt) {
            // Shows at most two lines. For a row height h of 24, one line starts at y + (24 - 4 -
            // 10) / 2 + 1 = y + 6 and two lines start at y + 1.
            int count = Math.min(2, this.lines.size());
            int top = y + (h - 4 - count * 10) / 2 + 1;
            for (int line = 0; line < count; line++) {
                if (this.centered) {
                    g.m_280364_(WorldDifficultyScreen.this.f_96547_, this.lines.get(line),
                            left + w / 2, top + line * 10, this.color);
                } else {
                    // Left-aligned lines are drawn 2 pixels lower than centred ones, with no
                    // shadow.
                    g.m_280649_(WorldDifficultyScreen.this.f_96547_, this.lines.get(line),
                            left, top + line * 10 + 2, this.color, false);
                }
            }
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            // Text rows hold no child widgets, so they take no clicks or focus.
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            // Narration reads the full unwrapped text, including any lines past the second that
            // are never drawn.
            return List.of(new NarratableEntry() {
                @Override
                public NarratableEntry.NarrationPriority m_142684_() {
                    return NarratableEntry.NarrationPriority.HOVERED;
                }

                @Override
                public void m_142291_(NarrationElementOutput out) {
                    out.m_169146_(NarratedElementType.TITLE, TextEntry.this.text);
                }
            });
        }
    }

    /** 档位钮: 点击切换到下一档并刷新界面。 */
    private final class TierEntry extends Entry {
        private final Button button;
        private final List<FormattedCharSequence> tooltip;

        TierEntry() {
            // The button label reads the draft's tier once here, and the render method sets it
            // again every frame.
            ModDifficulty tier = WorldDifficultyScreen.this.draft.tier();
            this.button = Button.m_253074_(Component.m_237110_(KEY + "tier.button", tier.displayName()), b -> {
                        // Moves to the next tier through applyTier, which resets the settings that
                        // follow the tier.
                        WorldDifficultyScreen.this.draft.applyTier(WorldDifficultyScreen.this.draft.tier().next());
                        // 受档位影响的设定由新档位重新赋值,不再视为不合法
                        WorldDifficultyScreen.this.invalid.removeIf(DifficultySetting::tiered);
                        WorldDifficultyScreen.this.refreshFromDraft();
                    })
                    .m_253046_(ROW_WIDTH, 20)
                    .m_253136_();
            this.button.f_93623_ = WorldDifficultyScreen.this.editable;
            this.tooltip = WorldDifficultyScreen.this.f_96547_.m_92923_(
                    Component.m_237115_(KEY + "tier.desc"), TOOLTIP_WIDTH);
        }

        @Override
        List<FormattedCharSequence> tooltip() {
            return this.tooltip;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int y, int left, int w, int h,
                            int mx, int my, boolean hovered, float dt) {
            // The label is set on every frame from the draft, so it stays right even when the tier
            // changed somewhere other than this button.
            this.button.m_93666_(Component.m_237110_(KEY + "tier.button",
                    WorldDifficultyScreen.this.draft.tier().displayName()));
            this.button.m_264152_(left, y);
            this.button.m_88315_(g, mx, my, dt);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return List.of(this.button);
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return List.of(this.button);
        }
    }

    /** 生物详细设定钮: 没有生物类型时不可用。 */
    private final class DetailEntry extends Entry {
        private final Button button;

        DetailEntry() {
            this.button = Button.m_253074_(Component.m_237115_(KEY + "mob_details"), b ->
                    WorldDifficultyScreen.this.f_96541_.m_91152_(new MobStrengthScreen(WorldDifficultyScreen.this)))
                    .m_253046_(ROW_WIDTH, 20)
                    .m_253136_();
            // Stays inactive when the mob list is empty, which stops MobStrengthScreen from
            // opening with no mob types.
            this.button.f_93623_ = !WorldDifficultyScreen.this.mobs.isEmpty();
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int y, int left, int w, int h,
                            int mx, int my, boolean hovered, float dt) {
            this.button.m_264152_(left, y);
            this.button.m_88315_(g, mx, my, dt);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return List.of(this.button);
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return List.of(this.button);
        }
    }

    private final class SettingEntry extends Entry {
        private final DifficultySetting setting;
        private final List<FormattedCharSequence> label;
        private final List<FormattedCharSequence> tooltip;
        @Nullable private final EditBox input;
        @Nullable private final Button toggle;
        private final AbstractWidget field;
        private final Button reset;
        private final List<AbstractWidget> children;

        SettingEntry(DifficultySetting setting) {
            this.setting = setting;
            Component name = Component.m_237115_(setting.translationKey());
            if (setting.irreversible()) {
                name = name.m_6881_().m_130946_(" ※"); // 不可逆设定的标记
            }
            // Label width is 204, what remains after the input, the reset button and three gaps,
            // so long names wrap onto a second line.
            this.label = WorldDifficultyScreen.this.f_96547_.m_92923_(name, ROW_WIDTH - INPUT_WIDTH - RESET_WIDTH - 3 * GAP);
            this.tooltip = buildTooltip(setting);
            if (setting.kind() == DifficultySetting.Kind.TOGGLE) {
                this.input = null;
                // Flips the value: text parsing to 0.5 or more becomes 0, and anything else,
                // including unparsable text (NaN compares false), becomes 1.
                this.toggle = Button.m_253074_(CommonComponents.f_237098_, b ->
                        this.setText(setting.format(setting.parse(WorldDifficultyScreen.this.texts.get(setting)) >= 0.5 ? 0 : 1)))
                        .m_253046_(INPUT_WIDTH, 20)
                        .m_253136_();
                this.toggle.f_93623_ = WorldDifficultyScreen.this.editable;
                this.field = this.toggle;
            } else {
                this.toggle = null;
                EditBox box = new EditBox(WorldDifficultyScreen.this.f_96547_, 0, 0, INPUT_WIDTH, 20, name);
                // Allows up to 12 characters. The filter accepts only digits, plus '.' unless the
                // setting is COUNT, so "12.5" can be typed into a percent field but not into a
                // count field, and no sign can be entered.
                box.m_94199_(12);
                boolean count = setting.kind() == DifficultySetting.Kind.COUNT;
                box.m_94153_(s -> s.chars().allMatch(c -> (c >= '0' && c <= '9') || (!count && c == '.')));
                box.m_94144_(WorldDifficultyScreen.this.texts.get(setting));
                box.m_94186_(WorldDifficultyScreen.this.editable);
                // Each change goes through edited and then refreshes this row, which keeps the
                // draft, the invalid set and the row's colours in step.
                box.m_94151_(s -> {
                    WorldDifficultyScreen.this.edited(setting, s);
                    this.refresh();
                });
                this.input = box;
                this.field = box;
            }
            // Reset writes the formatted default through setText, so it runs the same edit path
            // and clears the override.
            this.reset = Button.m_253074_(Component.m_237115_(KEY + "reset"), b ->
                    this.setText(setting.format(WorldDifficultyScreen.this.defaultOf(setting))))
                    .m_253046_(RESET_WIDTH, 20)
                    .m_253136_();
            // These are the only interactive children, so only the field and reset take clicks and
            // narration.
            this.children = List.of(this.field, this.reset);
            this.refresh();
        }

        /**
         * A toggle has no EditBox responder to fire, so it calls edited and refresh directly.
         */
        private void setText(String text) {
            if (this.input != null) {
                this.input.m_94144_(text); // 触发responder走格值编辑+刷新
            } else {
                WorldDifficultyScreen.this.edited(this.setting, text);
                this.refresh();
            }
        }

        private void refresh() {
            // Parses the stored text rather than reading the draft, so the row reflects what the
            // user typed, whether valid or not.
            double value = this.setting.parse(WorldDifficultyScreen.this.texts.get(this.setting));
            boolean ok = !Double.isNaN(value);
            if (this.input != null) {
                this.input.m_94202_(ok ? INPUT_COLOR : INPUT_INVALID_COLOR);
            }
            // An unparsable toggle keeps its last label rather than showing NaN.
            if (this.toggle != null && ok) {
                this.toggle.m_93666_(this.setting.display(value));
            }
            // Reset is active only when editable and the text is invalid or differs from the
            // default; for example, a field showing its default gets an inactive reset.
            this.reset.f_93623_ = WorldDifficultyScreen.this.editable
                    && (!ok || !this.setting.same(value, WorldDifficultyScreen.this.defaultOf(this.setting)));
        }

        @Override
        List<FormattedCharSequence> tooltip() {
            return this.tooltip;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int y, int left, int w, int h,
                            int mx, int my, boolean hovered, float dt) {
            // Colour follows whether the draft holds an override for this setting, not the typed
            // text, so an invalid entry does not turn the label yellow.
            boolean changed = WorldDifficultyScreen.this.draft.override(this.setting).isPresent();
            int labelColor = changed ? LABEL_CHANGED_COLOR : LABEL_COLOR;
            int count = Math.min(2, this.label.size());
            // 有单独生物覆盖时,单行名下方加一行提示
            boolean mobOverrides = this.setting.mobStat() && WorldDifficultyScreen.this.draft.hasMobOverrides(this.setting);
            // A single-line label with no mob overrides sits at y + 6. Otherwise the label starts
            // at y + 1, leaving the line at y + 11 for the wrapped text or for the mob details
            // note.
            int labelY = count == 1 && !mobOverrides ? y + 6 : y + 1;
            for (int line = 0; line < count; line++) {
                g.m_280649_(WorldDifficultyScreen.this.f_96547_, this.label.get(line), left, labelY + line * 10, labelColor, false);
            }
            if (mobOverrides && count == 1) {
                g.m_280614_(WorldDifficultyScreen.this.f_96547_,
                        Component.m_237115_(KEY + "mob_details_some"), left, labelY + 10, NOTE_COLOR, false);
            }
            // Widgets are aligned to the right edge of the row: reset at left + w - 50 and the
            // field at left + w - 118.
            int fx = left + w;
            this.reset.m_264152_(fx - RESET_WIDTH, y);
            this.field.m_264152_(fx - RESET_WIDTH - GAP - INPUT_WIDTH, y);
            this.field.m_88315_(g, mx, my, dt);
            this.reset.m_88315_(g, mx, my, dt);
            // The percent sign is drawn inside the input, 55 pixels from its left edge, and only
            // for text inputs.
            if (this.setting.kind() == DifficultySetting.Kind.PERCENT && this.input != null) {
                g.m_280056_(WorldDifficultyScreen.this.f_96547_, "%",
                        this.field.m_252754_() + INPUT_WIDTH - 9, y + 6, NOTE_COLOR, false);
            }
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return this.children;
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return this.children;
        }
    }

    private List<FormattedCharSequence> buildTooltip(DifficultySetting s) {
        // Tooltip lines, in order: the wrapped description, the default, the range for non-toggle
        // settings, then the tiered, mob-global and irreversible notes where they apply.
        List<FormattedCharSequence> lines = new ArrayList<>(
                this.f_96547_.m_92923_(Component.m_237115_(s.descriptionKey()), TOOLTIP_WIDTH));
        lines.add(Component.m_237110_(KEY + "default", s.display(this.defaultOf(s)))
                .m_130940_(ChatFormatting.GRAY).m_7532_());
        if (s.kind() != DifficultySetting.Kind.TOGGLE) {
            // Percent settings get "%" appended to both formatted bounds so the range matches what
            // is typed into the field.
            String unit = s.kind() == DifficultySetting.Kind.PERCENT ? "%" : "";
            lines.add(Component.m_237110_(KEY + "range",
                            s.format(s.min()) + unit, s.format(s.max()) + unit)
                    .m_130940_(ChatFormatting.GRAY).m_7532_());
        }
        if (s.tiered()) {
            lines.addAll(this.f_96547_.m_92923_(Component.m_237115_(KEY + "tiered_note")
                    .m_130940_(ChatFormatting.DARK_GREEN), TOOLTIP_WIDTH));
        }
        if (s.mobStat()) {
            lines.addAll(this.f_96547_.m_92923_(Component.m_237115_(KEY + "mob_global_note")
                    .m_130940_(ChatFormatting.GRAY), TOOLTIP_WIDTH));
        }
        if (s.irreversible()) {
            lines.addAll(this.f_96547_.m_92923_(Component.m_237115_(KEY + "irreversible_note")
                    .m_130940_(ChatFormatting.GOLD), TOOLTIP_WIDTH));
        }
        return lines;
    }
}
