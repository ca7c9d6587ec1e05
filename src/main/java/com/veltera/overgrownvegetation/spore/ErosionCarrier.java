package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * "Carriers": players more eroded than the carrier threshold. Outside fully overgrown biomes they
 * add a spore concentration bonus to the chunk they stand in; in fully overgrown non-climax biomes
 * they get a spawn multiplier instead.
 *
 * <p>The carrier-chunk set is rebuilt every {@link #REBUILD_INTERVAL} ticks; the lookup is one set check.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ErosionCarrier {

    /**
     * Marked chunks can lag a carrier's movement by up to 19 ticks.
     */
    private static final int REBUILD_INTERVAL = 20;
    /**
     * Keyed by dimension; only dimensions with at least one marked chunk get an entry.
     */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> CHUNKS = new HashMap<>();

    private ErosionCarrier() {}

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, a stale set would be reused for the chunk keys of the next singleplayer world.
        CHUNKS.clear();
    }


    public static boolean isCarrier(ServerPlayer player) {
        // Strictly above the threshold; exactly at it is not a carrier.
        return Erosion.percent(player) > DesignData.climax().carrierThresholdPercent();
    }

    /**
     * Spawn-weight multiplier for a carrier in a fully overgrown non-climax biome.
     * Anywhere else (and for non-carriers) this is 1.
     */
    public static double spawnMultiplier(ServerPlayer player) {
        if (!isCarrier(player)) {
            return 1.0;
        }
        var biome = player.level().getBiome(player.blockPosition());
        // Outside fully overgrown biomes, and in climax biomes, carriers act through
        // concentrationBonusAt instead.
        if (!ModBiomes.isFullyOvergrown(biome) || ModBiomes.isClimax(biome)) {
            return 1.0;
        }
        return DesignData.climax().carrierOvergrownSpawnMultiplier();
    }

    /** Spore concentration bonus carriers add to a chunk, {@code 0} for chunks without a carrier. */
    public static double concentrationBonusAt(ServerLevel level, long chunkKey) {
        // Fast path when nothing is marked anywhere, including when the bonus is configured off.
        if (CHUNKS.isEmpty()) {
            return 0.0;
        }
        LongOpenHashSet dimension = CHUNKS.get(level.dimension());

        return dimension != null && dimension.contains(chunkKey)
                ? DesignData.climax().carrierSporeConcentrationBonus() : 0.0;
    }

    /** Gates the rebuild to once every {@link #REBUILD_INTERVAL} ticks. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs on server ticks 0, 20, 40, …
        if (event.getServer().getTickCount() % REBUILD_INTERVAL != 0) {
            return;
        }
        rebuild(event);
    }

    private static void rebuild(ServerTickEvent.Post event) {
        // Cleared first, so a disabled bonus or no carriers leaves nothing marked.
        CHUNKS.clear();

        // Also the off switch: a zero bonus means no carrier chunks are tracked.
        if (DesignData.climax().carrierSporeConcentrationBonus() <= 0.0) {
            return;
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Created lazily so dimensions without carriers add no entry and keep the isEmpty fast
            // path.
            LongOpenHashSet set = null;

            for (ServerPlayer player : level.players()) {
                if (player.isSpectator() || !isCarrier(player)) {
                    continue;
                }
                // Fully overgrown biomes are not marked.
                if (ModBiomes.isFullyOvergrown(level.getBiome(player.blockPosition()))) {
                    continue;
                }
                if (set == null) {
                    set = new LongOpenHashSet();
                    CHUNKS.put(level.dimension(), set);
                }
                // Arithmetic shift floors, so block x -1 is chunk -1; several carriers in one
                // chunk collapse to one key.
                set.add(ChunkPos.asLong(player.getBlockX() >> 4, player.getBlockZ() >> 4));
            }
        }
    }
}
