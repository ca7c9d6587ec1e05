/*
 * Every foulIntervalTicks ticks, counts the living non-critter plant-group mobs within foulRadius
 * of each recognized base and groups them by chunk. For each such chunk it then emits spore air
 * into the spore field and deposits a share of that air there. onLevelTick applies the gates and
 * chooses bases, foulOnce does the counting and emitting, and fouls is the mob filter. lastCount
 * and totalAirPercent are static and shared by all bases. Because lastCount is overwritten per
 * base, after a tick it holds the count of the last base processed.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.data.AssaultTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.BaseMemory;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 植物对基地的味染：在已识别基地附近统计植物，每个有植物的区块向孢子场投放一点孢子，
 * 并按比例在该处沉积。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseFouling {

    private BaseFouling() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only server levels whose dimension equals Level.f_46428_ take part; every other
        // dimension returns at once.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // Game test servers are skipped, so fouling never runs during automated tests.
        if (level.m_7654_() instanceof GameTestServer) {
            return;
        }
        AssaultTable table = DesignData.director().assault;

        // Runs only on ticks where game time is a multiple of the interval; with an interval of
        // 100 it fires at times 0, 100, 200 and so on.
        if (level.m_46467_() % table.foulIntervalTicks != 0L) {
            return;
        }
        // Bases in any stage other than RECOGNIZED are ignored.
        for (BaseMemory.Base base : BaseMemory.get(level.m_7654_()).bases()) {
            if (base.stage() == BaseMemory.Stage.RECOGNIZED) {
                foulOnce(level, base);
            }
        }
    }

    /** 最近一轮算进味染的植物数。 */
    public static int lastCount;
    /** 累计投放的空气百分点。 */
    public static double totalAirPercent;

    /**
     * 跑一轮味染。按区块统计半径内的植物数。
     *
     * @return 算进味染的植物数
     */
    public static int foulOnce(ServerLevel level, BaseMemory.Base base) {
        AssaultTable table = DesignData.director().assault;
        double radius = table.foulRadius;
        Long2IntOpenHashMap chunks = new Long2IntOpenHashMap();
        int plants = 0;
        // The query box covers the whole build height and a square 2*radius wide. The circle test
        // below trims the corners, so the area counted is a horizontal disc and Y is ignored.
        for (Mob mob : level.m_6443_(Mob.class, new AABB(
                base.centerX() - radius, level.m_141937_(), base.centerZ() - radius,
                base.centerX() + radius, level.m_151558_(), base.centerZ() + radius),
                BaseFouling::fouls)) {
            double dx = mob.m_20185_() - base.centerX();
            double dz = mob.m_20189_() - base.centerZ();
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            // Block coordinates shifted right by 4 give the chunk, rounding down for negatives
            // (block -1 falls in chunk -1). addTo starts a missing key from the map's default of
            // 0.
            chunks.addTo(ChunkPos.m_45589_(mob.m_146903_() >> 4, mob.m_146907_() >> 4), 1);
            plants++;
        }
        // Set before the early return, so a base with no plants resets the counter to 0.
        lastCount = plants;
        if (plants == 0) {
            return 0;
        }

        // 每区块植物按每分钟百分点折算到一轮，乘满浓度换成空气量。
        double airPerPlant = table.foulAirPercentPerMinute * table.foulIntervalTicks / 1_200.0;
        double fullAt = DesignData.sporeField().fullAt();
        for (Long2IntMap.Entry entry : chunks.long2IntEntrySet()) {
            int chunkX = ChunkPos.m_45592_(entry.getLongKey());
            int chunkZ = ChunkPos.m_45602_(entry.getLongKey());
            // Emission targets the chunk's centre column at a fixed Y of 64, whatever height the
            // plants are at.
            BlockPos pos = new BlockPos((chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
            // Example with 0.6 percent per minute and an interval of 100 ticks: airPerPlant is
            // 0.05. A chunk holding 4 plants then gets 0.2 percent, which becomes 0.002 * fullAt
            // air.
            double air = airPerPlant * entry.getIntValue() / 100.0 * fullAt;
            SporeFieldServer.emitPoint(level, pos, air);
            // The deposit is foulDepositShare times the air just emitted at the same point.
            SporeFieldServer.depositPoint(level, pos, air * table.foulDepositShare);
            // Totals are kept in percentage points, so they do not depend on fullAt.
            totalAirPercent += airPerPlant * entry.getIntValue();
        }
        return plants;
    }

    /** 算进味染的生物：活着、属于植物群且不是 critter。 */
    public static boolean fouls(Mob mob) {
        // Dead mobs never count. A mob with no plant group (null) or a critter group is excluded
        // as well.
        if (!mob.m_6084_()) {
            return false;
        }
        MobGroup group = MobGroup.of(mob);
        return group != null && !group.isCritter();
    }
}
