/*
 * Scout state machine for one mob: NONE → GO → WATCH → LEAVE → NONE. begin picks a watch point on
 * the mob's side of a base, or on its weak sector. beginExplore runs the same machine toward a
 * bare point with no base. tick advances phases by tick counts and distances and reports to
 * BaseMemory after watching. onKilledByPlayer reports the death to BaseMemory and ScoutSearch.
 * save and load keep the fields declared at the end of the class under "Scout".
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.BaseMemoryTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** 侦察: 走到基地边上看一阵, 再走开. */
public final class G1Scout {

    private final AbstractParasitizedMonster mob;
    private Phase phase = Phase.NONE;

    /**
     * When set, there is no base, so BaseMemory is never updated.
     */
    private boolean explore;
    /** 返程: 看完直接结束, 不再 LEAVE. */
    private boolean returning;

    G1Scout(AbstractParasitizedMonster mob) { this.mob = mob; }

    public Phase phase() { return phase; }
    public boolean active() { return phase != Phase.NONE; }
    public int baseId() { return baseId; }
    public boolean exploring() { return explore; }
    /**
     * Only X/Z are stored, so the mob's current height fills Y.
     */
    public Vec3 baseCenter() { return new Vec3(baseX, mob.m_20186_(), baseZ); }

    public Vec3 watchPoint() { return new Vec3(watchX, mob.m_20186_(), watchZ); }

    public void begin(BaseMemory.Base base) {
        BaseMemoryTable cfg = DesignData.director().base;
        phase = Phase.GO;
        explore = false;
        returning = false;
        // Only base scouts register with ForestVision; beginExplore does not.
        ForestVision.addBaseScout(mob);
        baseId = base.id();
        baseX = base.centerX();
        baseZ = base.centerZ();
        // 盯梢点: 从基地中心朝自己这一侧取
        double vx = mob.m_20185_() - baseX;
        double vz = mob.m_20189_() - baseZ;
        double d = Math.sqrt(vx * vx + vz * vz);
        // A mob standing on the base center defaults to the +X direction.
        if (d < 1.0E-6) {
            vx = 1.0;
            vz = 0.0;
            d = 1.0;
        }
        // Example: watch range 10 to 20 with a roll of 0.5 gives 15 blocks from the center.
        double dist = cfg.scoutWatchMin + mob.m_217043_().m_188500_() * (cfg.scoutWatchMax - cfg.scoutWatchMin);
        // 弱面倾斜: 按概率改从弱扇区方向盯
        if (base.weakSector() >= 0 && (mob.m_9236_() instanceof ServerLevel sl)
                && mob.m_217043_().m_188500_() < cfg.flankShare
                        * DirectorGates.strength(sl, DirectorGates.Gate.SCOUT)) {
            double a = BaseDefense.angleOf(base.weakSector(), cfg.weakSectors);
            vx = Math.cos(a);
            vz = Math.sin(a);
            d = 1.0;
        }
        // Dividing by d makes the direction unit length. The weak-sector branch sets d to 1
        // because cos/sin is already unit.
        watchX = baseX + vx / d * dist;
        watchZ = baseZ + vz / d * dist;
        ticks = 0;
        // Inclusive range, for example 100..200. It needs scoutWatchMaxTicks ≥ scoutWatchMinTicks,
        // since nextInt rejects a bound below 1.
        watchTicks = cfg.scoutWatchMinTicks + mob.m_217043_().m_188503_(cfg.scoutWatchMaxTicks - cfg.scoutWatchMinTicks + 1);
        this.mob.m_6710_(null);
    }

    /** 探路: 同一状态机, 只是没有基地可记. */
    public void beginExplore(double baseX, double baseZ, boolean returning) {
        phase = Phase.GO;
        explore = true;
        this.returning = returning;
        // -1 marks that no base is tied to this trip.
        baseId = -1;
        this.baseX = baseX;
        this.baseZ = baseZ;
        watchX = baseX;
        watchZ = baseZ;
        ticks = 0;
        // A returning trip watches 0 ticks, so WATCH ends on its first tick. Otherwise the wait is
        // days × 24000 ticks, for example 0.5 days gives 12000.
        watchTicks = returning
                ? 0
                : (int) Math.round(ScoutSearch.table().explorerWatchDays * 24000.0);
        this.mob.m_6710_(null);
    }

    void tick(ServerLevel level) {
        if (phase == Phase.NONE) return;
        BaseMemoryTable cfg = DesignData.director().base;
        // ticks is not advanced while retaliating, so every phase timer pauses too.
        if (G1Fate.retaliating(mob)) return; // 还手时暂停侦察
        ticks++;
        switch (phase) {
            case GO -> {
                double dx = mob.m_20185_() - watchX, dz = mob.m_20189_() - watchZ;
                double bx = mob.m_20185_() - baseX, bz = mob.m_20189_() - baseZ;
                // Counts as arrived within 4 blocks of the watch point, or within scoutWatchMax +
                // 2 of the base center (22 blocks for a max of 20). The mob must also be on the
                // ground.
                boolean arrived = (dx * dx + dz * dz) <= 16.0
                        || bx * bx + bz * bz <= (cfg.scoutWatchMax + 2.0) * (cfg.scoutWatchMax + 2.0);
                if (arrived && mob.m_20096_()) {
                    phase = Phase.WATCH;
                    ticks = 0;
                    mob.m_21573_().m_26573_();
                } else if (ticks >= cfg.scoutGoTimeoutTicks) {
                    phase = Phase.LEAVE;
                    ticks = 0; // 去不到 = 当侦察撤了
                }
            }
            case WATCH -> {
                if (ticks >= watchTicks) {
                    // Only base scouts report a completed watch.
                    if (!explore) BaseMemory.get(level.m_7654_())
                            .onScouted(baseId, BaseMemory.today(level.m_7654_()), mob.m_217043_());
                    phase = returning ? Phase.NONE : Phase.LEAVE;
                    ticks = 0;
                }
            }
            case LEAVE -> {
                double dx = mob.m_20185_() - baseX, dz = mob.m_20189_() - baseZ;
                // Ends after scoutLeaveTicks, or once the mob is scoutLeaveBlocks from the base
                // center, whichever comes first.
                if (ticks >= cfg.scoutLeaveTicks || dx * dx + dz * dz >= (double) cfg.scoutLeaveBlocks
                        * cfg.scoutLeaveBlocks) {
                    phase = Phase.NONE;
                    ticks = 0;
                    mob.m_21573_().m_26573_();
                }
            }
            default -> { }
        }
    }

    /**
     * Does nothing unless scouting. ScoutSearch is told in both modes, BaseMemory only for base
     * scouts, and explorers are also removed from the body list.
     */
    void onKilledByPlayer(ServerLevel level) {
        if (phase == Phase.NONE) return;
        if (!explore) BaseMemory.get(level.m_7654_())
                .onScoutKilled(baseId, BaseMemory.today(level.m_7654_()), mob.m_217043_());
        ScoutSearch search = ScoutSearch.get(level.m_7654_());
        search.onScoutKilled(level, mob.m_20185_(), mob.m_20189_());
        if (explore) search.forgetBody(mob.m_20148_());
        phase = Phase.NONE;
    }

    /**
     * Resets only phase and ticks. The other fields are overwritten by the next begin.
     */
    void cancel() {
        phase = Phase.NONE;
        ticks = 0;
    }

    void save(CompoundTag tag) {
        // No tag is written when idle, and load then reads NONE.
        if (phase == Phase.NONE) return;
        var s = new CompoundTag();
        s.m_128359_("Phase", phase.name());
        s.m_128405_("Base", baseId);
        s.m_128347_("BX", baseX);
        s.m_128347_("BZ", baseZ);
        s.m_128347_("WX", watchX);
        s.m_128347_("WZ", watchZ);
        s.m_128405_("Ticks", ticks);
        s.m_128405_("Watch", watchTicks);
        if (explore) s.m_128379_("Explore", true);
        if (returning) s.m_128379_("Returning", true);
        tag.m_128365_("Scout", s);
    }

    void load(CompoundTag tag) {
        phase = Phase.NONE;
        if (!tag.m_128441_("Scout")) return;
        var s = tag.m_128469_("Scout");
        // A stored name that matches no Phase falls back to NONE instead of throwing.
        try {
            phase = Phase.valueOf(s.m_128461_("Phase"));
        } catch (IllegalArgumentException e) {
            phase = Phase.NONE;
        }
        baseId = s.m_128451_("Base");
        baseX = s.m_128459_("BX");
        baseZ = s.m_128459_("BZ");
        watchX = s.m_128459_("WX");
        watchZ = s.m_128459_("WZ");
        ticks = s.m_128451_("Ticks");
        watchTicks = s.m_128451_("Watch");
        explore = s.m_128471_("Explore");
        returning = s.m_128471_("Returning");
    }

    public void setTicksForTests(int ticks) {
        this.ticks = ticks;
    }

    public enum Phase {
        NONE,
        GO,
        WATCH,
        LEAVE
    }

    /**
     * State set by begin or beginExplore. baseId is -1 for explore trips.
     */
    private int baseId;
    private double baseX;
    private double baseZ;
    private double watchX;
    private double watchZ;
    private int ticks;
    private int watchTicks;
}
