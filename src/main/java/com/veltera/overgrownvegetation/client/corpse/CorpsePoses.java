/*
 * Loads each species' collapse pose from corpse_poses/<species>.json the first time get asks for
 * it. Both hits and failures are cached as Optional, so a species without a usable file returns
 * null until the next resource reload clears the cache. ClientCorpseCollapse.onPayload uses get to
 * decide whether to record a collapse, and CollapsePoser reads the hinge, rotation, settle and
 * parts values.
 */
package com.veltera.overgrownvegetation.client.corpse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 種ごとの崩れ落ちの姿勢を、リソースのJSONから読んで覚える。
 *
 * <p>読めなかった種も空として覚え、リソースの再読み込みで忘れる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CorpsePoses {
    private CorpsePoses() {}

    // ---- データ ----

    public record Part(float x, float y, float z, float xRot, float yRot, float zRot) {}

    /**
     * Array lengths are not checked here; CollapsePoser reads indices 0–2 of hinge, rotation and
     * settle. rotation is in degrees, because applyRoot converts it, while Part rotations are used
     * as radians directly.
     */
    public record Pose(
            String species, float renderScale,
            float[] hinge, float[] rotation, float[] settle, float[] center,
            Map<String, Part> parts) {}

    /**
     * An empty Optional records a species that has already failed, so the lookup and the log
     * message are not repeated on every payload.
     */
    private static final Map<String, Optional<Pose>> CACHE = new HashMap<>();

    @Nullable
    public static Pose get(String species) {
        return CACHE.computeIfAbsent(species, CorpsePoses::load).orElse(null);
    }

    private static Optional<Pose> load(String species) {
        ResourceLocation rl = OvergrownVegetation.id("corpse_poses/" + species + ".json");
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
        if (res.isEmpty()) {
            OvergrownVegetation.LOGGER.warn("崩れ落ちの姿勢が無い: {}", rl);
            return Optional.empty();
        }
        try (Reader r = res.get().m_215508_()) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // LinkedHashMap keeps the JSON key order, which is the order applyParts and lowest
            // walk the parts.
            Map<String, Part> parts = new LinkedHashMap<>();
            for (String k : o.getAsJsonObject("parts").keySet()) {
                JsonObject q = o.getAsJsonObject("parts").getAsJsonObject(k);
                // offset and rot need at least three entries. A shorter array, or a missing one,
                // throws, and the catch below drops the whole pose.
                float[] off = floats(q.getAsJsonArray("offset"));
                float[] rot = floats(q.getAsJsonArray("rot"));
                parts.put(k, new Part(off[0], off[1], off[2], rot[0], rot[1], rot[2]));
            }
            // A missing render_scale, hinge_model, rotation, settle_model or center throws as well
            // and leaves the species without a pose.
            return Optional.of(new Pose(
                    species,
                    o.get("render_scale").getAsFloat(),
                    floats(o.getAsJsonArray("hinge_model")),
                    floats(o.getAsJsonArray("rotation")),
                    floats(o.getAsJsonArray("settle_model")),
                    floats(o.getAsJsonArray("center")),
                    parts));
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.error("崩れ落ちの姿勢を読めない: {}", rl, e);
            return Optional.empty();
        }
    }

    /**
     * Returns an array as long as the JSON array, so an empty array gives a zero-length result.
     */
    private static float[] floats(JsonArray a) {
        float[] v = new float[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat();
        return v;
    }

    @SubscribeEvent
    public static void onRegisterReload(RegisterClientReloadListenersEvent e) {
        // Clearing on every client resource reload lets edited pose files take effect on the next
        // get.
        e.registerReloadListener((ResourceManagerReloadListener) mgr -> CACHE.clear());
    }
}
