/*
 * Lifts a mob out of blocks it is stuck in. It first checks a thin slice at the feet, then steps
 * up one block at a time, up to 12 steps, to the first height with room for the lower body.
 */
package com.veltera.overgrownvegetation.entity.g1;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class G1Unbury {
    public static final double FOOT = 0.5;
    public static final double CLEAR = 1.5;
    public static final int MAX_LIFT = 12;
    public static final int INTERVAL = 40;

    private G1Unbury() {
    }

    public static boolean liftIfBuried(Mob mob) {
        Level level = mob.m_9236_();
        if (level.m_5776_() || !mob.m_6084_()) {
            return false;
        }
        AABB box = mob.m_20191_();
        // Feet are free: not buried.
        if (level.m_45756_(mob, new AABB(box.f_82288_, box.f_82289_ + 0.01, box.f_82290_, box.f_82291_, box.f_82289_ + Math.min(0.5, box.m_82376_()), box.f_82293_).m_165897_(0.05, 0.0, 0.05))) {
            return false;
        }
        // Only the lowest 1.5 blocks of the body need free room. With the bottom at 64.3,
        // candidate heights run from 65 to 76, and each box is raised by 0.01 and shrunk by 0.05
        // on x and z.
        double height = Math.min(1.5, box.m_82376_());
        double base = Math.floor(box.f_82289_);
        // Move up block by block to the first height with enough free room.
        for (int up = 1; up <= 12; ++up) {
            double y = base + (double)up;
            AABB cand = new AABB(box.f_82288_, y + 0.01, box.f_82290_, box.f_82291_, y + height, box.f_82293_);
            if (!level.m_45756_(mob, cand.m_165897_(0.05, 0.0, 0.05))) continue;
            mob.m_6034_(mob.m_20185_(), y, mob.m_20189_());
            mob.m_20334_(0.0, 0.0, 0.0);
            mob.f_19789_ = 0.0f;
            return true;
        }
        // Returns false and leaves the mob where it is when none of the 12 steps has room.
        return false;
    }
}
