/*
 * Turns an optional parsed JSON tree of tuning values into one immutable set of performance
 * thresholds, giving each field a default and clamping it to a range. fromJson hands back the
 * shared DEFAULT for a null tree and otherwise runs the constructor. The constructor reads four
 * nested sections, and a missing section becomes an empty instance whose null fields all fall back
 * to defaults. Several bounds depend on a field assigned earlier, so the assignment order in the
 * constructor must be kept.
 */
package com.veltera.overgrownvegetation.data;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** 性能相关可调阈值。 */
public final class PerfTable {

    /**
     * Distance bands: nearBlocks is at least 0, and midBlocks is never below nearBlocks.
     */
    public final double nearBlocks;
    public final double midBlocks;
    /**
     * Both intervals are at least 2 ticks. Defaults are 4 and 12.
     */
    public final int midIntervalTicks;
    public final int farIntervalTicks;
    /**
     * At least 0 ticks, default 60.
     */
    public final int hurtGraceTicks;
    /** 群推间隔（tick）。 */
    public final int pushIntervalTicks;
    /** 流场参数。 */
    public final int flowRadiusBlocks;
    /**
     * Lower bounds: rebuild 20, drop-unused 20, stuck 10, fallback 0. Defaults are 200, 600, 40
     * and 100 ticks.
     */
    public final int flowRebuildTicks;
    public final int flowDropUnusedTicks;
    public final int flowStuckTicks;
    public final int flowFallbackTicks;
    /** 流场跟随时向前看的格数（1~8）。 */
    public final int flowLookaheadCells;
    /** 横向偏移强度（方块，0~8）。 */
    public final double flowLaneSpreadBlocks;
    /** 追击判定距离（方块）。 */
    public final double flowChaseNearBlocks;
    /** 追击单步推进距离（方块）。 */
    public final double flowChaseMoveBlocks;
    /** 追击重建间隔（tick）。 */
    public final int flowChaseRebuildTicks;
    /** 追击物种 id 集合；未写命名空间时补 overgrown_vegetation。 */
    public final Set<ResourceLocation> flowChaseSpecies;

    /** 虚拟军团速度。 */
    public final double virtualSpeed;
    /** 物化半径（方块）。 */
    public final double virtualMaterializeBlocks;
    /** 脱水半径（方块），至少比物化半径大 16。 */
    public final double virtualDematerializeBlocks;
    /** 虚拟团移动节拍（tick）。 */
    public final int virtualMoveIntervalTicks;
    /** 物化节拍（tick）。 */
    public final int virtualMaterializeIntervalTicks;
    /** 脱水节拍（tick）。 */
    public final int virtualDematerializeIntervalTicks;
    /** 真实实体上限。 */
    public final int virtualRealCap;
    /** 单次投放数。 */
    public final int virtualSpawnPerRun;
    /** 到达后虚拟单位寿命（tick），至少 20。 */
    public final int virtualLifeAfterArriveTicks;
    /** 虚拟团上限。 */
    public final int virtualCap;
    /** 攻势扫描间隔（tick）。 */
    public final int virtualRaidIntervalTicks;
    /** 攻势规模比例（0~1）。 */
    public final double virtualRaidShare;
    /**
     * The minimum is at least 1, and the maximum is never below the minimum.
     */
    public final int virtualRaidSwarmMin;
    public final int virtualRaidSwarmMax;
    /** 攻势投放的环形范围（方块）。 */
    public final double virtualRaidSpawnMin;
    public final double virtualRaidSpawnMax;
    /** 储备留存比例（0~1）。 */
    public final double virtualRaidReserveShare;

    /**
     * Built from a null tree, so every field holds its default. fromJson reuses this one instance
     * instead of building a new table for null input.
     */
    public static final PerfTable DEFAULT = new PerfTable(null);

    private PerfTable(Json p) {
        // A missing section is swapped for a fresh instance, so the null checks below pick the
        // defaults.
        AiTiersJson a = p != null && p.aiTiers != null ? p.aiTiers : new AiTiersJson();
        nearBlocks = a.nearBlocks != null ? Math.max(0.0, a.nearBlocks) : 24.0;
        midBlocks = Math.max(nearBlocks, a.midBlocks != null ? a.midBlocks : 64.0);
        midIntervalTicks = Math.max(2, a.midIntervalTicks != null ? a.midIntervalTicks : 4);
        farIntervalTicks = Math.max(2, a.farIntervalTicks != null ? a.farIntervalTicks : 12);
        hurtGraceTicks = Math.max(0, a.hurtGraceTicks != null ? a.hurtGraceTicks : 60);
        // The push section has only one field, so it is read inline. A missing section or a
        // missing value both give 4, and the result is at least 1.
        pushIntervalTicks = Math.max(1, p != null && p.push != null && p.push.intervalTicks != null ? p.push.intervalTicks : 4);
        // 流场
        FlowFieldJson ff = p != null && p.flowField != null ? p.flowField : new FlowFieldJson();
        // Clamped to 32..256. For example, 300 becomes 256, 10 becomes 32, and absent gives 160.
        flowRadiusBlocks = Math.max(32, Math.min(256, ff.radiusBlocks != null ? ff.radiusBlocks : 160));
        flowRebuildTicks = Math.max(20, ff.rebuildTicks != null ? ff.rebuildTicks : 200);
        flowDropUnusedTicks = Math.max(20, ff.dropUnusedTicks != null ? ff.dropUnusedTicks : 600);
        flowStuckTicks = Math.max(10, ff.stuckTicks != null ? ff.stuckTicks : 40);
        flowFallbackTicks = Math.max(0, ff.fallbackTicks != null ? ff.fallbackTicks : 100);
        // Clamped to 1..8, default 4.
        flowLookaheadCells = Math.max(1, Math.min(8, ff.lookaheadCells != null ? ff.lookaheadCells : 4));
        // Clamped to 0..8 blocks. The default 0.0 means no lateral offset.
        flowLaneSpreadBlocks = Math.max(0.0, Math.min(8.0, ff.laneSpreadBlocks != null ? ff.laneSpreadBlocks : 0.0));
        // Chase near distance is at least 4 blocks and move distance at least 1 block. Defaults
        // are 20 and 8.
        flowChaseNearBlocks = Math.max(4.0, ff.chaseNearBlocks != null ? ff.chaseNearBlocks : 20.0);
        flowChaseMoveBlocks = Math.max(1.0, ff.chaseMoveBlocks != null ? ff.chaseMoveBlocks : 8.0);
        flowChaseRebuildTicks = Math.max(10, ff.chaseRebuildTicks != null ? ff.chaseRebuildTicks : 40);
        Set<ResourceLocation> spSet = new HashSet<>();
        // A missing list iterates nothing, so the species set ends up empty.
        for (String s : ff.chaseSpecies != null ? ff.chaseSpecies : List.<String>of()) {
            // Ids without a colon get the default namespace, so "vine" becomes
            // "overgrown_vegetation:vine". Ids that already contain a colon are used unchanged.
            ResourceLocation rl = ResourceLocation.m_135820_(
                    s.contains(":") ? s : "overgrown_vegetation:" + s);
            if (rl != null) spSet.add(rl);
        }
        // The HashSet merges duplicate ids. Set.copyOf then returns an unmodifiable set, so the
        // public field cannot be changed.
        flowChaseSpecies = Set.copyOf(spSet);
        // 虚拟军团
        VirtualHordeJson v = p != null && p.virtualHorde != null ? p.virtualHorde : new VirtualHordeJson();
        // Clamped to 0.01..1.0, default 0.12.
        virtualSpeed = Math.max(0.01, Math.min(1.0, v.speed != null ? v.speed : 0.12));
        virtualMoveIntervalTicks = Math.max(1, v.moveIntervalTicks != null ? v.moveIntervalTicks : 5);
        virtualMaterializeIntervalTicks = Math.max(1, v.materializeIntervalTicks != null ? v.materializeIntervalTicks : 5);
        virtualDematerializeIntervalTicks = Math.max(1, v.dematerializeIntervalTicks != null ? v.dematerializeIntervalTicks : 40);
        virtualMaterializeBlocks = Math.max(16.0, v.materializeBlocks != null ? v.materializeBlocks : 64.0);
        virtualDematerializeBlocks = Math.max(virtualMaterializeBlocks + 16.0, v.dematerializeBlocks != null ? v.dematerializeBlocks : 128.0);
        // A cap of 0 is accepted for both the real cap and the virtual cap.
        virtualRealCap = Math.max(0, v.realCap != null ? v.realCap : 300);
        virtualSpawnPerRun = Math.max(1, v.spawnPerRun != null ? v.spawnPerRun : 6);
        virtualLifeAfterArriveTicks = Math.max(20, v.lifeAfterArriveTicks != null ? v.lifeAfterArriveTicks : 24000);
        virtualCap = Math.max(0, v.virtualCap != null ? v.virtualCap : 2000);
        virtualRaidIntervalTicks = Math.max(1, v.raidIntervalTicks != null ? v.raidIntervalTicks : 200);
        // Clamped to 0..1, default 0.5.
        virtualRaidShare = Math.max(0.0, Math.min(1.0, v.raidShare != null ? v.raidShare : 0.5));
        virtualRaidSwarmMin = Math.max(1, v.raidSwarmMin != null ? v.raidSwarmMin : 32);
        virtualRaidSwarmMax = Math.max(virtualRaidSwarmMin, v.raidSwarmMax != null ? v.raidSwarmMax : 64);
        // The spawn ring's inner radius is at least 64 blocks. The outer radius on the next line
        // is never below it.
        virtualRaidSpawnMin = Math.max(64.0, v.raidSpawnMin != null ? v.raidSpawnMin : 200.0);
        virtualRaidSpawnMax = Math.max(virtualRaidSpawnMin, v.raidSpawnMax != null ? v.raidSpawnMax : 320.0);
        virtualRaidReserveShare = Math.max(0.0, Math.min(1.0, v.raidReserveShare != null ? v.raidReserveShare : 0.5));
    }

    /**
     * Reusing DEFAULT is only correct because the table has no mutable state.
     */
    public static PerfTable fromJson(Json p) {
        return p == null ? DEFAULT : new PerfTable(p);
    }

    /** JSON 数据类。 */
    public static final class Json {
        /**
         * A null section means the whole group takes default values.
         */
        public AiTiersJson aiTiers;
        public PushJson push;
        public FlowFieldJson flowField;
        public VirtualHordeJson virtualHorde;
    }

    /**
     * Boxed types let a missing JSON key stay null, which is kept apart from an explicit 0.
     */
    public static final class AiTiersJson {
        public Double nearBlocks;
        public Double midBlocks;
        public Integer midIntervalTicks;
        public Integer farIntervalTicks;
        public Integer hurtGraceTicks;
    }

    public static final class PushJson {
        public Integer intervalTicks;
    }

    public static final class FlowFieldJson {
        public Integer radiusBlocks;
        public Integer rebuildTicks;
        public Integer dropUnusedTicks;
        public Integer stuckTicks;
        public Integer fallbackTicks;
        public Integer lookaheadCells;
        public Double laneSpreadBlocks;
        public Double chaseNearBlocks;
        public Double chaseMoveBlocks;
        public Integer chaseRebuildTicks;
        /**
         * Entries may include a namespace or leave it out.
         */
        public List<String> chaseSpecies;
    }

    public static final class VirtualHordeJson {
        public Double speed;
        public Integer moveIntervalTicks;
        public Integer materializeIntervalTicks;
        public Integer dematerializeIntervalTicks;
        public Double materializeBlocks;
        public Double dematerializeBlocks;
        public Integer realCap;
        public Integer spawnPerRun;
        public Integer lifeAfterArriveTicks;
        public Integer virtualCap;
        public Integer raidIntervalTicks;
        public Double raidShare;
        public Integer raidSwarmMin;
        public Integer raidSwarmMax;
        public Double raidSpawnMin;
        public Double raidSpawnMax;
        public Double raidReserveShare;
    }
}
