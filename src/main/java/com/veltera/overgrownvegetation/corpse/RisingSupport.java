/*
 * Counts down a rise animation on the server, starting from a synced integer and setting that data
 * to 0 when the count ends.
 */
package com.veltera.overgrownvegetation.corpse;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.core.animation.RawAnimation;

/** 上升动画的共享倒计时：服务端按刻递减，到点把同步数据清零。 */
public final class RisingSupport {

    private RisingSupport() {}

    public static final RawAnimation RISE_ANIM = RawAnimation.begin().thenPlayAndHold("rise");
    private static final Map<Mob, int[]> LEFT = new WeakHashMap<>();

    public static void tick(Mob mob, EntityDataAccessor<Integer> ticksLeft) {
        if (mob.m_9236_().m_5776_()) return;
        int ticks = mob.m_20088_().m_135370_(ticksLeft);
        if (ticks <= 0) {
            LEFT.remove(mob);
            return;
        }
        // The synced value seeds the local count once and is then left alone. Starting from 52, it
        // stays at 52 through 51 calls and is set to 0 on the 52nd.
        int[] slot = LEFT.computeIfAbsent(mob, key -> new int[]{ticks});
        if (--slot[0] <= 0) {
            LEFT.remove(mob);
            mob.m_20088_().m_135381_(ticksLeft, 0);
        }
    }

    /**
     * Returns the local count while one is tracked, and falls back to the synced value otherwise,
     * such as on a level where m_5776_ is true.
     */
    public static int remaining(Mob mob, EntityDataAccessor<Integer> ticksLeft) {
        int[] slot = LEFT.get(mob);
        return slot != null ? slot[0] : mob.m_20088_().m_135370_(ticksLeft);
    }
}
