/*
 * Holds a research tree and a table of item point values, built from deserialized JSON with
 * built-in defaults for any missing section. fromJson turns the nullable Json, LayoutJson,
 * NodeJson and IconJson field holders into immutable Layout and Node records, clamping numbers and
 * filling defaults. The constructor then indexes each unlocked recipe id back to the node that
 * unlocks it. The query methods take the caller's set of unlocked node ids, so the table keeps no
 * progress state of its own.
 */
package com.veltera.overgrownvegetation.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ResearchTable {

    /**
     * Plain field holder for a deserializer; any field may be null, and fromJson substitutes a
     * default for each null one.
     */
    public static final class Json {
        public Integer defaultPoints;
        public Map<String, Integer> itemPoints;
        public LayoutJson layout;
        public Map<String, NodeJson> nodes;
    }

    public static final class LayoutJson {
        public Integer nodeWidth;
        public Integer nodeHeight;
        public Integer spacingX;
        public Integer spacingY;
    }

    /**
     * x and y are cell coordinates, and widthCells/heightCells are cell multiples that cellsToPx
     * converts to pixels; parentMode "any" (case-insensitive) makes one unlocked parent enough.
     */
    public static final class NodeJson {
        public String name;
        public String description;
        public IconJson icon;
        public Integer cost;
        public Integer tier;
        public Integer analyzeSlots;
        public Double x;
        public Double y;
        public Double widthCells;
        public Double heightCells;
        public List<String> parents;
        public String parentMode;
        public String exclusiveGroup;
        public List<String> unlocks;
    }

    public static final class IconJson {
        public String type;
        public String id;
    }

    public record Icon(String type, String id) {
        /** テクスチャ指定のアイコンか。 */
        public boolean isTexture() {
            return "texture".equals(type);
        }
    }

    /**
     * width and height are already in pixels; an empty exclusiveGroup means the node belongs to no
     * group.
     */
    public record Node(String id, String name, String description, Icon icon, int cost, int tier,
            int analyzeSlots, double x, double y, List<String> parents, List<String> unlocks,
            boolean anyParent, String exclusiveGroup, int width, int height) {}

    /**
     * ツリーのレイアウト設定。座標 (x, y) はセル単位であり、実ピクセル座標は spacing 倍で決まる。
     * ノードごとにセル単位のサイズ (widthCells, heightCells) を上書きでき、未指定なら nodeWidth/nodeHeight。
     * セル間隔（spacingX, spacingY）の既定はノード幅＋余白。ノードが入り切らない強制重なりを避ける。
     */
    public record Layout(int nodeWidth, int nodeHeight, int spacingX, int spacingY) {
        /**
         * Each default spacing is the node size plus a 52-pixel gap: 172 horizontally and 80
         * vertically.
         */
        public static final Layout DEFAULT = new Layout(120, 28, 120 + 52, 28 + 52);
    }

    /** ノード最小寸法（セル単位サイズ指定時の下限）。 */
    public static final int MIN_NODE_W = 60;
    public static final int MIN_NODE_H = 24;

    private final int defaultPoints;
    private final Map<String, Integer> itemPoints;
    private final Layout layout;
    private final Map<String, Node> nodes;
    /**
     * Keys are namespace-qualified recipe ids from normalizeId, and values are node ids.
     */
    private final Map<String, String> recipeToNode;

    private ResearchTable(int defaultPoints, Map<String, Integer> itemPoints, Layout layout, Map<String, Node> nodes) {
        this.defaultPoints = defaultPoints;
        this.itemPoints = itemPoints;
        this.layout = layout;
        this.nodes = nodes;

        // When two nodes unlock the same recipe, put overwrites, so the later node in map order
        // wins.
        Map<String, String> recipe = new LinkedHashMap<>();
        for (Node node : nodes.values()) {
            for (String unlock : node.unlocks()) {
                recipe.put(normalizeId(unlock), node.id());
            }
        }
        this.recipeToNode = recipe;
    }

    public int defaultPoints() { return defaultPoints; }

    public Layout layout() { return layout; }

    public Map<String, Node> nodes() { return nodes; }

    public Node node(String id) { return nodes.get(id); }

    /**
     * Looks up the full "namespace:path" string, which matches how unprefixed unlocks were
     * qualified; with the defaults, "overgrown_vegetation:composite_fiber" yields
     * composite_materials. Returns null when no node unlocks the recipe.
     */
    public String nodeForRecipe(ResourceLocation id) {
        return recipeToNode.get(id.toString());
    }

    /**
     * Stack count is ignored, so a stack of fish_scale scores 1 in the defaults however many it
     * holds; unlisted items get defaultPoints.
     */
    public int pointsFor(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return itemPoints.getOrDefault(id.toString(), defaultPoints);
    }

    /** 解析項目数の総量 = 1 + 解放済みノードの analyzeSlots の合計。等級制限なし。 */
    public int analyzeSlotsTotal(Set<String> unlocked) {
        // Starts from one base slot; ids missing from the table add nothing. With the defaults,
        // unlocking composite_materials and reinforced_alloy gives 1 + 1 + 1 = 3.
        int total = 1;
        for (String id : unlocked) {
            Node node = nodes.get(id);
            if (node != null) {
                total += node.analyzeSlots();
            }
        }
        return total;
    }

    /** 親節点が取得済みか。parentMode が any なら一つ、それ以外は全ての親節点が必須。 */
    public boolean parentsSatisfied(String nodeId, Set<String> unlocked) {
        // An unknown node never qualifies, and a node without parents always does.
        Node node = nodes.get(nodeId);
        if (node == null) return false;
        if (node.parents().isEmpty()) return true;
        if (node.anyParent()) {
            for (String parent : node.parents()) {
                if (unlocked.contains(parent)) return true;
            }
            return false;
        }
        // All-parents mode: default chlorophyllite_armor needs both exoskeleton_armor and
        // composite_materials unlocked.
        for (String parent : node.parents()) {
            if (!unlocked.contains(parent)) return false;
        }
        return true;
    }

    /** 同じ等級・同じ排他グループで既に取得済みの項目を返す。無ければ null。 */
    public String exclusiveConflict(String nodeId, Set<String> unlocked) {
        // Only nodes with a non-empty group can conflict. The node itself is skipped, so an
        // already-unlocked node does not report itself, and the first match in map order is
        // returned.
        Node node = nodes.get(nodeId);
        if (node == null || node.exclusiveGroup().isEmpty()) return null;
        for (Node other : nodes.values()) {
            if (other.id().equals(nodeId)) continue;
            if (other.tier() == node.tier()
                    && node.exclusiveGroup().equals(other.exclusiveGroup())
                    && unlocked.contains(other.id())) {
                return other.id();
            }
        }
        return null;
    }

    static ResearchTable fromJson(Json json) {
        // A present nodes or itemPoints section replaces the defaults entirely rather than merging
        // with them. The layout is parsed before the nodes because node pixel sizes depend on its
        // spacing.
        int defaultPoints = json == null || json.defaultPoints == null ? 0 : json.defaultPoints;
        Map<String, Integer> points = json == null || json.itemPoints == null
                ? DEFAULT_ITEM_POINTS
                : normalizePoints(json.itemPoints);
        Layout layout = parseLayout(json == null ? null : json.layout);
        Map<String, Node> nodes = json == null || json.nodes == null
                ? DEFAULT_NODES
                : parseNodes(json.nodes, layout);
        return new ResearchTable(defaultPoints, points, layout, nodes);
    }

    private static Layout parseLayout(LayoutJson json) {
        // Explicit sizes are raised to the minimum, so a nodeWidth of 40 becomes 60.
        int nodeWidth = json == null || json.nodeWidth == null ? Layout.DEFAULT.nodeWidth()
                : Math.max(MIN_NODE_W, json.nodeWidth);
        int nodeHeight = json == null || json.nodeHeight == null ? Layout.DEFAULT.nodeHeight()
                : Math.max(MIN_NODE_H, json.nodeHeight);
        // 既定のセル間隔はノードが入り切るように。明示指定は下限付きで尊重する。
        int spacingX = json == null || json.spacingX == null
                ? Math.max(Layout.DEFAULT.spacingX(), nodeWidth + 52)
                : Math.max(nodeWidth + 8, json.spacingX);
        // Example: with the default height of 28 and no spacingY, this gives max(80, 80) = 80; an
        // explicit spacingY of 20 becomes max(36, 20) = 36, keeping an 8-pixel gap.
        int spacingY = json == null || json.spacingY == null
                ? Math.max(Layout.DEFAULT.spacingY(), nodeHeight + 52)
                : Math.max(nodeHeight + 8, json.spacingY);
        return new Layout(nodeWidth, nodeHeight, spacingX, spacingY);
    }

    /**
     * Entries with null values are dropped. If "fish_scale" and "overgrown_vegetation:fish_scale"
     * both appear, they map to one key and the later entry wins.
     */
    private static Map<String, Integer> normalizePoints(Map<String, Integer> source) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            if (entry.getValue() != null) {
                out.put(normalizeId(entry.getKey()), entry.getValue());
            }
        }
        return out;
    }

    private static Map<String, Node> parseNodes(Map<String, NodeJson> source, Layout layout) {
        Map<String, Node> out = new LinkedHashMap<>();
        for (Map.Entry<String, NodeJson> entry : source.entrySet()) {
            String id = entry.getKey();
            if (id.startsWith("_")) continue; // _comment 等のメタキー
            NodeJson json = entry.getValue();
            // A null entry is skipped, so that id produces no node.
            if (json == null) continue;
            // A missing icon becomes the book item, a missing type becomes "item", and a missing
            // id becomes an empty string.
            Icon icon = json.icon == null
                    ? new Icon("item", "minecraft:book")
                    : new Icon(json.icon.type == null ? "item" : json.icon.type,
                            json.icon.id == null ? "" : json.icon.id);
            // cost and analyzeSlots are floored at 0, and tier is clamped to 1..6, so a tier of 9
            // becomes 6. List.copyOf gives unmodifiable lists and throws on a null element.
            out.put(id, new Node(
                    id,
                    json.name == null ? id : json.name,
                    json.description == null ? "" : json.description,
                    icon,
                    json.cost == null ? 0 : Math.max(0, json.cost),
                    json.tier == null ? 1 : Math.max(1, Math.min(6, json.tier)),
                    json.analyzeSlots == null ? 0 : Math.max(0, json.analyzeSlots),
                    json.x == null ? 0.0 : json.x,
                    json.y == null ? 0.0 : json.y,
                    json.parents == null ? List.of() : List.copyOf(json.parents),
                    json.unlocks == null ? List.of() : List.copyOf(json.unlocks),
                    "any".equalsIgnoreCase(json.parentMode),
                    json.exclusiveGroup == null ? "" : json.exclusiveGroup.trim(),
                    cellsToPx(json.widthCells, layout.spacingX(), MIN_NODE_W, layout.nodeWidth()),
                    cellsToPx(json.heightCells, layout.spacingY(), MIN_NODE_H, layout.nodeHeight())));
        }
        return out;
    }

    /**
     * Cells are multiplied by spacing, so one cell includes the gap. For example, 1.5 cells at
     * spacing 172 gives 258, while 0.2 cells gives 34 and is raised to the minimum of 60.
     */
    private static int cellsToPx(Double cells, int spacing, int min, int fallback) {
        if (cells == null) return fallback;
        return Math.max(min, (int) Math.round(cells * spacing));
    }

    /**
     * Null or empty input yields an empty string. A bare id such as "composite_fiber" becomes
     * "overgrown_vegetation:composite_fiber".
     */
    private static String normalizeId(String value) {
        if (value == null || value.isEmpty()) return "";
        // "#namespace:id" 形式はそのまま返す。':' を含むため先に判定する。
        if (value.startsWith("#")) return value;
        if (value.contains(":")) return value;
        return "overgrown_vegetation:" + value;
    }

    // ===== データ駆動ファイルで指定が無い場合のフォールバック =====

    private static final Map<String, Integer> DEFAULT_ITEM_POINTS = buildDefaultItemPoints();
    private static final Map<String, Node> DEFAULT_NODES = buildDefault();
    /**
     * Static fields initialize in textual order, so the two default maps above must be declared
     * before this line; otherwise DEFAULT would capture nulls.
     */
    public static final ResearchTable DEFAULT = new ResearchTable(0, DEFAULT_ITEM_POINTS, Layout.DEFAULT, DEFAULT_NODES);

    /**
     * Keys here are already fully qualified, because this map bypasses normalizePoints.
     */
    private static Map<String, Integer> buildDefaultItemPoints() {
        Map<String, Integer> points = new LinkedHashMap<>();

        // === 基礎素材：1点 ===
        for (String item : new String[] {
                "plant_fiber", "hardened_bark", "arthropod_limb",
                "reptile_scute", "fish_scale"
        }) {
            points.put("overgrown_vegetation:" + item, 1);
        }

        // === 外殻類：2点 ===
        for (String item : new String[] {
                "overgrown_exoskeleton", "scaturium_exoskeleton",
                "sail_membrane", "meganeura_wing", "protophasma_antenna"
        }) {
            points.put("overgrown_vegetation:" + item, 2);
        }

        // === 牙・爪：4点 ===
        for (String item : new String[] {
                "phalangiotarbus_fang", "meganeura_compound_eye", "megarachne_pincer"
        }) {
            points.put("overgrown_vegetation:" + item, 4);
        }

        // === 汚染素材：1点 ===
        for (String item : new String[] {
                "contaminated_meat", "rotten_spore_flesh",
                "contaminated_wool", "contaminated_string"
        }) {
            points.put("overgrown_vegetation:" + item, 1);
        }

        // === 器官素材：2点 ===
        for (String item : new String[] {
                "parasitic_mycelium", "arthropod_shell", "predator_tendon",
                "spore_gland_tissue", "spore_sac"
        }) {
            points.put("overgrown_vegetation:" + item, 2);
        }

        // === 順応の記録アイテム：固定5点 ===
        for (String id : new String[]{"grasp", "shield", "aim", "water", "dark", "devour", "dig"}) {
            points.put("overgrown_vegetation:adaptation_record_" + id, 5);
        }

        return points;
    }

    /**
     * Shorthand for nodes that grant no analysis slots.
     */
    private static Node def(String id, String name, String description, String iconId,
            int cost, int tier, double x, double y, List<String> parents, List<String> unlocks) {
        return def(id, name, description, iconId, cost, tier, 0, x, y, parents, unlocks);
    }

    /**
     * Every default node gets an item icon, all-parents mode, no exclusive group and the default
     * pixel size.
     */
    private static Node def(String id, String name, String description, String iconId,
            int cost, int tier, int analyzeSlots, double x, double y, List<String> parents, List<String> unlocks) {
        return new Node(id, name, description, new Icon("item", iconId), cost, tier, analyzeSlots,
                x, y, parents, unlocks, false, "", Layout.DEFAULT.nodeWidth(), Layout.DEFAULT.nodeHeight());
    }

    /**
     * With no slots given, this returns the four standard pieces. The ids are unqualified and get
     * their namespace when the constructor normalizes unlocks.
     */
    private static List<String> armorSet(String partPrefix, String... slots) {
        List<String> out = new ArrayList<>();
        String[] use = slots.length > 0 ? slots : new String[] { "helmet", "chestplate", "leggings", "boots" };
        for (String slot : use) {
            out.add(partPrefix + "_" + slot);
        }
        return out;
    }

    /**
     * Always five ids, such as "chlorophyllite_axe" through "chlorophyllite_sword".
     */
    private static List<String> toolSet(String partPrefix) {
        List<String> out = new ArrayList<>();
        for (String slot : new String[] { "axe", "pickaxe", "shovel", "hoe", "sword" }) {
            out.add(partPrefix + "_" + slot);
        }
        return out;
    }

    /**
     * Arguments after the icon are cost, tier, then x and y; the longer overload puts analyzeSlots
     * between tier and x. So composite_materials has cost 8, tier 2, one slot and position (0, 1).
     */
    private static Map<String, Node> buildDefault() {
        Map<String, Node> out = new LinkedHashMap<>();
        out.put("composite_materials", def("composite_materials", "複合素材の加工",
                "繊維・鱗・牙を加工して上位装備の素材にする。解析枠 +1。",
                "overgrown_vegetation:composite_fiber", 8, 2, 1, 0, 1,
                List.of(), List.of("composite_fiber", "reptile_leather")));

        // This uses the ten-argument form: cost 8, tier 2, position (2, -1). The three named slots
        // leave out boots.
        out.put("exoskeleton_armor", def("exoskeleton_armor", "スカトゥリウムの外骨格の防具",
                "節足種の外骨格を組み合わせた軽い防具。",
                "overgrown_vegetation:exoskeleton_chestplate", 8, 2, 2, -1,
                List.of(), armorSet("exoskeleton", "helmet", "chestplate", "leggings")));

        out.put("chlorophyllite_armor", def("chlorophyllite_armor", "クロロフィライトの防具",
                "葉緑を宿した鉱石を精錬して鍛えた防具。鉄とダイヤの中間の性能。耐久は鉄と同じ。",
                "overgrown_vegetation:chlorophyllite_chestplate", 15, 3, 2, 0,
                List.of("exoskeleton_armor", "composite_materials"), armorSet("chlorophyllite")));

        out.put("chlorophyllite_tools", def("chlorophyllite_tools", "クロロフィライトの道具",
                "クロロフィライトを鍛えた道具。鉄とダイヤの中間の性能。耐久は鉄と同じ。",
                "overgrown_vegetation:chlorophyllite_pickaxe", 15, 3, 2, 2,
                List.of("composite_materials"), toolSet("chlorophyllite")));

        // Cost 20, tier 4, one analysis slot at (0, 0); this node is the single parent gating both
        // tier 5 and tier 6 nodes.
        out.put("reinforced_alloy", def("reinforced_alloy", "強化合金の鋳造",
                "クロロフィライトを歯質・複合繊維質と合金化する。最上位装備の要。解析枠 +1。",
                "overgrown_vegetation:chlorophyllite_alloy", 20, 4, 1, 0, 0,
                List.of("chlorophyllite_armor"), List.of("chlorophyllite_alloy", "sap_crystal_softener")));

        out.put("chlorophyllite_alloy_armor", def("chlorophyllite_alloy_armor", "クロロフィライト合金の防具",
                "クロロフィライトを合金化した最上位の防具。",
                "overgrown_vegetation:chlorophyllite_alloy_chestplate", 30, 5, 0, 1,
                List.of("reinforced_alloy"), armorSet("chlorophyllite_alloy")));

        out.put("chlorophyllite_alloy_tools", def("chlorophyllite_alloy_tools", "クロロフィライト合金の道具",
                "合金を鍛えた最上位の道具。性能はダイヤ並みだが、耐久は鉄より少し上どまり。",
                "overgrown_vegetation:chlorophyllite_alloy_pickaxe", 30, 6, 0, 0,
                List.of("reinforced_alloy", "chlorophyllite_tools"), toolSet("chlorophyllite_alloy")));

        return out;
    }
}
