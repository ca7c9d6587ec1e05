/*
 * Holds a static, per-dimension registry of active jamming lamps in two forms: a flat set for
 * membership checks, and 32×32-block column cells for nearest-lamp lookups. Register and
 * unregister update both forms, and nearestActive scans only the cells that overlap the query
 * square. targets and applyDebuffs pick living mobs with a MobGroup around a lamp and give them
 * weakness and slowness. Event handlers add the avoidance goal to qualifying mobs as they join a
 * level and wipe all data when the server stops.
 */
package com.veltera.overgrownvegetation.base;

import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * 信号干扰灯激活灯表：按维度登记，并按 32 格见方的分桶存放，供最近灯查询；
 * {@link #debuff} 给附近在册的造物施加虚弱与缓慢。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JammingLamps {

    /**
     * The concurrent maps and key sets allow entries to be added or removed while another caller
     * is iterating them.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Each cell key packs the two cell coordinates with ChunkPos.asLong; height plays no part in
     * which cell a lamp falls into.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Set<BlockPos>>> CELLS = new ConcurrentHashMap<>();
    /**
     * A shift of 5 gives 32-block cells: x = 70 lands in cell 2, and x = -1 lands in cell -1,
     * because the arithmetic shift rounds down.
     */
    private static final int CELL_SHIFT = 5;

    private JammingLamps() {
    }

    public static void register(Level level, BlockPos pos) {
        // The immutable copy keeps a mutable BlockPos passed in by a caller from changing the
        // stored key later.
        BlockPos key = pos.immutable();
        ACTIVE.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet()).add(key);
        CELLS.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(cellOf(key.getX(), key.getZ()), k -> ConcurrentHashMap.newKeySet())
                .add(key);
    }

    public static void unregister(Level level, BlockPos pos) {
        Set<BlockPos> set = ACTIVE.get(level.dimension());
        if (set != null) {
            set.remove(pos);
        }
        Map<Long, Set<BlockPos>> cells = CELLS.get(level.dimension());
        if (cells != null) {
            // Returning null drops a cell once it is empty, so CELLS holds no dead buckets and the
            // isEmpty shortcut in nearestActive stays accurate.
            cells.computeIfPresent(cellOf(pos.getX(), pos.getZ()), (k, cell) -> {
                cell.remove(pos);
                return cell.isEmpty() ? null : cell;
            });
        }
    }

    public static boolean isRegistered(Level level, BlockPos pos) {
        Set<BlockPos> set = ACTIVE.get(level.dimension());
        return set != null && set.contains(pos);
    }

    private static long cellOf(int x, int z) {
        return ChunkPos.asLong(x >> CELL_SHIFT, z >> CELL_SHIFT);
    }

    /** 最近的激活干扰灯；查询只走命中分桶。 */
    @Nullable
    public static BlockPos nearestActive(Level level, Vec3 around, double radius) {
        Map<Long, Set<BlockPos>> cells = CELLS.get(level.dimension());
        // With no lamps in this dimension, or a negative radius, the answer is null without
        // scanning anything.
        if (cells == null || cells.isEmpty() || radius < 0) {
            return null;
        }
        // The square is padded one block past the radius, because distances are measured to block
        // centres. For x = 100.3 and radius 16, floor(83.3) = 83 and floor(117.3) = 117 shift to
        // cells 2 through 3.
        int minX = (Mth.floor(around.x - radius - 1) >> CELL_SHIFT);
        int maxX = (Mth.floor(around.x + radius + 1) >> CELL_SHIFT);
        int minZ = (Mth.floor(around.z - radius - 1) >> CELL_SHIFT);
        int maxZ = (Mth.floor(around.z + radius + 1) >> CELL_SHIFT);
        BlockPos best = null;
        // Starting from radius squared means only lamps within the radius can win. Distance is
        // measured in three dimensions even though the cells are two-dimensional, and on a tie the
        // lamp iterated later wins.
        double bestSqr = radius * radius;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                Set<BlockPos> cell = cells.get(ChunkPos.asLong(cx, cz));
                if (cell == null) {
                    continue;
                }
                for (BlockPos pos : cell) {
                    double sqr = around.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                    if (sqr <= bestSqr) {
                        bestSqr = sqr;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    /** 施加干扰效果，返回波及数。波及取样与 {@link #targets} 同口径。 */
    public static int applyDebuffs(ServerLevel level, BlockPos pos) {
        // Using targets keeps the affected set identical to what targets reports, so the returned
        // count matches.
        List<Mob> mobs = targets(level, pos);
        mobs.forEach(JammingLamps::debuff);
        return mobs.size();
    }

    /**
     * 干扰灯波及的造物 = 灯的半径内 · 存活 · 在册（有 {@link MobGroup}）——
     * 即 {@link #applyDebuffs} 施加效果的对象。
     */
    public static List<Mob> targets(ServerLevel level, BlockPos pos) {
        double radius = DesignData.defense().lampRadius();
        Vec3 around = Vec3.atCenterOf(pos);
        double radiusSqr = radius * radius;
        // The box is the lamp's block grown by the radius; the predicate then trims it to a sphere
        // around the lamp centre and keeps only living mobs that have a MobGroup.
        return level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius),
                e -> e.isAlive() && MobGroup.of(e) != null && e.distanceToSqr(around) <= radiusSqr);
    }

    /** 施加虚弱与缓慢效果，时长与等级取自 {@link DefenseTable}。 */
    public static void debuff(Mob mob) {
        DefenseTable t = DesignData.defense();
        int ticks = t.jammingEffectTicks();
        // Both effects share one duration and are ambient with visible particles; the amplifiers
        // come from DefenseTable.
        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, t.jammingWeaknessAmplifier(), true, true));
        mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, t.jammingSlownessAmplifier(), true, true));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side PathfinderMobs are considered, since the goal needs a pathfinding mob.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PathfinderMob mob)) {
            return;
        }
        MobGroup group = MobGroup.of(mob);
        // 只有编号大于 4 且不超过 jammingMaxGroup 的兵种才会规避干扰灯
        if (group != null && group.number() > 4 && group.number() <= DesignData.defense().jammingMaxGroup()) {
            // For example, with jammingMaxGroup at 6, groups 5 and 6 get the goal at priority 1
            // with speed 1.1, while groups 4 and 7 do not.
            mob.goalSelector.addGoal(1, new JammingAvoidGoal(mob, 1.1D));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Because both maps are static, clearing them stops lamps from one server run carrying
        // over to the next one started in the same process.
        ACTIVE.clear();
        CELLS.clear();
    }
}
