package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A cliff sac's burst: a timed cloud that pulses spores into the shared
 * spore field, deposits at its source and doses non-plant-side entities
 * within its radius.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CliffSacFog {

    private CliffSacFog() {}

    /** One sac's in-flight cloud: where it burst, how many ticks are left, how old it is. */
    static final class Fog {
        final BlockPos pos;
        int left;
        int age;
        /**
         * left starts at durationTicks clamped to at least 1, and age starts at 0.
         */
        Fog(BlockPos pos, int left) { this.pos = pos; this.left = left; }
    }

    /** level -> active clouds (weak, so an unloaded level's entry can be freed). */
    private static final Map<ServerLevel, List<Fog>> FOGS = new WeakHashMap<>();

    /** Open a cloud at this sac, with a sound and a particle puff. */
    public static void start(ServerLevel level, BlockPos pos) {
        CliffTable.Burst cfg = DesignData.cliff().burst;
        level.m_5594_(null, pos, SoundEvents.f_12389_,
                SoundSource.BLOCKS, 1.0f, 0.6f);
        level.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                24, 0.9, 0.7, 0.9, 0.02);
        // A duration of zero or below still gives a one-tick cloud.
        Fog f = new Fog(pos.m_7949_(), Math.max(1, cfg.durationTicks));
        FOGS.computeIfAbsent(level, key -> new ArrayList<>()).add(f);
        pulse(level, f, cfg);                 // first pulse now, the rest on the interval
    }

    /** Active cloud count for a level. */
    public static int active(ServerLevel level) {
        List<Fog> list = FOGS.get(level);
        return list == null ? 0 : list.size();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post post) {
        if (!(post.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Fog> list = FOGS.get(level);
        if (list == null || list.isEmpty()) {
            return;
        }

        CliffTable.Burst cfg = DesignData.cliff().burst;
        // The interval is read from the current table every tick. Values below 1 are treated as 1.
        int pulse = Math.max(1, cfg.pulseTicks);
        Iterator<Fog> it = list.iterator();
        while (it.hasNext()) {
            Fog f = it.next();
            // Both counters move before the checks, so age is 1 on the first tick after start. A
            // cloud with left 1 is removed on that tick without a second pulse.
            f.age++;
            f.left--;

            if (f.left <= 0) {
                it.remove();                  // the cloud has run its course
                continue;
            }
            // Example: duration 200 and pulse 10 give pulses at ages 10, 20 … 190, plus the one at
            // start. At age 200, left reaches 0 and the cloud is removed first.
            if (f.age % pulse == 0) {
                pulse(level, f, cfg);
            }
        }
    }

    /**
     * One pulse: emits spores into the shared field, deposits at the source,
     * puffs a few particles and adds exposure to non-plant-side entities in
     * radius. Emission and deposit are split across the cloud's pulses.
     */
    private static void pulse(ServerLevel level, Fog f, CliffTable.Burst cfg) {
        // This count includes the pulse at start. Example: (200 - 1) / 10 + 1 = 20, so each pulse
        // emits one twentieth of the total.
        int pulses = Math.max(1, (Math.max(1, cfg.durationTicks) - 1) / Math.max(1, cfg.pulseTicks) + 1);

        BlockPos o = f.pos;
        if (cfg.airPercent > 0) {
            // Example: airPercent 15 gives 0.15 × fullAt / 20 per pulse.
            SporeFieldServer.emitPoint(level, o, cfg.airPercent / 100.0
                    * DesignData.sporeField().fullAt() / pulses);
        }
        if (cfg.deposit > 0) {
            SporeFieldServer.depositPoint(level, o, cfg.deposit / pulses);
        }

        // One small particle cluster per pulse.
        level.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(),
                o.m_123341_() + 0.5, o.m_123342_() + 0.3, o.m_123343_() + 0.5,
                6, cfg.radius * 0.35, 0.6, cfg.radius * 0.35, 0.005);

        // The box only gathers candidates. The distance check below trims it to a sphere, e.g. r2
        // = 16 for radius 4.
        AABB box = new AABB(o).m_82400_(cfg.radius);
        double r2 = cfg.radius * cfg.radius;
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (PlantSideRules.isPlantSide(e)) {
                continue;
            }
            // Distance is measured from the block centre, and squared values are compared to avoid
            // a square root.
            if (e.m_20275_(o.m_123341_() + 0.5, o.m_123342_() + 0.5, o.m_123343_() + 0.5) > r2) {
                continue;
            }
            // Every entity in range gets the same dose, however far it is from the centre.
            SporeExposureTracker.addExposure(e, cfg.dosePerPulse, true);
        }
    }
}
