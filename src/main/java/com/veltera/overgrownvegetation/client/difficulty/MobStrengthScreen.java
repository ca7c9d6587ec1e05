/*
 * Lets the player edit per-mob overrides of the mob stat settings on a copy of the parent
 * WorldDifficultyScreen's draft, and writes them back only through Done. Init builds a scrolling
 * list with one header row, holding each stat's short label and world-wide value, and then one row
 * per id from parent.mobs() with an edit box per stat. Every edit goes straight into the copied
 * draft. Text that fails to parse is tracked in a set keyed by mob and stat, which keeps Done
 * disabled. When the parent is not editable, the boxes cannot be edited, Clear is inactive and a
 * single button only returns.
 */
package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.DifficultyValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.OptionalDouble;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

/**
 * Per-mob overrides of the mob strength settings, edited on a copy of the parent screen's draft.
 * Read-only when the parent is not editable.
 */
public final class MobStrengthScreen extends Screen {
    private static final String KEY = "gui.overgrown_vegetation.world_difficulty.";
    private static final Component TITLE = Component.m_237115_(KEY + "mob_details.title");

    private static final int ROW_WIDTH = 360;
    private static final int ITEM_HEIGHT = 22;

    /**
     * Box width and spacing in pixels, shared by the header and mob rows so their columns line up.
     */
    private static final int FIELD = 44;
    private static final int GAP = 4;

    private final WorldDifficultyScreen parent;
    private final DifficultyValues draft;
    /**
     * Keys of the form "id|settingId" for boxes whose current text does not parse; the draft keeps
     * its last valid value for those.
     */
    private final Set<String> invalid = new HashSet<>();

    private HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, 33);

    /** {@code null} when the screen is read-only. */
    @Nullable
    private Button doneButton;

    public MobStrengthScreen(WorldDifficultyScreen parent) {
        super(TITLE);
        this.parent = parent;

        // A copy: Done commits it to the parent, Cancel leaves the parent unchanged.
        this.draft = parent.draft.copy();
    }

    @Override
    protected void m_7856_() {
        layout = new HeaderAndFooterLayout(this, 33, 33);
        layout.m_269471_(new StringWidget(TITLE, f_96547_));
        // Every box is rebuilt from the draft, which holds only valid values.
        invalid.clear();

        // The list is created before the layout is arranged; its bounds are set again once
        // arrangement is done.
        MobList list = m_142416_(new MobList(f_96541_));

        GridLayout buttons = layout.m_269281_(new GridLayout().m_267749_(8));
        GridLayout.RowHelper helper = buttons.m_264606_(3);
        // Clear is always added, but it is only active when the parent is editable; its width is
        // fixed at 120.
        helper.m_264139_(Button.m_253074_(
                Component.m_237115_(KEY + "mob_details.clear"),
                b -> {
                    // Only the copy is cleared, so Cancel can still leave the parent untouched.
                    draft.clearMobOverrides();
                    invalid.clear();
                    m_232761_(); // rebuild, so every box shows the cleared state
                }
        ).m_252780_(120).m_253136_()).f_93623_ = parent.editable();

        // doneButton is assigned only in this branch, so updateDone has no button to toggle on a
        // read-only screen.
        if (parent.editable()) {
            doneButton = helper.m_264139_(Button.m_253074_(CommonComponents.f_130655_, b -> done()).m_253136_());
            helper.m_264139_(Button.m_253074_(CommonComponents.f_130656_, b -> m_7379_()).m_253136_());
        } else {
            // Nothing to commit — a single button that closes the screen.
            helper.m_264139_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_()).m_253136_());
        }

        // Each widget from the header and footer is registered with the screen so it renders and
        // takes input.
        layout.m_264134_(w -> m_142416_(w));
        layout.m_264036_();

        // Fits the list between the arranged header and footer; updateDone then enables Done,
        // because invalid was just emptied.
        list.m_93437_(f_96543_, f_96544_, layout.m_269355_(), f_96544_ - layout.m_269040_());
        updateDone();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Shows the parent without copying anything back, so Cancel and closing with Escape both
        // drop the edits.
        f_96541_.m_91152_(parent);
    }

    /**
     * The invalid check repeats the disabled state of the button, so no unparsed field is ever
     * committed.
     */
    private void done() {
        if (!invalid.isEmpty()) return;
        parent.draft.copyFrom(draft);
        // Lets the parent update its own widgets from the newly copied values before it is shown
        // again.
        parent.refreshFromDraft();
        f_96541_.m_91152_(parent);
    }

    private void updateDone() {
        // Done stays disabled while any field does not parse.
        if (doneButton != null) doneButton.f_93623_ = invalid.isEmpty();
    }

    /** A mob's display name; an unknown id falls back to the id itself. */
    private static Component nameOf(String id) {
        // Looks the id up as an entity type and uses its description; an id with no type shows as
        // literal text.
        return EntityType.m_20632_(id).map(EntityType::m_20676_).orElse(Component.m_237113_(id));
    }

    private final class MobList extends ContainerObjectSelectionList<Row> {
        MobList(Minecraft minecraft) {
            super(minecraft, f_96543_, f_96544_, layout.m_269355_(), f_96544_ - layout.m_269040_(), ITEM_HEIGHT);

            m_7085_(new HeaderRow());

            for (String id : parent.mobs()) m_7085_(new MobRow(id));
        }

        @Override
        public int m_5759_() {
            return ROW_WIDTH;
        }

        @Override
        protected int m_5756_() {
            // Puts the scrollbar 10 px right of the centred 360 px row; for a list at x 0 with
            // width 480 that is 240 + 180 + 10 = 430.
            return f_93393_ + f_93388_ / 2 + m_5759_() / 2 + 10;
        }
    }

    private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
    }

    private final class HeaderRow extends Row {
        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.m_280614_(f_96547_,
                    Component.m_237115_(KEY + "mob_details.hint").m_130940_(ChatFormatting.GRAY),
                    left, top + 2, 0xA0A0A0, false
            );

            // Right-aligns the columns: with three stats and a row width of 360, x starts at left
            // + 360 - 144 + 4 = left + 220, and the last box ends at left + 360.
            int x = left + width - DifficultySetting.MOB_STATS.length * (FIELD + GAP) + GAP;
            for (DifficultySetting setting : DifficultySetting.MOB_STATS) {
                // Column label and default value, centred over the field below.
                int cx = x + FIELD / 2;
                graphics.m_280653_(f_96547_, Component.m_237115_(KEY + setting.id() + ".short"),
                        cx, top + 2, 0xFFFFFF);
                // The world-wide value from the draft, with 1.0 when it is unset, formatted as a
                // percentage.
                graphics.m_280137_(f_96547_, setting.format(draft.valueOr(setting, 1.0)) + "%",
                        cx, top + 12, 0xA0A0A0);
                x += FIELD + GAP;
            }
        }

        @Override
        public java.util.List<? extends GuiEventListener> m_6702_() {
            return java.util.List.of();
        }

        @Override
        public java.util.List<? extends NarratableEntry> m_142437_() {
            return java.util.List.of();
        }
    }

    private final class MobRow extends Row {
        private final String id;
        private final Component name;
        private final java.util.List<EditBox> boxes = new ArrayList<>();

        MobRow(String id) {
            this.id = id;
            this.name = nameOf(id);

            for (DifficultySetting setting : DifficultySetting.MOB_STATS) {
                EditBox box = new EditBox(f_96547_, 0, 0, FIELD, 18,
                        Component.m_237115_(KEY + setting.id() + ".short"));
                // The filter admits only digits and dots, so signs and exponents cannot be typed,
                // but text such as "1.2.3" still gets through and fails to parse.
                box.m_94199_(8);
                box.m_94153_(s -> s.chars().allMatch(c -> (c >= '0' && c <= '9') || c == '.'));

                // An empty box means no override; the hint shows the value used then.
                OptionalDouble override = draft.mobOverride(id, setting);
                // Boxes with an override start with its formatted value; all other boxes start
                // empty.
                box.m_94144_(override.isPresent() ? setting.format(override.getAsDouble()) : "");
                // The greyed hint shows the world-wide value that applies while the box is empty.
                box.m_257771_(Component.m_237113_(setting.format(draft.valueOr(setting, 1.0))).m_130940_(ChatFormatting.DARK_GRAY));
                box.m_94186_(parent.editable());

                String fieldKey = id + "|" + setting.id();
                // Runs on every text change and keeps the draft, the invalid set, the text colour
                // and Done in step.
                box.m_94151_(s -> {
                    if (s.isEmpty()) {
                        invalid.remove(fieldKey);
                        // Empty text hands NaN to the draft for this mob and stat and is never
                        // flagged as invalid.
                        draft.setMob(id, setting, Double.NaN);
                    } else {
                        double value = setting.parse(s);
                        // parse signals bad text with NaN; the draft then keeps its previous value
                        // for this field.
                        if (Double.isNaN(value)) {
                            invalid.add(fieldKey);
                        } else {
                            invalid.remove(fieldKey);
                            draft.setMob(id, setting, value);
                        }
                    }
                    // Red text marks a box whose content does not parse.
                    box.m_94202_(invalid.contains(fieldKey) ? 0xFF5555 : 0xE0E0E0);
                    updateDone();
                });
                boxes.add(box);
            }
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The name is highlighted when at least one stat of this mob has an override in the
            // copied draft.
            boolean drafted = false;
            for (DifficultySetting setting : DifficultySetting.MOB_STATS) drafted |= draft.mobOverride(id, setting).isPresent();

            // The name is cut to the room left of the fields and highlighted when the mob has overrides.
            String text = f_96547_.m_92854_(name, width - DifficultySetting.MOB_STATS.length * (FIELD + GAP) - GAP).getString();
            graphics.m_280056_(f_96547_, text, left, top + 5, drafted ? 0xFFFF55 : 0xFFFFFF, false);

            // Boxes are repositioned on every render using the same column formula as the header,
            // since rows can scroll.
            int x = left + width - boxes.size() * (FIELD + GAP) + GAP;
            for (EditBox box : boxes) {
                box.m_264152_(x, top);
                box.m_88315_(graphics, mouseX, mouseY, partialTick);
                x += FIELD + GAP;
            }
        }

        @Override
        public java.util.List<? extends GuiEventListener> m_6702_() {
            // Exposing the boxes lets the list pass clicks, keys and narration on to them.
            return boxes;
        }

        @Override
        public java.util.List<? extends NarratableEntry> m_142437_() {
            return boxes;
        }
    }
}
