/*
 * Holds the per-tab item order read from a JSON file under the config directory. The first load
 * copies a bundled default into place if the file is absent. The parsed table is cached in a
 * static field: get loads lazily, reload replaces the cache, and setForTests overrides it. Lookups
 * return an immutable list of ids, or a sentinel index for ids not listed.
 */
package com.veltera.overgrownvegetation.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/** タブ内の並び順を {@code config/overgrown_vegetation/items.json} から読む表。 */
public final class ItemTable {

    public static final String PLANTS = "plants";
    private static final String FILE = "items.json";
    private static final String RESOURCE = "/overgrown_vegetation/design/items.json";
    /**
     * Has no tabs, so hasOrder is false and order is empty for every tab, and indexIn always
     * returns Integer.MAX_VALUE.
     */
    private static final ItemTable EMPTY = new ItemTable(null);
    /**
     * Marked volatile so that a table stored by reload or setForTests is seen by threads calling
     * get.
     */
    @Nullable private static volatile ItemTable current;

    private final Map<String, List<ResourceLocation>> order;

    /**
     * Tab lists are parsed one by one. A null list counts as empty, and unparsable or skipped
     * entries are dropped. Repeats keep only their first position, so ["a","_x","a","mc:b"]
     * becomes [overgrown_vegetation:a, mc:b].
     */
    private ItemTable(@Nullable Json json) {
        Map<String, List<ResourceLocation>> out = new LinkedHashMap<>();
        if (json != null && json.tabs != null) {
            for (Map.Entry<String, List<String>> tab : json.tabs.entrySet()) {
                List<ResourceLocation> ids = new ArrayList<>();
                for (String raw : tab.getValue() != null ? tab.getValue() : List.<String>of()) {
                    ResourceLocation id = parse(raw);
                    if (id != null && !ids.contains(id)) ids.add(id);
                }
                out.put(tab.getKey(), List.copyOf(ids));
            }
        }
        // The stored map and each list are immutable, so callers of order cannot change the table.
        this.order = Map.copyOf(out);
    }

    public static ItemTable fromJson(@Nullable Json json) {
        return json == null ? EMPTY : new ItemTable(json);
    }

    /**
     * Loads from disk only when nothing is cached; after a failed load the cache holds EMPTY and
     * is not retried until reload.
     */
    public static ItemTable get() {
        ItemTable cached = current;
        if (cached == null) {
            cached = load();
            current = cached;
        }
        return cached;
    }

    public static void reload() {
        current = load();
    }

    /**
     * Passing null clears the cache, so the next get reads the file again.
     */
    public static void setForTests(@Nullable ItemTable table) {
        current = table;
    }

    private static ItemTable load() {
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("overgrown_vegetation");
            Files.createDirectories(dir);
            Path file = dir.resolve(FILE);
            // The bundled copy is written only when no file exists, so edits to an existing file
            // are kept.
            if (!Files.exists(file)) {
                try (InputStream in = ItemTable.class.getResourceAsStream(RESOURCE)) {
                    // Without a bundled resource, no file is created and the empty table is used.
                    if (in == null) return EMPTY;
                    Files.copy(in, file);
                }
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which fromJson turns into EMPTY.
                return fromJson(new Gson().fromJson(reader, Json.class));
            }
        } catch (IOException | JsonSyntaxException e) {
            OvergrownVegetation.LOGGER.error("{} の読み込みに失敗しました。タブは Java の順のままにします。", FILE, e);
            return EMPTY;
        }
    }

    @Nullable
    private static ResourceLocation parse(@Nullable String raw) {
        // Null, blank and underscore-prefixed entries are skipped. The underscore test runs before
        // trimming, so " _x" is not skipped.
        if (raw == null || raw.isBlank() || raw.startsWith("_")) return null;
        String id = raw.trim();
        // Ids without a colon get the mod's namespace, so "moss" becomes
        // "overgrown_vegetation:moss". A null result is dropped by the constructor.
        return ResourceLocation.m_135820_(id.contains(":") ? id : "overgrown_vegetation:" + id);
    }

    public boolean hasOrder(String tab) {
        return !order.getOrDefault(tab, List.of()).isEmpty();
    }

    public List<ResourceLocation> order(String tab) {
        return order.getOrDefault(tab, List.of());
    }

    /**
     * Unlisted ids return Integer.MAX_VALUE, so when compared by this index they come after every
     * listed id.
     */
    public int indexIn(String tab, ResourceLocation id) {
        int index = order.getOrDefault(tab, List.of()).indexOf(id);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    public static final class Json {
        public Map<String, List<String>> tabs;
    }
}
