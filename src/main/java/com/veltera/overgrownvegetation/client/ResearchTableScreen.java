/*
 * Draws a research-tree screen on a fixed 640×360 design canvas that is scaled uniformly and
 * centred in the window. Every mouse event is converted into canvas space before hit-testing. Node
 * data and unlock state come from ClientResearch. The tree area shows only the active tier's
 * nodes, applies its own pan and zoom on top of the canvas, and re-fits itself whenever
 * needsCenter is set. Hovering a node builds a cached grid layout for its unlocked recipes and
 * previews one of them; the wheel either cycles that recipe or zooms around the cursor. Clicks
 * pick a tier, select a node, request an unlock or press the menu's analyze button, and anything
 * else falls through to the inherited slot handling.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.crafting.SizedCraftingRecipe;
import com.veltera.overgrownvegetation.menu.ResearchTableMenu;
import com.veltera.overgrownvegetation.menu.ResearchUi;
import com.veltera.overgrownvegetation.network.ResearchSyncPayload;
import com.veltera.overgrownvegetation.network.ResearchUnlockPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * 研究树界面。
 *
 * <p>布局：标题区(标题+点数) / 左 Tier 栏(1-6 阶段卡) / 中央画布(裁剪+缩放+平移,
 * 连线沿树结构) / 右详情面板(图标标题+描述+前置+解锁配方+消耗+解锁按钮) /
 * 底部复用 {@link ResearchTableMenu} 的 5×5 合成区+分析槽+玩家背包。
 *
 * <p>交互：左键点节点→面板详情；悬停节点→配方预览；滚轮在节点上→切换该节点配方；
 * 空白拖动平移；滚轮空白缩放；点 Tier 标签切阶段。
 */
public class ResearchTableScreen extends AbstractContainerScreen<ResearchTableMenu> {

    /**
     * Single UI atlas; every sprite blit below reads from it as a 1280×960 texture, using the
     * sprite's own u, v and texture-space size.
     */
    private static final ResourceLocation UI_TEX = OvergrownVegetation.id("textures/gui/research_ui.png");
    /** 界面配色。 */
    private static final int LABEL    = 0xFFCFC6A8, TEXT = 0xFFE8E8DC, TEXT_DIM = 0xFF9AA090;
    private static final int ACCENT   = 0xFF9CE39C;
    private static final int PREVIEW_BG = 0xF0100010, PREVIEW_BORDER = 0xFF3A3A3A;
    private static final int PREVIEW_SLOT_BG = 0x66000000;
    /**
     * Preview cell pitch: a 16-unit item plus a one-unit margin on each side, matching the fills
     * in renderRecipePreview.
     */
    private static final int PREVIEW_SLOT = 18;

    private float uiScale = 1.0f, originX, originY; // canvas = (screen-origin)/scale
    /**
     * Tier shown in the tree, from 1 to 6; changed through setTier so the view is re-fitted.
     */
    private int activeTier = 1;
    // 画布视图变换：屏幕 = origin + (tierNode*zoom + pan)
    private double panX, panY;
    private float zoom = 1.0f;
    /**
     * needsCenter starts true and stays set until render finds nodes loaded, so the first fit
     * waits for synced node data.
     */
    private boolean dragging, needsCenter = true;
    /**
     * Canvas-space position of the previous drag event; each drag step adds only the difference
     * since then.
     */
    private double lastX, lastY;

    /**
     * Not cleared by setTier, so the detail panel keeps showing the selected node after switching
     * tiers.
     */
    private String selectedNodeId;   // 点击选中
    /**
     * Set each frame from the node under the cursor, and read after the pose is popped to draw the
     * node tooltip in window coordinates.
     */
    private String hoveredNodeId;
    /**
     * Can lie outside the recipe count between frames; every reader reduces it with floorMod, and
     * render resets it to 0 when the hovered node changes.
     */
    private int recipeIndex;         // 当前预览的配方（多配方轮换）

    /**
     * Fixing the container size to the design canvas, together with leftPos and topPos of 0, makes
     * the menu's slot positions canvas coordinates.
     */
    public ResearchTableScreen(ResearchTableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 640;
        this.imageHeight = 360;
    }

    @Override
    protected void init() {
        // The sizes are set again before super.init because the inherited init derives leftPos and
        // topPos from them; both are then forced to 0, since centring is done by the pose
        // translation in render.
        this.imageWidth = 640;
        this.imageHeight = 360;
        super.init();
        // 等比缩放适配窗口并居中
        uiScale = Math.min(width / 640.0f, height / 360.0f);
        originX = (width - 640.0f * uiScale) / 2f;
        originY = (height - 360.0f * uiScale) / 2f;
        leftPos = 0;
        topPos = 0;
    }

    // 鼠标→canvas 坐标换算（canvas=640×360 设计坐标）
    private double cx(double mx) {
        return (mx - originX) / uiScale;
    }

    private double cy(double my) {
        return (my - originY) / uiScale;
    }

    /**
     * Maps a canvas coordinate back to window pixels; renderBg uses it to give the scissor box in
     * window space.
     */
    private int screenX(double cx) {
        return Math.round(originX + (float) cx * uiScale);
    }

    private int screenY(double cy) {
        return Math.round(originY + (float) cy * uiScale);
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Stretches the sprite's tw×th atlas region to a w×h destination, so nodes and buttons can be
     * drawn at any size from one sprite.
     */
    private static void blit(GuiGraphics g, ResearchUi.Sprite s, int x, int y, int w, int h) {
        g.blit(UI_TEX, x, y, w, h, s.u(), s.v(), s.tw(), s.th(), 1280, 960);
    }

    private static void blit(GuiGraphics g, ResearchUi.Sprite s, int x, int y) {
        blit(g, s, x, y, s.w(), s.h());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Fitting is deferred to render because the node list may still be empty when the screen
        // opens or the tier changes.
        if (needsCenter && !ClientResearch.nodes().isEmpty()) {
            centerOnTier();
            needsCenter = false;
        }
        // 全区按 640×360 视口等比缩放
        g.fill(0, 0, width, height, 0xC0101015);
        // The rounded canvas-space mouse position is passed to super.render, so slot highlights
        // and item hover hit-test in the same space the pose draws in.
        int msx = (int) Math.round(cx(mouseX)), msy = (int) Math.round(cy(mouseY));
        g.pose().pushPose();
        g.pose().translate(originX, originY, 0);
        g.pose().scale(uiScale, uiScale, 1);
        super.render(g, msx, msy, pt); // background + slots+labels(canvas 坐标)
        // 悬停节点的配方预览（覆盖在主容器之上）
        if (inTree(msx, msy)) {
            ResearchSyncPayload.NodeView n = nodeAt(msx, msy);
            if (n != null) {
                // A newly hovered node starts at its first recipe; staying on the same node keeps
                // the index chosen by scrolling.
                if (!n.id().equals(hoveredNodeId)) {
                    hoveredNodeId = n.id();
                    recipeIndex = 0;
                }
                renderRecipePreview(g, n);
            } else {
                hoveredNodeId = null;
            }
        } else {
            hoveredNodeId = null;
        }
        // Popped before the tooltips, so they are drawn at window scale using the raw mouse
        // position.
        g.pose().popPose();
        // 物品 tooltip + 节点 tooltip（屏幕坐标）
        renderTooltip(g, mouseX, mouseY);
        if (hoveredNodeId != null) {
            // Looked up again by id; if no node has that id any more, no tooltip is drawn.
            ResearchSyncPayload.NodeView n = nodeById(hoveredNodeId);
            if (n != null) g.renderComponentTooltip(this.font, tooltip(n), mouseX, mouseY);
        }
    }

    /**
     * Replaces the inherited backdrop with renderBg alone, so the only full-window darkening is
     * the fill in render, and the atlas background is drawn inside the canvas transform.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        renderBg(g, pt, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // 文字已移入 renderBg，此处留空。
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mouseX, int mouseY) {
        // Everything drawn from here uses canvas coordinates, because renderBg runs inside the
        // pose pushed in render.
        blit(g, ResearchUi.BG, 0, 0, 640, 360);

        // 画布网格平铺 + 连线/节点（画布区裁剪）
        g.enableScissor(screenX(120.0), screenY(52.0), screenX(500.0), screenY(238.0));
        // Tiles start at the tree area's top-left corner in 64-unit steps; the last row and column
        // may overrun the edge and are cut by the scissor box.
        for (int y = 52; y < 238; y += 64)
            for (int x = 120; x < 500; x += 64)
                blit(g, ResearchUi.TREE_TILE, x, y);
        // Drawn inside the scissor, so panned or zoomed nodes outside 120–500 by 52–238 are
        // clipped.
        renderTree(g);
        g.disableScissor();

        // ---- UI chrome + labels (canvas 坐标) ----
        renderHeader(g, mouseX, mouseY);
        renderTierTabs(g, mouseX, mouseY);
        renderPanel(g, mouseX, mouseY);
        renderBarChrome(g, mouseX, mouseY);
    }

    /** 标题区：标题+副标题+点数(右)、关闭按钮。 */
    private void renderHeader(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, this.title, 20, 14, TEXT, true);
        MutableComponent sub = Component.translatable("gui.overgrown_vegetation.research.title_sub");
        g.drawString(this.font, sub, 20, 26, TEXT_DIM, false);
        MutableComponent pts = Component.translatable("gui.overgrown_vegetation.research.points", ClientResearch.points());
        g.drawString(this.font, pts, 474, 18, ACCENT, true);
        // 关闭按钮
        boolean hover = in(mouseX, mouseY, 600, 12, 20, 20);
        // The 20×20 hover box at (600, 12) is the same rectangle mouseClicked tests for closing.
        blit(g, hover ? ResearchUi.CLOSE_HOVER : ResearchUi.CLOSE, 600, 12);
    }

    /** Tier 栏：各阶段卡 + 名 + 副名 + 节点数。 */
    private void renderTierTabs(GuiGraphics g, int mouseX, int mouseY) {
        // Six tabs are fixed; each tab's y comes from railY with a zero-based index, and
        // mouseClicked tests the same position with a 92×26 box.
        for (int t = 1; t <= 6; t++) {
            int ry = ResearchUi.railY(t - 1);
            boolean active = (t == activeTier);
            blit(g, active ? ResearchUi.TAB_ACTIVE : ResearchUi.TAB, 18, ry);
            String name = "Tier " + roman(t);
            g.drawString(this.font, name, 26, ry + 5, active ? ACCENT : TEXT, true);
            // The empty fallback means tiers without a translation show no subtitle line.
            String en = Component.translatableWithFallback("gui.overgrown_vegetation.research.tier." + t, "")
                    .getString();
            if (!en.isEmpty()) g.drawString(this.font, trim(en, 68), 26, ry + 15, TEXT_DIM, false);
            // countNodes scans the whole node list for each tab; a tier with no nodes shows its 0
            // in grey.
            int count = countNodes(t);
            String cs = String.valueOf(count);
            g.drawString(this.font, cs, 104 - this.font.width(cs), ry + 5,
                    count == 0 ? 0xFF6A6A6A : TEXT_DIM, false); // 该阶段无节点标灰
        }
    }

    /** 右详情面板：标题/描述/前置/解锁/消耗+按钮。 */
    private void renderPanel(GuiGraphics g, int mouseX, int mouseY) {
        // The panel follows the selected node, not the hovered one; with no selection only the
        // wrapped hint text is drawn.
        ResearchSyncPayload.NodeView n = (selectedNodeId != null) ? nodeById(selectedNodeId) : null;
        final int px = 518, pw = 100;
        if (n == null) {
            List<FormattedCharSequence> hint = this.font.split(Component.translatable(
                    "gui.overgrown_vegetation.research.select_hint"), pw);
            int yy = 84;
            for (FormattedCharSequence ln : hint) {
                g.drawString(this.font, ln, px, yy, TEXT_DIM, false);
                yy += 10;
            }
            return;
        }
        // 标题行(图标+名+Tier)
        drawIcon(g, n, px, 56);
        g.drawString(this.font, trim(nodeName(n).getString(), pw - 22), px + 22, 56, TEXT, true);
        g.drawString(this.font, "Tier " + roman(n.tier()), px + 22, 67, TEXT_DIM, false);
        int y = 84;
        // Description lines stop once y passes 114, so at most four lines (84, 94, 104, 114)
        // appear before the prerequisite block at 124.
        for (FormattedCharSequence ln : this.font.split(nodeDesc(n), pw)) {
            if (y > 114) break;
            g.drawString(this.font, ln, px, y, TEXT_DIM, false);
            y += 10;
        }
        y = 124;
        // 前置（逐个✔✖）
        if (!n.parents().isEmpty()) {
            // The heading key switches on anyParent; each parent line turns green with a tick when
            // ClientResearch reports it unlocked, and falls back to the raw id when that parent is
            // not in the synced list.
            g.drawString(this.font, Component.translatable(n.anyParent()
                    ? "gui.overgrown_vegetation.research.parents_any"
                    : "gui.overgrown_vegetation.research.parents_all"), px, y, TEXT, false);
            y += 11;
            for (String p : n.parents()) {
                ResearchSyncPayload.NodeView pn = nodeById(p);
                boolean met = ClientResearch.isUnlocked(p);
                g.drawString(this.font, trim((met ? "✔ " : "✖ ")
                        + (pn != null ? nodeName(pn).getString() : p), pw),
                        px + 2, y, met ? ACCENT : 0xFFC98A8A, false);
                y += 10;
            }
            y += 2;
        }
        // 解锁配方（一行展示各配方的结果物品）
        List<RecipeHolder<?>> recipes = resolveRecipes(n);
        // Skipped once the prerequisite list has pushed y to 168 or more, keeping the cost row at
        // 190 clear.
        if (!recipes.isEmpty() && y < 168) {
            g.drawString(this.font, Component.translatable("gui.overgrown_vegetation.research.unlocks"), px, y, TEXT, false);
            y += 11;
            // 一行排列多个结果物品
            int ix = px;
            // Icons advance 17 units and stop before crossing x 618, so at most five fit (518,
            // 535, 552, 569, 586); a recipe with an empty result takes no slot.
            for (RecipeHolder<?> h : recipes) {
                if (ix + 16 > 618) break;
                ItemStack res = layoutOf(h).result();
                if (!res.isEmpty()) {
                    g.renderFakeItem(res, ix, y);
                    ix += 17;
                }
            }
        }
        // 消耗
        boolean done = ClientResearch.isUnlocked(n.id());
        // afford only colours the cost text and picks between the start and not-enough labels;
        // whether the button is active comes from canUnlock.
        boolean afford = ClientResearch.points() >= n.cost();
        y = 190;
        g.drawString(this.font, Component.translatable("gui.overgrown_vegetation.research.points_needed"), px, y, TEXT_DIM, false);
        String costStr = n.cost() + " / " + ClientResearch.points();
        g.drawString(this.font, costStr, 618 - this.font.width(costStr), y,
                done ? TEXT_DIM : (afford ? ACCENT : 0xFFE07F7F), true);
        // 解锁按钮
        boolean canUnlock = ClientResearch.canUnlock(n);
        boolean hov = in(mouseX, mouseY, px, 212, pw, 18);
        blit(g, canUnlock ? (hov ? ResearchUi.BTN_HOVER : ResearchUi.BTN) : ResearchUi.BTN_DISABLED,
                px, 212, pw, 18);
        // Label precedence: done, then an exclusive-group conflict, then met prerequisites (start
        // or not enough points), otherwise locked.
        Component lbl = done ? Component.translatable("gui.overgrown_vegetation.research.done")
                : (ClientResearch.exclusiveConflict(n) != null)
                        ? Component.translatable("gui.overgrown_vegetation.research.exclusive_tag")
                : ClientResearch.parentsSatisfied(n) ? (afford
                        ? Component.translatable("gui.overgrown_vegetation.research.start")
                        : Component.translatable("gui.overgrown_vegetation.research.not_enough"))
                : Component.translatable("gui.overgrown_vegetation.research.locked");
        // Trimmed to 8 units less than the button width and centred horizontally within it.
        String ls = trim(lbl.getString(), pw - 8);
        g.drawString(this.font, ls, px + (pw - this.font.width(ls)) / 2, 217, canUnlock ? 0xFFFFFFFF : 0xFF8A8A8A, true);
    }

    /** 底栏：区标签 + 分析槽标签/按钮/箭头（槽位背景走 UI 贴图 blit）。 */
    private void renderBarChrome(GuiGraphics g, int mouseX, int mouseY) {
        // Label, arrow and analyze-button positions come from ResearchUi helpers; the analyze ones
        // depend on menu.analyzeCount(), and mouseClicked computes the button rectangle the same
        // way.
        g.drawString(this.font, Component.translatable("gui.overgrown_vegetation.research.crafting_5x5"), 107, ResearchUi.labelY(258), LABEL, false);
        g.drawString(this.font, this.playerInventoryTitle, 267, ResearchUi.labelY(266), LABEL, false);
        Component anaLbl = Component.translatable("gui.overgrown_vegetation.research.analyze");
        g.drawString(this.font, anaLbl,
                ResearchUi.analyzeCenterX(menu.analyzeCount()) - this.font.width(anaLbl) / 2,
                ResearchUi.labelY(262), LABEL, false);
        // A slot background is drawn one unit up and left of every menu slot, so slot frames
        // follow the menu layout.
        for (Slot s : menu.slots) blit(g, ResearchUi.SLOT_BG, s.x - 1, s.y - 1);
        blit(g, ResearchUi.ARROW_RIGHT, 203, 296);
        blit(g, ResearchUi.ARROW_DOWN, ResearchUi.analyzeCenterX(menu.analyzeCount()) - 7, ResearchUi.analyzeArrowY(menu.analyzeCount()));
        int abx = ResearchUi.analyzeCenterX(menu.analyzeCount()) - 27;
        int aby = ResearchUi.analyzeButtonY(menu.analyzeCount());
        boolean hovA = in(mouseX, mouseY, abx, aby, 54, 18);
        blit(g, hovA ? ResearchUi.BTN_HOVER : ResearchUi.BTN, abx, aby, 54, 18);
        String al = anaLbl.getString();
        g.drawString(this.font, al, abx + (54 - this.font.width(al)) / 2, aby + 5, 0xFFFFFFFF, true);
    }

    // ── 画布绘制（连线沿树结构 + 选中态） ──
    private static int nodeW(ResearchSyncPayload.NodeView n) {
        // The per-node size replaces the shared default from ClientResearch only when it is
        // positive.
        return n.width() > 0 ? n.width() : ClientResearch.nodeWidth();
    }

    private static int nodeH(ResearchSyncPayload.NodeView n) {
        return n.height() > 0 ? n.height() : ClientResearch.nodeHeight();
    }

    private static int spacingX() {
        return ClientResearch.spacingX();
    }

    private static int spacingY() {
        return ClientResearch.spacingY();
    }

    /**
     * 310 and 145 are the centre of the tree area (120–500 by 52–238), so with zero pan, tree
     * coordinate 0,0 lands there.
     */
    private static int centerX() {
        return 310;
    }

    private static int centerY() {
        return 145;
    }

    private double originTreeX() {
        return centerX() + panX;
    }

    private double originTreeY() {
        return centerY() + panY;
    }

    /**
     * Grid position times spacing marks the node's centre, shifted left by half its width; e.g. x
     * 2, spacing 130 and width 100 give a left edge of 2*130 - 50 = 210.
     */
    private int worldX(ResearchSyncPayload.NodeView n) {
        return (int) Math.round(n.x() * spacingX() - nodeW(n) / 2.0);
    }

    private int worldY(ResearchSyncPayload.NodeView n) {
        return (int) Math.round(n.y() * spacingY() - nodeH(n) / 2.0);
    }

    /**
     * Never below 1, so even a small node at low zoom keeps a hit area.
     */
    private int scaled(int v) {
        return Math.max(1, Math.round(v * zoom));
    }

    /**
     * Canvas position of a node after zoom and pan, matching the pose transform in renderTree;
     * hit-testing and preview placement use it instead of pose math.
     */
    private int nodeX(ResearchSyncPayload.NodeView n) {
        return (int) Math.round(originTreeX() + worldX(n) * zoom);
    }

    private int nodeY(ResearchSyncPayload.NodeView n) {
        return (int) Math.round(originTreeY() + worldY(n) * zoom);
    }

    /**
     * A filtered copy in node-list order; nodeAt relies on this order and returns the first node
     * containing the point.
     */
    private List<ResearchSyncPayload.NodeView> tierNodes() {
        List<ResearchSyncPayload.NodeView> r = new ArrayList<>();
        for (ResearchSyncPayload.NodeView n : ClientResearch.nodes()) if (n.tier() == activeTier) r.add(n);
        return r;
    }

    /**
     * Searches every tier, so parents and conflicting nodes in other tiers are still found by id.
     */
    private ResearchSyncPayload.NodeView nodeById(String id) {
        for (ResearchSyncPayload.NodeView n : ClientResearch.nodes()) if (n.id().equals(id)) return n;
        return null;
    }

    private void renderTree(GuiGraphics g) {
        List<ResearchSyncPayload.NodeView> nodes = tierNodes();
        // An empty tier shows a message at the vertical centre of the tree area instead of nodes.
        if (nodes.isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.overgrown_vegetation.research.empty_tier"),
                    136, centerY(), TEXT_DIM, false);
            return;
        }
        // Inside this pose, coordinates are tree units from worldX and worldY; zoom and pan apply
        // only here.
        g.pose().pushPose();
        g.pose().translate(originTreeX(), originTreeY(), 0);
        g.pose().scale(zoom, zoom, 1.0f);
        // 连线（父右端→子左端，绿=已解锁；橙=多父任一）
        for (ResearchSyncPayload.NodeView n : nodes) {
            // Each edge runs from the parent's right-middle to the child's left-middle as three
            // segments that bend at the horizontal midpoint mxl.
            int nx = worldX(n), ny = worldY(n) + nodeH(n) / 2;
            boolean anyP = n.anyParent() && n.parents().size() > 1; // 多父任一
            for (String pid : n.parents()) {
                ResearchSyncPayload.NodeView p = nodeById(pid);
                // Parents missing from the list or in another tier are skipped, so cross-tier
                // links draw no line.
                if (p == null || p.tier() != activeTier) continue;
                int px = worldX(p) + nodeW(p), py = worldY(p) + nodeH(p) / 2;
                // An unlocked parent makes the edge green even on an any-parent edge; otherwise it
                // is orange for any-parent and grey for the rest. Only any-parent edges with more
                // than one parent are dashed.
                int c = ClientResearch.isUnlocked(pid) ? C_LINE_ON : (anyP ? C_LINE_ANY : C_LINE);
                int mxl = (px + nx) / 2;
                hline(g, px, mxl, py, c, anyP);
                vline(g, mxl, py, ny, c, anyP);
                hline(g, mxl, nx, ny, c, anyP);
            }
        }
        // 互斥组：组内节点按 y 升序串联并标注互斥标签
        renderExclusiveGroups(g, nodes);
        // 节点
        for (ResearchSyncPayload.NodeView n : nodes) {
            int x = worldX(n), y = worldY(n);
            int nw = nodeW(n), nh = nodeH(n);
            boolean done = ClientResearch.isUnlocked(n.id());
            boolean canUnlock = ClientResearch.canUnlock(n);
            // State is chosen in a fixed order: unlocked, unlockable, excluded by a group
            // conflict, pending when prerequisites are met but unlocking is still refused,
            // otherwise locked.
            boolean excluded = !done && ClientResearch.exclusiveConflict(n) != null;
            boolean pending = !done && !canUnlock && !excluded && ClientResearch.parentsSatisfied(n);
            blit(g, done ? ResearchUi.NODE_UNLOCKED
                    : canUnlock ? ResearchUi.NODE_AVAILABLE
                    : excluded ? ResearchUi.NODE_EXCLUDED
                    : pending ? ResearchUi.NODE_PENDING
                    : ResearchUi.NODE_LOCKED, x, y, nw, nh);
            // The outline goes after the node sprite and before the icon and text, one unit
            // outside the node's bounds.
            if (n.id().equals(selectedNodeId)) selectionOutline(g, x, y, nw, nh);

            // The icon sits 6 units in and is centred vertically, never closer than 2 to the top;
            // name and badge share x+26 on two lines around the node's middle.
            drawIcon(g, n, x + 6, y + Math.max(2, (nh - 16) / 2));
            g.drawString(this.font, trim(nodeName(n).getString(), nw - 28), x + 26, y + Math.max(3, nh / 2 - 11), 0xFFFFFFFF, true);
            String badge = done ? Component.translatable("gui.overgrown_vegetation.research.done").getString()
                    : Component.translatable("gui.overgrown_vegetation.research.cost", n.cost()).getString();
            g.drawString(this.font, badge, x + 26, y + Math.max(3, nh / 2), done ? 0xFFB9F6CA : 0xFFE0E0E0, false);
        }
        g.pose().popPose();
    }

    /** 选中高亮(外边描边)。 */
    private static void selectionOutline(GuiGraphics g, int x, int y, int w, int h) {
        // Four one-unit fills form a ring just outside w×h; for a 100×30 node at 0,0 it covers
        // -1..101 by -1..31.
        int c = 0xFF9CE39C;
        g.fill(x - 1, y - 1, x + w + 1, y, c);
        g.fill(x - 1, y + h, x + w + 1, y + h + 1, c);
        g.fill(x - 1, y - 1, x, y + h + 1, c);
        g.fill(x + w, y - 1, x + w + 1, y + h + 1, c);
    }

    private void drawIcon(GuiGraphics g, ResearchSyncPayload.NodeView n, int x, int y) {
        // Icons of type "texture" load a 16×16 image from the mod's textures/research folder; any
        // other type is read as an item id.
        if ("texture".equals(n.iconType())) {
            g.blit(OvergrownVegetation.id("textures/research/" + n.iconId() + ".png"), x, y, 0.0f, 0.0f, 16, 16, 16, 16);
            return;
        }
        // An unparseable id draws nothing; an unknown item id resolves to the registry default,
        // whose empty stack is also skipped.
        ResourceLocation id = ResourceLocation.tryParse(n.iconId());
        ItemStack st = id != null ? new ItemStack(BuiltInRegistries.ITEM.get(id)) : ItemStack.EMPTY;
        if (!st.isEmpty()) g.renderFakeItem(st, x, y);
    }

    /** 按字体宽度截断（总宽≤maxW 原样，否则逐字裁去尾字并补省略号）。 */
    private String trim(String s, int maxW) {
        // When the text is too wide, characters are dropped from the end until the rest plus "…"
        // fits; at least one character is kept even if that still overflows.
        if (this.font.width(s) <= maxW) return s;
        while (s.length() > 1 && this.font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private static final int C_LINE = 0xFF9AA0A6, C_LINE_ON = 0xFF7FE07F; // 灰/绿
    private static final int C_LINE_ANY = 0xFFE0B45A, C_LINE_EXCL = 0xFFD98CD9; // 多父橙/互斥粉紫

    /** 互斥组链(组内节点按 y 升序串联，点断虚线+互斥标签)。 */
    private void renderExclusiveGroups(GuiGraphics g, List<ResearchSyncPayload.NodeView> nodes) {
        // LinkedHashMap keeps groups in first-seen order; only active-tier nodes are grouped,
        // since the caller passes tierNodes().
        Map<String, List<ResearchSyncPayload.NodeView>> groups = new LinkedHashMap<>();
        for (ResearchSyncPayload.NodeView n : nodes)
            if (!n.exclusiveGroup().isEmpty())
                groups.computeIfAbsent(n.exclusiveGroup(), k -> new ArrayList<>()).add(n);
        String tag = Component.translatable("gui.overgrown_vegetation.research.exclusive_tag").getString();
        for (List<ResearchSyncPayload.NodeView> grp : groups.values()) {
            // A group with one visible member has nothing to link.
            if (grp.size() < 2) continue;
            // Sorting by y, then x, makes the chain run top to bottom; only this local list is
            // reordered.
            grp.sort((a, b) -> a.y() != b.y() ? Double.compare(a.y(), b.y()) : Double.compare(a.x(), b.x()));
            for (int i = 0; i + 1 < grp.size(); i++) {
                ResearchSyncPayload.NodeView a = grp.get(i), b = grp.get(i + 1);
                int ax = worldX(a) + nodeW(a) / 2, ay = worldY(a) + nodeH(a);   // 前者底中
                int bx = worldX(b) + nodeW(b) / 2, by = worldY(b);              // 后者顶中
                dashLine(g, ax, ay, bx, by, C_LINE_EXCL);
                // The tag is centred horizontally at each link's midpoint and raised 4 units.
                g.drawString(this.font, tag, (ax + bx) / 2 - this.font.width(tag) / 2,
                        (ay + by) / 2 - 4, C_LINE_EXCL, true);
            }
        }
    }

    private static void dashLine(GuiGraphics g, int ax, int ay, int bx, int by, int c) {
        // 简单点断：沿长度按步长画小段
        int dx = bx - ax, dy = by - ay, len = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 0; i <= len; i += 6) {
            int x = ax + dx * i / Math.max(1, len), y = ay + dy * i / Math.max(1, len);
            g.fill(x, y, x + 2, y + 2, c);
        }
    }

    /**
     * End points are inclusive (b + 1). Dashed mode draws 3-unit dashes every 6 units and clips
     * the last one at b; e.g. 0 to 10 covers 0–2 and 6–8.
     */
    private static void hline(GuiGraphics g, int x1, int x2, int y, int c, boolean dashed) {
        int a = Math.min(x1, x2), b = Math.max(x1, x2);
        if (!dashed) {
            g.fill(a, y, b + 1, y + 1, c);
            return;
        }
        for (int x = a; x <= b; x += 6) g.fill(x, y, Math.min(x + 3, b + 1), y + 1, c);
    }

    /**
     * Vertical counterpart of hline, with the same inclusive ends and dash pattern.
     */
    private static void vline(GuiGraphics g, int x, int y1, int y2, int c, boolean dashed) {
        int a = Math.min(y1, y2), b = Math.max(y1, y2);
        if (!dashed) {
            g.fill(x, a, x + 1, b + 1, c);
            return;
        }
        for (int y = a; y <= b; y += 6) g.fill(x, y, x + 1, Math.min(y + 3, b + 1), c);
    }

    // ── 交互 ───────────────────────────────────────────────────────────────
    private static boolean inTree(double mx, double my) {
        return mx >= 120.0 && mx <= 500.0
                && my >= 52.0 && my <= 238.0;
    }

    /**
     * Tests the zoomed and panned rectangle in canvas coordinates with inclusive edges;
     * overlapping nodes resolve to the earliest in the list.
     */
    private ResearchSyncPayload.NodeView nodeAt(double mx, double my) {
        for (ResearchSyncPayload.NodeView n : tierNodes()) {
            int x = nodeX(n), y = nodeY(n);
            if (mx >= x && mx <= x + scaled(nodeW(n)) && my >= y && my <= y + scaled(nodeH(n)))
                return n;
        }
        return null;
    }

    /**
     * Changing tier defers re-fitting to the next render through needsCenter.
     */
    private void setTier(int t) {
        activeTier = t;
        needsCenter = true;
    }

    /**
     * An empty tier resets pan and zoom; otherwise zoom is chosen so the spread of node centres,
     * plus the largest node and a 40-unit margin, fits 360×166, clamped to 0.25–1.
     */
    private void centerOnTier() {
        List<ResearchSyncPayload.NodeView> nodes = tierNodes();
        if (nodes.isEmpty()) {
            panX = 0;
            panY = 0;
            zoom = 1f;
            return;
        }
        // Bounds are taken over node centres, so the largest node width or height is added once to
        // cover the half nodes at both ends.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int maxNodeW = 0, maxNodeH = 0;
        for (ResearchSyncPayload.NodeView n : nodes) {
            double r = n.x() * spacingX();
            double c = n.y() * spacingY();
            minX = Math.min(minX, r);
            maxX = Math.max(maxX, r);
            minY = Math.min(minY, c);
            maxY = Math.max(maxY, c);
            maxNodeW = Math.max(maxNodeW, nodeW(n));
            maxNodeH = Math.max(maxNodeH, nodeH(n));
        }
        double treeW = maxX - minX + maxNodeW + 40.0;
        double treeH = maxY - minY + maxNodeH + 40.0;
        // Math.max(80, 360) and Math.max(80, 166) are 360 and 166. Example: a 620-unit spread with
        // 100-wide nodes gives treeW 760 and 360/760 ≈ 0.47; if the height needs less shrinking,
        // zoom is 0.47.
        zoom = (float) Math.max(0.25, Math.min(1.0, Math.min(Math.max(80, 360) / treeW,
                Math.max(80, 166) / treeH)));
        double cx = (minX + maxX) / 2.0;
        double cy = (minY + maxY) / 2.0;
        // The midpoint of the bounds is scaled and negated so it lands on centerX/centerY; e.g. cx
        // 300 at zoom 0.5 gives panX -150.
        panX = -cx * zoom;
        panY = -cy * zoom;
    }

    /**
     * Any value other than 1–5, including 6, shows as VI.
     */
    private static String roman(int t) {
        return switch (t) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "VI";
        };
    }

    private int countNodes(int t) {
        int c = 0;
        for (ResearchSyncPayload.NodeView n : ClientResearch.nodes()) if (n.tier() == t) c++;
        return c;
    }

    // ── 文案（本地化键优先→节点自带名称；树上/面板/预览统一走 translatableWithFallback）──
    static net.minecraft.network.chat.Component nodeName(ResearchSyncPayload.NodeView n) {
        return net.minecraft.network.chat.Component.translatableWithFallback(
                "research.overgrown_vegetation." + n.id(), n.name());
    }

    /**
     * Same lookup with a .desc suffix, falling back to the synced description.
     */
    static net.minecraft.network.chat.Component nodeDesc(ResearchSyncPayload.NodeView n) {
        return net.minecraft.network.chat.Component.translatableWithFallback(
                "research.overgrown_vegetation." + n.id() + ".desc", n.description());
    }

    /**
     * Lines in order: name, one status line, the click hint, and a recipe counter only when the
     * node has more than one recipe.
     */
    private java.util.List<Component> tooltip(ResearchSyncPayload.NodeView n) {
        java.util.List<Component> lines = new ArrayList<>();
        lines.add(nodeName(n).copy().withStyle(ChatFormatting.WHITE));
        String conflict = ClientResearch.exclusiveConflict(n);
        // Status precedence: unlocked; then an exclusive conflict naming the blocking node, or its
        // raw id if it is not listed; else the cost, coloured aqua when unlockable, gold when
        // prerequisites are met, dark grey otherwise.
        if (ClientResearch.isUnlocked(n.id()))
            lines.add(Component.translatable("gui.overgrown_vegetation.research.done").withStyle(ChatFormatting.GREEN));
        else if (conflict != null) {
            ResearchSyncPayload.NodeView c = nodeById(conflict);
            lines.add(Component.translatable("gui.overgrown_vegetation.research.exclusive_blocked",
                    (c != null ? nodeName(c).getString() : conflict)).withStyle(ChatFormatting.RED));
        } else {
            ChatFormatting col = ClientResearch.canUnlock(n) ? ChatFormatting.AQUA
                    : ClientResearch.parentsSatisfied(n) ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY;
            lines.add(Component.translatable("gui.overgrown_vegetation.research.cost", n.cost()).withStyle(col));
        }
        lines.add(Component.translatable("gui.overgrown_vegetation.research.click_select").withStyle(ChatFormatting.DARK_GRAY));
        List<RecipeHolder<?>> recipes = resolveRecipes(n);
        if (recipes.size() > 1) {
            // Shown one-based: a recipeIndex of -1 with three recipes reads 3 / 3.
            int ci = Math.floorMod(recipeIndex, recipes.size());
            lines.add(Component.translatable("gui.overgrown_vegetation.research.recipe_scroll_hint",
                    ci + 1, recipes.size()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /**
     * Keys without a colon go through OvergrownVegetation.id; unparseable ids and ids unknown to
     * the recipe manager are skipped, and with no level the list is empty.
     */
    private List<RecipeHolder<?>> resolveRecipes(ResearchSyncPayload.NodeView n) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        if (minecraft == null || minecraft.level == null) return out;
        for (String key : n.unlocks()) {
            ResourceLocation id = key.contains(":") ? ResourceLocation.tryParse(key)
                    : OvergrownVegetation.id(key);
            if (id == null) continue;
            minecraft.level.getRecipeManager().byKey(id).ifPresent(out::add);
        }
        return out;
    }

    // ── 配方预览：网格 + 循环演示 + 结果 ────────────────────
    /** 一份解析好的展示布局（每格可有多个候选物品 → 循环切换）。 */
    private record RecipeLayout(int cols, int rows, ItemStack[][] cells, ItemStack result,
            boolean deriveResult, ItemStack station) { }

    /**
     * Lives as long as this screen, so the registry scans in buildLayout run once per recipe id.
     */
    private final Map<ResourceLocation, RecipeLayout> layoutCache = new HashMap<>();

    private RecipeLayout layoutOf(RecipeHolder<?> holder) {
        return layoutCache.computeIfAbsent(holder.id(), id -> buildLayout(holder.value()));
    }

    // 按配方类型拆成网格布局（每格为候选物品列表）
    private RecipeLayout buildLayout(Recipe<?> r) {
        // Needs a loaded level; callers get holders only from resolveRecipes, which returns
        // nothing without one.
        RegistryAccess lookup = minecraft.level.registryAccess();
        ItemStack station = r.getToastSymbol();
        ItemStack result = r.getResultItem(lookup);
        // Each smithing cell is filled by testing every registered item against the recipe's
        // template, base and addition predicates.
        if (r instanceof SmithingRecipe smith) {
            ItemStack[][] cells = {itemsMatching(smith::isTemplateIngredient), itemsMatching(smith::isBaseIngredient),
                    itemsMatching(smith::isAdditionIngredient)};
            boolean derive = result.isEmpty();
            // When getResultItem is empty, a result is assembled from the first candidate of each
            // cell; deriveResult tells the preview to redo this with the cycling base.
            if (derive) result = smithingResult(smith, first(cells[0]), first(cells[1]), first(cells[2]), lookup);
            return new RecipeLayout(3, 1, cells, result, derive, station);
        }
        NonNullList<Ingredient> ings = r.getIngredients();
        // Cooking and single-item recipes show only their first ingredient in one cell.
        if (r instanceof AbstractCookingRecipe || r instanceof SingleItemRecipe) {
            ItemStack[][] cells = { ings.isEmpty() ? new ItemStack[0] : ings.get(0).getItems() };
            return new RecipeLayout(1, 1, cells, result, false, station);
        }
        int cols, gw;
        // Sized recipes use a 5-wide grid and shaped ones a 3-wide grid, each with its own pattern
        // width; other recipes pick 1, 3 or 5 columns from the ingredient count and fill whole
        // rows.
        if (r instanceof SizedCraftingRecipe sized) { cols = 5; gw = Math.max(1, sized.width()); }
        else if (r instanceof ShapedRecipe sh) { cols = 3; gw = Math.max(1, sh.getWidth()); }
        else { cols = ings.size() <= 1 ? 1 : (ings.size() <= 9 ? 3 : 5); gw = cols; }
        // Always square: both branches make rows equal to cols.
        int rows = cols == 1 ? 1 : cols;
        // A pattern wider than the grid is re-flowed at the grid width.
        gw = Math.min(gw, cols);
        ItemStack[][] cells = new ItemStack[cols * rows][];
        // Unused cells share the empty NO_CHOICES array and render as empty slots.
        Arrays.fill(cells, NO_CHOICES);
        for (int i = 0; i < ings.size(); i++) {
            // Maps a pattern index to a grid index: with shaped width 2 in a 3-wide grid,
            // ingredients 0, 1, 2, 3 go to cells 0, 1, 3, 4. Ingredients past the last cell are
            // dropped.
            int idx = (i / gw) * cols + (i % gw);
            if (idx >= cells.length) break;
            cells[idx] = ings.get(i).getItems();
        }
        return new RecipeLayout(cols, rows, cells, result, false, station);
    }

    private static final ItemStack[] NO_CHOICES = new ItemStack[0];

    /** 遍历物品注册表，收集满足条件的默认物品（最多 64 个）。 */
    private static ItemStack[] itemsMatching(Predicate<ItemStack> ok) {
        List<ItemStack> out = new ArrayList<>();
        // Scans the item registry in order, skipping items whose default stack is empty or whose
        // test throws a RuntimeException.
        for (Item it : BuiltInRegistries.ITEM) {
            try {
                ItemStack st = it.getDefaultInstance();
                if (st.isEmpty() || !ok.test(st)) continue;
                out.add(st);
                if (out.size() >= 64) break;
            } catch (RuntimeException ignored) {
            }
        }
        return out.toArray(ItemStack[]::new);
    }

    /** 按模板/基底/附加物组装锻造结果；缺基底或出错时返回空。 */
    private static ItemStack smithingResult(SmithingRecipe smith, ItemStack t, ItemStack b, ItemStack a,
            HolderLookup.Provider lookup) {
        // The base stack is required; template and addition may be empty and are passed through as
        // they are.
        if (b.isEmpty()) return ItemStack.EMPTY;
        try {
            return smith.assemble(new SmithingRecipeInput(t, b, a), lookup);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Used for cells whose cycling is not tracked, such as the smithing template and addition.
     */
    private static ItemStack first(ItemStack[] cell) {
        return cell.length == 0 ? ItemStack.EMPTY : cell[0];
    }

    /** 格子候选物品按 gameTime 每 20 tick 切换一次（所有格子共用同一 index）。 */
    private ItemStack cycled(ItemStack[] cell) {
        if (cell.length == 0) return ItemStack.EMPTY;
        // Example: game time 145 gives epoch 7; a cell with 3 candidates shows index 1, and one
        // with 4 shows index 3.
        long epoch = minecraft.level.getGameTime() / 20L;
        return cell[Math.floorMod(epoch, cell.length)];
    }

    /** 悬停节点的配方预览，紧贴节点放置。 */
    private void renderRecipePreview(GuiGraphics g, ResearchSyncPayload.NodeView n) {
        // The recipe lookup runs on every frame; only the layout is cached.
        List<RecipeHolder<?>> recipes = resolveRecipes(n);
        if (recipes.isEmpty() || minecraft == null || minecraft.level == null) return;
        // The normalized index is written back, so later scrolls start from an in-range value.
        int i = Math.floorMod(recipeIndex, recipes.size());
        recipeIndex = i;
        RecipeHolder<?> holder = recipes.get(i);
        RecipeLayout L = layoutOf(holder);
        int gridW = L.cols() * PREVIEW_SLOT, gridH = L.rows() * PREVIEW_SLOT;
        // pad is the inner margin, badge the room for the arrow between grid and result, and
        // headerH the station row.
        final int pad = 5, badge = 24, headerH = 18;
        int rowH = Math.max(gridH, PREVIEW_SLOT);
        String stationName = L.station().isEmpty() ? "" : trim(L.station().getHoverName().getString(), 110);
        // Example: a 3×3 grid gives 54 + 24 + 18 = 96, plus 10 padding = 106, unless the station
        // icon and name are wider.
        int boxW = Math.max(gridW + badge + PREVIEW_SLOT, 18 + this.font.width(stationName)) + pad * 2;
        boolean hasCount = recipes.size() > 1;
        // The extra 11 units hold the recipe counter line.
        int boxH = headerH + rowH + pad * 2 + (hasCount ? 11 : 0);
        // 紧贴节点放置:优先节点下方,放不下翻到上方
        int nx = nodeX(n), ny = nodeY(n);
        // Starts at the node's left edge but stays within 120..500; when boxW exceeds 380, the
        // left bound wins.
        int boxX = Math.max(120, Math.min(nx,
                500 - boxW));
        int boxY = ny + scaled(nodeH(n)) + 6;
        // Flips above the node when it would pass the tree area's bottom at 238, then is held at
        // or below the top edge 52.
        if (boxY + boxH > 238) boxY = ny - boxH - 6;
        boxY = Math.max(52, boxY);
        g.fill(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1, PREVIEW_BORDER);
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, PREVIEW_BG);
        if (!L.station().isEmpty()) {
            g.renderFakeItem(L.station(), boxX + pad, boxY + pad);
            g.drawString(this.font, stationName, boxX + pad + 18, boxY + pad + 4, TEXT_DIM, false);
        }
        // 网格：每格 PREVIEW_SLOT，物品 16px + 1px 边距
        int gx = boxX + pad, gy = boxY + pad + headerH + (rowH - gridH) / 2;
        // This border fill shows through the one-unit gaps between slot fills as grid lines.
        g.fill(gx, gy, gx + gridW, gy + gridH, PREVIEW_BORDER);
        ItemStack middle = ItemStack.EMPTY;
        for (int idx = 0; idx < L.cells().length; idx++) {
            int cx = gx + (idx % L.cols()) * PREVIEW_SLOT, cy = gy + (idx / L.cols()) * PREVIEW_SLOT;
            g.fill(cx + 1, cy + 1, cx + 17, cy + 17, PREVIEW_SLOT_BG);
            ItemStack stack = cycled(L.cells()[idx]);
            if (!stack.isEmpty()) {
                g.renderFakeItem(stack, cx + 1, cy + 1);
                // Cell 1 is the smithing base; its currently shown candidate is kept so the
                // derived result matches it.
                if (idx == 1) middle = stack;
            }
        }
        // 箭头(指结果)
        blit(g, ResearchUi.ARROW_RIGHT, gx + gridW + 2, boxY + pad + headerH + rowH / 2 - 7);
        // 结果：锻造类按当前显示的输入组装
        ItemStack result = L.result();
        // Derived smithing results are reassembled each frame from the first template, the cycling
        // base and the first addition.
        if (L.deriveResult() && holder.value() instanceof SmithingRecipe smith) {
            result = smithingResult(smith, first(L.cells()[0]), middle, first(L.cells()[2]),
                    minecraft.level.registryAccess());
        }
        // The result sits inside the right padding, vertically centred in the grid row.
        int rx = boxX + boxW - pad - 17, ry2 = boxY + pad + headerH + (rowH - 16) / 2;
        if (!result.isEmpty()) {
            g.renderFakeItem(result, rx, ry2);
            g.renderItemDecorations(this.font, result, rx, ry2); // 数量等
        }
        if (hasCount) {
            String counter = (i + 1) + " / " + recipes.size();
            g.drawString(this.font, counter, boxX + (boxW - this.font.width(counter)) / 2, boxY + boxH - pad - 9, TEXT_DIM, false);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Converted to canvas space first; the handlers below and the inherited slot handling all
        // use these values.
        mx = cx(mx);
        my = cy(my);
        // Order matters: close, tier tabs, analyze, unlock, then tree, and the first hit consumes
        // the click. Other buttons go straight to slot handling.
        if (button == 0) {
            if (in(mx, my, 600, 12, 20, 20)) {
                onClose();
                return true;
            }
            for (int t = 1; t <= 6; t++)
                if (in(mx, my, 18, ResearchUi.railY(t - 1), 92, 26)) {
                    // Clicking the active tab is consumed without re-centring.
                    if (t != activeTier) setTier(t);
                    return true;
                }
            if (in(mx, my, ResearchUi.analyzeCenterX(menu.analyzeCount()) - 27,
                    ResearchUi.analyzeButtonY(menu.analyzeCount()), 54, 18)) {
                // Button id 0 goes to the server through the game mode; the menu decides what
                // analyzing does.
                if (minecraft != null && minecraft.gameMode != null)
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                return true;  // 分析：交给菜单按钮 0 处理
            }
            if (in(mx, my, 518, 212, 100, 18)) {
                ResearchSyncPayload.NodeView n = (selectedNodeId != null) ? nodeById(selectedNodeId) : null;
                // The request is sent only when the client-side check passes, but the click is
                // consumed either way.
                if (n != null && ClientResearch.canUnlock(n))
                    PacketDistributor.sendToServer(new ResearchUnlockPayload(n.id()));
                return true;
            }
            if (inTree(mx, my)) {
                ResearchSyncPayload.NodeView n = nodeAt(mx, my);
                // A node click selects it; a click on blank tree space starts a pan drag and never
                // reaches the slots.
                if (n != null) {
                    selectedNodeId = n.id();
                    return true;
                }
                dragging = true;
                lastX = mx;
                lastY = my;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button); // 槽位交互
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double vx, double vy) {
        mx = cx(mx);
        my = cy(my);
        // A drag started in the tree adds the canvas-space delta straight to pan.
        if (dragging) {
            panX += (mx - lastX);
            panY += (my - lastY);
            lastX = mx;
            lastY = my;
            return true;
        }
        // Velocities are divided by uiScale so the inherited drag handling gets canvas-scale
        // deltas along with canvas positions.
        return super.mouseDragged(mx, my, button, vx / uiScale, vy / uiScale);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared on any button release, even outside the tree.
        dragging = false;
        return super.mouseReleased(cx(mx), cy(my), button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        mx = cx(mx);
        my = cy(my);
        // Over a node with several recipes the wheel cycles them, up meaning next; otherwise it
        // zooms, even over a node with one recipe.
        if (inTree(mx, my)) {
            ResearchSyncPayload.NodeView n = nodeAt(mx, my);
            if (n != null) {
                List<RecipeHolder<?>> recipes = resolveRecipes(n);
                if (recipes.size() > 1) {
                    recipeIndex = Math.floorMod(recipeIndex + (dy > 0 ? 1 : -1), recipes.size());
                    return true;
                }
            }
            // Each notch multiplies zoom by 1.1 or 0.9, clamped to 0.25–2.0; centerOnTier caps its
            // fit at 1, so only the wheel goes above it.
            float ns = (float) (zoom * (dy > 0 ? 1.1 : 0.9));
            ns = (float) Math.max(0.25, Math.min(2.0, ns));
            // Zooms about the cursor: the tree point under it is (m - origin)/zoom, and keeping it
            // fixed needs pan -= (m - origin)·(ns/zoom - 1). Going from zoom 1 to 1.1 with the
            // cursor 100 units right of the origin moves panX by -10.
            double r = ns / zoom - 1.0;
            double omx = mx - (centerX() + panX);
            double omy = my - (centerY() + panY);
            panX -= omx * r;
            panY -= omy * r;
            zoom = ns;
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }
}
