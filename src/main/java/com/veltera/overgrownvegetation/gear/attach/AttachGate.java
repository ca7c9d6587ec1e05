package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;

import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The gate at the door. Armor attachments are an experimental feature: while it is switched
 * off, the attachment bench can't be placed.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AttachGate {

    /**
     * Static handlers only; never instantiated.
     */
    private AttachGate() {
    }

    /** Whether the armor attachments feature is enabled for this level. */
    public static boolean on(Level level) {
        return ExperimentalFeatures.enabled(level, ExperimentalFeatures.Feature.ARMOR_ATTACHMENTS);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only the server decides; client-side placements are ignored here.
        if (event.getLevel().m_5776_()) return;
        // The feature lookup needs a Level, so other level accessors are let through.
        if (!(event.getLevel() instanceof Level level)) return;
        if (!event.getPlacedBlock().m_60713_(ModArmorAttach.BENCH.get())) return;
        if (on(level)) return;
        event.setCanceled(true);
        // Non-player placers are only cancelled, with no message or resync.
        if (event.getEntity() instanceof Player player) {
            player.m_5661_(Component.m_237115_("gear.overgrown_vegetation.attachments_off"), true);
            // resync the inventory next tick so the client shows the unplaced item again
            if (player instanceof ServerPlayer sp) sp.f_8924_.m_6937_(new TickTask(
                    sp.f_8924_.m_129921_(), sp.f_36095_::m_150429_));
        }
    }
}
