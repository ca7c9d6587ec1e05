package com.veltera.overgrownvegetation.entity;

import net.minecraft.world.entity.Entity;

/** 捕获类实体的骑乘脱落判定。 */
public interface CaptorMount {
    /** 未在连锁释放且仍有乘客时执行踢除回调并返回 true。 */
    static boolean releaseStray(Entity captor, boolean chainReleasing, Runnable kickLeader) {
        // No callback runs during a chain release or when the captor has no passengers.
        if (chainReleasing || !captor.m_20160_()) {
            return false;
        }
        kickLeader.run();
        return true;
    }
}
