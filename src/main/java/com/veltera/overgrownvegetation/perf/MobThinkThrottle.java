package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PerfTable;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Decides, per call, whether one of this mod's mobs skips thinking, and counts those holds per
 * server tick.
 */
public final class MobThinkThrottle {

    private static int heldThisTick;
    private static int heldLastTick;
    /**
     * Starting at MIN_VALUE means the first count never counts as a consecutive tick.
     */
    private static int countedTick = Integer.MIN_VALUE;

    private MobThinkThrottle() {
    }

    /**
     * Only even phases can be held. A mob on its first ticks or one with a target never is.
     */
    public static boolean holdThinking(Mob mob) {
        int phase = mob.f_19797_ + mob.m_19879_();
        if (phase % 2 != 0) {
            return false;               // odd phase
        }
        if (mob.f_19797_ <= 1) {
            return false;               // first ticks
        }
        if (!HordeMeter.isMod(mob) || mob.m_5448_() != null) {
            return false;               // not our mob, or it has a target
        }
        return holdBack(mob, phase);
    }

    /**
     * Whether any mob (not only this mod's) skips a costly check this tick, such as a flee search.
     * The same slots as {@link #holdThinking}, without its own-mob and target conditions.
     */
    public static boolean holdCostlyCheck(Mob mob) {
        int phase = mob.f_19797_ + mob.m_19879_();
        if (phase % 2 != 0 || mob.f_19797_ <= 1) {
            return false;
        }
        return holdBack(mob, phase);
    }

    /**
     * For example, with nearBlocks 16 and midBlocks 48, a squared distance of 1000 is over 256 and
     * under 2304, so it gives midIntervalTicks.
     */
    public static int intervalFor(double distanceSq, PerfTable table) {
        // squared distance to nearest player -> think interval in ticks
        if (distanceSq <= table.nearBlocks * table.nearBlocks) {
            return 2;
        }
        if (distanceSq <= table.midBlocks * table.midBlocks) {
            return table.midIntervalTicks;
        }
        return table.farIntervalTicks;
    }

    private static boolean holdBack(Mob mob, int phase) {
        if (!OvergrownVegetationConfig.COMMON.mobThinkThrottleEnabled.get()
                || !(mob.m_9236_() instanceof ServerLevel level) || level.m_7654_() instanceof GameTestServer) {
            return false;
        }
        // every mob still thinks in the first slots of the longest interval
        PerfTable table = DesignData.perf();
        int maxSlot = Math.max(table.midIntervalTicks, table.farIntervalTicks);
        // floorMod keeps the slot non-negative even for a negative phase (-3 mod 4 is 1). maxSlot
        // must be above zero.
        if (Math.floorMod(phase, maxSlot) < 2) {
            return false;
        }
        if (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < table.hurtGraceTicks) {
            return false;
        }

        double nearest = Double.MAX_VALUE;
        for (Player p : level.m_6907_()) {
            nearest = Math.min(nearest, p.m_20280_(mob));
        }
        // An interval of 2 or less is never held. Otherwise, the first two slots of each interval
        // still think.
        if (intervalFor(nearest,table)<=2|| Math.floorMod(phase, intervalFor(nearest,table)) < 2){
            return false;
        }
        if (CrawlerPack.inMovingPack(mob)) {
            return false;               // moving packs keep thinking
        }

        count(level);
        if (HordeMeter.on) {
            HordeMeter.held();
        }
        return true;
    }

    private static void count(ServerLevel level) {
        int now = level.m_7654_().m_129921_();
        if (now != countedTick) {
            // The previous count carries over only if it came from the tick just before. After a
            // gap, such as tick 100 then tick 102, it becomes 0.
            heldLastTick = countedTick == now - 1 ? heldThisTick : 0;
            heldThisTick = 0;
            countedTick = now;
        }
        heldThisTick++;
    }

    public static int heldLastTick() {
        return heldLastTick;
    }

}
