/*
 * Fixed layout of the powered armor table screen on a 640 by 360 canvas, drawn from a texture at
 * twice that scale. It includes the sprite rectangles, tab strip, content area and the per-tab
 * slot, list and button positions. PoweredArmorTableMenu reads the slot and inventory coordinates
 * so item slots line up with the drawn frames.
 */
package com.veltera.overgrownvegetation.menu;

/**
 * 动力护甲工作台界面布局（画布 640×360）。
 * 贴图为 2× 位图（1280×736）；画布坐标 ×2 对齐。
 * Menu 的槽位坐标取自此处。
 */
public final class PoweredArmorUi {
    private PoweredArmorUi() {}

    public static final int CANVAS_W = 640, CANVAS_H = 360;
    public static final int TEX_SCALE = 2;                      // 贴图 = 画布 × 2
    /**
     * The 736-pixel texture height leaves room under the 720-pixel background for the lamp sprite,
     * which starts at v = 720.
     */
    public static final int TEX_W = 1280, TEX_H = 736;

    /** 贴图精灵（像素）；按 TEX_SCALE 换算画布尺寸。 */
    public record Sprite(int u, int v, int tw, int th) {
        /**
         * Canvas size is texture size divided by TEX_SCALE; for example, LAMP's 92 by 14 texels
         * draw as 46 by 7, and BG fills exactly the 640 by 360 canvas.
         */
        public int w() { return tw / TEX_SCALE; }
        public int h() { return th / TEX_SCALE; }
    }

    public static final Sprite BG = new Sprite(0, 0, 1280, 720);
    public static final Sprite LAMP = new Sprite(0, 720, 92, 14);

    // ── 顶栏标签（四格）──
    public static final int TAB_COUNT = 4;
    /**
     * Indexed by tab id, so entry 0 is TAB_CRAFT; for example, that tab spans x 108 to 216.
     */
    public static final int[] TAB_X = { 108, 220, 322, 424 };
    public static final int[] TAB_W = { 109, 99, 99, 110 };
    public static final int TAB_Y = 22, TAB_H = 27;
    public static final int TAB_LABEL_Y = 32;
    public static final int LAMP_DX = 32, LAMP_Y = 49;   // 灯精灵：x 相对标签左沿，y 为画布坐标

    // ── 内容区 ──
    public static final int AREA_X0 = 104, AREA_Y0 = 56, AREA_X1 = 534, AREA_Y1 = 306;   // 内容可用矩形
    public static final int SLOT = 18;
    /**
     * Nine 18-pixel columns put the grid at x 239 to 400; the hotbar row at 291 sits 4 pixels
     * below the third row's end at 233 + 54 = 287.
     */
    public static final int INV_X = 239, INV_Y = 233, HOTBAR_Y = 291;   // 主背包 3 行 / 快捷栏行
    // 列表
    public static final int LIST_X = 110, LIST_Y = 60, LIST_W = 116, LIST_ROW_H = 24, LIST_STEP = 26, LIST_ROWS = 5;
    // 详情
    public static final int DETAIL_X = 246, DETAIL_ICON_Y = 60, DETAIL_NAME_X = 284, DETAIL_NAME_Y = 66, DETAIL_SUB_Y = 78;
    public static final int MATS_Y = 112, MATS_STEP = 19, MATS_ROWS = 4;
    public static final int MATS_NAME_X = 268, MATS_COUNT_RIGHT = 530;
    public static final int BTN_X = 246, BTN_Y = 192, BTN_W = 80, BTN_H = 18;

    /** 文字绘制 y：基准 y 减 11。 */
    public static int labelY(int y) { return y - 11; }

    // ── 工位 ──
    public static final int WORK_FRAME_X = 112, WORK_FRAME_Y = 70, BIG_FRAME = 26;
    /**
     * Each large-frame slot sits 5 pixels inside its 26-pixel frame, as 117 = 112 + 5 here and in
     * the blueprint and cartridge slots.
     */
    public static final int WORK_X = 117, WORK_Y = 75;                                   // 工作槽
    public static final int WORK_INFO_X = 112, WORK_INFO_Y = 104, INFO_LINE = 12;
    // 升级树
    public static final int TREE_X = 232, TREE_COL_STEP = 100, NODE_W = 90, NODE_H = 26, TREE_HEAD_Y = 59,   // 表头行
                             NODE_Y = 72, NODE_STEP = 34;
    public static final int COST_LABEL_Y = 175, COST_Y = 184;
    public static final int COST_ITEMS_X = 300, COST_ITEM_STEP = 52;                     // 升级费用物品
    public static final int UPGRADE_BTN_X = 446, UPGRADE_BTN_Y = 186, UPGRADE_BTN_W = 76, UPGRADE_BTN_H = 18;
    public static final int STATUS_Y = 208;
    // 打印蓝图
    public static final int PRINT_FRAME_X = 300, PRINT_FRAME_Y = 70;
    public static final int PRINT_X = 305, PRINT_Y = 75;                                 // 蓝图槽
    public static final int PRINT_INFO_X = 300, PRINT_INFO_Y = 104;
    public static final int COPY_BTN_X = 300, COPY_BTN_Y = 168, COPY_BTN_W = 92, COPY_BTN_H = 18;
    // 重塑（按蓝图重建）
    public static final int REBUILD_X = 404, REBUILD_MATS_Y = 74, REBUILD_ROWS = 4;
    public static final int REBUILD_BTN_X = 404, REBUILD_BTN_Y = 168, REBUILD_BTN_W = 120, REBUILD_BTN_H = 18;
    // 适配页：套接件槽与芯片仓
    public static final int CART_FRAME_X = 248, CART_FRAME_Y = 70;
    public static final int CART_X = 253, CART_Y = 75;                                   // 套接件槽
    public static final int CART_TOTAL_X = 282, CART_TOTAL_Y = 84;
    public static final int FACTOR_ROWS_X = 248, FACTOR_ROWS_Y = 104, FACTOR_ROW_STEP = 16, FACTOR_COUNT_RIGHT = 372;
    /**
     * Unlike the other slots, the factor slot sits 1 pixel inside its frame.
     */
    public static final int FACTOR_FRAME_X = 248, FACTOR_FRAME_Y = 196, FACTOR_X = 249, FACTOR_Y = 197;  // 芯片仓槽
    public static final int INSERT_BTN_X = 270, INSERT_BTN_Y = 196, INSERT_BTN_W = 60, INSERT_BTN_H = 18;
    // 加挂信息
    public static final int ATTACH_NAME_Y = 77, ATTACH_PART_Y = 89, ATTACH_DESC_Y = 106;
    public static final int FIT_RIGHT_X = 430, ATTACH_BTN_Y = 70, FIT_BTN_W = 96, FIT_BTN_H = 18;
    // 插槽列表
    public static final int SOCKET_Y = 104, SOCKET_STEP = 36, SOCKET_W = 98, SOCKET_H = 32;
    public static final int SOCKET_BTN_X = 494, SOCKET_BTN_DY = 7, SOCKET_BTN_W = 32, SOCKET_BTN_H = 18; // 逐项按钮
}
