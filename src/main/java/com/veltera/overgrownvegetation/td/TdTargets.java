/*
 * Keeps a two-level index, from dimension to block position to loaded TargetBlockEntity, so server
 * code can list targets or look one up by position. add and remove are package-private hooks for
 * registering and unregistering an entity, and get also drops stale entries it finds. Forge events
 * clear the whole index when the server stops and one dimension when it unloads. Both levels are
 * ConcurrentHashMaps, so reads and changes can interleave without ConcurrentModificationException.
 */
package com.veltera.overgrownvegetation.td;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * 已加载 {@link TargetBlockEntity} 的按维度反查索引；服务器停止或维度卸载时清理。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdTargets {

    /** dimension → (靶格位 → 已加载靶方块实体)。 */
    private static final Map<ResourceKey<Level>, Map<BlockPos, TargetBlockEntity>> LOADED = new ConcurrentHashMap<>();

    /**
     * The class holds only static state, so it is never instantiated.
     */
    private TdTargets() {
    }

    /** 当前维度已加载的所有靶方块格位（返回副本，调用方可安全迭代）。 */
    public static Collection<BlockPos> loaded(ServerLevel level) {
        Map<BlockPos, TargetBlockEntity> inLevel = LOADED.get(level.dimension());
        // List.copyOf takes a snapshot; later calls to add or remove do not change a list that was
        // already returned.
        return inLevel != null ? List.copyOf(inLevel.keySet()) : List.of();
    }

    /** 按格位取已加载的靶方块实体；没有（不存在 / 已 removed / 不属于此 level）返回 null。 */
    @Nullable
    public static TargetBlockEntity get(ServerLevel level, BlockPos pos) {
        Map<BlockPos, TargetBlockEntity> inLevel = LOADED.get(level.dimension());
        if (inLevel == null) {
            return null;
        }
        TargetBlockEntity target = inLevel.get(pos);
        if (target == null) {
            return null;
        }
        // The two-argument remove deletes the entry only while it still maps to this same entity,
        // so a newer entity registered at the same position is kept.
        if (target.isRemoved() || target.getLevel() != level) {
            inLevel.remove(pos, target);
            return null;
        }
        return target;
    }

    static void add(Level level, TargetBlockEntity target) {
        // immutable() pins the key so that later changes to a mutable position cannot break map
        // lookups. A second add at the same position replaces the earlier entity.
        LOADED.computeIfAbsent(level.dimension(), d -> new ConcurrentHashMap<>())
                .put(target.getBlockPos().immutable(), target);
    }

    static void remove(Level level, BlockPos pos, TargetBlockEntity target) {
        Map<BlockPos, TargetBlockEntity> inLevel = LOADED.get(level.dimension());
        if (inLevel != null) {
            // This removes the entry only if pos still maps to this target, so a stale unload
            // cannot evict its replacement.
            inLevel.remove(pos, target);
        }
    }

    /** 清空全部已加载靶方块索引。 */
    public static void clearAll() {
        LOADED.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent ignored) {
        clearAll();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Client levels are skipped, and the whole per-dimension map is dropped at once.
        if (event.getLevel() instanceof ServerLevel level) {
            LOADED.remove(level.dimension());
        }
    }
}
