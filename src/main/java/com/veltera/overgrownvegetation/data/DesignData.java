/*
 * Keeps every design table in its own volatile static field, each starting at a default, and
 * exposes them through static getters. load runs reload once. reload reads each JSON file from the
 * config subdirectory, writing the bundled copy there first if the file is missing. It then
 * replaces the fields one at a time. A missing, empty or unparsable file falls back to that
 * table's default after a log entry. load and reload hold the class lock, but getters do not, so a
 * reader running during a reload can see some new tables next to some old ones.
 */
package com.veltera.overgrownvegetation.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.cave.CaveTable;
import com.veltera.overgrownvegetation.corruption.cliff.CliffTable;
import com.veltera.overgrownvegetation.corruption.fissure.FissureTable;
import com.veltera.overgrownvegetation.corruption.pushback.PushBackTable;
import com.veltera.overgrownvegetation.drift.DriftTable;
import com.veltera.overgrownvegetation.ecosystem.EcoTable;
import com.veltera.overgrownvegetation.gear.GearTierTable;
import com.veltera.overgrownvegetation.gear.attach.AttachTable;
import com.veltera.overgrownvegetation.organ.OrganTable;
import com.veltera.overgrownvegetation.phase.MobClassTable;
import com.veltera.overgrownvegetation.spawn.SpawnTable;
import com.veltera.overgrownvegetation.swarm.SwarmTable;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.worldevent.WorldEventTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

public final class DesignData {

    /**
     * Serves both as the config subdirectory name and as the root of the bundled resource path.
     */
    public static final String DIR_NAME = "overgrown_vegetation";
    /**
     * Begins with "/", so getResourceAsStream resolves it from the classpath root rather than from
     * this class's package.
     */
    private static final String RESOURCE_BASE = "/" + DIR_NAME + "/design/";
    /**
     * One shared instance parses both whole files and the individual entries in mobs.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Volatile fields let a getter on another thread see each new table as soon as reload assigns
     * it, without taking the lock.
     */
    private static volatile MobStats mobs = MobStats.defaultsOnly();
    private static volatile PhaseTable phases = PhaseTable.DEFAULT;
    private static volatile SpreadTable spread = SpreadTable.DEFAULT;
    private static volatile PortalTable portal = PortalTable.DEFAULT;
    private static volatile CoverTable cover = CoverTable.DEFAULT;
    private static volatile SporeFieldTable sporeField = SporeFieldTable.DEFAULT;
    private static volatile AtmosphereTable atmosphere = AtmosphereTable.DEFAULT;
    private static volatile EffectTable effects = EffectTable.DEFAULT;
    private static volatile AdaptationTable adaptation = AdaptationTable.DEFAULT;
    private static volatile ActionTable actions = ActionTable.DEFAULT;
    private static volatile SkyTable sky = SkyTable.DEFAULT;
    private static volatile PerfTable perf = PerfTable.DEFAULT;
    private static volatile NetherSpreadTable netherSpread = NetherSpreadTable.DEFAULT;
    private static volatile FrontTable front = FrontTable.DEFAULT;
    private static volatile DirectorTable director = DirectorTable.DEFAULT;
    private static volatile SpawnTable spawns = SpawnTable.DEFAULT;
    private static volatile EcoTable ecosystem = EcoTable.DEFAULT;
    private static volatile OrganTable organs = OrganTable.DEFAULT;
    private static volatile WorldEventTable worldEvents = WorldEventTable.DEFAULT;
    private static volatile GearTierTable gearTiers = GearTierTable.DEFAULT;
    private static volatile AttachTable armorAttachments = AttachTable.DEFAULT;
    private static volatile PushBackTable pushBack = PushBackTable.DEFAULT;
    private static volatile MobClassTable mobClass = MobClassTable.DEFAULT;
    private static volatile CliffTable cliff = CliffTable.DEFAULT;
    private static volatile CaveTable cave = CaveTable.DEFAULT;
    public static CaveTable cave() { return cave; }
    private static volatile FissureTable fissure = FissureTable.DEFAULT;
    private static volatile DriftTable drift = DriftTable.DEFAULT;
    private static volatile DefenseTable defense = DefenseTable.DEFAULT;
    private static volatile TdTable td = TdTable.DEFAULT;
    private static volatile ClimaxTable climax = ClimaxTable.DEFAULT;
    private static volatile SwarmTable swarm = SwarmTable.DEFAULT;
    private static volatile NestTable nest = NestTable.DEFAULT;
    private static volatile GearTable gear = GearTable.DEFAULT;
    private static volatile ResearchTable research = ResearchTable.DEFAULT;
    private static volatile VariantTable variants = VariantTable.DEFAULT;
    private static volatile PredationTable predation = PredationTable.DEFAULT;
    /**
     * Set before reload runs, so later load calls return at once even if that first reload threw;
     * reload itself can still be called directly.
     */
    private static volatile boolean loaded;

    public static DefenseTable defense() { return defense; }
    public static TdTable td() { return td; }
    /**
     * Replaces the table without reading any file; the next reload overwrites it.
     */
    public static void setTdForTests(TdTable t) { td = t; }
    public static ClimaxTable climax() { return climax; }
    public static SwarmTable swarm() { return swarm; }
    public static NestTable nest() { return nest; }
    public static GearTable gear() { return gear; }
    public static ResearchTable research() { return research; }
    public static VariantTable variants() { return variants; }
    public static PredationTable predation() { return predation; }

    public static DriftTable drift() { return drift; }
    public static FissureTable fissure() { return fissure; }
    public static CliffTable cliff() { return cliff; }
    public static MobClassTable mobClass() { return mobClass; }
    public static PushBackTable pushBack() { return pushBack; }
    public static GearTierTable gearTiers() { return gearTiers; }
    public static AttachTable armorAttachments() { return armorAttachments; }
    public static WorldEventTable worldEvents() { return worldEvents; }
    public static EcoTable ecosystem() { return ecosystem; }
    public static OrganTable organs() { return organs; }
    public static SpawnTable spawns() { return spawns; }
    public static DirectorTable director() { return director; }
    public static FrontTable front() { return front; }
    public static NetherSpreadTable netherSpread() { return netherSpread; }
    public static void setNetherSpreadForTests(NetherSpreadTable t) { netherSpread = t; }
    public static MobStats mobs() { return mobs; }
    public static PhaseTable phases() { return phases; }
    public static SpreadTable spread() { return spread; }
    public static SporeFieldTable sporeField() { return sporeField; }
    public static void setSporeFieldForTests(SporeFieldTable t) { sporeField = t; }
    public static EffectTable effects() { return effects; }
    public static AtmosphereTable atmosphere() { return atmosphere; }
    public static PortalTable portal() { return portal; }
    public static CoverTable cover() { return cover; }
    public static SkyTable sky() { return sky; }
    public static PerfTable perf() { return perf; }
    public static ActionTable actions() { return actions; }
    public static AdaptationTable adaptation() { return adaptation; }

    /**
     * Only the first call reads files; later calls return at once. Synchronizing on the class lock
     * stops it from overlapping a reload.
     */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        reload();
    }

    public static synchronized void reload() {
        // FMLPaths.CONFIGDIR is the game's config directory, so the files sit under
        // config/overgrown_vegetation.
        Path dir = FMLPaths.CONFIGDIR.get().resolve(DIR_NAME);
        try {
            // A failure here is only logged. Reading still goes ahead, and each file that cannot
            // be seeded or opened falls back to its default through read.
            Files.createDirectories(dir);
        } catch (IOException e) {
            OvergrownVegetation.LOGGER.error("設計データのディレクトリを作成できませんでした: {}", dir, e);
        }
        // readMobs returns null when mobs.json is missing or unparsable, and that null is passed
        // to MobStats as it is.
        mobs = new MobStats(readMobs(dir));
        // read returns null for a missing, empty or broken file, and each fromJson below receives
        // that null. For CoverTable this yields CoverTable.DEFAULT.
        phases = PhaseTable.fromJson(read(dir, "phases.json", PhaseTable.Json.class));
        spread = SpreadTable.fromJson(read(dir, "spread.json", SpreadTable.Json.class));
        portal = PortalTable.fromJson(read(dir, "portal.json", PortalTable.Json.class));
        cover = CoverTable.fromJson(read(dir, "cover.json", CoverTable.Json.class));
        sporeField = SporeFieldTable.fromJson(read(dir, "spore_field.json", SporeFieldTable.Json.class));
        atmosphere = AtmosphereTable.fromJson(read(dir, "atmosphere.json", AtmosphereTable.Json.class));
        effects = EffectTable.fromJson(read(dir, "effects.json", EffectTable.Json.class));
        adaptation = AdaptationTable.fromJson(read(dir, "adaptation.json", AdaptationTable.Json.class));
        actions = ActionTable.fromJson(read(dir, "actions.json", ActionTable.Json.class));
        sky = SkyTable.fromJson(read(dir, "sky.json", SkyTable.Json.class));
        perf = PerfTable.fromJson(read(dir, "perf.json", PerfTable.Json.class));
        netherSpread = NetherSpreadTable.fromJson(read(dir, "nether_spread.json", NetherSpreadTable.Json.class));
        front = FrontTable.fromJson(read(dir, "front.json", FrontTable.Json.class));
        director = DirectorTable.fromJson(read(dir, "director.json", DirectorTable.Json.class));
        spawns = SpawnTable.fromJson(read(dir, "spawns.json", SpawnTable.Json.class));
        ecosystem = EcoTable.fromJson(read(dir, "ecosystem.json", EcoTable.Json.class));
        organs = OrganTable.fromJson(read(dir, "organs.json", OrganTable.Json.class));
        worldEvents = WorldEventTable.fromJson(
                read(dir, "world_events.json", WorldEventTable.Json.class));
        // These tables are parsed straight into their own class rather than a Json form, so the
        // null fallback to DEFAULT is done here instead of in a fromJson.
        GearTierTable gt = read(dir, "gear_tiers.json", GearTierTable.class);
        gearTiers = gt != null ? gt : GearTierTable.DEFAULT;
        AttachTable at = read(dir, "armor_attachments.json", AttachTable.class);
        armorAttachments = at != null ? at : AttachTable.DEFAULT;
        PushBackTable pb = read(dir, "push_back.json", PushBackTable.class);
        pushBack = pb != null ? pb : PushBackTable.DEFAULT;
        MobClassTable mc = read(dir, "mob_class.json", MobClassTable.class);
        mobClass = mc != null ? mc : MobClassTable.DEFAULT;
        CliffTable cl = read(dir, "cliff.json", CliffTable.class);
        cliff = cl != null ? cl : CliffTable.DEFAULT;
        FissureTable fi = read(dir, "fissure.json", FissureTable.class);
        fissure = fi != null ? fi : FissureTable.DEFAULT;
        DriftTable dr = read(dir, "drift.json", DriftTable.class);
        drift = dr != null ? dr : DriftTable.DEFAULT;
        CaveTable cv = read(dir, "cave.json", CaveTable.class);
        cave = cv != null ? cv : CaveTable.DEFAULT;
        // From here on the fromJson pattern resumes: each table is built from its Json form and
        // receives null when read fails.
        defense = DefenseTable.fromJson(read(dir, "defense.json", DefenseTable.Json.class));
        td = TdTable.fromJson(read(dir, "td.json", TdTable.Json.class));
        climax = ClimaxTable.fromJson(read(dir, "climax.json", ClimaxTable.Json.class));
        swarm = SwarmTable.fromJson(read(dir, "swarm.json", SwarmTable.Json.class));
        nest = NestTable.fromJson(read(dir, "nest.json", NestTable.Json.class));
        gear = GearTable.fromJson(read(dir, "gear.json", GearTable.Json.class));
        research = ResearchTable.fromJson(read(dir, "research.json", ResearchTable.Json.class));
        variants = VariantTable.fromJson(read(dir, "variants.json", VariantTable.Json.class));
        predation = PredationTable.fromJson(read(dir, "predation.json", PredationTable.Json.class));
        // Logged only after every field has been assigned.
        OvergrownVegetation.LOGGER.info("設計データを読み込みました({})", dir);
    }

    /**
     * Gson returns null for an empty file. A null Reader is allowed in try-with-resources and is
     * simply not closed. Only IOException and JsonSyntaxException are caught and turned into null;
     * other exceptions propagate to reload.
     */
    private static <T> T read(Path dir, String name, Class<T> type) {
        try (Reader r = openOrSeed(dir, name)) {
            if (r == null) return null;
            return GSON.fromJson(r, type);
        } catch (IOException | JsonSyntaxException e) {
            OvergrownVegetation.LOGGER.error("{} の読み込みに失敗しました。既定値を使います。", name, e);
            return null;
        }
    }

    /**
     * The top level must be a JSON object that maps keys to MobStat objects. For example,
     * {"_note": "x", "foo": {...}, "bar": 3} gives a map with only "foo".
     */
    private static Map<String, MobStat> readMobs(Path dir) {
        try (Reader r = openOrSeed(dir, "mobs.json")) {
            if (r == null) return null;
            JsonObject root = GSON.fromJson(r, JsonObject.class);
            // An empty file parses to null and is treated like a missing one.
            if (root == null) return null;
            Map<String, MobStat> stats = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Keys starting with an underscore are skipped, which lets the file hold notes.
                if (e.getKey().startsWith("_")) continue;
                if (!e.getValue().isJsonObject()) continue;
                stats.put(e.getKey(), GSON.fromJson(e.getValue(), MobStat.class));
            }
            return stats;
        } catch (IOException | JsonSyntaxException e) {
            OvergrownVegetation.LOGGER.error("mobs.json の読み込みに失敗しました。既定値を使います。", e);
            return null;
        }
    }

    private static Reader openOrSeed(Path dir, String name) throws IOException {
        // When the system property ov.designFromClasspath is true, the bundled resource is read
        // directly and the config directory is neither read nor written. A missing resource gives
        // null.
        if (Boolean.getBoolean("ov.designFromClasspath")) {
            InputStream in = DesignData.class.getResourceAsStream(RESOURCE_BASE + name);
            return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        Path file = dir.resolve(name);
        // Seeding happens only when the file is absent, so an existing file is never overwritten
        // and user edits survive a reload.
        if (!Files.exists(file)) {
            try (InputStream in = DesignData.class.getResourceAsStream(RESOURCE_BASE + name)) {
                // With no file and no bundled copy, this warns and returns null, so the caller
                // uses defaults.
                if (in == null) {
                    OvergrownVegetation.LOGGER.warn("バンドル既定値 {} が見つかりません。", RESOURCE_BASE + name);
                    return null;
                }
                // Writes the bundled copy into the config directory; the same file is then opened
                // below and read.
                Files.copy(in, file);
                OvergrownVegetation.LOGGER.info("既定の設計データを書き出しました: {}", file);
            }
        }
        // The caller owns the returned reader; read and readMobs close it through
        // try-with-resources.
        return Files.newBufferedReader(file, StandardCharsets.UTF_8);
    }

    /**
     * The class exposes only static members, so it is never instantiated.
     */
    private DesignData() {
    }
}
