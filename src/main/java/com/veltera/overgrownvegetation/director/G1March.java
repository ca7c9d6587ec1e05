/*
 * Holds the state of a march toward a base center or any point, with an optional flank waypoint
 * visited first. The begin methods reset it. step advances it by one tick from the mob's position
 * and ends it on arrival or timeout. target returns the point to steer for. copyFrom moves the
 * whole state, which G1Fate uses when a mob evolves. save and load keep it under "March" only
 * while active.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.BaseMemoryTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** 行军: 向一个基地 (或任意点) 走去, 可先绕到弱点. */
public final class G1March {

    private boolean active;
    private int baseId;
    private double baseX, baseZ;
    private int ticks;
    /** 行军自定的时限 -- 0 用全局. */
    private int limit;
    /** 绕后点: target() 先给它. */
    private boolean hasWay;
    private double wayX, wayZ;

    public boolean active() { return active; }
    public int baseId() { return baseId; }

    /** 领路点. */
    public Vec3 target(double y) {
        // Only X/Z are stored, so the caller supplies the height.
        return hasWay ? new Vec3(wayX, y, wayZ) : new Vec3(baseX, y, baseZ);
    }

    public boolean flanking() { return hasWay; }

    /** 按概率先绕到基地弱点. */
    public void beginFlank(BaseMemory.Base base, double flankProb, RandomSource rng) {
        begin(base);
        // The random roll happens only when weakPoint returns a point. Example: flankProb 0.3
        // flanks about 30% of the time; otherwise the march goes straight.
        Vec3 way = base.weakPoint(DesignData.director().base.flankRadius, 0.0);
        if (way != null && rng.m_188500_() < flankProb) {
            hasWay = true;
            wayX = way.f_82479_;
            wayZ = way.f_82481_;
        }
    }

    public void begin(BaseMemory.Base base) { beginTo(base.centerX(), base.centerZ(), base.id()); }

    public void beginTo(double x, double z, int id) { beginTo(x, z, id, 0); }

    /** limit&gt;0 时和全局时限取短的. */
    public void beginTo(double x, double z, int id, int limit) {
        // A negative limit clamps to 0, which means the global timeout.
        this.limit = Math.max(0, limit);
        active = true;
        // Every begin clears the waypoint. beginFlank sets it afterward.
        hasWay = false;
        baseId = id;
        baseX = x;
        baseZ = z;
        ticks = 0;
    }

    public void copyFrom(G1March march) {
        this.active = march.active;
        this.baseId = march.baseId;
        this.baseX = march.baseX;
        this.baseZ = march.baseZ;
        this.ticks = march.ticks;
        this.limit = march.limit;
        this.hasWay = march.hasWay;
        this.wayX = march.wayX;
        this.wayZ = march.wayZ;
    }

    /** 到了目标或超时即结束; 绕后点到了就转去基地. */
    public void step(Vec3 pos) {
        if (!this.active) return;
        BaseMemoryTable cfg = DesignData.director().base;
        this.ticks++;
        // Example: limit 600 with global 1200 gives 600; limit 0 gives 1200.
        int timeout = limit > 0 ? Math.min(limit, cfg.marchTimeoutTicks) : cfg.marchTimeoutTicks;
        if (hasWay) {
            double ddx = pos.f_82479_ - wayX, ddz = pos.f_82481_ - wayZ;
            // Reaching the waypoint only clears hasWay. target then points at the base, and the
            // base arrival check waits for the next step.
            if (ddx * ddx + ddz * ddz <= cfg.flankArriveBlocks * cfg.flankArriveBlocks) hasWay = false;
            // The timeout keeps counting while flanking.
            if (this.ticks >= timeout) {
                this.active = false;
            }
            return;
        }
        double dx = pos.f_82479_ - this.baseX, dz = pos.f_82481_ - this.baseZ;
        // Squared distances are compared, so no square root is needed.
        if (dx * dx + dz * dz <= cfg.marchArriveBlocks * cfg.marchArriveBlocks
                || this.ticks >= timeout) {
            this.active = false;
        }
    }

    public void cancel() { this.active = false; }
    public int ticks() { return ticks; }
    public void setTicksForTests(int value) { this.ticks = value; }

    public void save(CompoundTag tag) {
        // An inactive march writes nothing, and load then reads it as inactive.
        if (!active) return;
        var m = new CompoundTag();
        m.m_128405_("Base", baseId);
        m.m_128347_("X", baseX);
        m.m_128347_("Z", baseZ);
        m.m_128405_("Ticks", ticks);
        if (limit > 0) m.m_128405_("Limit", limit);
        if (hasWay) {
            m.m_128347_("WX", wayX);
            m.m_128347_("WZ", wayZ);
        }
        tag.m_128365_("March", m);
    }

    public void load(CompoundTag tag) {
        active = tag.m_128441_("March");
        if (!active) return;
        var m = tag.m_128469_("March");
        baseId = m.m_128451_("Base");
        baseX = m.m_128459_("X");
        baseZ = m.m_128459_("Z");
        ticks = m.m_128451_("Ticks");
        // A missing Limit reads as 0, the global timeout.
        limit = m.m_128451_("Limit");
        // Whether a waypoint exists is inferred from the presence of WX.
        hasWay = m.m_128441_("WX");
        wayX = m.m_128459_("WX");
        wayZ = m.m_128459_("WZ");
    }
}
