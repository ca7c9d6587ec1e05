/*
 * Reads the JSON files under the grammar resource directory on every data reload and publishes
 * them as an id-to-object map. Each AddReloadListenerEvent registers a new instance. The base
 * listener parses the files and passes them to apply, which keeps only JSON objects and replaces
 * the whole map in one volatile write. get therefore always reads either the old map or the new
 * one in full.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * データパックの構造文法（{@code data/<ns>/grammar/*.json}）を読み込むリローダ。
 *
 * <p>各文法 JSON の {@link JsonObject} を id で保持する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrammarRegistry extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();

    /** 読み込み済み文法（id → JSON）。再ロード時に丸ごと差し替え。 */
    private static volatile Map<ResourceLocation, JsonObject> GRAMMARS = Map.of();

    public GrammarRegistry() {
        // The string names the resource directory that is scanned for JSON files.
        super(GSON, "grammar");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        Map<ResourceLocation, JsonObject> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            // Arrays and primitive values are logged and left out, so get returns null for their
            // ids.
            if (entry.getValue().isJsonObject()) {
                loaded.put(entry.getKey(), entry.getValue().getAsJsonObject());
            } else {
                OvergrownVegetation.LOGGER.warn(
                        "grammar {} は JSON オブジェクトではありません。無視します", entry.getKey());
            }
        }
        // The map is built locally and then assigned once as an immutable copy, so readers never
        // see a partly filled map.
        GRAMMARS = Map.copyOf(loaded);
        OvergrownVegetation.LOGGER.info(
                "structure-grammar: {} 個の文法を読み込みました {}", GRAMMARS.size(), GRAMMARS.keySet());
    }

    /** {@code id} の文法 JSON を返す（未登録なら {@code null}）。 */
    public static JsonObject get(ResourceLocation id) {
        return GRAMMARS.get(id);
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(new GrammarRegistry());
    }
}
