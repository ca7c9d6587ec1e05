/*
 * Shows one bench's research tree as a pannable canvas of discs joined by step lines, with a
 * detail panel below it for the selected node, and sends start, cancel and close actions to the
 * server. State payloads arrive through accept, which either builds a new screen or refreshes the
 * open one for the same bench. The tree is parsed and laid out once, into tree coordinates in pos
 * and tierSpan. Drawing, hit-testing and panning then convert those coordinates through sx/sy
 * using the shared pan offset. Every node's state is recomputed on demand from the tree and the
 * server's done set through Research.state, so nothing about state is cached between frames.
 */
package com.veltera.overgrownvegetation.client.research;

import com.veltera.overgrownvegetation.network.ResearchActionPayload;
import com.veltera.overgrownvegetation.network.ResearchStatePayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.research.Research;
import com.veltera.overgrownvegetation.research.ResearchTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Research tree screen for one bench. Tiers are vertical bands laid out left to right; inside a band
 * nodes are placed by column and lane. The tree is drawn in a pannable canvas, the selected node's
 * details in the panel below it.
 *
 * Whether a node can be started is derived from {@link Research}.
 */
public class ResearchScreen extends Screen {

    // --- Layout in pixels.
    private static final int COL_W = 46, ROW_H = 24;
    /**
     * Each band advances x by its column width plus this gap plus a further 36 px, so consecutive
     * bands are separated by 70 px beyond their columns.
     */
    private static final int TIER_GAP = 34;        // air between bands. The line has to fit in it.
    private static final int DOT_R = 9;           // node disc radius; also the base of the hit-test radius
    private static final int TOP = 18;             // y offset of the first lane
    /**
     * The bench position is fixed for the screen's life; accept compares it to decide whether an
     * update payload belongs to this screen.
     */
    private final BlockPos bench;
    private ResearchTree tree;
    /**
     * Ids the server reports as finished; root nodes count as done through isDone even when absent
     * here.
     */
    private Set<String> done = new HashSet<>();
    /**
     * Id of the running research, or empty when idle; every idle check in this class tests
     * isEmpty.
     */
    private String active = "";
    private int progress;
    /**
     * Chooses between the running and running_elsewhere text in drawRunning.
     */
    private boolean activeHere;
    /**
     * Energy and buffer only feed the power readout and the cost-column bar; instruments is a
     * bitmask read by instrumentsOk.
     */
    private int energy, buffer, instruments;
    /**
     * Can be null only when the tree has no nodes, since firstAvailable otherwise returns some id.
     */
    private String selected;

    /** pan in screen pixels. */
    private double panX, panY;
    /**
     * Set only when a press inside the canvas misses every node, and cleared on any release.
     */
    private boolean dragging;
    private Button startButton, cancelButton;

    // Layout in the tree's own coordinate system (to be added with pan).
    private final Map<String, int[]> pos = new HashMap<>();   // x, y
    /**
     * Left and right edges of each band, taken as the tier's first column x minus 18 and its
     * widest column x plus 18.
     */
    private final Map<Integer, int[]> tierSpan = new HashMap<>(); // minX, maxX

    /**
     * Order matters: update must fill the done set before firstAvailable evaluates states;
     * layoutTree fills pos, which the later framing step reads.
     */
    public ResearchScreen(ResearchStatePayload p) {
        super(Component.m_237115_("research.overgrown_vegetation.title"));
        this.bench = p.bench();
        this.tree = ResearchTree.parse(p.treeJson());
        update(p);
        layoutTree();
        this.selected = firstAvailable();
    }

    /** Entry point for state payloads: open shows a new screen, otherwise the open screen for the same bench is updated. */
    public static void accept(ResearchStatePayload p) {
        // The tree JSON is parsed only when a screen is opened; update payloads change state but
        // never the tree or the layout.
        Minecraft mc = Minecraft.m_91087_();
        if (p.open()) {
            mc.m_91152_(new ResearchScreen(p));
        } else if (mc.f_91080_ instanceof ResearchScreen screen && screen.bench.equals(p.bench())) {
            screen.update(p);
        }
    }

    private void update(ResearchStatePayload p) {
        // Copies the ids into a fresh set so the payload's collection is not shared with this
        // screen.
        this.done = new HashSet<>(p.done());
        this.active = p.active();
        this.progress = p.progress();
        this.activeHere = p.activeHere();
        this.energy = p.energy();
        this.buffer = p.buffer();
        this.instruments = p.instruments();
    }

    private boolean isDone(String id) {
        ResearchTree.Node n = tree.node(id);
        // Parsed as (node exists and is root) or listed in done, so a root counts as finished
        // without the server reporting it.
        return n != null && n.isRoot() || done.contains(id);
    }

    private Research.State state(String id) {
        return Research.state(tree, this::isDone, id);
    }

    /** 2 = shown, 1 = hinted as "???" (locked, but no requirement is locked), 0 = hidden. */
    private int visibility(String id) {
        if (state(id) != Research.State.LOCKED) return 2;
        ResearchTree.Node n = tree.node(id);
        // A locked node is hinted only if every requirement exists in the tree and is itself not
        // locked; a locked node with no requirements is therefore hinted, and a missing
        // requirement hides it.
        return n.requires().stream().allMatch(r -> tree.node(r) != null && state(r) != Research.State.LOCKED) ? 1 : 0;
    }

    /**
     * Picks the first AVAILABLE node in the map's iteration order, otherwise the first node of any
     * state, so the panel has something to show on open.
     */
    private String firstAvailable() {
        for (ResearchTree.Node n : tree.nodes().values()) {
            if (state(n.id()) == Research.State.AVAILABLE) return n.id();
        }
        return tree.nodes().isEmpty() ? null : tree.nodes().keySet().iterator().next();
    }

    private void layoutTree() {
        pos.clear();
        tierSpan.clear();
        int maxTier = 0;
        // Widest column per tier, so each band can be sized before its nodes are placed.
        Map<Integer, Double> maxColByTier = new HashMap<>();
        for (ResearchTree.Node n : tree.nodes().values()) {
            maxTier = Math.max(maxTier, n.tier());
            maxColByTier.merge(n.tier(), n.col(), Math::max);
        }
        // Tiers are walked from 0 to the highest found; a tier with no nodes still gets a
        // zero-width band and its 70 px gap. Example: tier 0 with max col 2.0 gives tileDX 92,
        // span [2, 130], and the next tier starts at x = 20 + 92 + 70 = 182.
        int x = 20;
        for (int tier = 0; tier <= maxTier; tier++) {
            // band width from the widest column in this tier
            int tileDX = (int) Math.round(maxColByTier.getOrDefault(tier, 0.0) * COL_W);
            tierSpan.put(tier, new int[]{x - 18, x + tileDX + 18});
            for (ResearchTree.Node n : tree.nodes().values()) {
                if (n.tier() != tier) continue;
                // Roots always sit in lane 1; a lane name not found in LANES falls back to lane 0.
                // A node in lane 2 gets y = 18 + 2 * 24 = 66.
                int lane = n.isRoot() ? 1 : Math.max(0, ResearchTree.LANES.indexOf(n.lane()));
                pos.put(n.id(), new int[]{x + (int) Math.round(n.col() * COL_W), TOP + (int) Math.round(lane * (double) ROW_H)});
            }
            x += tileDX + TIER_GAP + 36;
        }
    }

    private int treeLeft() { return 8; }

    private int treeTop() { return 20; }

    private int treeRight() { return f_96543_ - 8; }

    /**
     * The canvas takes 53% of the screen height but never less than 80 px; at height 240 it ends
     * at y 127.
     */
    private int treeBottom() { return Math.max(treeTop() + 80, (int) (f_96544_ * 0.53)); }

    @Override
    protected void m_7856_() {
        // Both buttons get the same rectangle 26 px above the bottom edge; tick shows only one of
        // them at a time.
        int by = f_96544_ - 26;
        startButton = m_142416_(Button.m_253074_(
                Component.m_237115_("research.overgrown_vegetation.start"),
                b -> {
                    if (selected != null) {
                        // Action 1 carries the selected id; action 2 (cancel) and action 0 (close)
                        // send an empty id.
                        PacketDistributor.sendToServer(new ResearchActionPayload(1, bench, selected));
                    }
                }).m_252987_(f_96543_ - 100, by, 92, 20).m_253136_());
        cancelButton = m_142416_(Button.m_253074_(
                Component.m_237115_("research.overgrown_vegetation.cancel"),
                b -> PacketDistributor.sendToServer(new ResearchActionPayload(2, bench, "")))
                .m_252987_(f_96543_ - 100, by, 92, 20).m_253136_());
        int[] selPos = selected != null ? pos.get(selected) : null;
        // Framing runs only while panX is still 0, so a later rebuild of the widgets keeps a pan
        // the player has set.
        if (selPos != null && panX == 0) {
            // first-open framing: place the selected node about a third into the canvas width
            panX = Mth.m_14008_((treeRight() - treeLeft()) / 3.0 - selPos[0], -2000, 0);
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7861_() {
        // however it closes: tell the server the screen is gone.
        PacketDistributor.sendToServer(new ResearchActionPayload(0, bench, ""));
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        // Runs every tick so button state follows new payloads and inventory changes without extra
        // bookkeeping.
        ResearchTree.Node sel = selected == null ? null : tree.node(selected);
        startButton.f_93624_ = active.isEmpty();
        // Start is enabled only when whyNot finds no blocking reason.
        startButton.f_93623_ = sel != null && whyNot(sel) == null;
        // Start and Cancel share one slot: Start while idle, Cancel while a research runs.
        cancelButton.f_93624_ = !active.isEmpty();
        startButton.m_93666_(Component.m_237115_("research.overgrown_vegetation.start"));
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a busy bench reports busy
     * even for a locked node. Returns null when the node can be started. Example: a specimen
     * needing 5 with 3 in the inventory reports the item name and a shortfall of 2.
     */
    private Component whyNot(ResearchTree.Node n) {
        if (n.isRoot()) return Component.m_237115_("research.overgrown_vegetation.why.unknown");
        if (!active.isEmpty()) return Component.m_237115_("research.overgrown_vegetation.why.busy");
        Research.State s = state(n.id());
        if (s == Research.State.DONE) return Component.m_237115_("research.overgrown_vegetation.why.done");
        if (s == Research.State.LOCKED) return Component.m_237115_("research.overgrown_vegetation.why.requires");
        if (!n.specimensExist()) return Component.m_237115_("research.overgrown_vegetation.why.no_specimen");
        if (!instrumentsOk(n.instrumentTier())) return Component.m_237115_("research.overgrown_vegetation.why.instruments");
        for (ResearchTree.Specimen sp : n.specimens()) {
            int have = have(sp.asItem());
            if (have < sp.count()) return Component.m_237110_("research.overgrown_vegetation.why.short", sp.asItem().m_41466_(), sp.count() - have);
        }
        return null;
    }

    private boolean instrumentsOk(int tier) {
        // A tier that lists no instruments needs none; tiers 0 and 1 pass even when they list
        // instruments.
        if (tree.tier(tier).instruments().isEmpty()) return true;
        // tier 2 checks the first instrument bit, tier 3 and above the second one.
        if (tier == 2) return (instruments & 1) != 0;
        if (tier >= 3) return (instruments & 2) != 0;
        return true;
    }

    // Counts the item in the local player's inventory. Display heuristic only.
    private int have(Item item) {
        // Returns 0 when no local player exists, for example while no world is loaded.
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        int total = 0;
        var inv = p.m_150109_();
        // Sums stack sizes over every inventory slot, so split stacks add up.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_150930_(item)) total += st.m_41613_();
        }
        return total;
    }

    // --- Interaction: clicking a node selects it, dragging or scrolling the canvas pans the tree.

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // the widgets (Start/Cancel) must take the click over the canvas.
        if (super.m_6375_(mx, my, button)) return true;
        // Clicks outside the canvas that no widget took are passed on unhandled.
        if (!inTree(mx, my)) return false;
        String hit = nodeAt(mx, my);
        if (hit != null) {
            selected = hit;
            return true;
        }
        // A press on empty canvas starts a drag instead of clearing the selection.
        dragging = true;
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Cleared on release from any button, so the next drag needs a fresh press inside the
        // canvas.
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // The pan follows the raw drag deltas, so the tree moves with the cursor.
            panX += dx;
            panY += dy;
            clampPan();
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (inTree(mx, my)) {
            // Scrolling pans only horizontally, 24 px per unit of delta.
            panX += delta * 24;
            clampPan();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    private void clampPan() {
        // a small positive pan is allowed as margin at the top-left; the far side stops once the
        // right-most / lowest node is in view.
        int maxX = 0, maxY = 0;
        // maxX and maxY start at 0, so an empty tree gives limits of [0, 40] and [0, 20].
        for (int[] p : pos.values()) {
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        int vw = treeRight() - treeLeft(), vh = treeBottom() - treeTop();
        // Example: a 384 px canvas with the last node at x 600 gives a lower limit of 384 - 600 -
        // 60 = -276. If the tree fits, the lower limit stays 0.
        panX = Mth.m_14008_(panX, Math.min(0, vw - maxX - 60), 40);
        panY = Mth.m_14008_(panY, Math.min(0, vh - maxY - 40), 20);
    }

    private boolean inTree(double mx, double my) {
        return mx >= treeLeft() && mx < treeRight() && my >= treeTop() && my < treeBottom();
    }

    // Tree coordinates → screen coordinates: canvas origin plus pan.
    private int sx(int x) {
        // The pan is truncated to whole pixels, so fractional drag deltas accumulate in panX but
        // shift drawing only once they add up to a pixel.
        return treeLeft() + (int) panX + x;
    }

    private int sy(int y) {
        return treeTop() + (int) panY + y;
    }

    private String nodeAt(double mx, double my) {
        for (var e : pos.entrySet()) {
            // Hidden nodes cannot be clicked or hovered; hinted ones can.
            if (visibility(e.getKey()) == 0) continue;
            double dx = mx - sx(e.getValue()[0]);
            double dy = my - sy(e.getValue()[1]);
            // The hit radius is DOT_R + 2 = 11 px, compared squared against 121; where hit areas
            // overlap, the first match in map order wins.
            if (dx * dx + dy * dy <= (DOT_R + 2) * (DOT_R + 2)) return e.getKey();
        }
        return null;
    }

    // --- Drawing ----------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // The title and the energy/buffer readout are drawn above the canvas, outside the clipped
        // area.
        g.m_280614_(f_96547_, f_96539_, 10, 6, 0xFFFFFF, true);

        Component power = Component.m_237110_("research.overgrown_vegetation.power", fmt(energy), fmt(buffer));
        g.m_280614_(f_96547_, power, f_96543_ - 10 - f_96547_.m_92852_(power), 6, 0x7FE3E8, true);

        // the canvas, bordered. Everything from here on is clipped to it
        g.m_280509_(treeLeft() - 1, treeTop() - 1, treeRight() + 1, treeBottom() + 1, 0xFF000000);
        g.m_280509_(treeLeft(), treeTop(), treeRight(), treeBottom(), 0xFF16211A);
        // Clipping is switched off again once the nodes are drawn, so lines and discs never spill
        // onto the detail panel.
        g.m_280588_(treeLeft(), treeTop(), treeRight(), treeBottom());

        // Bands first, then lines, then nodes, so each discs covers the ends of the lines entering
        // it.
        drawBands(g);
        drawLines(g);

        // Hover is only looked up inside the canvas, so a node panned behind the panel cannot be
        // hovered.
        String hovered = inTree(mx, my) ? nodeAt(mx, my) : null;
        for (ResearchTree.Node n : tree.nodes().values()) {
            drawNode(g, n, hovered);
        }
        g.m_280618_();

        drawDetail(g);
        drawRunning(g);

        // Widgets are drawn after the detail panel so the buttons are painted over its translucent
        // background.
        for (Renderable w : f_169369_) {
            w.m_88315_(g, mx, my, pt);
        }

        // The tooltip is drawn last so it lies over the buttons; a hinted node reveals neither its
        // name nor its state.
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            if (visibility(hovered) == 1) {
                tip.add(Component.m_237113_("???"));
            } else {
                tip.add(Research.nodeName(hovered));
                tip.add(stateText(hovered).m_6881_().m_130940_(ChatFormatting.GRAY));
            }
            g.m_280666_(f_96547_, tip, mx, my);
        }
    }

    private void drawBands(GuiGraphics g) {
        // band BACKGROUNDS: clipped to the canvas
        for (var e : tierSpan.entrySet()) {
            int t = e.getKey();
            // Tier 0 gets neither a shaded background nor a label.
            if (t == 0)
                continue;
            int x0 = sx(e.getValue()[0]), x1 = sx(e.getValue()[1]);
            // Odd tiers are lightened and even tiers darkened, each band filling the full canvas
            // height.
            g.m_280509_(x0, treeTop(), x1, treeBottom(), t % 2 == 1 ? 0x10FFFFFF : 0x18000000);
            // tier label at the top of its band; it is not wrapped or shrunk
            g.m_280614_(f_96547_, Component.m_237115_("research.overgrown_vegetation.tier." + t), x0 + 4, sy(4), 0xCFE3C8, false);
        }
    }

    private void drawLines(GuiGraphics g) {
        // Step lines: horizontal to the midpoint between the two nodes, vertical, then horizontal into
        // the node, each segment drawn over a dark outline.
        for (ResearchTree.Node n : tree.nodes().values()) {
            // Lines take the colour of the node they lead into, and a line is drawn only when both
            // ends are at least hinted.
            if (visibility(n.id()) == 0) continue;
            int[] to = pos.get(n.id());
            Research.State s = state(n.id());
            int color = s == Research.State.DONE ? 0xFFC8F6F8 : s == Research.State.AVAILABLE ? 0xFF5CC0C6 : 0xFF33494A;
            for (String req : n.requires()) {
                int[] from = pos.get(req);
                if (from == null || visibility(req) == 0) continue;
                int x0 = sx(from[0]), y0 = sy(from[1]), x1 = sx(to[0]), y1 = sy(to[1]);
                // The vertical segment sits halfway between the two nodes; from x 20 to x 182 it
                // lands at x 101.
                int mid = (x0 + x1) / 2;
                hLine(g, x0, mid, y0, color);
                vLine(g, mid, y0, y1, color);
                hLine(g, mid, x1, y1, color);
            }
        }
    }

    private static void hLine(GuiGraphics g, int x1, int x2, int y, int color) {
        int a = Math.min(x1, x2), b = Math.max(x1, x2);
        // The right edge is exclusive in the fill call, so b + 1 and b + 2 include the end pixel
        // itself.
        g.m_280509_(a - 1, y - 2, b + 2, y + 2, 0xFF000000); // 4-wide outline
        g.m_280509_(a, y - 1, b + 1, y + 1, color); // 2-wide core
    }

    private static void vLine(GuiGraphics g, int x, int y1, int y2, int color) {
        int a = Math.min(y1, y2), b = Math.max(y1, y2);
        g.m_280509_(x - 2, a - 1, x + 2, b + 2, 0xFF000000);
        g.m_280509_(x - 1, a, x + 1, b + 1, color);
    }

    /** Filled circle of radius r around (cx, cy), drawn one pixel row at a time. */
    private static void disc(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.5 widens the rows slightly. With r 9, the centre row spans 19 px and the top
            // and bottom rows a single pixel.
            int dx = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    private void drawNode(GuiGraphics g, ResearchTree.Node n, String hovered) {
        int vis = visibility(n.id());
        if (vis == 0) return;
        int[] p = pos.get(n.id());
        int cx = sx(p[0]), cy = sy(p[1]);
        Research.State s = state(n.id());
        long time = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() : 0;

        // Nodes are stacked discs; the selection ring sits behind them.
        if (n.id().equals(selected)) {
            // The yellow disc is covered by one 1 px smaller disc in the canvas colour, leaving
            // only a thin ring around the node.
            disc(g, cx, cy, DOT_R + 5, 0xFFFFFF55);
            disc(g, cx, cy, DOT_R + 4, 0xFF16211A);
        }
        if (s == Research.State.DONE) {
            disc(g, cx, cy, DOT_R + 4, 0x30FFFFFF); // halo
            disc(g, cx, cy, DOT_R + 2, 0xFFFFFFFF); // rim
            disc(g, cx, cy, DOT_R, 0xFF3C5D5F); // fill
        } else if (s == Research.State.AVAILABLE) {
            // Halo alpha swings between 0x30 and 0x60 with the level's game time, one cycle about
            // every 42 ticks; without a level, time stays 0 and the halo is steady.
            int ring = 0x30 + (int) (0x30 * (0.5 + 0.5 * Math.sin(time * 0.15)));
            disc(g, cx, cy, DOT_R + 4, ring << 24 | 0x5CC0C6);
            disc(g, cx, cy, DOT_R + 2, 0xFF7FD6DB);
            disc(g, cx, cy, DOT_R, 0xFF2A3B3C);
        } else {
            // locked: no halo, darker rim and fill
            disc(g, cx, cy, DOT_R + 2, 0xFF3C4D4E);
            disc(g, cx, cy, DOT_R, 0xFF1D2627);
        }
        if (vis == 1) {
            // Hinted nodes show only a question mark, with no icon or caption.
            g.m_280137_(f_96547_, "?", cx, cy - 4, 0xBBBBBB);
            return;
        }
        // Icon centered on the disc (cy sits at the disc centre).
        g.m_280480_(icon(n), cx - 8, cy - 8);
        if (s == Research.State.LOCKED) {
            // Drawn after the icon and one pixel inside the fill, so the item is darkened but the
            // rim stays visible.
            disc(g, cx, cy, DOT_R - 1, 0x99000000); // lock tint inside the rim
        }
        // half-size caption below the node
        g.m_280168_().m_85836_();
        // The z shift of 200 keeps the caption over item icons; after the 0.5 scale, half the
        // label width centres it on cx.
        g.m_280168_().m_252880_(cx, cy + DOT_R + 4, 200);
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        Component label = Research.nodeName(n.id());
        g.m_280614_(f_96547_, label, -f_96547_.m_92852_(label) / 2, 0, s == Research.State.LOCKED ? 0x6F8586 : 0xD6F2F3, true);
        g.m_280168_().m_85849_();
    }

    private ItemStack icon(ResearchTree.Node n) {
        // Ids not found in the item registry fall back to a fixed item, so a bad icon id still
        // draws something.
        Item it = BuiltInRegistries.f_257033_.m_7804_(n.icon()) ? BuiltInRegistries.f_257033_.m_7745_(n.icon()) : Items.f_42127_;
        return new ItemStack(it);
    }

    private Component stateText(String id) {
        return switch (state(id)) {
            case DONE -> Component.m_237115_("research.overgrown_vegetation.state.done");
            case AVAILABLE -> Component.m_237115_("research.overgrown_vegetation.state.available");
            case LOCKED -> Component.m_237115_("research.overgrown_vegetation.state.locked");
        };
    }

    private void drawDetail(GuiGraphics g) {
        // The panel spans from 6 px below the canvas to 4 px above the screen bottom; l, r and b
        // are its edges.
        int l = 8, top = treeBottom() + 6, r = f_96543_ - 8, b = f_96544_ - 4;
        // translucent detail panel below the canvas
        g.m_280509_(l, top, r, b, 0xC0101814);

        if (selected == null || tree.node(selected) == null) {
            return;
        }
        ResearchTree.Node n = tree.node(selected);
        int x = l + 6, y = top + 5;

        if (visibility(n.id()) == 1) {
            // hinted node: name and description stay hidden
            g.m_280056_(f_96547_, "???", x, y, 0xFFFFFF, true);
            g.m_280614_(f_96547_, Component.m_237115_("research.overgrown_vegetation.unknown_desc"), x, y + 12, 0xAAAAAA, false);
            return;
        }

        g.m_280480_(icon(n), x, y);
        g.m_280614_(f_96547_, Research.nodeName(n.id()), x + 20, y, 0xFFFFFF, true);
        Research.State s = state(n.id());
        int stateColor = s == Research.State.DONE ? 0xFFD27F : s == Research.State.AVAILABLE ? 0x7FE3A0 : 0xD08080;
        Component stateLine = stateText(n.id());
        // non-root tiers append the tier name to the state line
        if (n.tier() > 0)
            stateLine = stateLine.m_6881_().m_130946_(" ・ ")
                    .m_7220_(Component.m_237115_("research.overgrown_vegetation.tier." + n.tier()));
        g.m_280614_(f_96547_, stateLine, x + 20, y + 9, stateColor, false);

        // description wraps to half the panel width
        y += 22;
        // Wrap width is half the panel minus 12, but never under 120 px.
        int lw = Math.max(120, (r - l) / 2 - 12);
        // lines that do not fit above the requirements row are dropped
        int textEnd = b - (n.requires().isEmpty() || n.isRoot() ? 4 : 14);
        for (var line : f_96547_.m_92923_(Component.m_237115_("research.overgrown_vegetation." + n.id() + ".desc"), lw)) {
            if (y + 9 > textEnd)
                break;
            g.m_280649_(f_96547_, line, x, y, 0xD8D8D8, false);
            y += 10;
        }
        if (!n.requires().isEmpty() && !n.isRoot()) {
            MutableLine req = new MutableLine(Component.m_237115_("research.overgrown_vegetation.requires"));
            for (String rid : n.requires()) {
                // Each requirement is coloured by isDone, so roots always show green.
                req.add(Research.nodeName(rid).m_6881_().m_130940_(isDone(rid) ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            g.m_280614_(f_96547_, req.get(), x, b - 12, 0x9AA59C, false);
        }
        // Roots have no cost column, unlock list or start reason.
        if (n.isRoot()) {
            return;
        }

        // right half: cost
        int cx = (l + r) / 2 + 6;
        int cy = top + 5;
        g.m_280614_(f_96547_, Component.m_237115_("research.overgrown_vegetation.cost"), cx, cy, 0x9AA59C, false);
        cy += 12;
        int sx = cx;
        // Each specimen takes a 26 px slot; a specimen whose item does not exist shows a grey
        // question mark instead of an icon and count.
        for (ResearchTree.Specimen sp : n.specimens()) {
            if (sp.exists()) {
                ItemStack st = new ItemStack(sp.asItem());
                g.m_280509_(sx - 1, cy - 1, sx + 17, cy + 17, 0xFF373737);
                g.m_280480_(st, sx, cy);
                int have = have(sp.asItem());
                String count = have + "/" + sp.count();
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 200);
                // The have/needed count is right-aligned to the slot's bottom edge and lifted to z
                // 200 so it is drawn over the item, red while short.
                g.m_280056_(f_96547_, count, sx + 17 - f_96547_.m_92895_(count), cy + 9, have >= sp.count() ? 0xFFFFFF : 0xFF5555, true);
                g.m_280168_().m_85849_();
            } else {
                g.m_280509_(sx - 1, cy - 1, sx + 17, cy + 17, 0xFF373737);
                g.m_280137_(f_96547_, "?", sx + 8, cy + 4, 0xAAAAAA);
            }
            sx += 26;
        }
        if (!n.specimensExist()) {
            g.m_280614_(f_96547_, Component.m_237115_("research.overgrown_vegetation.why.no_specimen"), sx + 2, cy + 4, 0xD08080, false);
        }
        cy += 22;

        long total = n.totalFe();
        g.m_280614_(f_96547_, Component.m_237110_("research.overgrown_vegetation.fe", fmt(total), n.fePerTick()), cx, cy, 0x7FE3E8, false);
        cy += 10;
        int barW = Math.min(160, r - cx - 10);
        g.m_280509_(cx, cy, cx + barW, cy + 5, 0xFF373737);
        // The bar shows the bench's stored energy against its buffer, not this node's cost;
        // Math.max guards a zero buffer.
        g.m_280509_(cx, cy, cx + (int) (barW * Math.min(1.0, (double) energy / Math.max(1, buffer))), cy + 5, 0xFF2F8F96);
        cy += 9;

        g.m_280614_(f_96547_, Component.m_237110_("research.overgrown_vegetation.time", fmtHours(n.ticks()), fmtReal(n.ticks())), cx, cy, 0xD8D8D8, false);
        cy += 11;

        // instruments this node's tier needs, green when present
        List<ResourceLocation> instr = tree.tier(n.instrumentTier()).instruments();
        if (!instr.isEmpty()) {
            // One check covers the whole tier, so every listed instrument gets the same colour.
            boolean ok = instrumentsOk(n.instrumentTier());
            MutableLine row = new MutableLine(Component.m_237115_("research.overgrown_vegetation.instruments"));
            for (ResourceLocation id : instr) {
                row.add(BuiltInRegistries.f_256975_.m_7745_(id).m_49954_()
                        .m_6881_().m_130940_(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            g.m_280614_(f_96547_, row.get(), cx, cy, 0x9AA59C, false);
            cy += 11;
        }

        // Result icons of the recipes this node unlocks, looked up on the client level;
        // recipes this world does not have are skipped.
        if (!n.unlocks().isEmpty() && Minecraft.m_91087_().f_91073_ != null) {
            Component lead = Component.m_237115_("research.overgrown_vegetation.unlocks");
            g.m_280614_(f_96547_, lead, cx, cy + 4, 0x9AA59C, false);
            int ux = cx + f_96547_.m_92852_(lead) + 4;
            var lvl = Minecraft.m_91087_().f_91073_;
            for (ResourceLocation rid : n.unlocks()) {
                // Each unlock id is looked up in the client level's recipe manager; an unknown id
                // maps to the empty stack and is skipped.
                ItemStack out = lvl.m_7465_().m_44043_(rid)
                    .map(r0 -> r0.m_8043_(lvl.m_9598_()))
                    .orElse(ItemStack.f_41583_);
                if (out.m_41619_()) {
                    continue;
                }
                g.m_280480_(out, ux, cy);
                ux += 17;
            }
        }

        // The reason Start is disabled is shown next to the button.
        if (active.isEmpty() && state(n.id()) != Research.State.DONE) {
            Component why = whyNot(n);
            if (why != null) {
                // Placed 40 px above the bottom edge, right-aligned to the panel, just above the
                // Start slot.
                g.m_280614_(f_96547_, why, r - 4 - f_96547_.m_92852_(why), f_96544_ - 40, 0xFF8080, false);
            }
        }
    }

    private void drawRunning(GuiGraphics g) {
        if (active.isEmpty() || tree.node(active) == null) return;
        ResearchTree.Node n = tree.node(active);
        // Progress is clamped to 100%, and a node with 0 ticks divides by 1. Example: 600 of 2400
        // ticks shows 25.
        double pct = Math.min(1.0, (double) progress / Math.max(1, n.ticks()));
        Component line = Component.m_237110_(
                activeHere ? "research.overgrown_vegetation.running" : "research.overgrown_vegetation.running_elsewhere",
                Research.nodeName(active), (int) Math.floor(pct * 100));
        // dark plate behind the progress text and bar
        int w = Math.max(f_96547_.m_92852_(line), 100);
        int right = treeRight() - 6;
        int top = treeTop() + 4;
        g.m_280509_(right - w - 4, top - 2, right + 2, top + 15, 0xC0000000);
        g.m_280614_(f_96547_, line, right - f_96547_.m_92852_(line), top, 0xFFFFFF, true);
        g.m_280509_(right - w, top + 10, right, top + 13, 0xFF373737);
        g.m_280509_(right - w, top + 10, right - w + (int) (w * pct), top + 13, 0xFFFFFFFF);
    }

    private static String fmt(long v) {
        // Digit grouping follows the default locale, giving 12,345 in an English locale.
        return String.format("%,d", v);
    }

    private static String fmtHours(int ticks) {
        // A full number is shown without a decimal: 3000 ticks gives "3", 2400 gives "2.4".
        double h = ticks / 1000.0;
        return h == Math.floor(h) ? String.valueOf((int) h) : String.format("%.1f", h);
    }

    private static String fmtReal(int ticks) {
        // Integer division drops partial seconds. 2400 ticks gives 120 s, shown as "2:00"; 1500
        // gives "1:15"; 300 gives "0:15".
        int s = ticks / 20;
        int m = s / 60;
        int rs = s % 60;
        return m > 0 ? (rs > 0 ? m + ":" + String.format("%02d", rs) : m + ":00") : "0:" + String.format("%02d", rs);
    }

    /** Separator bookkeeping for the item line: an append chain cannot ask for its own last element. */
    private static final class MutableLine {
        /**
         * Built once from the lead text plus a trailing space, then extended in place by add; get
         * returns this same object.
         */
        private final MutableComponent c;
        private boolean first = true;

        MutableLine(Component lead) {
            this.c = lead.m_6881_().m_130946_(" ");
        }

        void add(Component item) {
            // The separator goes before every item except the first, so no separator trails the
            // line.
            if (!first)
                c.m_130946_("・");
            c.m_7220_(item);
            first = false;
        }

        Component get() {
            return c;
        }
    }

}
