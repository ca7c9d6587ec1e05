/*
 * Carries a player's spore-infection stage and in-stage dose across a death when the world's
 * KEEP_INFECTION switch is on. A snapshot is taken at death, or at the clone step if none was
 * taken then, and is held per player UUID in a shared map. The respawn event removes that snapshot
 * and writes it back onto the new player. Only players at stage one or higher are recorded, and
 * stopping the server empties the map.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keep Infection: a player who dies keeps their spore-infection stage
 * AND dose progress across the respawn. This listener snapshots stage + dose
 * on death and re-applies them on respawn, gated by the KEEP_INFECTION
 * difficulty switch.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InfectionOnDeath {

    /**
     * The stage is the 1-based infection stage. The progress is the whole dose gathered toward the
     * next stage, as read from SPORE_STAGE_TICKS.
     */
    public record Kept(int stage, int progress) {}

    /**
     * Keyed by player UUID. An entry lives from capture until respawn or server stop, and a later
     * capture for the same UUID replaces it.
     */
    private static final Map<UUID, Kept> PENDING = new ConcurrentHashMap<>();

    private InfectionOnDeath() {}

    /**
     * Capture at {@link LivingDeathEvent} LOWEST, skipping deaths that were
     * canceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        if (!WorldDifficultyData.on(server, DifficultySetting.KEEP_INFECTION)) return;
        Kept kept = capture(player);
        if (kept != null) {
            PENDING.put(player.m_20148_(), kept);
        }
    }

    /**
     * Capture at clone time too, in case nothing was captured on death.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        Player original = event.getOriginal();
        if (PENDING.containsKey(original.m_20148_())) return; // already captured on death
        MinecraftServer server = original.m_20194_();
        if (server == null) return;
        if (!WorldDifficultyData.on(server, DifficultySetting.KEEP_INFECTION)) return;
        Kept kept = capture(original);
        if (kept != null) {
            PENDING.put(original.m_20148_(), kept);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End is not a death, so any pending snapshot stays in the map until a real
        // respawn.
        if (event.isEndConquered()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        // The entry is removed rather than read, so each snapshot is applied at most once.
        Kept kept = PENDING.remove(event.getEntity().m_20148_());
        if (kept != null) {
            restore(event.getEntity(), kept);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    @Nullable
    public static Kept capture(Player player) {
        int stage = SporeInfectionEffects.stageOf(player);
        // With no effect, levelOf gives -1, so the stage is 0. An uninfected player yields null
        // and nothing is stored.
        if (stage <= 0) return null;
        return new Kept(stage, SporeInfectionEffects.progressOf(player));
    }

    public static void restore(Player player, Kept kept) {
        // setPlayerStage resets SPORE_STAGE_TICKS to 0, so the dose must be written after it. A
        // negative progress is stored as 0.
        SporeInfectionEffects.setPlayerStage(player, kept.stage());
        OvAttach.setData(player, ModAttachments.SPORE_STAGE_TICKS,
                Math.max(0, kept.progress()));
    }
}
