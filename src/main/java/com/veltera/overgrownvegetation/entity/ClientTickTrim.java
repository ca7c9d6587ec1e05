/*
 * Client-side checks that let entities far from every player skip some client ticks, gated by a
 * static switch. farOnClient builds on skip and compares squared player distances with the design
 * midBlocks value. anyPlayerTouching is a separate bounding-box test against all players in the
 * entity's level.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * 客户端远处降帧的判定入口：远离所有玩家的实体可跳过部分客户端 tick。
 */
public final class ClientTickTrim {

    /** 降帧总开关；volatile 保证跨线程可见。 */
    public static volatile boolean enabled = true;

    private ClientTickTrim() {}

    /** 开关开启且处于客户端时为 true。 */
    public static boolean skip(Entity e) {
        return enabled && e.m_9236_().m_5776_();
    }

    /** 客户端上所有玩家都在 midBlocks 距离之外时为 true。 */
    public static boolean farOnClient(Entity e) {
        if (!skip(e)) {
            return false;
        }
        double md = DesignData.perf().midBlocks;
        // The threshold is squared to match the squared distances below; midBlocks 32 gives 1024.
        double mid = md * md;
        // With no players the loop never runs and the entity counts as far.
        for (var p : e.m_9236_().m_6907_()) {
            if (p.m_20280_(e) <= mid) {
                return false;
            }
        }
        return true;
    }

    /** 是否有玩家的碰撞箱与该实体相交。 */
    public static boolean anyPlayerTouching(Entity e) {
        // The entity's box is read once and reused for each player.
        AABB body = e.m_20191_();
        for (var p : e.m_9236_().m_6907_()) {
            if (p.m_20191_().m_82381_(body)) {
                return true;
            }
        }
        return false;
    }
}
