/*
 * Loads a research tree from a JSON design file and exposes it as immutable nodes, tiers and bench
 * settings. readText picks the text: the classpath resource when the system property is set,
 * otherwise the config copy, which is seeded from the bundled resource when absent. parse maps
 * that text with Gson onto the Json classes, and the private constructor turns them into Node and
 * Tier records, fills each node's defaults from its tier and builds the unlock reverse index. get
 * lazily loads one shared instance and reload replaces it, both under the class lock. A read or
 * syntax failure yields an empty tree instead of an exception.
 */
package com.veltera.overgrownvegetation.research;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 研究ツリー本体。設計は
 * {@code /overgrown_vegetation/design/research_tree.json}(バンドルして初回に
 * {@code config/overgrown_vegetation/} へ展開・<em>存在するファイルは上書きしない</em>ので
 * 運用者の直接編集を尊重する)。
 * バランス調整は<b>JSON を直すだけ</b>。
 * 逆引き({@link #lockedBy}/{@link #roots()})はグラフから逆算する。*/
public final class ResearchTree {

    public static final String FILE = "research_tree.json";
    private static final String RESOURCE = "/overgrown_vegetation/design/research_tree.json";
    private static final Gson GSON = new GsonBuilder().create();

    /** レーンは固定 4 本(armor/material/melee/ranged)。*/
    public static final List<String> LANES = List.of("armor", "material", "melee", "ranged");

    /** Json(フィールド名 = JSON キー)。 */
    public static final class Json {
        /**
         * Keys are tier numbers written as strings; the constructor parses them with
         * Integer.parseInt, so a key like "two" throws NumberFormatException, which parse catches
         * and turns into an empty tree.
         */
        public Map<String, TierJson> tiers = new LinkedHashMap<>();
        public double instrument_radius = 4.0;
        public int bench_buffer = 400_000;
        public int bench_max_receive = 2_000;
        public Map<String, NodeJson> nodes = new LinkedHashMap<>();
    }

    public static final class TierJson {
        public int fe_per_tick = 10;
        public int ticks = 2_000;
        /** この段の器具(アイテム ID)。*/
        public List<String> instruments = new ArrayList<>();
    }

    public static final class NodeJson {
        /**
         * A node whose tier has no entry in tiers gets zero FE and zero ticks unless it sets its
         * own values.
         */
        public int tier;
        public String lane = "material";
        public double col;
        public String icon = "";
        public List<String> requires = new ArrayList<>();
        public List<SpecimenJson> specimens = new ArrayList<>();
        public List<String> unlocks = new ArrayList<>();
        /** 存在時は段の既定を上書き(節ごとの FE/時間)。*/
        public Integer fe_per_tick;
        public Integer ticks;
        /** 節が使う器具の段。既定は段番号。*/
        public Integer instruments_of_tier;
    }

    public static final class SpecimenJson {
        public String item = "";
        public int count = 1;
    }

    /** 段の既定工程値と器具。*/
    public record Tier(int fePerTick, int ticks, List<ResourceLocation> instruments) {}

    /** 節が要求する素材と個数。*/
    public record Specimen(ResourceLocation item, int count) {
        /**
         * True only when the registry reports the id as present; asItem and specimensExist both
         * depend on this check.
         */
        public boolean exists() {
            return BuiltInRegistries.f_257033_.m_7804_(item);
        }

        public Item asItem() {
            // Unregistered ids resolve to a fixed Items constant instead of reaching the registry
            // getter.
            return exists() ? BuiltInRegistries.f_257033_.m_7745_(item) : Items.f_41852_;
        }
    }

    /** ツリーの節。{@code tier == 0} の節が根。*/
    public record Node(String id, int tier, String lane, double col, ResourceLocation icon,
                       List<String> requires, List<Specimen> specimens, List<ResourceLocation> unlocks,
                       int fePerTick, int ticks, int instrumentTier) {
        public boolean isRoot() { return tier == 0; }

        /** 工程の総 FE。*/
        public long totalFe() {
            // Widening to long before multiplying stops overflow: 100000 FE/t × 100000 ticks =
            // 10,000,000,000, past int's maximum of about 2.1 billion.
            return (long) fePerTick * ticks;
        }

        public boolean specimensExist() {
            // Also true for a node with no specimens, because allMatch on an empty stream is true.
            return specimens.stream().allMatch(Specimen::exists);
        }
    }

    private final String json;
    private final Map<String, Node> nodes;
    private final Map<Integer, Tier> tiers;
    private final double instrumentRadius;
    private final int benchBuffer;
    private final int benchMaxReceive;
    /** 逆引き:解放される出力 → 解放元の節(最初に書かれた節)。*/
    private final Map<ResourceLocation, String> lockedBy;

    /**
     * Tiers are built first because every node reads its default FE and ticks from tierMap.
     */
    private ResearchTree(String json, Json config) {
        this.json = json;
        Map<Integer, Tier> tierMap = new HashMap<>();
        for (var entry : config.tiers.entrySet()) {
            var instruments = new ArrayList<ResourceLocation>();
            for (String token : entry.getValue().instruments) {
                // Tokens for which the parse call returns null are dropped without a log message.
                var id = ResourceLocation.m_135820_(token);
                if (id != null) instruments.add(id);
            }
            tierMap.put(Integer.parseInt(entry.getKey()),
                    new Tier(entry.getValue().fe_per_tick, entry.getValue().ticks, List.copyOf(instruments)));
        }
        this.tiers = Collections.unmodifiableMap(tierMap);
        Map<String, Node> nodeMap = new LinkedHashMap<>();
        Map<ResourceLocation, String> locked = new HashMap<>();
        for (var entry : config.nodes.entrySet()) {
            if (entry.getKey().startsWith("_")) continue; // "_" で始まるキーは読み飛ばす
            var raw = entry.getValue();
            // An unknown tier number falls back to a zero Tier, so such a node costs 0 FE over 0
            // ticks unless it overrides both values.
            var tier = tierMap.getOrDefault(raw.tier, new Tier(0, 0, List.of()));
            var specimens = new ArrayList<Specimen>();
            for (var spec : raw.specimens) {
                var item = ResourceLocation.m_135820_(spec.item);
                // Specimens with an unparsable id or a count of zero or less are dropped.
                if (item != null && spec.count > 0) specimens.add(new Specimen(item, spec.count));
            }
            var unlocks = new ArrayList<ResourceLocation>();
            for (String token : raw.unlocks) {
                var id = ResourceLocation.m_135820_(token);
                if (id != null) {
                    unlocks.add(id);
                    // putIfAbsent keeps the first node, in config.nodes iteration order, that
                    // unlocks an id; later nodes still list that id in their own unlocks, but
                    // lockedBy never returns them.
                    locked.putIfAbsent(id, entry.getKey());
                }
            }
            var icon = ResourceLocation.m_135820_(raw.icon);
            // Example: a tier 2 node where tier "2" has fe_per_tick 10 and ticks 2000, and the
            // node sets only fe_per_tick 25, gets fePerTick 25, ticks 2000, totalFe 50000 and
            // instrumentTier 2. A lane outside LANES becomes "material", and an unparsable icon
            // becomes "barrier".
            nodeMap.put(entry.getKey(), new Node(
                    entry.getKey(), raw.tier,
                    LANES.contains(raw.lane) ? raw.lane : "material",
                    raw.col, icon == null ? ResourceLocation.withDefaultNamespace("barrier") : icon,
                    List.copyOf(raw.requires), List.copyOf(specimens), List.copyOf(unlocks),
                    raw.fe_per_tick != null ? raw.fe_per_tick : tier.fePerTick(),
                    raw.ticks != null ? raw.ticks : tier.ticks(),
                    // 既定は段番号
                    raw.instruments_of_tier != null ? raw.instruments_of_tier : raw.tier));
        }
        this.nodes = Collections.unmodifiableMap(nodeMap);
        this.lockedBy = Collections.unmodifiableMap(locked);
        this.instrumentRadius = config.instrument_radius;
        this.benchBuffer = config.bench_buffer;
        this.benchMaxReceive = config.bench_max_receive;
    }

    /**
     * The text that was actually parsed, or "{}" after a read or syntax failure.
     */
    public String json() { return json; }

    public Map<String, Node> nodes() { return nodes; }

    public Node node(String id) { return nodes.get(id); }

    /**
     * Returns a fresh zero Tier for unknown indexes, never null.
     */
    public Tier tier(int index) {
        return tiers.getOrDefault(index, new Tier(0, 0, List.of()));
    }

    public double instrumentRadius() { return instrumentRadius; }

    public int benchBuffer() { return benchBuffer; }

    public int benchMaxReceive() { return benchMaxReceive; }

    /** 出力から逆引きした「解放元」の節。無ければ null。*/
    public String lockedBy(ResourceLocation output) { return lockedBy.get(output); }

    /**
     * Scans every node on each call and returns a new mutable set, which is empty when no node has
     * tier 0.
     */
    public Set<String> roots() {
        var set = new HashSet<String>();
        nodes.values().forEach(n -> { if (n.isRoot()) set.add(n.id()); });
        return set;
    }

    private static volatile ResearchTree current;

    /**
     * Double-checked locking: the volatile field is read once into a local and checked again under
     * the class lock, so only one thread runs load.
     */
    public static ResearchTree get() {
        var tree = current;
        if (tree == null) {
            synchronized (ResearchTree.class) {
                if (current == null) current = load();
                tree = current;
            }
        }
        return tree;
    }

    /** 設計ファイルを読み直す。 */
    public static synchronized ResearchTree reload() {
        current = load();
        return current;
    }

    /** JSON 文字列から構築する。読めなければ空のツリー。 */
    public static ResearchTree parse(String json) {
        try {
            // Gson returns null for empty input; a default Json is used then, so tiers and nodes
            // are empty while radius 4.0, buffer 400000 and receive rate 2000 apply.
            var config = GSON.fromJson(json, Json.class);
            return new ResearchTree(json, config == null ? new Json() : config);
        } catch (JsonSyntaxException | NumberFormatException e) {
            OvergrownVegetation.LOGGER.error("研究ツリーの JSON が読めません", e);
            // Stores "{}" rather than the text that failed to parse.
            return new ResearchTree("{}", new Json());
        }
    }

    private static ResearchTree load() {
        String text = readText();
        // A null from readText is parsed as "{}", which gives an empty tree.
        return parse(text == null ? "{}" : text);
    }

    private static String readText() {
        try {
            // JVM 起動引数 -Dov.designFromClasspath=true のときは config を使わずクラスパスから直接読む。
            if (Boolean.getBoolean("ov.designFromClasspath")) {
                // A missing resource returns null here, and the config directory is left
                // untouched.
                try (var in = ResearchTree.class.getResourceAsStream(RESOURCE)) {
                    return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            var dir = FMLPaths.CONFIGDIR.get().resolve("overgrown_vegetation");
            var configFile = dir.resolve(FILE);
            // Copying only when the file is absent means edits in the config copy are never
            // overwritten.
            if (!Files.exists(configFile)) {
                try (var bundled = ResearchTree.class.getResourceAsStream(RESOURCE)) {
                    if (bundled == null) {
                        OvergrownVegetation.LOGGER.warn("バンドル既定値 {} が見つかりません。", RESOURCE);
                        return null;
                    }
                    // The directory is created before the copy, since the copy does not create
                    // parent directories.
                    Files.createDirectories(dir);
                    Files.copy(bundled, configFile);
                }
            }
            try (var reader = new InputStreamReader(
                    Files.newInputStream(configFile), StandardCharsets.UTF_8)) {
                // reader.read returns -1 at end of stream, which ends the loop.
                var sb = new StringBuilder();
                var buf = new char[4096];
                int n;
                while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
                return sb.toString();
            }
        } catch (IOException e) {
            // Any IOException, including one from the copy, ends in null and so in an empty tree.
            OvergrownVegetation.LOGGER.error("{} の読み込みに失敗しました。空の研究ツリーを使います。", FILE, e);
            return null;
        }
    }
}
