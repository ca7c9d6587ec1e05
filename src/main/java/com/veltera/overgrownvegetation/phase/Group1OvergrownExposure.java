/*
 * Tracks how long each group-1 living entity stays in overgrown-like biomes, keeping a counter in
 * its persistent data. When the counter reaches the configured threshold, the entity is killed and
 * a blight fern spawns where it died. Each entity is checked once every INTERVAL ticks, and each
 * check adds INTERVAL to the counter or, with decay enabled, takes it away.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

/**
 * 1 号组成员在蔓生类群系中的暴露结算：停留时间累积在 {@link #KEY} 计数器里，
 * 达到配置的阈值后实体死亡，并在死亡处生成枯萎蕨。
 *
 * <p>离开蔓生类群系后，若配置开启衰减，计数器按同样速率回落。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Group1OvergrownExposure {
    private static final String KEY = "overgrown_vegetation_overgrown_ticks";
    private static final int INTERVAL = 20;

    private Group1OvergrownExposure() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)
                || !(living.level() instanceof ServerLevel level)) {
            return;
        }
        // 按实体 id 错开判定的 tick，避免所有实体挤在同一 tick 结算。
        if (Math.floorMod(living.f_19797_ + living.getId(), INTERVAL) != 0) {
            return;
        }
        if (!OvergrownVegetationConfig.COMMON.group1OvergrownDeath.get()
                || !living.isAlive() || !living.getType().is(ModTags.GROUP_1)) {
            return;
        }
        boolean outdoors = ModBiomes.isOvergrownLike(level.getBiome(living.blockPosition()));
        CompoundTag tag = living.getPersistentData();
        // A missing key reads as 0, so a fresh entity starts with no exposure.
        int ticks = tag.getInt(KEY);
        if (outdoors) {
            ticks += INTERVAL;
        } else if (OvergrownVegetationConfig.COMMON.group1OvergrownDeathDecay.get()) {
            // Decay stops at 0; with decay off, the counter is left untouched outside the biome.
            ticks = Math.max(0, ticks - INTERVAL);
        } else {
            return;
        }
        tag.putInt(KEY, ticks);
        // Death only happens inside the biome; with a threshold of 600, an entity starting at 0
        // dies on its thirtieth check there, about 600 ticks.
        if (!outdoors || ticks < OvergrownVegetationConfig.COMMON.group1OvergrownDeathTicks.get()) {
            return;
        }
        // The position is captured before kill so the fern spawns at the death spot.
        BlockPos pos = living.blockPosition();
        living.kill();
        // 事后复核：免死效果可能让实体在死亡流程中存活，此时不生成枯萎蕨。
        if (living.isDeadOrDying() || !living.isAlive()) {
            BlightFernPlacement.spawnFromDeath(level, pos);
        }
    }
}
