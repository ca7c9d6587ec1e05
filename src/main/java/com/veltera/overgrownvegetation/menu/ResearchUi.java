package com.veltera.overgrownvegetation.menu;

/**
 * Drawing/hit-test metrics for the research screen. The atlas art is stored at twice
 * the GUI size ({@link #TEX_SCALE}); every sprite is a UV rect into that atlas.
 */
public final class ResearchUi {
    private ResearchUi() {}

    /** The canvas is 640×360 GUI pixels; the atlas is 1280×960 texels drawn with a 2× blit. */
    public static final int CANVAS_W = 640;
    public static final int CANVAS_H = 360;
    public static final int TEX_SCALE = 2;
    public static final int TEX_W = 1280;
    public static final int TEX_H = 960;

    /** A UV rect inside the atlas texture (texel coordinates). */
    public record Sprite(int u, int v, int tw, int th) {
        /** Draw size in GUI pixels. */
        public int w() { return tw / TEX_SCALE; }
        /**
         * Integer halving. For example, 252 × 112 texels draw as 126 × 56 GUI pixels.
         */
        public int h() { return th / TEX_SCALE; }
    }

    // ---- Texture strip 0 (V=0): full-window backdrop ----
    /** The whole screen backdrop. */
    public static final Sprite BG = new Sprite(0, 0, 1280, 720);

    // ---- Texture strip 1 (V=720): node frames, five states ----
    private static final int STRIP_V = 720;
    private static final int NODE_TW = 252;
    private static final int NODE_TH = 112;
    /**
     * Five 252-texel frames sit side by side in the strip, using 1260 of the 1280-texel width.
     */
    public static final Sprite NODE_LOCKED = new Sprite(0 * NODE_TW, STRIP_V, NODE_TW, NODE_TH);
    public static final Sprite NODE_AVAILABLE = new Sprite(1 * NODE_TW, STRIP_V, NODE_TW, NODE_TH);
    public static final Sprite NODE_UNLOCKED = new Sprite(2 * NODE_TW, STRIP_V, NODE_TW, NODE_TH);
    public static final Sprite NODE_PENDING = new Sprite(3 * NODE_TW, STRIP_V, NODE_TW, NODE_TH);
    public static final Sprite NODE_EXCLUDED = new Sprite(4 * NODE_TW, STRIP_V, NODE_TW, NODE_TH);

    // ---- Texture strip 2 (V=832): widgets ----
    private static final int STRIP2_V = 832;
    /** A 64×64-GUI-pixel tree tile. */
    public static final Sprite TREE_TILE = new Sprite(0, STRIP2_V, 128, 128);
    /** One item well (slot background). */
    public static final Sprite SLOT_BG = new Sprite(128, STRIP2_V, 36, 36);
    public static final Sprite ARROW_RIGHT = new Sprite(164, STRIP2_V, 44, 30);
    public static final Sprite ARROW_DOWN = new Sprite(208, STRIP2_V, 30, 44);
    /**
     * 200 × 36 texels draw at 100 × 18, matching PANEL_BTN_W × PANEL_BTN_H.
     */
    public static final Sprite BTN = new Sprite(240, STRIP2_V, 200, 36);
    /**
     * Button states are stacked vertically at 36-texel steps. The last one ends at V 940, inside
     * the 960-texel atlas.
     */
    public static final Sprite BTN_HOVER = new Sprite(240, STRIP2_V + 36, 200, 36);
    public static final Sprite BTN_DISABLED = new Sprite(240, STRIP2_V + 72, 200, 36);
    public static final Sprite TAB = new Sprite(440, STRIP2_V, 184, 52);
    public static final Sprite TAB_ACTIVE = new Sprite(440, STRIP2_V + 52, 184, 52);
    /**
     * 40 texels draw at 20 GUI pixels, matching CLOSE_W and CLOSE_H.
     */
    public static final Sprite CLOSE = new Sprite(624, STRIP2_V, 40, 40);
    public static final Sprite CLOSE_HOVER = new Sprite(664, STRIP2_V, 40, 40);

    // ---- Title bar (native GUI coords) ----
    public static final int TITLE_X = 20;
    public static final int TITLE_Y = 14;
    public static final int SUBTITLE_Y = 26;

    // ---- Points banner — top-right ----
    public static final int POINTS_ICON_X = 452;
    public static final int POINTS_ICON_Y = 14;
    public static final int POINTS_TEXT_X = 474;
    public static final int POINTS_TEXT_Y = 18;

    // ---- Close button (top-right corner) ----
    public static final int CLOSE_X = 600;
    public static final int CLOSE_Y = 12;
    public static final int CLOSE_W = 20;
    public static final int CLOSE_H = 20;

    // ---- Layer rail: the six tier steps down the left side ----
    public static final int RAIL_TIERS = 6;
    public static final int RAIL_X = 18;
    public static final int RAIL_Y = 54;
    public static final int RAIL_W = 92;
    public static final int RAIL_H = 26;
    /** Y spacing between rail entries (tier x's entry top = RAIL_Y + x * RAIL_STEP). */
    public static final int RAIL_STEP = 30;

    // ---- Tree window: inside the main panel (node frames are 126×56 GUI px) ----
    public static final int TREE_X0 = 120;
    public static final int TREE_Y0 = 52;
    public static final int TREE_X1 = 500;
    public static final int TREE_Y1 = 238;

    // ---- Detail panel on the right ----
    public static final int PANEL_X = 510;
    public static final int PANEL_Y = 48;
    public static final int PANEL_W = 116;
    public static final int PANEL_H = 192;
    public static final int PANEL_ICON_X = 518;
    public static final int PANEL_ICON_Y = 56;
    /** Title sits to the right of the icon. */
    public static final int PANEL_TITLE_X = 540;
    public static final int PANEL_TITLE_Y = 56;
    public static final int PANEL_TIER_Y = 67;
    public static final int PANEL_TEXT_X = 518;
    public static final int PANEL_TEXT_W = 100;
    /** Description block. */
    public static final int PANEL_DESC_Y = 84;
    public static final int PANEL_LIST_Y = 124;
    public static final int PANEL_COST_Y = 190;
    public static final int PANEL_BTN_X = 518;
    public static final int PANEL_BTN_Y = 212;
    public static final int PANEL_BTN_W = 100;
    public static final int PANEL_BTN_H = 18;

    // ---- Bottom Design Desk in the lower half ----
    public static final int SLOT = 18;
    public static final int GRID = 5;
    /**
     * ResearchTableMenu clamps its analyze count to at most 5.
     */
    public static final int ANALYZE_MAX = 5;
    public static final int BAR_X = 95;
    public static final int BAR_Y = 246;
    public static final int BAR_W = 450;
    public static final int BAR_H = 108;
    /**
     * The 5 × 5 canvas spans x 107 to 197, just left of the arrow at 203.
     */
    public static final int GRID_X = 107;
    public static final int GRID_Y = 258;
    public static final int ARROW_X = 203;
    public static final int RESULT_X = 229;
    public static final int RESULT_Y = 294;
    public static final int INV_X = 267;
    public static final int INV_Y = 266;
    /**
     * The hotbar sits 6 pixels below the three inventory rows, which end at 266 + 3 × 18 = 320.
     */
    public static final int HOTBAR_Y = 326;
    /**
     * Five analyze slots end at x 539, inside the bar's right edge at 545.
     */
    public static final int ANALYZE_X = 449;
    public static final int ANALYZE_Y = 262;
    public static final int ANALYZE_BTN_W = 54;
    public static final int ANALYZE_BTN_H = 18;

    /** GUI-y top of rail entry {@code tier} (0-based, drawn top-down). */
    public static int railY(int tier) {
        return RAIL_Y + tier * RAIL_STEP;
    }

    /** GUI-x centre of the row of analyze slots (at least one slot wide). */
    public static int analyzeCenterX(int slots) {
        // Multiplies before halving. For example, 3 slots give 449 + 54 / 2 = 476.
        return ANALYZE_X + Math.max(1, slots) * SLOT / 2;
    }

    public static int analyzeArrowY(int slots) {
        return ANALYZE_Y + 21;
    }

    public static int analyzeButtonY(int slots) {
        return analyzeArrowY(slots) + 15;
    }

    /** GUI-y for a section label that sits just above a slot row. */
    public static int labelY(int slotY) {
        // Places the label 11 pixels above the slot row.
        return slotY - 11;
    }
}
