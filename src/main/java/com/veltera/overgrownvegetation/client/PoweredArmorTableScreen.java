/*
 * Draws and drives a four-tab container screen for the powered armor table, laid out on a fixed
 * 640×360 canvas that is scaled uniformly and centered in the window. Each frame, render maps the
 * mouse into canvas space, then renderBg draws the shared panel, tabs and slot frames before
 * dispatching to the crafting, blueprint, upgrade-tree or fitting page for the tab the menu
 * reports. While drawing, the pages record which action buttons are usable in fields that the
 * click handlers read afterwards, so a click acts on the state of the last drawn frame. Tab
 * switches and most actions reach the server as container button ids through the game mode, while
 * crafting sends a payload carrying the recipe id.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.crafting.PoweredArmorTableCrafting;
import com.veltera.overgrownvegetation.crafting.PoweredArmorTableRecipe;
import com.veltera.overgrownvegetation.crafting.PoweredArmorWorkshop;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;
import com.veltera.overgrownvegetation.item.ArmorAccessory;
import com.veltera.overgrownvegetation.item.CartridgeContents;
import com.veltera.overgrownvegetation.item.CartridgeFactor;
import com.veltera.overgrownvegetation.item.CartridgeItem;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprintItem;
import com.veltera.overgrownvegetation.item.PoweredArmorItem;
import com.veltera.overgrownvegetation.item.PoweredArmorTree;
import com.veltera.overgrownvegetation.menu.PoweredArmorTableMenu;
import com.veltera.overgrownvegetation.menu.PoweredArmorUi;
import com.veltera.overgrownvegetation.network.PoweredArmorCraftPayload;
import com.veltera.overgrownvegetation.network.ResearchSyncPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import com.veltera.overgrownvegetation.port.crafting.SizedIngredient;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * 动力装甲组装台界面：按 640×360 设计坐标绘制，分合成、蓝图、强化树、装配四个页签。
 */
public class PoweredArmorTableScreen extends AbstractContainerScreen<PoweredArmorTableMenu> {
    /**
     * One 1280×736 sprite sheet supplies the panel background and the active-tab lamp; every blit
     * passes that sheet size so the UV rectangles from PoweredArmorUi index into it.
     */
    private static final ResourceLocation UI_TEX = OvergrownVegetation.id("textures/gui/powered_armor_ui.png");
    /**
     * Prefix for every translation key on this screen; keys are built by appending a suffix such
     * as "tab.0" or "craft".
     */
    private static final String KEY = "gui.overgrown_vegetation.powered_armor_table.";

    // 动态文字的基础颜色。
    private static final int LABEL = 0xFFCFC6A8, TEXT = 0xFFE8E8DC, TEXT_DIM = 0xFF9AA090;
    /**
     * Colors are ARGB ints with full alpha; ACCENT marks the active tab, selected or completed
     * entries, and effect text.
     */
    private static final int ACCENT = 0xFF9CE39C;
    /**
     * OK and NG color counts and messages by whether a requirement is met.
     */
    private static final int OK = 0xFF7FE07F, NG = 0xFFE07F7F;

    // 槽位与按钮的框线颜色。
    private static final int EDGE_OUT = 0xFF0A0E0C;
    /**
     * Shade and light lines give slot frames a sunken edge: dark on top and left, light on bottom
     * and right.
     */
    private static final int SLOT_FILL = 0xFF151C18, SLOT_SHADE = 0xFF0C110E, SLOT_LIGHT = 0xFF3B4136;
    private static final int BTN_DARK = 0xFF0F1411;
    /**
     * Translucent white laid over a hovered inactive tab.
     */
    private static final int TAB_HOVER = 0x18FFFFFF;

    /**
     * Half-open hit test: left and top edges count, right and bottom do not, so with bx 110 and bw
     * 116 an x of 110 hits and 226 misses. Every click and hover check on this screen calls it
     * with canvas coordinates.
     */
    private static boolean in(double x, double y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    // 底图与控件按 640×360 设计坐标绘制，实际界面等比缩放居中。
    private float uiScale = 1f, originX, originY;
    /**
     * Id of the recipe picked on the crafting page; null until a row is clicked or selected()
     * falls back to the first recipe.
     */
    private ResourceLocation selectedId;
    /**
     * Index of the first recipe row shown; mouseScrolled may push it out of range and renderCraft
     * clamps it back each frame.
     */
    private int scroll;
    /**
     * Tree branch, 0 to 2, whose next level is costed and upgraded; clickTree changes it.
     */
    private int selectedBranch;

    /**
     * The canvas size is fixed at 640×360 whatever the window size.
     */
    public PoweredArmorTableScreen(PoweredArmorTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 640;
        this.imageHeight = 360;
    }

    @Override
    protected void init() {
        // Reasserted before super.init, which derives leftPos and topPos from these sizes.
        this.imageWidth = 640;
        this.imageHeight = 360;
        super.init();
        // The scale is the smaller of the two axis ratios so the whole canvas fits; for a 1000×540
        // window it is min(1.5625, 1.5) = 1.5, giving a 960×540 canvas.
        this.uiScale = Math.min(this.width / 640f,
                this.height / 360f);
        // The leftover space is split evenly; in that example originX is (1000 − 960) / 2 = 20 and
        // originY is 0.
        this.originX = (this.width - 640f * uiScale) / 2f;
        this.originY = (this.height - 360f * uiScale) / 2f;
        // Slot and widget positions stay plain canvas coordinates because the pose translation in
        // render already does the centering; a nonzero offset here would shift slots twice.
        this.leftPos = 0;
        this.topPos = 0;
    }

    /**
     * Inverse of the translate-then-scale transform used in render: with originX 20 and scale 1.5,
     * screen x 500 maps to canvas x 320.
     */
    private double toCanvasX(double x) { return (x - originX) / uiScale; }
    private double toCanvasY(double y) { return (y - originY) / uiScale; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window in screen space before the canvas transform is pushed, so the
        // margins around the scaled panel are covered too.
        g.fill(0, 0, this.width, this.height, 0xC0101015);
        // Rounded canvas mouse coordinates go to super.render, so inherited slot hover and the
        // hover checks in the page drawing all use canvas space.
        int cx = (int) Math.round(toCanvasX(mouseX));
        int cy = (int) Math.round(toCanvasY(mouseY));
        g.pose().pushPose();
        g.pose().translate(this.originX, this.originY, 0f);
        g.pose().scale(this.uiScale, this.uiScale, 1f);
        // Everything drawn by the inherited render, including the panel and slot items, lands
        // inside the scaled and translated pose.
        super.render(g, cx, cy, partialTick);
        g.pose().popPose();
        // Tooltips are drawn after popping the pose, at the real screen mouse position, so they
        // are not scaled with the canvas.
        this.renderTooltip(g, mouseX, mouseY);
        // Tooltips for drawn icons that are not real slots appear only when nothing is carried and
        // no slot is under the mouse, so they never compete with the slot tooltip.
        if (!this.menu.getCarried().isEmpty() || this.hoveredSlot != null) return;
        ItemStack hover = hoveredStack(cx, cy);
        if (!hover.isEmpty()) g.renderTooltip(this.font, hover, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Replaces the inherited background step with the panel drawing alone; the dim layer was
        // already drawn once by render.
        this.renderBg(g, partialTick, mouseX, mouseY);
    }

    /**
     * Left empty so the inherited title and inventory labels are not drawn; the inventory heading
     * is drawn by renderBg instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The panel art is stretched into the full 640×360 canvas from its region of the sheet.
        var bg = PoweredArmorUi.BG;
        g.blit(UI_TEX, 0, 0, 640, 360,
                bg.u(), bg.v(), bg.tw(), bg.th(), 1280, 736);

        renderTabs(g, mouseX, mouseY);
        g.drawString(this.font, Component.translatable("container.inventory"),
                238, PoweredArmorUi.labelY(232), LABEL, false);
        // 36–38 号槽用 26px 大框，其余为 18px 标准框。
        for (int slotIndex = 0; slotIndex < this.menu.slots.size(); slotIndex++) {
            // Inactive slots get no frame, so slots hidden on the current tab leave no empty boxes
            // behind.
            Slot s = this.menu.slots.get(slotIndex);
            if (!s.isActive()) continue;
            // These three slots are framed 5 px outside the 16 px item on each side (5 + 16 + 5 =
            // 26); the rest use a 1 px border (1 + 16 + 1 = 18).
            if (slotIndex == 36
                    || slotIndex == 37
                    || slotIndex == 38) {
                slotBox(g, s.x - 5, s.y - 5, 26, 26);
            } else {
                slotBox(g, s.x - 1, s.y - 1, 18, 18);
            }
        }
        // Any tab index other than 0, 1 or 2 falls through to the fitting page.
        switch (this.menu.tab()) {
            case 0 -> renderCraft(g, mouseX, mouseY);
            case 1 -> renderBlueprint(g, mouseX, mouseY);
            case 2 -> renderTree(g, mouseX, mouseY);
            default -> renderFit(g, mouseX, mouseY);
        }
    }

    // ── 页签 ─────────────────────────────────────────────────────────

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        // The tab index comes from the menu, so a tab click changes the page only once the menu
        // reports the new index.
        int cur = this.menu.tab();
        for (int i = 0; i < 4; i++) {
            int x = PoweredArmorUi.TAB_X[i];
            int w = PoweredArmorUi.TAB_W[i];
            boolean active = i == cur;
            // Hover highlight applies only to inactive tabs; the hit strip is 27 px tall from y
            // 22, the same box mouseClicked tests.
            boolean hover = !active && in(mouseX, mouseY, x, 22, w, 27);
            if (hover) g.fill(x + 3, 25, x + w - 3, 46, TAB_HOVER);
            // 按状态选页签文字色。
            Component label = Component.translatable(KEY + "tab." + i);
            // Centers the label within the tab width.
            int tx = x + (w - this.font.width(label)) / 2;
            int color = active ? ACCENT : hover ? TEXT : TEXT_DIM;
            g.drawString(this.font, label, tx, 32, color, true);
            if (active) {
                // The lamp sits 32 px into the active tab, just below the strip.
                var lamp = PoweredArmorUi.LAMP;
                g.blit(UI_TEX, x + 32, 49, lamp.w(), lamp.h(),
                        lamp.u(), lamp.v(), lamp.tw(), lamp.th(),
                        1280, 736);
            }
        }
    }

    // ── 合成 ─────────────────────────────────────────────────────────

    private List<RecipeHolder<PoweredArmorTableRecipe>> recipes() {
        // Without a client level there is no recipe manager, and the empty list makes callers
        // behave as if no recipes exist.
        if (this.minecraft == null || this.minecraft.level == null) return List.of();
        return PoweredArmorTableCrafting.recipes(this.minecraft.level.getRecipeManager());
    }

    /**
     * Requires a non-empty list; every caller checks isEmpty first. When the stored id is null or
     * no longer in the list, the first recipe becomes the selection and its id is stored.
     */
    private RecipeHolder<PoweredArmorTableRecipe> selected(List<RecipeHolder<PoweredArmorTableRecipe>> list) {
        for (var h : list) if (h.id().equals(this.selectedId)) return h;
        var h = list.get(0);
        this.selectedId = h.id();
        return h;
    }

    private List<ItemStack> inv() {
        // Only the player's main inventory list is used for material counts on every page.
        return this.minecraft != null && this.minecraft.player != null
                ? this.minecraft.player.getInventory().items : List.of();
    }

    private void renderCraft(GuiGraphics g, int mouseX, int mouseY) {
        var list = this.recipes();
        // The empty-list message is centered at x 319 and vertically halfway between the list top
        // at 56 and the inventory label line.
        if (list.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable(KEY + "empty"),
                    319,
                    (56 + PoweredArmorUi.labelY(232)) / 2,
                    TEXT_DIM);
            return;
        }
        var current = selected(list);
        // Clamps scroll to 0..size−5: with 8 recipes the maximum is 3, showing entries 3 to 7;
        // with 3 recipes size−5 is −2 and the outer max keeps it at 0.
        this.scroll = Math.max(0, Math.min(this.scroll, list.size() - 5));

        // At most five rows, each 24 px tall on a 26 px pitch, starting at y 60.
        for (int i = 0; i < 5 && this.scroll + i < list.size(); i++) {
            var entry = list.get(this.scroll + i);
            int y = 60 + i * 26;
            // Identity comparison works because selected() returns an element of this same list.
            boolean sel = entry == current;
            boolean hover = in(mouseX, mouseY, 110, y, 116, 24);
            button(g, 110, y, 116, 24, sel ? Look.SELECTED : hover ? Look.HOVER : Look.NORMAL);
            g.renderItem(entry.value().result(), 114, y + 4);
            // A locked recipe stays dim even when selected, so the selection color never hides the
            // lock state.
            int nameColor = isLocked(entry.id()) ? TEXT_DIM : sel ? ACCENT : TEXT;
            g.drawString(this.font, trim(listName(entry.value()), 88),
                    134, y + 8, nameColor, true);
        }
        // The range label is 1-based: scroll 3 of 8 recipes reads "4-8 / 8".
        if (list.size() > 5) {
            String pos = (this.scroll + 1) + "-" + Math.min(list.size(), this.scroll + 5)
                    + " / " + list.size();
            g.drawString(this.font, pos, 112, 192, TEXT_DIM, false);
        }
        // The detail pane always shows the selected recipe, even when it is scrolled out of the
        // visible rows.
        renderDetail(g, current, mouseX, mouseY);
    }

    private void renderDetail(GuiGraphics g, RecipeHolder<PoweredArmorTableRecipe> holder, int mouseX, int mouseY) {
        var recipe = holder.value();
        ItemStack result = recipe.result();
        // 结果物品放大两倍绘制。
        g.pose().pushPose();
        // The doubled 16 px icon fills a 32×32 area at (246, 60), the same box hoveredStack tests
        // for the result tooltip.
        g.pose().translate(246f, 60f, 0f);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(result, 0, 0);
        g.pose().popPose();
        g.drawString(this.font, trim(result.getHoverName(), 246),
                284, 66, TEXT, true);
        // The count line appears only for results of more than one item.
        if (result.getCount() > 1) {
            g.drawString(this.font, "x" + result.getCount(), 284, 78, TEXT_DIM, false);
        }
        g.drawString(this.font, Component.translatable(KEY + "materials"), 246,
                PoweredArmorUi.labelY(112), LABEL, false);

        var inv = inv();
        var ings = recipe.ingredients();
        // Only the first four ingredients get rows, 19 px apart from y 112; hoveredStack uses the
        // same limit and spacing.
        for (int i = 0; i < Math.min(4, ings.size()); i++) {
            var ing = ings.get(i);
            int y = 112 + i * 19;
            slotBox(g, 246, y, 18, 18);
            var st = shown(ing);
            g.renderItem(st, 246 + 1, y + 1);
            // The owned amount is counted by PoweredArmorTableCrafting.count over the player's
            // main inventory.
            int have = PoweredArmorTableCrafting.count(ing.ingredient(), inv);
            String count = have + " / " + ing.count();
            // The count is right-aligned to end at x 530, and the name is trimmed to the gap
            // between x 268 and the count with 6 px to spare.
            int countX = 530 - this.font.width(count);
            g.drawString(this.font, trim(st.getHoverName(), countX - 268 - 6),
                    268, y + 5, TEXT, false);
            g.drawString(this.font, count, countX, y + 5, have >= ing.count() ? OK : NG, true);
        }
        boolean locked = isLocked(holder.id());
        // Crafting needs both an unlocked recipe and all ingredients; the lock is tested first so
        // the reason text below can prefer "locked".
        boolean ok = !locked && PoweredArmorTableCrafting.hasAll(recipe, inv);
        // Hover styling is applied only to an enabled button, so a disabled one never lights up.
        boolean hover = ok && in(mouseX, mouseY, 246, 192,
                80, 18);
        button(g, 246, 192, 80,
                18, !ok ? Look.DISABLED : hover ? Look.HOVER : Look.NORMAL);
        Component label = Component.translatable(KEY + "craft");
        g.drawString(this.font, label,
                246 + (80 - this.font.width(label)) / 2,
                197, ok ? TEXT : TEXT_DIM, ok);
        if (!ok) {
            // When both apply, the lock is reported rather than the missing materials.
            String reason = locked ? "locked" : "missing";
            g.drawString(this.font, Component.translatable(KEY + reason),
                    334, 197, NG, false);
        }
    }

    private static Component listName(PoweredArmorTableRecipe recipe) {
        // An empty label falls back to the result item's name; otherwise the label is used as a
        // translation key.
        return recipe.label().isEmpty() ? recipe.result().getHoverName()
                : Component.translatable(recipe.label());
    }

    // 多个候选物品时按秒轮播展示。
    private static ItemStack shown(SizedIngredient ing) {
        // An empty candidate list yields an empty stack, so renderItem draws nothing.
        ItemStack[] stacks = ing.ingredient().getItems();
        if (stacks.length == 0) return ItemStack.EMPTY;
        // Whole seconds from Util.getMillis pick the candidate, so the icon changes once per
        // second: with three candidates at 7000 ms it shows index 7 % 3 = 1.
        return stacks[(int) ((Util.getMillis() / 1000L) % stacks.length)];
    }

    /**
     * 按客户端研究缓存判断：第一个解锁该配方的节点未完成时视为锁定。
     */
    private static boolean isLocked(ResourceLocation id) {
        // Comparison is on the full "namespace:path" string of the recipe id.
        String target = id.toString();
        // Nodes are scanned in the order ClientResearch.nodes() returns them, and the first node
        // listing this recipe decides; a recipe that no node lists is never locked.
        for (ResearchSyncPayload.NodeView node : ClientResearch.nodes()) {
            for (String unlocked : node.unlocks()) {
                // Entries without a namespace are given this mod's namespace, so "plate" compares
                // as "overgrown_vegetation:plate".
                String normalized = unlocked.contains(":") ? unlocked
                        : "overgrown_vegetation:" + unlocked;
                if (normalized.equals(target)) return !ClientResearch.isUnlocked(node.id());
            }
        }
        return false;
    }

    // ── 强化树 ───────────────────────────────────────────────────────

    private enum NodeState { LOCKED, NEXT, DONE }

    private void renderTree(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, Component.translatable(KEY + "work"), 112,
                PoweredArmorUi.labelY(70), LABEL, false);
        // Without a powered armor item in the work slot the tree still draws, every node locked,
        // from the NONE tree.
        ItemStack stack = this.menu.workStack();
        boolean powered = stack.getItem() instanceof PoweredArmorItem;
        renderArmorInfo(g, stack, 112, 104);
        var tree = powered ? PoweredArmorItem.tree(stack) : PoweredArmorTree.NONE;
        var table = DesignData.gear().poweredArmor();
        int maxLevel = table.maxLevel();
        // Three columns at x 232, 332 and 432, each 90 px wide.
        for (int branch = 0; branch < 3; branch++) {
            int x = 232 + branch * 100;
            Component name = Component.translatable(KEY + "branch." + branch);
            g.drawString(this.font, name, x + (90 - this.font.width(name)) / 2,
                    59, LABEL, true);
            int level = tree.level(branch);
            for (int lvl = 1; lvl <= maxLevel; lvl++) {
                // Level rows are 26 px tall on a 34 px pitch; the 8 px gap holds the connector
                // line.
                int y = 72 + (lvl - 1) * 34;
                // With maxLevel 5 and branch level 2, levels 1 and 2 are DONE, level 3 is NEXT and
                // levels 4 and 5 are LOCKED.
                NodeState s = !powered ? NodeState.LOCKED
                        : lvl <= level ? NodeState.DONE
                        : lvl == level + 1 ? NodeState.NEXT : NodeState.LOCKED;
                // The ring marks the next level of the selected branch, capped at maxLevel so a
                // fully upgraded branch rings its top node.
                boolean sel = powered && branch == this.selectedBranch
                        && lvl == Math.min(level + 1, maxLevel);
                boolean hover = in(mouseX, mouseY, x, y, 90, 26);
                node(g, x, y, 90, 26, s, sel, hover);
                int textColor = s == NodeState.DONE ? ACCENT : s == NodeState.NEXT ? TEXT : TEXT_DIM;
                g.drawString(this.font, "Lv" + lvl, x + 6, y + 9, textColor, true);
                g.drawString(this.font, effectText(branch, lvl, table), x + 28, y + 9,
                        textColor, false);
                if (lvl < maxLevel) {
                    int cx = x + 45;
                    // The connector below level lvl turns green only when lvl+1 is also done: at
                    // branch level 2 the line under Lv1 is green and the one under Lv2 is not.
                    g.fill(cx - 1, y + 26, cx + 1, y + 34, lvl < level ? 0xFF5FA05A : SLOT_LIGHT);
                }
            }
        }
        // Cleared before the early returns so a true value from an earlier frame can never let
        // clickTree send an upgrade for the current state.
        this.upgradeEnabled = false;
        if (!powered) {
            // An empty work slot gets a dim prompt, while a non-powered item gets a red notice.
            String key = stack.isEmpty() ? "put_armor" : "tree_powered_only";
            g.drawString(this.font, Component.translatable(KEY + key),
                    232, 175, stack.isEmpty() ? TEXT_DIM : NG, false);
            return;
        }

        int next = tree.level(this.selectedBranch);
        var name = Component.translatable(KEY + "branch." + this.selectedBranch);
        // A null cost for the level after the current one is treated as fully upgraded.
        var cost = table.cost(next + 1);
        if (cost == null) {
            g.drawString(this.font, Component.translatable(KEY + "maxed", name),
                    232, 175, LABEL, false);
            button(g, 446, 186,
                    76, 18, Look.DISABLED);
            centered(g, Component.translatable(KEY + "upgrade"),
                    446, 186, 76,
                    TEXT_DIM, false);
            return;
        }
        g.drawString(this.font, Component.translatable(KEY + "cost", name, next + 1), 232, 175, LABEL, false);
        int have = ClientResearch.points();
        // Points come from the client research cache.
        boolean pointsOk = have >= cost.points();
        Component points = Component.translatable(KEY + "points", have, cost.points());
        g.drawString(this.font, points, 232, 189, pointsOk ? OK : NG, true);
        // Cost items start at x 300 or 8 px after the points text, whichever is further right; the
        // value is saved so hoveredTreeCost tests the same positions.
        int costX = Math.max(300, 232 + this.font.width(points) + 8);
        this.costItemsX = costX;
        var materials = PoweredArmorWorkshop.materials(cost, this.selectedBranch);
        var inv = inv();
        for (int i = 0; i < materials.size(); i++) {
            // Material slots are spaced 52 px apart to leave room for each "have / need" label.
            int slotX = costX + i * 52;
            var ing = materials.get(i);
            slotBox(g, slotX, 184, 18, 18);
            g.renderItem(shown(ing), slotX + 1, 185);
            int have2 = PoweredArmorTableCrafting.count(ing.ingredient(), inv);
            g.drawString(this.font, have2 + " / " + ing.count(), slotX + 21, 189,
                    have2 >= ing.count() ? OK : NG, true);
        }
        // Upgrading needs both enough points and all materials in the main inventory.
        boolean ingredientsOk = PoweredArmorTableCrafting.hasAll(materials, inv);
        boolean canUpgrade = pointsOk && ingredientsOk;
        this.upgradeEnabled = canUpgrade;
        boolean hover = canUpgrade && in(mouseX, mouseY, 446, 186,
                76, 18);
        button(g, 446, 186, 76,
                18, !canUpgrade ? Look.DISABLED : hover ? Look.HOVER : Look.NORMAL);
        centered(g, Component.translatable(KEY + "upgrade"),
                446, 186, 76,
                canUpgrade ? TEXT : TEXT_DIM, canUpgrade);
        if (!canUpgrade) {
            // Missing points are reported before missing materials.
            g.drawString(this.font, Component.translatable(KEY + (pointsOk ? "missing" : "no_points")), 232, 208, NG, false);
        }
    }

    private static Component effectText(int branch, int level, GearTable.PoweredArmor table) {
        // Branch 0 reads defense, branch 1 piercing, and any other branch durability.
        double value = switch (branch) {
            case 0 -> table.defensePerLevel();
            case 1 -> table.piercingPerLevel();
            default -> table.durabilityPerLevel();
        };
        // The shown effect is the cumulative bonus at that level: with a per-level value of 0.05,
        // level 3 passes 0.15 to PoweredArmorItem.percent.
        return Component.translatable(KEY + "effect." + branch, PoweredArmorItem.percent(level * value));
    }

    // ── 蓝图 ─────────────────────────────────────────────────────────

    /**
     * 工作槽物品的名称；动力装甲另列三条分支的等级。
     */
    private void renderArmorInfo(GuiGraphics g, ItemStack armor, int x, int y) {
        // Three outcomes: an empty-slot prompt, the name plus a red not-powered note, or the name
        // plus the three branch levels.
        if (armor.isEmpty()) {
            g.drawString(this.font, Component.translatable(KEY + "put_armor_short"),
                    x, y, TEXT_DIM, false);
            return;
        }
        if (!(armor.getItem() instanceof PoweredArmorItem)) {
            drawWrapped(g, armor.getHoverName(), x, y, 112, TEXT);
            g.drawString(this.font, Component.translatable(KEY + "not_powered"),
                    x, y + 30, NG, false);
            return;
        }
        // The name takes up to two 12 px lines, which is why the lines below start at y+30.
        drawWrapped(g, armor.getHoverName(), x, y, 112, TEXT);
        var tree = PoweredArmorItem.tree(armor);
        for (int branch = 0; branch < 3; branch++) {
            // Each branch level is drawn in the accent color above zero and dim at zero.
            g.drawString(this.font,
                    Component.translatable(KEY + "level_line",
                            Component.translatable(KEY + "branch." + branch), tree.level(branch)),
                    x, y + 30 + branch * 12, tree.level(branch) > 0 ? ACCENT : TEXT_DIM, false);
        }
    }

    private void drawWrapped(GuiGraphics g, Component text, int x, int y, int width, int color) {
        // Wraps to the given width but keeps only the first two lines; further text is dropped.
        List<FormattedCharSequence> lines = this.font.split(text, width);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(this.font, lines.get(i), x, y + i * 12, color, false);
        }
    }

    private void renderBlueprint(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, Component.translatable(KEY + "work"), 112,
                PoweredArmorUi.labelY(70), LABEL, false);
        g.drawString(this.font, Component.translatable(KEY + "blueprint"),
                300, PoweredArmorUi.labelY(70), LABEL, false);
        // The left column repeats the tree page's armor info at the same position, with an arrow
        // leading to the blueprint inspector.
        ItemStack armor = this.menu.workStack();
        ItemStack blueprint = this.menu.blueprintStack();
        renderArmorInfo(g, armor, 112, 104);
        arrow(g, 246, 79);

        // A null result with a non-empty blueprint stack is shown as a blank blueprint.
        var data = PoweredArmorBlueprintItem.data(blueprint);
        int inspectX = 300;
        int y = 104;
        if (blueprint.isEmpty()) {
            g.drawString(this.font, Component.translatable(KEY + "put_blueprint"), inspectX, y, TEXT_DIM, false);
        } else if (data == null) {
            g.drawString(this.font, Component.translatable(KEY + "blank"), inspectX, y, TEXT, false);
        } else {
            // Filled blueprints show their part name with the mark number appended, then the three
            // recorded branch levels.
            g.drawString(this.font, PoweredArmorBlueprintItem.partName(data.part()).copy().append(" Mk." + data.mk()),
                    inspectX, y, TEXT, false);
            for (int branch = 0; branch < 3; branch++) {
                int level = data.tree().level(branch);
                g.drawString(this.font, Component.translatable(KEY + "level_line", Component.translatable(KEY + "branch." + branch),
                        level), inspectX, y + 18 + branch * 12, level > 0 ? ACCENT : TEXT_DIM, false);
            }
        }
        String copyBlocked = null;
        // Copy checks run in order: powered armor first, then a blueprint present, then a part
        // match. A blank blueprint passes the part check because data is null.
        if (!(armor.getItem() instanceof PoweredArmorItem)) {
            copyBlocked = "put_armor_short";
        } else if (blueprint.isEmpty()) {
            copyBlocked = "put_blueprint";
        } else if (data != null && !data.part().equals(((PoweredArmorItem) armor.getItem()).getType().getName())) {
            copyBlocked = "wrong_part";
        }
        boolean canCopy = copyBlocked == null;
        // Stored for clickBlueprint, which sends button id 20 only while this is true.
        this.copyEnabled = canCopy;
        boolean copyHover = canCopy && in(mouseX, mouseY, 300,
                168, 92, 18);
        button(g, 300, 168,
                92, 18,
                !canCopy ? Look.DISABLED : copyHover ? Look.HOVER : Look.NORMAL);
        centered(g, Component.translatable(KEY + "copy"), 300,
                168, 92,
                canCopy ? TEXT : TEXT_DIM, canCopy);
        // Reasons starting with "put_" are not repeated under the button because the empty-slot
        // prompt already shows elsewhere on the page.
        if (copyBlocked != null && !copyBlocked.startsWith("put_")) {
            g.drawString(this.font, Component.translatable(KEY + copyBlocked),
                    300, 190, NG, false);
        }

        int rebuildX = 404;
        g.drawString(this.font, Component.translatable(KEY + "rebuild_head"),
                rebuildX, PoweredArmorUi.labelY(74), LABEL, false);
        String blocked = null;
        RecipeHolder<PoweredArmorTableRecipe> recipe = null;
        var inv = inv();
        // Rebuilding needs a filled blueprint; without one the hint text takes the material area.
        if (data == null) {
            blocked = blueprint.isEmpty() ? "put_blueprint" : "blank_cannot";
            drawWrapped(g, Component.translatable(KEY + "rebuild_hint"), rebuildX, 76, 126, TEXT_DIM);
        } else if (this.minecraft != null && this.minecraft.level != null) {
            // The rebuild recipe is looked up from the blueprint data through the level's recipe
            // manager.
            recipe = PoweredArmorWorkshop.rebuildRecipe(
                    this.minecraft.level.getRecipeManager(), data);
            if (recipe == null) blocked = "no_recipe";
            else {
                // Rows list the merged materials, while the hasAll check below uses the unmerged
                // list.
                var mats = merged(recipe.value().rebuildMaterials());
                for (int i = 0; i < Math.min(4, mats.size()); i++) {
                    var ing = mats.get(i);
                    // Up to four rows from y 74 on a 19 px pitch; hoveredRebuildRow uses the same
                    // layout.
                    int material = 74 + i * 19;
                    slotBox(g, rebuildX, material, 18, 18);
                    ItemStack st = shown(ing);
                    g.renderItem(st, rebuildX + 1, material + 1);
                    int have = PoweredArmorTableCrafting.count(ing.ingredient(), inv);
                    String count = have + " / " + ing.count();
                    // Counts end at x 530, and names are trimmed to the space between x 426 and 4
                    // px before the count.
                    int countX = 530 - this.font.width(count);
                    g.drawString(this.font, trim(st.getHoverName(), countX - rebuildX - 26),
                            rebuildX + 22, material + 5, TEXT, false);
                    g.drawString(this.font, count, countX, material + 5,
                            have >= ing.count() ? OK : NG, true);
                }
                // A locked recipe is reported ahead of missing materials.
                if (isLocked(recipe.id())) blocked = "locked";
                else if (!PoweredArmorTableCrafting.hasAll(recipe.value().rebuildMaterials(), inv)) {
                    blocked = "missing";
                }
            }
        }
        boolean canRebuild = blocked == null;
        // Stored for clickBlueprint, which sends button id 21 only while this is true.
        this.rebuildEnabled = canRebuild;
        boolean rebuildHover = canRebuild && in(mouseX, mouseY, rebuildX, 168,
                120, 18);
        button(g, rebuildX, 168, 120, 18,
                !canRebuild ? Look.DISABLED : rebuildHover ? Look.HOVER : Look.NORMAL);
        centered(g, Component.translatable(KEY + "rebuild"),
                rebuildX, 168, 120,
                canRebuild ? TEXT : TEXT_DIM, canRebuild);
        // Neither "put_" prompts nor the blank-blueprint case get a red reason line; the hint text
        // already covers a blank blueprint.
        if (blocked != null && !blocked.startsWith("put_") && !blocked.equals("blank_cannot")) {
            g.drawString(this.font, Component.translatable(KEY + blocked),
                    rebuildX, 190, NG, false);
        }
    }

    // 单一物品相同的材料合并为一行，数量相加。
    private static List<SizedIngredient> merged(List<SizedIngredient> mats) {
        // Quadratic scan that keeps first-seen order.
        List<SizedIngredient> result = new ArrayList<>();
        for (var material : mats) {
            ItemStack[] stacks = material.ingredient().getItems();
            boolean same = false;
            for (int i = 0; i < result.size(); i++) {
                var other = result.get(i).ingredient().getItems();
                // Only ingredients with exactly one candidate merge, and only when item and
                // components match; multi-candidate ingredients always keep their own row. The
                // first entry's ingredient is kept and counts add, so [iron×2, gold×1, iron×3]
                // becomes [iron×5, gold×1].
                if (stacks.length == 1 && other.length == 1
                        && ItemStack.isSameItemSameComponents(stacks[0], other[0])) {
                    result.set(i, new SizedIngredient(
                            result.get(i).ingredient(), result.get(i).count() + material.count()));
                    same = true;
                    break;
                }
            }
            if (!same) result.add(material);
        }
        return result;
    }

    private static void arrow(GuiGraphics g, int x, int y) {
        int fill = 0xFF8A907E;
        // A shadow one pixel right and down sits under the 30 px shaft.
        g.fill(x + 1, y + 4, x + 31, y + 6, EDGE_OUT);
        g.fill(x, y + 3, x + 30, y + 5, fill);
        // The head is five one-pixel columns that shrink by two pixels each, heights 10, 8, 6, 4
        // and 2, centered on the shaft.
        for (int i = 0; i < 5; i++) {
            g.fill(x + 30 + i, y - 1 + i, x + 31 + i, y + 9 - i, fill);
        }
    }

    private void centered(GuiGraphics g, Component text, int x, int y, int w, int color, boolean shadow) {
        // Horizontally centered within w; the fixed 5 px drop puts text in the middle of the 18 px
        // buttons every caller passes.
        g.drawString(this.font, text, x + (w - this.font.width(text)) / 2, y + 5, color, shadow);
    }

    // ── 装配 ─────────────────────────────────────────────────────────

    private static final int FIT_EFFECT_LINES = 6;
    /**
     * Starts at 300, the minimum renderTree ever stores, until a tree frame has been drawn.
     */
    private int costItemsX = 300;
    /**
     * Each flag is written while its page draws and read when the matching button is clicked, so a
     * click uses the state from the last drawn frame.
     */
    private boolean upgradeEnabled, copyEnabled, rebuildEnabled, insertEnabled, attachEnabled;
    /**
     * One detach flag per socket: cartridge, accessory, extension.
     */
    private final boolean[] detachEnabled = new boolean[3];

    private void renderFit(GuiGraphics g, int mouseX, int mouseY) {
        var table = DesignData.gear().poweredArmor();
        ItemStack armor = this.menu.workStack();
        boolean powered = armor.getItem() instanceof PoweredArmorItem;
        // Cartridge and extension are read only from powered armor, while an accessory is looked
        // up on any work item.
        CartridgeContents cartridge = powered ? PoweredArmorItem.cartridge(armor) : null;
        ArmorAccessory accessory = ArmorAccessory.attached(armor, ArmorAccessory.Kind.ACCESSORY);
        ArmorAccessory extension = powered ? ArmorAccessory.attached(armor, ArmorAccessory.Kind.EXTENSION) : null;

        g.drawString(this.font, Component.translatable(KEY + "work"),
                112, PoweredArmorUi.labelY(70), LABEL, false);
        int infoX = 112;
        int infoY = 104;
        if (armor.isEmpty()) {
            g.drawString(this.font, Component.translatable(KEY + "put_armor_any"),
                    infoX, infoY, TEXT_DIM, false);
        } else {
            drawWrapped(g, armor.getHoverName(), infoX, infoY, 112, TEXT);
            g.drawString(this.font, Component.translatable(KEY + "fit_effects"),
                    infoX, infoY + 30, LABEL, false);
            // Effects are listed in a fixed order: cartridge factor lines, an empty-cartridge
            // marker, then accessory and extension effects.
            var effects = new ArrayList<Component>();
            if (cartridge != null) {
                effects.addAll(effectLines(cartridge, table));
                if (cartridge.isEmpty()) {
                    effects.add(Component.translatable(KEY + "cartridge_empty"));
                }
            }
            if (accessory != null) effects.add(accessory.effect());
            if (extension != null) effects.add(extension.effect());
            if (effects.isEmpty()) {
                g.drawString(this.font, Component.translatable(KEY + "fit_none"),
                        infoX, infoY + 42, TEXT_DIM, false);
            }
            for (int i = 0; i < effects.size() && i < FIT_EFFECT_LINES; i++) {
                // 超过六条时，第六行改为显示剩余条数。
                Component text = i == FIT_EFFECT_LINES - 1 && effects.size() > FIT_EFFECT_LINES
                        ? Component.translatable(KEY + "fit_more", effects.size() - i)
                        : effects.get(i);
                g.drawString(this.font, text, infoX, infoY + 42 + i * 12, ACCENT, false);
            }
        }

        int thingX = 248;
        g.drawString(this.font, Component.translatable(KEY + "attach_thing"),
                thingX, PoweredArmorUi.labelY(70), LABEL, false);
        ItemStack thing = this.menu.attachStack();
        // Both lookups run on the attach stack; when it is a cartridge the cartridge branch below
        // wins.
        ArmorAccessory thingAccessory = ArmorAccessory.of(thing);
        CartridgeContents incomingCartridge = thing.getItem() instanceof CartridgeItem
                ? CartridgeItem.contents(thing) : null;
        int thingInfoX = 282;
        if (incomingCartridge != null) {
            // Shows the cartridge's factor total against capacity and the per-item factor
            // percentage.
            g.drawString(this.font, Component.translatable(KEY + "cartridge_total",
                    incomingCartridge.total(), table.cartridgeCapacity(),
                    PoweredArmorItem.percent(table.factorPerItem())),
                    thingInfoX, 77, TEXT, false);
            g.drawString(this.font, Component.translatable(KEY + "cartridge_placement"),
                    thingInfoX, 89, TEXT_DIM, false);
            renderFactorRows(g, incomingCartridge, table);
        } else if (thingAccessory != null) {
            g.drawString(this.font, thing.getHoverName(), thingInfoX, 77, TEXT, false);
            g.drawString(this.font, thingAccessory.forPart(), thingInfoX, 89, TEXT_DIM, false);
            g.drawString(this.font, Component.translatable(KEY + "effect_label"),
                    thingX, 106, LABEL, false);
            g.drawString(this.font, thingAccessory.effect(), thingX, 118,
                    ACCENT, false);
            g.drawString(this.font, Component.translatable(KEY + (
                    thingAccessory.kind() == ArmorAccessory.Kind.ACCESSORY
                            ? "guide.accessory" : "guide.extension")),
                    thingX, 136, TEXT_DIM, false);
            // The swap notice appears only when the same kind is already attached and the new item
            // reports that this armor can hold it.
            var previous = ArmorAccessory.attached(armor, thingAccessory.kind());
            if (previous != null && thingAccessory.canHold(armor) == ArmorAccessory.Fit.OK) {
                g.drawString(this.font, Component.translatable(KEY + "will_swap",
                        previous.item().getDescription()), thingX, 150,
                        TEXT_DIM, false);
            }
        } else {
            // 未放入物品时列出三类可装配物品的说明。
            g.drawString(this.font, Component.translatable(KEY + "put_attach"),
                    thingInfoX, 84, TEXT_DIM, false);
            // Three guide keys, one per kind of attachable item, listed 14 px apart.
            String[] guides = {"guide.cartridge", "guide.accessory", "guide.extension"};
            for (int i = 0; i < guides.length; i++) {
                g.drawString(this.font, Component.translatable(KEY + guides[i]),
                        thingX, 106 + i * 14, TEXT_DIM, false);
            }
        }
        g.drawString(this.font, Component.translatable(KEY + (incomingCartridge != null
                ? "fit_hint" : "fit_hint_no_cartridge")), thingX, 186, TEXT_DIM, false);

        ItemStack insertStack = this.menu.factorStack();
        // A cartridge counts as full once its total reaches capacity, which disables inserting.
        boolean full = incomingCartridge != null
                && incomingCartridge.total() >= table.cartridgeCapacity();
        // Inserting needs a cartridge in the attach slot and something in the factor slot;
        // clickFit sends button id 30 only while this holds.
        boolean canInsert = incomingCartridge != null && !insertStack.isEmpty() && !full;
        this.insertEnabled = canInsert;
        boolean insertHover = canInsert && in(mouseX, mouseY, 270, 196,
                60, 18);
        button(g, 270, 196, 60, 18,
                !canInsert ? Look.DISABLED : insertHover ? Look.HOVER : Look.NORMAL);
        centered(g, Component.translatable(KEY + "insert"), 270,
                196, 60, canInsert ? TEXT : TEXT_DIM, canInsert);
        // The full notice is shown only when there is actually something to insert.
        if (full && !insertStack.isEmpty()) {
            g.drawString(this.font, Component.translatable(KEY + "full"), 336,
                    201, NG, false);
        }

        int socketX = 430;
        g.drawString(this.font, Component.translatable(KEY + "to_armor"), socketX,
                PoweredArmorUi.labelY(70), LABEL, false);
        // Whether attaching is allowed comes from PoweredArmorWorkshop.canAttach; its result also
        // picks the refusal text.
        var why = PoweredArmorWorkshop.canAttach(armor, thing);
        boolean canAttach = why == PoweredArmorWorkshop.Result.OK;
        this.attachEnabled = canAttach;
        // For a cartridge, swapping means the armor already has one; for an accessory or
        // extension, it means something of the same kind is attached.
        boolean replaces = incomingCartridge != null ? cartridge != null
                : thingAccessory != null && ArmorAccessory.attached(armor, thingAccessory.kind()) != null;
        // Allowed attaches read "swap" or "attach"; with nothing to attach the plain label is
        // dimmed, and otherwise the refusal reason is shown in red.
        Component action = canAttach
                ? Component.translatable(KEY + (replaces ? "swap" : "attach"))
                : thing.isEmpty() ? Component.translatable(KEY + "attach")
                : attachReason(why, thingAccessory);
        boolean attachHover = canAttach && in(mouseX, mouseY, socketX, 70,
                96, 18);
        button(g, socketX, 70, 96,
                18, !canAttach ? Look.DISABLED : attachHover ? Look.HOVER : Look.NORMAL);
        centered(g, action, socketX, 70, 96,
                canAttach ? TEXT : thing.isEmpty() ? TEXT_DIM : NG, canAttach);

        g.drawString(this.font, Component.translatable(KEY + "sockets"), socketX,
                PoweredArmorUi.labelY(104), LABEL, false);
        Component none = Component.translatable(KEY + "socket_none");
        // Cartridge socket text is none for non-powered armor, the empty marker, or the factor
        // total.
        Component cartridgeText = cartridge == null ? none
                : cartridge.isEmpty() ? Component.translatable(KEY + "cartridge_empty")
                : Component.translatable(KEY + "socket_factors", cartridge.total());
        // The accessory socket is compatible with any work item, while the cartridge and extension
        // sockets need powered armor.
        renderSocket(g, mouseX, mouseY, 0, "socket.cartridge", !armor.isEmpty(), powered,
                cartridgeText, cartridge != null, thing.isEmpty());
        renderSocket(g, mouseX, mouseY, 1, "socket.accessory", !armor.isEmpty(), !armor.isEmpty(),
                accessory != null ? Component.translatable(accessory.shortKey()) : none,
                accessory != null, thing.isEmpty());
        renderSocket(g, mouseX, mouseY, 2, "socket.extension", !armor.isEmpty(), powered,
                extension != null ? Component.translatable(extension.shortKey()) : none,
                extension != null, thing.isEmpty());
    }

    private void renderFactorRows(GuiGraphics g, CartridgeContents contents, GearTable.PoweredArmor table) {
        int x = 248;
        // One row per factor in enum order, 16 px apart from y 104.
        CartridgeFactor[] factors = CartridgeFactor.values();
        for (int i = 0; i < factors.length; i++) {
            CartridgeFactor factor = factors[i];
            int y = 104 + i * 16;
            g.pose().pushPose();
            g.pose().translate(x, y, 0f);
            // Icons are drawn at 0.75 scale, so each takes 12 px.
            g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(new ItemStack(factor.item()), 0, 0);
            g.pose().popPose();
            int count = contents.count(factor);
            int color = count > 0 ? TEXT : TEXT_DIM;
            g.drawString(this.font, Component.translatable(KEY + "factor_row",
                    Component.translatable(factor.nameKey()),
                    Component.translatable(factor.targetKey())), x + 16, y + 2, color, false);
            String countText = String.valueOf(count);
            // The count is right-aligned to x 372; a nonzero count adds its reduction, count times
            // the per-item factor, as a percentage after a minus sign.
            g.drawString(this.font, countText, 372 - this.font.width(countText),
                    y + 2, count > 0 ? ACCENT : TEXT_DIM, true);
            if (count > 0) {
                g.drawString(this.font, "-" + PoweredArmorItem.percent(count * table.factorPerItem()) + "%",
                        378, y + 2, ACCENT, false);
            }
        }
    }

    private void renderSocket(GuiGraphics g, int mouseX, int mouseY, int index, String key,
            boolean hasArmor, boolean compatible, Component name, boolean occupied,
            boolean thingIsEmpty) {
        int x = 430;
        // Sockets are 98×32 boxes at y 104, 140 and 176; clickFit and hoveredSocket assume the
        // same 36 px pitch.
        int y = 104 + index * 36;
        g.fill(x, y, x + 98,
                y + 32, EDGE_OUT);
        g.fill(x + 1, y + 1, x + 98 - 1,
                y + 32 - 1, compatible ? 0xFF1A221C : 0xFF121612);
        g.drawString(this.font, Component.translatable(KEY + key), x + 4, y + 4,
                compatible ? LABEL : TEXT_DIM, false);

        // Detaching needs a compatible, occupied socket and an empty attach slot.
        boolean canDetach = compatible && occupied && thingIsEmpty;
        // Written before the early returns, so an empty work slot or incompatible socket also
        // clears the flag.
        this.detachEnabled[index] = canDetach;
        if (!hasArmor) return;
        if (!compatible) {
            g.drawString(this.font, Component.translatable(KEY + "powered_only"),
                    x + 4, y + 18, TEXT_DIM, false);
            return;
        }
        g.drawString(this.font, name, x + 4, y + 18, occupied ? ACCENT : TEXT_DIM, false);
        // The detach button sits 7 px down inside the socket, at x 494 near its right edge.
        int buttonY = y + 7;
        boolean hover = canDetach && in(mouseX, mouseY, 494, buttonY,
                32, 18);
        button(g, 494, buttonY, 32, 18,
                !canDetach ? Look.DISABLED : hover ? Look.HOVER : Look.NORMAL);
        centered(g, Component.translatable(KEY + "detach"), 494, buttonY,
                32, canDetach ? TEXT : TEXT_DIM, canDetach);
    }

    private Component attachReason(PoweredArmorWorkshop.Result why, ArmorAccessory incoming) {
        // Known refusal reasons get their own text; any other result falls back to the plain
        // attach label.
        return switch (why) {
            case NO_ARMOR -> Component.translatable(KEY + "why.no_armor");
            case NOT_POWERED -> Component.translatable(KEY + "powered_only");
            // A wrong-part refusal shows which part the incoming accessory is meant for, when the
            // item is one.
            case WRONG_PART -> incoming != null
                    ? incoming.forPart()
                    : Component.translatable(KEY + "attach");
            case NOT_ACCEPTED -> Component.translatable(KEY + "why.not_accepted");
            default -> Component.translatable(KEY + "attach");
        };
    }

    private static List<Component> effectLines(CartridgeContents contents, GearTable.PoweredArmor table) {
        List<Component> result = new ArrayList<>();
        // Factors with a zero or negative count are skipped, so an empty cartridge yields no lines
        // here.
        for (CartridgeFactor factor : CartridgeFactor.values()) {
            int count = contents.count(factor);
            if (count <= 0) continue;
            result.add(Component.translatable(KEY + "effect_line",
                    Component.translatable(factor.targetKey()),
                    PoweredArmorItem.percent(count * table.factorPerItem())));
        }
        return result;
    }

    // 装配页按钮：30 放入、31 装上、32–34 拆下对应槽位。
    private boolean clickFit(double mouseX, double mouseY) {
        // The hit boxes repeat those drawn in renderFit and renderSocket.
        if (in(mouseX, mouseY, 270, 196,
                60, 18)) {
            return pressAction(this.insertEnabled, 30);
        }
        if (in(mouseX, mouseY, 430, 70,
                96, 18)) {
            return pressAction(this.attachEnabled, 31);
        }
        for (int i = 0; i < 3; i++) {
            // Detach buttons sit 7 px below each socket's top on the 36 px pitch, at y 111, 147
            // and 183, sending ids 32, 33 and 34.
            int y = 104 + i * 36 + 7;
            if (in(mouseX, mouseY, 494, y, 32,
                    18)) {
                return pressAction(this.detachEnabled[i], 32 + i);
            }
        }
        return false;
    }

    private ItemStack hoveredSocket(int x, int y) {
        // The tooltip area of each socket is its left 64 px, x 430 to 493, stopping where the
        // detach button starts at 494.
        ItemStack armor = this.menu.workStack();
        for (int i = 0; i < 3; i++) {
            int top = 104 + i * 36;
            if (!in(x, y, 430, top, 64,
                    32)) {
                continue;
            }
            // Socket 0 shows an item built from the armor's cartridge contents; sockets 1 and 2
            // show the attached accessory or extension item.
            if (i == 0) {
                CartridgeContents cartridge = armor.getItem() instanceof PoweredArmorItem
                        ? PoweredArmorItem.cartridge(armor) : null;
                return cartridge != null ? PoweredArmorWorkshop.cartridgeItem(cartridge) : ItemStack.EMPTY;
            }
            var accessory = ArmorAccessory.attached(armor,
                    i == 1 ? ArmorAccessory.Kind.ACCESSORY : ArmorAccessory.Kind.EXTENSION);
            return accessory != null ? new ItemStack(accessory.item()) : ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    // ── 小绘制工具 ───────────────────────────────────────────────────

    /** 物品槽框：外框、底色、左上阴影、右下高光。 */
    private static void slotBox(GuiGraphics g, int x, int y, int w, int h) {
        // Outer edge, inner fill, then one-pixel shade on top and left and light on bottom and
        // right, giving a sunken frame.
        g.fill(x, y, x + w, y + h, EDGE_OUT);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, SLOT_FILL);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, SLOT_SHADE);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, SLOT_SHADE);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SLOT_LIGHT);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SLOT_LIGHT);
    }

    /**
     * Fill and top-left highlight colors for each button state.
     */
    private enum Look {
        NORMAL(0xFF1A221C, 0xFF4A4F45),
        HOVER(0xFF222C24, 0xFF6A7062),
        SELECTED(0xFF23301F, 0xFF5FA05A),
        DISABLED(0xFF131813, 0xFF2A2E28);
        final int fill, edge;
        Look(int fill, int edge) { this.fill = fill; this.edge = edge; }
    }

    /**
     * Highlight on top and left and a dark line on bottom and right make buttons look raised, the
     * reverse of slotBox.
     */
    private static void button(GuiGraphics g, int x, int y, int w, int h, Look look) {
        g.fill(x, y, x + w, y + h, EDGE_OUT);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, look.fill);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, look.edge);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, look.edge);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, BTN_DARK);
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 1, BTN_DARK);
    }

    private static void node(GuiGraphics g, int x, int y, int w, int h, NodeState state, boolean selected, boolean hover) {
        // Completed levels reuse the selected look, the next level reacts to hover, and locked
        // levels look disabled.
        Look look = switch (state) {
            case DONE -> Look.SELECTED;
            case NEXT -> hover ? Look.HOVER : Look.NORMAL;
            case LOCKED -> Look.DISABLED;
        };
        button(g, x, y, w, h, look);
        // The ring is a one-pixel gold outline drawn over the button border.
        if (!selected) return;
        int ring = 0xFFE0C060;
        g.fill(x, y, x + w, y + 1, ring);
        g.fill(x, y + h - 1, x + w, y + h, ring);
        g.fill(x, y, x + 1, y + h, ring);
        g.fill(x + w - 1, y, x + w, y + h, ring);
    }

    private String trim(Component component, int max) {
        String text = component.getString();
        // Text that fits is returned whole; otherwise it is cut so text plus ellipsis fits max.
        // When max is narrower than the ellipsis, the cut width becomes 0 and only the ellipsis
        // remains.
        if (this.font.width(text) <= max) return text;
        return this.font.plainSubstrByWidth(text, Math.max(0, max - this.font.width("…"))) + "…";
    }

    private ItemStack hoveredStack(int x, int y) {
        // Tooltip lookup follows the current tab, mirroring each page's layout.
        int tab = this.menu.tab();
        if (tab == 2) return hoveredTreeCost(x, y);
        if (tab == 1) return hoveredRebuildRow(x, y);
        if (tab == 3) return hoveredSocket(x, y);
        if (tab != 0) return ItemStack.EMPTY;
        var list = recipes();
        if (list.isEmpty()) return ItemStack.EMPTY;
        for (int i = 0; i < 5 && this.scroll + i < list.size(); i++) {
            int rowY = 60 + i * 26;
            // List icons occupy 16×16 at (114, rowY+4) in each visible row.
            if (in(x, y, 114, rowY + 4, 16, 16)) {
                return list.get(this.scroll + i).value().result();
            }
        }
        var holder = selected(list);
        // Matches the doubled 32×32 result icon drawn by renderDetail.
        if (in(x, y, 246, 60, 32, 32)) {
            return holder.value().result();
        }
        var ingredients = holder.value().ingredients();
        for (int i = 0; i < Math.min(4, ingredients.size()); i++) {
            if (in(x, y, 246, 112 + i * 19, 18, 18)) {
                // Returns whichever candidate is currently cycling, so the tooltip matches the
                // icon.
                return shown(ingredients.get(i));
            }
        }
        return ItemStack.EMPTY;
    }

    private ItemStack hoveredTreeCost(int x, int y) {
        ItemStack armor = this.menu.workStack();
        if (!(armor.getItem() instanceof PoweredArmorItem)) return ItemStack.EMPTY;
        // Recomputes the next cost and materials for the selected branch; positions use the
        // costItemsX saved by the last tree frame.
        var cost = PoweredArmorWorkshop.nextCost(armor, this.selectedBranch);
        if (cost == null) return ItemStack.EMPTY;
        var materials = PoweredArmorWorkshop.materials(cost, this.selectedBranch);
        for (int i = 0; i < materials.size(); i++) {
            if (in(x, y, this.costItemsX + i * 52, 184, 18, 18)) return shown(materials.get(i));
        }
        return ItemStack.EMPTY;
    }

    private ItemStack hoveredRebuildRow(int x, int y) {
        var blueprint = PoweredArmorBlueprintItem.data(this.menu.blueprintStack());
        if (blueprint == null || this.minecraft == null || this.minecraft.level == null) {
            return ItemStack.EMPTY;
        }
        // Looks up the rebuild recipe and merged rows again so hit rows line up with what
        // renderBlueprint drew.
        var recipe = PoweredArmorWorkshop.rebuildRecipe(this.minecraft.level.getRecipeManager(), blueprint);
        if (recipe == null) return ItemStack.EMPTY;
        var materials = merged(recipe.value().rebuildMaterials());
        for (int i = 0; i < Math.min(4, materials.size()); i++) {
            if (in(x, y, 404, 74 + i * 19, 18, 18)) return shown(materials.get(i));
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sends the id only when enabled and a game mode exists, but returns true in every case, so a
     * click on a disabled button is still consumed and not passed to slot handling.
     */
    private boolean pressAction(boolean enabled, int id) {
        if (enabled && this.minecraft != null && this.minecraft.gameMode != null) {
            // Button ids used on this screen: 0–3 tabs, 10–12 upgrades, 20 copy, 21 rebuild, 30
            // insert, 31 attach, 32–34 detach.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
            playClick();
        }
        return true;
    }

    private boolean clickTree(double mouseX, double mouseY) {
        var table = DesignData.gear().poweredArmor();
        for (int branch = 0; branch < 3; branch++) {
            int x = 232 + branch * 100;
            // Clicking any level node of a branch selects that branch; the sound plays only when
            // the selection changes.
            for (int lvl = 1; lvl <= table.maxLevel(); lvl++) {
                if (in(mouseX, mouseY, x, 72 + (lvl - 1) * 34, 90, 26)) {
                    if (this.selectedBranch != branch) {
                        this.selectedBranch = branch;
                        playClick();
                    }
                    return true;
                }
            }
        }
        if (in(mouseX, mouseY, 446, 186,
                76, 18)) {
            // The upgrade id is 10 plus the branch, so 10, 11 or 12.
            return pressAction(this.upgradeEnabled, 10 + this.selectedBranch);
        }
        return false;
    }

    private boolean clickBlueprint(double mouseX, double mouseY) {
        if (in(mouseX, mouseY, 300, 168,
                92, 18)) {
            return pressAction(this.copyEnabled, 20);
        }
        if (in(mouseX, mouseY, 404, 168,
                120, 18)) {
            return pressAction(this.rebuildEnabled, 21);
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converted once up front so tab checks, page handlers and the inherited slot handling all
        // see canvas coordinates.
        mouseX = toCanvasX(mouseX);
        mouseY = toCanvasY(mouseY);
        // Only the left button drives tabs and page buttons; other buttons go straight to the
        // inherited handler.
        if (button == 0) {
            for (int i = 0; i < 4; i++) {
                if (in(mouseX, mouseY, PoweredArmorUi.TAB_X[i], 22, PoweredArmorUi.TAB_W[i], 27)) {
                    // Clicking the already active tab is consumed without sending anything.
                    if (i != this.menu.tab() && this.minecraft != null && this.minecraft.gameMode != null) {
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, i);
                        playClick();
                    }
                    return true;
                }
            }
            int tab = this.menu.tab();
            if (tab == 0 && clickCraft(mouseX, mouseY)) return true;
            if (tab == 2 && clickTree(mouseX, mouseY)) return true;
            if (tab == 1 && clickBlueprint(mouseX, mouseY)) return true;
            if (tab == 3 && clickFit(mouseX, mouseY)) return true;
        }
        // Clicks that no page handled fall through to the inherited slot handling in canvas
        // coordinates.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean clickCraft(double mouseX, double mouseY) {
        var list = recipes();
        // Returns false on an empty list so the click still reaches the slots.
        if (list.isEmpty()) return false;
        for (int i = 0; i < 5 && this.scroll + i < list.size(); i++) {
            if (in(mouseX, mouseY, 110, 60 + i * 26, 116, 24)) {
                // Selecting a row only changes local state; nothing is sent to the server.
                this.selectedId = list.get(this.scroll + i).id();
                playClick();
                return true;
            }
        }
        if (in(mouseX, mouseY, 246, 192, 80, 18)) {
            var h = selected(list);
            // Lock and material checks are repeated at click time rather than read from a stored
            // flag, and the payload carries the recipe id itself.
            if (!isLocked(h.id()) && PoweredArmorTableCrafting.hasAll(h.value(), inv())) {
                PacketDistributor.sendToServer(new PoweredArmorCraftPayload(h.id()));
                playClick();
            }
            // A click on the craft button is consumed even when crafting is not possible.
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the scale so they are in canvas units like the position.
        return super.mouseDragged(toCanvasX(mouseX), toCanvasY(mouseY), button,
                dragX / this.uiScale, dragY / this.uiScale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toCanvasX(mouseX), toCanvasY(mouseY), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = toCanvasX(mouseX);
        mouseY = toCanvasY(mouseY);
        // The scroll area is the list column, 116 wide and 130 tall, five rows of 26 px.
        if (this.menu.tab() == 0 && in(mouseX, mouseY, 110, 60, 116, 130)) {
            // One row per scroll event, with upward scrolling moving toward the top; the bound is
            // applied by renderCraft on the next frame.
            this.scroll += scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void playClick() {
        if (this.minecraft != null) {
            // Plays the standard UI button click at pitch 1.
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
        }
    }
}
