/*
 * Keeps one watcher tower record (position, planting day and grown flag) and writes and reads it
 * through a compound tag under the keys Pos, At and Grown.
 */
package com.veltera.overgrownvegetation.director;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * 拠点に植えた監視塔ひとつの記録。
 */
public final class WatcherSite {
    private final BlockPos pos;
    /** 植えた日。 */
    private final double plantedDay;
    /** 育ったかどうか。 */
    private boolean grown;

    WatcherSite(BlockPos pos, double plantedDay) {
        // Stores an immutable copy so a mutable position passed in cannot shift the record later.
        this.pos = pos.m_7949_();
        this.plantedDay = plantedDay;
    }

    public BlockPos pos() {
        return pos;
    }

    public double plantedDay() {
        return plantedDay;
    }

    public boolean grown() {
        return grown;
    }

    void setGrown() {
        this.grown = true;
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // The position is packed into a single long and unpacked again in load.
        t.m_128356_("Pos", pos.m_121878_());
        t.m_128347_("At", plantedDay);
        t.m_128379_("Grown", grown);
        return t;
    }

    static WatcherSite load(CompoundTag t) {
        // Rebuilt through the constructor, so the grown flag is restored separately afterwards.
        WatcherSite s = new WatcherSite(BlockPos.m_122022_(t.m_128454_("Pos")), t.m_128459_("At"));
        s.grown = t.m_128471_("Grown");
        return s;
    }
}
