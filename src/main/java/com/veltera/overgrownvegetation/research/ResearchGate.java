/*
 * Ties the research feature to the RESEARCH experimental flag. on() is the check that the bench
 * tick uses to stop while the flag is off. isGear recognises the bench, lens and resonator blocks,
 * and onPlace cancels server-side placement of those blocks while the flag is off. GEAR_RECIPES
 * names the three gear recipe ids.
 */
package com.veltera.overgrownvegetation.research;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.registry.ModResearch;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 地脈研究の実験機能ゲート。機能がOFFの間は研究装置を置けなくする。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ResearchGate {

    /** 研究装置3つのレシピID。 */
    public static final Set<ResourceLocation> GEAR_RECIPES = Set.<ResourceLocation>of(
            OvergrownVegetation.id("research_bench"),
            OvergrownVegetation.id("research_lens"),
            OvergrownVegetation.id("ley_resonator"));

    private ResearchGate() {}

    public static boolean on(MinecraftServer server) {
        return ExperimentalFeatures.enabled(
                server, ExperimentalFeatures.Feature.RESEARCH);
    }

    public static boolean on(Level level) {
        return ExperimentalFeatures.enabled(
                level, ExperimentalFeatures.Feature.RESEARCH);
    }

    public static boolean isGear(BlockState s) {
        // Matches block types only, so any block state of the three blocks counts.
        return s.m_60713_(ModResearch.BENCH.get())
                || s.m_60713_(ModResearch.LENS.get())
                || s.m_60713_(ModResearch.RESONATOR.get());
    }

    /**
     * 実験機能がOFFなら研究装置の設置を取り消し、置いたプレイヤーに知らせる。
     */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        LevelAccessor accessor = event.getLevel();
        // The client returns early, so only the server decides whether to cancel.
        if (accessor.m_5776_()) return;
        // Accessors that are not a Level are let through without a check.
        if (!(accessor instanceof Level level)) return;
        // The placement is cancelled only for a gear block while the flag is off; every other
        // block passes.
        if (!isGear(event.getPlacedBlock()) || on(level)) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof Player p) {
            // Passing true to the message call shows the translated text on the action bar, not in
            // chat.
            p.m_5661_(Component.m_237115_("research.overgrown_vegetation.experimental_off"), true);
            // クライアント側の予測を次tickで同期し直す
            if (p instanceof ServerPlayer sp) {
                // Queued as a TickTask at the server's current tick count instead of running now,
                // so the open menu's contents are resent after the cancelled placement has been
                // handled.
                sp.f_8924_.m_6937_(new TickTask(sp.f_8924_.m_129921_(),
                        () -> sp.f_36095_.m_150429_()));
            }
        }
    }
}
