/*
 * Plays spore bursts for dying entities and for the transformed ender dragon, throttled per
 * dimension and per tick. Ordinary entities burst in one of two ways. The post-tick hook handles
 * them once PlantSideRules allows it and then removes them, and onLeave handles them at removal.
 * Both paths go through burstEffects, which spends the shared budget and records the burst's
 * return value. The dragon path skips the budget and also places a corruption sphere on the
 * surface below it.
 */
package com.veltera.overgrownvegetation.corpse;

import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 植物侧生物死亡时的孢发：粒子、声音，以及末影龙死亡处的腐化球。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlantSideBurst {

    /**
     * Detail scale passed to G1DeathBurst.burst once the full-detail quota for the tick is used
     * up.
     */
    static final double REDUCED_DETAIL = 0.12;
    // 每刻全细节孢发的配额，超出后降为 REDUCED_DETAIL
    static final int FULL_PER_TICK = 8;
    // 每刻最多播放孢发声音的次数
    static final int SOUNDS_PER_TICK = 6;
    private static final Map<ResourceKey<Level>, int[]> BUDGET = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> BUDGET_TICK = new HashMap<>();
    /**
     * burstCount counts every burst, including the dragon's, while reducedCount counts only those
     * played at REDUCED_DETAIL.
     */
    public static int burstCount;
    public static int reducedCount;
    // 按实体 id 记录的最近一次孢发返回值；超过 256 条时整体清空
    public static final Map<Integer, Double> AIR_BY_ID =
            new ConcurrentHashMap<>();
    // 最近一次孢发的返回值
    public static volatile double lastAirPercent;

    static void record(LivingEntity living, double air) {
        lastAirPercent = air;
        // The size check runs before the put, so the map can hold 257 entries before the next call
        // empties it.
        if (AIR_BY_ID.size() > 256) AIR_BY_ID.clear();
        AIR_BY_ID.put(living.m_19879_(), air);
    }

    private PlantSideBurst() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Nothing bursts while f_20919_ is below 15, whatever PlantSideRules.burstTick returns.
        if (living.f_20919_ < 15) return;
        if (living.m_213877_()) return;
        if (!(living.m_9236_() instanceof ServerLevel level)) return;
        if (living.f_20919_ >= PlantSideRules.burstTick(living) && PlantSideRules.bursts(living)) {
            burstNow(level, living);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof EnderDragon dragon)) return;
        // Runs in the Pre event on the tick where f_31084_ equals 199, which is before the last
        // tick of the 200-tick count.
        if (dragon.f_31084_ != DRAGON_DEATH_TICKS - 1 || dragon.m_213877_()) return;
        if (!(dragon.m_9236_() instanceof ServerLevel level)) return;
        if (!PlantSideRules.isTransformed(dragon)) return;
        burstDragon(level, dragon);
    }

    // 末影龙死亡动画时长（tick），在最后一刻孢发
    static final int DRAGON_DEATH_TICKS = 200;

    public static void burstDragon(ServerLevel level, LivingEntity dragon) {
        record(dragon, G1DeathBurst.burst(level, dragon.m_20182_(), dragon.m_20205_(), dragon.m_20206_(), 1.0, true, false));
        burstCount++;
        BlockPos surface = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dragon.m_20183_());
        // No corruption sphere is placed when the surface is not above level.m_141937_(), but the
        // burst particles have already played by then.
        if (surface.m_123342_() <= level.m_141937_()) return;
        int radius = G1DeathBurst.sphereRadius(G1DeathBurst.size(dragon.m_20205_(), dragon.m_20206_()));
        Vec3 center = Vec3.m_82539_(surface);
        // Level.f_46430_ gets the plain sphere, and every other dimension gets deathSphere.
        if (level.m_46472_() == Level.f_46430_) {
            NoisyCorruptionBurst.sphere(level, center, radius, 0.8);
        } else {
            NoisyCorruptionBurst.deathSphere(level, center, radius, 0.8, false);
        }
    }

    public static void burstNow(ServerLevel level, LivingEntity living) {
        burstEffects(level, living);
        living.m_20153_();
        living.m_142687_(Entity.RemovalReason.KILLED);
    }

    static void burstEffects(ServerLevel level, LivingEntity living) {
        int[] budget = budget(level);
        // Example for one tick in one dimension: bursts 1 to 8 play at full detail and later
        // bursts use 0.12, while bursts 1 to 6 play sound. The tenth burst sees budget[0]=9 and
        // budget[1]=6, so it is reduced and silent.
        boolean full = budget[0] < FULL_PER_TICK;
        boolean sound = budget[1] < SOUNDS_PER_TICK;
        budget[0]++;
        if (sound) budget[1]++;
        record(living, G1DeathBurst.burst(level, living.m_20182_(), living.m_20205_(), living.m_20206_(),
                full ? 1.0 : REDUCED_DETAIL, sound));
        burstCount++;
        if (!full) reducedCount++;
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only KILLED removals of entities whose m_21224_ is true can burst here, so every other
        // removal reason is ignored.
        if (living.m_146911_() != Entity.RemovalReason.KILLED || !living.m_21224_()) return;
        if (!PlantSideRules.burstsAtRemoval(living, PlantSideRules.isTransformed(living))) return;
        burstAtRemoval(level, living);
    }

    public static void burstAtRemoval(ServerLevel level, LivingEntity living) {
        burstEffects(level, living);
    }

    // 按维度、按刻重置的孢发预算（[0]=画面配额,[1]=声音配额）
    private static int[] budget(ServerLevel level) {
        long tick = level.m_46467_();
        ResourceKey<Level> dim = level.m_46472_();
        int[] slot = BUDGET.computeIfAbsent(dim, k -> new int[2]);
        Long seen = BUDGET_TICK.get(dim);
        if (seen == null || seen != tick) {
            slot[0] = 0;
            slot[1] = 0;
            BUDGET_TICK.put(dim, tick);
        }
        return slot;
    }
}
