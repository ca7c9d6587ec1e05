package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.spore.MobInfection;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** One funnel for every spore-dose application produced by G1's skills, so
 *  the dose rules cannot drift between Jet, Cone, and Cloud. */
public final class G1SporeDose {
    private G1SporeDose() {}

    /** Whether the target can take a dose: it must be alive; players must not
     *  be in creative or spectator mode; other mobs must be measured mobs. */
    public static boolean canDose(LivingEntity target) {
        if (!target.m_6084_()) return false;
        if (target instanceof Player player) return !player.m_7500_() && !player.m_5833_();
        return SporeExposureTracker.isMeasuredMob(target);
    }

    /** Apply one dose and, for every non-player target that took it, run the
     *  mob infection. Returns whether the exposure was added. */
    public static boolean add(LivingEntity target, double amount) {
        // A refused exposure also skips infection.
        if (!SporeExposureTracker.addExposure(target, amount, true)) return false;
        // Players are never passed to mob infection, even when dosed.
        if (!(target instanceof Player)) {
            MobInfection.infect(target, target.m_9236_().m_46467_());
        }
        return true;
    }
}
