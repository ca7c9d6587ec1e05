/*
 * Decides whether a blight fern may spawn at a position and spawns it. spawn checks three gates in
 * order: the global corruption switch, spore-device inhibition, and the natural-spawn design flag,
 * which applies only to NATURAL and CHUNK_GENERATION reasons. Only after those gates does it
 * create the entity and hand it to the level. spawnFromDeath first runs a density check driven by
 * three common-config values. If the spot is not crowded it calls spawn with MOB_SUMMONED, so
 * death spawns still pass the switch and spore gates but ignore the natural-spawn flag.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

/**
 * 枯绿苔藓的落位：负责刷怪判定(总开关/孢子设施拦截/自然生成开关)
 * 与死亡召出时的密度节制。
 */
public final class BlightFernPlacement {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private BlightFernPlacement() {}

    /** 该位是否水下环境:脚位或头顶为水体。 */
    public static boolean isUnderwater(BlockGetter level, BlockPos pos) {
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_);
    }

    /** 该位应召出的类型。 */
    public static EntityType<? extends BlightFernEntity> typeFor(BlockGetter level, BlockPos pos) {
        // Returns the same registered fern type for every level and position.
        return ModEntities.BLIGHT_FERN.get();
    }

    /** 在该位召出枯绿苔藓;被拦下或生成失败时返回 null。 */
    @Nullable
    public static BlightFernEntity spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        // 总开关关闭时不再召出
        if (CorruptionSwitch.isOff()) {
            return null;
        }
        // 孢子干扰设施：范围内压制刷怪
        if (SporeDeviceData.inhibits(level, pos, SporeDeviceData.Inhibit.FERN_SPAWN)) {
            return null;
        }
        EntityType<? extends BlightFernEntity> type = typeFor(level, pos);
        // 经 MobSpawnType.NATURAL / CHUNK_GENERATION 入口时尊重 spawn.fernNaturalSpawn；
        // 其它 reason 直接放行。
        if ((reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
                && !DesignData.spawns().fernNaturalSpawn) {
            return null;
        }
        // A null result from the entity type ends the spawn without touching the level.
        BlightFernEntity fern = type.m_262451_(level, null, null, pos, reason, false, false);
        if (fern == null) {
            return null;
        }
        // The fern is handed to the level before it is returned, so a non-null result is already
        // spawned.
        level.m_7967_(fern);
        return fern;
    }

    /**
     * 死亡召出:先按密度节制判定。
     * 近邻下限(min_separation)与近邻数上限(max_nearby + nearby_radius)任一被触顶
     * 即不召,其余拦截由 {@link #spawn} 照常处理。
     */
    @Nullable
    public static BlightFernEntity spawnFromDeath(ServerLevel level, BlockPos pos) {
        if (tooCrowdedForDeathSpawn(level, pos)) {
            return null;
        }
        // MOB_SUMMONED skips the natural-spawn flag but still goes through the corruption switch
        // and spore-device checks.
        return spawn(level, pos, MobSpawnType.MOB_SUMMONED);
    }

    private static boolean tooCrowdedForDeathSpawn(ServerLevel level, BlockPos pos) {
        var cfg = OvergrownVegetationConfig.COMMON;
        int separation = cfg.blightFernDeathSpawnMinSeparation.get();
        int maxNearby = cfg.blightFernDeathSpawnMaxNearby.get();
        // 数上限的统计半径仅在该上限启用时取用
        int statRadius = maxNearby > 0 ? cfg.blightFernDeathSpawnNearbyRadius.get() : 0;
        // One query at the larger radius serves both checks. For example, separation 3 with radius
        // 8 scans 8, and the separation test later narrows to a box of 3.
        int scan = Math.max(separation, statRadius);
        // When both separation and the count cap are disabled (zero), the spot is never crowded.
        if (scan <= 0) {
            return false;
        }
        List<BlightFernEntity> inScan = level.m_45976_(BlightFernEntity.class, new AABB(pos).m_82400_(scan));
        if (inScan.isEmpty()) {
            return false;
        }
        // 任一上限关闭(=0)即该上限不参与判定
        if (maxNearby > 0) {
            int count = inScan.size();
            // If scan equals statRadius, every queried fern counts. Otherwise the separation is
            // wider, and only ferns inside the smaller box are counted. For example, separation 6
            // with radius 4 scans 6 and counts only ferns within 4.
            if (scan > statRadius) {
                AABB statBox = new AABB(pos).m_82400_(statRadius);
                count = 0;
                for (BlightFernEntity fern : inScan) {
                    if (fern.m_20191_().m_82381_(statBox)) {
                        count++;
                    }
                }
            }
            // The cap is inclusive: with maxNearby 3, three nearby ferns already block the spawn.
            if (count >= maxNearby) {
                return true;
            }
        }
        // Any single fern whose box meets the separation box is enough to block the spawn.
        if (separation > 0) {
            AABB sepBox = new AABB(pos).m_82400_(separation);
            for (BlightFernEntity fern : inScan) {
                if (fern.m_20191_().m_82381_(sepBox)) {
                    return true;
                }
            }
        }
        return false;
    }
}
