/*
 * Gives each species an integer swapTick, read the first time it is asked for from
 * corpse_bursts/<id>.json through the client resource manager and then cached. A missing or
 * unreadable file yields 30, which is cached as well. A client resource reload empties the cache
 * so the values are read again on the next request.
 */
package com.veltera.overgrownvegetation.client.corpse;

import com.google.gson.JsonParser;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 死体の突き破りの切り替え点（swapTick）を、種ごとにリソースのJSONから読んで覚える。
 * リソースの再読み込みで忘れる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CorpseBursts {
    /** データが無い、または読めないときのswapTick。 */
    private static final int FALLBACK_SWAP = 30;

    private CorpseBursts() {}

    // ---- 値 ----

    private static final Map<String, Integer> SWAP = new HashMap<>();

    /** 種のswapTickを返す。初回はJSONから読む。 */
    public static int swapTick(String id) {
        // The fallback is cached like a real value, so a missing or broken file is logged only
        // once per id until the next reload.
        return SWAP.computeIfAbsent(id, CorpseBursts::load);
    }

    private static int load(String id) {
        ResourceLocation rl = OvergrownVegetation.id("corpse_bursts/" + id + ".json");
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
        if (res.isEmpty()) {
            OvergrownVegetation.LOGGER.warn("死体の突き破りの値が無い: {}", rl);
            return FALLBACK_SWAP;
        }
        try (Reader r = res.get().m_215508_()) {
            // A non-object root, a missing swapTick key or a non-numeric value all throw and are
            // caught below, giving the fallback.
            return JsonParser.parseReader(r).getAsJsonObject().get("swapTick").getAsInt();
        } catch (Exception e) {
            OvergrownVegetation.LOGGER.error("死体の突き破りの値を読めない: {}", rl, e);
            return FALLBACK_SWAP;
        }
    }

    @SubscribeEvent
    public static void onRegisterReload(RegisterClientReloadListenersEvent e) {
        // Runs on each client resource reload, so the next swapTick call reads the possibly
        // changed JSON.
        e.registerReloadListener((ResourceManagerReloadListener) mgr -> SWAP.clear());
    }
}
